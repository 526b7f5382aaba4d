/*
 * Robolectric tests of the video-watching flow that earns a raffle ticket. startWatching signs in,
 * taps Play on home and builds WatchActivity from the intent home started. It keeps that
 * activity's controller in a field, so each test must call it first. video() steps the main looper
 * until a new video fragment is resumed, then waits for its button to enable. The tests compare
 * the ticket shown with the backend's app_settings, and check too few campaigns, YouTube link
 * forms, and how pausing, stopping and recreating keep the player and the place in the sequence.
 */
package com.norralor.android;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.norralor.android.activity.HomeActivity;
import com.norralor.android.activity.WatchActivity;
import com.norralor.android.fragment.HasTicketHomeFragment;
import com.norralor.android.fragment.WatchIntroFragment;
import com.norralor.android.fragment.WatchOutroFragment;
import com.norralor.android.fragment.WatchVideoFragment;
import com.norralor.android.util.Preference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: watching the day's videos for a ticket, and the rules of the sequence. */
public class WatchTest extends AppTestBase {

    /**
     * Set by startWatching; the first test reads it again at the end to see the new ticket shown
     * on home.
     */
    private HomeActivity home;
    /**
     * Holds the lifecycle of the WatchActivity that startWatching built, so a test can pause,
     * stop, resume, recreate or destroy that same activity.
     */
    private ActivityController<WatchActivity> controller;

    /** Chidi (no ticket today) taps Play on home, then Play on the watch intro. */
    private WatchActivity startWatching() throws Exception {
        signIn("chidi", "chidi2024");
        home = home();
        home.findViewById(R.id.btn_play).performClick();
        // The test takes the intent home started and builds the activity from it, so WatchActivity
        // receives exactly that intent.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(WatchActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(WatchActivity.class, intent).setup();
        WatchActivity watch = controller.get();
        await(() -> fragment(watch) instanceof WatchIntroFragment);
        // The intro shows how many videos earn a ticket, which must equal the video_per_raffle
        // preference (0 when none is stored).
        assertEquals(String.valueOf(Preference.getInt(app, "video_per_raffle", 0)), text(watch, R.id.tv_amount));
        watch.findViewById(R.id.btn_play).performClick();
        return watch;
    }

