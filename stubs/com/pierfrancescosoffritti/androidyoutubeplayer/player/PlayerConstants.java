// Stand-in for the YouTube player's constants (com.pierfrancescosoffritti.androidyoutubeplayer.player):
// the player states and errors reported to listeners.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

public class PlayerConstants {

    public enum PlayerState {
        UNKNOWN,
        UNSTARTED,
        ENDED,
        PLAYING,
        PAUSED,
        BUFFERING,
        VIDEO_CUED
    }

    public enum PlayerError {
        UNKNOWN,
        VIDEO_NOT_FOUND
    }

    private PlayerConstants() {
    }
}
