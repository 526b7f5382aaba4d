/*
 * Drives the settings menu, profile editing, password change, winning history and logout screens
 * under Robolectric, checking both what each screen shows and what the backend then stores, read
 * back through api calls. Every test signs in before building a screen. The private helpers chain
 * together: menu() opens the option fragment on a loaded home screen, history() continues from
 * that menu, and profile() returns an update screen whose loader has already gone. type,
 * profileForm and passwords only fill fields. clickExpecting closes each validation dialog so that
 * the next step can raise its own.
 */
package com.norralor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norralor.android.activity.ChangePasswordActivity;
import com.norralor.android.activity.HomeActivity;
import com.norralor.android.activity.IntroActivity;
import com.norralor.android.activity.UpdateProfileActivity;
import com.norralor.android.fragment.MyWinningHistoryFragment;
import com.norralor.android.fragment.OptionFragment;
import com.norralor.android.model.User;
import com.norralor.android.util.Preference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17 to 21: the menu tab, update profile, change password, winning history and log out. */
public class SettingsTest extends AppTestBase {

    /**
     * Casts to TextView rather than EditText so the same helper can also set the date of birth
     * field, tv_dob.
     */
    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /**
     * Asserts the alert message that the click raised, then presses its positive button so the
     * dialog is closed before the form is refilled.
     */
    private void clickExpecting(Activity screen, int button, String message) {
        screen.findViewById(button).performClick();
        assertEquals(message, dialogMessage());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Idles the main looper first so the pending fragment transaction has run before the current
     * fragment is read.
     */
    private Fragment shown(HomeActivity home) {
        shadowOf(Looper.getMainLooper()).idle();
        return fragment(home);
    }

    /**
     * Waits for the home loader to hide before tapping the menu row, then asserts that the option
     * fragment is the one shown.
     */
    private HomeActivity menu() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        await(() -> home.findViewById(R.id.rl_loader).getVisibility() == View.GONE);
        home.findViewById(R.id.ll_menu).performClick();
        assertTrue(shown(home) instanceof OptionFragment);
        return home;
    }

    /**
     * Needs a home screen that already shows the option fragment, because btn_history is reached
     * through it. Returns the history fragment's view only after its own loader has hidden.
     */
    private View history(HomeActivity home) {
        home.findViewById(R.id.btn_history).performClick();
        Fragment history = shown(home);
        assertTrue(history instanceof MyWinningHistoryFragment);
        await(() -> history.getView().findViewById(R.id.rl_loader).getVisibility() == View.GONE);
        return history.getView();
    }

    private UpdateProfileActivity profile() {
        UpdateProfileActivity profile = Robolectric.buildActivity(UpdateProfileActivity.class).setup().get();
        await(() -> profile.findViewById(R.id.rl_loader).getVisibility() == View.GONE);
        return profile;
    }

    /**
     * Leaves the phone field untouched, so whatever the screen loaded stays in it.
     */
    private void profileForm(UpdateProfileActivity profile, String name, String email, String username, String dob) {
        type(profile, R.id.et_name, name);
        type(profile, R.id.et_email, email);
        type(profile, R.id.et_username, username);
        type(profile, R.id.tv_dob, dob);
    }

    private void passwords(ChangePasswordActivity screen, String current, String fresh, String repeat) {
        type(screen, R.id.et_password, current);
        type(screen, R.id.et_npassword, fresh);
        type(screen, R.id.et_rpassword, repeat);
    }

    @Test
    public void menuShowsTheNameAndOpensEachRow() throws Exception {
        String token = signIn("ada_obi", "secret123");
        HomeActivity home = menu();
        assertEquals("Ada Obi", text(home.getWindow().getDecorView(), R.id.tv_name));

        // The expected URLs come from the server's app_links object. The rows and keys arrays pair
        // by index, so btn_about must open about_us, and so on.
        JSONObject links = api("app_settings", token).getJSONObject("app_settings").getJSONObject("app_links");
        int[] rows = {R.id.btn_about, R.id.btn_how_works, R.id.btn_rules, R.id.btn_terms, R.id.btn_connect};
        String[] keys = {"about_us", "how_it_works", "waw_rules", "terms", "connect_with_us"};
        for (int i = 0; i < rows.length; i++) {
            home.findViewById(rows[i]).performClick();
            // Each row must start a Custom Tabs view intent for its link that carries a session
            // extra and both toolbar colours from the app theme.
            Intent tab = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, tab.getAction());
            assertEquals(links.getString(keys[i]), tab.getDataString());
            assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
            // getIntExtra falls back to 0, so a missing colour extra fails this check instead of
            // throwing.
            assertEquals(ContextCompat.getColor(app, R.color.colorPrimary),
                    tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
            assertEquals(ContextCompat.getColor(app, R.color.colorPrimaryDark),
                    tab.getIntExtra(CustomTabsIntent.EXTRA_SECONDARY_TOOLBAR_COLOR, 0));
        }

        // The profile and password rows start activities, while history swaps in a fragment and is
        // checked through history().
        home.findViewById(R.id.btn_profile).performClick();
        next(home, UpdateProfileActivity.class);
        home.findViewById(R.id.btn_password).performClick();
        next(home, ChangePasswordActivity.class);
        history(home);
    }

