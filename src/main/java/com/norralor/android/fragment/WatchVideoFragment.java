/*
 * Plays one video of a campaign sequence full screen in landscape, either in an embedded YouTube
 * player or, for any other link, in a VideoView fed by a MediaSource that VideoUtils loads
 * asynchronously. createInstance stores the link, its place in the sequence, the call-to-action
 * label and whether the link looks like YouTube; onCreate reads them back, and onViewCreated
 * extracts the YouTube video id and binds the views. onResume enters landscape fullscreen and
 * starts the chosen player, and onPause returns to portrait and stops the progress polling. Both
 * players drive a countdown bar and a remaining-time label, and on completion the screen returns
 * to portrait.
 */
package com.norralor.android.fragment;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;
import com.norralor.android.R;
import com.norralor.android.VideoUtils;
import com.norralor.android.activity.WatchActivity;
import com.norralor.android.lib.YTDPlayer.CustomUIController;
import com.norralor.android.util.Font;
import com.norralor.android.util.Time;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import net.protyposis.android.mediaplayer.MediaPlayer;
import net.protyposis.android.mediaplayer.MediaSource;
import net.protyposis.android.mediaplayer.VideoView;

public class WatchVideoFragment extends BaseFragment
{
    private static final String TAG = WatchVideoFragment.class.getSimpleName();
    LinearLayout ll_titlebar;

    ProgressBar pb_progress, pb_vprogress;
    TextView tv_duration, tv_info;

    /**
     * Keeps onResume from setting the YouTube player up a second time for the same view.
     */
    boolean is_loaded = false;

    Button btn_play;

    /**
     * Label for btn_play, applied in onViewCreated and again in onVideoCompleted.
     */
    String cta;

    /**
     * Zero-based position in the sequence, shown one-based, so 0 reads "Playing Video 1".
     */
    int watch_index = 0;

    String video_link;

    /**
     * Decided from the link text alone; it picks the player in onResume and makes
     * updateSeekPosition return at once.
     */
    boolean is_youtube = false;
    /**
     * Only filled when is_youtube, and passed to loadVideo once the player is ready.
     */
    String videoId;

    private VideoView videoView;

    YouTubePlayerView ytd_view;

    RelativeLayout rl_loader;

    boolean is_buffering = false;
    /**
     * Playback position in ms at the previous poll, used to tell a stalled video from a moving
     * one; starts at 0.
     */
    long last_position = 0;

    /**
     * A no-argument Handler binds to the Looper of the thread that builds the fragment, and
     * timeUpdater runs there and touches views.
     */
    Handler handler = new Handler();

    // Kept across resumes, so a direct link's source is loaded once
    MediaSource mMediaSource;

    /**
     * The values go in the fragment arguments, so a fragment re-created through the no-argument
     * constructor has them too; onCreate reads them back.
     */
    public static WatchVideoFragment createInstance (int watch_index, String video_link, String cta)
    {
        WatchVideoFragment watchVideoFragment = new WatchVideoFragment();

        Bundle args = new Bundle();
        args.putString("video_link", video_link);
        args.putInt("watch_index", watch_index);
        args.putString("cta", cta);
        args.putBoolean("is_youtube", video_link.contains("youtube") || video_link.contains("youtu.be"));
        watchVideoFragment.setArguments(args);

        return watchVideoFragment;
    }

    @Override
    public void onCreate (@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        video_link = getArguments().getString("video_link");
        watch_index = getArguments().getInt("watch_index");
        cta = getArguments().getString("cta");
        is_youtube = getArguments().getBoolean("is_youtube");
    }

