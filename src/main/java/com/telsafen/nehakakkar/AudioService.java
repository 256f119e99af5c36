package com.telsafen.nehakakkar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service that the screens bind: plays the tracks of a playlist.
 */
public class AudioService extends Service {
    /** The player's state; travels by name(). */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
