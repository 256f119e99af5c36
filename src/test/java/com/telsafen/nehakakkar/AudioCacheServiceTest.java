package com.telsafen.nehakakkar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telsafen.nehakakkar.CacheItem.CacheState;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * AudioCacheService driven by its own intents, with tracks served from 127.0.0.1; the services it
 * starts are run as the system runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes of the service's action, broadcast and extra names; a test appends the short name,
     * such as DOWNLOAD or FROM_URI.
     */
    private static final String ACTION = "com.telsafen.nehakakkar.AudioCache.action.";
    private static final String BROADCAST = "com.telsafen.nehakakkar.AudioCache.broadcast.";
    private static final String EXTRA = "com.telsafen.nehakakkar.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened by the server once the first half of a /slow response is flushed, so a test knows the
     * download is under way.
     */
    private final CountDownLatch slowSent = new CountDownLatch(1);
    /**
     * Holds a /slow response open until a test, or the teardown, opens it.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Any /slow handler still waiting is released before the server stops.
        slowRelease.countDown();
        server.stop(0);
    }

    /**
     * The exact body served for a path: "/a.mp3" gives the bytes of "clip /a.mp3", which the tests
     * compare with the written file.
     */
    private static byte[] clip(String path) {
        return ("clip " + path).getBytes();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Only paths ending in .html are typed as pages; the refused-jobs test expects the service
        // to reject such a download with a message naming text/html.
        String type = path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg";
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean accepted = "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"));
        // A response length of 0 makes HttpServer send the body chunked, with no length known in
        // advance.
        exchange.sendResponseHeaders(path.startsWith("/missing") || !accepted ? 404 : 200, 0);
        OutputStream out = exchange.getResponseBody();
        out.write(clip(path));
        // A /slow response sends one clip, waits up to 10 seconds for slowRelease, then sends a
        // second clip.
        if (path.startsWith("/slow")) {
            out.flush();
            slowSent.countDown();
            try {
                slowRelease.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the server thread can still see it.
                Thread.currentThread().interrupt();
            }
            out.write(clip(path));
        }
        out.close();
    }

    /**
     * job("DOWNLOAD", "FROM_URI", url) gives the action ending in action.DOWNLOAD, with the url
     * under the extra ending in extra.FROM_URI.
     */
    private static Intent job(String action, String extra, String value) {
        return new Intent(ACTION + action).putExtra(EXTRA + extra, value);
    }

    /** Starts the cache service and reaches it through its binder, as a client does. */
    @SuppressWarnings("unchecked")
    private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // onBind is called directly, and the service is read back from the ServiceBinder's weak
        // reference, which stays set while the controller holds the service.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceReference.get();
    }

    /**
     * Runs each service started meanwhile, and delivers the broadcasts, until none is left. Each
     * start intent crosses a Parcel, as it does on its way through the system.
     */
    private void runStartedServices() throws ClassNotFoundException {
        // Idling first runs the main-thread work that the last command posted, which may start
        // services.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
            // The Parcel round trip passes on only what survives being written out, so the service
            // cannot receive an object the intent held by reference.
            Parcel parcel = Parcel.obtain();
            sent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent started = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // Parcelable extras of this app's classes need this class loader to be read back.
            started.setExtrasClassLoader(getClass().getClassLoader());
            // Every started service is run as an IntentService; asSubclass throws if one is not.
            Class<? extends IntentService> type =
                    Class.forName(started.getComponent().getClassName()).asSubclass(IntentService.class);
            // Each started service handles its intent to the end on this thread and is then
            // destroyed.
            Robolectric.buildIntentService(type, started).create().handleIntent().destroy();
            // Idling again delivers what that service posted and broadcast; any services it
            // started are taken on the next turn of the loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The broadcasts sent with the action, in order. */
    private List<Intent> sent(String action) {
        // Scans every broadcast the app has sent so far, so the counts grow over the course of a
        // test.
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private AudioCacheService downloaded(ServiceController<AudioCacheService> controller, String... paths)
            throws ClassNotFoundException {
        for (String path : paths) {
            // Each path is sent as its own DOWNLOAD command before any started service runs.
            controller.withIntent(job("DOWNLOAD", "FROM_URI", base + path)).startCommand(0, 1);
        }
        runStartedServices();
        return bind(controller);
    }

    @Test
    public void downloadWritesEachFileAndThenAnswersFromTheCache() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = downloaded(controller, "/a.mp3", "/b.mp3");
        // The binder leads back to the very instance the controller created.
        assertSame(controller.get(), service);

        List<Intent> done = sent(BROADCAST + "DOWNLOADED");
        assertEquals(2, done.size());
        for (int i = 0; i < 2; i++) {
            String uri = base + (i == 0 ? "/a.mp3" : "/b.mp3");
            assertEquals(uri, done.get(i).getStringExtra(EXTRA + "FROM_URI"));
            assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
            assertTrue(service.isCached(uri));
            assertEquals(done.get(i).getStringExtra(EXTRA + "TO_PATH"), service.getPath(uri));
            assertArrayEquals(clip(i == 0 ? "/a.mp3" : "/b.mp3"), Files.readAllBytes(new File(service.getPath(uri)).toPath()));
        }

        // A track already downloaded starts no new service and is answered at once with its cached
        // path.
        controller.withIntent(job("DOWNLOAD", "FROM_URI", base + "/a.mp3")).startCommand(0, 2);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(service.getPath(base + "/a.mp3"),
                sent(BROADCAST + "ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        // Running each AsyncTask at once on the calling thread makes the delete finish inside
        // startCommand; idling then delivers its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = downloaded(controller, "/a.mp3", "/b.mp3");
        String uri = base + "/a.mp3";
        String path = service.getPath(uri);

        controller.withIntent(job("DELETE", "FROM_URI", uri)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(path).exists());
        assertEquals(path, sent(BROADCAST + "DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isCached(uri));
        // A deleted track goes back to READY instead of leaving the map.
        assertEquals(CacheState.READY, service.getStatus(uri));

        // A delete still running when the service is destroyed ends without touching the cache.
        String second = service.getPath(base + "/b.mp3");
        List<Runnable> running = new ArrayList<>();
        // Tasks are now only collected, so the delete is still pending when the service is
        // destroyed and runs afterwards.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        controller.withIntent(job("DELETE", "FROM_URI", base + "/b.mp3")).startCommand(0, 3).destroy();
        running.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(second).exists());
        // The late delete still removes the file and sends its broadcast, making two DELETED
        // broadcasts in all.
        assertEquals(2, sent(BROADCAST + "DELETED").size());
    }

    @Test
    public void saveThenLoadRestoresTheItemsInANewService() throws Exception {
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = downloaded(first, "/a.mp3");
        // b.mp3 is only marked QUEUED with priority 3 and never downloaded, so the test also shows
        // that such entries are saved.
        service.setStatusWithPriority(base + "/b.mp3", 3, CacheState.QUEUED);
        String path = service.getPath(base + "/a.mp3");
        first.withIntent(new Intent(ACTION + "SAVE_CACHE")).startCommand(0, 2);
        runStartedServices();
        assertEquals(1, sent(BROADCAST + "SAVED").size());
        // The first service is destroyed before the second is built, so the saved file is the only
        // link between them.
        first.destroy();

        ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
        // The name of the file the save wrote; the load reads it back by this name.
        second.withIntent(job("LOAD_CACHE", "FILENAME", "com.telsafen.nehakakkar_cache.dat")).startCommand(0, 1);
        runStartedServices();
        AudioCacheService loaded = bind(second);
        assertEquals(1, sent(BROADCAST + "LOADED").size());
        CacheItem a = loaded.getItem(base + "/a.mp3");
        assertEquals(path, a.path);
        assertEquals(new File(path).getName(), loaded.getFileName(base + "/a.mp3"));
        assertTrue(a.downloaded);
        assertEquals(CacheState.DOWNLOADED, a.state);
        assertEquals(3, loaded.getItem(base + "/b.mp3").priority);
        assertEquals(CacheState.QUEUED, loaded.getStatus(base + "/b.mp3"));
    }

    @Test
    public void refusedOrFailedJobsLeaveNoFileAndSayWhy() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // The server answers both paths: /missing with a 404, and /page.html with a 200 and a page
        // type.
        AudioCacheService service = downloaded(controller, "/missing.mp3", "/page.html");
        List<Intent> errors = sent(BROADCAST + "ERROR");
        assertEquals(2, errors.size());
        assertEquals(base + "/missing.mp3", errors.get(0).getStringExtra(EXTRA + "FILE"));
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        for (String uri : new String[] { base + "/missing.mp3", base + "/page.html" }) {
            assertEquals(CacheState.ERROR, service.getStatus(uri));
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getPath(uri)).exists());
        }

        // A cache file that is not there: the service keeps its map.
        controller.withIntent(job("LOAD_CACHE", "FILENAME", "none.dat")).startCommand(0, 3);
        runStartedServices();
        assertEquals(3, sent(BROADCAST + "ERROR").size());
        // A failed load leaves the earlier entries as they were.
        assertEquals(CacheState.ERROR, service.getStatus(base + "/page.html"));

        // No network: the download is refused.
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the download is refused before any service starts or any entry
        // is made.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(service.startDownload(base + "/a.mp3", false, false));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.contains(base + "/a.mp3"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // Bound before the download starts, so the status can be read while it runs.
        AudioCacheService service = bind(controller);
        String uri = base + "/slow.mp3";
        controller.withIntent(job("DOWNLOAD", "FROM_URI", uri)).startCommand(0, 1);
        // The FileDownloader is built from the intent the cache service sent, so the test holds
        // its controller.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits until half the slow body has been sent, so the download is running when it is
        // cancelled.
        assertTrue(slowSent.await(10, TimeUnit.SECONDS));
        // Idling delivers the downloader's progress to the main thread, so the status reads
        // DOWNLOADING.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.DOWNLOADING, service.getStatus(uri));

        service.cancelDownload(uri);
        // The intent that cancelDownload started is handed to the same downloader instance, which
        // is still inside the running download.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Letting the server finish allows the running download's read to return.
        slowRelease.countDown();
        // mServiceLooper is the IntentService's worker looper; idling it waits until both queued
        // intents are handled.
        Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheState.CANCELLED, service.getStatus(uri));
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getPath(uri)).exists());
        // Neither the file nor a .part file beside it is left.
        assertFalse(new File(service.getPath(uri) + ".part").exists());
    }
}
