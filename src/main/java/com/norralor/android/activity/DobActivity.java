/*
 * Collects a date of birth and a state of residence and saves them to the backend profile. The
 * date comes from a spinner-style date picker and is written into tv_name as year-month-day. The
 * state list is loaded from a JSON asset on a background thread into s_state, and the chosen state
 * is copied into tv_state. The next button reads those two text views, and saveDate posts them
 * along with the stored user's other profile fields. parseResult then writes the date back to the
 * stored user and moves on to HowToActivity, while errors hide the progress views and show a
 * dialog.
 */
package com.norralor.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;
import com.norralor.android.EndPoint;
import com.norralor.android.MainApp;
import com.norralor.android.R;
import com.norralor.android.model.User;
import com.norralor.android.util.Font;
import com.norralor.android.util.Preference;
import com.norralor.android.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DobActivity extends AppCompatActivity {

    private static final String TAG = "DobActivity";
    TextView tv_state;
    Spinner s_state;
    View v_progress;
    ProgressBar pb_progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_birthday);

        Button btn_next = findViewById(R.id.btn_next);
        final TextView tv_name = findViewById(R.id.tv_name);
        tv_state = findViewById(R.id.tv_state);
        s_state = findViewById(R.id.s_state);
        v_progress = findViewById(R.id.v_progress);
        pb_progress = findViewById(R.id.pb_progress);

        tv_name.setOnClickListener(view -> {
            new SpinnerDatePickerDialogBuilder()
                    .context(this)
                    .callback((view1, year, monthOfYear, dayOfMonth) -> {
                        // The picker's month is zero-based, so one is added, and month and day get
                        // a leading zero when below 10: March 5, 1990 arrives as monthOfYear 2 and
                        // dayOfMonth 5 and becomes 1990-03-05.
                        String month = String.valueOf(monthOfYear + 1);
                        if ((monthOfYear + 1) < 10)
                            month = "0" + month;

                        String dayOfMonth_str = String.valueOf(dayOfMonth);
                        if (dayOfMonth < 10)
                            dayOfMonth_str = "0" + dayOfMonth;

                        tv_name.setText(year + "-" + month + "-" + dayOfMonth_str);
                    })
                    .showTitle(true)
                    .showDaySpinner(true)
                    .build()
                    .show();
        });

        // Tapping the state text opens the spinner's dropdown, so the spinner supplies the choice
        // while tv_state shows it and is what the next button reads.
        tv_state.setOnClickListener(view -> s_state.performClick());

        TextView tv_or = findViewById(R.id.tv_or);
        TextView tv_or2 = findViewById(R.id.tv_or2);

        Font.loadBoldFont(btn_next);
        Font.loadFont(tv_name);
        Font.loadFont(tv_state);
        Font.loadFont(tv_or, true);
        Font.loadFont(tv_or2, true);

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String date = tv_name.getText().toString().trim();
                String state = tv_state.getText().toString().trim();

                // Date is checked before state, so when both are empty only the date message
                // appears.
                if (date.isEmpty()) {
                    new AlertDialog.Builder(DobActivity.this)
                            .setTitle(null)
                            .setMessage("Date of Birth is required to continue!")
                            .setPositiveButton("OK", listener)
                            .show();
                } else if (state.isEmpty()) {
                    new AlertDialog.Builder(DobActivity.this)
                            .setTitle(null)
                            .setMessage("State of Residence is required to continue!")
                            .setPositiveButton("OK", listener)
                            .show();
                } else {
                    saveDate(date, state);
                }
            }
        });

        initializeSpinner();
    }

    /**
     * Reads and parses the asset off the UI thread, then attaches the adapter and listener on the
     * UI thread. If reading or parsing fails, the error is only printed, the spinner gets no
     * adapter, and no state can be chosen through it.
     */
    private void initializeSpinner() {
        new Thread(() -> {
            // Initialize the Spinner
            try {
                // Load the States
                String states_string = Util.readFromAssets(DobActivity.this, "nigeria-states.json");
                final JSONArray jarr_states = new JSONArray(states_string);

                final List<String> states = new ArrayList<>();
                // Each array element is read as a string, and the asset's order becomes the
                // dropdown order.
                for (int i = 0; i < jarr_states.length(); i++) {
                    String state = jarr_states.getString(i);
                    states.add(state);
                }

                // Now inflate the Spinner on the UI Thread
                runOnUiThread(() -> {
                    // Creating adapter for spinner
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(DobActivity.this, android.R.layout.simple_spinner_item, states);

                    // Drop down layout style - list view with radio button
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    // attaching data adapter to spinner
                    s_state.setAdapter(dataAdapter);

                    // Assigning some event to the Spinner
                    s_state.setSelected(false);
                    s_state.setSelection(0, false);
                    // Selecting a state copies its name into tv_state; the spinner's own selection
                    // is not read anywhere else.
                    s_state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                            Log.d(TAG, "State Selected : " + adapterView.getItemAtPosition(pos).toString());

                            // Get selected state
                            String stateSelected = adapterView.getItemAtPosition(pos).toString();

                            // Put the state selected in the Spinner TextView
                            tv_state.setText(stateSelected);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                            // Only informs the user; tv_state keeps whatever it already held.
                            Toast.makeText(DobActivity.this, R.string.you_need_to_select_your_state_of_residence, Toast.LENGTH_SHORT).show();
                        }
                    });
                });
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Shared by every alert in this activity; it only dismisses the dialog.
     */
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * Shows the progress views, then posts the profile with the name, username, email and phone
     * taken from the stored user plus the new dob and state, so those other fields are resent
     * unchanged. The request is authenticated with the api_key and the stored client secret and
     * runs on a new thread because execute blocks.
     */
    private void saveDate(final String date, final String state) {
        v_progress.setVisibility(View.VISIBLE);
        pb_progress.setVisibility(View.VISIBLE);

        User user = User.getCurrentUser(getApplicationContext());
        String url = EndPoint.API_ENDPOINT + "profile";

        FormBody body = new FormBody.Builder()
                .add("name", user.getName())
                .add("username", user.getUsername())
                .add("email", user.getEmail())
                .add("phone", user.getPhone())
                .add("dob", date)
                .add("state", state)
                .build();


        final Request request = new Request.Builder()
                .url(url)
                .addHeader("api_key", EndPoint.API_KEY)
                .addHeader("client_secret", Preference.getString(getApplicationContext(), EndPoint.CLIENT_SECRET_PREF_KEY, ""))
                .post(body)
                .build();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = MainApp.getHttpClient();
                    Call call = client.newCall(request);
                    Response response = call.execute();

                    String result = response.body().string();
                    Log.i(TAG, "Response: " + result);

                    try {
                        // Runs on the background thread; parseResult and onError post their own UI
                        // work to the UI thread.
                        parseResult(date, result);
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
     * Callable from any thread: hiding the progress views and showing the dialog happen on the UI
     * thread.
     */
    void onError(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                v_progress.setVisibility(View.GONE);
                pb_progress.setVisibility(View.GONE);

                new AlertDialog.Builder(DobActivity.this)
                        .setTitle("Error Occurred!!!")
                        .setMessage(errorMessage)
                        .setPositiveButton("OK", listener)
                        .show();
            }
        });

    }

    /**
     * A status other than success, or a missing key that throws JSONException, stops here before
     * the stored user is touched.
     */
    public void parseResult(final String date, String response) throws JSONException {
        JSONObject jobj_result = new JSONObject(response);
        if (!jobj_result.getString("status").equals("success")) {
            onError(jobj_result.getString("message"));
            return;
        }

        // Update get current user
        User user = User.getCurrentUser(getApplicationContext());
        // Only the date is written to the stored user; the state is sent to the server but not
        // kept locally here.
        user.setDob(date);
        User.saveCurrentUser(getApplicationContext(), user);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Finishing after starting HowToActivity removes this screen from the back stack,
                // and the progress views are never hidden on this path.
                startActivity(new Intent(DobActivity.this, HowToActivity.class));
                finish();
            }
        });
    }
}
