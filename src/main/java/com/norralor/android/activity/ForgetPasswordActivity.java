/*
 * Requests a password reset for an email or username. The reset button rejects an empty field;
 * otherwise reset posts the value on a background thread with only the api_key header. On a
 * success status the loader is hidden and tv_post_res is shown as the confirmation. Every failure,
 * whether a network error, a parsing error or an error status, goes through onError, which clears
 * the stored current user before showing the message.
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

import com.norralor.android.EndPoint;
import com.norralor.android.MainApp;
import com.norralor.android.R;
import com.norralor.android.model.User;
import com.norralor.android.util.Font;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends AppCompatActivity {

    private static final String TAG = "ForgetPasswordActivity";
    ProgressBar pb_progress;
    RelativeLayout rl_loader;
    TextView tv_post_res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_reset_password);

        findViewById(R.id.ib_back).setOnClickListener(view -> finish());

        rl_loader = findViewById(R.id.rl_loader);
        pb_progress = findViewById(R.id.pb_progress);
        Button btn_reset = findViewById(R.id.btn_reset);
        TextView tv_play = findViewById(R.id.tv_play);
        EditText et_email = findViewById(R.id.et_email);
        tv_post_res = findViewById(R.id.tv_post_res);

        Font.loadBoldFont(btn_reset);
        Font.loadBoldFont(tv_play);
        Font.loadFont(tv_post_res);
        Font.loadFont(et_email);

        btn_reset.setOnClickListener(view -> {
            String email = et_email.getText().toString().trim();
            // The value is trimmed first, so a field holding only spaces counts as empty.
            if (email.isEmpty()) {
                new AlertDialog.Builder(this)
                        .setTitle(null)
                        .setMessage("Email or Username is required!!!")
                        .setPositiveButton("OK", null)
                        .show();
            } else {
                reset(email);
            }
        });
    }

    private void reset(final String email) {
        rl_loader.setVisibility(View.VISIBLE);
        String url = EndPoint.API_ENDPOINT + "reset_password";

        FormBody body = new FormBody.Builder()
                .add("email", email)
                .build();

        // No client_secret header is added, unlike the profile and password-change requests.
        final Request request = new Request.Builder()
                .url(url)
                .addHeader("api_key", EndPoint.API_KEY)
                .post(body)
                .build();

        new Thread(() -> {
            try {
                OkHttpClient client = MainApp.getHttpClient();
                Call call = client.newCall(request);
                Response response = call.execute();

                String result = response.body().string();
                Log.i(TAG, "Response: " + result);

                try {
                    JSONObject jobj_result = new JSONObject(result);
                    String status = jobj_result.getString("status");

                    // A missing status or message key throws JSONException and ends in the generic
                    // server error.
                    if (!status.equals("success")) {
                        onError(jobj_result.getString("message"));
                        return;
                    }

                    // Success is shown by revealing the confirmation text; the activity stays
                    // open.
                    runOnUiThread(() -> {
                        rl_loader.setVisibility(View.GONE);
                        tv_post_res.setVisibility(View.VISIBLE);
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                    onError("Server error occurred!!! Try again later");
                }
            } catch (IOException e) {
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

    void onError(final String errorMessage) {
        // Runs on whichever thread called onError, before the UI work is posted, so the stored
        // user is cleared even when the activity is finishing and no dialog appears.
        User.removeCurrentUser(getApplicationContext());
        runOnUiThread(() -> {
            // The loader is hidden before the finishing check, so it goes away in both cases.
            rl_loader.setVisibility(View.GONE);
            // Once the user has left, the window is going away and can't show a dialog.
            if (isFinishing()) return;

            new AlertDialog.Builder(this)
                    .setTitle("Error Occurred!!!")
                    .setMessage(errorMessage)
                    .setPositiveButton("OK", null)
                    .show();
        });
    }
}
