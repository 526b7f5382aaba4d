/*
 * Shows the end-of-session screen and, as soon as its view is created, asks the server for a
 * ticket for the watched campaigns and displays the ticket id it returns. campaign_ids reaches the
 * fragment through the arguments set by createInstance, is read in onCreate and is sent as a form
 * field in a POST. The call runs on a background thread and its body goes to parseResult. Failures
 * and non-success statuses go to onError, whose dialog offers Retry, which runs generateTicket
 * again, or Go Back. The done button refreshes the home screen through HomeActivity.getInstance()
 * and finishes the activity.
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
import com.norralor.android.activity.HomeActivity;
import com.norralor.android.util.Font;
import com.norralor.android.util.Preference;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchOutroFragment extends BaseFragment
{
    private static final String TAG = WatchOutroFragment.class.getSimpleName();
    ProgressBar pb_progress;
    /**
     * Loader overlay, shown at the start of each generateTicket and hidden on success or in
     * onError.
     */
    RelativeLayout rl_loader;

    /**
     * Kept as a field because parseResult sets its text after onViewCreated has returned.
     */
    TextView tv_ticket;

    int ticket_id = 0;

    boolean is_loaded = false;

    /**
     * Sent unchanged as the form value, in whatever format the caller passed to createInstance.
     */
    String campaign_ids;

    /**
     * campaign_ids goes in the fragment arguments, so a fragment re-created through the
     * no-argument constructor has it too.
     */
    public static WatchOutroFragment createInstance (String campaign_ids)
    {
        WatchOutroFragment outroFragment = new WatchOutroFragment();

        Bundle args = new Bundle();
        args.putString("campaign_ids", campaign_ids);
        outroFragment.setArguments(args);

        return outroFragment;
    }

    @Override
    public void onCreate (@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // onCreate runs before onViewCreated, so campaign_ids is set by the time generateTicket
        // builds the form body.
        campaign_ids = getArguments().getString("campaign_ids");
    }

    @Nullable
    @Override
    public View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.layout_watch_video_end, container, false);
    }

    @Override
    public void onViewCreated (View view, @Nullable Bundle savedInstanceState)
    {
        view.findViewById(R.id.ib_back).setOnClickListener(v -> getActivity().finish());

        TextView tv_play = view.findViewById(R.id.tv_play);
        TextView tv_awesome = view.findViewById(R.id.tv_awesome);
        TextView tv_qualify = view.findViewById(R.id.tv_qualify);
        tv_ticket = view.findViewById(R.id.tv_ticket);

        Button btn_done = view.findViewById(R.id.btn_done);

        Font.loadSecondaryFont(tv_play, true);
        Font.loadSecondaryFont(tv_awesome, true);

        Font.loadSecondaryFont(btn_done, true);

        Font.loadSecondaryFont(tv_ticket, true);

        Font.loadSecondaryFont(tv_qualify);

        rl_loader = view.findViewById(R.id.rl_loader);

        btn_done.setOnClickListener(v ->
        {
            // HomeActivity.getInstance() has to return a live activity here; refresh runs before
            // this activity finishes.
            HomeActivity.getInstance().refresh();

            getActivity().finish();
        });

        // Swallow clicks so the views below the loader can't be touched
        rl_loader.setOnClickListener(v ->
        {

        });

        // Generate Ticket ///////

        generateTicket();
    }


    /**
     * Runs from onViewCreated and from the error dialog's Retry, so each attempt rebuilds the
     * request with the current client secret and shows the loader again.
     */
    private void generateTicket ()
    {
        rl_loader.setVisibility(View.VISIBLE);

        String url = EndPoint.API_ENDPOINT + "generate_ticket";

        // A form-encoded body with the single field campaign_ids; passing it to post() makes the
        // request a POST.
        RequestBody reqBody = new FormBody.Builder()
                .add("campaign_ids", campaign_ids)
                .build();

        final Request request = new Request.Builder()
                .url(url)
                .addHeader("api_key", EndPoint.API_KEY)
                .addHeader("client_secret", Preference.getString(getContext(), EndPoint.CLIENT_SECRET_PREF_KEY, ""))
                .post(reqBody)
                .build();


        // The blocking execute() has to stay off the main thread.
        new Thread(() ->
        {
            try
            {
                String res = MainApp.getHttpClient().newCall(request).execute().body().string();

                Log.i(TAG, "Response: " + res);

                try
                {
                    parseResult(res);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    // onError hands its own work to runOnUiThread, so calling it straight from
                    // this thread is allowed.
                    onError("Server error occurred!!! Try again later");
                }
            } catch (IOException e)
            {
                e.printStackTrace();

                runOnUiThread(() -> onError("Network error occurred!!! Check your connection and try again"));
            }
        }).start();
    }

    /**
     * setCancelable(false) keeps back presses and outside taps from dismissing the dialog, so the
     * user must pick Retry, which repeats generateTicket, or Go Back, which calls the activity's
     * onBackPressed.
     */
    void onError (final String message)
    {
        runOnUiThread(() ->
        {
            rl_loader.setVisibility(View.GONE);

            new AlertDialog.Builder(getActivity())
                    .setTitle("Error Occurred!!!")
                    .setMessage(message)
                    .setNegativeButton("Go Back", (dialog, which) -> getActivity().onBackPressed()
                    )
                    .setPositiveButton("Retry", (dialog, which) -> generateTicket()
                    ).setCancelable(false)
                    .show();
        });
    }

    /**
     * Expects "status", plus "message" on failure or "ticket_id" on success; getString turns a
     * numeric id into its text, so 42 becomes "42".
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

        String ticket_id = root.getString("ticket_id");

        // The loader is hidden and tv_ticket filled in together on the runOnUiThread callback.
        runOnUiThread(() ->
        {
            rl_loader.setVisibility(View.GONE);

            tv_ticket.setText(ticket_id);
        });
    }
}
