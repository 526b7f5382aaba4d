/*
 * Loads the signed-in user's profile from the profile endpoint into an edit form, checks the
 * edited values, and posts them back to the same endpoint. Both network calls run on plain
 * background threads and get back to the main thread through runOnUiThread. While a call is in
 * flight, rl_loader covers the form. A successful load or save also stores the values as the
 * current User, and a successful save closes the screen. The state is picked from a spinner filled
 * from a bundled JSON asset, and the choice is copied into tv_state, which holds the value that is
 * validated and sent.
 */
package com.norralor.android.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfileActivity extends AppCompatActivity {
	private static final String TAG = UpdateProfileActivity.class.getSimpleName();

	RelativeLayout rl_loader;
	TextView tv_play;
	EditText et_name, et_email, et_username, et_phone;
	TextView tv_dob, tv_state;
	Spinner s_state;
	Button btn_save;

	ProgressBar pb_progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getSupportActionBar()!=null)getSupportActionBar().hide();
		setContentView(R.layout.activity_update_profile);

		rl_loader = findViewById(R.id.rl_loader);
		tv_play = findViewById(R.id.tv_play);
		et_name = findViewById(R.id.et_name);
		et_email = findViewById(R.id.et_email);
		et_username = findViewById(R.id.et_username);
		et_phone = findViewById(R.id.et_phone);
		tv_dob = findViewById(R.id.tv_dob);
		tv_state = findViewById(R.id.tv_state);
		btn_save = findViewById(R.id.btn_save);
		s_state = findViewById(R.id.s_state);

		// The empty listener makes the overlay take every tap, so the form can't be edited or
		// saved again while a request is running.
		rl_loader.setOnClickListener(v -> {});

		Font.loadSecondaryFont(tv_play, true);
		Font.loadSecondaryFont(btn_save, true);
		Font.loadSecondaryFont(et_name);
		Font.loadSecondaryFont(et_email);
		Font.loadSecondaryFont(et_username);
		Font.loadSecondaryFont(et_phone);
		Font.loadSecondaryFont(tv_dob);
		Font.loadSecondaryFont(tv_state);

		findViewById(R.id.ib_back).setOnClickListener(v->finish());

		tv_dob.setOnClickListener(v -> {
			//Show Date Picker
			String dob = tv_dob.getText().toString().trim();
			// Reads back the yyyy-mm-dd text the picker callback writes. Anything else leaves the
			// default of 1 January 1970. If one part fails to parse, the parts parsed before it
			// are kept.
			String[] dob_arr = dob.split("-");

			int d = 1, m = 1, y = 1970;
			if(dob_arr.length==3){
				try {
					m = Integer.parseInt(dob_arr[1]);
					d = Integer.parseInt(dob_arr[2]);
					y = Integer.parseInt(dob_arr[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The picker uses zero-based months, hence m-1 for the default date and monthOfYear+1
			// in the callback. Month and day are zero-padded, so year 1995, monthOfYear 2, day 7
			// becomes 1995-03-07.
			new SpinnerDatePickerDialogBuilder()
					.context(this)
					.callback((view, year, monthOfYear, dayOfMonth) -> {
						//set DOB
						String m_tmp = String.valueOf(monthOfYear+1);
						if((monthOfYear+1)<10) m_tmp = "0"+m_tmp;
						String d_tmp = String.valueOf(dayOfMonth);
						if(dayOfMonth<10) d_tmp = "0"+d_tmp;
						tv_dob.setText(year+"-"+m_tmp+"-"+d_tmp);
					})
					.showTitle(true)
					.defaultDate(y, m-1, d)
					.build()
					.show();
		});

		// The state is chosen through the spinner, whose selection listener copies the entry into
		// tv_state. The keyboard is hidden first, and the dropdown is opened 500 ms later.
		tv_state.setOnClickListener(v -> {
			Util.hideSoftKeyboard(this);
			new Handler().postDelayed(() -> {
				s_state.performClick();
			},500);
		});

		btn_save.setOnClickListener(v -> {
			String name = et_name.getText().toString().trim();
			String email = et_email.getText().toString().trim();
			String username = et_username.getText().toString().trim();
			String phone = et_phone.getText().toString().trim();
			String dob = tv_dob.getText().toString().trim();
			String state = tv_state.getText().toString().trim();

			// The checks stop at the first failure, each with its own dialog. The date of birth is
			// not part of this check and is tested last, after the username length, the email
			// format and the username pattern.
			if(name.isEmpty()||email.isEmpty()||username.isEmpty()||phone.isEmpty()||state.isEmpty()){
				new AlertDialog.Builder(UpdateProfileActivity.this)
						.setTitle(null).setMessage("All fields are required!")
						.setPositiveButton("OK", null)
						.show();
				return;
			}

			if(username.length()<4){
				new AlertDialog.Builder(UpdateProfileActivity.this)
						.setTitle(null)
						.setMessage("Username must be atleast 4 characters and can only contain a-z and _!")
						.setPositiveButton("OK", null)
						.show();
				return;
			}

			if(!Util.isValidEmail(email)){
				new AlertDialog.Builder(UpdateProfileActivity.this)
						.setTitle(null).setMessage("Email is invalid! Check and try again!")
						.setPositiveButton("OK", null)
						.show();
				return;
			}

			if(!Util.isValidUsername(username)){
				new AlertDialog.Builder(UpdateProfileActivity.this)
						.setTitle(null).setMessage("The username you entered is invalid. Make sure it contains only a-z,0-9 and _. It can only begin with either a-z or _!")
						.setPositiveButton("OK", null)
						.show();
				return;
			}

			if(dob.isEmpty()){
				new AlertDialog.Builder(UpdateProfileActivity.this)
						.setTitle(null).setMessage("Date of Birth is required!")
						.setPositiveButton("OK", null)
						.show();
				return;
			}

			// Reached only when every check passes, and the trimmed values are what gets sent.
			UpdateProfile(name, email, username, phone, dob, state);

		});

		//Initiate state spinner
		initializeSpinner();
		loadProfile();
	}

	/**
	 * Reads and parses the asset off the main thread, then builds the adapter on the main thread,
	 * since views can only be touched there. A read or parse failure is only logged and leaves the
	 * spinner with no entries.
	 */
	private void initializeSpinner() {
		new Thread(() -> {
			try {
				String stateJson = Util.readFromAssets(UpdateProfileActivity.this, "nigeria-states.json");
				JSONArray stateArray = new JSONArray(stateJson);
				final ArrayList<String> stateList = new ArrayList<>();
				for(int i=0;i<stateArray.length();i++) stateList.add(stateArray.getString(i));

				runOnUiThread(() -> {
					ArrayAdapter<String> adapter = new ArrayAdapter<>(
							UpdateProfileActivity.this, android.R.layout.simple_spinner_item, stateList);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					s_state.setAdapter(adapter);
					s_state.setSelected(false);
					s_state.setSelection(0, false);
					s_state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							Log.d(TAG, "State Selected : " + parent.getItemAtPosition(position).toString());
							String item = parent.getItemAtPosition(position).toString();
							// tv_state, not the spinner, holds the value that btn_save validates
							// and submits.
							tv_state.setText(item);
						}

						@Override
						public void onNothingSelected(AdapterView<?> adapterView) {
						}
					});

				});
			} catch (IOException | JSONException e) {
				e.printStackTrace();
			}
		}).start();
	}

	/**
	 * Sends an OkHttp GET, the builder's default, with the static api key and the stored client
	 * secret, which is empty if none is stored. It then hands the body to parseResponse on the
	 * worker thread. A transport failure and a reply that can't be parsed produce different
	 * messages in the retry dialog.
	 */
	private void loadProfile() {
		rl_loader.setVisibility(View.VISIBLE);

		String _url = EndPoint.API_ENDPOINT + "profile";
		Request http_request = new Request.Builder()
				.url(_url)
				.addHeader("api_key", EndPoint.API_KEY)
				.addHeader("client_secret", Preference.getString(this, EndPoint.CLIENT_SECRET_PREF_KEY, ""))
				.build();

		new Thread(() -> {
			try {
				Response response = MainApp.getHttpClient().newCall(http_request).execute();
				String res_body = response.body().string();
				Log.i(TAG, "Response: " + res_body);
				parseResponse(res_body);
			} catch (IOException | JSONException e) {
				e.printStackTrace();
				onLoadError((e instanceof IOException) ? "Unable to load Profile\nCheck your connection and try again" :
						"Server error occurred!!! Try again later");
			}
		}).start();
	}

	/**
	 * Runs on the worker thread. A non-success status shows the server's message, and a missing
	 * key throws JSONException back to loadProfile. The user is saved locally before the form is
	 * filled; the state is shown in the form but isn't part of the saved User.
	 */
	private void parseResponse(String res_body) throws JSONException {
		JSONObject res_obj = new JSONObject(res_body);
		String status = res_obj.getString("status");
		if(!status.equals("success")){
			onLoadError(res_obj.getString("message"));
			return;
		}
		JSONObject user_obj = res_obj.getJSONObject("user");
		String name = user_obj.getString("name");
		String username = user_obj.getString("username");
		String email = user_obj.getString("email");
		String phone = user_obj.getString("phone");
		String dob = user_obj.getString("dob");
		String state = user_obj.getString("state");

		User user = new User(name, email, username, phone, dob);
		User.saveCurrentUser(getApplicationContext(), user);

		runOnUiThread(() -> {
			et_name.setText(name);
			et_email.setText(email);
			et_username.setText(username);
			et_phone.setText(phone);
			tv_state.setText(state);
			// org.json's getString returns a JSON null as the text null. Keeping that out of the
			// field lets the picker and the required check treat the date as empty.
			if(!dob.equals("null"))tv_dob.setText(dob);

			rl_loader.setVisibility(View.GONE);
		});

	}

	/**
	 * Unlike onError, this dialog can't be dismissed by tapping outside, so the user must either
	 * retry the load or leave the screen.
	 */
	private void onLoadError(String message) {
		runOnUiThread(() -> {
			rl_loader.setVisibility(View.GONE);
			// Once the user has left, the window is going away and can't show a dialog.
			if (isFinishing()) return;

			new AlertDialog.Builder(UpdateProfileActivity.this)
					.setTitle("Error Occurred!!!").setMessage(message)
					.setPositiveButton("Retry", (dialog, which) -> loadProfile())
					.setNegativeButton("Back", (dialog, which) -> finish())
					.setCancelable(false).show();
		});
	}

	/**
	 * Posts the edited values as a form to the same profile path used for loading. A success
	 * status saves the User and closes the screen. A non-success status shows the server's
	 * message, a reply that can't be parsed shows a server error, and a transport failure shows a
	 * network error; each of these leaves the form open for another try.
	 */
	private void UpdateProfile(final String name, final String email, final String username,
	                           final String phone, final String dob, final String state) {
		rl_loader.setVisibility(View.VISIBLE);
		String _url = EndPoint.API_ENDPOINT + "profile";
		RequestBody form_body = new FormBody.Builder()
				.add("name", name)
				.add("username", username)
				.add("email", email)
				.add("phone", phone)
				.add("dob", dob)
				.add("state", state)
				.build();
		Request http_request = new Request.Builder()
				.url(_url)
				.addHeader("api_key", EndPoint.API_KEY)
				.addHeader("client_secret", Preference.getString(getApplicationContext(), EndPoint.CLIENT_SECRET_PREF_KEY, ""))
				.post(form_body).build();

		new Thread(() -> {
			try {
				Response response = MainApp.getHttpClient().newCall(http_request).execute();
				String res_body = response.body().string();
				Log.i(TAG, "Response: " + res_body);
				try {
					JSONObject json_obj = new JSONObject(res_body);

					String status = json_obj.getString("status");

					if (!status.equals("success")) {
						onError(json_obj.getString("message"));
						return;
					}

					User user = new User(name, email, username, phone, dob);
					User.saveCurrentUser(getApplicationContext(), user);
					runOnUiThread(() -> {
						Toast.makeText(UpdateProfileActivity.this,
								"Profile updated successfully....", Toast.LENGTH_SHORT).show();
						finish();
					});
				} catch (JSONException e) {
					e.printStackTrace();
					onError("Server error occurred!!! Try again later");
				}
			} catch (IOException e) {
				e.printStackTrace();
				UpdateProfileActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						onError("Network error occurred!!! Check your connection and try again");
					}
				});
			}
		}).start();
	}

	/**
	 * Error path for saving. It can be called from any thread because it switches to the main
	 * thread itself. It hides the overlay before anything else, so the form is usable again even
	 * when no dialog can be shown.
	 */
	void onError(String message) {
		runOnUiThread(() -> {
			rl_loader.setVisibility(View.GONE);
			// Once the user has left, the window is going away and can't show a dialog.
			if (isFinishing()) return;

			new AlertDialog.Builder(UpdateProfileActivity.this)
					.setTitle("Error Occurred!!!").setMessage(message)
					.setPositiveButton("OK", null).show();
		});
	}

}
