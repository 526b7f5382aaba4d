/*
 * Drives LoginActivity and ForgetPasswordActivity against a per-test backend. It covers email
 * login, Facebook login through the LoginManager account set here, local and server-side errors,
 * and a password reset with a user who leaves before its answer. A login counts as successful when
 * the user is stored, the backend accepts the saved token, the activity finishes and HomeActivity
 * is the next started.
 */
package com.norralor.android;

import android.view.View;
import android.widget.EditText;

import com.facebook.login.LoginManager;

import com.norralor.android.activity.ForgetPasswordActivity;
import com.norralor.android.activity.HomeActivity;
import com.norralor.android.activity.LoginActivity;
import com.norralor.android.model.User;
import com.norralor.android.util.Preference;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3, 4 and 5: logging in, with Facebook, and the forgotten password. */
public class LoginTest extends AppTestBase {

    private LoginActivity open() {
        // Permission and IMEI are set before the activity is built, using the same IMEI that
        // signIn sends.
        phone("358240051111110");
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Fills both fields and taps login without waiting, so callers await whatever follows.
     */
    private LoginActivity login(String email, String password) {
        LoginActivity login = open();
        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** Ada is stored with a token that the backend takes, and home opens. */
    private void assertLoggedIn(LoginActivity login) throws Exception {
        // Finishing is the sign that the login answer has been handled.
        await(login::isFinishing);
        assertEquals("ada_obi", User.getCurrentUser(app).getUsername());
        String token = Preference.getString(app, EndPoint.CLIENT_SECRET_PREF_KEY, "");
        // app_settings answering success shows the saved token is one this backend accepts.
        assertEquals("success", api("app_settings", token).getString("status"));
        next(login, HomeActivity.class);
    }

    @Test
    public void loginStoresTokenAndUserThenOpensHome() throws Exception {
        // Ada logs in with her email address, although her stored username is ada_obi.
        assertLoggedIn(login("ada@example.com", "secret123"));
    }

    @Test
    public void emptyFieldsThenAWrongPasswordShowDialogs() {
        // The empty password is caught before any request, so its dialog is already there with no
        // await.
        login("ada_obi", "");
        assertEquals("All fields are required!!!", dialogMessage());
        android.app.AlertDialog empty = dialog();
        login("ada_obi", "wrong-password");
        // A wrong password needs the backend's answer, so the wait is for a dialog newer than the
        // first.
        await(() -> dialog() != empty);
        assertEquals("Incorrect password", dialogMessage());
        assertNull(User.getCurrentUser(app));
    }

    @Test
    public void facebookLoginStoresTokenAndUserThenOpensHome() throws Exception {
        LoginManager.setAccount("100000000000001", "Ada Obi", "ada@example.com", null);
        LoginActivity login = open();
        login.findViewById(R.id.btn_facebook).performClick();
        assertLoggedIn(login);
    }

    @Test
    public void facebookWithoutEmailPermissionToasts() {
        // With a set holding email as the fourth argument, the Facebook login ends in the toast
        // alone: no user is stored and no activity starts.
        LoginManager.setAccount("100000000000001", "Ada Obi", "ada@example.com", Collections.singleton("email"));
        LoginActivity login = open();
        login.findViewById(R.id.btn_facebook).performClick();
        await(() -> "Email is required".equals(toast()));
        assertNull(User.getCurrentUser(app));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgottenPasswordPostsResetThenShowsTheResult() {
        LoginActivity login = open();
        login.findViewById(R.id.btn_forget).performClick();
        ForgetPasswordActivity reset = next(login, ForgetPasswordActivity.class);
        View result = reset.findViewById(R.id.tv_post_res);
        // The result text stays hidden until the reset answer arrives.
        assertEquals(View.GONE, result.getVisibility());
        ((EditText) reset.findViewById(R.id.et_email)).setText("bayo");
        reset.findViewById(R.id.btn_reset).performClick();
        await(() -> result.getVisibility() == View.VISIBLE);
        // A successful reset shows its answer in tv_post_res rather than in any dialog.
        assertNull(dialog());
    }

    @Test
    public void resetRefusedAfterTheUserLeftShowsNoDialog() {
        // Built directly, with nobody signed in and no phone set up.
        ForgetPasswordActivity reset = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        ((EditText) reset.findViewById(R.id.et_email)).setText("nobody");
        reset.findViewById(R.id.btn_reset).performClick();
        // Back is tapped before the refusal arrives; once the loader hides, no error dialog may
        // appear for the screen that was left.
        reset.findViewById(R.id.ib_back).performClick();
        await(() -> reset.findViewById(R.id.rl_loader).getVisibility() == View.GONE);
        assertNull(dialog());
    }
}
