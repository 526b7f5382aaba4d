/*
 * Signs a user in with email, password and the device IMEI, or through Facebook, posting to the
 * backend's login endpoints on a background thread. Both paths end in parseResult, which stores
 * the returned token and user and opens HomeActivity, or in onError, which clears any saved user
 * and shows an alert. The Facebook path runs in this order: LoginManager, then the Graph "me"
 * request in getFbInfo, then loginToFacebook. onActivityResult must pass results to
 * callbackManager for that chain to start. When parseResult throws IllegalStateException on the
 * Facebook path, the Facebook id, email and name are kept in preferences for SignupActivity to
 * prefill.
 */
package com.norralor.android.activity;

import android.app.AlertDialog;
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

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.norralor.android.EndPoint;
import com.norralor.android.MainApp;
import com.norralor.android.R;
import com.norralor.android.model.User;
import com.norralor.android.util.Font;
import com.norralor.android.util.Preference;
import com.norralor.android.util.Util;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";
    /**
     * Created in onCreate and given every activity result in onActivityResult; LoginManager
     * delivers the Facebook login outcome to the callback registered on it.
     */
    private CallbackManager callbackManager;
    /**
     * Shown together with v_progress when a request starts, and hidden together with it only by
     * onError; on success the activity finishes instead.
     */
    ProgressBar pb_progress;
    View v_progress;

    /**
     * Revokes the app's Facebook permissions and then logs out of the SDK. It is static and uses
     * only the SDK's current token, so it needs no activity instance.
     */
    public static void disconnectFromFacebook() {

        // With no current token there is nothing to revoke, so neither the Graph call nor logOut
        // runs.
        if (AccessToken.getCurrentAccessToken() == null) {
            return; // already logged out
        }

        // A DELETE on /me/permissions/ removes the granted permissions. The request runs
        // asynchronously, so this method returns before the logout happens.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {

                // Logout runs in the completion callback without inspecting graphResponse, so it
                // happens whether or not the revoke succeeded.
                LoginManager.getInstance().logOut();
            }
        }).executeAsync();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null)getSupportActionBar().hide();
        setContentView(R.layout.activity_login);

        v_progress = findViewById(R.id.v_progress);
        pb_progress = findViewById(R.id.pb_progress);
        Button btn_facebook = findViewById(R.id.btn_facebook);
        Button btn_login = findViewById(R.id.btn_login);
        Button btn_signup = findViewById(R.id.btn_signup);
        Button btn_forget = findViewById(R.id.btn_forget);
        EditText et_email = findViewById(R.id.et_email);
        EditText et_password = findViewById(R.id.et_password);
        TextView tv_or = findViewById(R.id.tv_or);

        Font.loadBoldFont(btn_facebook);
        Font.loadBoldFont(btn_login);
        Font.loadBoldFont(btn_signup);
        Font.loadBoldFont(btn_forget);
        Font.loadFont(et_email);
        Font.loadFont(et_password);
        Font.loadFont(tv_or);

        findViewById(R.id.ib_back).setOnClickListener(v -> finish());

        // Both signup and password reset finish this screen, so pressing back from those screens
        // does not return here.
        btn_signup.setOnClickListener(v -> {
            startActivity(new Intent(this, SignupActivity.class));
            finish();
        });

        btn_forget.setOnClickListener(v -> {
            startActivity(new Intent(this, ForgetPasswordActivity.class));
            finish();
        });

        // Email is trimmed but the password is sent exactly as typed. The IMEI check comes first:
        // on a device where Util.getIMEI yields null or empty, the unsupported-device dialog
        // appears even when the fields are empty.
        btn_login.setOnClickListener(v -> {
            final String email = et_email.getText().toString().trim();
            final String password = et_password.getText().toString();
            final String imei = Util.getIMEI(this);
            if(imei!=null && !imei.isEmpty()){
                if(!email.isEmpty() && !password.isEmpty()){
                    login(imei, email, password);
                }else{
                    new AlertDialog.Builder(this).setTitle(null).setMessage("All fields are required!!!").setPositiveButton("OK", null).show();
                }
            }else{
                new AlertDialog.Builder(this).setTitle("Error Occurred!!!").setMessage("You are using an Unsupported device type.\nGet a supported device and try again").setPositiveButton("OK", null).show();
            }
        });

        callbackManager = CallbackManager.Factory.create();
        // The callback only fires after onActivityResult passes the login result through
        // callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.i(TAG, "FB Login Access Token received");
                // If the email permission is declined in this login attempt, the flow stops with a
                // toast and no profile request is made.
                if(loginResult.getRecentlyDeniedPermissions().contains("email")){
                    Toast.makeText(LoginActivity.this, "Email is required", Toast.LENGTH_SHORT).show();
                }else {
                    getFbInfo();
                }
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                error.printStackTrace();
                Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        // Asks for public_profile and email; the email grant is checked in onSuccess above.
        btn_facebook.setOnClickListener(v -> LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile", "email")));

        // Clears Facebook details left by an earlier attempt, so SignupActivity prefills only from
        // a Facebook login started on this screen.
        Preference.remove(getApplicationContext(), "fb_name");
        Preference.remove(getApplicationContext(), "fb_email");
        Preference.remove(getApplicationContext(), "fb_id");
    }

    /**
     * Fetches the id, name and email of the Facebook user for the current token and passes them,
     * with the token string, to loginToFacebook.
     */
    private void getFbInfo() {

        Log.i(TAG, "FB Access Token available");

        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), (object, response) -> {

            try {
                Log.i(TAG, "fb json object: " + object);
                Log.i(TAG, "fb graph response: " + response);

                // The id and name are read with getString, which throws JSONException when either
                // is missing and leads to the toast below. The email is optional, falls back to an
                // empty string and is posted as that empty string.
                String fb_id = object.getString("id");
                String fb_name = object.getString("name");

                String fb_email = "";
                if(object.has("email")) {
                    fb_email = object.getString("email");
                }

                loginToFacebook(AccessToken.getCurrentAccessToken().getToken(), fb_email, fb_id, fb_name);

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this,"Error occurred while connecting to Facebook", Toast.LENGTH_SHORT).show();
            }
        });

        Bundle parameters = new Bundle();
        // Limits the me response to the three fields the callback reads.
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Posts the Facebook token, email and id to login/facebook. fb_name is not sent; it is only
     * kept for the signup fallback below.
     */
    private void loginToFacebook(String fb_access_token, String fb_email, String fb_id, String fb_name){

        v_progress.setVisibility(View.VISIBLE);
        pb_progress.setVisibility(View.VISIBLE);
        String url = EndPoint.API_ENDPOINT + "login/facebook";
        RequestBody requestBody = new FormBody.Builder()
                .add("access_token", fb_access_token)
                .add("email", fb_email)
                .add("fb_id", fb_id)
                .build();
        final Request request = new Request.Builder()
                .url(url)
                .addHeader("api_key", EndPoint.API_KEY)
                .post(requestBody)
                .build();

        // The blocking OkHttp execute runs on a new thread. Every UI change from it goes through
        // runOnUiThread, either directly or inside onError or parseResult.
        new Thread(() -> {
            try {
                OkHttpClient client = MainApp.getHttpClient();
                final String response = client.newCall(request).execute().body().string();
                Log.i(TAG, "Response received");
                try{
                    // parseResult handles both the server's success status and its error status
                    // itself; only malformed or incomplete JSON reaches the JSONException branch.
                    parseResult(response);
                }catch (JSONException e){
                    e.printStackTrace();
                    onError("Server error occurred!!! Try again later");
                }catch (IllegalStateException e){
                    // unknown Facebook account: continue with sign up using the Facebook details
                    e.printStackTrace();
                    // These are stored before SignupActivity starts because its onCreate reads
                    // fb_email and fb_name once and then deletes all three keys.
                    Preference.saveString(getApplicationContext(), "fb_id", fb_id);
                    Preference.saveString(getApplicationContext(), "fb_email", fb_email);
                    Preference.saveString(getApplicationContext(), "fb_name", fb_name);
                    runOnUiThread(() -> {
                        startActivity(new Intent(LoginActivity.this, SignupActivity.class));
                        LoginActivity.this.finish();
                    });
                }
            } catch (IOException e){
                // A network failure leaves the user on this screen; onError hides the overlay and
                // shows the alert.
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onError("Network error occurred!!! Check your connection and try again");
                    }
                });
            }
        }).start();

    }

    /**
     * Follows the same request pattern as loginToFacebook but posts email, password and IMEI to
     * the login endpoint. It has no IllegalStateException branch, so that exception is not caught
     * here.
     */
    void login(final String imei, final String email, final String password){
        v_progress.setVisibility(View.VISIBLE);
        pb_progress.setVisibility(View.VISIBLE);
        String url = EndPoint.API_ENDPOINT + "login";
        RequestBody requestBody = new FormBody.Builder()
                .add("email", email)
                .add("password", password)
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
     * Can be called from the worker thread or the UI thread. The saved user is removed on the
     * calling thread, so a failed attempt leaves no stored current user. Only the view changes and
     * the dialog are posted to the UI thread.
     */
    void onError(final String message){
        User.removeCurrentUser(getApplicationContext());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                v_progress.setVisibility(View.GONE);
                pb_progress.setVisibility(View.GONE);
                new AlertDialog.Builder(LoginActivity.this).setTitle("Error Occurred!!!").setMessage(message).setPositiveButton("OK", null).show();
            }
        });
    }

    /**
     * Runs on the worker thread. Any status other than "success" goes to onError with the server's
     * message, and nothing is saved. Otherwise the token is stored before the user fields are
     * read, so a missing user field throws JSONException after the token is already saved.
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

        JSONObject user = response.getJSONObject("user");

        // All five fields are required; getString throws JSONException on any missing key.
        String name = user.getString("name");
        String username = user.getString("username");
        String email = user.getString("email");
        String phone = user.getString("phone");
        String dob = user.getString("dob");

        User currentUser = new User(name, email, username, phone, dob);

        User.saveCurrentUser(getApplicationContext(), currentUser);

        // The UI work is posted because this method runs on the request thread. Both this activity
        // and any live IntroActivity are finished, so pressing back from HomeActivity returns to
        // neither the login screen nor the intro screen.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LoginActivity.this, "Welcome "+name+"!!!", Toast.LENGTH_SHORT).show();
                Preference.saveBoolean(LoginActivity.this, "first_run", false);
                startActivity(new Intent(LoginActivity.this, HomeActivity.class));
                LoginActivity.this.finish();
                if(IntroActivity.instance!=null)IntroActivity.instance.finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passing the result to callbackManager lets the Facebook login dialog's result reach the
        // FacebookCallback registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
