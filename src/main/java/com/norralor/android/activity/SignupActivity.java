/*
 * Collects name, email, username, phone and password, checks them locally, and posts them with the
 * device IMEI to the backend's signup endpoint on a background thread. Before the response is
 * parsed, a User with an empty dob is saved, because parseResult reads the welcome name back from
 * that saved user; onError removes it again. On success the returned token is stored, DobActivity
 * opens, and any IntroActivity still alive is finished. When LoginActivity left Facebook details
 * in preferences, the name and email are prefilled, an info label is shown, and all three Facebook
 * keys are deleted.
 */
package com.norralor.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norralor.android.EndPoint;
import com.norralor.android.MainApp;
import com.norralor.android.R;
import com.norralor.android.model.User;
import com.norralor.android.util.Font;
import com.norralor.android.util.Preference;
import com.norralor.android.util.Util;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends AppCompatActivity {

    private static final String TAG = "SignupActivity";
    /**
     * Shown with v_progress when Signup starts a request, and hidden with it only by onError.
     */
    ProgressBar pb_progress;
    View v_progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null)getSupportActionBar().hide();
        setContentView(R.layout.activity_signup);

        Button btn_facebook = findViewById(R.id.btn_facebook);
        Button btn_login = findViewById(R.id.btn_login);
        Button btn_signup = findViewById(R.id.btn_signup);
        EditText et_name = findViewById(R.id.et_name);
        EditText et_email = findViewById(R.id.et_email);
        EditText et_username = findViewById(R.id.et_username);
        EditText et_phone = findViewById(R.id.et_phone);
        EditText et_password = findViewById(R.id.et_password);
        TextView tv_or = findViewById(R.id.tv_or);
        TextView tv_info = findViewById(R.id.tv_info);

        v_progress = findViewById(R.id.v_progress);
        pb_progress = findViewById(R.id.pb_progress);

        Font.loadBoldFont(btn_facebook);
        Font.loadBoldFont(btn_login);
        Font.loadBoldFont(btn_signup);
        Font.loadFont(et_email);
        Font.loadFont(et_name);
        Font.loadFont(et_username);
        Font.loadFont(et_phone);
        Font.loadFont(et_password);
        Font.loadFont(tv_or);
        Font.loadFont(tv_info);

        // suggest the part of the email before '@' as username when left empty
        et_email.setOnFocusChangeListener((v, hasFocus) -> {
            // Runs only when the email field loses focus while the username is blank. For
            // "abc@host" it fills in "abc"; an email with no '@' leaves the username empty.
            if ((!hasFocus && et_username.getText().toString().trim().isEmpty())) {
                String email = et_email.getText().toString().trim();
                int i = email.indexOf("@",0);
                if(i==-1)return;
                email = email.substring(0,i);
                et_username.setText(email);
            }
        });

        findViewById(R.id.ib_back).setOnClickListener(v -> finish());

        // Switching to login finishes this screen, so pressing back from LoginActivity does not
        // return here.
        btn_login.setOnClickListener(v -> {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });

        btn_signup.setOnClickListener(v -> {

            // Every value is trimmed, including the password.
            final String name = et_name.getText().toString().trim();
            final String email = et_email.getText().toString().trim();
            final String username = et_username.getText().toString().trim();
            final String phone = et_phone.getText().toString().trim();
            final String password = et_password.getText().toString().trim();

            // The IMEI check runs first, then the empty-field check, then the rules below in
            // order. Each failed rule shows one dialog and stops further checks: a username of
            // "ab" fails the length rule before its characters or the email are checked.
            final String imei = Util.getIMEI(this);
            if(imei!=null && !imei.isEmpty()){
                if(!name.isEmpty() && !email.isEmpty() && !username.isEmpty() && !phone.isEmpty() && !password.isEmpty()){
                    if(username.length()<4){
                        new AlertDialog.Builder(this).setTitle(null).setMessage("Username must be atleast 4 characters and can only contain a-z and _!").setPositiveButton("OK", listener).show();
                        return;
                    }
                    if(!Util.isValidEmail(email)){
                        new AlertDialog.Builder(this).setTitle(null).setMessage("Email is invalid! Check and try again!").setPositiveButton("OK", listener).show();
                        return;
                    }
                    if(!Util.isValidUsername(username)){
                        new AlertDialog.Builder(this).setTitle(null).setMessage("The username you entered is invalid. Make sure it contains only a-z,0-9 and _. "+
                                "It can only begin with either a-z or _!").setPositiveButton("OK", listener).show();
                        return;
                    }
                    // Both bounds are inclusive: passwords of 6 and 16 characters pass, while 5
                    // and 17 fail.
                    if(password.length()<6 || password.length()>16){
                        new AlertDialog.Builder(this).setTitle(null).setMessage("Password must be between 6 and 16 characters!").setPositiveButton("OK", listener).show();
                        return;
                    }
                    Signup(imei, name, email, username, phone, password);
                }else{
                    new AlertDialog.Builder(this).setTitle(null).setMessage("All fields are required!").setPositiveButton("OK", listener).show();
                }
            }else{
                new AlertDialog.Builder(this).setTitle("Error Occurred!!!").setMessage("You are using an Unsupported device type.\nGet a supported device and try again").setPositiveButton("OK", null).show();
            }
        });

        // A non-empty fb_email is left only by LoginActivity's Facebook fallback. The keys are
        // removed right after prefilling, so a later visit starts blank; fb_id is removed without
        // being read.
        String fb_email = Preference.getString(getApplicationContext(), "fb_email", "");
        if(!fb_email.isEmpty()){
            String fb_name = Preference.getString(getApplicationContext(), "fb_name", "");

            et_name.setText(fb_name);
            et_email.setText(fb_email);
            tv_info.setVisibility(View.VISIBLE);

            Preference.remove(getApplicationContext(), "fb_name");
            Preference.remove(getApplicationContext(), "fb_email");
            Preference.remove(getApplicationContext(), "fb_id");
        }

    }

    /**
     * Posts all six values as form data with the api_key header to the signup endpoint, using the
     * same thread and error handling as LoginActivity.login.
     */
    void Signup(final String imei, final String name, final String email, final String username, final String phone, final String password){
        v_progress.setVisibility(View.VISIBLE);
        pb_progress.setVisibility(View.VISIBLE);
        String url = EndPoint.API_ENDPOINT + "signup";
        RequestBody requestBody = new FormBody.Builder()
                .add("name", name)
                .add("username", username)
                .add("email", email)
                .add("password", password)
                .add("phone", phone)
                .add("imei", imei)
                .build();
        final Request request = new Request.Builder()
                .url(url)
                .addHeader("api_key", EndPoint.API_KEY)
                .post(requestBody)
                .build();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = MainApp.getHttpClient();
                    final String response = client.newCall(request).execute().body().string();
                    Log.i(TAG, "Response received");
                    try{
                        // Saved before parseResult because parseResult takes the welcome name from
                        // the stored user. It is saved even when the server then reports an error,
                        // and that path removes it through onError.
                        User currentUser = new User(name, email, username, phone, "");
                        User.saveCurrentUser(getApplicationContext(), currentUser);
                        parseResult(response);
                    }catch (JSONException e){
                        e.printStackTrace();
                        onError("Server error occurred!!! Try again later");
                    }
                } catch (IOException e){
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onError("Network error occurred!!! Check your connection and try again");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Shared by the validation dialogs and the error dialog; it only dismisses the dialog.
     */
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * Can be called from the worker thread or the UI thread. It drops the user saved in Signup,
     * then posts the overlay hiding and the alert to the UI thread.
     */
    void onError(final String message){
        User.removeCurrentUser(getApplicationContext());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                v_progress.setVisibility(View.GONE);
                pb_progress.setVisibility(View.GONE);
                new AlertDialog.Builder(SignupActivity.this).setTitle("Error Occurred!!!").setMessage(message).setPositiveButton("OK", listener).show();
            }
        });
    }

    /**
     * Unlike LoginActivity.parseResult, this reads no user object from the response: only status,
     * message and token are used, and the name comes from the User saved in Signup.
     */
    public void parseResult(String result) throws JSONException {
        JSONObject response = new JSONObject(result);

        String status = response.getString("status");

        if(!status.equals("success")){
            onError(response.getString("message"));
            return;
        }

        String api_token = response.getString("token");
        Preference.saveString(getApplicationContext(), EndPoint.CLIENT_SECRET_PREF_KEY, api_token);

        User currentUser = User.getCurrentUser(getApplicationContext());

        final String name = currentUser.getName();

        // Posted because parseResult runs on the request thread. DobActivity comes next, and both
        // this screen and any IntroActivity are finished, so pressing back from DobActivity
        // returns to neither.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SignupActivity.this, "Welcome "+name+"!!!", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(SignupActivity.this, DobActivity.class));

                SignupActivity.this.finish();
                if(IntroActivity.instance!=null)IntroActivity.instance.finish();

            }
        });

    }
}
