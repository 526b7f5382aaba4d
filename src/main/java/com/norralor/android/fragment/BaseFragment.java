package com.norralor.android.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.Toast;

/**
 * Base of every screen fragment: a back-press hook for the hosting activity, and UI helpers that
 * worker threads may call.
 */
public class BaseFragment extends Fragment {

    /**
     * Returning true lets the activity go back; false keeps it where it is.
     */
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Shows a short toast; callable from any thread.
     */
    public void Toast(String message) {
        runOnUiThread(() -> Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Runs the action on the UI thread, or not at all once the fragment has left its activity.
     */
    public void runOnUiThread(Runnable action) {
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(action);
    }
}
