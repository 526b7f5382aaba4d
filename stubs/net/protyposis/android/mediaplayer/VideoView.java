// Stand-in for MediaPlayer-Extended's video view (net.protyposis.android.mediaplayer): a View
// usable in layout XML that holds its listeners. Nothing is shown or played: setVideoSource
// reports onPrepared; start() marks it playing and then reports onCompletion, after which it is
// no longer playing. Both reports are posted to the main thread. Seeking only moves the position
// (no seek reports); errors, info and buffering are never reported.
package net.protyposis.android.mediaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class VideoView extends View {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MediaPlayer mediaPlayer = new MediaPlayer();

    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnInfoListener onInfoListener;
    private MediaPlayer.OnSeekListener onSeekListener;
    private MediaPlayer.OnSeekCompleteListener onSeekCompleteListener;
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;

    private MediaSource source;
    private boolean playing;
    private int position;
    private float playbackSpeed = 1f;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnSeekListener(MediaPlayer.OnSeekListener listener) {
        onSeekListener = listener;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    /** Takes the source, stops anything "playing" and reports onPrepared (posted). */
    public void setVideoSource(MediaSource source) {
        this.source = source;
        playing = false;
        position = 0;
        if (source == null) {
            return;
        }
        mainHandler.post(() -> {
            if (this.source == source && onPreparedListener != null) {
                onPreparedListener.onPrepared(mediaPlayer);
            }
        });
    }

    /** With a source set: playing until the posted onCompletion, which comes at once. */
    public void start() {
        if (source == null || playing) {
            return;
        }
        playing = true;
        mainHandler.post(() -> {
            if (!playing) {
                return;
            }
            playing = false;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mediaPlayer);
            }
        });
    }

    public boolean isPlaying() {
        return playing;
    }

    public void seekTo(int msec) {
        position = Math.max(0, msec);
    }

    public void setPlaybackSpeed(float speed) {
        playbackSpeed = speed;
    }

    /** Nothing is loaded, so the duration is 0. */
    public int getDuration() {
        return 0;
    }

    public int getCurrentPosition() {
        return position;
    }
}
