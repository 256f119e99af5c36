/*
 * Wraps the AudioManager so the playback service can request full audio focus on a stream and give
 * it back later.
 */
package com.telsafen.nehakakkar;

import android.media.AudioManager;

/**
 * The audio output that the playback service plays to: acquire() asks the system for the audio
 * focus on a stream, release() gives it back.
 */
class AudioSource {
    private final AudioManager audioManager;

    AudioSource(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    /** True when the focus on the stream (AudioManager.STREAM_*) is granted. */
    boolean acquire(int streamType) {
        // Asks for AUDIOFOCUS_GAIN with no focus listener, so later focus losses are not reported
        // to this class.
        return audioManager.requestAudioFocus(null, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void release() {
        // Gives up the focus that was requested with the null listener.
        audioManager.abandonAudioFocus(null);
    }
}
