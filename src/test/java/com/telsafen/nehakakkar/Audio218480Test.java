package com.telsafen.nehakakkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.Settings;
import android.widget.SeekBar;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The seventh audio screen, started from the launcher and used as a user uses it. */
@RunWith(RobolectricTestRunner.class)
public class Audio218480Test {
    static final String MANAGER = "com.telsafen.nehakakkar.Audio218480.PlaylistManager.broadcast.";
    static final String RINGTONES = "com.telsafen.nehakakkar.SetRingtoneService.";

    final ScreenDriver screen = new ScreenDriver(Audio218480.class);

    @After
    public void stopServers() {
        screen.stopServers();
    }

    @Test
    public void listIsExpandedBySavedAndOnTheNextStartLoadedFromItsFile() throws Exception {
        screen.startFromLauncher();
        assertEquals("Playlist 7", screen.activity.getTitle().toString());
        assertEquals(Arrays.asList("Audio218480_PlaylistManager LOAD", "Audio218480_PlaylistManager EXPAND"),
                screen.handled);
        assertEquals(Arrays.asList("Tone E", "Tone F", "Tone G", "Tone H"), screen.rows());

        screen.restart();
        assertFalse(screen.handled.contains("Audio218480_PlaylistManager EXPAND"));
        assertTrue(screen.broadcasts(MANAGER).contains("PLAYLIST_LOADED"));
        assertEquals(Arrays.asList("Tone E", "Tone F", "Tone G", "Tone H"), screen.rows());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollowTheService() throws Exception {
        screen.startFromLauncher();
        screen.tapRow(2);
        assertEquals(Arrays.asList("Tone E", "Tone F", "\u25B6 Tone G", "Tone H"), screen.rows());
        assertEquals("Tone G", screen.text(R.id.track_title));
        assertEquals("0:02", screen.text(R.id.time_total));
        assertTrue(screen.shown(R.id.pause));
        screen.play(1000);
        assertEquals("0:01", screen.text(R.id.time_current));

        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        ScreenDriver.idle();
        assertEquals(1500, screen.audioService.getCurrentPosition());
        screen.click(R.id.pause);
        assertEquals("\u275A\u275A Tone G", screen.rows().get(2));
        assertTrue(screen.shown(R.id.play));
        screen.click(R.id.play);
        assertTrue(screen.audioService.isPlaying());

        screen.click(R.id.next);
        assertEquals("Tone H", screen.text(R.id.track_title));
        screen.click(R.id.prev);
        screen.click(R.id.prev);
        assertEquals("\u25B6 Tone F", screen.rows().get(1));
    }

    @Test
    public void shuffleAndRepeatStaySetAfterARestart() throws Exception {
        screen.startFromLauncher();
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ScreenDriver.toast());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ScreenDriver.toast());

        screen.restart();
        screen.tapRow(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audioService.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTagsTheFallbackAStreamsStatusOrTheFailureToast() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(screen.asset("Audio218480_1.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Generator");
        AtomicInteger badRequests = new AtomicInteger();
        screen.savePlaylist(new String[] {"Audio218480_1.wav", "Tone E", "A short tone", "ASSET"},
                new String[] {"missing.wav", "Gone", "Not in the app", "ASSET"},
                new String[] {screen.streamServedWith("7,1,30,100,5,128,Evening show", new AtomicInteger()),
                        "Radio", "Live radio", "LIVE_STREAM"},
                new String[] {screen.streamServedWith("Server busy", badRequests),
                        "Other radio", "", "LIVE_STREAM"});
        screen.startFromLauncher();

        screen.chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Tone E", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("Generator", ScreenDriver.dialogText(R.id.artist_text));
        screen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // An asset that cannot be opened: its title and description.
        screen.chooseFromRowMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Gone", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("Not in the app", ScreenDriver.dialogText(R.id.description_text));
        screen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        screen.chooseFromRowMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Radio\n\nEvening show", ScreenDriver.dialogText(R.id.title_text));
        assertTrue(ScreenDriver.dialogText(R.id.shoutcast_text).startsWith("The stream is online.\nListeners: 7 now"));
        screen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        screen.chooseFromRowMenu(3, R.string.audio_context_menu_track_info);
        screen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        screen.chooseFromRowMenu(3, R.string.audio_context_menu_track_info);
        assertEquals("Other radio", ScreenDriver.dialogText(R.id.title_text));
        assertEquals(1, badRequests.get());
        screen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        // The device turns just as the status arrives: the progress comes back with no track to look up.
        screen.row(2).performLongClick();
        ScreenDriver.idle();
        shadowOf((android.app.AlertDialog) ScreenDriver.dialog()).clickOnItem(0);
        Audio218480 activity = (Audio218480) screen.activity;
        while (activity.trackInfoItem != null)
            shadowOf(Looper.getMainLooper()).runOneTask();
        screen.rotate();
        assertEquals("Unable to get the track info.", ScreenDriver.toast());
    }

    @Test
    public void infoDialogStaysOpenThroughARotation() throws Exception {
        screen.startFromLauncher();
        screen.chooseFromRowMenu(1, R.string.audio_context_menu_track_info);
        screen.rotate();
        assertTrue(ScreenDriver.dialog().isShowing());
        assertTrue(ScreenDriver.dialog().getOwnerActivity() == screen.activity);
        assertEquals("Tone F", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("A higher tone", ScreenDriver.dialogText(R.id.description_text));
    }

    @Test
    public void soundsAreSetAndTheScreenHearsIt() throws Exception {
        screen.startFromLauncher();
        screen.allowWriteSettings(true);
        screen.chooseFromRowMenu(0, R.string.audio_context_menu_ringtone);
        screen.answerPermissionRequest(true);
        screen.chooseFromRowMenu(2, R.string.audio_context_menu_notification_sound);
        screen.chooseFromRowMenu(3, R.string.audio_context_menu_alarm_sound);
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), screen.broadcasts(RINGTONES));
        assertFalse(shadowOf(screen.app).getReceiversForIntent(new Intent(RINGTONES + "RINGTONE_SET")).isEmpty());
        for (String sound : new String[] {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND,
                Settings.System.ALARM_ALERT})
            assertTrue(sound, Settings.System.getString(screen.app.getContentResolver(), sound) != null);
    }

    @Test
    public void shareSendsTheTracksText() throws Exception {
        screen.startFromLauncher();
        screen.chooseFromRowMenu(3, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone H", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgainAndSavesIt() throws Exception {
        screen.startFromLauncher();
        screen.handled.clear();
        shadowOf(screen.app).clearBroadcastIntents();
        screen.chooseOption(R.id.refresh);
        assertEquals(Arrays.asList("Audio218480_PlaylistManager EXPAND"), screen.handled);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), screen.broadcasts(MANAGER));
        assertEquals(Arrays.asList("Tone E", "Tone F", "Tone G", "Tone H"), screen.rows());
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        screen.startFromLauncher();
        screen.chooseOption(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
    }
}
