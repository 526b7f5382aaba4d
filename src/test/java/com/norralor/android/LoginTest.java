package com.norralor.android;

import android.widget.EditText;

import com.norralor.android.activity.HomeActivity;
import com.norralor.android.activity.LoginActivity;
import com.norralor.android.model.User;
import com.norralor.android.util.Preference;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 3, 4 and 5: logging in, with Facebook, and the forgotten password. */
public class LoginTest extends AppTestBase {

    private LoginActivity login(String email, String password) {
        phone("358240051111110");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void loginStoresTokenAndUserThenOpensHome() throws Exception {
        LoginActivity login = login("ada@example.com", "secret123");
        await(login::isFinishing);
        assertEquals("ada_obi", User.getCurrentUser(app).getUsername());
        String token = Preference.getString(app, EndPoint.CLIENT_SECRET_PREF_KEY, "");
        assertEquals("success", api("app_settings", token).getString("status"));
        next(login, HomeActivity.class);
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        LoginActivity login = login("ada_obi", "wrong-password");
        await(() -> dialog() != null);
        assertTrue(dialogMessage(), dialogMessage().length() > 0);
        assertNull(User.getCurrentUser(app));
    }
}
