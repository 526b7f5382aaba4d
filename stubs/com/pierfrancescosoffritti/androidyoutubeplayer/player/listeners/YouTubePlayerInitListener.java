// Stand-in for the YouTube player's init callback
// (com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners): receives the ready player.
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;

public interface YouTubePlayerInitListener {

    void onInitSuccess(YouTubePlayer youTubePlayer);
}
