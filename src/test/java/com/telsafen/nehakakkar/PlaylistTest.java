/*
 * Tests the Playlist model against its rules. It checks how the current index moves under each
 * repeat and shuffle mode, how items are looked up and compared, and how .m3u entries fetched from
 * a local HTTP server are expanded, including a cancel from another thread. It also saves a
 * playlist file and reads it back. The HTTP tests keep their server in a field so that stopServer
 * ends it after each test, even when an assertion fails.
 */
package com.telsafen.nehakakkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;
import com.sun.net.httpserver.HttpServer;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of Playlist: the cursor under the repeat and shuffle modes, lookups, .m3u expansion
 * over HTTP with cancel, and the JSON file store.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    final Application app = RuntimeEnvironment.getApplication();
    HttpServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    /**
     * Builds a playlist with id "list" holding count asset tracks named t0.wav, t1.wav and so on.
     * The file names double as titles, and every description is null.
     */
    static Playlist tracks(int count) {
        String[] files = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = "ASSET";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", null);
        return builder.addTracks(files, files, new String[count], types).build();
    }

    /** The current index after each move, as "i,i,...". */
    static String moves(Playlist p, String steps) {
        // 'n' is a manual advance, 'e' an advance after the track completed, and any other
        // character, such as 'p', a step back.
        StringBuilder out = new StringBuilder();
        for (char step : steps.toCharArray()) {
            if (step == 'n')
                p.advance(Playlist.AdvanceReason.MANUAL);
            else if (step == 'e')
                p.advance(Playlist.AdvanceReason.COMPLETED);
            else
                p.previous();
            out.append(out.length() == 0 ? "" : ",").append(p.getCurrentIndex());
        }
        return out.toString();
    }

    @Test
    public void cursorFollowsTheRepeatMode() {
        Playlist p = tracks(3);
        // Without repeat, a new playlist starts before its first track, and advancing goes 0, 1, 2
        // and then past the end to -1. Stepping back from -1 returns to the last track, and
        // stepping back at 0 stays at 0.
        assertEquals("0,1,2,-1,2,1,0,0", moves(p, "nnnnpppp"));

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK, starting at 0: a completed track replays (0), while a manual advance still
        // moves on (1). Two completions then stay on 1, and manual advances end at -1 after the
        // last track.
        assertEquals("0,1,1,1,2,-1", moves(p, "eneenn"));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS, starting at -1: completing the last track wraps to 0, and stepping back from
        // 0 wraps to the last track, 2.
        assertEquals("0,1,2,0,2", moves(p, "nneep"));
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne() {
        Playlist p = tracks(8);
        p.setCurrentIndex(5);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        // sharesOrderWith is expected to hold for the same shuffled playlist but not for a fresh,
        // unshuffled playlist of the same size.
        assertTrue(p.sharesOrderWith(p));
        assertFalse(p.sharesOrderWith(tracks(8)));

        List<Integer> seen = new ArrayList<>();
        // Eight manual advances from index 5 must visit each of the eight tracks once, 5 first,
        // and then leave the playlist past its end at -1.
        for (int i = 0; i < 8; i++) {
            seen.add(p.getCurrentIndex());
            p.advance(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals(-1, p.getCurrentIndex());
        assertEquals(Integer.valueOf(5), seen.get(0));
        seen.sort(null);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7), seen);
    }

    @Test
    public void lookupsAndIdentity() {
        Playlist p = tracks(2);
        // Positions out of range give null rather than throwing, and a new playlist has no current
        // item.
        assertNull(p.getItem(2));
        assertNull(p.getUri(-1));
        assertNull(p.getCurrentItem());
        assertFalse(p.isCurrentIndex(-1));
        assertEquals(1, p.indexOfUri("t1.wav"));
        assertEquals(-1, p.indexOf(AudioItem.empty()));
        // isSamePlaylist holds for another playlist with the same id "list" even though it has
        // fewer tracks. matches does not hold for a separately built playlist with the same two
        // tracks.
        assertTrue(p.isSamePlaylist(tracks(1)));
        assertFalse(p.isSamePlaylist(null));
        assertFalse(p.matches(tracks(2)));

        Parcel parcel = Parcel.obtain();
        p.getItem(1).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // An item rebuilt from a Parcel is areSame with its source and is found by indexOf, so
        // indexOf does not need the same object. Two empty items are never the same.
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(copy, p.getItem(1)));
        assertEquals(1, p.indexOf(copy));
        assertFalse(AudioItem.areSame(AudioItem.empty(), AudioItem.empty()));
    }

    @Test
    public void isExpandableWhenSomeTypeIsPlaylist() {
        // The types array holds a PLAYLIST entry, so the list is expandable; passing the titles
        // array as the types gives false.
        assertTrue(Playlist.isExpandable(app, R.array.Audio215655_track_types, R.array.Audio215655_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio215655_track_titles, R.array.Audio215655_track_files));
    }

    @Test
    public void m3uOverHttpResolvesRelativeEntries() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lists/a.m3u", exchange -> {
            // The list has an #EXTM3U header, an #EXTINF title for the entry after it, a relative
            // entry, a blank line and an absolute URL.
            byte[] body = "#EXTM3U\n#EXTINF:3,Near\nb.mp3\n\nhttp://example.invalid/c.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";

        Playlist p = new Playlist.PlaylistBuilder("web", null).addTracks(new String[] {"x.wav", base + "a.m3u"},
                new String[] {"X", "Web"}, new String[2], new String[] {"ASSET", "PLAYLIST"}).build();

        // The PLAYLIST entry is replaced by its two entries. b.mp3 is resolved against the .m3u's
        // folder and takes the title Near and the type URL, the absolute URL stays unchanged, and
        // the blank line adds nothing.
        assertEquals(3, p.size());
        assertEquals(base + "b.mp3", p.getUri(1));
        assertEquals("Near", p.getItem(1).title);
        assertEquals(AudioItem.TrackType.URL, p.getItem(1).type);
        assertEquals("http://example.invalid/c.mp3", p.getUri(2));
    }

    @Test
    public void cancelFromAnotherThreadStopsTheExpansion() throws Exception {
        CountDownLatch requested = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler signals that the request has arrived, then holds its answer until the test
        // has cancelled, so the cancel lands while the expansion waits on the network.
        server.createContext("/a.m3u", exchange -> {
            requested.countDown();
            try {
                cancelled.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still sends the answer, so the worker is not
                // left waiting.
                Thread.currentThread().interrupt();
            }
            byte[] body = "b.mp3\nc.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String m3u = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.m3u";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("web", null);
        // A new builder is pending; it must be running while the request is outstanding.
        assertTrue(builder.isPending());
        Thread worker = new Thread(() -> builder.addTracks(new String[] {"x.wav", m3u, "y.wav"},
                new String[3], new String[3], new String[] {"ASSET", "PLAYLIST", "ASSET"}));
        worker.start();

        requested.await();
        assertTrue(builder.isRunning());
        builder.cancel();
        cancelled.countDown();
        worker.join();

        assertTrue(builder.isCancelled());
        // Only x.wav, added before the .m3u, remains: once cancelled, neither the list's entries
        // nor y.wav after it are added.
        assertEquals(1, builder.build().size());
    }

    @Test
    public void playlistFileRoundTripAndMissingFile() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id1", "Name");
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.ownerClassName = "Owner";
        builder.description = "d";
        builder.category = "c";
        Playlist saved = builder.addTracks(new String[] {"a.wav", "http://h/b.mp3"}, new String[] {"A", "B"},
                new String[] {"da", null}, new String[] {"ASSET", "LIVE_STREAM"}).build();
        // folder is set on the built playlist, not on the builder, and must still be saved and
        // read back.
        saved.folder = "music";
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(saved).save(app, "p.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "p.json");
        assertFalse(file.isCancelled());
        assertTrue(file.lastModified >= before && file.lastModified <= System.currentTimeMillis());
        Playlist read = file.readPlaylist(app);
        // The fields that were never set, author and artwork, come back null.
        assertEquals(Arrays.asList("id1", "Name", "music", "AUTOMATIC", "Owner", "d", null, "c", null),
                Arrays.asList(read.id, read.name, read.folder, read.kind.name(), read.ownerClassName,
                        read.description, read.author, read.category, read.artwork));
        assertEquals(2, read.size());
        assertTrue(AudioItem.areSame(saved.getItem(0), read.getItem(0)));
        assertEquals("da", read.getItem(0).description);
        assertTrue(read.getItem(1).type.isLiveStream());

        Playlist.PlaylistFile missing = new Playlist.PlaylistFile();
        try {
            // Loading a file that does not exist throws FileNotFoundException and leaves the file
            // object marked as failed.
            missing.load(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(missing.hasFailed());
        }
    }
}
