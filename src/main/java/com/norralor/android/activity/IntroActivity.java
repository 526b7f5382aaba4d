/*
 * Entry screen that routes by stored login: with a saved user it shows a splash, then
 * HomeActivity; otherwise it offers login and signup buttons. Both buttons go through startAction.
 * It needs READ_PHONE_STATE and a non-empty device id from Util.getIMEI before opening
 * LoginActivity or SignupActivity. The chosen action waits in tmp_action across the permission
 * request and recreation, and onRequestPermissionsResult replays it once granted.
 */
package com.norralor.android.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.norralor.android.R;
import com.norralor.android.model.User;
import com.norralor.android.util.Font;
import com.norralor.android.util.Util;

public class IntroActivity extends AppCompatActivity {
    /**
     * Set in onCreate; onRequestPermissionsResult uses it as the context for its toast.
     */
    public static IntroActivity instance;
    /**
     * Request code that ties the permission result to this request; results with any other code
     * are ignored.
     */
    public static final int PERMISSION_REQUEST_PHONE_STATE = 1100;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Action waiting for the permission; null until a button is pressed while the permission is
     * missing.
     */
    String tmp_action;
    /**
     * Created only on the splash path and null otherwise, which onDestroy checks before
     * cancelling.
     */
    Handler splashHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        super.onCreate(savedInstanceState);
        // Restores the action saved in onSaveInstanceState, so a grant that arrives after
        // recreation still replays it.
        if (savedInstanceState != null)
            tmp_action = savedInstanceState.getString("tmp_action");

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Lets the window draw beyond its normal limits, only on API 19 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        if(getSupportActionBar() != null)
            getSupportActionBar().hide();

        // A stored user skips the intro: the splash is shown for 1000 ms, then home, unless the
        // user leaves first (onDestroy cancels it). Finishing here keeps back from returning to
        // the splash.
        if(User.getCurrentUser(this) != null) {
            setContentView(R.layout.layout_splash);
            splashHandler = new Handler();
            splashHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(IntroActivity.this, HomeActivity.class));
                    finish();
                }
            }, 1000);
        }
        else {
            setContentView(R.layout.layout_intro);

            Button btn_login = findViewById(R.id.btn_login);
            Button btn_start = findViewById(R.id.btn_start);

            //load fonts
            Font.loadFont(findViewById(R.id.tv_free), true);
            Font.loadFont(findViewById(R.id.tv_watch), true);
            Font.loadFont(findViewById(R.id.tv_win), true);
            Font.loadFont(btn_start, true);
            Font.loadFont(btn_login, true);

            btn_login.setOnClickListener(v -> {
                startAction("login");
            });

            btn_start.setOnClickListener(v -> {
                startAction("signup");
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tmp_action", tmp_action);
    }

    @Override
    protected void onDestroy() {
        if (splashHandler != null) splashHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Without READ_PHONE_STATE the action is remembered in tmp_action (kept across recreation) and
     * replayed from onRequestPermissionsResult once the permission is granted. An action other
     * than "login" or "signup" does nothing.
     */
    void startAction(String action){
        if(!requestPhoneStatePermission()){
            tmp_action = action;
            return;
        }

        // A null or empty device id blocks both actions with a dialog, even once the permission is
        // granted.
        String IMEI = Util.getIMEI(this);
        if(IMEI == null || IMEI.isEmpty()){
            new AlertDialog.Builder(this)
                    .setTitle("Error Occurred!!!")
                    .setMessage("You are using an Unsupported device type.\nGet a supported device and try again")
                    .setPositiveButton("OK", null)
                    .show();
        }else {
            if (action.equals("login"))
                startActivity(new Intent(this, LoginActivity.class));
            else if(action.equals("signup"))
                startActivity(new Intent(this, SignupActivity.class));
        }
    }

    /**
     * Returns true only when READ_PHONE_STATE is granted. Otherwise it shows a dialog whose Ok
     * button starts the system request, and returns false at once. Callers must then wait for
     * onRequestPermissionsResult.
     */
    private boolean requestPhoneStatePermission() {
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED)) {

            new AlertDialog.Builder(this)
                    .setTitle("Permission required!!!")
                    .setMessage("Due to restrictions in newer versions of Android, permission to read phone state is required\n\n" +
                            "We do not in any way read nor process your call logs, contacts etc.\n\n" +
                            "Tap Ok to continue")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(IntroActivity.this,
                                    new String[]{Manifest.permission.READ_PHONE_STATE},
                                    PERMISSION_REQUEST_PHONE_STATE);
                        }
                    }).show();

            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == PERMISSION_REQUEST_PHONE_STATE){
            // An empty result array matches neither branch. A grant calls startAction again, which
            // now passes the permission check and opens the stored action.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startAction(tmp_action);
            }else if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_DENIED)) {
                // On denial only a toast shows; the user must press a button again to be asked
                // once more.
                Toast.makeText(IntroActivity.instance, "Permission is needed to continue!!!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
