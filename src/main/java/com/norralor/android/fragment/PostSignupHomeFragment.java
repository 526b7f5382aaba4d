/*
 * Home screen after sign-up: loads the app settings from the server, stores them in preferences
 * and shows tonight's prize, rules and a countdown to the next draw. onViewCreated calls
 * loadAppSettings, which runs the request on its own thread and passes the body to parseResult.
 * parseResult saves the settings and works out the seconds left until next_draw_time. Then, on the
 * UI thread, it fills the texts and calls startCountDown. The countdown restarts itself for a full
 * day each time it ends, and onDestroy cancels it.
 */
package com.norralor.android.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norralor.android.EndPoint;
import com.norralor.android.MainApp;
import com.norralor.android.R;
import com.norralor.android.activity.HomeActivity;
import com.norralor.android.util.Font;
import com.norralor.android.util.Preference;
import com.norralor.android.util.Time;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PostSignupHomeFragment extends BaseFragment {

    /**
     * Set in onCreate to the most recently created instance. getInstance() returns null until
     * then, and again once that instance is destroyed.
     */
    private static PostSignupHomeFragment instance;
    private static final String TAG = "PostSignupHomeFragment";
    /**
     * Two zero-padded digits per field; hours of 100 or more simply print more digits.
     */
    private static final String TIMER_FORMAT = "%02d:%02d:%02d";
    TextView tv_amount;
    TextView tv_entry;
    TextView tv_guarantee;
    TextView tv_win_tonight;
    TextView tv_play;
    TextView tv_countdown;
    TextView tv_unclaimed;
    TextView tv_intro;
    RelativeLayout rl_loader;
    ProgressBar pb_progress;
    CountDownTimer timer;
    /**
     * True for three seconds after a first back press; a second press inside that window finishes
     * the activity.
     */
    boolean firstBack = false;

    public static PostSignupHomeFragment getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_post_signup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Button btn_play = view.findViewById(R.id.btn_play);
        tv_intro = view.findViewById(R.id.tv_intro);
        tv_play = view.findViewById(R.id.tv_play);
        tv_win_tonight = view.findViewById(R.id.tv_win_tonight);
        tv_amount = view.findViewById(R.id.tv_amount);
        tv_guarantee = view.findViewById(R.id.tv_guarantee);
        tv_unclaimed = view.findViewById(R.id.tv_unclaimed);
        tv_entry = view.findViewById(R.id.tv_entry);
        tv_countdown = view.findViewById(R.id.tv_countdown);
        rl_loader = view.findViewById(R.id.rl_loader);

        Font.loadSecondaryFont(btn_play, true);
        Font.loadSecondaryFont(tv_intro);
        Font.loadSecondaryFont(tv_play, true);
        Font.loadSecondaryFont(tv_win_tonight, true);
        Font.loadSecondaryFont(tv_amount, true);
        Font.loadSecondaryFont(tv_guarantee);
        Font.loadSecondaryFont(tv_unclaimed);
        Font.loadSecondaryFont(tv_entry);
        Font.loadSecondaryFont(tv_countdown);

        btn_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity.getInstance().startPlayMode();
            }
        });

        // Runs on every view creation, so the settings and countdown are fetched again whenever
        // the view is rebuilt.
        loadAppSettings();

    }

    /**
     * Shows the loader and builds a request with the api_key constant and the client_secret saved
     * in preferences as headers. The loader stays until parseResult fills the screen or onError
     * hides it.
     */
    private void loadAppSettings() {

        rl_loader.setVisibility(View.VISIBLE);

        String uri = EndPoint.API_ENDPOINT + "app_settings";
        Request request = new Request.Builder().
                url(uri).addHeader("api_key", EndPoint.API_KEY)
                .addHeader("client_secret",
                        Preference.getString(getContext(), EndPoint.CLIENT_SECRET_PREF_KEY, "")).build();

        // execute() blocks, so it runs off the main thread, where Android forbids network calls.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    Response response = MainApp.getHttpClient().newCall(request).execute();
                    String res = response.body().string();
                    Log.i(TAG, "Response: " + res);

                    // Malformed JSON, a missing key or a NullPointerException while parsing all
                    // end in the same server error dialog; an IOException from the call gives the
                    // network message instead.
                    try {
                        parseResult(res);
                    } catch (JSONException | NullPointerException e) {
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

            }
        });

        thread.start();

    }

    /**
     * Built on the UI thread because it touches views. Exit finishes the whole activity; Retry
     * runs loadAppSettings again and shows the loader anew.
     */
    void onError(final String msg) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                rl_loader.setVisibility(View.GONE);
                new AlertDialog.Builder(getActivity()).setTitle("Error Occurred!!!").setMessage(msg)
                        .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        }).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                loadAppSettings();
                            }
                        }).show();

            }
        });

    }

    /**
     * A status other than "success" shows the server's message in the error dialog and changes
     * nothing. Every key read below is required. getInt and getString throw JSONException for a
     * missing or mistyped key, which ends in the server error dialog before anything is saved.
     */
    public void parseResult(String result) throws JSONException {
        JSONObject root = new JSONObject(result);
        String status = root.getString("status");
        if (!status.equals("success")) {
            String message = root.getString("message");
            onError(message);
            return;
        }
        JSONObject settings_obj = root.getJSONObject("app_settings");
        // Read only so that a reply without a name fails the parse.
        settings_obj.getString("name");
        final int videoPerRaffle = settings_obj.getInt("video_per_raffle");
        final int raffle_amount = settings_obj.getInt("raffle_amount");
        final int raffle2_amount = settings_obj.getInt("raffle2_amount");
        final int winners_per_day = settings_obj.getInt("winners_per_day");
        final int winners2_per_day = settings_obj.getInt("winners2_per_day");
        final int rollover_policy = settings_obj.getInt("rollover_policy");
        final String draw_time = settings_obj.getString("draw_time");
        final String next_draw_time = settings_obj.getString("next_draw_time");

        final String yesterday_ticket = root.getString("yesterday_ticket");
        final String today_ticket = root.getString("today_ticket");

        // ResultFragment later reads yesterday_ticket back from these preferences and parses it as
        // an integer. All saves happen on the background thread before any view is touched.
        Preference.saveString(getContext(), "yesterday_ticket", yesterday_ticket);
        Preference.saveString(getContext(), "today_ticket", today_ticket);
        Preference.saveString(getContext(), "draw_time", draw_time);
        Preference.saveInt(getContext(), "rollover_policy", rollover_policy);
        Preference.saveInt(getContext(), "raffle_amount", raffle_amount);
        Preference.saveInt(getContext(), "raffle2_amount", raffle2_amount);
        Preference.saveInt(getContext(), "winners_per_day", winners_per_day);
        Preference.saveInt(getContext(), "winners2_per_day", winners2_per_day);
        Preference.saveInt(getContext(), "video_per_raffle", videoPerRaffle);

        // Parsed with a 12-hour clock and an AM/PM marker, so next_draw_time must follow that
        // pattern.
        long next_draw_date =
                Time.convertToTimestamp(next_draw_time, "yyyy-MM-dd hh:mm a");
        Log.i(TAG, "Next Draw Date: " + Time.getAbsoluteTime(next_draw_date));
        // Passed straight to startCountDown, which treats it as seconds. A draw time already past
        // gives zero or less, so the countdown goes at once to its full-day restart.
        final long diff = (next_draw_date - Time.getCurrentTimeStamp());

        Log.i(TAG, "Next draw time: " + next_draw_date);
        Log.i(TAG, "Difference: " + diff);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With one winner a day the intro keeps the layout's text. Otherwise it becomes
                // the count followed by the lucky_people string.
                if (winners_per_day > 1)
                    tv_intro.setText(String.format("%s %s", String.valueOf(winners_per_day), getString(R.string.lucky_people)));

                // Groups digits by thousands and shows at most two decimals, dropping them for
                // whole amounts.
                DecimalFormat decimalFormat = new DecimalFormat("\u20a6 ###,###,###.##");
                // The day's total is the per-winner amount times the number of winners, e.g. 5000
                // and 3 give "15,000" after the symbol. The cast to double keeps the product from
                // overflowing int.
                tv_amount.setText(decimalFormat.format((double) raffle_amount * winners_per_day));

                // Only policy 1 means unclaimed prizes roll over; any other value shows the
                // forfeited text.
                if (rollover_policy == 1)
                    tv_unclaimed.setText(R.string.unclaimed_prizes_rolled_over);
                else
                    tv_unclaimed.setText(R.string.unclaimed_prizes_forfeited);

                tv_entry.setText(R.string.entry_for_today_s_draw_closes_at);
                rl_loader.setVisibility(View.GONE);

                startCountDown(diff);
            }
        });

    }

    /**
     * The argument is in seconds, with a tick every second. For zero or a negative value
     * CountDownTimer calls onFinish at once, which starts a full-day countdown. A timer already
     * running, from an earlier view or load, is cancelled first.
     */
    void startCountDown(long remainingTimeInSeconds) {

        stopCountDown();
        // CountDownTimer takes milliseconds, hence seconds times 1000, and ticks every 1000 ms.
        timer = new CountDownTimer(remainingTimeInSeconds * 1000, 1000) {

            @Override
            public void onTick(long millis) {

                // Splits the remaining millis into whole hours, then the minutes left after those
                // hours, then the seconds left after whole minutes. For 3,725,000 ms that is 1
                // hour, 62 − 60 = 2 minutes and 3725 − 3720 = 5 seconds, shown as "01:02:05".
                String hms = String.format(TIMER_FORMAT,
                        TimeUnit.MILLISECONDS.toHours(millis),
                        TimeUnit.MILLISECONDS.toMinutes(millis) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                        TimeUnit.MILLISECONDS.toSeconds(millis) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));

                tv_countdown.setText(hms);

            }

            @Override
            public void onFinish() {
                // Once today's entry closes, the label switches to tomorrow's draw; only a new
                // parseResult sets it back to today's text.
                tv_entry.setText(R.string.entry_for_tomorrow_s_draw_closes_in);
                // restart for one full day
                startCountDown(86400L);
            }

        };
        // Started after the assignment: a timer that finishes at once restarts inside start(),
        // and that restart must stay the field's timer.
        timer.start();

    }

    /**
     * Does nothing when no timer has been made yet.
     */
    void stopCountDown() {
        if (timer != null) timer.cancel();
    }

    /**
     * On every resume, shows the home menu and registers this fragment with HomeActivity as the
     * current one.
     */
    @Override
    public void onResume() {
        super.onResume();
        HomeActivity.getInstance().showMenu();
        HomeActivity.getInstance().registerCurrentFragment(this);
    }

    /**
     * The first press only shows a toast and arms firstBack, and a Handler clears the flag 3000 ms
     * later. A second press before then finishes the activity.
     */
    @Override
    public boolean onBackPressed() {

        if (!firstBack) {

            firstBack = true;
            Toast("Press again to exit...");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    firstBack = false;
                }
            }, 3000);

        } else getActivity().finish();

        // Returns false in both branches.
        return false;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the timer so it stops ticking once the fragment is gone. The static instance is
        // cleared only if it still points here, so a newer instance keeps its reference.
        stopCountDown();
        if (instance == this) instance = null;
    }

}
