// Stand-in for OneSignal's received-notification result (com.onesignal): the app only passes it
// through NotificationExtenderService, so it carries nothing here.
package com.onesignal;

public class OSNotificationReceivedResult {
}
