package com.telsafen.nehakakkar;

import android.content.Context;

/**
 * The user's playback settings that the screens read when they start.
 */
public final class PodcastPreferences {

    /** The player the screens play with: the playback service is the only one. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
