// Stand-in for OneSignal's subscription observer (com.onesignal): told when a test's
// OneSignal.setSubscription changes the subscription.
package com.onesignal;

public interface OSSubscriptionObserver {

    void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges);
}
