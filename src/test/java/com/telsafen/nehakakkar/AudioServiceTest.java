/*
 * Runs the playback service and the soundboard service under Robolectric by handing them start
 * intents the way the screens do. bound creates the service, gets it back through its binder and
 * sets the playlist, which must happen before any command. send delivers one command and then
 * idles the main looper, so posted work such as preparation and broadcasts has run before the
 * asserts. Broadcasts are read back from the shadow application's record. Every clip reports 2000
 * ms, and the static player state is cleared after each test.
 */
package com.telsafen.nehakakkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The playback service and the soundboard service on their own intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Command actions are one of these prefixes plus a verb such as PLAY or SKIP, so the two
     * services answer different intents.
     */
    static final String AUDIO = "com.telsafen.nehakakkar.audio.action.";
    static final String SOUNDBOARD = "com.telsafen.nehakakkar.soundboard.action.";

    /**
     * The application whose shadow records every broadcast that states() and last() read.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void everyClipLastsTwoSeconds() {
        // Every data source reports a 2000 ms duration and no preparation delay, so a play
        // prepares at once, getDuration is 2000, and idling 2100 ms runs past a clip's end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After
    public void reset() {
        // Without this, the info provider and the exceptions added with addException would carry
        // over into the next test.
        ShadowMediaPlayer.resetStaticState();
    }

    /**
     * Three ASSET tracks titled One, Two and Three with empty descriptions, whose files follow the
     * NAME_n.wav pattern.
     */
    static Playlist threeClips() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("clips", "Clips");
        return builder.addTracks(new String[] {"Audio215655_1.wav", "Audio215655_2.wav", "Audio215655_3.wav"},
                new String[] {"One", "Two", "Three"}, new String[] {"", "", ""},
                new String[] {"ASSET", "ASSET", "ASSET"}).build();
    }

    /** Starts the service as the screens do: bound, handed the playlist, then sent commands. */
    static <T extends AudioService> T bound(Class<T> type, Playlist playlist) {
        // Only onCreate runs here; the service is never started through the controller, so each
        // command arrives through send.
        T service = Robolectric.buildService(type).create().get();
        // The cast to AudioService lets a SoundboardService be set up the same way, since
        // setPlaylist is called on the base type.
        AudioService bound = (AudioService) ((ServiceBinder) service.onBind(new Intent())).serviceReference.get();
        bound.setPlaylist(playlist);
        return service;
    }

    static void send(Service service, String action, int trackIndex) {
        Intent intent = new Intent(action);
        // A negative index leaves the extra out; the tests pass -1 for commands that take no
        // track.
        if (trackIndex >= 0)
            intent.putExtra("com.telsafen.nehakakkar.extra.TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The STATE extras of the STATE_CHANGED broadcasts sent so far. */
    List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ("com.telsafen.nehakakkar.broadcast.STATE_CHANGED".equals(intent.getAction()))
                states.add(intent.getStringExtra("com.telsafen.nehakakkar.extra.STATE"));
        // The broadcasts stay in the order they were sent, which is why a list such as Preparing
        // then Playing can be compared.
        return states;
    }

    /**
     * Returns the latest broadcast with that suffix, or null; callers dereference it at once, so a
     * missing broadcast ends the test with an exception.
     */
    Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (("com.telsafen.nehakakkar.broadcast." + broadcast).equals(intent.getAction()))
                found = intent;
        return found;
    }

    @Test
    public void playsPausesSkipsRewindsSeeksAndStops() {
        Playlist playlist = threeClips();
        AudioService service = bound(AudioService.class, playlist);
        // Index 1 picks the second track, so "Two" is now playing.
        send(service, AUDIO + "PLAY", 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Two", service.getNowPlayingText());
        assertEquals("Two", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.telsafen.nehakakkar.extra.NOW_PLAYING_TEXT"));
        assertEquals(List.of("Preparing", "Playing"), states());
        // The playlist object carries the playback state as well, not just the service.
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(2000, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Advancing 1000 ms into the 2000 ms clip produces a position broadcast of exactly 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1000, last("POSITION_CHANGED").getIntExtra("com.telsafen.nehakakkar.extra.SEEK_POSITION", -1));
        service.seekTo(800);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(800, service.getCurrentPosition());

        send(service, AUDIO + "PAUSE", -1);
        assertTrue(service.isPaused());
        // Pausing leaves the foreground state.
        assertTrue(shadowOf(service).isForegroundStopped());
        // PLAY on the paused track resumes it rather than restarting it, so the position is still
        // the 800 set by the seek.
        send(service, AUDIO + "PLAY", 1);
        assertTrue(service.isPlaying());
        assertEquals(800, service.getCurrentPosition());

        // From Two, SKIP goes to Three; the two REWINDs then step back through Two to One, leaving
        // the playlist at index 0.
        send(service, AUDIO + "SKIP", -1);
        assertEquals("Three", service.getCurrentItem().title);
        send(service, AUDIO + "REWIND", -1);
        send(service, AUDIO + "REWIND", -1);
        assertEquals("One", service.getCurrentItem().title);
        assertEquals(0, playlist.getCurrentIndex());

        send(service, AUDIO + "STOP", -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        // With no track, the now-playing text falls back to the no_track string.
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void aTrackThatEndsMovesOnByTheRepeatMode() {
        Playlist playlist = threeClips();
        AudioService service = bound(AudioService.class, playlist);
        // With ONE_TRACK, playing past the 2000 ms end of Three starts Three again instead of
        // moving on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service, AUDIO + "PLAY", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("Three", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // With ALL_TRACKS, the end of the last track wraps to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("One", service.getCurrentItem().title);

        // With OFF, the end of the last track stops playback and clears the current item.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service, AUDIO + "PLAY", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReportedAndStops() throws Exception {
        // Two tracks that cannot be opened: an asset that does not exist, and a URL on the
        // loopback address.
        AudioService service = bound(AudioService.class, new Playlist.PlaylistBuilder("bad", "Bad").addTracks(
                new String[] {"missing.wav", "http://127.0.0.1:9/down.mp3"}, new String[] {"Missing", "Down"},
                new String[] {"", ""}, new String[] {"ASSET", "URL"}).build());
        send(service, AUDIO + "PLAY", 0);
        assertTrue(service.isStopped());
        assertTrue(last("ERROR").getStringExtra("com.telsafen.nehakakkar.extra.ERROR_MESSAGE").contains("missing.wav"));

        // ShadowMediaPlayer throws the registered IOException when this data source is set, so the
        // URL fails without any network.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:9/down.mp3"), new IOException("refused"));
        send(service, AUDIO + "PLAY", 1);
        assertTrue(service.isStopped());
        assertTrue(last("ERROR").getStringExtra("com.telsafen.nehakakkar.extra.ERROR_MESSAGE").contains("down.mp3"));
    }

    @Test
    public void soundboardAnswersItsOwnIntents() {
        SoundboardService service = bound(SoundboardService.class, threeClips());
        // The soundboard ignores the audio prefix, so it stays stopped.
        send(service, AUDIO + "PLAY", 0);
        assertTrue("the audio actions are not the soundboard's", service.isStopped());

        send(service, SOUNDBOARD + "PLAY", 0);
        assertTrue(service.isPlaying());
        // The foreground notification's title starts with the track's title followed by " (".
        assertTrue(shadowOf(service).getLastForegroundNotification().extras
                .getString("android.title").startsWith("One ("));
        // After 500 ms of play, a second PLAY on the same clip brings its position back near zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        send(service, SOUNDBOARD + "PLAY", 0);
        assertTrue("play while playing restarts the clip", service.getCurrentPosition() < 100);

        // A pause from PAUSE_IF_PLAYING is undone by PLAY_IF_PAUSED, but one from a plain PAUSE is
        // not.
        send(service, SOUNDBOARD + "PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        send(service, SOUNDBOARD + "PLAY_IF_PAUSED", 0);
        assertTrue(service.isPlaying());
        send(service, SOUNDBOARD + "PAUSE", -1);
        send(service, SOUNDBOARD + "PLAY_IF_PAUSED", 0);
        assertTrue("a pause the user asked for stays", service.isPaused());

        send(service, SOUNDBOARD + "SKIP", -1);
        assertEquals("Two", service.getCurrentItem().title);
        send(service, SOUNDBOARD + "REWIND", -1);
        assertEquals("One", service.getCurrentItem().title);

        // The URL action takes the stream address from the intent's data, not from a track index.
        Intent url = new Intent(SOUNDBOARD + "URL").setData(android.net.Uri.parse("http://127.0.0.1:8000/clip.mp3"));
        service.onStartCommand(url, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:8000/clip.mp3", service.getCurrentItem().uri);
        assertTrue(service.isStreaming());

        send(service, SOUNDBOARD + "STOP", -1);
        assertTrue(service.isStopped());
    }
}
