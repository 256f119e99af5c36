package com.telsafen.nehakakkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.provider.Settings;
import java.util.Arrays;
import org.junit.Test;

/** The first audio screen, started from the launcher and used as a user uses it. */
public class Audio215655Test extends PlayerScreenJobs {
    public Audio215655Test() {
        // Its track info shows the clip's tags alone.
        super(Audio215655.class, "Playlist 1", Arrays.asList("Tone A", "Tone B", "Tone C", "Tone D"), null);
    }

    /**
     * Here an asset that cannot be opened gives a failure toast; the progress dialog made on its
     * own starts no lookup, so no trackless lookup fails.
     */
    @Override
    void failedLookupsAreShown() throws Exception {
        screen.chooseFromRowMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Error getting the track info.", ScreenDriver.toast());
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
