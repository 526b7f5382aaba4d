/*
 * Application subclass that records itself as a static instance on creation, starts OneSignal push
 * handling, and offers shared helpers for HTTP and image loading. onCreate must set the static
 * instance before getHttpClient is called, because the cache directory is found through it. The
 * HTTP client is built lazily on first use and then returned to later callers, so they share one
 * 15 MB disk cache. The image helpers delegate to the static picasso field and catch any
 * exception, printing it instead of passing it to the caller.
 */
package com.norralor.android;

import android.app.Application;
import android.widget.ImageView;

import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;
import com.norralor.android.service.NotificationHandler;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class MainApp extends Application {

    private static MainApp instance;
    static Picasso picasso;
    private static OkHttpClient client;

    private static final String TAG = "MainApp";

    /**
     * @return HTTP Client to be used in the app
     */
    public static OkHttpClient getHttpClient() {
        // Only the first call builds the client; later calls return the same instance, so its
        // timeouts and cache apply app-wide. The write timeout is longer than the connect and read
        // timeouts, which leaves time for slow uploads of request bodies.
        if (client == null) {
            File cacheDir = new File(getInstance().getCacheDir(), "okhttp-cache");
            Cache cache = new Cache(cacheDir, 15 * 1024 * 1024);  // 15 MB
            client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)   // Connect Timeout
                    .writeTimeout(120, TimeUnit.SECONDS) // Write Timeout
                    .readTimeout(30, TimeUnit.SECONDS) // Read Timeout
                    .cache(cache)
                    .build();
        }
        return client;
    }

    public static void loadImage(String url, ImageView imageView, int placeholderId) {
        loadImage(url, imageView, placeholderId, false);
    }

    /**
     * When withFade is false, noFade() is added, so the image replaces the placeholder without a
     * fade transition; true keeps Picasso's default fade.
     */
    public static void loadImage(String url, ImageView imageView, int placeholderId, boolean withFade) {
        try {
            if (withFade)
                picasso.load(url).placeholder(placeholderId).into(imageView);
            else
                picasso.load(url).placeholder(placeholderId).noFade().into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadImageThumbnail(File file, ImageView imageView, int placeholderId, boolean withFade) {
        try {
            if (withFade)
                picasso.load(file).placeholder(placeholderId).into(imageView);
            else
                picasso.load(file).placeholder(placeholderId).noFade().into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return Instance of MainApp in use
     */
    public static MainApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getInstance, and through it getHttpClient, work for any component
        // created after the application.
        instance = this;

        // OneSignal Initialization
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .setNotificationReceivedHandler(new NotificationHandler())
                .init();
    }
}
