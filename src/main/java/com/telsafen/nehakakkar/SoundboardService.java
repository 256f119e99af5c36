/*
 * An audio service for soundboard clips that maps intent actions onto the playback operations of
 * its AudioService base and reports media usage with music content. onStartCommand sends each
 * start command to an operation by its action string. play restarts a clip that is already playing
 * from the beginning, then hands off to the base. When the player is prepared, the state becomes
 * Playing, the notification shows the song title with a playing label, and playback starts. Most
 * base-class hooks are left empty here.
 */
package com.telsafen.nehakakkar;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    private static final String ACTION_PLAY = "com.telsafen.nehakakkar.soundboard.action.PLAY";
    private static final String ACTION_PAUSE = "com.telsafen.nehakakkar.soundboard.action.PAUSE";
    private static final String ACTION_SKIP = "com.telsafen.nehakakkar.soundboard.action.SKIP";
    private static final String ACTION_STOP = "com.telsafen.nehakakkar.soundboard.action.STOP";
    private static final String ACTION_REWIND = "com.telsafen.nehakakkar.soundboard.action.REWIND";

    @Override
    protected final void onStateReset() { }

    @Override
    protected final void onPaused() { }

    @Override
    protected final void onStopped() { }

    @Override
    protected final void onSourceSet(String url) { }

    @Override
    protected final void onTimeUpdate(String url, long timePercentage) { }

    @Override
    final int getAudioType() {
        return AudioAttributes.USAGE_MEDIA;
    }

    public IBinder onBind(Intent intent) {
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    final int getSourceType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    @Override
    final void ensureReady() {
        // acquire is tried only when not yet READY and a source exists; if it fails, loadState
        // stays unchanged so a later call retries.
        if (loadState != LoadState.READY && audioSource != null && audioSource.acquire(AudioManager.STREAM_MUSIC)) {
            loadState = LoadState.READY;
        }
    }

    @Override
    public final String getPlayAction() { return ACTION_PLAY; }

    @Override
    public final String getPauseAction() { return ACTION_PAUSE; }

    @Override
    public final String getStopAction() { return ACTION_STOP; }

    @Override
    public final String getSkipAction() { return ACTION_SKIP; }

    @Override
    public final String getRewindAction() { return ACTION_REWIND; }

    @Override
    protected final void onRewind() { }

    @Override
    final void play(Intent intent) {
        // Seeks to 0 only when the clip is already playing and the player reports SEEK_TO support,
        // so pressing play on a running clip starts it over. Otherwise the base play runs
        // unchanged.
        if (playbackState == PlaybackState.Playing && player != null && player.supports(PlaybackControl.Command.SEEK_TO)) {
            player.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);

        // For example, a title "Intro" and a playing string "Playing" give "Intro (Playing)".
        String message = getSongTitle()
            + " ("
            + getString(R.string.audio_notification_playing)
            + ")";

        setNotificationText(message);
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is skipped, and an action that matches no branch also falls through and
        // does nothing.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            } else if (ACTION_SKIP.equals(action)) {
                skip();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            } else if ("com.telsafen.nehakakkar.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.telsafen.nehakakkar.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.telsafen.nehakakkar.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service just to deliver a null intent.
        return START_NOT_STICKY;
    }
}