    /** Runs the main looper one task at a time until the condition holds. */
    private void step(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Gives up after 10 seconds of wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out stepping", System.currentTimeMillis() < end);
            // With no task queued, sleeps 20 ms instead of spinning, so work on other threads has
            // time to post new tasks.
            if (looper.isIdle()) Thread.sleep(20);
            else looper.runOneTask();
        }
    }

    /** The next video's fragment: its button is disabled until the video ends. */
    private View video(WatchActivity watch, Fragment previous) throws InterruptedException {
        // Running one task at a time stops as soon as the new fragment is resumed, before later
        // tasks can enable its button, so the disabled check below sees the state the video starts
        // in. Comparing with previous skips the old fragment, whose button is already enabled.
        step(() -> fragment(watch) instanceof WatchVideoFragment && fragment(watch) != previous
                && fragment(watch).isResumed());
        View view = fragment(watch).getView();
        Button button = view.findViewById(R.id.btn_play);
        assertFalse(button.isEnabled());
        await(button::isEnabled);
        return view;
    }

    @Test
    public void watchEachCampaignThenGetATicket() throws Exception {
        WatchActivity watch = startWatching();
        // The client secret is read before watching and passed to the api call below to ask the
        // backend for today's ticket.
        String token = Preference.getString(app, EndPoint.CLIENT_SECRET_PREF_KEY, "");

        View first = video(watch, null);
        assertEquals(View.VISIBLE, first.findViewById(R.id.ytd_view).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.mpxvv).getVisibility());
        // The button label shows whether another video follows: "Watch Next Video" here, "Generate
        // Ticket" on the last video.
        assertEquals("Watch Next Video", ((Button) first.findViewById(R.id.btn_play)).getText().toString());
        first.findViewById(R.id.btn_play).performClick();

        View second = video(watch, fragment(watch));
        assertEquals(View.GONE, second.findViewById(R.id.ytd_view).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.mpxvv).getVisibility());
        assertEquals("Generate Ticket", ((Button) second.findViewById(R.id.btn_play)).getText().toString());
        second.findViewById(R.id.btn_play).performClick();

        // The outro shows "---" until the ticket number arrives, so the wait lasts until that
        // placeholder is replaced.
        await(() -> fragment(watch) instanceof WatchOutroFragment && !"---".equals(text(watch, R.id.tv_ticket)));
        String ticket = text(watch, R.id.tv_ticket);
        assertEquals(ticket, api("app_settings", token).getString("today_ticket"));

        watch.findViewById(R.id.btn_done).performClick();
        assertTrue(watch.isFinishing());
        // Done finishes the watch activity; home must then switch to its has-ticket fragment
        // showing the same number.
        await(() -> fragment(home) instanceof HasTicketHomeFragment && ticket.equals(text(home, R.id.tv_ticket)));
    }

    @Test
    public void fewerCampaignsThanVideosPerRaffleEndsWithToast() throws Exception {
        JSONObject seed = shippedSeed();
        // Four videos per raffle, set in a fresh backend, so the flow needs a fourth video after
        // these three.
        seed.getJSONObject("settings").put("video_per_raffle", 4);
        newBackend(seed.toString());
        WatchActivity watch = startWatching();
        Fragment previous = null;
        // Each of the three videos asks for a next one, and clicking after the third ends the flow
        // with the toast and a finishing activity.
        for (int i = 0; i < 3; i++) {
            View video = video(watch, previous);
            assertEquals("Watch Next Video", ((Button) video.findViewById(R.id.btn_play)).getText().toString());
            previous = fragment(watch);
            video.findViewById(R.id.btn_play).performClick();
        }
        assertEquals("Error Occurred while Starting playback!!!...", toast());
        assertTrue(watch.isFinishing());
    }

    @Test
    public void youtubeLinksGiveTheirIdElsePlaybackFails() throws Exception {
        // Campaign 1 puts its v parameter after other parameters, campaign 2 uses the youtu.be
        // path form, and campaign 3 has no v parameter; the first two play and the third fails
        // with a toast.
        JSONObject seed = shippedSeed().put("campaigns", new JSONArray()
                .put(new JSONObject().put("id", 1).put("video_link", "https://www.youtube.com/watch?feature&t=&v=Xq7dNorra01"))
                .put(new JSONObject().put("id", 2).put("video_link", "https://youtu.be/Xq7dNorra02"))
                .put(new JSONObject().put("id", 3).put("video_link", "https://www.youtube.com/watch?feature=share")));
        seed.getJSONObject("settings").put("video_per_raffle", 3);
        newBackend(seed.toString());
        WatchActivity watch = startWatching();

        video(watch, null).findViewById(R.id.btn_play).performClick();
        video(watch, fragment(watch)).findViewById(R.id.btn_play).performClick();
        await(watch::isFinishing);
        assertEquals("Failed to Start Playback!!!....", toast());
        // Takes the finishing activity through the rest of its lifecycle.
        controller.pause().stop().destroy();
    }

    @Test
    public void campaignsLandingWhileAwayStillPlay() throws Exception {
        WatchActivity watch = startWatching();
        // Stopping right after Play means the video fragment is reached while the activity is
        // stopped; after resuming, the video must still play and enable its button.
        controller.pause().stop();
        await(() -> fragment(watch) instanceof WatchVideoFragment);
        controller.start().resume();
        await(() -> watch.findViewById(R.id.btn_play).isEnabled());
    }

    @Test
    public void resumingAVideoKeepsItsPlayer() throws Exception {
        WatchActivity watch = startWatching();
        ViewGroup player = video(watch, null).findViewById(R.id.ytd_view);
        // The player's first child view must be the very same instance after pause and resume,
        // showing the player was kept rather than rebuilt.
        View ui = player.getChildAt(0);
        controller.pause().resume();
        assertSame(ui, player.getChildAt(0));
    }

    @Test
    public void recreatingTheActivityKeepsItsPlace() throws Exception {
        WatchActivity watch = startWatching();
        video(watch, null);
        // Recreating in the middle of the first video must bring back a video fragment with its
        // button enabled, not the intro, and the remaining video must still lead to a ticket.
        WatchActivity again = controller.recreate().get();
        await(() -> fragment(again) instanceof WatchVideoFragment && again.findViewById(R.id.btn_play).isEnabled());
        again.findViewById(R.id.btn_play).performClick();
        video(again, fragment(again)).findViewById(R.id.btn_play).performClick();
        await(() -> fragment(again) instanceof WatchOutroFragment && !"---".equals(text(again, R.id.tv_ticket)));
        String ticket = text(again, R.id.tv_ticket);

        // The restored outro asks again for the watched campaigns, and hears of the ticket got.
        controller.recreate();
        await(() -> dialog() != null && dialog().isShowing());
        assertEquals("You already have ticket #" + ticket + " for the next draw", dialogMessage());
    }
}
