package com.norralor.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.norralor.android.activity.HomeActivity;
import com.norralor.android.model.User;
import com.norralor.android.util.Preference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import backend.Backend;
import okhttp3.FormBody;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh backend replacement on a loopback port, as the start command
 * does, with no Facebook account set.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Backend backend;
    protected Application app;

    @Before
    public void startBackend() throws IOException {
        backend = Backend.start(seed());
        EndPoint.API_ENDPOINT = backend.url();
        LoginManager.setAccount(null, null, null, null);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Stops the backend and starts a fresh one on this seed (null: seed()); the app follows it. */
    protected void newBackend(String seedJson) throws IOException {
        backend.stop();
        backend = Backend.start(seedJson == null ? seed() : seedJson);
        EndPoint.API_ENDPOINT = backend.url();
    }

    /** The shipped seed.json, to change for a test's own seed. */
    protected JSONObject shippedSeed() throws Exception {
        try (java.io.InputStream in = Backend.class.getResourceAsStream("/backend/seed.json")) {
            return new JSONObject(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** The backend's seed JSON; null for the shipped seed.json. */
    protected String seed() {
        return null;
    }

    /** Runs the main looper's work, and what worker threads post to it, until the condition holds. */
    protected void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The device grants READ_PHONE_STATE and reports this IMEI. */
    protected void phone(String imei) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setDeviceId(imei);
    }

    /** Calls the backend as the app does; the answer as JSON. */
    protected JSONObject api(String path, String token, String... form) throws Exception {
        Request.Builder request = new Request.Builder().url(backend.url() + path)
                .addHeader("api_key", EndPoint.API_KEY).addHeader("client_secret", token);
        if (form.length > 0) {
            FormBody.Builder body = new FormBody.Builder();
            for (int i = 0; i < form.length; i += 2) body.add(form[i], form[i + 1]);
            request.post(body.build());
        }
        return new JSONObject(MainApp.getHttpClient().newCall(request.build()).execute().body().string());
    }

    /** A seeded user signed in as LoginActivity leaves them, past the first run; the token. */
    protected String signIn(String username, String password) throws Exception {
        JSONObject answer = api("login", "", "email", username, "password", password, "imei", "358240051111110");
        String token = answer.getString("token");
        JSONObject user = answer.getJSONObject("user");
        Preference.saveString(app, EndPoint.CLIENT_SECRET_PREF_KEY, token);
        User.saveCurrentUser(app, new User(user.getString("name"), user.getString("email"),
                user.getString("username"), user.getString("phone"), user.getString("dob")));
        Preference.saveBoolean(app, "first_run", false);
        return token;
    }

    /** Checks that the activity started this one, then creates and resumes it. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** HomeActivity started, once its refresh has landed: the loader is gone, the fragment counts down. */
    protected HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        await(() -> home.findViewById(R.id.rl_loader).getVisibility() == View.GONE
                && !"00:00:00".equals(text(home, R.id.tv_countdown)));
        return home;
    }

    /** The fragment that the activity shows in its fragment_container. */
    protected static Fragment fragment(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    protected AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
