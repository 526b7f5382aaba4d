/*
 * Receives OneSignal notifications and, when the payload's additional data sets show_on_launch,
 * saves its title, content and timestamp to preferences under the banner keys, along with a flag
 * set to true.
 */
package com.norralor.android.service;

import android.util.Log;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;
import com.norralor.android.MainApp;
import com.norralor.android.util.Preference;

public class NotificationHandler implements OneSignal.NotificationReceivedHandler {

    public static String TAG = "NotificationHandler";

    @Override
    public void notificationReceived(OSNotification notification) {

        // getString, getBoolean and getLong throw on a missing key, and null additional data
        // throws too; the catch only logs, so nothing is saved unless all four fields are read.
        try {
            Log.e(TAG, "Notification Received with data ");
            Log.e(TAG, notification.payload.additionalData.toString());
            String msgTitle = notification.payload.additionalData.getString("msg_title");
            String msgContent = notification.payload.additionalData.getString("msg_content");
            boolean showOnLaunch = notification.payload.additionalData.getBoolean("show_on_launch");
            long msgTimestamp = notification.payload.additionalData.getLong("msg_timestamp");

            if (showOnLaunch) {

                Preference.saveString(MainApp.getInstance(), "last_banner_title", msgTitle);
                Preference.saveString(MainApp.getInstance(), "last_banner_content", msgContent);
                // This class only ever sets the flag to true; it never resets it.
                Preference.saveBoolean(MainApp.getInstance(), "show_banner_message", true);
                Preference.saveLong(MainApp.getInstance(), "last_banner_timestamp", msgTimestamp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
