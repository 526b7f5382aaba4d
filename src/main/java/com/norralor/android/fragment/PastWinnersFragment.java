/*
 * Fetches past draws and their winners from the server's past_winners endpoint and shows them in a
 * vertical RecyclerView. onViewCreated wires the views and either redraws data kept from an
 * earlier load or calls loadPastWinners. loadPastWinners runs the blocking HTTP call on a new
 * thread and hands the body to parseResult. parseResult builds Draw and Winner objects off the UI
 * thread, then on the UI thread swaps them into the list shared with the adapter and calls render.
 * Failures go to onError, which leaves the loader overlay up with a refresh button that starts the
 * load again.
 */
package com.norralor.android.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norralor.android.EndPoint;
import com.norralor.android.MainApp;
import com.norralor.android.R;
import com.norralor.android.activity.HomeActivity;
import com.norralor.android.adapter.PastWinnersAdapter;
import com.norralor.android.model.Draw;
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

public class PastWinnersFragment extends BaseFragment {

    private static final String TAG = "PastWinnersFragment";
    RelativeLayout rl_loader;
    RecyclerView rv_data;
    PastWinnersAdapter adapter;
    ArrayList<Draw> draws;
    /**
     * Stays true across view recreation because the fragment instance keeps its fields, so
     * returning to this screen redraws the kept draws instead of requesting them again. Set only
     * after a successful parse.
     */
    boolean is_loaded = false;
    ProgressBar pb_progress;
    ImageButton ib_refresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_past_winners, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        view.findViewById(R.id.ib_back).setOnClickListener(v -> getActivity().onBackPressed());
        TextView tvPlay = view.findViewById(R.id.tv_play);
        rv_data = view.findViewById(R.id.rv_data);
        rl_loader = view.findViewById(R.id.rl_loader);
        ib_refresh = view.findViewById(R.id.ib_refresh);
        pb_progress = view.findViewById(R.id.pb_progress);

        CustomLinearLayoutManager mLayoutManager
                = new CustomLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        rv_data.setLayoutManager(mLayoutManager);
        // The adapter gets the same list that getDraws() returns. parseResult fills that list in
        // place, so render() only has to call notifyDataSetChanged().
        adapter = new PastWinnersAdapter(getDraws());
        // With stable ids, RecyclerView relies on the adapter giving each draw a fixed id across
        // notifyDataSetChanged calls.
        adapter.setHasStableIds(true);
        rv_data.setAdapter(adapter);
        Font.loadSecondaryFont(tvPlay, true);

        // Tapping refresh repeats the whole request; the button is only made visible by onError.
        ib_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPastWinners();
            }
        });

        if (is_loaded) render();
        else loadPastWinners();
    }

    /**
     * Puts the overlay in its loading state (spinner on, refresh off) before the request starts.
     * The request sends the api_key constant and the client_secret saved in preferences as
     * headers.
     */
    private void loadPastWinners() {
        rl_loader.setVisibility(View.VISIBLE);
        ib_refresh.setVisibility(View.GONE);
        pb_progress.setVisibility(View.VISIBLE);

        String uri = EndPoint.API_ENDPOINT + "past_winners";
        Request request = new Request.Builder()
                .url(uri)
                .addHeader("api_key", EndPoint.API_KEY)
                .addHeader("client_secret",
                        Preference.getString(getContext(), EndPoint.CLIENT_SECRET_PREF_KEY, ""))
                .build();

        // execute() blocks until the reply arrives, so it runs on its own thread; Android rejects
        // network calls on the main thread.
        Thread thread = new Thread(() -> {

            try {
                Response response = MainApp.getHttpClient().newCall(request).execute();
                String res = response.body().string();
                Log.i(TAG, "Response: " + res);
                // The body is parsed whatever the HTTP status. A reply that is not JSON, or lacks
                // a required key, throws JSONException and shows the server error message. A
                // transport failure shows the network message instead.
                try {
                    parseResult(res);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onError("Server error occurred!!! Try again later");
                }

            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> onError("Network error occurred!!! Check your connection and try again"));
            }

        });

        thread.start();
    }

    /**
     * Turns the overlay into its retry state and shows msg as a toast: the overlay stays over the
     * list, the spinner hides and the refresh button appears. The list itself is left as it was.
     */
    void onError(String msg) {
        runOnUiThread(() -> {
            rl_loader.setVisibility(View.VISIBLE);
            ib_refresh.setVisibility(View.VISIBLE);
            pb_progress.setVisibility(View.GONE);
        });
        Toast(msg);
    }

    /**
     * A reply whose status is anything but "success" shows its own message through onError and
     * changes nothing. Otherwise every draw and winner must carry all the keys read below. The
     * first missing key aborts the parse with JSONException, and no part of the reply is shown.
     */
    public void parseResult(String result) throws JSONException {
        JSONObject root = new JSONObject(result);
        String status = root.getString("status");
        if (!status.equals("success")) {
            String message = root.getString("message");
            onError(message);
            return;
        }

        JSONArray json_draw = root.getJSONArray("draws");

        int draws_size = json_draw.length();
        ArrayList<Draw> parsed = new ArrayList<>();

        for (int i = 0; i < draws_size; i++) {
            JSONObject jDraw = json_draw.getJSONObject(i);
            int draw_id = jDraw.getInt("id");
            String draw_date = jDraw.getString("date");

            JSONArray json_winners = jDraw.getJSONArray("winners");
            int size = json_winners.length();
            ArrayList<Winner> winners = new ArrayList<>();

            for (int j = 0; j < size; j++) {
                JSONObject jWinner = json_winners.getJSONObject(j);
                int id = jWinner.getInt("id");
                // Read and discarded; it still makes a winner without an integer user_id fail the
                // parse.
                jWinner.getInt("user_id");
                // The server sends the claim flag as an integer; only 1 counts as claimed.
                boolean claimed = jWinner.getInt("is_claimed") == 1;
                int amount = jWinner.getInt("amount");

                JSONObject jUser = jWinner.getJSONObject("user");
                String username = jUser.getString("name");
                // Shortens a name of two or more words to the first word plus the initial of the
                // second, e.g. "Ann Marie Cole" becomes "Ann M."; a one-word name is kept whole.
                // Only this display name goes into the User, and its other fields are empty.
                String[] splitUsername = username.split("\\s+");
                if (splitUsername.length > 1)
                    username = splitUsername[0] + " " + splitUsername[1].charAt(0) + ".";
                User user = new User(username, "", "", "", "");
                Winner winner = new Winner(id, user, amount, claimed);
                winners.add(winner);
            }

            Draw draw = new Draw(draw_id, draw_date, winners);
            parsed.add(draw);
        }
        // The adapter's list changes only on the UI thread, and a new reply replaces it whole.
        runOnUiThread(() -> {
            getDraws().clear();
            getDraws().addAll(parsed);
            is_loaded = true;
            render();
        });
    }

    /**
     * Hides the overlay and redraws every row from the shared list.
     */
    private void render() {
        rl_loader.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Created lazily so the adapter and parseResult always work on the same list object.
     */
    public ArrayList<Draw> getDraws() {
        if (draws == null) draws = new ArrayList<>();
        return draws;
    }

    /**
     * On each return to the screen, tells HomeActivity to select tab 1 and show its menu.
     */
    @Override
    public void onResume() {
        super.onResume();
        HomeActivity.getInstance().tabIndex(1);
        HomeActivity.getInstance().showMenu();
    }
}
