// Stand-in for OneSignal's subscription state (com.onesignal): an unchanging snapshot of whether
// the device is subscribed, with its player id and push token (both null when not subscribed).
package com.onesignal;

public class OSSubscriptionState {

    private final boolean subscribed;
    private final String userId;
    private final String pushToken;

    OSSubscriptionState(boolean subscribed, String userId, String pushToken) {
        this.subscribed = subscribed;
        this.userId = userId;
        this.pushToken = pushToken;
    }

    public boolean getSubscribed() {
        return subscribed;
    }

    public String getUserId() {
        return userId;
    }

    public String getPushToken() {
        return pushToken;
    }
}
