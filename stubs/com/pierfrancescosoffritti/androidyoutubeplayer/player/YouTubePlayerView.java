// Stand-in for the YouTube player view (com.pierfrancescosoffritti.androidyoutubeplayer.player): a
// FrameLayout usable in layout XML and a lifecycle observer (it reacts to no lifecycle event here).
// It shows only the custom UI inflated into it; initialize hands over a fresh player, posted to
// the main thread.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.arch.lifecycle.LifecycleObserver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;

public class YouTubePlayerView extends FrameLayout implements LifecycleObserver {

    private View customPlayerUI;

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Inflates the layout into this view, replacing any custom UI inflated before, and returns it. */
    public View inflateCustomPlayerUI(int layoutId) {
        if (customPlayerUI != null) {
            removeView(customPlayerUI);
        }
        customPlayerUI = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        addView(customPlayerUI);
        return customPlayerUI;
    }

    /** Each call hands a new, ready player to the listener on the main thread. */
    public void initialize(YouTubePlayerInitListener initListener, boolean handleNetworkEvents) {
        new Handler(Looper.getMainLooper()).post(() -> {
            YouTubePlayer player = new YouTubePlayer();
            player.markReady();
            if (initListener != null) {
                initListener.onInitSuccess(player);
            }
        });
    }
}
