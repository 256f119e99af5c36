package com.telsafen.nehakakkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ImageButton;
import android.widget.SeekBar;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The first audio screen, started from the launcher and used as a user uses it. */
@RunWith(RobolectricTestRunner.class)
public class Audio215655Test {
    static final String MANAGER = "com.telsafen.nehakakkar.Audio215655.PlaylistManager.broadcast.";
    static final String RINGTONES = "com.telsafen.nehakakkar.SetRingtoneService.";

    final ScreenDriver screen = new ScreenDriver(Audio215655.class);
    @After
    public void stopServers() {
        screen.stopServers();
    }

    @Test
    public void listIsExpandedBySavedAndOnTheNextStartLoadedFromItsFile() throws Exception {
        screen.startFromLauncher();
        assertEquals("Playlist 1", screen.activity.getTitle().toString());
        assertEquals(Arrays.asList("Audio215655_PlaylistManager LOAD", "Audio215655_PlaylistManager EXPAND"),
                screen.handled);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                screen.broadcasts(MANAGER));
        assertEquals(Arrays.asList("Tone A", "Tone B", "Tone C", "Tone D"), screen.rows());
        assertTrue(screen.app.getFileStreamPath(screen.playlistFile).isFile());

        screen.restart();
        assertFalse(screen.handled.toString(), screen.handled.contains("Audio215655_PlaylistManager EXPAND"));
        assertTrue(screen.broadcasts(MANAGER).contains("PLAYLIST_LOADED"));
        assertEquals(Arrays.asList("Tone A", "Tone B", "Tone C", "Tone D"), screen.rows());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollowTheService() throws Exception {
        screen.startFromLauncher();
        screen.tapRow(1);
        assertEquals("AudioService PLAY", screen.handled.get(screen.handled.size() - 1));
        assertEquals(Arrays.asList("Tone A", "\u25B6 Tone B", "Tone C", "Tone D"), screen.rows());
        assertEquals("Tone B", screen.text(R.id.track_title));
        assertEquals("0:02", screen.text(R.id.time_total));
        assertTrue(screen.shown(R.id.pause));
        assertFalse(screen.shown(R.id.play));
        screen.play(1000);
        assertEquals("0:01", screen.text(R.id.time_current));
        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 1000);

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        ScreenDriver.idle();
        assertEquals(1500, screen.audioService.getCurrentPosition());

        screen.click(R.id.pause);
        assertEquals("\u275A\u275A Tone B", screen.rows().get(1));
        assertTrue(screen.shown(R.id.play));
        screen.click(R.id.play);
        assertTrue(screen.audioService.isPlaying());
        assertTrue("resumed where it was paused", screen.audioService.getCurrentPosition() >= 1500);

        screen.click(R.id.next);
        assertEquals("Tone C", screen.text(R.id.track_title));
        screen.click(R.id.prev);
        screen.click(R.id.prev);
        assertEquals("Tone A", screen.text(R.id.track_title));
        assertEquals("\u25B6 Tone A", screen.rows().get(0));

