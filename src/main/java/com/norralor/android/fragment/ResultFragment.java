/*
 * Shows yesterday's draw result: the user's stored ticket, the winners from the request_results
 * endpoint and, when the ticket is among them, a claim button. onViewCreated shows the ticket from
 * preferences, then redraws winners kept from an earlier load or calls loadWinners. loadWinners
 * runs the request on its own thread and passes the body to parseResult. parseResult builds the
 * winners and checks each id against the stored ticket. On the UI thread it swaps them into the
 * list shared with the adapter, and render shows or hides the claim button.
 */
package com.norralor.android.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norralor.android.EndPoint;
import com.norralor.android.MainApp;
import com.norralor.android.R;
import com.norralor.android.activity.HomeActivity;
import com.norralor.android.adapter.YesterdayWinnerAdapter;
import com.norralor.android.model.User;
import com.norralor.android.model.Winner;
import com.norralor.android.util.Font;
import com.norralor.android.util.Preference;
import com.norralor.android.view.CustomLinearLayoutManager;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultFragment extends BaseFragment {

    /**
     * Set each time a view is created, so getInstance returns the fragment whose view was built
     * last, or null before any.
     */
    static ResultFragment instance;
    private static final String TAG = "ResultFragment";
    ImageButton ib_back;
    RelativeLayout rl_loader;
    Button btn_claim;
    YesterdayWinnerAdapter adapter;
    TextView tv_ticket;
    TextView tv_play;
    RecyclerView rv_winners;
    TextView tv_entry;
    TextView tv_your_ticket;
    ArrayList<Winner> winners;
    /**
     * Survives view recreation with the fragment's fields, so coming back redraws the kept winners
     * without another request.
     */
    boolean is_loaded = false;
    /**
     * Set true in parseResult when a winner id equals the stored ticket; render shows the claim
     * button only when it is true.
     */
    boolean claimable = false;
    /**
     * Claim state of the user's own winning entry, taken from the server and later set by
     * markClaimed.
     */
    boolean is_claimed = false;
    /**
     * Id of the winner matching the user's ticket, passed to HomeActivity when claiming.
     */
    int winning_ticket = 0;
    ProgressBar pb_progress;

    public static ResultFragment getInstance() {
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        return inflater.inflate(R.layout.layout_yesterday_result, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        //initializing views
        rl_loader = view.findViewById(R.id.rl_loader);
        pb_progress = view.findViewById(R.id.pb_progress);
        tv_play = view.findViewById(R.id.tv_play);
        btn_claim = view.findViewById(R.id.btn_claim);
        ib_back = view.findViewById(R.id.ib_back);
        tv_your_ticket = view.findViewById(R.id.tv_your_ticket);
        tv_ticket = view.findViewById(R.id.tv_ticket);
        tv_entry = view.findViewById(R.id.tv_entry);
        rv_winners = view.findViewById(R.id.rv_winners);

        //applying fonts
        Font.loadSecondaryFont(tv_play, true);
        Font.loadSecondaryFont(btn_claim, true);
        Font.loadSecondaryFont(tv_your_ticket);
        Font.loadSecondaryFont(tv_ticket, true);
        Font.loadSecondaryFont(tv_entry);

        //load yesterday's ticket
        int ticket = 0;
        // PostSignupHomeFragment saves the ticket as a string. A missing or non-numeric value
        // fails parseInt and leaves ticket at 0.
        try {
            ticket = Integer.parseInt(Preference.getString(getContext(), "yesterday_ticket", ""));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // A ticket of 0 is shown as "---" rather than as a number.
        if (ticket == 0) tv_ticket.setText("---");
        else tv_ticket.setText("" + ticket);

        //setting adapter for recycler view
        CustomLinearLayoutManager mLayoutManager
                = new CustomLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        rv_winners.setLayoutManager(mLayoutManager);
        adapter = new YesterdayWinnerAdapter(getWinners());
        adapter.setHasStableIds(true);
        rv_winners.setAdapter(adapter);

        // Claims only while is_claimed is false; otherwise a toast says the winnings were already
        // claimed.
        btn_claim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (is_claimed) Toast("You already claimed winnings!!!");
                else HomeActivity.getInstance().claimWinningTicket(winning_ticket);

            }
        });

        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        if (is_loaded) {
            render();
        } else loadWinners();

    }

    /**
     * Shows the loader and sends a request with the api_key constant and the saved client_secret
     * as headers. execute() blocks, so the call runs on a new thread.
     */
    private void loadWinners() {

        rl_loader.setVisibility(View.VISIBLE);

        String uri = EndPoint.API_ENDPOINT + "request_results";
        Request request = new Request.Builder()
                .url(uri)
                .addHeader("api_key", EndPoint.API_KEY)
                .addHeader("client_secret",
                        Preference.getString(getContext(), EndPoint.CLIENT_SECRET_PREF_KEY, ""))
                .build();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    Response response = MainApp.getHttpClient().newCall(request).execute();
                    String res = response.body().string();
                    Log.i(TAG, "Response: " + res);
                    // Bad JSON, a missing key or a NullPointerException give the server error
                    // dialog; an IOException from the call gives the network message.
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
     * Hides the loader and offers Back, which passes a back press to the activity, or Retry, which
     * runs loadWinners again.
     */
    void onError(final String msg) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                rl_loader.setVisibility(View.GONE);
                new AlertDialog.Builder(getActivity()).setTitle("Error Occurred!!!").setMessage(msg)
                        .setNegativeButton("Back", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().onBackPressed();
                            }
                        }).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadWinners();
                    }
                }).show();

            }
        });

    }

    /**
     * A status other than "success" shows the server's message and leaves the list and claim state
     * unchanged. Each winner needs every key read below, or the parse stops with JSONException and
     * nothing is shown.
     */
    public void parseResult(String result) throws JSONException {

        JSONObject root = new JSONObject(result);
        String status = root.getString("status");
        if (!status.equals("success")) {
            String message = root.getString("message");
            onError(message);
            return;
        }

        JSONObject draw = root.getJSONObject("draw");
        // Read and discarded, so a reply whose draw has no date still fails the parse.
        draw.getString("date");

        JSONArray json_winners = root.getJSONArray("winners");
        int size = json_winners.length();
        // Read again here rather than kept from onViewCreated; the same parsing applies, so a
        // missing ticket stays 0.
        int ticket = 0;
        try {
            ticket = Integer.parseInt(Preference.getString(getContext(), "yesterday_ticket", ""));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        ArrayList<Winner> parsed = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            JSONObject jWinner = json_winners.getJSONObject(i);
            int id = jWinner.getInt("id");
            int amount = jWinner.getInt("amount");
            jWinner.getInt("user_id");
            boolean claimed = jWinner.getInt("is_claimed") == 1;

            JSONObject jUser = jWinner.getJSONObject("user");
            String username = jUser.getString("name");
            // Same shortening as the past winners list: "Ann Marie Cole" becomes "Ann M.", and a
            // one-word name stays whole.
            String[] splitUsername = username.split("\\s+");
            if (splitUsername.length > 1)
                username = splitUsername[0] + " " + splitUsername[1].charAt(0) + ".";
            // The winner id is compared with the ticket number, and on a match the claim state
            // comes from that winner. For example, ticket 42 against a winner with id 42 and
            // is_claimed 1 makes the entry claimable but already claimed.
            if (ticket == id) {
                claimable = true;
                is_claimed = claimed;
                winning_ticket = id;
            }
            User user = new User(username, "", "", "", "");
            Winner winner = new Winner(id, user, amount, claimed);
            parsed.add(winner);

        }

        // The adapter's list changes only on the UI thread, and a new reply replaces it whole.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWinners().clear();
                getWinners().addAll(parsed);
                is_loaded = true;
                render();
            }
        });

    }

    /**
     * Runs on the UI thread in both of its callers; redraws all rows and sets the claim button's
     * visibility from claimable.
     */
    private void render() {

        rl_loader.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        if (claimable) btn_claim.setVisibility(View.VISIBLE);
        else btn_claim.setVisibility(View.GONE);

    }

    /**
     * Hides the home menu while this screen is shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        HomeActivity.getInstance().hideMenu();
    }

    /**
     * Created lazily so the adapter and parseResult share the same list object.
     */
    ArrayList<Winner> getWinners() {
        if (winners == null) winners = new ArrayList<>();
        return winners;
    }

    /**
     * Only updates the flag. The claim button stays visible, but a tap now shows the
     * already-claimed toast.
     */
    public void markClaimed() {
        is_claimed = true;
    }

}
