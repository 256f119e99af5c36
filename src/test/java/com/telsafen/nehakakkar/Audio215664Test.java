package com.telsafen.nehakakkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.SeekBar;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The second audio screen, started from the launcher and used as a user uses it. */
@RunWith(RobolectricTestRunner.class)
public class Audio215664Test {
    static final String MANAGER = "com.telsafen.nehakakkar.Audio215664.PlaylistManager.broadcast.";
    static final String RINGTONES = "com.telsafen.nehakakkar.SetRingtoneService.";
    static final List<String> TRACKS = Arrays.asList("Tone 64 A", "Tone 64 B", "Tone 64 C", "Tone 64 D");

    final ScreenDriver screen = new ScreenDriver(Audio215664.class);

    @After
    public void stopServers() {
        screen.stopServers();
    }

    @Test
    public void listIsExpandedSavedAndOnTheNextStartLoadedFromItsFile() throws Exception {
        screen.startFromLauncher();
        assertEquals("Playlist 2", screen.activity.getTitle().toString());
        assertEquals(Arrays.asList("Audio215664_PlaylistManager LOAD", "Audio215664_PlaylistManager EXPAND"),
                screen.handled);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                screen.broadcasts(MANAGER));
        assertEquals(TRACKS, screen.rows());

        screen.restart();
        assertFalse(screen.handled.toString(), screen.handled.contains("Audio215664_PlaylistManager EXPAND"));
        assertTrue(screen.broadcasts(MANAGER).contains("PLAYLIST_LOADED"));
        assertEquals(TRACKS, screen.rows());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollowTheService() throws Exception {
        screen.startFromLauncher();
        screen.tapRow(1);
        assertEquals(Arrays.asList("Tone 64 A", "\u25B6 Tone 64 B", "Tone 64 C", "Tone 64 D"), screen.rows());
        assertEquals("Tone 64 B", screen.text(R.id.track_title));
        assertEquals("0:02", screen.text(R.id.time_total));
        assertTrue(screen.shown(R.id.pause));
        screen.play(1000);
        assertEquals("0:01", screen.text(R.id.time_current));

        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        ScreenDriver.idle();
        assertEquals(1500, screen.audioService.getCurrentPosition());

        screen.click(R.id.pause);
        assertEquals("\u275A\u275A Tone 64 B", screen.rows().get(1));
        assertTrue(screen.shown(R.id.play));
        screen.click(R.id.play);
        assertTrue(screen.audioService.isPlaying());

        screen.click(R.id.next);
        assertEquals("Tone 64 C", screen.text(R.id.track_title));
        screen.click(R.id.prev);
        screen.click(R.id.prev);
        assertEquals("\u25B6 Tone 64 A", screen.rows().get(0));
    }