    @Test
    public void aLinkNotYetStoredOpensNothing() throws Exception {
        signIn("ada_obi", "secret123");
        // Setting first_run before the home screen is built makes the about row start nothing and
        // show a toast instead.
        Preference.saveBoolean(app, "first_run", true);
        HomeActivity home = menu();
        // With activity checking on, Robolectric throws if the app starts an activity that no
        // component resolves, so a stray intent cannot pass unnoticed.
        shadowOf(app).checkActivities(true);
        home.findViewById(R.id.btn_about).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("Link not available yet!!! Try again later", toast());
    }

    @Test
    public void updateProfileLoadsThenSavesAndCloses() throws Exception {
        String token = signIn("ada_obi", "secret123");
        UpdateProfileActivity profile = profile();
        View form = profile.getWindow().getDecorView();
        assertEquals("Ada Obi", text(form, R.id.et_name));
        assertEquals("ada@example.com", text(form, R.id.et_email));
        assertEquals("ada_obi", text(form, R.id.et_username));
        assertEquals("08030000001", text(form, R.id.et_phone));
        assertEquals("1990-04-12", text(form, R.id.tv_dob));
        assertEquals("Lagos", text(form, R.id.tv_state));

        // Only name and phone change. The email, username, date of birth and state the screen
        // loaded must still be sent on save.
        type(profile, R.id.et_name, "Ada Nkem Obi");
        type(profile, R.id.et_phone, "08039998888");
        profile.findViewById(R.id.btn_save).performClick();
        await(profile::isFinishing);
        assertEquals("Profile updated successfully....", toast());
        JSONObject user = api("profile", token).getJSONObject("user");
        assertEquals("Ada Nkem Obi", user.getString("name"));
        assertEquals("08039998888", user.getString("phone"));
        // State was never edited, so its value on the server shows the loaded state was sent along
        // with the changes.
        assertEquals("Lagos", user.getString("state"));
        // The locally stored user must also carry the new name, not just the server.
        assertEquals("Ada Nkem Obi", User.getCurrentUser(app).getName());
    }

    @Test
    public void profileChecksRunInOrder() throws Exception {
        String token = signIn("ada_obi", "secret123");
        UpdateProfileActivity profile = profile();
        // The checks fire in a fixed order, one dialog per press. Empty fields come first, then
        // username length, email format, the username's starting character, and date of birth
        // last. For example, "1ada" has four characters and passes the length check, but it fails
        // the later pattern check once the email is valid.
        profileForm(profile, "", "ada@", "ab", "");
        clickExpecting(profile, R.id.btn_save, "All fields are required!");
        profileForm(profile, "Ada Obi", "ada@", "ab", "");
        clickExpecting(profile, R.id.btn_save, "Username must be atleast 4 characters and can only contain a-z and _!");
        profileForm(profile, "Ada Obi", "ada@", "1ada", "");
        clickExpecting(profile, R.id.btn_save, "Email is invalid! Check and try again!");
        profileForm(profile, "Ada Obi", "ada@example.com", "1ada", "");
        clickExpecting(profile, R.id.btn_save, "The username you entered is invalid. Make sure it contains only "
                + "a-z,0-9 and _. It can only begin with either a-z or _!");
        profileForm(profile, "Ada Obi", "ada@example.com", "ada_obi", "");
        clickExpecting(profile, R.id.btn_save, "Date of Birth is required!");
        assertFalse(profile.isFinishing());
        // No check passed, so the screen stays open and the server's date of birth is unchanged.
        assertEquals("1990-04-12", api("profile", token).getJSONObject("user").getString("dob"));
    }

    @Test
    public void profileLoadFailingAfterTheUserLeftShowsNoDialog() throws Exception {
        signIn("ada_obi", "secret123");
        // With the backend stopped, the profile load fails and shows an error dialog.
        backend.stop();
        UpdateProfileActivity profile = profile();
        AlertDialog failed = dialog();
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        profile.findViewById(R.id.ib_back).performClick();
        await(() -> profile.findViewById(R.id.rl_loader).getVisibility() == View.GONE);
        // dialog() still returns the first error dialog, so leaving the screen while the load was
        // running opened no second one.
        assertSame(failed, dialog());
    }

