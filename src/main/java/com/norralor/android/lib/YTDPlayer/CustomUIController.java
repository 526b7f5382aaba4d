/*
 * Keeps the YouTube player and the custom control view it is given, and passes that view to
 * initViews once, as the last construction step.
 */
package com.norralor.android.lib.YTDPlayer;

import android.view.View;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;

public class CustomUIController {

    private boolean playing = false;

    private final YouTubePlayer youTubePlayer;
    private final View playerUI;

    public CustomUIController(View customPlayerUi, final YouTubePlayer youTubePlayer) {


        this.playerUI = customPlayerUi;
        this.youTubePlayer = youTubePlayer;

        initViews(playerUI);
    }

    private void initViews(View playerUI) {

    }
}