    @Test
    public void shuffleAndRepeatStaySetAfterARestart() throws Exception {
        screen.startFromLauncher();
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ScreenDriver.toast());
        screen.click(R.id.indicator_repeat);
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ScreenDriver.toast());

        screen.restart();
        screen.tapRow(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audioService.getRepeatMode());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndSurvivesARotation() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(screen.asset("Audio215664_2.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Generator");
        screen.startFromLauncher();
        screen.chooseFromRowMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Tone 64 B", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("Generator", ScreenDriver.dialogText(R.id.artist_text));
        assertEquals("", ScreenDriver.dialogText(R.id.album_text));
        assertEquals("A middle tone", ScreenDriver.dialogText(R.id.description_text));

        screen.rotate();
        assertTrue(ScreenDriver.dialog().isShowing());
        assertTrue(ScreenDriver.dialog().getOwnerActivity() == screen.activity);
        assertEquals("Tone 64 B", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("Generator", ScreenDriver.dialogText(R.id.artist_text));
    }

    @Test
    public void streamAndFileInfoAndFailedLookups() throws Exception {
        String stream = screen.streamServedWith("<html><body>7,1,30,100,5,128,Evening show</body></html>",
                new AtomicInteger());
        AtomicInteger badRequests = new AtomicInteger();
        String badStream = screen.streamServedWith("<html><body>Server busy</body></html>", badRequests);
        screen.savePlaylist(new String[] {stream, "Radio", "Live radio", "LIVE_STREAM"},
                new String[] {badStream, "Other radio", "Another live radio", "LIVE_STREAM"},
                new String[] {"missing.wav", "Gone", "Not in the app", "ASSET"},
                new String[] {"/music/64.wav", "On the card", "A file", "FILE"});
        ShadowMediaMetadataRetriever.addMetadata("/music/64.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        screen.startFromLauncher();

        screen.chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Radio\n\nEvening show", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("The stream is online.\nListeners: 7 now, 5 unique\nPeak listeners: 30\n"
                + "Most listeners allowed: 100\nBitrate: 128 kbit/s", ScreenDriver.dialogText(R.id.shoutcast_text));
        screen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        // A status page that does not parse: the title and description are shown, and the stream
        // is not asked again.
        screen.chooseFromRowMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Other radio", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("", ScreenDriver.dialogText(R.id.shoutcast_text));
        screen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        screen.chooseFromRowMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Another live radio", ScreenDriver.dialogText(R.id.description_text));
        assertEquals(1, badRequests.get());
        screen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        // An asset that cannot be opened shows what the list knows of it.
        screen.chooseFromRowMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Gone", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("Not in the app", ScreenDriver.dialogText(R.id.description_text));
        screen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        screen.chooseFromRowMenu(3, R.string.audio_context_menu_track_info);
        assertEquals("Tones", ScreenDriver.dialogText(R.id.album_text));
        screen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        // The device turns just as the status arrives: the progress comes back with no track to look up.
        screen.row(0).performLongClick();
        ScreenDriver.idle();
        shadowOf((android.app.AlertDialog) ScreenDriver.dialog()).clickOnItem(0);
        Audio215664 activity = (Audio215664) screen.activity;
        while (activity.pendingTrackInfoItem != null)
            shadowOf(Looper.getMainLooper()).runOneTask();
        screen.rotate();
        assertEquals("Unable to get the track info.", ScreenDriver.toast());
    }

    @Test
    public void tracksAreSetAsRingtoneNotificationAndAlarmSound() throws Exception {
        screen.startFromLauncher();
        screen.allowWriteSettings(true);
        screen.chooseFromRowMenu(0, R.string.audio_context_menu_ringtone);
        screen.answerPermissionRequest(true);
        screen.chooseFromRowMenu(1, R.string.audio_context_menu_notification_sound);
        screen.chooseFromRowMenu(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), screen.broadcasts(RINGTONES));
        assertFalse(shadowOf(screen.app).getReceiversForIntent(new Intent(RINGTONES + "RINGTONE_SET")).isEmpty());
        Uri ringtone = Uri.parse(Settings.System.getString(screen.app.getContentResolver(), Settings.System.RINGTONE));
        assertTrue(Arrays.equals(Files.readAllBytes(screen.mediaStore.file(ringtone).toPath()),
                screen.assetBytes("Audio215664_1.wav")));
        assertEquals("Audio215664_3.wav", screen.mediaStore.file(Uri.parse(Settings.System.getString(
                screen.app.getContentResolver(), Settings.System.ALARM_ALERT))).getName());
    }

    @Test
    public void shareSendsTheTracksText() throws Exception {
        screen.startFromLauncher();
        screen.chooseFromRowMenu(2, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone 64 C", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgainAndSavesIt() throws Exception {
        screen.startFromLauncher();
        screen.handled.clear();
        shadowOf(screen.app).clearBroadcastIntents();
        screen.chooseOption(R.id.refresh);
        assertEquals(Arrays.asList("Audio215664_PlaylistManager EXPAND"), screen.handled);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), screen.broadcasts(MANAGER));
        assertEquals(TRACKS, screen.rows());
        assertFalse(screen.optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        screen.startFromLauncher();
        screen.chooseOption(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
    }
}
