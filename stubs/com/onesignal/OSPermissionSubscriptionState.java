// Stand-in for OneSignal's permission/subscription snapshot (com.onesignal): holds the
// subscription state at the time OneSignal.getPermissionSubscriptionState() was called.
package com.onesignal;

public class OSPermissionSubscriptionState {

    private final OSSubscriptionState subscriptionStatus;

    OSPermissionSubscriptionState(OSSubscriptionState subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
    }

    public OSSubscriptionState getSubscriptionStatus() {
        return subscriptionStatus;
    }
}
