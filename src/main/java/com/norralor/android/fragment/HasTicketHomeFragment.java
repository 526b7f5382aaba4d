/*
 * Shows the home screen for a user who already holds today's ticket: the stored ticket text and a
 * live countdown to the next draw. Each resume registers the fragment with HomeActivity and calls
 * redirectCallBack, which reads the saved draw time and ticket from preferences and, when the draw
 * is still ahead, starts a one-second CountDownTimer. When that timer reaches zero it asks
 * HomeActivity to refresh. The timer is cancelled before a new one starts and when the fragment is
 * destroyed. A static field exposes the live instance, and is_ready keeps redirectCallBack from
 * touching views before they are bound.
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

import java.util.concurrent.TimeUnit;

public class HasTicketHomeFragment extends BaseFragment {
    final private static String TAG = HasTicketHomeFragment.class.getSimpleName();
    /**
     * Zero-padded hours, minutes and seconds, filled in on each tick by startCountDown.
     */
    final private static String TIMER_FORMAT = "%02d:%02d:%02d";

    private static HasTicketHomeFragment instance;

    Button btn_check;
    TextView tv_intro;
    TextView tv_play;
    TextView tv_ticket;
    TextView tv_your_ticket;
    TextView tv_entry;
    TextView tv_countdown;

    /**
     * The single running countdown; startCountDown cancels it before replacing it, and onDestroy
     * cancels it.
     */
    CountDownTimer timer;

    /**
     * Becomes true once onViewCreated has bound the views; redirectCallBack returns at once while
     * it is false.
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
    public static HasTicketHomeFragment getInstance() {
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
        return inflater.inflate(R.layout.layout_home_has_ticket, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        btn_check = view.findViewById(R.id.btn_check);

        tv_intro = view.findViewById(R.id.tv_intro);
        tv_play = view.findViewById(R.id.tv_play);
        tv_ticket = view.findViewById(R.id.tv_ticket);
        tv_your_ticket = view.findViewById(R.id.tv_your_ticket);
        tv_entry = view.findViewById(R.id.tv_entry);
        tv_countdown = view.findViewById(R.id.tv_countdown);

        Font.loadSecondaryFont(btn_check, true);
        Font.loadSecondaryFont(tv_intro, true);
        Font.loadSecondaryFont(tv_play, true);
        Font.loadSecondaryFont(tv_ticket, true);
        Font.loadSecondaryFont(tv_your_ticket);
        Font.loadSecondaryFont(tv_entry);
        Font.loadSecondaryFont(tv_countdown);

        btn_check.setOnClickListener(v -> HomeActivity.getInstance().openResults());

        is_ready = true;
    }

    /**
     * Fills the ticket text and starts the countdown from values stored in preferences. It runs
     * from onResume, and it can also be reached from outside through getInstance.
     */
    public void redirectCallBack() {
        if (!is_ready) return;

        // data
        String nextDrawTime = Preference.getString(HomeActivity.getInstance(), "next_draw_time", "");
        // With no stored ticket, the placeholder text is shown instead.
        String ticket = Preference.getString(HomeActivity.getInstance(), "today_ticket", "  ---  ");
        // hh is a 12-hour field, read together with the am/pm marker a.
        long time = Time.convertToTimestamp(nextDrawTime, "yyyy-MM-dd hh:mm a");

        Log.i(TAG, "Next Draw Time: " + nextDrawTime);
        Log.i(TAG, "Next Draw TS: " + time);
        Log.i(TAG, "Next Draw Date: " + Time.getAbsoluteTime(time));

        long timeNow = Time.getCurrentTimeStamp();
        // Both timestamps are in seconds here, as the multiply by 1000 below shows; for example, a
        // diff of 3725 gives a countdown of 3,725,000 ms.
        long diff = time - timeNow;

        Log.i(TAG, "Next draw time: " + time);
        Log.i(TAG, "Difference: " + diff);

        tv_ticket.setText(ticket);
        // A draw that has passed, or is one second or less away, starts no new timer.
        if(diff > 1) {
            startCountDown(diff * 1000);
        }
    }

    void startCountDown(long milliseconds) {
        stopCountDown();
        timer = new CountDownTimer(milliseconds, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                String time;

                // Each field is the remainder below the next larger unit. At 3,725,000 ms, hours
                // are 1, minutes are 62 - 60 = 2 and seconds are 3725 - 3720 = 5, shown as
                // 01:02:05.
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

        // Called after the activity has registered this fragment, so the countdown restarts from
        // current stored data on every resume.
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
    }
}
