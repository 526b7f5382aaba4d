/*
 * Tests the sign-up screen and the steps that follow it: the date of birth and state screen, the
 * photo step and the how-it-works step. open() sets a device id through phone() before building
 * SignupActivity. check() fills the form with a fixed valid phone number, presses sign up, asserts
 * the dialog text and closes it. Tests that need an account sign in first, and each step is
 * checked by the activity it opens next.
 */
package com.norralor.android;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.norralor.android.activity.DobActivity;
import com.norralor.android.activity.HomeActivity;
import com.norralor.android.activity.HowToActivity;
import com.norralor.android.activity.PhotoActivity;
import com.norralor.android.activity.SignupActivity;
import com.norralor.android.model.User;
import com.norralor.android.util.Preference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 to 9: sign up, date of birth and state, the photo step and how it works. */
public class SignupTest extends AppTestBase {

    /**
     * Sets the device id before building the activity, so the new screen is created with it in
     * place.
     */
    private SignupActivity open() {
        phone("358240051111110");
        return Robolectric.buildActivity(SignupActivity.class).setup().get();
    }

    private static void fill(SignupActivity signup, String name, String email, String username, String phone, String password) {
        ((EditText) signup.findViewById(R.id.et_name)).setText(name);
        ((EditText) signup.findViewById(R.id.et_email)).setText(email);
        ((EditText) signup.findViewById(R.id.et_username)).setText(username);
        ((EditText) signup.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) signup.findViewById(R.id.et_password)).setText(password);
    }

    @Test
    public void signupSuggestsUsernameStoresTokenThenOpensDob() throws Exception {
        SignupActivity signup = open();
        fill(signup, "Dayo Ola", "dayo_ola@example.com", "", "08030000009", "dayopass");
        signup.findViewById(R.id.et_email).requestFocus();
        signup.findViewById(R.id.et_phone).requestFocus();
        assertEquals("dayo_ola", text(signup, R.id.et_username));
        signup.findViewById(R.id.btn_signup).performClick();
        await(signup::isFinishing);
        // Sign-up must store a token that the server accepts for this new user, save the user
        // locally and then open the date of birth step.
        String token = Preference.getString(app, EndPoint.CLIENT_SECRET_PREF_KEY, "");
        JSONObject user = api("profile", token).getJSONObject("user");
        assertEquals("dayo_ola", user.getString("username"));
        assertEquals("dayo_ola@example.com", user.getString("email"));
        assertEquals("Dayo Ola", User.getCurrentUser(app).getName());
        next(signup, DobActivity.class);
    }

    @Test
    public void facebookDetailsPrefillTheFormOnce() {
        // The stored Facebook name and email must fill the first form built and show tv_info. The
        // second build comes up empty with tv_info gone, so the prefill happens once.
        Preference.saveString(app, "fb_email", "fola@example.com");
        Preference.saveString(app, "fb_name", "Fola Bello");
        SignupActivity first = open();
        assertEquals("Fola Bello", text(first, R.id.et_name));
        assertEquals("fola@example.com", text(first, R.id.et_email));
        assertEquals(View.VISIBLE, first.findViewById(R.id.tv_info).getVisibility());

        SignupActivity second = open();
        assertEquals("", text(second, R.id.et_email));
        assertEquals(View.GONE, second.findViewById(R.id.tv_info).getVisibility());
    }

    /**
     * Uses one valid phone number for every case, so only name, email, username and password
     * decide which message appears.
     */
    private void check(SignupActivity signup, String name, String email, String username, String password, String message) {
        fill(signup, name, email, username, "08030000009", password);
        signup.findViewById(R.id.btn_signup).performClick();
        assertEquals(message, dialogMessage());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void signupChecksRunInOrder() {
        SignupActivity signup = open();
        // Failures are reported in order: empty fields, username length, email, username pattern,
        // then password length. Both 5 and 17 characters are refused, which gives a 6 to 16 range.
        check(signup, "", "dayo@", "abc", "12345", "All fields are required!");
        check(signup, "Dayo Ola", "dayo@", "abc", "12345",
                "Username must be atleast 4 characters and can only contain a-z and _!");
        check(signup, "Dayo Ola", "dayo@", "1dayo", "12345", "Email is invalid! Check and try again!");
        check(signup, "Dayo Ola", "dayo@example.com", "1dayo", "12345", "The username you entered is invalid. "
                + "Make sure it contains only a-z,0-9 and _. It can only begin with either a-z or _!");
        check(signup, "Dayo Ola", "dayo@example.com", "dayo", "12345", "Password must be between 6 and 16 characters!");
        check(signup, "Dayo Ola", "dayo@example.com", "dayo", "12345678901234567",
                "Password must be between 6 and 16 characters!");
        // With every attempt refused, no activity starts and no user is stored.
        assertNull(shadowOf(signup).getNextStartedActivity());
        assertNull(User.getCurrentUser(app));
    }

    @Test
    public void dobAndStatePostProfileThenOpenHowTo() throws Exception {
        String token = signIn("bayo", "password1");
        DobActivity dob = Robolectric.buildActivity(DobActivity.class).setup().get();
        dob.findViewById(R.id.tv_name).performClick();
        DatePicker picker = (DatePicker) shadowOf(dialog()).getView();
        // DatePicker months count from zero, so month 2 here is March, and the field shows
        // "1995-03-07".
        picker.updateDate(1995, 2, 7);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The date set from the dialog reaches the field only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1995-03-07", text(dob, R.id.tv_name));

        Spinner states = dob.findViewById(R.id.s_state);
        // The state list loads asynchronously. Its 37 entries must be in place before the state
        // row is tapped.
        await(() -> states.getAdapter() != null);
        assertEquals(37, states.getAdapter().getCount());
        dob.findViewById(R.id.tv_state).performClick();
        // Item 24 of the state dialog must set the field to "Lagos".
        shadowOf(dialog()).clickOnItem(24);
        await(() -> text(dob, R.id.tv_state).equals("Lagos"));

        // Next must post the date and state to the server, store the date of birth locally, then
        // open the how-it-works step.
        dob.findViewById(R.id.btn_next).performClick();
        await(dob::isFinishing);
        JSONObject user = api("profile", token).getJSONObject("user");
        assertEquals("1995-03-07", user.getString("dob"));
        assertEquals("Lagos", user.getString("state"));
        assertEquals("1995-03-07", User.getCurrentUser(app).getDob());
        next(dob, HowToActivity.class);
    }

    @Test
    public void photoNextOpensHowTo() {
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        photo.findViewById(R.id.btn_next).performClick();
        next(photo, HowToActivity.class);
    }

    @Test
    public void howToNextOpensHome() throws Exception {
        signIn("bayo", "password1");
        HowToActivity howTo = Robolectric.buildActivity(HowToActivity.class).setup().get();
        howTo.findViewById(R.id.btn_next).performClick();
        // Finishing is checked right after the click, with no await, so it must happen
        // synchronously.
        assertTrue(howTo.isFinishing());
        next(howTo, HomeActivity.class);
    }
}
