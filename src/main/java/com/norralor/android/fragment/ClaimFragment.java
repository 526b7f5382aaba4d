/*
 * Collects a winning user's bank payout details and claims a ticket through a chain of server
 * calls. On first view, loadPaymentInfo fetches payment_info; parseResult fills availableBanks
 * (bank name to code), saves the user and their saved bank fields to preferences, and then render
 * fills the form and the bank spinner. The claim button checks the fields, and
 * verifyAccountDetails posts query_bank and shows a confirmation dialog. Confirming runs
 * updateAndClaim, which posts payment_info, and on success claimTicket posts the ticket id. Each
 * request runs a blocking OkHttp call on a new thread and passes UI work back with runOnUiThread,
 * while rl_loader covers the form.
 */
package com.norralor.android.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.norralor.android.EndPoint;
import com.norralor.android.MainApp;
import com.norralor.android.R;
import com.norralor.android.activity.HomeActivity;
import com.norralor.android.model.User;
import com.norralor.android.util.Font;
import com.norralor.android.util.Preference;
import com.norralor.android.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClaimFragment extends BaseFragment {
    private static final String TAG = "ClaimFragment";
    /**
     * Overlay shown while a request is pending; render, onError, onLoadError and the result
     * dialogs hide it again.
     */
    RelativeLayout rl_loader;
    EditText et_acc_name, et_acc_no, et_bvn;
    TextView tv_bank;
    /**
     * Maps a bank's display name to its code. A LinkedHashMap keeps server order, so the spinner
     * lists banks in the order they came. It stays null until the first successful load.
     */
    LinkedHashMap<String, String> availableBanks;
    /**
     * Set only by createInstance and sent as the ticket_id form field in claimTicket.
     */
    int ticket_id = 0;
    Spinner s_bank;
    /**
     * Set to true once parseResult succeeds, so a view created again renders the cached banks and
     * preferences instead of fetching them again.
     */
    boolean is_loaded = false;
    ProgressBar pb_progress;

    public static ClaimFragment createInstance(int ticket_id) {
        ClaimFragment fragment = new ClaimFragment();
        fragment.ticket_id = ticket_id;
        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_claim, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Back goes through the activity's normal back handling, the same path as the Go Back
        // button in the load error dialog.
        view.findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        rl_loader = view.findViewById(R.id.rl_loader);
        TextView tv_play = view.findViewById(R.id.tv_play);
        TextView tv_intro = view.findViewById(R.id.tv_intro);
        tv_bank = view.findViewById(R.id.tv_bank);

        et_acc_name = view.findViewById(R.id.et_acc_name);
        et_acc_no = view.findViewById(R.id.et_acc_no);
        et_bvn = view.findViewById(R.id.et_bvn);
        s_bank = view.findViewById(R.id.s_bank);

        EditText et_password = view.findViewById(R.id.et_password);

        Button btn_claim = view.findViewById(R.id.btn_claim);

        // tv_bank is the bank field the user sees; tapping it opens the spinner, and the spinner's
        // selection listener writes the chosen name back into tv_bank.
        tv_bank.setOnClickListener(v -> s_bank.performClick());

        Font.loadSecondaryFont(tv_play, true);
        Font.loadSecondaryFont(tv_intro);
        Font.loadSecondaryFont(tv_bank);
        Font.loadSecondaryFont(et_acc_name);
        Font.loadSecondaryFont(et_acc_no);
        Font.loadSecondaryFont(et_bvn);
        Font.loadSecondaryFont(btn_claim, true);

        // The bank is read from tv_bank, not the spinner. The "Select bank!!!" placeholder set by
        // render is not empty, so it passes this check and is rejected later because it is not a
        // key in availableBanks. et_acc_name is not read, because the account name comes from
        // query_bank.
        btn_claim.setOnClickListener(v -> {
            String bank = tv_bank.getText().toString().trim();
            String acc_no = et_acc_no.getText().toString().trim();
            String bvn = et_bvn.getText().toString().trim();
            String password = et_password.getText().toString().trim();
            if (bank.isEmpty() || acc_no.isEmpty() || bvn.isEmpty() || password.isEmpty()) {
                onError("All fields are required!!!");
            } else {
                verifyAccountDetails(bank, acc_no, bvn, password);
            }

        });

        // Swallow clicks so the loader overlay blocks the form underneath
        rl_loader.setOnClickListener(v -> {

        });
        // Fills the form from cached data if a load already succeeded; otherwise the form waits
        // for the server.
        if (is_loaded)
            render();
        else
            loadPaymentInfo();
    }

    /**
     * Checks lengths only: the BVN must be 11 characters and the account number 10, so
     * "1234567890" passes while a 9-digit number is rejected. The bank must be a key of
     * availableBanks, which fails while banks are not loaded and for the placeholder text. Each
     * failure shows an error dialog and sends no request.
     */
    void verifyAccountDetails(String bank, String acc_no, String bvn, String password) {
        if (bvn.length() != 11) {
            onError("BVN must be 11 digits");
            return;
        }
        if (acc_no.length() != 10) {
            onError("Account Number must be 10 digits");
            return;
        }
        if (availableBanks == null || !availableBanks.containsKey(bank)) {
            onError("Invalid bank selected, choose from the available list of banks");
            return;
        }
        Util.hideSoftKeyboard(getActivity());
        // Gets the server code that matches the chosen display name; the containsKey check above
        // ensures it exists.
        String bank_code = availableBanks.get(bank);
        rl_loader.setVisibility(View.VISIBLE);
        // The BVN, account number and bank code go in the query string, and the password goes in
        // the form body.
        String url = EndPoint.API_ENDPOINT + "query_bank?bvn=" + bvn + "&acc_no=" + acc_no + "&bank_code=" + bank_code;

        RequestBody requestBody = new FormBody.Builder()
                .add("password", password)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("api_key", EndPoint.API_KEY)
                .addHeader("client_secret", Preference.getString(getContext(), EndPoint.CLIENT_SECRET_PREF_KEY, ""))
                .post(requestBody)
                .build();

        // execute() blocks until the response arrives, so the call runs on its own thread and
        // never on the UI thread.
        new Thread(() -> {
            Call call = MainApp.getHttpClient().newCall(request);

            try {
                Response response = call.execute();

                String responseString = response.body().string();
                Log.i(TAG, "Response: " + responseString);
                try {
                    JSONObject jsonObject = new JSONObject(responseString);

                    // The result depends on the JSON "status" field; a body that is not JSON, or
                    // has no status, ends in the generic server error below.
                    String status = jsonObject.getString("status");
                    if (status.equals("success")) {
                        // bvn_info and account_info are read before can_continue is acted on, so
                        // if either is missing a JSONException sends the flow to the server error,
                        // even when can_continue is false.
                        boolean canContinue = jsonObject.getBoolean("can_continue");

                        String bvnMessage = "BVN: " + bvn + "\nBVN Name: " + jsonObject.getJSONObject("bvn_info")
                                .getString("name") + "\n\n";

                        String acc_name = jsonObject.getJSONObject("account_info")
                                .getString("name");
                        String message = bvnMessage + "Bank: " + bank +
                                "\nAccount Name: " + acc_name +
                                "\nAccount Number: " + acc_no;

                        // A verified lookup that the server refuses shows the server's message and
                        // stops before any confirmation.
                        if (!canContinue) {
                            String error_message = jsonObject.getString("message");
                            runOnUiThread(() -> {
                                rl_loader.setVisibility(View.GONE);
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("Error Occurred!!!")
                                        .setMessage(error_message)
                                        .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss())
                                        .show();
                            });
                            return;
                        }

                        // The Confirm button runs updateAndClaim with the values checked here,
                        // including the account name the server returned, not anything typed in
                        // et_acc_name.
                        DialogInterface.OnClickListener listener =
                                (dialog, which) -> updateAndClaim(bank, bank_code, acc_name, acc_no, bvn, password);

                        runOnUiThread(() -> {
                            rl_loader.setVisibility(View.GONE);
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Confirm sending winnings to:")
                                    .setMessage(message)
                                    .setPositiveButton("Confirm", listener)
                                    .setCancelable(true)
                                    .show();
                        });

                    } else {
                        // onError posts its own work to the UI thread, so it can be called
                        // straight from this worker thread.
                        onError(jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onError("Server error occurred!!! Try again later");
                }
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> onError("Network error occurred!!! Check your connection and try again"));
            }
        }).start();
    }

    /**
     * Sends the confirmed bank details and password as a POST to the same payment_info path that
     * loadPaymentInfo reads with GET. Only a "success" status goes on to claimTicket, so a ticket
     * is never claimed before the details are accepted. Any other status, a parse failure or a
     * network failure shows an error and stops the chain.
     */
    private void updateAndClaim(String bank_name, String bank_code, String acc_name, String acc_no, String bvn, String password) {
        rl_loader.setVisibility(View.VISIBLE);
        String url = EndPoint.API_ENDPOINT + "payment_info";

        RequestBody requestBody = new FormBody.Builder()
                .add("acc_name", acc_name)
                .add("acc_no", acc_no)
                .add("bank_name", bank_name)
                .add("bank_code", bank_code)
                .add("bvn", bvn)
                .add("password", password)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("api_key", EndPoint.API_KEY)
                .addHeader("client_secret", Preference.getString(getContext(), EndPoint.CLIENT_SECRET_PREF_KEY, ""))
                .post(requestBody)
                .build();

        new Thread(() -> {
            Call call = MainApp.getHttpClient().newCall(request);

            try {
                Response response = call.execute();

                String responseString = response.body().string();
                Log.i(TAG, "Response: " + responseString);
                try {
                    JSONObject jsonObject = new JSONObject(responseString);

                    String status = jsonObject.getString("status");
                    if (status.equals("success")) {
                        claimTicket();
                    } else {
                        onError(jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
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
        }).start();
    }


    /**
     * Posts ticket_id to claim_ticket. The message is read before the status, so the success
     * dialog and the error dialog both show the server's text. A reply with no message falls to
     * the generic server error.
     */
    private void claimTicket() {
        rl_loader.setVisibility(View.VISIBLE);
        String url = EndPoint.API_ENDPOINT + "claim_ticket";

        RequestBody requestBody = new FormBody.Builder()
                .add("ticket_id", String.valueOf(ticket_id))
                .build();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("api_key", EndPoint.API_KEY)
                .addHeader("client_secret", Preference.getString(getContext(), EndPoint.CLIENT_SECRET_PREF_KEY, ""))
                .post(requestBody)
                .build();

        new Thread(new Runnable() {
            @Override
            public void run() {
                Call call = MainApp.getHttpClient().newCall(request);

                try {
                    Response response = call.execute();

                    String responseString = response.body().string();
                    Log.i(TAG, "Response: " + responseString);
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);

                        String message = jsonObject.getString("message");

                        String status = jsonObject.getString("status");
                        if (status.equals("success")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    rl_loader.setVisibility(View.GONE);
                                    // markClaimed is called only when ResultFragment.getInstance()
                                    // returns an instance.
                                    if (ResultFragment.getInstance() != null) {
                                        ResultFragment.getInstance().markClaimed();
                                    }
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("Awesome!!!")
                                            .setMessage(message)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Tapping Ok after a successful claim calls
                                                    // HomeActivity's goHomeNoTicket instead of just
                                                    // closing the dialog.
                                                    HomeActivity.getInstance().goHomeNoTicket();
                                                }
                                            })
                                            .show();
                                }
                            });
                        } else {
                            onError(message);
                        }
                    } catch (JSONException e) {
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
        }).start();
    }

    /**
     * Fetches the bank list and the user's saved details with a GET (no body). All failures go to
     * onLoadError, whose dialog offers Retry or Go Back, because without availableBanks no claim
     * can pass verifyAccountDetails.
     */
    private void loadPaymentInfo() {
        rl_loader.setVisibility(View.VISIBLE);
        String url = EndPoint.API_ENDPOINT + "payment_info";

        Request request = new Request.Builder()
                .url(url)
                .addHeader("api_key", EndPoint.API_KEY)
                .addHeader("client_secret", Preference.getString(getContext(), EndPoint.CLIENT_SECRET_PREF_KEY, ""))
                .build();

        new Thread(() -> {
            Call call = MainApp.getHttpClient().newCall(request);

            try {
                Response response = call.execute();

                String responseString = response.body().string();
                Log.i(TAG, "Response: " + responseString);
                try {
                    parseResult(responseString);
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                    onLoadError("Server error occurred!!! Try again later");
                }
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> onLoadError("Network error occurred!!! Check your connection and try again"));
            }
        }).start();
    }

    /**
     * Hides the loader and shows a dialog that only closes itself, so the user can correct the
     * form and try again.
     */
    void onError(String errorMessage) {
        runOnUiThread(() -> {
            rl_loader.setVisibility(View.GONE);
            new AlertDialog.Builder(getActivity())
                    .setTitle("Error Occurred!!!")
                    .setMessage(errorMessage)
                    .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss())
                    .show();
        });
    }

    /**
     * Retry calls loadPaymentInfo again, which shows the loader and repeats the whole fetch; Go
     * Back leaves the screen.
     */
    void onLoadError(String errorMessage) {
        runOnUiThread(() -> {
            rl_loader.setVisibility(View.GONE);
            new AlertDialog.Builder(getActivity())
                    .setTitle("Error Occurred!!!")
                    .setMessage(errorMessage)
                    .setNegativeButton("Go Back", (dialog, which) -> getActivity().onBackPressed())
                    .setPositiveButton("Retry", (dialog, which) -> {
                        loadPaymentInfo();
                    })
                    .show();
        });
    }

    /**
     * Runs on the loader's worker thread. A status other than "success" shows the server message
     * in the retry dialog. Otherwise the bank list is rebuilt and the user's details are saved.
     * Any field missing from the JSON throws JSONException to the caller.
     */
    public void parseResult(String result) throws JSONException {
        JSONObject jsonObject = new JSONObject(result);

        String status = jsonObject.getString("status");
        if (!status.equals("success")) {
            onLoadError(jsonObject.getString("message"));
            return;
        }

        JSONArray banks = jsonObject.getJSONArray("banks");

        if (availableBanks == null) {
            availableBanks = new LinkedHashMap<>(banks.length());
        }
        // The map is cleared before filling, so banks from an earlier load do not remain; if a
        // name appears twice, the later code wins.
        availableBanks.clear();

        for (int i = 0; i < banks.length(); i++) {
            JSONObject jBank = banks.getJSONObject(i);
            String name = jBank.getString("name");
            String code = jBank.getString("code");
            availableBanks.put(name, code);
        }

        jsonObject = jsonObject.getJSONObject("user");


        String name = jsonObject.getString("name");
        String username = jsonObject.getString("username");
        String email = jsonObject.getString("email");
        String phone = jsonObject.getString("phone");
        String dob = jsonObject.getString("dob");

        String bvn = jsonObject.getString("bvn");
        String bank_name = jsonObject.getString("bank_name");
        String acc_name = jsonObject.getString("acc_name");
        String acc_number = jsonObject.getString("acc_number");

        // For a JSON null, org.json's getString returns the text "null", so those values are
        // turned into empty strings and the form fields appear blank.
        bvn = bvn.equals("null") ? "" : bvn;
        bank_name = bank_name.equals("null") ? "" : bank_name;
        acc_name = acc_name.equals("null") ? "" : acc_name;
        acc_number = acc_number.equals("null") ? "" : acc_number;

        // Preferences hold the saved bank fields, and render reads them back from there, so the
        // form shows the same values after a reload with is_loaded set.
        Preference.saveString(getContext(), "bvn", bvn);
        Preference.saveString(getContext(), "bank_name", bank_name);
        Preference.saveString(getContext(), "acc_name", acc_name);
        Preference.saveString(getContext(), "acc_number", acc_number);
        User user = new User(name, email, username, phone, dob);

        User.saveCurrentUser(getContext(), user);
        // The flag is set before render is posted, so a view created again later renders without
        // another fetch.
        is_loaded = true;
        runOnUiThread(this::render);
    }

    /**
     * Needs availableBanks to be non-null, which is true after parseResult succeeds; every call to
     * it comes after that. The spinner lists the bank names in map order and starts at the first
     * one.
     */
    private void render() {
        String bvn = Preference.getString(getContext(), "bvn", "");
        String bank_name = Preference.getString(getContext(), "bank_name", "");
        String acc_name = Preference.getString(getContext(), "acc_name", "");
        String acc_number = Preference.getString(getContext(), "acc_number", "");

        ArrayList<String> keySet = new ArrayList<>();
        keySet.addAll(availableBanks.keySet());

        // String.join exists only from API 26, so the debug log runs only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Log.d(TAG, "Keyset being sent to adapter:" + String.join(", ", keySet));

        ArrayAdapter adapter = new ArrayAdapter
                (getContext(), android.R.layout.simple_spinner_item, keySet);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        s_bank.setAdapter(adapter);

        s_bank.setSelected(false);
        // The false argument selects the first bank without an animation.
        s_bank.setSelection(0, false);
        s_bank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "Bank Selected : " + parent.getItemAtPosition(position).toString());
                String bank = parent.getItemAtPosition(position).toString();
                tv_bank.setText(bank);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Toast("You need to select your bank!!!");
            }
        });

        // A saved bank is shown only if its name is in the current list; otherwise tv_bank shows
        // the placeholder, which the claim check rejects until a bank is chosen.
        if (availableBanks.containsKey(bank_name)) {
            Log.d(TAG, "Bank Name among available banks");
        } else {
            Log.d(TAG, "Bank Name not among available banks: " + bank_name);
            bank_name = "Select bank!!!";
        }

        et_acc_name.setText(acc_name);
        et_acc_no.setText(acc_number);
        tv_bank.setText(bank_name);
        et_bvn.setText(bvn);
        rl_loader.setVisibility(View.GONE);
    }

    /**
     * Calls HomeActivity's hideMenu on each resume, not only the first time the fragment opens.
     */
    @Override
    public void onResume() {
        super.onResume();
        HomeActivity.getInstance().hideMenu();
    }
}
