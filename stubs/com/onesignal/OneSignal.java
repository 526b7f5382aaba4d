// Stand-in for the OneSignal push service (com.onesignal). Nothing reaches a server here: the
// device is never subscribed and no notification arrives unless a test calls setSubscription or
// receiveNotification. Both deliver synchronously on the caller's thread.
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class OneSignal {

    public enum OSInFocusDisplayOption {
        None,
        InAppAlert,
        Notification
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    /** Collects the init options; init() applies the handler and starts from a fresh state. */
    public static class Builder {

        private NotificationReceivedHandler notificationReceivedHandler;

        Builder() {
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            notificationReceivedHandler = handler;
            return this;
        }

        public void init() {
            synchronized (OneSignal.class) {
                receivedHandler = notificationReceivedHandler;
                subscriptionState = new OSSubscriptionState(false, null, null);
                observers.clear();
            }
        }
    }

    private static NotificationReceivedHandler receivedHandler;
    private static OSSubscriptionState subscriptionState = new OSSubscriptionState(false, null, null);
    private static final List<OSSubscriptionObserver> observers = new ArrayList<>();

    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static synchronized OSPermissionSubscriptionState getPermissionSubscriptionState() {
        return new OSPermissionSubscriptionState(subscriptionState);
    }

    public static synchronized void addSubscriptionObserver(OSSubscriptionObserver observer) {
        if (observer != null) {
            observers.add(observer);
        }
    }

    /**
     * Test-only: the device becomes subscribed with this player id and push token. Every observer
     * hears onOSSubscriptionChanged (from = the previous state, to = the new one), on the caller's
     * thread.
     */
    public static void setSubscription(String userId, String pushToken) {
        OSSubscriptionStateChanges changes;
        List<OSSubscriptionObserver> listeners;
        synchronized (OneSignal.class) {
            OSSubscriptionState from = subscriptionState;
            subscriptionState = new OSSubscriptionState(true, userId, pushToken);
            changes = new OSSubscriptionStateChanges(from, subscriptionState);
            listeners = new ArrayList<>(observers);
        }
        for (OSSubscriptionObserver observer : listeners) {
            observer.onOSSubscriptionChanged(changes);
        }
    }

    /**
     * Test-only: a notification arrives whose payload.additionalData is the given object; it goes
     * to the handler given at init (if any), on the caller's thread.
     */
    public static void receiveNotification(JSONObject additionalData) {
        NotificationReceivedHandler handler;
        synchronized (OneSignal.class) {
            handler = receivedHandler;
        }
        if (handler == null) {
            return;
        }
        OSNotification notification = new OSNotification();
        notification.payload = new OSNotificationPayload();
        notification.payload.additionalData = additionalData;
        handler.notificationReceived(notification);
    }
}
