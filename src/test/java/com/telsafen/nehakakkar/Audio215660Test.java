package com.telsafen.nehakakkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The screen without a player, started from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio215660Test {

    @After
    public void reset() {
        DataSource.reset();
    }

    /** Opens the screen from the launcher as a user does, then runs the manager's work. */
    static Audio215660 open() throws Exception {
        Activity launcher = MainActivityTest.startLauncher();
        ListView list = MainActivityTest.screenList(launcher);
        int position = java.util.Arrays.asList(MainActivity.SCREENS).indexOf(Audio215660.class);
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Audio215660 screen = Robolectric.buildActivity(Audio215660.class, intent).setup().get();
        runManager();
        return screen;
    }

    /** Handles each intent sent to the manager, delivering its broadcasts, until none is left. */
    static void runManager() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent sent; (sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Robolectric.buildIntentService(Audio215660_PlaylistManager.class, sent).create().handleIntent().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static RecyclerView rows(Audio215660 screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    /** Chooses "track info" in the context menu of the row at position, and waits for the lookup. */
    static void trackInfo(Audio215660 screen, int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(Audio215660.GROUP_TRACK_INFO);
        screen.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
        AsyncTask<?, ?, ?> task = screen.trackInfoTask;
        if (task != null)
            task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String shown(Audio215660 screen, int id) {
        return ((TextView) screen.trackInfoView.findViewById(id)).getText().toString();
    }

    @Test
    public void listIsExpandedAndSavedThenLoadedFromTheFile() throws Exception {
        Audio215660 first = open();
        assertEquals(PlaylistStatus.SAVED, Audio215660_PlaylistManager.getStatus(first));
        assertEquals(3, first.playlist.size());
        RecyclerView recycler = rows(first);
        assertEquals(3, recycler.getChildCount());
        assertEquals("Tone 60 C", ((TextView) recycler.getChildAt(2).findViewById(R.id.row_title)).getText());
        assertTrue(new File(first.getFilesDir(), Audio215660.PLAYLIST_FILE).exists());

        Audio215660 next = open();
        assertEquals(PlaylistStatus.FRESH, Audio215660_PlaylistManager.getStatus(next));
        assertEquals(3, next.playlist.size());
        assertEquals("Tone 60 C", next.playlist.getItem(2).title);
    }

    @Test
    public void trackInfoShowsAnAssetsTagsOrItsFallbackOrTheFailureToast() throws Exception {
        Audio215660 screen = open();
        // Assets are told apart by their place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = screen.getAssets().openFd("Audio215660_2.wav");
        DataSource tone = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        fd.close();

        trackInfo(screen, 1);
        assertTrue(screen.showingTrackInfo);
        assertEquals("Tone 60 B", shown(screen, R.id.title_text));
        assertEquals("Sine", shown(screen, R.id.artist_text));
        assertEquals("Tones", shown(screen, R.id.album_text));
        assertEquals("A middle tone", shown(screen, R.id.description_text));

        screen.showingTrackInfo = false;
        screen.playlist.folder = "gone";
        trackInfo(screen, 0);
        assertTrue(screen.showingTrackInfo);
        assertEquals("Tone 60 A", shown(screen, R.id.title_text));
        assertEquals("", shown(screen, R.id.artist_text));
        assertEquals("A low tone", shown(screen, R.id.description_text));

        screen.showingTrackInfo = false;
        trackInfo(screen, 7);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(!screen.showingTrackInfo);
    }

    @Test
    public void trackInfoShowsALiveStreamsStatus() throws Exception {
        int[] requests = {0};
        String[] page = {"5,1,9,50,4,96,Singer - Song"};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests[0]++;
            byte[] body = page[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Audio215660 screen = open();
            String live = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            screen.playlist = new Playlist.PlaylistBuilder("live", "Live").addTracks(new String[] {live},
                    new String[] {"Radio"}, new String[] {""}, new String[] {"LIVE_STREAM"}).build();
            trackInfo(screen, 0);
            assertTrue(shown(screen, R.id.title_text).endsWith("Singer - Song"));
            String status = shown(screen, R.id.shoutcast_text);
            assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
            assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 96)));

            // A page that cannot be read is not asked for again.
            page[0] = "no status here";
            trackInfo(screen, 0);
            trackInfo(screen, 0);
            assertEquals(2, requests[0]);
            // (Robolectric prepares a managed dialog only when it creates it, so the fields are read.)
            assertEquals("Radio", screen.trackTitle);
            assertEquals("", screen.trackShoutcast);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        Audio215660 screen = open();
        assertTrue(screen.getSupportActionBar().getDisplayOptions() != 0);
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertNotNull(up);
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
