/*
 * Hosts the main screen: one fragment container, a bottom bar (home, winners, menu), a loader
 * overlay and a dismissible banner. onCreate first sends the device's push subscription to the
 * backend, then initActivity picks the first fragment from stored preferences and, except on first
 * run, calls refresh. refresh, the push update and logout each run a blocking OkHttp call on a new
 * thread. parseResult saves the returned settings and tickets to Preference, then posts to the UI
 * thread to switch fragments or show dialogs. currentFragment tracks the shown fragment for
 * goHomePostSignup and onBackPressed, and a static instance lets other code reach the activity.
 */
package com.norralor.android.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;
import com.norralor.android.EndPoint;
import com.norralor.android.MainApp;
import com.norralor.android.R;
import com.norralor.android.fragment.BaseFragment;
import com.norralor.android.fragment.ClaimFragment;
import com.norralor.android.fragment.HasTicketHomeFragment;
import com.norralor.android.fragment.MyWinningHistoryFragment;
import com.norralor.android.fragment.NoTicketHomeFragment;
import com.norralor.android.fragment.OptionFragment;
import com.norralor.android.fragment.PastWinnersFragment;
import com.norralor.android.fragment.PostSignupHomeFragment;
import com.norralor.android.fragment.ResultFragment;
import com.norralor.android.model.User;
import com.norralor.android.util.Font;
import com.norralor.android.util.Preference;
import com.norralor.android.util.Util;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {
    private static String TAG = HomeActivity.class.getSimpleName();
    /**
     * Set in onCreate and never cleared here, so getInstance returns the most recently created
     * HomeActivity, even after it has finished.
     */
    static HomeActivity instance;

    LinearLayout ll_home, ll_winners, ll_menu, ll_nav_bar;
    ImageView iv_home, iv_winners;
    View v_divider;
    RelativeLayout rl_loader, rv_banner;
    ScrollView sv_banner;
    TextView tv_banner_title, tv_banner_content;
    Button btn_banner_ok;


    /**
     * The fragment last passed to gotoFragment or registerCurrentFragment, or the one left in the
     * container after a back pop. It is null until the first navigation, and onBackPressed asks it
     * whether back may proceed.
     */
    BaseFragment currentFragment;

    /**
     * Each of these fragments is created lazily on first use and then reused on later navigation,
     * so one instance lives as long as the activity.
     */
    HasTicketHomeFragment hasTicketHomeFragment;
    NoTicketHomeFragment noTicketHomeFragment;
    PastWinnersFragment pastWinnersFragment;
    PostSignupHomeFragment postSignupHomeFragment;
    OptionFragment optionFragment;
    ResultFragment resultFragment;

    public HomeActivity() {
    }

    public static HomeActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Published before anything else, so callers of getInstance see this activity as soon as
        // creation starts.
        instance = this;
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // Must come before initActivity, whose findViewById lookups and fragment_container all
        // come from this layout.
        setContentView(R.layout.layout_base);

        //handle onesignal registration
        handleNotificationRegistration();

        initActivity(savedInstanceState);
    }

    //process push notification registration
    void handleNotificationRegistration(){
        // When subscribed, the player id and push token are posted to the backend. Otherwise an
        // observer calls this method again later.
        OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();

        if (!status.getSubscriptionStatus().getSubscribed()) {
            Log.e(TAG, "Subscription Status: user not subscribed:");

            //do not halt app --- add subscription observer in case later on user subscribes
            OneSignal.addSubscriptionObserver(new OSSubscriptionObserver() {
                @Override
                public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {
                    // Only a change from unsubscribed to subscribed re-enters this method, which
                    // then takes the subscribed branch and posts the ids.
                    if (!stateChanges.getFrom().getSubscribed() && stateChanges.getTo().getSubscribed()) {
                        handleNotificationRegistration();
                        Log.e(TAG, "Subscription Successfully -- userid:" + stateChanges.getTo().getUserId());
                    }
                }
            });

        }else {
            String onesignalPlayerID = status.getSubscriptionStatus().getUserId();
            String onesignalRegistrationToken = status.getSubscriptionStatus().getPushToken();

            Log.e(TAG, "Subscription Status: user is subscribed:");
            Log.e(TAG, "UserID:" + onesignalPlayerID);
            Log.e(TAG, "Registration Token:" + onesignalRegistrationToken);

            //send one signal details to backend
            String urlStr = EndPoint.API_ENDPOINT + "update_one_signal";

            // Sent as a form POST. The client_secret header is the stored preference, or empty if
            // none is saved.
            RequestBody body= new FormBody.Builder()
                    .add("onesignal_player_id", onesignalPlayerID)
                    .add("onesignal_registration_token", onesignalRegistrationToken)
                    .build();

            final Request httpRequest = new Request.Builder()
                    .url(urlStr)
                    .addHeader("api_key", EndPoint.API_KEY)
                    .addHeader("client_secret", Preference.getString(this, EndPoint.CLIENT_SECRET_PREF_KEY, ""))
                    .post(body).build();

            new Thread(()->{
                try {
                    Response response = MainApp.getHttpClient().newCall(httpRequest).execute();

                    String responseBody = response.body().string();
                    Log.i(TAG, "OneSignal Update Response: " + responseBody);

                    try {
                        // The reply goes through parseResult like a settings reply. A success
                        // reply without app_settings throws a JSONException, which is only printed
                        // here. A non-success reply reaches returnToLogin or onError.
                        parseResult(responseBody);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /**
     * Replaces whatever is in fragment_container. With addToBackStack the previous fragment can be
     * restored by onBackPressed; without it the replacement cannot be undone by back. commit()
     * runs the transaction later on the main thread, yet currentFragment is set at once. A
     * fragment that is not a BaseFragment makes the cast throw after the commit, which the catch
     * prints, leaving currentFragment unchanged.
     */
    public void gotoFragment(Fragment fragment, boolean addToBackStack){
        Util.hideSoftKeyboard(this);
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if(addToBackStack){
                transaction.replace(R.id.fragment_container, fragment).addToBackStack(null);
            }else{
                transaction.replace(R.id.fragment_container, fragment);
            }

            transaction.commit();

            currentFragment = (BaseFragment) fragment;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the views and wires the bottom bar, then chooses the first screen. On first run it
     * shows the post-signup fragment, clears the flag and returns without refreshing. Otherwise it
     * shows home with or without a ticket, then calls refresh.
     */
    private void initActivity(Bundle savedInstanceState) {
        ll_home = findViewById(R.id.ll_home);
        ll_winners = findViewById(R.id.ll_winners);
        ll_menu = findViewById(R.id.ll_menu);
        ll_nav_bar = findViewById(R.id.ll_nav_bar);
        iv_home = findViewById(R.id.iv_home);
        iv_winners = findViewById(R.id.iv_winners);
        v_divider = findViewById(R.id.v_divider);

        rl_loader = findViewById(R.id.rl_loader);

        rv_banner = findViewById(R.id.rv_banner);
        sv_banner = findViewById(R.id.sv_banner);
        tv_banner_title = findViewById(R.id.tv_banner_title);
        tv_banner_content = findViewById(R.id.tv_banner_content);
        btn_banner_ok = findViewById(R.id.btn_banner_ok);

        ll_home.setOnClickListener(v->{
            // Chooses the fragment from the ticket saved by the last parseResult; an empty or
            // absent value means there is no ticket today.
            if(Preference.getString(this, "today_ticket", "").isEmpty())
                goHomeNoTicket();
            else
                goHomeHasTicket();
        });

        ll_winners.setOnClickListener(v->{
            gotoPastWinners();
        });

        ll_menu.setOnClickListener(v->{
            gotoSettings();
        });

        // The empty listener makes the loader overlay consume taps, so controls beneath it can't
        // be pressed while a request runs.
        rl_loader.setOnClickListener(v->{});

        //load fonts
        Font.loadBoldFont(tv_banner_title);
        Font.loadFont(tv_banner_content);

        btn_banner_ok.setOnClickListener(v->{
            // Clearing the flag stops onResume from showing the banner again.
            Preference.saveBoolean(getInstance(), "show_banner_message", false);
            rv_banner.setVisibility(View.GONE);
        });

        // first_run defaults to true, so a fresh install lands on the post-signup screen once
        // before the flag is saved as false.
        if(Preference.getBoolean(this, "first_run", true)){
            goHomePostSignup();
            Preference.saveBoolean(this, "first_run", false);
            return;
        }
        else if(Preference.getString(this, "today_ticket", "").isEmpty())
            goHomeNoTicket();
        else
            goHomeHasTicket();

        //refresh data connection
        refresh();
    }

    /**
     * Pushed onto the back stack, so back returns to the screen that was showing before.
     */
    private void gotoSettings() {
        if(optionFragment == null)
            optionFragment = new OptionFragment();

        gotoFragment(optionFragment, true);
    }

    public void goHomePostSignup(){
        // Skipped when that fragment is already current, so a repeated call does not replace it
        // again. The other home methods have no such check.
        if(!(currentFragment instanceof PostSignupHomeFragment)) {
            if(postSignupHomeFragment == null)
                postSignupHomeFragment = new PostSignupHomeFragment();

            gotoFragment(postSignupHomeFragment, false);
        }
    }

    /**
     * Replaces the container even when this fragment is already shown. parseResult calls this
     * method and then uses noTicketHomeFragment, which is set by the time it returns.
     */
    public void goHomeNoTicket(){
        if(noTicketHomeFragment == null)
            noTicketHomeFragment = new NoTicketHomeFragment();

        gotoFragment(noTicketHomeFragment, false);
    }

    public void goHomeHasTicket(){
        if(hasTicketHomeFragment == null)
            hasTicketHomeFragment = new HasTicketHomeFragment();

        gotoFragment(hasTicketHomeFragment, false);
    }

    public void startPlayMode(){
        startActivity(new Intent(this, WatchActivity.class));
    }

    public void openResults() {
        if(resultFragment == null)
            resultFragment = new ResultFragment();

        // Goes on the back stack only when some fragment is already current, so a results screen
        // opened first has nothing to pop back to.
        gotoFragment(resultFragment, currentFragment != null);
    }



    /**
     * The divider and the nav bar are always hidden or shown together.
     */
    public void hideMenu() {
        v_divider.setVisibility(View.GONE);
        ll_nav_bar.setVisibility(View.GONE);
    }

    public void showMenu() {
        v_divider.setVisibility(View.VISIBLE);
        ll_nav_bar.setVisibility(View.VISIBLE);
    }

    /**
     * Sets currentFragment directly; onBackPressed consults whatever is stored here.
     */
    public void registerCurrentFragment(BaseFragment currentFragment) {
        this.currentFragment = currentFragment;
    }

    public void claimWinningTicket(int ticket_no) {
        // A new claim fragment is built for each call and pushed onto the back stack.
        gotoFragment(ClaimFragment.createInstance(ticket_no), true);
    }

    /**
     * Shows the loader and fetches app_settings with a GET on a worker thread. The loader is
     * hidden again by parseResult's UI post or by onError. A reply that can't be parsed shows the
     * server-error text; a network failure shows the connection text.
     */
    public void refresh(){
        rl_loader.setVisibility(View.VISIBLE);

        //start refreshing
        String urlStr = EndPoint.API_ENDPOINT + "app_settings";

        final Request httpRequest = new Request.Builder()
                .url(urlStr)
                .addHeader("api_key", EndPoint.API_KEY)
                .addHeader("client_secret", Preference.getString(this, EndPoint.CLIENT_SECRET_PREF_KEY, ""))
                .build();

        new Thread(()->{
            try {
                Response response = MainApp.getHttpClient().newCall(httpRequest).execute();

                String responseBody = response.body().string();
                Log.i(TAG, "Response: " + responseBody);

                try {
                    parseResult(responseBody);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onError("Server error occurred!!! Try again later");
                }
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(()->onError("We could not detect internet on your phone!!! Check your connection and try again"));
            }
        }).start();
    }

    /**
     * Posts to the UI thread, so worker threads may call it. Only this exact session-expired text
     * sends the user to login; any other text shows a non-cancelable Exit/Retry dialog unless the
     * user has left, and Retry starts refresh() again.
     */
    void onError(String message){
        runOnUiThread(()->{
            rl_loader.setVisibility(View.GONE);

            if(message.equals("Session expired! Relogin to continue.")) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                returnToLogin();
            }else if(!isFinishing()) {
                // Once the user has left, the window is going away and can't show a dialog.
                new AlertDialog.Builder(this)
                        .setTitle("Error Occurred!!!")
                        .setMessage(message)
                        .setCancelable(false)
                        .setNegativeButton("Exit", (dialog, which) -> {
                            finish();
                        })
                        .setPositiveButton("Retry", (dialog, which) -> {
                            refresh();
                        })
                        .show();
            }
        });
    }

    /**
     * Runs on the worker thread. On status success it reads the settings and tickets, saves them
     * to Preference, then posts UI work to hide the loader, show the right home fragment and maybe
     * the win prompt. A missing key among the first fields throws before anything is saved. A
     * missing app_links entry throws after the tickets and settings are already saved.
     */
    public void parseResult(String result) throws JSONException {
        JSONObject response = new JSONObject(result);
        if(response.getString("status").equals("success")){
            JSONObject appSettings = response.getJSONObject("app_settings");
            String app_name = appSettings.getString("name");
            int video_per_raffle = appSettings.getInt("video_per_raffle");
            int raffle_amount = appSettings.getInt("raffle_amount");
            int raffle2_amount = appSettings.getInt("raffle2_amount");
            int winners_per_day = appSettings.getInt("winners_per_day");
            int winners2_per_day = appSettings.getInt("winners2_per_day");
            int rollover_policy = appSettings.getInt("rollover_policy");
            String draw_time = appSettings.getString("draw_time");
            String next_draw_time = appSettings.getString("next_draw_time");

            String yesterday_ticket = response.getString("yesterday_ticket");
            String today_ticket = response.getString("today_ticket");
            // Optional flags: an absent key counts as false.
            boolean yesterday_ticket_won = response.has("yesterday_ticket_won") && response.getBoolean("yesterday_ticket_won");
            boolean yesterday_ticket_claimed = response.has("yesterday_ticket_claimed") && response.getBoolean("yesterday_ticket_claimed");

            Preference.saveString(this, "yesterday_ticket", yesterday_ticket);
            Preference.saveString(this, "today_ticket", today_ticket);
            Preference.saveString(this, "draw_time", draw_time);
            Preference.saveString(this, "next_draw_time", next_draw_time);
            Preference.saveInt(this, "rollover_policy", rollover_policy);
            Preference.saveInt(this, "raffle_amount", raffle_amount);
            Preference.saveInt(this, "raffle2_amount", raffle2_amount);
            Preference.saveInt(this, "winners_per_day", winners_per_day);
            Preference.saveInt(this, "winners2_per_day", winners2_per_day);
            Preference.saveInt(this, "video_per_raffle", video_per_raffle);

            JSONObject app_links = appSettings.getJSONObject("app_links");
            String about_us_link = app_links.getString("about_us");
            String how_it_works_link = app_links.getString("how_it_works");
            String waw_rules_link = app_links.getString("waw_rules");
            String terms_link = app_links.getString("terms");
            String connect_with_us_link = app_links.getString("connect_with_us");

            Preference.saveString(this, "about_us_link", about_us_link);
            Preference.saveString(this, "how_it_works_link", how_it_works_link);
            Preference.saveString(this, "waw_rules_link", waw_rules_link);
            Preference.saveString(this, "terms_link", terms_link);
            Preference.saveString(this, "connect_with_us_link", connect_with_us_link);

            runOnUiThread(()->{
                Log.i(TAG, "Refresh complete, going to appropriate section in app");
                rl_loader.setVisibility(View.GONE);
                // Uses the ticket just parsed, not the stored one. Each goHome method creates its
                // fragment field if needed, so redirectCallBack is called on a non-null fragment.
                if(today_ticket.isEmpty()) {
                    goHomeNoTicket();
                    noTicketHomeFragment.redirectCallBack();
                }else {
                    goHomeHasTicket();
                    hasTicketHomeFragment.redirectCallBack();
                }

                // Prompts only for a winning ticket that has not yet been claimed, and only while
                // the user is still here. Cancel leaves it unclaimed, so the prompt returns on the
                // next refresh.
                if(yesterday_ticket_won && !yesterday_ticket_claimed && !isFinishing()) {
                    new AlertDialog.Builder(this)
                            .setTitle("Yay, you won!!!")
                            .setMessage("You ticket no  #" + yesterday_ticket +
                                    " was selected among the winners of the just concluded draw.\n" +
                                    "Claim your winnings before it expires")
                            .setCancelable(true)
                            .setNegativeButton("Cancel", (dialog, which) -> {
                                dialog.dismiss();
                            })
                            .setPositiveButton("Claim", (dialog, which) -> {
                                // Integer.parseInt throws NumberFormatException unless
                                // yesterday_ticket is a plain integer string.
                                claimWinningTicket(Integer.parseInt(yesterday_ticket));

                            })
                            .show();
                }
            });
        }else {
            // An explicit auth false clears the stored user and returns to the intro. Any other
            // failure passes the server's message to onError, and a reply with no message throws a
            // JSONException to the caller.
            if(response.has("auth") && !response.getBoolean("auth"))
                returnToLogin();
            else
                onError(response.getString("message"));
        }
    }

    public void gotoPastWinners(){
        if(pastWinnersFragment == null)
            pastWinnersFragment = new PastWinnersFragment();

        gotoFragment(pastWinnersFragment, true);
    }

    /**
     * 0 highlights home; every other value, including negatives, highlights winners.
     */
    public void tabIndex(int index){
        if(index == 0){
            iv_home.setImageResource(R.drawable.ic_home_pink);
            iv_winners.setImageResource(R.drawable.ic_medal_gray);
        }
        else{
            iv_home.setImageResource(R.drawable.ic_home_gray);
            iv_winners.setImageResource(R.drawable.ic_medal_pink);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, so a banner flag set while the user was away shows the next
        // time this screen comes back. Both texts default to empty.
        if(Preference.getBoolean(MainApp.getInstance(),"show_banner_message", false)){
            rv_banner.setVisibility(View.VISIBLE);
            tv_banner_title.setText(Preference.getString(getInstance(), "last_banner_title", ""));
            tv_banner_content.setText(Preference.getString(getInstance(), "last_banner_content", ""));
        }
    }

    @Override
    public void onBackPressed() {
        Util.hideSoftKeyboard(this);
        try {
            //the current fragment may consume the back press
            if (!currentFragment.onBackPressed()) {
                return;
            }
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // popBackStackImmediate() runs the pop at once, so the container already holds the
                // fragment that is shown after it.
                getSupportFragmentManager().popBackStackImmediate();
                currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            } else {
                // With an empty back stack, back closes the activity.
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the loader and drops the social login session, then calls logout on the backend.
     * returnToLogin runs after both a reply and an IOException, so the local user is cleared
     * either way.
     */
    public void logout() {
        rl_loader.setVisibility(View.VISIBLE);
        LoginActivity.disconnectFromFacebook();

        String urlStr = EndPoint.API_ENDPOINT + "logout";

        final Request httpRequest = new Request.Builder()
                .url(urlStr)
                .addHeader("api_key", EndPoint.API_KEY)
                .addHeader("client_secret", Preference.getString(this, EndPoint.CLIENT_SECRET_PREF_KEY, ""))
                .build();

        new Thread(()->{
            try {
                Response response = MainApp.getHttpClient().newCall(httpRequest).execute();

                String responseBody = response.body().string();
                Log.i(TAG, "Response: " + responseBody);

                returnToLogin();
            } catch (IOException e) {
                e.printStackTrace();

                returnToLogin();
            }
        }).start();
    }

    public void returnToLogin() {
        // Clears the stored user on the calling thread. Only the activity switch is posted to the
        // UI thread, so worker threads can call this.
        User.removeCurrentUser(getApplicationContext());

        runOnUiThread(()->{
            startActivity(new Intent(this, IntroActivity.class));
            finish();
        });
    }


    public void gotoWinningHistory() {
        gotoFragment(new MyWinningHistoryFragment(), true);
    }
}
