/*
 * Collects sign-up details, checks them on the device and posts them to the server's "signup"
 * endpoint, then stores the returned user id in default shared preferences. On creation it fetches
 * the district list and fills the spinner, with a placeholder row at index 0. The spinner listener
 * records the chosen row in districtPosition. A sign-up tap first needs the coarse location
 * permission; once it is held, validateForm runs either straight away or from the permission
 * result callback. Only a form that passes every check reaches submitRegistration.
 */
package com.renrolio.optclproject.Activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.renrolio.optclproject.R;
import com.renrolio.optclproject.Activity.networkcalls.ApiRequests;
import com.renrolio.optclproject.Activity.networkcalls.StringCallback;
import com.renrolio.optclproject.Activity.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity
        implements AdapterView.OnItemSelectedListener {
    /**
     * Permissions that must be granted before the form is validated; checkLocationPermission
     * requests whichever of these are missing.
     */
    private String requiredPermissions[] = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};

    private ScrollView scrollView;
    private TextView requiredLabel;
    private Button signupButton;
    private Spinner districtSpinner;
    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText emailInput;
    private EditText mobileInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;

    /**
     * Opens the login screen and finishes this one, so this screen is removed rather than left
     * below login on the back stack.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(RegisterActivity.this, LoginUpdatedActivity.class));
        finish();
    }

    /**
     * Returns true only when every listed permission is already granted. Otherwise it asks for the
     * missing ones with request code 2, which onRequestPermissionsResult matches, and returns
     * false so the caller waits for that callback instead of validating now. The runtime request
     * is made only on Android 6.0 (M) and later.
     */
    private boolean checkLocationPermission() {
        List<String> permissionsNeeded = new ArrayList<String>();
        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(permission);
            }
        }
        if (!permissionsNeeded.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 2);
            }
            return false;
        }
        return true;
    }

    /**
     * Index of the selected spinner row; 0 is the "Select district" placeholder, so 0 means no
     * district has been chosen. This index is also sent as district_id: for a server list [A, B,
     * C] the rows are [placeholder, A, B, C], and choosing B stores 2.
     */
    private int districtPosition = 0;

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        int spinnerId = parent.getId();
        switch (spinnerId) {
            case R.id.sp_user_signup_district:
                districtPosition = districtSpinner.getSelectedItemPosition();
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Default shared preferences and one editor over them. Both are opened in onCreate and later
     * used by the sign-up callback to save the user id.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_register);
        getSupportActionBar().hide();

        preferences = PreferenceManager.getDefaultSharedPreferences(RegisterActivity.this);
        preferencesEditor = preferences.edit();

        scrollView = (ScrollView) findViewById(R.id.sv_signup);
        requiredLabel = (TextView) findViewById(R.id.tv_signup_required);
        signupButton = (Button) findViewById(R.id.btn_signup);
        districtSpinner = (Spinner) findViewById(R.id.sp_user_signup_district);
        firstNameInput = (EditText) findViewById(R.id.et_signup_first_name);
        lastNameInput = (EditText) findViewById(R.id.et_signup_last_name);
        emailInput = (EditText) findViewById(R.id.et_signup_email);
        mobileInput = (EditText) findViewById(R.id.et_signup_mobile);
        passwordInput = (EditText) findViewById(R.id.et_signup_password);
        confirmPasswordInput = (EditText) findViewById(R.id.et_signup_confirm_password);

        // Attached before the district list arrives, so any selection made once the adapter is set
        // updates districtPosition.
        districtSpinner.setOnItemSelectedListener(this);
        // Fetches the districts from base_url + "districts". On a status of "1", each entry's
        // "name" is collected in server order, the placeholder is inserted at index 0, and the
        // list becomes the spinner's adapter. Any other status, or a JSON error, leaves the
        // spinner without a list.
        ApiRequests.requestString(RegisterActivity.this, 0,
                getResources().getString(R.string.base_url) + "districts",
                null,
                new StringCallback() {
                    @Override
                    public void onResult(String result) {
                        try {
                            JSONObject responseObject = new JSONObject(result);
                            if (responseObject.getString("status").equalsIgnoreCase("1")) {
                                ArrayList<String> districts = new ArrayList<String>();
                                JSONArray dataArray = responseObject.getJSONArray("data");
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject districtObject = dataArray.getJSONObject(i);
                                    districts.add(districtObject.getString("name"));
                                }
                                // Inserting at index 0 shifts every district down by one, which is
                                // why row 0 means "not chosen" in validateForm.
                                districts.add(0, "Select district");
                                String districtArray[] = districts.toArray(new String[districts.size()]);

                                ArrayAdapter<String> districtAdapter = new ArrayAdapter<String>(RegisterActivity.this,
                                        android.R.layout.simple_spinner_item, districtArray);
                                districtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                districtSpinner.setAdapter(districtAdapter);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs here only when the permission is already granted; otherwise it
                // resumes from onRequestPermissionsResult after the user answers.
                if (checkLocationPermission()) {
                    validateForm();
                }
            }
        });
    }

    /**
     * Requires an active network before any field is checked; without one it only shows a toast.
     */
    private void validateForm() {
        if (AppUtils.hasActiveNetwork(getApplicationContext())) {
            // If any field is empty or no district is chosen, the else-if chain below flags only
            // the first problem in form order: first name, last name, email, mobile, password,
            // confirm password, then district. Fixing one field and tapping again reveals the next
            // problem.
            if (firstNameInput.getText().toString() == null || firstNameInput.getText().toString().isEmpty()
                    || lastNameInput.getText().toString() == null || lastNameInput.getText().toString().isEmpty()
                    || emailInput.getText().toString() == null || emailInput.getText().toString().isEmpty()
                    || mobileInput.getText().toString() == null || mobileInput.getText().toString().isEmpty()
                    || passwordInput.getText().toString() == null || passwordInput.getText().toString().isEmpty()
                    || confirmPasswordInput.getText().toString() == null || confirmPasswordInput.getText().toString().isEmpty()
                    || districtPosition == 0) {
                if (firstNameInput.getText().toString().isEmpty()) {
                    showRequiredError();
                    firstNameInput.setError("Cannot be empty");
                } else if (lastNameInput.getText().toString().isEmpty()) {
                    showRequiredError();
                    lastNameInput.setError("Cannot be empty");
                } else if (emailInput.getText().toString().isEmpty()) {
                    showRequiredError();
                    emailInput.setError("Cannot be empty");
                } else if (mobileInput.getText().toString().isEmpty()) {
                    showRequiredError();
                    mobileInput.setError("Cannot be empty");
                } else if (passwordInput.getText().toString().isEmpty()) {
                    showRequiredError();
                    passwordInput.setError("Cannot be empty");
                } else if (confirmPasswordInput.getText().toString().isEmpty()) {
                    showRequiredError();
                    confirmPasswordInput.setError("Cannot be empty");
                } else if (districtPosition == 0) {
                    showRequiredError();
                    // The selected view is the placeholder row; marking it red and changing its
                    // text flags the spinner, which has no setError of its own. Without a district
                    // list there is no row, and the required label alone tells.
                    TextView errorText = (TextView) districtSpinner.getSelectedView();
                    if (errorText != null) {
                        errorText.setError("");
                        errorText.setTextColor(Color.RED);
                        errorText.setText("Please select district");
                    }
                }
            } else {
                // The remaining checks run in this order: mobile longer than 9 characters,
                // password equal to its confirmation, then an email accepted by
                // AppUtils.isValidEmail. A 5-digit mobile such as "98765" stops at the first
                // check, while a 10-digit one moves on. Only a form that passes all three is
                // submitted.
                if (mobileInput.getText().toString().length() > 9) {
                    if (passwordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
                        if (AppUtils.isValidEmail(emailInput.getText().toString())) {
                            submitRegistration();
                        } else {
                            showRequiredError();
                            emailInput.setError("Please enter valid email");
                        }
                    } else {
                        // A mismatch shows only a toast, with neither the required label nor a
                        // field error.
                        Toast.makeText(getApplicationContext(), "Password should be same", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    showRequiredError();
                    mobileInput.setError("Please enter valid mobile");
                }
            }
        } else {
            Toast.makeText(getApplicationContext(), "Please check your internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the required label and scrolls to the top so the label is in view. The scrolling is
     * posted to the scroll view's queue rather than run at once, so it happens after the current
     * handler returns and the visibility change can take effect.
     */
    private void showRequiredError() {
        requiredLabel.setVisibility(View.VISIBLE);
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.scrollTo(0, 0);
                scrollView.pageScroll(View.FOCUS_UP);
                scrollView.smoothScrollTo(0, 0);
            }
        });
    }

    /**
     * Shows a progress dialog, then sends the form fields, fixed device fields and the district
     * index to base_url + "signup". On status "1" it saves data.id under "userId"; on any other
     * status it shows the server's "message"; on a JSON error it logs the error. Each of these
     * paths dismisses the dialog first.
     */
    private void submitRegistration() {
        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Please wait...");
        progressDialog.show();

        String firstName = firstNameInput.getText().toString();
        String lastName = lastNameInput.getText().toString();
        String email = emailInput.getText().toString();
        String mobile = mobileInput.getText().toString();
        // The confirmation field is not sent; validateForm has already required it to equal the
        // password.
        String password = passwordInput.getText().toString();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("first_name", firstName);
        params.put("last_name", lastName);
        params.put("email", email);
        params.put("mobile", mobile);
        params.put("password", password);
        params.put("device_type", "android");
        params.put("device_token", "asda4e324sdfsf");
        params.put("device_id", "1");
        // Sends the spinner row index, so the first district in the server list is sent as "1".
        params.put("district_id", String.valueOf(districtPosition));
        ApiRequests.requestString(RegisterActivity.this, 1,
                getResources().getString(R.string.base_url) + "signup",
                params,
                new StringCallback() {
                    @Override
                    public void onResult(String result) {
                        try {
                            JSONObject responseObject = new JSONObject(result);
                            if (responseObject.getString("status").equalsIgnoreCase("1")) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                JSONObject dataObject = responseObject.getJSONObject("data");
                                String userId = dataObject.getString("id");
                                preferencesEditor.putString("userId", userId);
                                // commit writes synchronously, so the id is stored before this
                                // callback returns.
                                preferencesEditor.commit();
                            } else {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(getApplicationContext(), responseObject.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException error) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            error.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Request code 2 is the one checkLocationPermission uses. Only the first result is checked,
     * which matches the single permission requested. On a grant, validation resumes as if the
     * button had been tapped again; on a denial, a toast is shown and nothing is submitted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    validateForm();
                } else {
                    Toast.makeText(getApplicationContext(), "Make sure enable GPS", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
