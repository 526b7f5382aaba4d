/*
 * Tests the launch and the intro screen under Robolectric. The manifest's launcher must be
 * IntroActivity, with login and start buttons shown. Both buttons need READ_PHONE_STATE: a
 * rationale dialog leads to the permission request, and a grant, even after the activity is
 * recreated, replays the tapped button. A denial shows a toast, and an empty device id is refused
 * as unsupported. A stored user instead sees a splash that opens home after a second of looper
 * time.
 */
package com.norralor.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.Manifest;
import android.os.Looper;
import android.view.View;

import com.norralor.android.activity.HomeActivity;
import com.norralor.android.activity.IntroActivity;
import com.norralor.android.activity.LoginActivity;
import com.norralor.android.activity.SignupActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: the start and the intro. */
public class StartTest extends AppTestBase {

    /**
     * Asserts that the manifest's launch intent targets IntroActivity, then builds the screen from
     * that same intent.
     */
    private IntroActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(IntroActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
    }

    @Test
    public void startShowsIntroWithLoginAndStart() {
        assertTrue(app instanceof MainApp);
        IntroActivity intro = launch();
        assertEquals(View.VISIBLE, intro.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.btn_start).getVisibility());
    }

    @Test
    public void loginAsksForPhoneStateThenReplaysOnGrant() {
        // A device id is set so that, once permission is granted, the tapped button can proceed.
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(android.telephony.TelephonyManager.class))
                .setDeviceId("358240051111110");
        IntroActivity intro = launch();
        intro.findViewById(R.id.btn_login).performClick();
        // The first tap shows a rationale dialog. Only its positive button leads to the actual
        // READ_PHONE_STATE request.
        assertEquals("Permission required!!!", shadowOf(dialog()).getTitle().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(intro).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The grant result is delivered by hand. It must replay the login tap and open
        // LoginActivity.
        intro.onRequestPermissionsResult(IntroActivity.PERMISSION_REQUEST_PHONE_STATE,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        next(intro, LoginActivity.class);
    }

    @Test
    public void grantAfterRecreationStillReplaysTheAction() {
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(android.telephony.TelephonyManager.class))
                .setDeviceId("358240051111110");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class, launch).setup();
        controller.get().findViewById(R.id.btn_start).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Recreating the activity between the request and its result checks that the new instance
        // still knows start was tapped and opens SignupActivity.
        controller.recreate();

        IntroActivity intro = controller.get();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        intro.onRequestPermissionsResult(IntroActivity.PERMISSION_REQUEST_PHONE_STATE,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        next(intro, SignupActivity.class);
    }

    @Test
    public void startDeniedToastsAndOpensNothing() {
        IntroActivity intro = launch();
        intro.findViewById(R.id.btn_start).performClick();
        // A denial must show the toast and start no activity.
        intro.onRequestPermissionsResult(IntroActivity.PERMISSION_REQUEST_PHONE_STATE,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission is needed to continue!!!", toast());
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void emptyImeiIsAnUnsupportedDevice() {
        // An empty device id blocks start with the unsupported-device dialog. The same screen
        // proceeds once a real id is set.
        phone("");
        IntroActivity intro = launch();
        intro.findViewById(R.id.btn_start).performClick();
        assertTrue(dialogMessage().startsWith("You are using an Unsupported device type."));
        assertNull(shadowOf(intro).getNextStartedActivity());

        phone("358240051111110");
        intro.findViewById(R.id.btn_start).performClick();
        next(intro, SignupActivity.class);
    }

    @Test
    public void storedUserSeesSplashThenHome() throws Exception {
        signIn("ada_obi", "secret123");
        IntroActivity intro = launch();
        // With a stored user, the intro shows a layout without the login button and starts nothing
        // at first. After one second of main-looper time it opens home and finishes.
        assertNull(intro.findViewById(R.id.btn_login));
        assertNull(shadowOf(intro).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }
}
