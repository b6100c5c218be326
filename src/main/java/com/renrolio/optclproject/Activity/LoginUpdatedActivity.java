/*
 * Signs the user in against the server and records the session in the default SharedPreferences.
 * Tapping login first requires both location permissions and then an active network, and login
 * itself requires a non-empty username and password. It posts them to base_url plus "signin"
 * through ApiRequests.requestString. A response whose status is "1" stores userId, isLogin and
 * username, then opens MainActivity. Any other status shows the server's message. If permissions
 * had to be requested, onRequestPermissionsResult resumes the network check and login once the
 * first result is a grant.
 */
package com.renrolio.optclproject.Activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.renrolio.optclproject.Activity.networkcalls.ApiRequests;
import com.renrolio.optclproject.Activity.networkcalls.StringCallback;
import com.renrolio.optclproject.Activity.utils.AppUtils;
import com.renrolio.optclproject.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUpdatedActivity extends AppCompatActivity {
      private EditText usernameField = null;
      private EditText passwordField = null;
      private Button loginButton = null;
      private TextView signUpText = null;
      SharedPreferences preferences;
      /**
       * Created once in onCreate and reused by every login callback, so login must not run before
       * onCreate.
       */
      SharedPreferences.Editor preferencesEditor;
      /**
       * Coarse comes before fine. Because checkPermissions keeps this order, grantResults[0] in
       * onRequestPermissionsResult refers to the first missing permission in this order.
       */
      private String[] locationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Returns true only when both permissions are already granted. Otherwise, on API 23 and above,
     * it requests the missing ones with code 2 and returns false, leaving the login to
     * onRequestPermissionsResult. Below API 23 it returns false without any request.
     */
    private boolean checkPermissions(){

        List<String> missingPermissions = new ArrayList<>();

        for (String permission : locationPermissions){

            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED){
                missingPermissions.add(permission);
            }
        }

        if (!missingPermissions.isEmpty()){

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]),2);
            }
            return false;
        }
        return  true;
    }

    public void login() {

        // On a validation failure the empty fields are already marked through setError, and the
        // method returns before any dialog or request. onValidationFailed has an empty body.
        if (!validateInputs()) {
            onValidationFailed();
            return;
        }

        // The dialog stays up until the callback dismisses it, whether on success, on a non-"1"
        // status, or on a JSON parse error.
        final ProgressDialog progressDialog = new ProgressDialog(LoginUpdatedActivity.this,
                R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Authenticating...");
        progressDialog.show();

        final String username = usernameField.getText().toString();
        final String password = passwordField.getText().toString();
        Map<String,String> param = new HashMap<>();
        param.put("username",username);
        param.put("password",password);

        // The endpoint is the base_url string resource with "signin" appended directly, so any
        // separator has to come from the resource.
        String url = getResources().getString(R.string.base_url) + "signin";
        // The param map carries the typed username and password as they were entered, and the
        // response body arrives as a string in onResult.
        ApiRequests.requestString(LoginUpdatedActivity.this, 1, url, param,
                new StringCallback() {
                    @Override
                    public void onResult(String result) {

                        try {
                            JSONObject object = new JSONObject(result);

                            // status is compared as text, ignoring case. A response without a
                            // status key, or without data.id on success, throws JSONException and
                            // ends in the catch block.
                            if (object.getString("status").equalsIgnoreCase("1")){
                                if (progressDialog!=null)
                                    progressDialog.dismiss();

                                JSONObject dataJson = object.getJSONObject("data");
                                String userId = dataJson.getString("id");
                                // Each put is followed by its own commit, so userId from data.id,
                                // the isLogin flag and the typed username are written in three
                                // separate saves.
                                preferencesEditor.putString("userId", userId);
                                preferencesEditor.commit();
                                preferencesEditor.putBoolean("isLogin",true);
                                preferencesEditor.commit();
                                preferencesEditor.putString("username",username);
                                preferencesEditor.commit();

                                Intent i = new Intent(LoginUpdatedActivity.this,MainActivity.class);
                                startActivity(i);
                                // Finishing removes the login screen, so pressing Back from
                                // MainActivity does not return here.
                                finish();
                            }
                            else {
                                if (progressDialog!=null)
                                    progressDialog.dismiss();

                                Toast.makeText(getApplicationContext(), object.getString("message"), Toast.LENGTH_SHORT).show();

                            }
                        } catch (JSONException e) {
                            // A malformed response only dismisses the dialog and prints the stack
                            // trace, and the user sees no message.
                            if (progressDialog!=null)
                                progressDialog.dismiss();
                            e.printStackTrace();
                        }
                    }
                });


    }

    public void onValidationFailed() {
    }

    /**
     * Checks both fields every time instead of stopping at the first failure, so both can show
     * errors at once, and it clears the error on any filled field. Whitespace-only text counts as
     * filled because nothing is trimmed.
     */
    public boolean validateInputs() {

        boolean valid = true;

        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        if (username.isEmpty()) {

            usernameField.setError("username not empty");
            valid = false;
        } else {
            usernameField.setError(null);
        }
        if (password.isEmpty()) {
            passwordField.setError("password not empty");
            valid = false;
        } else {
            passwordField.setError(null);
        }
        return valid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens, until a field is tapped.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_login_update);

        getSupportActionBar().hide();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = preferences.edit();
        loginButton = (Button)findViewById(R.id.btn_login_submit);
        signUpText = (TextView)findViewById(R.id.tv_signup);
        usernameField = (EditText)findViewById(R.id.et_login_username);
        passwordField = (EditText)findViewById(R.id.et_login_password);

       loginButton.setOnClickListener(new View.OnClickListener() {
                           @Override
                           public void onClick(View v) {

                               // Permissions are checked first and the network second. A false
                               // permission result means a request may be pending, and the login
                               // then continues from onRequestPermissionsResult.
                               if(checkPermissions()){
                                   if(AppUtils.hasActiveNetwork(getApplicationContext())) {
                                       login();
                                   }else
                                       Toast.makeText(getApplicationContext(),"Please check your internet connection",Toast.LENGTH_SHORT).show();

                               }

                           }
                       }
       );

        signUpText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent intent = new Intent(LoginUpdatedActivity.this,RegisterActivity.class);
                startActivity(intent);
                // Finishing here means leaving RegisterActivity does not land back on this screen.
                finish();
            }

        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == 2) {
            // Only grantResults[0] is checked, so the login proceeds when the first requested
            // permission is granted even if the second was denied.
            if(grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {

                if(AppUtils.hasActiveNetwork(getApplicationContext())) {
                    login();
                }else
                    Toast.makeText(getApplicationContext(),"Please check your internet connection",Toast.LENGTH_SHORT).show();

            }
            else {

                Toast.makeText(getApplicationContext(),"Make sure enable GPS",Toast.LENGTH_SHORT).show();
            }
        }
    }
}