    @Test
    public void changePasswordStoresTheNewToken() throws Exception {
        String old = signIn("bayo", "password1");
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        passwords(screen, "password1", "newpass99", "newpass99");
        screen.findViewById(R.id.btn_save).performClick();
        await(screen::isFinishing);
        assertEquals("Password updated successfully....", toast());
        // The password change must replace the stored token with the one the server returns.
        String token = Preference.getString(app, EndPoint.CLIENT_SECRET_PREF_KEY, "");
        assertNotEquals(old, token);
        // The new token must be accepted, and the new password must now log in.
        assertEquals("success", api("app_settings", token).getString("status"));
        assertEquals("success", api("login", "", "email", "bayo", "password", "newpass99", "imei", "1").getString("status"));
    }

    @Test
    public void passwordChecksThenTheServerRefusesAWrongCurrentPassword() throws Exception {
        String token = signIn("bayo", "password1");
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // The first press fails only because the current password is empty.
        passwords(screen, "", "12345", "1234");
        clickExpecting(screen, R.id.btn_save, "All fields are required!!!");
        passwords(screen, "password1", "12345", "1234");
        // The new password must be 6 to 16 characters long. Five characters ("12345") and
        // seventeen are both refused before the repeat field is compared.
        clickExpecting(screen, R.id.btn_save, "Password must be between 6 and 16 characters!");
        passwords(screen, "password1", "12345678901234567", "1234");
        clickExpecting(screen, R.id.btn_save, "Password must be between 6 and 16 characters!");
        passwords(screen, "password1", "newpass99", "newpass98");
        clickExpecting(screen, R.id.btn_save, "Passwords do not match!!!");

        // This set passes every local check, so the server decides and refuses it. The screen must
        // stay open, and the old token must stay stored and valid.
        passwords(screen, "wrongpass", "newpass99", "newpass99");
        screen.findViewById(R.id.btn_save).performClick();
        await(() -> "Current password is incorrect".equals(dialogMessage()));
        assertFalse(screen.isFinishing());
        assertEquals(token, Preference.getString(app, EndPoint.CLIENT_SECRET_PREF_KEY, ""));
        assertEquals("success", api("app_settings", token).getString("status"));
    }

    @Test
    public void winningHistoryShowsDateAmountAndStatus() throws Exception {
        String token = signIn("ada_obi", "secret123");
        RecyclerView rows = history(menu()).findViewById(R.id.rv_data);
        JSONArray wins = api("winning_history", token).getJSONArray("history");
        // The test account has four wins, each expected to show one of these statuses, in server
        // order.
        String[] statuses = {"Yet to be Claimed", "Claimed, pending Payment", "Paid successfully", "Not Claimed"};
        assertEquals(statuses.length, rows.getAdapter().getItemCount());
        for (int i = 0; i < statuses.length; i++) {
            // findViewHolderForAdapterPosition returns null for rows that are not laid out, so all
            // four rows must have been bound.
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            // The draw date shown must match the server's history entry at the same index, and
            // every amount shows as 5,000 with the naira sign.
            assertEquals(wins.getJSONObject(i).getJSONObject("draw").getString("date"), text(row, R.id.tv_draw_date));
            assertEquals("\u20A6 5,000", text(row, R.id.tv_amount));
            assertEquals(statuses[i], text(row, R.id.tv_status));
        }
    }

    @Test
    public void winningHistoryWithNoWinsShowsTheEmptyPanel() throws Exception {
        // A fresh account made through signup has no wins, so the empty panel must show and the
        // list must hold zero rows.
        api("signup", "", "name", "Dayo Ola", "username", "dayo", "email", "dayo@example.com",
                "password", "dayopass", "phone", "08030000009", "imei", "358240051111110");
        signIn("dayo", "dayopass");
        View history = history(menu());
        assertEquals(View.VISIBLE, history.findViewById(R.id.rl_empty).getVisibility());
        assertEquals(0, ((RecyclerView) history.findViewById(R.id.rv_data)).getAdapter().getItemCount());
    }

    @Test
    public void logoutEndsTheSessionThenOpensIntro() throws Exception {
        String token = signIn("ada_obi", "secret123");
        HomeActivity home = menu();
        // Logout must clear the local user and token, open the intro screen, and make the server
        // stop authenticating the old token.
        home.findViewById(R.id.btn_logout).performClick();
        await(home::isFinishing);
        assertNull(User.getCurrentUser(app));
        assertEquals("", Preference.getString(app, EndPoint.CLIENT_SECRET_PREF_KEY, ""));
        IntroActivity intro = next(home, IntroActivity.class);
        assertNotNull(intro.findViewById(R.id.btn_login));
        assertFalse(api("app_settings", token).getBoolean("auth"));
    }
}
