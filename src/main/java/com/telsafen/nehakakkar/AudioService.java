/*
 * Plays playlist items through a MediaPlayer, driven by action intents in onStartCommand or by
 * direct calls from bound screens. load() drops any old player, builds a new one, marks the state
 * Preparing and prepares the track asynchronously. When preparation finishes, a wrapper sets
 * prepared and onPrepared either starts playback or parks the track as Paused, depending on
 * autoPlay. Completion advances the playlist and loads the next track, and an error stops
 * everything and broadcasts ERROR. setPlaybackState is the one place that mirrors the state into
 * the playlist and broadcasts it, and positionUpdater ticks once a second only while the state is
 * Playing.
 */
package com.telsafen.nehakakkar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The playback service the screens bind and start: plays the items of the playlist it holds with
 * a MediaPlayer, follows the playlist's repeat and shuffle modes, and tells the screens its state,
 * position, now-playing text, track changes and errors by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * These names travel in the STATE_CHANGED broadcast through name().
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /**
     * ensureReady sets READY once focus is granted, and stop() sets it back to NONE.
     */
    enum LoadState { NONE, LOADING, READY }

    private static final String ACTION_START = "com.telsafen.nehakakkar.audio.action.START";
    private static final String ACTION_PLAY = "com.telsafen.nehakakkar.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.telsafen.nehakakkar.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.telsafen.nehakakkar.audio.action.STOP";
    private static final String ACTION_SKIP = "com.telsafen.nehakakkar.audio.action.SKIP";
    private static final String ACTION_REWIND = "com.telsafen.nehakakkar.audio.action.REWIND";
    private static final String EXTRA_TRACK_INDEX = "com.telsafen.nehakakkar.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.telsafen.nehakakkar.extra.PLAYER_TYPE";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    private static final long POSITION_INTERVAL_MS = 1000L;

    /** Position in ms where the next track starts. */
    public int startIndex;
    LoadState loadState = LoadState.NONE;
    AudioSource audioSource;
    PlaybackControl player;
    PlaybackState playbackState = PlaybackState.Stopped;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer mediaPlayer;
    /**
     * True from the prepared callback until release(). Position, duration, seeking and
     * hasCurrentTrack read the player only while this is true.
     */
    private boolean prepared;
    /**
     * play, playUrl and playCurrentOrStop set this to true before loading; only setAutoPlay can
     * turn it off.
     */
    private boolean autoPlay = true;
    /**
     * Records whether the last pause was asked for by the user; playIfPaused resumes only when it
     * is false.
     */
    private boolean pausedByUser;
    /**
     * When this is null, the notification shows getSongTitle(); load() clears it for each new
     * track.
     */
    private String notificationText;
    private final Handler handler = new Handler();

    private final Runnable positionUpdater = new Runnable() {
        public void run() {
            // The chain reschedules itself only while Playing, so a pause or stop ends it without
            // another removal.
            if (playbackState == PlaybackState.Playing) {
                int position = getCurrentPosition();
                sendBroadcast(broadcast("POSITION_CHANGED")
                        .putExtra("com.telsafen.nehakakkar.extra.SEEK_POSITION", position));
                int duration = getDuration();
                if (currentItem != null && duration > 0)
                    onTimeUpdate(currentItem.uri, 100L * position / duration);
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioSource = new AudioSource((AudioManager) getSystemService(AUDIO_SERVICE));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored. An action that matches none of the getters, which subclasses
        // may override, does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action))
                play(intent);
            else if (getPauseAction().equals(action))
                pause(true);
            else if (getStopAction().equals(action))
                stop();
            else if (getSkipAction().equals(action))
                skip();
            else if (getRewindAction().equals(action))
                rewind();
        }
        // The system does not recreate the service after killing it until it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player and the audio focus before the service goes away.
        stop();
        super.onDestroy();
    }

    public String getPlayAction() { return ACTION_PLAY; }

    public String getPauseAction() { return ACTION_PAUSE; }

    public String getStopAction() { return ACTION_STOP; }

    public String getSkipAction() { return ACTION_SKIP; }

    public String getRewindAction() { return ACTION_REWIND; }

    /**
     * Empty hooks for subclasses. onStateReset runs as load() begins, onPaused after a pause,
     * onStopped at the end of stop(), onRewind before the playlist steps back, and onSourceSet
     * once the data source is set.
     */
    protected void onStateReset() { }

    protected void onPaused() { }

    protected void onStopped() { }

    protected void onRewind() { }

    protected void onSourceSet(String url) { }

    /**
     * timePercentage is the position as a whole percent of the duration, from 0 to 100.
     */
    protected void onTimeUpdate(String url, long timePercentage) { }

    /** The usage the player's audio is played for (AudioAttributes.USAGE_*). */
    int getAudioType() {
        return AudioAttributes.USAGE_MEDIA;
    }

    /** The kind of content the player plays (AudioAttributes.CONTENT_TYPE_*). */
    int getSourceType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    /** Takes the audio output for music once; a refusal leaves it to the next call. */
    void ensureReady() {
        // Focus is requested only while not READY. A refused request leaves the state unchanged,
        // so the next startPlayback asks again.
        if (loadState != LoadState.READY && audioSource != null
                && audioSource.acquire(AudioManager.STREAM_MUSIC))
            loadState = LoadState.READY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Adopts the playlist without starting it. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The playlist gets the current state so both agree from the start.
        if (playlist != null)
            playlist.playbackState = playbackState;
    }

    /** Whether a track being prepared starts once it is ready. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null && prepared;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Playing from the network rather than from an asset or a file. */
    public boolean isStreaming() {
        return isPlaying() && currentItem != null
                && (currentItem.type == AudioItem.TrackType.URL || currentItem.type.isLiveStream());
    }

    public int getCurrentPosition() {
        // Returns -1 until the track is prepared and after release.
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // player is set by load() together with the MediaPlayer, so it exists whenever prepared is
        // true.
        if (prepared)
            player.seekTo(ms);
    }

    /** The current item's title, or the "no track" text. */
    public String getNowPlayingText() {
        return currentItem == null ? getString(R.string.no_track) : getSongTitle();
    }

    /** The current item's title, or its uri when it has none. */
    String getSongTitle() {
        if (currentItem == null)
            return "";
        // An empty or null title falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Starts the track at TRACK_INDEX (else the playlist's current one), or resumes it when it is
     * the paused or playing one.
     */
    void play(Intent intent) {
        if (playlist == null)
            return;
        // With no TRACK_INDEX extra, the playlist's current index is used. An invalid one becomes
        // 0, so index 7 in a five-item playlist plays the first track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index))
            index = 0;
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        playlist.setCurrentIndex(index);
        autoPlay = true;
        // Compared by identity with the item that load() stored. If the same prepared track is
        // playing, nothing happens; if paused, it resumes; otherwise it is loaded afresh.
        if (prepared && item == currentItem && playbackState != PlaybackState.Stopped) {
            if (playbackState == PlaybackState.Paused)
                startPlayback();
        } else {
            load(item);
        }
    }

    /** Plays the URL in the intent's data, outside the playlist. */
    void playUrl(Intent intent) {
        // An intent without data is ignored. The item is loaded without touching the playlist, so
        // its completion goes through the same path as any track.
        if (intent.getDataString() == null)
            return;
        AudioItem item = new AudioItem();
        item.uri = intent.getDataString();
        item.type = AudioItem.TrackType.URL;
        autoPlay = true;
        load(item);
    }

    /** Pauses; a pause that the user did not ask for is undone by playIfPaused. */
    void pause(boolean byUser) {
        // Only a playing track can be paused, so a second pause call does nothing.
        if (playbackState != PlaybackState.Playing)
            return;
        mediaPlayer.pause();
        pausedByUser = byUser;
        handler.removeCallbacks(positionUpdater);
        // Removes the ongoing notification and leaves the foreground while paused.
        stopForeground(true);
        setPlaybackState(PlaybackState.Paused);
        onPaused();
    }

    void pauseIfPlaying() {
        pause(false);
    }

    void playIfPaused(Intent intent) {
        // Resumes only a pause that came from pauseIfPlaying. Without TRACK_INDEX, play() resumes
        // the playlist's current track.
        if (playbackState == PlaybackState.Paused && !pausedByUser)
            play(intent);
    }

    /** Moves to the next track of the playlist and plays it, or stops at the end. */
    void skip() {
        if (playlist == null)
            return;
        // The playlist decides the next index, and playCurrentOrStop stops when it has no current
        // item.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        playCurrentOrStop();
    }

    /** Moves to the previous track of the playlist and plays it. */
    void rewind() {
        if (playlist == null)
            return;
        onRewind();
        playlist.previous();
        playCurrentOrStop();
    }

    void stop() {
        // The order is: end the position ticks, release the player, forget the item, give back the
        // focus, drop the notification, then broadcast Stopped.
        handler.removeCallbacks(positionUpdater);
        release();
        currentItem = null;
        loadState = LoadState.NONE;
        if (audioSource != null)
            audioSource.release();
        stopForeground(true);
        setPlaybackState(PlaybackState.Stopped);
        // currentItem is already null here, so the broadcast carries the no_track text.
        sendNowPlayingText();
        onStopped();
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null)
            playlist.playbackState = state;
        // Every change is broadcast with the state's name and a player type of 0.
        sendBroadcast(broadcast("STATE_CHANGED")
                .putExtra("com.telsafen.nehakakkar.extra.STATE", state.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    /** Sets the text of the ongoing notification, shown while playing. */
    void setNotificationText(String text) {
        notificationText = text;
        // While not playing, the text is only stored, and the next showNotification uses it.
        if (playbackState == PlaybackState.Playing)
            showNotification();
    }

    private void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From API 26, a notification needs its channel to exist, so the channel is created before
        // each build.
        if (Build.VERSION.SDK_INT >= 26)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_playing), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(notificationText != null ? notificationText : getSongTitle())
                .setOngoing(true)
                .build();
        // Puts the service in the foreground with the ongoing notification; pause and stop take it
        // out again.
        startForeground(NOTIFICATION_ID, notification);
    }

    private void sendNowPlayingText() {
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.telsafen.nehakakkar.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    /** Starts or resumes the prepared player, with the notification. */
    void startPlayback() {
        // Asks for the audio focus before the player starts.
        ensureReady();
        mediaPlayer.start();
        // When onPrepared has already set Playing, this avoids a second STATE_CHANGED broadcast.
        if (playbackState != PlaybackState.Playing)
            setPlaybackState(PlaybackState.Playing);
        showNotification();
        // Removing the callback before posting keeps a single once-a-second chain, even when
        // startPlayback runs twice.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The seek happens before any start, so playback begins at startIndex.
        if (startIndex > 0)
            player.seekTo(startIndex);
        // With autoPlay off, the track stays prepared but Paused. A later play() for the same item
        // then resumes it through startPlayback without reloading.
        if (!autoPlay) {
            setPlaybackState(PlaybackState.Paused);
            return;
        }
        setPlaybackState(PlaybackState.Playing);
        // The text is the title followed by the audio_notification_playing string in parentheses.
        // It is set while the state is already Playing, so the notification shows at once.
        setNotificationText(getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Without a playlist, as after playUrl, a finished track simply stops.
        if (playlist == null) {
            stop();
            return;
        }
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        playCurrentOrStop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The uri is read before stop() clears currentItem, so the message can name it.
        String uri = currentItem != null ? currentItem.uri : "";
        stop();
        sendBroadcast(broadcast("ERROR").putExtra("com.telsafen.nehakakkar.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play, uri)));
        // Returning true tells the MediaPlayer the error was handled, so onCompletion is not
        // called as well.
        return true;
    }

    private void playCurrentOrStop() {
        // When the playlist has no current item, for example after its last track, playback stops.
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        autoPlay = true;
        load(item);
    }

    /** Prepares the item's data: an asset under the playlist folder, a file path or a URL. */
    private void load(AudioItem item) {
        handler.removeCallbacks(positionUpdater);
        // The old player is released first, so only one MediaPlayer exists at a time.
        release();
        currentItem = item;
        // Clearing the text makes the notification fall back to the new track's title.
        notificationText = null;
        onStateReset();
        mediaPlayer = new MediaPlayer();
        player = new PlaybackControl() {
            public boolean supports(Command command) {
                // Seeking is refused only for live streams, judged by currentItem at the time of
                // the call.
                return command != Command.SEEK_TO || !currentItem.type.isLiveStream();
            }

            public void seekTo(int ms) {
                mediaPlayer.seekTo(ms);
            }
        };
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(getAudioType()).setContentType(getSourceType()).build());
        // The wrapper sets prepared before calling onPrepared, so the seek and startPlayback
        // inside it see a ready player.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                AudioService.this.onPrepared(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Screens first get Preparing, then TRACK_CHANGED, then the new now-playing text, all
        // before the source is opened.
        setPlaybackState(PlaybackState.Preparing);
        sendBroadcast(broadcast("TRACK_CHANGED"));
        sendNowPlayingText();
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : "";
                // With folder "songs" and uri "a.mp3" the asset path is "songs/a.mp3"; a null or
                // empty folder uses the uri alone.
                String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor is closed once setDataSource has returned.
                fd.close();
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            onSourceSet(item.uri);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // A failure to open the source goes through onError, which stops playback and
            // broadcasts ERROR with the uri.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void release() {
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private Intent broadcast(String name) {
        // For example, "STATE_CHANGED" becomes the action
        // com.telsafen.nehakakkar.broadcast.STATE_CHANGED, with the default category.
        return new Intent("com.telsafen.nehakakkar.broadcast." + name)
                .addCategory(Intent.CATEGORY_DEFAULT);
    }
}
