/*
 * Shows the home screen for a user without today's ticket: the total prize pool, how many people
 * win, what happens to unclaimed prizes, and a countdown to when entry closes. Its flow matches
 * HasTicketHomeFragment. Each resume registers with HomeActivity and calls redirectCallBack, which
 * reads the draw settings from preferences, fills the views and starts a one-second CountDownTimer
 * that asks HomeActivity to refresh at zero. The play and check buttons hand their work to
 * HomeActivity. onDestroy cancels the timer, clears the static instance and resets is_ready.
 */
package com.norralor.android.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norralor.android.R;
import com.norralor.android.activity.HomeActivity;
import com.norralor.android.util.Font;
import com.norralor.android.util.Preference;
import com.norralor.android.util.Time;

import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

public class NoTicketHomeFragment extends BaseFragment {
    final private static String TAG = NoTicketHomeFragment.class.getSimpleName();
    /**
     * Zero-padded hours, minutes and seconds, filled in on each tick by startCountDown.
     */
    final private static  String TIMER_FORMAT = "%02d:%02d:%02d";

    private static NoTicketHomeFragment instance;

    Button btn_play;
    Button btn_check;
    TextView tv_intro;
    TextView tv_play;
    TextView tv_amount;
    TextView tv_guarantee;
    TextView tv_entry;
    TextView tv_countdown;
    TextView tv_unclaimed;

    /**
     * The single running countdown; startCountDown cancels it before replacing it, and onDestroy
     * cancels it.
     */
    CountDownTimer timer;

    /**
     * Set only after the views are bound in onViewCreated, and cleared in onDestroy so that a
     * reused fragment waits for its new views. redirectCallBack returns early while it is false.
     */
    boolean is_ready = false;
    /**
     * True for three seconds after a first back press; a second press within that window closes
     * the activity.
     */
    boolean firstBack = false;

    /**
     * Returns the most recently created instance, which is set in onCreate. It is null until one
     * has been created, and again once that one is destroyed.
     */
    public static NoTicketHomeFragment getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_home_no_ticket, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        btn_play = view.findViewById(R.id.btn_play);
        btn_check = view.findViewById(R.id.btn_check);

        tv_intro = view.findViewById(R.id.tv_intro);
        tv_play = view.findViewById(R.id.tv_play);
        tv_amount = view.findViewById(R.id.tv_amount);
        tv_guarantee = view.findViewById(R.id.tv_guarantee);
        tv_entry = view.findViewById(R.id.tv_entry);
        tv_countdown = view.findViewById(R.id.tv_countdown);
        tv_unclaimed = view.findViewById(R.id.tv_unclaimed);

        Font.loadSecondaryFont(btn_play, true);
        Font.loadSecondaryFont(btn_check, true);
        Font.loadSecondaryFont(tv_intro, true);
        Font.loadSecondaryFont(tv_play, true);
        Font.loadSecondaryFont(tv_amount, true);
        Font.loadSecondaryFont(tv_guarantee);
        Font.loadSecondaryFont(tv_entry);
        Font.loadSecondaryFont(tv_countdown);
        Font.loadSecondaryFont(tv_unclaimed);

        btn_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity.getInstance().startPlayMode();
            }
        });

        btn_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity.getInstance().openResults();
            }
        });

        is_ready = true;
    }

    /**
     * Reads every stored value with HomeActivity's instance as the context, so it relies on that
     * activity existing.
     */
    public void redirectCallBack() {
        if (!is_ready) return;

        // data
        int winnerCount = Preference.getInt(HomeActivity.getInstance(), "winners_per_day", 0);
        int amount = Preference.getInt(HomeActivity.getInstance(), "raffle_amount", 0);
        int unclaimedPrizePolicy = Preference.getInt(HomeActivity.getInstance(), "rollover_policy", 0);
        String nextDrawTime = Preference.getString(HomeActivity.getInstance(), "next_draw_time", "");
        // hh is a 12-hour field, read together with the am/pm marker a.
        long time = Time.convertToTimestamp(nextDrawTime, "yyyy-MM-dd hh:mm a");

        Log.i(TAG, "Next Draw Date: " + Time.getAbsoluteTime(time));
        long timeNow = Time.getCurrentTimeStamp();
        long diff = time - timeNow;

        Log.i(TAG, "Next draw time: " + time);
        Log.i(TAG, "Difference: " + diff);

        // With one winner or none, the layout's own guarantee text stays. A count of 3 shows 3, a
        // space and then the lucky_people_to_win string.
        if(winnerCount > 1) {
            String msg = String.format("%s %s", String.valueOf(winnerCount), getString(R.string.lucky_people_to_win));
            tv_guarantee.setText(msg);
        }

        // The # digits add no padding, and the .## part drops away for whole amounts: an amount of
        // 5000 with 3 winners gives 15000.0, shown as ₦ 15,000.
        DecimalFormat formatter = new DecimalFormat("₦ ###,###,###.##");
        // The cast to double comes before the multiply, so a large amount times the winner count
        // is not limited to int range.
        tv_amount.setText(formatter.format((double) amount * winnerCount));

        // Only policy 1 means rollover; any other stored value shows the forfeited text.
        if(unclaimedPrizePolicy == 1) {
            tv_unclaimed.setText(R.string.unclaimed_prizes_rolled_over);
        }
        else {
            tv_unclaimed.setText(R.string.unclaimed_prizes_forfeited);
        }

        // entry
        tv_entry.setText(R.string.entry_for_today_s_draw_closes_at);

        // Any time still ahead starts the countdown. diff is in seconds, so 90 becomes 90,000 ms
        // and the first tick shows close to 00:01:30.
        if(diff > 0) {
            startCountDown(diff * 1000);
        }
    }

    void startCountDown(long milliseconds) {
        stopCountDown();
        timer = new CountDownTimer(milliseconds, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                String time;

                // Each field is the remainder below the next larger unit. At 59,000 ms, hours and
                // minutes are 0 and seconds are 59, shown as 00:00:59.
                time = String.format(TIMER_FORMAT, TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                                                   TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                                                   TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                tv_countdown.setText(time);
            }

            @Override
            public void onFinish() {
                // Runs once, when the count reaches zero, and hands control to
                // HomeActivity.refresh.
                HomeActivity.getInstance().refresh();
            }
        }.start();
    }

    void stopCountDown()  {
        // Does nothing before the first timer has been created.
        if (timer != null) timer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        HomeActivity.getInstance().showMenu();
        HomeActivity.getInstance().tabIndex(0);
        HomeActivity.getInstance().registerCurrentFragment(this);

        // Called after the activity has registered this fragment, so the values and countdown are
        // rebuilt from preferences on every resume.
        redirectCallBack();
    }

    @Override
    public boolean onBackPressed() {
        if (!firstBack) {
            firstBack = true;
            Toast("Press again to exit...");
            // The Handler is bound to the calling thread's looper, so the flag reset runs on that
            // thread three seconds later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    firstBack = false;
                }
            }, 3000);
        } else {
            getActivity().finish();
        }

        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopCountDown();
        // Cleared only while it still points here, so a newer instance created in the meantime
        // stays reachable.
        if (instance == this) instance = null;
        is_ready = false;
    }
}