    @Nullable
    @Override
    public View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.layout_watch_video, container, false);
    }

    @Override
    public void onViewCreated (View view, @Nullable Bundle savedInstanceState)
    {
        view.findViewById(R.id.ib_back).setOnClickListener(v -> getActivity().finish());

        // The id is extracted before any view is bound, so an early return leaves ll_titlebar
        // null, which onResume and onPause check.
        if (is_youtube)
        {
            try
            {
                videoId = getVideoID();
            } catch (UnsupportedEncodingException e)
            {
                Toast("Failed to Start Playback!!!....");

                e.printStackTrace();

                getActivity().finish();

                return;
            }

            // null comes back when the link has no '?' or no "v" key, and "" comes back for
            // ".../watch?v=".
            if (videoId == null || videoId.isEmpty())
            {
                Toast("Failed to Start Playback!!!....");

                getActivity().finish();

                return;
            }
        }

        TextView tv_play = view.findViewById(R.id.tv_play);
        tv_info = view.findViewById(R.id.tv_info);
        btn_play = view.findViewById(R.id.btn_play);
        tv_duration = view.findViewById(R.id.tv_duration);
        pb_vprogress = view.findViewById(R.id.pb_vprogress);
        rl_loader = view.findViewById(R.id.rl_loader);
        ll_titlebar = view.findViewById(R.id.ll_titlebar);

        btn_play.setText(cta);

        // Every tap reports to WatchActivity.getInstance().postVideoCallback(), whether or not the
        // video has finished.
        btn_play.setOnClickListener(v -> WatchActivity.getInstance().postVideoCallback());

        videoView = view.findViewById(R.id.mpxvv);

        ytd_view = view.findViewById(R.id.ytd_view);
        // A new view holds a player that is not set up yet
        is_loaded = false;

        tv_play.setText("Playing Video " + (watch_index + 1));

        Font.loadSecondaryFont(tv_play, true);
        Font.loadSecondaryFont(btn_play, true);

        Font.loadSecondaryFont(tv_info);

        Font.loadSecondaryFont(tv_duration, true);

        // The countdown stays hidden until the first duration callback or poll makes it visible.
        tv_duration.setVisibility(View.GONE);
        pb_vprogress.setVisibility(View.GONE);
    }

    /**
     * Shows VideoView, hides the YouTube view and loads the source asynchronously, or reuses the
     * one loaded on an earlier resume. Playback starts when the source loads, and again in
     * onPrepared if it isn't already playing. Progress polling starts only from onPrepared.
     */
    private void initializePlayback ()
    {
        ytd_view.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);

        rl_loader.setVisibility(View.VISIBLE);


        MediaController mMediaController = new MediaController(getContext());

        // The listeners are set again on every resume; each setter replaces the previous listener,
        // so they don't pile up.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared (MediaPlayer mp)
            {
                rl_loader.setVisibility(View.GONE);

                mMediaController.setEnabled(true);

                // The first poll comes 500 ms after preparing, and each later one is posted 1000
                // ms on by updateSeekPosition itself.
                startProgressHandler();

                if (!videoView.isPlaying())
                {
                    videoView.start();
                }
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError (MediaPlayer mp, int what, int extra)
            {
                Toast.makeText(getContext(), "Error occurred during video playback, try again later", Toast.LENGTH_LONG).show();

                // The activity is finished after the toast, so a playback error is not retried
                // here.
                getActivity().finish();

                return true;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion (MediaPlayer mp)
            {
                onVideoCompleted();
            }
        });

        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener()
        {
            @Override
            public boolean onInfo (MediaPlayer mediaPlayer, int what, int extra)
            {
                // s only labels the log line; codes outside the four cases log an empty label, and
                // returning false leaves them unhandled.
                String s = "";
                switch (what)
                {
                    case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        s = "MEDIA_INFO_BUFFERING_START";

                        is_buffering = true;

                        break;
                    case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        s = "MEDIA_INFO_BUFFERING_END";

                        is_buffering = false;

                        break;
                    case android.media.MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                        s = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
                        break;
                    case android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        s = "MEDIA_INFO_VIDEO_RENDERING_START";

                        // The loader is hidden as soon as the first frame renders.
                        rl_loader.setVisibility(View.GONE);

                        break;
                }

                Log.d(TAG, "onInfo " + s);

                return false;
            }
        });

        // The seek, seek-complete and buffering callbacks only log.
        videoView.setOnSeekListener(new MediaPlayer.OnSeekListener()
        {
            @Override
            public void onSeek (MediaPlayer mp)
            {
                Log.d(TAG, "onSeek");
            }
        });

        videoView.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
        {
            @Override
            public void onSeekComplete (MediaPlayer mp)
            {
                Log.d(TAG, "onSeekComplete");
            }
        });

        videoView.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
        {
            @Override
            public void onBufferingUpdate (MediaPlayer mp, int percent)
            {
                Log.d(TAG, "onBufferingUpdate " + percent + "%");
            }
        });

        VideoUtils.MediaSourceAsyncCallbackHandler callbackHandler = new VideoUtils.MediaSourceAsyncCallbackHandler()
        {
            @Override
            public void onMediaSourceLoaded (MediaSource mediaSource)
            {
                // Kept so that a later resume reuses this source instead of loading it again.
                mMediaSource = mediaSource;

                videoView.setVideoSource(mMediaSource);
                // Every load, including a reuse on resume, restarts from 0 at normal speed, so
                // after a pause the video plays from the beginning.
                videoView.seekTo(0);
                videoView.setPlaybackSpeed(1f);
                videoView.start();
            }

            @Override
            public void onException (Exception e)
            {
                // A load failure is only logged here.
                Log.e(TAG, "error loading video", e);
            }
        };


        // mMediaSource is null on the first resume of this fragment instance.
        if (mMediaSource == null)
        {
            VideoUtils.uriToMediaSourceAsync(getContext(), Uri.parse(video_link), callbackHandler);
        } else
        {
            // reuse existing media source
            callbackHandler.onMediaSourceLoaded(mMediaSource);
        }
    }


    /**
     * Runs from the first resume of each view (is_loaded), and from Retry. The view is registered
     * as a lifecycle observer so that it follows the fragment's lifecycle.
     */
    private void initializeYoutubePlayback ()
    {
        // Set before initialization starts, so a later resume skips it even when the player
        // reports an error; Retry calls this method directly.
        is_loaded = true;

        getLifecycle().addObserver(ytd_view);

        // The custom UI is inflated before initialize so that CustomUIController can bind to it
        // once the player exists.
        View customPlayerUI = ytd_view.inflateCustomPlayerUI(R.layout.custom_player_ui);

        ytd_view.initialize(youTubePlayer ->
        {
            new CustomUIController(customPlayerUI, youTubePlayer);

            youTubePlayer.addListener(new AbstractYouTubePlayerListener()
            {
                @Override
                public void onReady ()
                {
                    Log.i(TAG, "Player Initialized successfully....");

                    // Starts the video at 0 seconds.
                    youTubePlayer.loadVideo(videoId, 0);
                }

                @Override
                public void onError (@NonNull PlayerConstants.PlayerError error)
                {
                    OnPlayError();
                }

                // duration and seconds belong to this listener and carry values between its
                // callbacks.
                float duration;

                @Override
                public void onVideoDuration (float _duration)
                {
                    duration = _duration;

                    // The bar shows the share of the video still left, so it starts full at 100.
                    pb_vprogress.setProgress(100);

                    tv_duration.setText(Time.secondsToDuration((long) _duration));

                    pb_vprogress.setVisibility(View.VISIBLE);
                    tv_duration.setVisibility(View.VISIBLE);
                }

                float seconds;

                @Override
                public void onCurrentSecond (float _seconds)
                {
                    seconds = _seconds;

                    float secondsLeft = duration - seconds;

                    // For example, a 200 s video at second 50 leaves 150 s, and (150 / 200) * 100
                    // gives 75.
                    int progress = (int) ((secondsLeft / duration) * 100);

                    pb_vprogress.setProgress(progress);

                    tv_duration.setText(Time.secondsToDuration((long) secondsLeft));
                }

                @Override
                public void onStateChange (@NonNull PlayerConstants.PlayerState state)
                {
                    // A cued video is played at once, an ended one runs the completion steps, and
                    // tv_info shows while the video is paused and hides while it plays.
                    if (state == PlayerConstants.PlayerState.VIDEO_CUED)
                    {
                        Log.i(TAG, "Player Cued....");

                        youTubePlayer.play();

                    } else if (state == PlayerConstants.PlayerState.ENDED)
                    {
                        Log.i(TAG, "Player Ended....");

                        onVideoCompleted();
                    } else if (state == PlayerConstants.PlayerState.PAUSED)
                    {
                        tv_info.setVisibility(View.VISIBLE);

                    } else if (state == PlayerConstants.PlayerState.PLAYING)
                    {
                        tv_info.setVisibility(View.GONE);
                    }

                }
            });
        }, true);
    }

    /**
     * Retry runs initializeYoutubePlayback again, which inflates the custom UI and initializes the
     * player anew; Exit finishes the activity.
     */
    private void OnPlayError ()
    {
        new AlertDialog.Builder(getActivity())
                .setTitle("Error Occurred!!!")
                .setMessage("Error occurred while starting playback... Check you internet and try again")
                .setNegativeButton("Exit", (dialog, which) -> getActivity().finish())
                .setPositiveButton("Retry", (dialog, which) -> initializeYoutubePlayback()).show();
    }

    /**
     * Returns the path of a short "youtu.be/abc" link, else the "v" query parameter, or null when
     * the link has no '?' or no "v" key. For example, ".../watch?v=abc&t=5" gives the query
     * "v=abc&t=5" and returns "abc".
     */
    String getVideoID () throws UnsupportedEncodingException
    {
        if (video_link.contains("youtu.be"))
        {
            return Uri.parse(video_link).getLastPathSegment();
        }

        // Only the text after the first '?' is parsed, so a '?' anywhere earlier in the link
        // decides the split.
        int index = video_link.indexOf("?");

        if (index < 0)
        {
            return null;
        }

        String queryString = video_link.substring(index + 1);

        System.out.println("Search URL: " + queryString);

        HashMap<String, String> query = initMap(queryString);

        return query.get("v");
    }

    /**
     * Splits on '&' and then on '='. Values are URL-decoded as UTF-8 but keys are not. A key with
     * no '=' or nothing after it gets "", and a later duplicate key replaces an earlier one.
     */
    public HashMap<String, String> initMap (String queryString) throws UnsupportedEncodingException
    {
        HashMap<String, String> map = new HashMap<>();
        String[] pairs = queryString.split("&");

        for (String pair : pairs)
        {
            // The -1 limit keeps trailing empty strings, so "v=" gives ["v", ""], and "a=b=c"
            // gives the value "b" because only keyValue[1] is read.
            String[] keyValue = pair.split("=", -1);
            String key = keyValue[0];
            String val = keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "";
            map.put(key, val);
        }

        return map;
    }

    /**
     * Landscape fullscreen is entered on every resume, and the player set up (the YouTube one once
     * a view, as it follows the lifecycle itself); onPause undoes the orientation and the
     * fullscreen flag and stops the polling, which the next onPrepared starts again.
     */
    @Override
    public void onResume ()
    {
        super.onResume();

        // When playback failed to start in onViewCreated, no views are bound and the activity is
        // finishing.
        if (ll_titlebar == null) return;

        // The orientation request can make the activity re-create this fragment, which is why
        // onCreate reads its state from the arguments.
        forceToLandscape();

        if (is_youtube)
        {
            if (!is_loaded) initializeYoutubePlayback();
        } else
        {
            initializePlayback();
        }
    }

    @Override
    public void onPause ()
    {
        super.onPause();

        // The same timeUpdater instance is posted every time, so this one call drops any pending
        // poll.
        handler.removeCallbacks(timeUpdater);

        // ll_titlebar is null when onViewCreated returned early, and forceToPortrait would fail on
        // it.
        if (ll_titlebar != null) forceToPortrait();
    }

    void forceToLandscape ()
    {
        // The title bar is hidden so the player takes the whole landscape screen.
        ll_titlebar.setVisibility(View.GONE);

        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    void forceToPortrait ()
    {
        ll_titlebar.setVisibility(View.VISIBLE);

        // FLAG_FULLSCREEN is cleared and FLAG_FORCE_NOT_FULLSCREEN is added so the status bar comes
        // back.
        getActivity().getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Reached from both players' completion paths; it leaves fullscreen, shows the call-to-action
     * label on an enabled button and hides the countdown.
     */
    void onVideoCompleted ()
    {
        forceToPortrait();

        btn_play.setText(cta);
        btn_play.setEnabled(true);

        pb_vprogress.setVisibility(View.GONE);
        tv_duration.setVisibility(View.GONE);
    }


    void startProgressHandler ()
    {
        handler.postDelayed(timeUpdater, 500);
    }

    /**
     * Stored as a field so that the instance onPause passes to removeCallbacks is the same one
     * that was posted.
     */
    Runnable timeUpdater = new Runnable()
    {

        @Override
        public void run ()
        {
            updateSeekPosition();
        }
    };

    private void updateSeekPosition ()
    {
        // Each early return skips the postDelayed at the end, so polling stops once the video is
        // not playing, as after completion, until the next onPrepared.
        if (is_youtube)
        {
            return;
        }

        if (videoView == null)
        {
            return;
        }

        if (!videoView.isPlaying())
        {
            return;
        }

        int total = videoView.getDuration();
        int progress = videoView.getCurrentPosition();

        Log.d(TAG, "Position: " + last_position + " --> " + progress);

        // Position barely moved since the last tick: treat it as stalled and show the loader
        if (progress - last_position < 500)
        {
            Log.d(TAG, "Video Position not changed");

            rl_loader.setVisibility(View.VISIBLE);
        } else
        {
            rl_loader.setVisibility(View.GONE);
        }

        last_position = progress;

        // Integer division gives whole seconds, so 125700 ms total and 30400 ms played become 125
        // and 30, leaving 95 s and a bar at (95 / 125) * 100 = 76.
        total = (total / 1000);
        progress = (progress / 1000);

        float secondsLeft = (total - progress);

        int _progress = (int) ((secondsLeft / total) * 100);

        pb_vprogress.setProgress(_progress);

        tv_duration.setText(Time.secondsToDuration((long) secondsLeft));

        pb_vprogress.setVisibility(View.VISIBLE);
        tv_duration.setVisibility(View.VISIBLE);

        // Schedules the next poll only when this tick got this far.
        handler.postDelayed(timeUpdater, 1000);

    }
}
