// Stand-in for the YouTube player (com.pierfrancescosoffritti.androidyoutubeplayer.player). Nothing
// is shown or played: a listener added to a ready player hears onReady, and loadVideo or play
// report PLAYING and then ENDED at once. Every report is posted to the main thread.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.os.Handler;
import android.os.Looper;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class YouTubePlayer {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<YouTubePlayerListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean ready;

    YouTubePlayer() {
    }

    /** Called by YouTubePlayerView just before it hands the player over. */
    void markReady() {
        ready = true;
    }

    public boolean addListener(YouTubePlayerListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return false;
        }
        listeners.add(listener);
        if (ready) {
            mainHandler.post(() -> {
                if (listeners.contains(listener)) {
                    listener.onReady();
                }
            });
        }
        return true;
    }

    public void loadVideo(String videoId, float startSeconds) {
        playToEnd();
    }

    public void play() {
        playToEnd();
    }

    private void playToEnd() {
        mainHandler.post(() -> reportState(PlayerConstants.PlayerState.PLAYING));
        mainHandler.post(() -> reportState(PlayerConstants.PlayerState.ENDED));
    }

    private void reportState(PlayerConstants.PlayerState state) {
        for (YouTubePlayerListener listener : new ArrayList<>(listeners)) {
            listener.onStateChange(state);
        }
    }
}
