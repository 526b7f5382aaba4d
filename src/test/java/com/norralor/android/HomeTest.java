/*
 * Drives HomeActivity against a per-test backend. It covers which home fragment a user's state
 * picks, the won prompt and claim path, tab switching and double-back exit, stale-session and
 * network errors, refreshes that answer after the user has left, the draw countdown and its end,
 * push subscription and the launch banner. Every test signs in through the backend first, so the
 * activity finds a stored token and user. Tests then either poll with await or advance the main
 * looper's clock with idleFor to reach timer-driven refreshes.
 */
package com.norralor.android;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.norralor.android.activity.HomeActivity;
import com.norralor.android.activity.IntroActivity;
import com.norralor.android.fragment.ClaimFragment;
import com.norralor.android.fragment.HasTicketHomeFragment;
import com.norralor.android.fragment.NoTicketHomeFragment;
import com.norralor.android.fragment.OptionFragment;
import com.norralor.android.fragment.PastWinnersFragment;
import com.norralor.android.fragment.PostSignupHomeFragment;
import com.norralor.android.model.User;
import com.norralor.android.util.Preference;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10, 11 and 12: home, push registration and the banner. */
public class HomeTest extends AppTestBase {

    /**
     * Builds and resumes HomeActivity without waiting, unlike home(), for tests whose first
     * outcome is a dialog or a finish rather than a landed refresh.
     */
    private HomeActivity launch() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void homeFirstRunThenRefreshClaimTabsAndExit() throws Exception {
        signIn("ada_obi", "secret123");
        // signIn clears first_run, so it is set back to true to get the post-signup screen; the
        // assertion below shows that screen clears it again.
        Preference.saveBoolean(app, "first_run", true);
        HomeActivity first = home();
        assertTrue(fragment(first) instanceof PostSignupHomeFragment);
        assertEquals("2 lucky people", text(first, R.id.tv_intro));
        assertEquals("₦ 10,000", text(first, R.id.tv_amount));
        assertEquals("Unclaimed prizes are forfeited", text(first, R.id.tv_unclaimed));
        assertFalse(Preference.getBoolean(app, "first_run", true));
        first.finish();

        // A plain launch this time: the wait is for Ada's won prompt naming ticket 1010, and its
        // positive button opens ClaimFragment once tv_bank shows its placeholder.
        HomeActivity home = launch();
        await(() -> dialog() != null && dialog().isShowing());
        assertTrue(fragment(home) instanceof NoTicketHomeFragment);
        assertEquals("Yay, you won!!!", shadowOf(dialog()).getTitle().toString());
        assertTrue(dialogMessage().contains("#1010"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> fragment(home) instanceof ClaimFragment && text(home, R.id.tv_bank).equals("Select bank!!!"));

        // The three tab buttons swap the fragment in fragment_container, and the menu tab's page
        // shows the stored user's name.
        home.findViewById(R.id.ll_winners).performClick();
        await(() -> fragment(home) instanceof PastWinnersFragment);
        home.findViewById(R.id.ll_menu).performClick();
        await(() -> fragment(home) instanceof OptionFragment);
        assertEquals("Ada Obi", text(home, R.id.tv_name));
        home.findViewById(R.id.ll_home).performClick();
        await(() -> fragment(home) instanceof NoTicketHomeFragment);

        // The first back press only toasts; the second one finishes the activity.
        home.onBackPressed();
        assertEquals("Press again to exit...", toast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());

        // Bayo holds today's ticket 1011 in the shipped seed, so his home shows
        // HasTicketHomeFragment with that number instead of the no-ticket page.
        signIn("bayo", "password1");
        HomeActivity bayo = home();
        assertTrue(fragment(bayo) instanceof HasTicketHomeFragment);
        assertEquals("1011", text(bayo, R.id.tv_ticket));
    }

    @Test
    public void staleSessionReturnsToIntro() throws Exception {
        signIn("chidi", "chidi2024");
        // A token the backend never issued makes the refresh fail as an expired session: the
        // activity finishes, the stored user is cleared and IntroActivity starts.
        Preference.saveString(app, EndPoint.CLIENT_SECRET_PREF_KEY, "stale-token");
        HomeActivity stale = launch();
        await(stale::isFinishing);
        assertNull(User.getCurrentUser(app));
        next(stale, IntroActivity.class);

        // The backend always adds auth false; the message alone takes the toast branch.
        signIn("chidi", "chidi2024");
        HomeActivity home = home();
        home.parseResult("{\"status\":\"error\",\"message\":\"Session expired! Relogin to continue.\"}");
        // Idling the main looper lets whatever parseResult queued there run before the toast, the
        // finish and the cleared user are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Session expired! Relogin to continue.", toast());
        assertTrue(home.isFinishing());
        assertNull(User.getCurrentUser(app));
        next(home, IntroActivity.class);
    }

    @Test
    public void otherErrorsOfferExitOrRetry() throws Exception {
        signIn("chidi", "chidi2024");
        // With the backend stopped, the request cannot connect, and the activity reports this as
        // no internet in an error dialog whose negative button exits.
        backend.stop();
        HomeActivity exit = launch();
        await(() -> dialog() != null && dialog().isShowing());
        assertEquals("Error Occurred!!!", shadowOf(dialog()).getTitle().toString());
        assertTrue(dialogMessage().startsWith("We could not detect internet on your phone!!!"));
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(exit.isFinishing());

        // Kept so the wait below can tell the second launch's dialog from the first one.
        AlertDialog failed = dialog();
        HomeActivity retry = launch();
        await(() -> dialog() != failed && dialog().isShowing());
        assertEquals("Retry", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Retry must reach a live backend, so a fresh one is started and Chidi signs in again to
        // store a token from it before Retry is tapped.
        newBackend(null);
        signIn("chidi", "chidi2024");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The amount only appears once a successful refresh has landed, which shows that Retry
        // sent the request again.
        await(() -> "₦ 10,000".equals(text(retry, R.id.tv_amount)));
        assertTrue(fragment(retry) instanceof NoTicketHomeFragment);
        assertFalse(retry.isFinishing());
    }

    @Test
    public void leavingHomeWhileItRefreshesShowsNoDialog() throws Exception {
        signIn("ada_obi", "secret123");
        HomeActivity won = home();
        // This is Ada's won prompt from the first refresh. The check below requires it to still be
        // the latest dialog after the second refresh.
        AlertDialog prompt = dialog();
        // The refresh is started, then the activity is left with two back presses before its
        // answer lands; once the loader hides, no new dialog may have appeared.
        won.refresh();
        won.onBackPressed();
        won.onBackPressed();
        await(() -> won.findViewById(R.id.rl_loader).getVisibility() == View.GONE);
        assertSame(prompt, dialog());

        backend.stop();
        HomeActivity failed = launch();
        await(() -> dialog() != prompt);
        AlertDialog error = dialog();
        // Retry starts another failing request, and leaving before it answers must again show no
        // new error dialog.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        failed.onBackPressed();
        failed.onBackPressed();
        await(() -> failed.findViewById(R.id.rl_loader).getVisibility() == View.GONE);
        assertSame(error, dialog());
    }

    /** A fresh backend whose daily draw is three minutes from now; its seed. */
    private String drawInThreeMinutes() throws Exception {
        JSONObject seed = shippedSeed();
        // HH:mm drops the seconds, so the draw is between two and three minutes away: at 14:05:40
        // the setting becomes 14:08, which is 2 min 20 s ahead.
        seed.getJSONObject("settings").put("draw_time", LocalTime.now().plusMinutes(3).format(DateTimeFormatter.ofPattern("HH:mm")));
        newBackend(seed.toString());
        return seed.toString();
    }

    @Test
    public void countdownShowsTimeToDrawAndItsEndRefreshes() throws Exception {
        drawInThreeMinutes();
        String token = signIn("chidi", "chidi2024");
        HomeActivity home = home();
        String next = Preference.getString(app, "next_draw_time", "");
        // The stored next draw time, parsed with the 12-hour pattern, gives the seconds the
        // countdown should show; two seconds of slack cover the gap between rendering and this
        // read.
        long left = Duration.between(LocalDateTime.now(),
                LocalDateTime.parse(next, DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm a", Locale.US))).getSeconds();
        String countdown = text(home, R.id.tv_countdown);
        assertTrue(countdown, countdown.matches("\\d\\d:\\d\\d:\\d\\d"));
        String[] hms = countdown.split(":");
        // Converts HH:MM:SS to seconds, so 00:02:20 gives 0*3600 + 2*60 + 20 = 140.
        long shown = Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2]);
        assertTrue(shown + " vs " + left, Math.abs(shown - left) <= 2);

        // The ticket is made straight through the API, so only the refresh at the countdown's end
        // can bring it onto the screen.
        String ticket = api("generate_ticket", token, "campaign_ids", "1,2,").getString("ticket_id");
        // idleFor moves the main looper's clock one second past the shown countdown, firing its
        // end without real waiting; the await then lets that refresh's network answer arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(shown + 1));
        await(() -> fragment(home) instanceof HasTicketHomeFragment && ticket.equals(text(home, R.id.tv_ticket)));
    }

    @Test
    public void firstRunCountdownRestartedByANewViewLeavesNoOldTimer() throws Exception {
        drawInThreeMinutes();
        signIn("chidi", "chidi2024");
        // first_run makes home() land on PostSignupHomeFragment, whose view counts down to the
        // three-minute draw.
        Preference.saveBoolean(app, "first_run", true);
        HomeActivity home = home();
        // The menu tab replaces the post-signup fragment, and the back press below brings it back
        // with a new view.
        home.findViewById(R.id.ll_menu).performClick();
        await(() -> fragment(home) instanceof OptionFragment);

        // Back on the first-run screen, its new view loads a draw ten minutes away.
        JSONObject seed = shippedSeed();
        seed.getJSONObject("settings").put("draw_time", LocalTime.now().plusMinutes(10).format(DateTimeFormatter.ofPattern("HH:mm")));
        newBackend(seed.toString());
        signIn("chidi", "chidi2024");
        home.onBackPressed();
        await(() -> fragment(home) instanceof PostSignupHomeFragment && fragment(home).getView() != null
                && fragment(home).getView().findViewById(R.id.rl_loader).getVisibility() == View.GONE);
        // Four minutes passes the first view's three-minute draw but not the new ten-minute one.
        // If tv_entry still holds the entry-closes string, no timer from the old view fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertEquals(app.getString(R.string.entry_for_today_s_draw_closes_at), text(home, R.id.tv_entry));
    }

    @Test
    public void drawPassingAfterATicketWasGotShowsNoTicketAgain() throws Exception {
        // The seed is kept so a later backend can restart with exactly the same draw time.
        String seed = drawInThreeMinutes();
        String token = signIn("chidi", "chidi2024");
        HomeActivity home = home();
        assertTrue(fragment(home) instanceof NoTicketHomeFragment);
        String ticket = api("generate_ticket", token, "campaign_ids", "1,2,").getString("ticket_id");
        // refresh() reloads home so the ticket just made through the API appears.
        home.refresh();
        await(() -> fragment(home) instanceof HasTicketHomeFragment && ticket.equals(text(home, R.id.tv_ticket)));

        // A fresh backend: the next draw holds no ticket of chidi's.
        newBackend(seed);
        signIn("chidi", "chidi2024");
        // Four simulated minutes pass the draw. The refresh at the countdown's end must fall back
        // to NoTicketHomeFragment with a non-zero countdown to the next draw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        await(() -> fragment(home) instanceof NoTicketHomeFragment && fragment(home).getView() != null
                && !"00:00:00".equals(text(home, R.id.tv_countdown)));
        assertEquals("₦ 10,000", text(home, R.id.tv_amount));
    }

    @Test
    public void subscribingPostsToUpdateOneSignalAndStoresItsAnswer() throws Exception {
        String token = signIn("chidi", "chidi2024");
        HomeActivity home = home();
        // After a refresh with no ticket today, the stored today_ticket is an empty string, not
        // missing.
        assertEquals("", Preference.getString(app, "today_ticket", null));
        String ticket = api("generate_ticket", token, "campaign_ids", "2,3,").getString("ticket_id");

        // Reporting a player id and push token makes the app post them. The ticket in the answer
        // is stored as today_ticket, and home then shows it.
        OneSignal.setSubscription("player-7", "push-token-7");
        await(() -> ticket.equals(Preference.getString(app, "today_ticket", "")));
        await(() -> fragment(home) instanceof HasTicketHomeFragment && ticket.equals(text(home, R.id.tv_ticket)));
    }

    @Test
    public void bannerShowsOnResumeUntilDismissed() throws Exception {
        signIn("chidi", "chidi2024");
        // show_on_launch true sets the show_banner_message preference, which the next HomeActivity
        // reads to show the banner.
        OneSignal.receiveNotification(new JSONObject().put("msg_title", "Double prize tonight")
                .put("msg_content", "Two winners share N20,000.").put("show_on_launch", true)
                .put("msg_timestamp", 1700000000L));
        assertTrue(Preference.getBoolean(app, "show_banner_message", false));

        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        await(() -> home.findViewById(R.id.rl_loader).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, home.findViewById(R.id.rv_banner).getVisibility());
        assertEquals("Double prize tonight", text(home, R.id.tv_banner_title));
        assertEquals("Two winners share N20,000.", text(home, R.id.tv_banner_content));

        home.findViewById(R.id.btn_banner_ok).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.rv_banner).getVisibility());
        // Pausing and resuming checks that dismissal sticks: OK cleared the preference, so the
        // banner does not return on resume.
        controller.pause().resume();
        assertEquals(View.GONE, home.findViewById(R.id.rv_banner).getVisibility());
        assertFalse(Preference.getBoolean(app, "show_banner_message", true));
    }
}
