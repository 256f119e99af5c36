/*
 * Robolectric tests that drive the Audio215660 screen through ScreenDriver as a user would:
 * starting it from the launcher, restarting it, choosing from row context menus and pressing
 * dialog buttons. They check the playlist manager's services and broadcasts when the list is first
 * expanded and saved, and later loaded. They check what the track-info dialog shows for an asset,
 * an asset that cannot be opened, a missing playlist and two live streams served locally. They
 * also check that Up returns to MainActivity.
 */
package com.telsafen.nehakakkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The screen without a player, started from the launcher and used as a user uses it. */
@RunWith(RobolectricTestRunner.class)
public class Audio215660Test {
    /**
     * The prefix of the playlist manager's broadcast actions; the tests compare what follows it,
     * such as PLAYLIST_SAVED.
     */
    static final String MANAGER = "com.telsafen.nehakakkar.Audio215660.PlaylistManager.broadcast.";

    final ScreenDriver screen = new ScreenDriver(Audio215660.class);

    @After
    public void stopServers() {
        // Stops any stream servers the test started, so none outlives it.
        screen.stopServers();
    }

    @Test
    public void listIsExpandedAndSavedThenLoadedFromItsFile() throws Exception {
        screen.startFromLauncher();
        // A first start finds no playlist file, so the manager runs a load and then an expand, in
        // that order.
        assertEquals(Arrays.asList("Audio215660_PlaylistManager LOAD", "Audio215660_PlaylistManager EXPAND"),
                screen.handled);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                screen.broadcasts(MANAGER));
        assertEquals(Arrays.asList("Tone 60 A", "Tone 60 B", "Tone 60 C"), screen.rows());

        // After a restart the saved file is read, so no expand runs and a PLAYLIST_LOADED
        // broadcast is expected.
        screen.restart();
        assertFalse(screen.handled.toString(), screen.handled.contains("Audio215660_PlaylistManager EXPAND"));
        assertTrue(screen.broadcasts(MANAGER).contains("PLAYLIST_LOADED"));
        assertEquals(Arrays.asList("Tone 60 A", "Tone 60 B", "Tone 60 C"), screen.rows());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsOrItsFallbackOrTheFailureToast() throws Exception {
        // Only the artist tag is given to the second asset; the title and description asserted
        // below are still expected in the dialog.
        ShadowMediaMetadataRetriever.addMetadata(screen.asset("Audio215660_2.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine");
        screen.startFromLauncher();
        screen.chooseFromRowMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Tone 60 B", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("Sine", ScreenDriver.dialogText(R.id.artist_text));
        assertEquals("A middle tone", ScreenDriver.dialogText(R.id.description_text));
        screen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        // An asset that cannot be opened: the item's own title and description.
        ((Audio215660) screen.activity).playlist.folder = "gone";
        screen.chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Tone 60 A", ScreenDriver.dialogText(R.id.title_text));
        // With the folder changed, the asset's path no longer resolves, so no artist is shown.
        assertEquals("", ScreenDriver.dialogText(R.id.artist_text));
        assertEquals("A low tone", ScreenDriver.dialogText(R.id.description_text));
        screen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        // No item at the chosen place.
        ((Audio215660) screen.activity).playlist = null;
        screen.chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
        assertEquals(screen.app.getString(R.string.unable_to_get_track_info), ScreenDriver.toast());
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusAndDoesNotAskAFailedPageAgain() throws Exception {
        // The good page's text "5,1,9,50,4,96,Singer - Song" parses as 5 listeners now, status 1,
        // peak 9, at most 50, 4 unique, 96 kbit/s and the song title, which is what the dialog
        // text below lists.
        String stream = screen.streamServedWith("<html><body>5,1,9,50,4,96,Singer - Song</body></html>",
                new AtomicInteger());
        AtomicInteger badRequests = new AtomicInteger();
        // badRequests counts how many times the busy page is requested.
        String badStream = screen.streamServedWith("<html><body>Server busy</body></html>", badRequests);
        screen.savePlaylist(new String[] {stream, "Radio", "Live radio", "LIVE_STREAM"},
                new String[] {badStream, "Other radio", "Another live radio", "LIVE_STREAM"});
        screen.startFromLauncher();

        screen.chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Radio\n\nSinger - Song", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("The stream is online.\nListeners: 5 now, 4 unique\nPeak listeners: 9\n"
                + "Most listeners allowed: 50\nBitrate: 96 kbit/s", ScreenDriver.dialogText(R.id.shoutcast_text));
        screen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        // The busy stream's info is opened twice; a count of one shows that the second dialog used
        // the first lookup's outcome instead of asking again.
        screen.chooseFromRowMenu(1, R.string.audio_context_menu_track_info);
        screen.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        screen.chooseFromRowMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Other radio", ScreenDriver.dialogText(R.id.title_text));
        // A page that cannot be parsed leaves the status text empty, and the title shows the
        // item's title alone.
        assertEquals("", ScreenDriver.dialogText(R.id.shoutcast_text));
        assertEquals(1, badRequests.get());
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        screen.startFromLauncher();
        // android.R.id.home is the option id that the toolbar's Up button sends.
        screen.chooseOption(android.R.id.home);
        Intent up = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.activity.isFinishing());
    }
}
