/*
 * Shows the current user's past prizes in a RecyclerView, fetched from the winning_history
 * endpoint. loadHistory shows a loader and runs a blocking OkHttp call on a new thread.
 * parseResult turns each entry into a Winner with a status label and posts the new rows to the UI
 * thread, where render hides the loader and refreshes the adapter. Network, JSON or
 * server-reported failures go through onError, which swaps the spinner for a refresh button that
 * repeats the request. Because is_loaded and the list belong to the fragment, a recreated view
 * re-renders the cached rows instead of fetching them again.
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
import com.norralor.android.adapter.HistoryAdapter;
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

public class MyWinningHistoryFragment extends BaseFragment {
    final private static String TAG = MyWinningHistoryFragment.class.getSimpleName();

    RecyclerView rv_data;

    RelativeLayout rl_loader;
    RelativeLayout rl_empty;
    ImageButton ib_refresh;

    ProgressBar pb_progress;
    TextView tv_empty;

    /**
     * Created lazily by getHistory. Replies replace its contents in place rather than replacing
     * the list object.
     */
    ArrayList<Winner> history;
    HistoryAdapter adapter;

    /**
     * Set after the first successful reply. It survives view recreation because it is a field of
     * the fragment, not of the view.
     */
    boolean is_loaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_winning_history, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.ib_back).setOnClickListener(v -> getActivity().onBackPressed());

        TextView tv_play = view.findViewById(R.id.tv_play);

        rv_data = view.findViewById(R.id.rv_data);
        rl_loader = view.findViewById(R.id.rl_loader);
        rl_empty = view.findViewById(R.id.rl_empty);
        ib_refresh = view.findViewById(R.id.ib_refresh);
        pb_progress = view.findViewById(R.id.pb_progress);
        tv_empty = view.findViewById(R.id.tv_empty);

        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false);
        rv_data.setLayoutManager(layoutManager);

        // Built with the list that getHistory returns, which is still empty unless the view is
        // being recreated after a load.
        adapter = new HistoryAdapter(getHistory());
        // Stable ids let RecyclerView treat an item's id as unchanged across notifyDataSetChanged,
        // so it can reuse views item by item.
        adapter.setHasStableIds(true);

        rv_data.setAdapter(adapter);

        Font.loadSecondaryFont(tv_play, true);
        Font.loadSecondaryFont(tv_empty);

        ib_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadHistory();
            }
        });

        // load winning info
        if(is_loaded) {
            // Cached rows from an earlier view are shown without sending a new request.
            render();
        }
        else {
            loadHistory();
        }


    }

    /**
     * The request runs off the main thread because execute() blocks until the reply arrives; the
     * view changes it causes are posted back to the UI thread.
     */
    private void loadHistory() {
        // show loader
        rl_loader.setVisibility(View.VISIBLE);
        ib_refresh.setVisibility(View.GONE);
        pb_progress.setVisibility(View.VISIBLE);

        // request winning history
        String url = EndPoint.API_ENDPOINT + "winning_history";
        // Both headers go with every request; the client secret is read from preferences each time
        // loadHistory runs.
        Request request = new Request.Builder().url(url).
                addHeader("api_key", EndPoint.API_KEY)
                .addHeader("client_secret", Preference.getString(getContext(), EndPoint.CLIENT_SECRET_PREF_KEY, ""))
                .build();
        new Thread(() -> {
            try {
                Response response = MainApp.getHttpClient().newCall(request).execute();
                String responseText = response.body().string();
                Log.i(TAG, "Response: " + responseText);

                try {
                    // Malformed JSON or a missing field throws JSONException, which is reported as
                    // a server error rather than a network one.
                    parseResult(responseText);
                }catch (JSONException e) {
                    e.printStackTrace();
                    onError("Server error occurred!!! Try again later");
                }

            } catch (IOException e) {
                e.printStackTrace();
                // An IOException covers a failed or interrupted call and is reported with the
                // network message.
                this.runOnUiThread(() -> onError("Network error occurred!!! Check your connection and try again"));
            }
        }).start();
    }
    /**
     * Keeps the loader panel visible but swaps its spinner for the refresh button, so the user can
     * retry through loadHistory. It can be called from the request thread, which is why the view
     * changes are posted.
     */
    void onError(String message) {
        // show refresh button
        this.runOnUiThread(() -> {
            rl_loader.setVisibility(View.VISIBLE);
            ib_refresh.setVisibility(View.VISIBLE);
            pb_progress.setVisibility(View.GONE);
        });

        Toast(message);
    }

    /**
     * Runs on the request thread. A reply whose status is not success is expected to carry a
     * message field, which is shown through onError.
     */
    public void parseResult(String jsonResult) throws JSONException {
        JSONObject resp = new JSONObject(jsonResult);

        String status = resp.getString("status");

        if (status.equals("success")) {
            JSONArray winners = resp.getJSONArray("history");

            // Every Winner built below gets the current user as its owner.
            User user = User.getCurrentUser(this.getContext());
            ArrayList<Winner> rows = new ArrayList<>();

            for(int i = 0, size = winners.length(); i < size; i ++) {
                JSONObject source = winners.getJSONObject(i);

                int id = source.getInt("id");
                int amount = source.getInt("amount");
                source.getInt("is_winner");
                boolean isClaimed = source.getInt("is_claimed") == 1;
                boolean isRemitted = source.getInt("is_remitted") == 1;
                boolean isForfeited = source.getInt("is_forfeited") == 1;
                JSONObject draw = source.getJSONObject("draw");
                String date = draw.getString("date");
                // The flags are checked in a fixed order: remitted wins over forfeited, which wins
                // over claimed. So is_claimed 1 with is_remitted 1 reads Paid successfully, and
                // all three at 0 keeps this default.
                String statusStr = "Yet to be Claimed";
                if(isRemitted) {
                    statusStr = "Paid successfully";
                }
                else if(isForfeited) {
                    statusStr = "Not Claimed";
                }
                else if(isClaimed) {
                    statusStr = "Claimed, pending Payment";
                }

                Winner win = new Winner(id, user, amount, isClaimed);
                win.setDate(date);
                win.setStatus(statusStr);

                // add list
                rows.add(win);
            }

            // Views and the adapter's list may only be touched on the UI thread, so both are
            // posted there, and a new reply replaces the list whole.
            runOnUiThread(() -> {
                getHistory().clear();
                getHistory().addAll(rows);
                is_loaded = true;
                render();
            });
        }
        else {
            String message = resp.getString("message");
            onError(message);
        }
    }

    /**
     * Runs on the UI thread. It hides the loader and shows the empty panel when no rows came back.
     */
    private void render() {
        rl_loader.setVisibility(View.GONE);

        adapter.notifyDataSetChanged();

        if(getHistory().isEmpty()) {
            rl_empty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the list on first use, so callers never get null.
     */
    public ArrayList<Winner> getHistory() {
        if(history == null) history = new ArrayList<>();

        return history;
    }
}
