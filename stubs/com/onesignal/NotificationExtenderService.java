// Stand-in for OneSignal's notification extender (com.onesignal): an abstract Service the app
// subclasses. Nothing starts it or calls onNotificationProcessing here.
package com.onesignal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class NotificationExtenderService extends Service {

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
