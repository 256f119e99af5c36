/*
 * Exercises the background lookups that feed track info: ResultCallback fetching a stream server's
 * status page, AssetInfoTask reading tags from an asset descriptor, and FileMetadataLoader reading
 * tags from a path. A real local HTTP server answers /7.html with whatever page holds, or with 404
 * when it is null. ShadowMediaMetadataRetriever supplies tag values and failures. Every task runs
 * to completion on its worker, then the main looper is drained so the callbacks have fired before
 * the assertions. The callbacks log to calls in order, noting whether they ran on the main thread.
 */
package com.telsafen.nehakakkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info lookups: a live stream's status page over HTTP, and tags of assets and files. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile String page;
    /**
     * The success test only passes if the lookup turns this stream URL into a request for /7.html
     * on the same host and port, the only context the server has.
     */
    private String streamUrl;
    /**
     * Ordered log of callbacks, so tests can assert both which callbacks came and in what order.
     */
    private final List<String> calls = new ArrayList<>();
    private LoadResult result;
    private TrackInfo info;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            String body = page;
            if (body == null) {
                // A length of -1 means the response has no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = body.getBytes("UTF-8");
                // The length is the count of encoded bytes, not of characters, so non-ASCII pages
                // still match their header.
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        });
        server.start();
        // The port is read only after binding, since it was chosen by the system.
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }

    private void run(AsyncTask<?, ?, ?> task) throws Exception {
        // get blocks until the background work ends, with a limit so a hung connection fails the
        // test. onPostExecute is only posted to the main looper, which Robolectric keeps paused,
        // so idle() is what delivers the callback.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void lookUp() throws Exception {
        run(new ResultCallback(new ResultCallback.PlaylistListener() {
            @Override
            public void onResult(LoadResult loaded) {
                calls.add("result on main " + (Looper.myLooper() == Looper.getMainLooper()));
                result = loaded;
            }

            @Override
            public void onError(String url, int code) {
                calls.add("error " + url + " " + code);
            }
        }).execute(streamUrl));
    }

    @Test
    public void streamStatusIsReadFromTheServersStatusPage() throws Exception {
        // The body holds comma-separated fields, read in order as current, status, peak, max,
        // unique and bitrate. The title contains a comma yet must arrive whole, so everything
        // after the sixth comma is taken as the title.
        page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,100,9,128,Band - Song, live</body></html>";
        lookUp();
        assertEquals("[result on main true]", calls.toString());
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Band - Song, live", result.getSongTitle());
    }

    @Test
    public void failedOrUnparseablePagesReportTheirCodeThenAnEmptyResult() throws Exception {
        // A 404 is reported as code -1, not as the HTTP status, and is still followed by onResult
        // with the empty result.
        page = null;
        lookUp();
        assertEquals("[error " + streamUrl + " -1, result on main true]", calls.toString());
        assertSame(LoadResult.empty(), result);

        calls.clear();
        // A page with no status fields gives code -3, which tells a parse failure from a failed
        // fetch.
        page = "<html><body>Not a status page</body></html>";
        lookUp();
        assertEquals("[error " + streamUrl + " -3, result on main true]", calls.toString());
        // assertSame holds because empty() hands back one shared instance rather than a new one
        // each time.
        assertSame(LoadResult.empty(), result);
        // The empty result's title is a string, not null, so callers can show it directly.
        assertEquals("", result.getSongTitle());
    }

    private TrackInfoCallback keepInfo() {
        return loaded -> {
            calls.add("info on main " + (Looper.myLooper() == Looper.getMainLooper()));
            info = loaded;
        };
    }

    @Test
    public void assetTagsAreReadAndTheAssetClosed() throws Exception {
        // The file can stay empty: the shadow retriever matches on the data source, not on
        // content.
        File file = File.createTempFile("track", ".mp3");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // This key matches only if the task gives the retriever the asset's descriptor with its
        // start offset and length, which is how the tags below reach it.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        run(new AssetInfoTask(keepInfo()).execute(asset));
        assertEquals("[info on main true]", calls.toString());
        assertEquals("Tone", info.title);
        assertEquals("Maker", info.artist);
        assertEquals("Tests", info.album);
        assertEquals("2024", info.year);
        // An invalid descriptor afterwards shows that the task closes the asset once the tags are
        // read.
        assertFalse(asset.getFileDescriptor().valid());
    }

    @Test
    public void fileTagsAreReadAndAnUnreadableFileGivesNull() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "A");
        run(new FileMetadataLoader(keepInfo()).execute("/music/a.mp3"));
        assertEquals("A", info.title);

        // Registering an exception for this path makes setting the data source throw, as for an
        // unreadable file.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/bad.mp3"),
                new IllegalArgumentException("unreadable"));
        run(new FileMetadataLoader(keepInfo()).execute("/music/bad.mp3"));
        // Both runs call back once on the main thread; the failing one delivers null rather than
        // skipping the callback or leaving the earlier info in place.
        assertEquals("[info on main true, info on main true]", calls.toString());
        assertNull(info);
    }
}
