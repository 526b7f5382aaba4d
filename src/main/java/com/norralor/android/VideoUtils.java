/*
 * Builds a UriSource for a video Uri on a new thread, so the caller never waits on it. The result
 * or the exception goes back through the callback interface, posted to the main looper.
 */
package com.norralor.android;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import net.protyposis.android.mediaplayer.MediaSource;
import net.protyposis.android.mediaplayer.UriSource;

public class VideoUtils {

    public interface MediaSourceAsyncCallbackHandler {
        void onMediaSourceLoaded(MediaSource mediaSource);

        void onException(Exception e);
    }

    /**
     * Makes the MediaSource on a worker thread and answers on the main thread.
     */
    public static void uriToMediaSourceAsync(Context context, Uri uri, MediaSourceAsyncCallbackHandler callbackHandler) {
        // The handler is bound to the main looper, so both callback methods run on the UI thread,
        // whichever thread does the posting.
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                MediaSource mediaSource = new UriSource(context, uri);
                handler.post(() -> callbackHandler.onMediaSourceLoaded(mediaSource));
            } catch (Exception e) {
                handler.post(() -> callbackHandler.onException(e));
            }
        }).start();
    }
}