        screen.chooseOption(R.id.stop);
        assertTrue(screen.audioService.isStopped());
        assertTrue(screen.shown(R.id.play));
        assertEquals("\u25A0 Tone A", screen.rows().get(0));
    }

    @Test
    public void shuffleAndRepeatToggleShowTheirStateAndStaySetAfterARestart() throws Exception {
        screen.startFromLauncher();
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ScreenDriver.toast());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ScreenDriver.toast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
                ((ImageButton) screen.activity.findViewById(R.id.indicator_repeat)).getDrawable())
                .getCreatedFromResId());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ScreenDriver.toast());

        screen.restart();
        // The menu is prepared again, as when the user opens it.
        screen.activity.invalidateOptionsMenu();
        ScreenDriver.idle();
        assertTrue(screen.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(screen.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        screen.tapRow(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audioService.getRepeatMode());

        screen.chooseOption(R.id.shuffle_mode_off);
        screen.chooseOption(R.id.repeat_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screen.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, screen.audioService.getRepeatMode());
        screen.chooseOption(R.id.goto_current_track);
        assertEquals("There is no current track.", ScreenDriver.toast());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndSurvivesARotation() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(screen.asset("Audio215655_2.wav"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "High tone");
        ShadowMediaMetadataRetriever.addMetadata(screen.asset("Audio215655_2.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Generator");
        ShadowMediaMetadataRetriever.addMetadata(screen.asset("Audio215655_2.wav"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        screen.startFromLauncher();
        screen.chooseFromRowMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("High tone", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("Generator", ScreenDriver.dialogText(R.id.artist_text));
        assertEquals("2024", ScreenDriver.dialogText(R.id.year_text));
        assertEquals("", ScreenDriver.dialogText(R.id.album_text));

        screen.rotate();
        assertTrue(ScreenDriver.dialog().isShowing());
        assertTrue(ScreenDriver.dialog().getOwnerActivity() == screen.activity);
        assertEquals("High tone", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("Generator", ScreenDriver.dialogText(R.id.artist_text));
    }

    @Test
    public void liveStreamInfoComesFromItsServerAndAFailedStreamIsNotAskedAgain() throws Exception {
        String stream = screen.streamServedWith("<html><body>7,1,30,100,5,128,Evening show</body></html>",
                new AtomicInteger());
        AtomicInteger badRequests = new AtomicInteger();
        String badStream = screen.streamServedWith("<html><body>Server busy</body></html>", badRequests);
        screen.savePlaylist(new String[] {stream, "Radio", "Live radio", "LIVE_STREAM"},
                new String[] {badStream, "Other radio", "Another live radio", "LIVE_STREAM"},
                new String[] {"missing.wav", "Gone", "Not in the app", "ASSET"});
        screen.startFromLauncher();
        assertEquals(Arrays.asList("Radio", "Other radio", "Gone"), screen.rows());

        screen.chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Radio\n\nEvening show", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("The stream is online.\nListeners: 7 now, 5 unique\nPeak listeners: 30\n"
                + "Most listeners allowed: 100\nBitrate: 128 kbit/s", ScreenDriver.dialogText(R.id.shoutcast_text));
        screen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        // A status page that does not parse: the title and description are shown instead.
        screen.chooseFromRowMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Other radio", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("Another live radio", ScreenDriver.dialogText(R.id.description_text));
        assertEquals("", ScreenDriver.dialogText(R.id.shoutcast_text));
        screen.chooseFromRowMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Other radio", ScreenDriver.dialogText(R.id.title_text));
        assertEquals(1, badRequests.get());

        // An asset that cannot be opened.
        screen.chooseFromRowMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Error getting the track info.", ScreenDriver.toast());
    }

    @Test
    public void ringtoneGoesThroughThePermissionStepsThenIsCopiedAndSet() throws Exception {
        screen.startFromLauncher();
        screen.allowWriteSettings(false);
        screen.chooseFromRowMenu(1, R.string.audio_context_menu_ringtone);
        screen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent settingsPage = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settingsPage.getAction());
        screen.allowWriteSettings(true);
        shadowOf(screen.activity).receiveResult(settingsPage, Activity.RESULT_OK, null);
        screen.answerPermissionRequest(true);

        assertEquals("SetRingtoneService", screen.handled.get(screen.handled.size() - 1));
        assertEquals(Arrays.asList("RINGTONE_SET"), screen.broadcasts(RINGTONES));
        String ringtone = Settings.System.getString(screen.app.getContentResolver(), Settings.System.RINGTONE);
        File copy = screen.mediaStore.file(Uri.parse(ringtone));
        assertEquals("Ringtones", copy.getParentFile().getName());
        assertTrue(Arrays.equals(Files.readAllBytes(copy.toPath()),
                screen.assetBytes("Audio215655_2.wav")));

        // With the permissions given, notification and alarm go straight to the service.
        screen.chooseFromRowMenu(2, R.string.audio_context_menu_notification_sound);
        screen.chooseFromRowMenu(3, R.string.audio_context_menu_alarm_sound);
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), screen.broadcasts(RINGTONES));
        assertEquals("Notifications", screen.mediaStore.file(Uri.parse(Settings.System.getString(
                screen.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND))).getParentFile().getName());
        assertEquals("Alarms", screen.mediaStore.file(Uri.parse(Settings.System.getString(
                screen.app.getContentResolver(), Settings.System.ALARM_ALERT))).getParentFile().getName());
    }

    @Test
    public void refusedPermissionSetsNothingAndAMissingTrackIsReported() throws Exception {
        screen.savePlaylist(new String[] {"missing.wav", "Gone", "", "ASSET"});
        screen.startFromLauncher();
        screen.chooseFromRowMenu(0, R.string.audio_context_menu_alarm_sound);
        screen.answerPermissionRequest(false);
        assertFalse(screen.handled.contains("SetRingtoneService"));

        screen.chooseFromRowMenu(0, R.string.audio_context_menu_alarm_sound);
        screen.answerPermissionRequest(true);
        assertEquals(Arrays.asList("ERROR"), screen.broadcasts(RINGTONES));
        assertNull(Settings.System.getString(screen.app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void shareSendsTheTracksText() throws Exception {
        screen.startFromLauncher();
        screen.chooseFromRowMenu(2, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Tone C", sent.getStringExtra(Intent.EXTRA_TEXT));

        screen.tapRow(1);
        screen.chooseOption(R.id.share);
        assertEquals("Listening to Tone B", shadowOf(screen.activity).getNextStartedActivity()
                .getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgainAndSavesIt() throws Exception {
        screen.startFromLauncher();
        screen.handled.clear();
        shadowOf(screen.app).clearBroadcastIntents();
        screen.chooseOption(R.id.refresh);
        assertEquals(Arrays.asList("Audio215655_PlaylistManager EXPAND"), screen.handled);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), screen.broadcasts(MANAGER));
        assertEquals(Arrays.asList("Tone A", "Tone B", "Tone C", "Tone D"), screen.rows());
        assertFalse(screen.optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        screen.startFromLauncher();
        screen.chooseOption(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void withoutAPlaylistTheControlsSaySo() throws Exception {
        // The manager is still busy loading from an earlier start: the screen waits for its answer.
        screen.app.getSharedPreferences("com.telsafen.nehakakkar.Audio215655.PlaylistManager", 0).edit()
                .putString("STATUS", "LOADING").commit();
        screen.startFromLauncher();
        assertEquals(Arrays.asList(), screen.rows());
        screen.click(R.id.next);
        assertEquals("There is no playlist.", ScreenDriver.toast());
    }
}
