/*
 * Hooks into OneSignal's notification extender and returns false, so OneSignal goes on to display
 * each notification itself.
 */
package com.norralor.android.service;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

public class NotificationService extends NotificationExtenderService {

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        return false;
    }
}
