/*
 * Drives each playlist manager IntentService under Robolectric with the intents its screen sends,
 * then checks the broadcasts it answers with, the playlist it holds and the status it stores.
 * intent and expand build the intents, and handle runs each one to completion. broadcasts reads
 * the recorded broadcasts and then clears them, so each check sees only what the last run sent.
 * The managers keep their current playlist in static state, reached directly for
 * Audio215655_PlaylistManager and by reflection for the others. All managers share one file name,
 * so a test deletes the file before it expects a manager to start without one.
 */
package com.telsafen.nehakakkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist managers on the intents their screens send: expand (and save), load, save and
 * cancel, answered by broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this one prefix for every manager, while actions and broadcasts use the
     * per-manager prefix built by prefix.
     */
    static final String EXTRA = "com.telsafen.nehakakkar.PlaylistManager.extra.";
    static final String FILE = "Audio215655_playlist.json";
    static final String ID = "Audio215655/playlist_692859_675887_215655";

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Makes the underscores of the class name into dots, e.g. Audio215655_PlaylistManager gives
     * "com.telsafen.nehakakkar.Audio215655.PlaylistManager.".
     */
    static String prefix(Class<?> manager) {
        return "com.telsafen.nehakakkar." + manager.getSimpleName().replace("_", ".") + ".";
    }

    static Intent intent(Class<? extends IntentService> manager, String action) {
        // Builds an explicit intent for the manager class with the action "<prefix>action.<name>".
        // FILENAME is always set, and a later putExtra with the same key replaces it, as the
        // empty-name load below does.
        return new Intent(prefix(manager) + "action." + action, null, RuntimeEnvironment.getApplication(), manager)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    /** EXPAND as the screen sends it, after seeding the manager with an empty playlist. */
    Intent expand(Class<? extends IntentService> manager) throws Exception {
        // The manager is seeded with an AUTOMATIC playlist that has only an id, so the tests can
        // check that the expanded playlist keeps this id while it gains the tracks from the
        // resource arrays.
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.id = ID;
        seed.kind = Playlist.PlaylistKind.AUTOMATIC;
        setPlaylist(manager, seed.build());
        return intent(manager, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio215655_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio215655_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio215655_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio215655_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    static <T extends IntentService> T handle(Class<T> manager, Intent intent) {
        // Creates the service, passes it the intent once and destroys it, all on the test thread
        // before the call returns, and returns the instance.
        return Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy().get();
    }

    /**
     * Tries each '|'-separated name as a method declared on the manager itself with exactly these
     * parameter types, and makes the first one found callable even if it is not public. When no
     * name matches, the exception names the whole list of alternatives.
     */
    static Method method(Class<?> manager, String name, Class<?>... parameters) throws Exception {
        for (String n : name.split("\\|")) {
            try {
                Method m = manager.getDeclaredMethod(n, parameters);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // try the manager's other name
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void setPlaylist(Class<?> manager, Playlist playlist) throws Exception {
        // The accessor is static, so the invoke target is null.
        method(manager, "setCurrentPlaylist|setPlaylist", Playlist.class).invoke(null, playlist);
    }

    static Playlist getPlaylist(Class<?> manager) throws Exception {
        return (Playlist) method(manager, "getCurrentPlaylist|getPlaylist").invoke(null);
    }

    List<String> broadcasts(Class<?> manager) {
        List<String> sent = new ArrayList<>();
        // Each entry is the action with "<prefix>broadcast." removed, plus ":STATUS" when a status
        // extra is present, e.g. "PLAYLIST_NOT_LOADED:NOT_FOUND".
        for (Intent i : shadowOf(app).getBroadcastIntents())
            sent.add(i.getAction().replace(prefix(manager) + "broadcast.", "")
                    + (i.hasExtra(EXTRA + "STATUS") ? ":" + i.getStringExtra(EXTRA + "STATUS") : ""));
        // Clearing makes the next call report only broadcasts sent after this one. Calls whose
        // result is ignored are there only to drain earlier broadcasts.
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        // Gives one "uri type title" string per item, so order, type and title are all compared in
        // one assertion.
        for (int i = 0; i < playlist.size(); i++)
            uris.add(playlist.getUri(i) + " " + playlist.getItem(i).type + " " + playlist.getItem(i).title);
        return uris;
    }

    /**
     * The four asset tracks that the Audio215655 resource arrays expand into, in order; every
     * manager is expected to produce this same list.
     */
    static final List<String> EXPANDED = Arrays.asList(
            "Audio215655_1.wav ASSET Tone A", "Audio215655_2.wav ASSET Tone B",
            "Audio215655_3.wav ASSET Tone C", "Audio215655_4.wav ASSET Tone D");

    /**
     * With SAVE_AFTER_EXPANDING set, the expansion must send PLAYLIST_EXPANDED before
     * PLAYLIST_SAVED, write the file into the app's files folder and leave the status SAVED.
     */
    @Test
    public void expandBroadcastsTheExpandedTracksAndSavesThem() throws Exception {
        handle(Audio215655_PlaylistManager.class, expand(Audio215655_PlaylistManager.class));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                broadcasts(Audio215655_PlaylistManager.class));
        Playlist expanded = Audio215655_PlaylistManager.getCurrentPlaylist();
        assertEquals(ID, expanded.id);
        assertEquals(EXPANDED, uris(expanded));
        assertTrue(app.getFileStreamPath(FILE).isFile());
        assertEquals(PlaylistStatus.SAVED, Audio215655_PlaylistManager.getStatus(app));
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndLoadWhileFreshReadsItBack() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, "Tones");
        builder.author = "me";
        Audio215655_PlaylistManager.setCurrentPlaylist(builder.addTracks(app, R.array.Audio215655_track_files,
                R.array.Audio215655_track_titles, R.array.Audio215655_track_descriptions,
                R.array.Audio215655_track_types).build());
        // SAVE writes whatever playlist is current. Clearing it afterwards forces LOAD to rebuild
        // it from the file, name and author included, and a file saved just now counts as FRESH.
        handle(Audio215655_PlaylistManager.class, intent(Audio215655_PlaylistManager.class, "SAVE"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts(Audio215655_PlaylistManager.class));

        Audio215655_PlaylistManager.setCurrentPlaylist(null);
        handle(Audio215655_PlaylistManager.class, intent(Audio215655_PlaylistManager.class, "LOAD"));

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts(Audio215655_PlaylistManager.class));
        Playlist loaded = Audio215655_PlaylistManager.getCurrentPlaylist();
        assertEquals(EXPANDED, uris(loaded));
        assertEquals("Tones", loaded.name);
        assertEquals("me", loaded.author);
        assertEquals(PlaylistStatus.FRESH, Audio215655_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        Class<Audio215655_PlaylistManager> manager = Audio215655_PlaylistManager.class;
        // Nothing has been written in this test yet, so the first load ends as NOT_FOUND.
        handle(manager, intent(manager, "LOAD"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), broadcasts(manager));

        handle(manager, expand(manager));
        broadcasts(manager);
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Moves the saved file's savedAt two days back (2 × 86,400,000 ms) and writes it over the
        // file, so the same load then reports STALE instead of loading.
        json.put("savedAt", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        handle(manager, intent(manager, "LOAD"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), broadcasts(manager));

        // With the file name extra replaced by an empty one, the load is expected to end as an
        // ERROR broadcast with status ERROR_LOADING rather than NOT_FOUND.
        handle(manager, intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING"), broadcasts(manager));
    }

    @Test
    public void cancelEndsALoadAsCancelled() throws Exception {
        Class<Audio215655_PlaylistManager> manager = Audio215655_PlaylistManager.class;
        handle(manager, expand(manager));
        broadcasts(manager);
        Playlist before = Audio215655_PlaylistManager.getCurrentPlaylist();

        // The service is created but handed no intent, so the cancel reaches onStartCommand before
        // any load runs. The load is then run directly through onHandleIntent on the test thread.
        Audio215655_PlaylistManager service = Robolectric.buildIntentService(manager, null).create().get();
        service.onStartCommand(intent(manager, "CANCEL"), 0, 1);
        service.onHandleIntent(intent(manager, "LOAD"));

        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), broadcasts(manager));
        // A cancelled load must leave the very same playlist object current, not a copy or null.
        assertSame(before, Audio215655_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelBeforeAnExpandEndsItAsCancelledOnce() throws Exception {
        for (Class<? extends IntentService> manager : Arrays.asList(Audio215655_PlaylistManager.class,
                Audio215660_PlaylistManager.class, Audio215664_PlaylistManager.class,
                Audio215670_PlaylistManager.class, Audio215675_PlaylistManager.class,
                Audio215677_PlaylistManager.class, Audio215678_PlaylistManager.class,
                Audio218480_PlaylistManager.class)) {
            Intent expand = expand(manager);
            IntentService service = Robolectric.buildIntentService(manager, null).create().get();
            service.onStartCommand(intent(manager, "CANCEL"), 0, 1);
            // Reflection finds onHandleIntent as each manager declares it, whatever its access.
            // The expansion then runs after the cancel and must report CANCELLED_EXPANDING exactly
            // once and store that status.
            method(manager, "onHandleIntent", Intent.class).invoke(service, expand);

            assertEquals(manager.getSimpleName(), Arrays.asList("ERROR:CANCELLED_EXPANDING"), broadcasts(manager));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, method(manager, "getStatus|readStatus", ContextWrapper.class)
                    .invoke(null, app));
        }
    }

    @Test
    public void statusHelpersAnswerFromTheStoredStatus() {
        // Each case pairs a stored status with the expected answers of isLoadingOrExpanding,
        // isSavingOrExpanding and isExpanding. For example, EXPANDING counts for all three, while
        // SAVING counts only for the second.
        String[][] cases = {{"LOADING", "true false false"}, {"EXPANDING", "true true true"},
                {"SAVING", "false true false"}, {"SAVED", "false false false"}};
        for (String[] c : cases) {
            // Writes the status straight into the manager's preferences (mode 0 is MODE_PRIVATE)
            // and commits it synchronously, so the helpers read it at once without running the
            // service.
            app.getSharedPreferences("com.telsafen.nehakakkar.Audio215655.PlaylistManager", 0).edit()
                    .putString("STATUS", c[0]).commit();
            assertEquals(c[0], c[1], Audio215655_PlaylistManager.isLoadingOrExpanding(app) + " "
                    + Audio215655_PlaylistManager.isSavingOrExpanding(app) + " "
                    + Audio215655_PlaylistManager.isExpanding(app));
        }
    }

    @Test
    public void everyOtherManagerExpandsSavesAndLoads() throws Exception {
        List<Class<? extends IntentService>> managers = Arrays.asList(
                Audio215660_PlaylistManager.class, Audio215664_PlaylistManager.class,
                Audio215670_PlaylistManager.class, Audio215675_PlaylistManager.class,
                Audio215677_PlaylistManager.class, Audio215678_PlaylistManager.class,
                Audio218480_PlaylistManager.class);
        for (Class<? extends IntentService> manager : managers) {
            // Every manager uses the same file name, so each pass deletes what the previous
            // manager saved before it expands.
            app.deleteFile(FILE);
            handle(manager, expand(manager));
            assertEquals(manager.getSimpleName(), Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                    broadcasts(manager));
            assertEquals(manager.getSimpleName(), EXPANDED, uris(getPlaylist(manager)));

            // Clearing the current playlist makes the following load rebuild it from the file the
            // expansion just saved.
            setPlaylist(manager, null);
            handle(manager, intent(manager, "LOAD"));
            assertEquals(manager.getSimpleName(), Arrays.asList("PLAYLIST_LOADED"), broadcasts(manager));
            assertEquals(manager.getSimpleName(), EXPANDED, uris(getPlaylist(manager)));
            assertEquals(ID, getPlaylist(manager).id);
        }
    }
}
