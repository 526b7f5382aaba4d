// Stand-in for OneSignal's notification payload (com.onesignal): only the custom data the app reads.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {

    public JSONObject additionalData;
}
