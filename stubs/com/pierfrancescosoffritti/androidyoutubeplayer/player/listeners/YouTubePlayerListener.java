// Stand-in for the YouTube player's event listener
// (com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners). Here only onReady and
// onStateChange are ever reported.
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;

public interface YouTubePlayerListener {

    void onReady();

    void onStateChange(PlayerConstants.PlayerState state);

    void onError(PlayerConstants.PlayerError error);

    void onVideoDuration(float duration);

    void onCurrentSecond(float second);
}
