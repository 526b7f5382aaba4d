// Stand-in for OneSignal's notification (com.onesignal): only the payload the app reads.
package com.onesignal;

public class OSNotification {

    public OSNotificationPayload payload;
}
