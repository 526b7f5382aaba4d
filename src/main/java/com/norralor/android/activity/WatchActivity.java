/*
 * Hosts a sequence of full-screen fragments that play a set number of campaign videos and then
 * show an outro with the ids that were watched. An intro fragment comes first.
 * StartCampaignPlayback then takes the campaign list, and each postVideoCallback advances to the
 * next video until watch_count videos have been shown. The progress, the collected ids and the
 * campaign list are written to the saved-instance bundle and read back on re-creation. The window
 * is marked secure, which keeps its content out of screenshots and off non-secure displays.
 */
package com.norralor.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.norralor.android.R;
import com.norralor.android.fragment.BaseFragment;
import com.norralor.android.fragment.WatchIntroFragment;
import com.norralor.android.fragment.WatchOutroFragment;
import com.norralor.android.fragment.WatchVideoFragment;
import com.norralor.android.model.Campaign;
import com.norralor.android.util.Preference;
import com.norralor.android.util.Util;

import java.util.ArrayList;

public class WatchActivity extends AppCompatActivity{
	/**
	 * Set in onCreate and returned by getInstance, so it holds the most recently created activity.
	 */
	private static WatchActivity instance;
	private BaseFragment currentFragment;

	//indicating user progress
	int watch_index, watch_count;
	/**
	 * Ids of the campaigns shown so far, each followed by a comma, such as 12,15,20, after three
	 * videos. The string is passed to the outro.
	 */
	String campaign_ids = "";

	ArrayList<Campaign> campaigns;

	public static WatchActivity getInstance(){
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
		if(getSupportActionBar()!=null)getSupportActionBar().hide();
		setContentView(R.layout.layout_base);

		initActivity(savedInstanceState);
	}

	private void initActivity(Bundle savedInstanceState){
		findViewById(R.id.ll_nav_bar).setVisibility(View.GONE);
		findViewById(R.id.v_divider).setVisibility(View.GONE);

		// Number of videos in a sequence. With no value stored the sequence can't run, so the
		// screen closes.
		watch_count = Preference.getInt(this, "video_per_raffle", 0);
		if(watch_count==0){
			//show error and exit...
			Toast.makeText(instance, "Error occurred!!! Pls try again later", Toast.LENGTH_SHORT).show();
			finish(); return;
		}

		// A re-created activity gets its fragments back from the fragment manager, and its
		// progress from the saved state.
		if(savedInstanceState!=null){
			watch_index = savedInstanceState.getInt("watch_index");
			campaign_ids = savedInstanceState.getString("campaign_ids");
			// Ids and links are saved as parallel lists and paired again by position.
			ArrayList<Integer> ids = savedInstanceState.getIntegerArrayList("campaign_id_list");
			ArrayList<String> links = savedInstanceState.getStringArrayList("campaign_links");
			if(ids!=null){
				campaigns = new ArrayList<>();
				for(int i=0;i<ids.size();i++) campaigns.add(new Campaign(ids.get(i), links.get(i)));
			}
			return;
		}

		gotoFragment(new WatchIntroFragment(), true);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("watch_index", watch_index);
		outState.putString("campaign_ids", campaign_ids);
		if(campaigns==null) return;
		ArrayList<Integer> ids = new ArrayList<>();
		ArrayList<String> links = new ArrayList<>();
		for(Campaign campaign : campaigns){
			ids.add(campaign.getId());
			links.add(campaign.getVideoLink());
		}
		outState.putIntegerArrayList("campaign_id_list", ids);
		outState.putStringArrayList("campaign_links", links);
	}

	public void gotoFragment(Fragment f, boolean addToBackStack) {
		Util.hideSoftKeyboard(this);
		try{
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if(addToBackStack) transaction
					.replace(R.id.fragment_container,f)
					.addToBackStack(null);
			else transaction.replace(R.id.fragment_container, f);
			// Campaigns may land while the user is away, after the state is saved; a plain commit
			// would throw there and the sequence would never start.
			transaction.commitAllowingStateLoss();
			// f must be a BaseFragment. Otherwise the cast throws after the commit and
			// currentFragment keeps its old value.
			currentFragment = (BaseFragment) f;

		}catch(Exception e){e.printStackTrace();}
	}

	public void StartCampaignPlayback(ArrayList<Campaign> campaigns){
		this.campaigns = campaigns;
		// Starts at -1 because postVideoCallback increments before use, so the first video shown
		// is index 0.
		watch_index = -1;
		postVideoCallback();
	}

	/**
	 * With watch_count 3, the first three calls show indices 0, 1 and 2, the last with a Generate
	 * Ticket button, and the fourth call, at index 3, goes to the outro. If the list runs out
	 * before watch_count is reached, the screen closes with an error instead.
	 */
	public void postVideoCallback(){
		watch_index++;
		if(watch_index>=watch_count){
			gotoFragment(WatchOutroFragment.createInstance(campaign_ids), true);
			return;
		}
		if(watch_index>=campaigns.size()){
			Toast.makeText(instance, "Error Occurred while Starting playback!!!...", Toast.LENGTH_SHORT).show();
			finish(); return;
		}
		campaign_ids += campaigns.get(watch_index).getId()+",";
		String buttonText = ((watch_index+1)==watch_count) ? "Generate Ticket" : "Watch Next Video";
		gotoFragment(WatchVideoFragment.createInstance(watch_index, campaigns.get(watch_index).getVideoLink(), buttonText), true);
	}

}
