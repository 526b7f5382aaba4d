/*
 * Lets a signed-in user change their password by entering the current one and the new one twice.
 * The save button validates the fields on the UI thread and, if they pass, updatePassword posts
 * them on a background thread with the stored client secret. A success response carries a new
 * token that replaces the stored client secret before the screen closes. Any failure goes through
 * onError, which hides the loader and shows the message in a dialog. The loader overlay stays
 * visible from the request until either outcome.
 */
package com.norralor.android.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norralor.android.EndPoint;
import com.norralor.android.MainApp;
import com.norralor.android.R;
import com.norralor.android.util.Font;
import com.norralor.android.util.Preference;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {

    private static final String TAG = "ChangePasswordActivity";
    ProgressBar pb_progress;
    RelativeLayout rl_loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_change_password);

        rl_loader = findViewById(R.id.rl_loader);
        TextView tv_play = findViewById(R.id.tv_play);
        EditText et_password = findViewById(R.id.et_password);
        EditText et_npassword = findViewById(R.id.et_npassword);
        EditText et_rpassword = findViewById(R.id.et_rpassword);

        Button btn_save = findViewById(R.id.btn_save);

        Font.loadSecondaryFont(tv_play, true);
        Font.loadSecondaryFont(btn_save, true);
        Font.loadSecondaryFont(et_password);
        Font.loadSecondaryFont(et_rpassword);
        Font.loadSecondaryFont(et_npassword);

        // Swallow clicks while the loader is shown
        rl_loader.setOnClickListener(view -> {
        });

        btn_save.setOnClickListener(view -> {
            String password = et_password.getText().toString().trim();
            String npassword = et_npassword.getText().toString().trim();
            String rpassword = et_rpassword.getText().toString().trim();

            // Checks run in order: all three fields filled, then new password length, then
            // confirmation match, so only the first failing rule is reported. Inputs are trimmed
            // first, so a field holding only spaces counts as empty.
            if (password.isEmpty() || npassword.isEmpty() || rpassword.isEmpty()) {
                new AlertDialog.Builder(this)
                        .setTitle(null)
                        .setMessage("All fields are required!!!")
                        .setPositiveButton("OK", null)
                        .show();
            } else {
                // The range is inclusive and measured after trimming: a 5-character password is
                // rejected, 6 through 16 pass, and 17 is rejected.
                if (npassword.length() < 6 || npassword.length() > 16) {
                    new AlertDialog.Builder(this)
                            .setTitle(null)
                            .setMessage("Password must be between 6 and 16 characters!")
                            .setPositiveButton("OK", null)
                            .show();
                    return;
                }

                if (!npassword.equals(rpassword)) {
                    new AlertDialog.Builder(this)
                            .setTitle(null)
                            .setMessage("Passwords do not match!!!")
                            .setPositiveButton("OK", null)
                            .show();
                } else {
                    // Only reached when every check passes; the current password is sent along for
                    // the server to verify.
                    updatePassword(password, npassword);
                }
            }
        });

        findViewById(R.id.ib_back).setOnClickListener(view -> finish());

        //  progress bar
        rl_loader.setVisibility(View.GONE);
    }

    /**
     * Shows the loader, then builds a form POST to change_password carrying both passwords,
     * authenticated by the api_key and the stored client secret (an empty string when none is
     * saved). The blocking execute runs on a new thread because network calls are not allowed on
     * the UI thread; all UI work after it is posted back with runOnUiThread.
     */
    private void updatePassword(String password, String npassword) {
        rl_loader.setVisibility(View.VISIBLE);

        String url = EndPoint.API_ENDPOINT + "change_password";

        FormBody body = new FormBody.Builder()
                .add("password", password)
                .add("npassword", npassword)
                .build();


        final Request request = new Request.Builder()
                .url(url)
                .addHeader("api_key", EndPoint.API_KEY)
                .addHeader("client_secret", Preference.getString(getApplicationContext(), EndPoint.CLIENT_SECRET_PREF_KEY, ""))
                .post(body)
                .build();

        new Thread(() -> {
            try {
                OkHttpClient client = MainApp.getHttpClient();
                Call call = client.newCall(request);
                Response response = call.execute();

                String result = response.body().string();
                // The response carries the new token, so its body is not logged
                Log.i(TAG, "Response received");

                try {
                    JSONObject jobj_result = new JSONObject(result);
                    // A missing status, message or token key throws JSONException and ends in the
                    // generic server error; any status other than success shows the server's own
                    // message.
                    if (!jobj_result.getString("status").equals("success")) {
                        onError(jobj_result.getString("message"));
                        return;
                    }

                    // Save the new token
                    String newToken = jobj_result.getString("token");
                    // The new token must be stored before finishing, since later requests read the
                    // client secret from preferences to authenticate.
                    Preference.saveString(getApplicationContext(), EndPoint.CLIENT_SECRET_PREF_KEY, newToken);

                    // The loader is not hidden here because the activity finishes right after the
                    // toast.
                    runOnUiThread(() -> {
                        Toast.makeText(this, "Password updated successfully....", Toast.LENGTH_SHORT).show();
                        // finish activity
                        finish();
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                    onError("Server error occurred!!! Try again later");
                }
            } catch (IOException e) {
                e.printStackTrace();

                runOnUiThread(() -> onError("Network error occurred!!! Check your connection and try again"));
            }
        }).start();
    }

    /**
     * Can be called from any thread because it posts the loader change and the dialog to the UI
     * thread; both network and parsing failures end here.
     */
    void onError(final String errorMessage) {
        runOnUiThread(() -> {
            rl_loader.setVisibility(View.GONE);

            new AlertDialog.Builder(this)
                    .setTitle("Error Occurred!!!")
                    .setMessage(errorMessage)
                    .setPositiveButton("OK", null)
                    .show();
        });
    }
}
