package com.telsafen.nehakakkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The sixth audio screen, started from the launcher and used as a user uses it. */
@RunWith(RobolectricTestRunner.class)
public class Audio215678Test {
    static final String MANAGER = "com.telsafen.nehakakkar.Audio215678.PlaylistManager.broadcast.";
    static final String RINGTONES = "com.telsafen.nehakakkar.SetRingtoneService.";
    static final List<String> TONES = Arrays.asList("Tone E", "Tone F", "Tone G", "Tone H");

    final ScreenDriver screen = new ScreenDriver(Audio215678.class);

    @After
    public void stopServers() {
        screen.stopServers();
    }

    @Test
    public void listIsExpandedByItsManagerThenLoadedFromItsFile() throws Exception {
        screen.startFromLauncher();
        assertEquals("Playlist 6", screen.activity.getTitle().toString());
        assertEquals(Arrays.asList("Audio215678_PlaylistManager LOAD", "Audio215678_PlaylistManager EXPAND"),
                screen.handled);
        assertEquals(TONES, screen.rows());
        assertTrue(screen.app.getFileStreamPath(screen.playlistFile).isFile());

        screen.restart();
        assertFalse(screen.handled.toString(), screen.handled.contains("Audio215678_PlaylistManager EXPAND"));
        assertTrue(screen.broadcasts(MANAGER).contains("PLAYLIST_LOADED"));
        assertEquals(TONES, screen.rows());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollowTheService() throws Exception {
        screen.startFromLauncher();
        screen.tapRow(1);
        assertEquals("AudioService PLAY", screen.handled.get(screen.handled.size() - 1));
        assertEquals(Arrays.asList("Tone E", "\u25B6 Tone F", "Tone G", "Tone H"), screen.rows());
        assertEquals("Tone F", screen.text(R.id.track_title));
        assertEquals("0:02", screen.text(R.id.time_total));
        assertTrue(screen.shown(R.id.pause));
        screen.play(1000);
        assertEquals("0:01", screen.text(R.id.time_current));

        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        ScreenDriver.idle();
        assertEquals(1500, screen.audioService.getCurrentPosition());

        screen.click(R.id.pause);
        assertEquals("\u275A\u275A Tone F", screen.rows().get(1));
        assertTrue(screen.shown(R.id.play));
        screen.click(R.id.play);
        assertTrue(screen.audioService.isPlaying());

        screen.click(R.id.next);
        assertEquals("Tone G", screen.text(R.id.track_title));
        screen.click(R.id.prev);
        screen.click(R.id.prev);
        assertEquals("Tone E", screen.text(R.id.track_title));
        assertEquals("\u25B6 Tone E", screen.rows().get(0));
    }

    @Test
    public void shuffleAndRepeatStaySetAfterARestart() throws Exception {
        screen.startFromLauncher();
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ScreenDriver.toast());
        screen.click(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
                ((ImageButton) screen.activity.findViewById(R.id.indicator_repeat)).getDrawable())
                .getCreatedFromResId());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ScreenDriver.toast());

        screen.restart();
        screen.activity.invalidateOptionsMenu();
        ScreenDriver.idle();
        assertTrue(screen.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(screen.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        screen.tapRow(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audioService.getRepeatMode());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndSurvivesARotation() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(screen.asset("Audio215678_2.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Generator");
        ShadowMediaMetadataRetriever.addMetadata(screen.asset("Audio215678_2.wav"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        screen.startFromLauncher();
        screen.chooseFromRowMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Tone F", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("Generator", ScreenDriver.dialogText(R.id.artist_text));
        assertEquals("2024", ScreenDriver.dialogText(R.id.year_text));
        assertEquals("", ScreenDriver.dialogText(R.id.album_text));
        assertEquals("A brighter tone", ScreenDriver.dialogText(R.id.description_text));

        screen.rotate();
        assertTrue(ScreenDriver.dialog().isShowing());
        assertTrue(ScreenDriver.dialog().getOwnerActivity() == screen.activity);
        assertEquals("Tone F", ScreenDriver.dialogText(R.id.title_text));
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

        screen.chooseFromRowMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Other radio", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("", ScreenDriver.dialogText(R.id.shoutcast_text));
        screen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        screen.chooseFromRowMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Another live radio", ScreenDriver.dialogText(R.id.description_text));
        assertEquals(1, badRequests.get());
        screen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        // An asset that cannot be opened: its title and description stand in for its tags.
        screen.chooseFromRowMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Gone", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("Not in the app", ScreenDriver.dialogText(R.id.description_text));
        assertEquals("", ScreenDriver.dialogText(R.id.artist_text));
    }

    @Test
    public void lookupWithoutATrackClosesTheProgressAndSaysSo() throws Exception {
        screen.startFromLauncher();
        screen.activity.showDialog(3);
        ScreenDriver.idle();
        assertEquals("Unable to get the track info.", ScreenDriver.toast());
        assertFalse(ScreenDriver.dialog().isShowing());
    }

    @Test
    public void ringtoneGoesThroughThePermissionStepsThenEachSoundIsSet() throws Exception {
        screen.startFromLauncher();
        screen.allowWriteSettings(false);
        screen.chooseFromRowMenu(1, R.string.audio_context_menu_ringtone);
        screen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent settingsPage = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settingsPage.getAction());
        screen.allowWriteSettings(true);
        shadowOf(screen.activity).receiveResult(settingsPage, Activity.RESULT_OK, null);
        screen.answerPermissionRequest(true);
        assertEquals(Arrays.asList("RINGTONE_SET"), screen.broadcasts(RINGTONES));

        screen.chooseFromRowMenu(2, R.string.audio_context_menu_notification_sound);
        screen.chooseFromRowMenu(3, R.string.audio_context_menu_alarm_sound);
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), screen.broadcasts(RINGTONES));
        for (String setting : new String[] {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND,
                Settings.System.ALARM_ALERT})
            assertTrue(setting, screen.mediaStore.file(Uri.parse(Settings.System.getString(
                    screen.app.getContentResolver(), setting))).isFile());
    }

    @Test
    public void shareSendsTheTracksText() throws Exception {
        screen.startFromLauncher();
        screen.chooseFromRowMenu(2, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone G", sent.getStringExtra(Intent.EXTRA_TEXT));

        screen.tapRow(1);
        screen.chooseOption(R.id.share);
        assertEquals("Listening to Tone F", shadowOf(screen.activity).getNextStartedActivity()
                .getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgainAndSavesIt() throws Exception {
        screen.startFromLauncher();
        screen.handled.clear();
        shadowOf(screen.app).clearBroadcastIntents();
        screen.chooseOption(R.id.refresh);
        assertEquals(Arrays.asList("Audio215678_PlaylistManager EXPAND"), screen.handled);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), screen.broadcasts(MANAGER));
        assertEquals(TONES, screen.rows());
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
}
