/*
 * Screen for changing the signed-in user's password from three text fields. On a button tap it
 * checks, in order, that the network is up, that no field is empty, and that the new and confirm
 * fields match. Each failed check shows its own toast. When all checks pass it shows a progress
 * dialog and sends user_id, old_password and password to base_url followed by "change/password".
 * It reads the JSON reply: status "1" shows the server message and closes the screen, any other
 * status shows the message and keeps it open.
 */
package com.renrolio.optclproject.Activity;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.renrolio.optclproject.Activity.networkcalls.ApiRequests;
import com.renrolio.optclproject.Activity.networkcalls.StringCallback;
import com.renrolio.optclproject.Activity.utils.AppUtils;
import com.renrolio.optclproject.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {

    private EditText oldPasswordField,newPasswordField,confirmPasswordField;
    private Button changePasswordButton;

    /**
     * Read for the "userId" value, which is stored elsewhere. If that value was never saved, null
     * is sent as user_id.
     */
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The soft keyboard stays hidden when the screen opens, until the user taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.setContentView(R.layout.activity_change_password);
        this.getSupportActionBar().setTitle("Change Password");
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        this.oldPasswordField = (EditText) this.findViewById(R.id.et_change_old_password);
        this.newPasswordField = (EditText) this.findViewById(R.id.et_change_new_password);
        this.confirmPasswordField = (EditText) this.findViewById(R.id.et_change_confirm_new_password);
        this.changePasswordButton = (Button) this.findViewById(R.id.btn_change_password);

        changePasswordButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Shared by the three failure branches below, each of which sets its own text
                // before showing a toast.
                String message = "";
                // Connectivity is checked first, so no dialog is shown and no request is made
                // while offline.
                if(AppUtils.hasActiveNetwork(ChangePasswordActivity.this.getApplicationContext())){
                    // Only empty text is rejected: isEmpty does not trim, so a field holding just
                    // spaces passes this check.
                    if(newPasswordField.getText().toString() !=null && !newPasswordField.getText().toString().isEmpty() &&
                            confirmPasswordField.getText().toString() !=null && !confirmPasswordField.getText().toString().isEmpty() &&
                            oldPasswordField.getText().toString() !=null && !oldPasswordField.getText().toString().isEmpty()){

                        // Exact, case-sensitive comparison. For example, "abc" against "ABC" falls
                        // to the "Password should be same" toast.
                        if(newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString())){

                            // Created only after validation passes. It is final so the response
                            // callback below can dismiss it on every path.
                            final ProgressDialog progressDialog = new ProgressDialog(ChangePasswordActivity.this,
                                    R.style.AppTheme_Dark_Dialog);
                            progressDialog.setIndeterminate(true);
                            progressDialog.setMessage("Authenticating...");
                            progressDialog.show();

                            HashMap<String,String> params = new HashMap<>();
                            params.put("user_id",ChangePasswordActivity.this.preferences.getString("userId",null));
                            params.put("old_password",oldPasswordField.getText().toString());
                            params.put("password",newPasswordField.getText().toString());

                            // The path is appended to the base_url resource with no separator
                            // added, so it joins directly onto whatever base_url ends with. The
                            // argument 1 and the parameter map are passed through to ApiRequests
                            // unchanged.
                            ApiRequests.requestString(ChangePasswordActivity.this,1,
                                    ChangePasswordActivity.this.getResources().getString(R.string.base_url)+
                                    "change/password",params, new StringCallback() {
                                @Override
                                public void onResult(String response) {
                                    try{
                                        JSONObject object = new JSONObject(response);
                                        // getString converts a numeric JSON status to text, so
                                        // both 1 and "1" count as success. A missing "status" key
                                        // throws and lands in the catch below.
                                        if(object.getString("status").equalsIgnoreCase("1")){
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                            Toast.makeText(ChangePasswordActivity.this.getApplicationContext(),
                                                    object.getString("message"),Toast.LENGTH_SHORT).show();
                                            // The screen closes only on success, after the toast
                                            // is queued on the application context so the toast
                                            // outlives the activity.
                                            ChangePasswordActivity.this.finish();
                                        }else{
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                            Toast.makeText(ChangePasswordActivity.this.getApplicationContext(),
                                                    object.getString("message"),Toast.LENGTH_SHORT).show();
                                        }
                                    }catch (JSONException j){
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        j.printStackTrace();
                                    }
                                }
                            });

                        }else{
                            message="Password should be same";
                            Toast.makeText(ChangePasswordActivity.this.getApplicationContext(),
                                    message,Toast.LENGTH_SHORT).show();
                        }

                    }else{
                        message = "Fields cannot be empty" ;
                        Toast.makeText(ChangePasswordActivity.this.getApplicationContext(),
                                message,Toast.LENGTH_SHORT).show();
                    }
                }else{
                        message = "Please check your internet connection" ;
                    Toast.makeText(ChangePasswordActivity.this.getApplicationContext(),
                            message,Toast.LENGTH_SHORT).show();
                }

            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home item is handled as a back press, which leaves the screen without
        // changing the password.
        if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
