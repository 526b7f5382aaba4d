// Stand-in for MediaPlayer-Extended's media source (net.protyposis.android.mediaplayer): a marker
// for what VideoView.setVideoSource accepts.
package net.protyposis.android.mediaplayer;

public interface MediaSource {
}
