/*
 * Shows the screen that starts a watch session, with the number of videos per raffle read from
 * preferences, and on the play button fetches the campaign list from the server. loadCampaigns
 * builds the request on the calling thread and runs it with the shared OkHttp client on a new
 * background thread, then hands the body to parseResult. A network failure, a JSON failure or a
 * non-success status ends in onError, which hides the loader and shows a dialog. On success the
 * campaigns, as id and video URL pairs, go to WatchActivity.getInstance().StartCampaignPlayback
 * through runOnUiThread.
 */
package com.norralor.android.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.norralor.android.activity.WatchActivity;
import com.norralor.android.model.Campaign;
import com.norralor.android.util.Font;
import com.norralor.android.util.Preference;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchIntroFragment extends BaseFragment
{
    private static final String TAG = WatchIntroFragment.class.getSimpleName();
    ProgressBar pb_progress;
    /**
     * Loader overlay bound in onViewCreated, so loadCampaigns and onError need the view to exist;
     * in this class only onError hides it again.
     */
    RelativeLayout rl_loader;

    int ticket_id = 0;

    boolean is_loaded = false;

    @Nullable
    @Override
    public View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.layout_watch_start, container, false);
    }

    @Override
    public void onViewCreated (View view, @Nullable Bundle savedInstanceState)
    {
        // The back button finishes the whole activity instead of popping this fragment.
        view.findViewById(R.id.ib_back).setOnClickListener(v -> getActivity().finish());

        TextView tv_play = view.findViewById(R.id.tv_play);
        TextView tv_win_tonight = view.findViewById(R.id.tv_win_tonight);
        TextView tv_amount = view.findViewById(R.id.tv_amount);
        TextView tv_qualify = view.findViewById(R.id.tv_qualify);
        Button btn_play = view.findViewById(R.id.btn_play);

        Font.loadSecondaryFont(tv_play, true);
        Font.loadSecondaryFont(tv_win_tonight, true);
        Font.loadSecondaryFont(tv_amount, true);
        Font.loadSecondaryFont(tv_qualify);
        Font.loadSecondaryFont(btn_play, true);

        rl_loader = view.findViewById(R.id.rl_loader);

        btn_play.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                // Each tap issues a new request on its own thread.
                loadCampaigns();
            }
        });

        // Concatenating with "" turns the int into text, because setText(int) would look the
        // number up as a string resource id; it shows 0 when the preference has never been saved.
        tv_amount.setText("" + Preference.getInt(getContext(), "video_per_raffle", 0));
    }

    private void loadCampaigns ()
    {
        rl_loader.setVisibility(View.VISIBLE);

        // No body is set, so the request is a GET to API_ENDPOINT + "request_campaigns".
        String url = EndPoint.API_ENDPOINT + "request_campaigns";

        final Request request = new Request.Builder()
                .url(url)
                .addHeader("api_key", EndPoint.API_KEY)
                .addHeader("client_secret", Preference.getString(getContext(), EndPoint.CLIENT_SECRET_PREF_KEY, ""))
                .build();

        // OkHttp's execute() blocks and Android rejects network calls on the main thread, so the
        // call runs on a separate thread.
        new Thread(new Runnable()
        {
            @Override
            public void run ()
            {
                try
                {
                    // execute() waits for the response and string() reads the whole body; an
                    // IOException from either lands in the outer catch.
                    String res = MainApp.getHttpClient().newCall(request).execute().body().string();

                    Log.i(TAG, "Response: " + res);

                    try
                    {
                        // Malformed JSON or a missing key throws JSONException, which is reported
                        // as a server error.
                        parseResult(res);
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                        onError("Server error occurred!!! Try again later");
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run ()
                        {
                            onError("Network error occurred!!! Check your connection and try again");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Callable from any thread because the work is handed to runOnUiThread; the dialog's only
     * button just dismisses it.
     */
    void onError (final String message)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run ()
            {
                rl_loader.setVisibility(View.GONE);

                new AlertDialog.Builder(getActivity())
                        .setTitle("Error Occurred!!!")
                        .setMessage(message)
                        .setPositiveButton("Ok", null)
                        .show();
            }
        });
    }

    /**
     * Expects {"status", "message"} on failure or {"status":"success", "campaigns":[{"id":int,
     * "youtube_url":string}, ...]}; getString and getInt throw when a key is absent, so one
     * campaign without "id" aborts the whole list.
     */
    public void parseResult (String response) throws JSONException
    {
        JSONObject root = new JSONObject(response);

        String status = root.getString("status");

        if (!status.equals("success"))
        {
            onError(root.getString("message"));

            return;
        }

        JSONArray campaignList = root.getJSONArray("campaigns");

        final ArrayList<Campaign> campaigns = new ArrayList<>();

        // Server order is kept, so campaigns.get(0) is the first entry in the array; an empty
        // array yields an empty list that is still passed on.
        for (int x = 0; x < campaignList.length(); x++)
        {
            JSONObject campaignOBJ = campaignList.getJSONObject(x);

            String video_url = campaignOBJ.getString("youtube_url");
            int campaign_id = campaignOBJ.getInt("id");

            Campaign campaign = new Campaign(campaign_id, video_url);

            campaigns.add(campaign);
        }

        // campaigns is final so the lambda can capture it.
        runOnUiThread(() -> WatchActivity.getInstance().StartCampaignPlayback(campaigns));
    }

}
