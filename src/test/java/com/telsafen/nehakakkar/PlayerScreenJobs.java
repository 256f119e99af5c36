/*
 * Holds the shared user jobs that every player screen's test class inherits; a subclass supplies
 * the screen class, its title, its list's titles and its second description. Each test starts the
 * screen from the launcher through ScreenDriver, acts as a user would, and checks rows, controls,
 * dialogs, toasts, the intents recorded in screen.handled, and the broadcast suffixes under a
 * prefix. The four hooks (playedRow, failedLookupsAreShown, lookupWithoutATrackFails,
 * turningJustAsTheStatusArrivesFails) hold the steps a screen may do differently. Stream servers
 * started during a test are stopped after it.
 */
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
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs every audio screen with a player shares, each run on one screen started from the
 * launcher and used as a user uses it. A screen's test class names the screen and what its list
 * holds, and overrides the hooks below where the screen behaves otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerScreenJobs {
    /**
     * screen.broadcasts with this prefix returns suffixes such as RINGTONE_SET.
     */
    static final String RINGTONES = "com.telsafen.nehakakkar.SetRingtoneService.";

    /**
     * JUnit builds a new instance for each test, so every test gets a fresh driver.
     */
    final ScreenDriver screen;
    /** The screen's name, e.g. Audio215655; its clips are NAME_1.wav, NAME_2.wav, ... */
    final String name;
    /** The prefix of its playlist manager's broadcasts. */
    final String managerBroadcast;
    /** Its playlist manager's name as ScreenDriver.handled lists it. */
    final String manager;
    final String title;
    /** The titles its list shows, from its own data. */
    final List<String> tracks;
    /**
     * The list's description of its second track, which the track's info shows beside its clip's
     * tags; null where the info shows the clip's tags alone, the title tag in place of the list's
     * title and the genre tag in place of its description.
     */
    final String secondDescription;

    PlayerScreenJobs(Class<? extends Activity> screenClass, String title, List<String> tracks,
            String secondDescription) {
        // For a screen class named Audio215655, the broadcast prefix becomes
        // com.telsafen.nehakakkar.Audio215655.PlaylistManager.broadcast. and the manager becomes
        // Audio215655_PlaylistManager.
        screen = new ScreenDriver(screenClass);
        name = screenClass.getSimpleName();
        managerBroadcast = "com.telsafen.nehakakkar." + name + ".PlaylistManager.broadcast.";
        manager = name + "_PlaylistManager";
        this.title = title;
        this.tracks = tracks;
        this.secondDescription = secondDescription;
    }

    /** The row whose track is played and, with the one after it, shared. */
    int playedRow() {
        // The tests use row - 1 and row + 1, so an override must leave a row before it and one
        // after it in the list.
        return 1;
    }

    /**
     * Looks up the info of the asset that cannot be opened (row 2), then a lookup that has no
     * track: the asset's title and description stand in for its tags, and the trackless lookup
     * fails.
     */
    void failedLookupsAreShown() throws Exception {
        // Row 2 is the missing.wav asset that the stream test saves, which is why the title and
        // description expected are that entry's own.
        screen.chooseFromRowMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Gone", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("Not in the app", ScreenDriver.dialogText(R.id.description_text));
        assertEquals("", ScreenDriver.dialogText(R.id.artist_text));
        screen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // This runs only once the info dialog is closed.
        lookupWithoutATrackFails();
    }

    /**
     * The progress dialog made again with no track waiting for its info: the lookup fails with a
     * toast and closes the progress.
     */
    void lookupWithoutATrackFails() throws Exception {
        // Re-creates the progress dialog while no track is waiting, so the lookup has nothing to
        // look up.
        screen.activity.showDialog(3);
        ScreenDriver.idle();
        assertEquals("Unable to get the track info.", ScreenDriver.toast());
        assertFalse("the progress dialog is closed", ScreenDriver.dialog().isShowing());
    }

    /**
     * The device turns just as the first row's stream status arrives: the progress comes back
     * with no track to look up, and the lookup fails with a toast. pending reads the screen's
     * track waiting for its info.
     */
    void turningJustAsTheStatusArrivesFails(Supplier<Object> pending) throws Exception {
        // Earlier toasts go, so that the one checked is this lookup's.
        ShadowToast.reset();
        // A long click opens the row's menu, and its first entry starts the lookup.
        screen.row(0).performLongClick();
        ScreenDriver.idle();
        shadowOf((android.app.AlertDialog) ScreenDriver.dialog()).clickOnItem(0);
        // Runs the posted tasks one at a time and stops as soon as the pending track clears, so
        // the rotation happens right after the status is handled; idle() would run everything that
        // follows as well.
        while (pending.get() != null)
            shadowOf(Looper.getMainLooper()).runOneTask();
        screen.rotate();
        assertEquals("Unable to get the track info.", ScreenDriver.toast());
    }

    String clip(int row) {
        // Row 0 maps to NAME_1.wav; row 1 of Audio215655 gives Audio215655_2.wav.
        return name + "_" + (row + 1) + ".wav";
    }

    @After
    public void stopServers() {
        // This runs even when a test fails, so no stream server outlives its test.
        screen.stopServers();
    }

    @Test
    public void listIsExpandedSavedAndOnTheNextStartLoadedFromItsFile() throws Exception {
        screen.startFromLauncher();
        assertEquals(title, screen.activity.getTitle().toString());
        // On the first start nothing is saved yet, so the load fails (PLAYLIST_NOT_LOADED) and the
        // list is expanded and then written to its file.
        assertEquals(Arrays.asList(manager + " LOAD", manager + " EXPAND"), screen.handled);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                screen.broadcasts(managerBroadcast));
        assertEquals(tracks, screen.rows());
        assertTrue(screen.app.getFileStreamPath(screen.playlistFile).isFile());

        // On the second start the file is read instead: PLAYLIST_LOADED, no EXPAND, and the same
        // rows.
        screen.restart();
        assertFalse(screen.handled.toString(), screen.handled.contains(manager + " EXPAND"));
        assertTrue(screen.broadcasts(managerBroadcast).contains("PLAYLIST_LOADED"));
        assertEquals(tracks, screen.rows());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollowTheService() throws Exception {
        int row = playedRow();
        screen.startFromLauncher();
        screen.tapRow(row);
        assertEquals("AudioService PLAY", screen.handled.get(screen.handled.size() - 1));
        List<String> playing = new ArrayList<>(tracks);
        // The playing row gains a marker prefix and a space; the paused and stopped rows further
        // on use their own markers.
        playing.set(row, "\u25B6 " + tracks.get(row));
        assertEquals(playing, screen.rows());
        assertEquals(tracks.get(row), screen.text(R.id.track_title));
        // The 2000 ms clip shows a total time of 0:02.
        assertEquals("0:02", screen.text(R.id.time_total));
        assertTrue(screen.shown(R.id.pause));
        assertFalse(screen.shown(R.id.play));
        // One second of play moves the time to 0:01 and the seek bar to at least 1000.
        screen.play(1000);
        assertEquals("0:01", screen.text(R.id.time_current));
        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 1000);

        // Calling the listener with fromUser true stands for a drag to 1500, which the screen
        // passes on as a seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        ScreenDriver.idle();
        assertEquals(1500, screen.audioService.getCurrentPosition());

        screen.click(R.id.pause);
        assertEquals("\u275A\u275A " + tracks.get(row), screen.rows().get(row));
        assertTrue(screen.shown(R.id.play));
        screen.click(R.id.play);
        assertTrue(screen.audioService.isPlaying());
        // The check is at least 1500, because play goes on after the resume.
        assertTrue("resumed where it was paused", screen.audioService.getCurrentPosition() >= 1500);

        screen.click(R.id.next);
        assertEquals(tracks.get(row + 1), screen.text(R.id.track_title));
        screen.click(R.id.prev);
        assertEquals(tracks.get(row), screen.text(R.id.track_title));
        assertEquals("\u25B6 " + tracks.get(row), screen.rows().get(row));
        screen.click(R.id.prev);
        // Pressing prev twice from row + 1 ends on row - 1, and the marker follows the track.
        assertEquals(tracks.get(row - 1), screen.text(R.id.track_title));
        assertEquals("\u25B6 " + tracks.get(row - 1), screen.rows().get(row - 1));

        screen.chooseOption(R.id.stop);
        assertTrue(screen.audioService.isStopped());
        assertTrue(screen.shown(R.id.play));
        // After a stop, the row keeps its track with the stopped marker.
        assertEquals("\u25A0 " + tracks.get(row - 1), screen.rows().get(row - 1));

        // Left while paused, the screen's time stops blinking.
        screen.click(R.id.play);
        screen.click(R.id.pause);
        // The activity is paused, stopped and destroyed while the track is paused; after 500 ms
        // more, the time view's visibility must not have changed.
        screen.controller.pause().stop().destroy();
        View time = screen.activity.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        screen.play(500);
        assertEquals(shown, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatToggleShowTheirStateAndStaySetAfterARestart() throws Exception {
        screen.startFromLauncher();
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ScreenDriver.toast());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ScreenDriver.toast());
        // The repeat button's drawable shows which mode is set; one click sets it to one track.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
                ((ImageButton) screen.activity.findViewById(R.id.indicator_repeat)).getDrawable())
                .getCreatedFromResId());
        // Each mode stays set after a restart: first one track repeated, then all tracks.
        screen.restart();
        // A track is tapped so the service gets the playlist, together with its modes as restored
        // after the restart.
        screen.tapRow(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audioService.getRepeatMode());

        // A second click moves repeat from one track to all tracks.
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ScreenDriver.toast());
        screen.restart();
        // The menu is prepared again, as when the user opens it.
        screen.activity.invalidateOptionsMenu();
        ScreenDriver.idle();
        // The restored modes show as checked items in the prepared options menu.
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
        // The tags are registered for the asset data source of row 1's clip before the screen
        // starts, so its lookup finds them.
        DataSource clip = screen.asset(clip(1));
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_TITLE, "High tone");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Generator");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // With a list description the list's title is shown; without one, the title tag is shown
        // and the description is the genre tag, which is absent here and so shows as empty.
        String shownTitle = secondDescription == null ? "High tone" : tracks.get(1);
        String shownDescription = secondDescription == null ? "" : secondDescription;
        screen.startFromLauncher();
        screen.chooseFromRowMenu(1, R.string.audio_context_menu_track_info);
        assertEquals(shownTitle, ScreenDriver.dialogText(R.id.title_text));
        assertEquals("Generator", ScreenDriver.dialogText(R.id.artist_text));
        assertEquals("2024", ScreenDriver.dialogText(R.id.year_text));
        assertEquals("", ScreenDriver.dialogText(R.id.album_text));
        assertEquals(shownDescription, ScreenDriver.dialogText(R.id.description_text));

        // After the rotation the info dialog shows again on the new activity with the same text.
        screen.rotate();
        assertTrue(ScreenDriver.dialog().isShowing());
        assertTrue(ScreenDriver.dialog().getOwnerActivity() == screen.activity);
        assertEquals(shownTitle, ScreenDriver.dialogText(R.id.title_text));
        assertEquals("Generator", ScreenDriver.dialogText(R.id.artist_text));
        assertEquals(shownDescription, ScreenDriver.dialogText(R.id.description_text));
    }

    @Test
    public void streamInfoComesFromItsServerAFailedStreamIsNotAskedAgainAndFailuresAreShown() throws Exception {
        // The status body's fields, as the asserts read them: 7 listeners now, 1 for online, 30
        // peak, 100 most allowed, 5 unique, 128 kbit/s, and the title Evening show, which is
        // appended to the list title after a blank line.
        String stream = screen.streamServedWith("<html><body>7,1,30,100,5,128,Evening show</body></html>",
                new AtomicInteger());
        AtomicInteger badRequests = new AtomicInteger();
        String badStream = screen.streamServedWith("<html><body>Server busy</body></html>", badRequests);
        // Each array is a track written as uri, title, description and type.
        screen.savePlaylist(new String[] {stream, "Radio", "Live radio", "LIVE_STREAM"},
                new String[] {badStream, "Other radio", "Another live radio", "LIVE_STREAM"},
                new String[] {"missing.wav", "Gone", "Not in the app", "ASSET"},
                new String[] {"/music/tones.wav", "On the card", "A file", "FILE"});
        // A FILE track's tags are keyed by its path.
        ShadowMediaMetadataRetriever.addMetadata("/music/tones.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM,
                "Tones");
        screen.startFromLauncher();
        assertEquals(Arrays.asList("Radio", "Other radio", "Gone", "On the card"), screen.rows());

        screen.chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Radio\n\nEvening show", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("The stream is online.\nListeners: 7 now, 5 unique\nPeak listeners: 30\n"
                + "Most listeners allowed: 100\nBitrate: 128 kbit/s", ScreenDriver.dialogText(R.id.shoutcast_text));
        screen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        // A status page that does not parse: the title and description are shown, and the stream
        // is not asked again.
        screen.chooseFromRowMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Other radio", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("Another live radio", ScreenDriver.dialogText(R.id.description_text));
        assertEquals("", ScreenDriver.dialogText(R.id.shoutcast_text));
        screen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        screen.chooseFromRowMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Other radio", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("Another live radio", ScreenDriver.dialogText(R.id.description_text));
        // Two lookups of the failed stream made one request, so a stream whose status did not
        // parse is not fetched again.
        assertEquals(1, badRequests.get());
        screen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        // A file on the device: its tags.
        screen.chooseFromRowMenu(3, R.string.audio_context_menu_track_info);
        assertEquals("Tones", ScreenDriver.dialogText(R.id.album_text));
        screen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        // Goes on to the hook, which looks up row 2's missing asset and then makes a lookup with
        // no track.
        failedLookupsAreShown();
    }

    @Test
    public void ringtoneGoesThroughThePermissionStepsThenEachSoundIsSet() throws Exception {
        screen.startFromLauncher();
        // With settings writing denied, choosing the ringtone shows a dialog whose positive button
        // opens the system's write-settings page.
        screen.allowWriteSettings(false);
        screen.chooseFromRowMenu(1, R.string.audio_context_menu_ringtone);
        screen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent settingsPage = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settingsPage.getAction());
        screen.allowWriteSettings(true);
        // Coming back from that page with the permission granted leads on to the permission
        // request; once it is allowed, the job reaches SetRingtoneService.
        shadowOf(screen.activity).receiveResult(settingsPage, Activity.RESULT_OK, null);
        screen.answerPermissionRequest(true);
        assertEquals("SetRingtoneService", screen.handled.get(screen.handled.size() - 1));
        assertEquals(Arrays.asList("RINGTONE_SET"), screen.broadcasts(RINGTONES));

        // With the permissions given, notification and alarm go straight to the service.
        screen.chooseFromRowMenu(2, R.string.audio_context_menu_notification_sound);
        screen.chooseFromRowMenu(3, R.string.audio_context_menu_alarm_sound);
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), screen.broadcasts(RINGTONES));
        // A receiver is registered for RINGTONE_SET.
        assertFalse(shadowOf(screen.app).getReceiversForIntent(new Intent(RINGTONES + "RINGTONE_SET")).isEmpty());
        // sounds[i] belongs to row i + 1: the setting it writes and the media folder its copy is
        // placed in.
        String[][] sounds = {{Settings.System.RINGTONE, "Ringtones"},
                {Settings.System.NOTIFICATION_SOUND, "Notifications"}, {Settings.System.ALARM_ALERT, "Alarms"}};
        for (int i = 0; i < sounds.length; i++) {
            // Each setting holds a content URI that the fake media store maps to a file, whose
            // name and bytes must match the row's asset.
            File copy = screen.mediaStore.file(Uri.parse(Settings.System.getString(
                    screen.app.getContentResolver(), sounds[i][0])));
            assertTrue(sounds[i][0], copy.isFile());
            assertEquals(sounds[i][1], copy.getParentFile().getName());
            assertEquals(clip(i + 1), copy.getName());
            assertTrue(Arrays.equals(Files.readAllBytes(copy.toPath()), screen.assetBytes(clip(i + 1))));
        }
    }

    @Test
    public void shareSendsTheTracksText() throws Exception {
        int row = playedRow();
        screen.startFromLauncher();
        // Sharing from the menu of row + 1 sends a plain text message of the form "Listening to "
        // followed by that row's title.
        screen.chooseFromRowMenu(row + 1, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to " + tracks.get(row + 1), sent.getStringExtra(Intent.EXTRA_TEXT));

        screen.tapRow(row);
        // The options menu's share uses the playing track, row.
        screen.chooseOption(R.id.share);
        assertEquals("Listening to " + tracks.get(row), shadowOf(screen.activity).getNextStartedActivity()
                .getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgainAndSavesIt() throws Exception {
        // The saved playlist holds a single FILE track, so the first start shows it instead of the
        // expanded list.
        screen.savePlaylist(new String[] {"/music/morning.wav", "Morning", "", "FILE"});
        screen.startFromLauncher();
        assertEquals(Arrays.asList("Morning"), screen.rows());
        // The records are cleared so that only what refresh does is checked.
        screen.handled.clear();
        shadowOf(screen.app).clearBroadcastIntents();
        screen.chooseOption(R.id.refresh);
        assertEquals(Arrays.asList(manager + " EXPAND"), screen.handled);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), screen.broadcasts(managerBroadcast));
        assertEquals(tracks, screen.rows());
        // After the refresh, the refresh item's action view is collapsed again.
        assertFalse(screen.optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        screen.startFromLauncher();
        // Up starts the launcher's MainActivity and finishes this screen.
        screen.chooseOption(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.activity.isFinishing());
    }
}
