/*
 * Drives one audio screen end to end for tests. The constructor fakes the device: media durations,
 * asset sources, immediate background work, mounted storage, a media store and a bound playback
 * service. startFromLauncher opens the screen, and every interaction helper ends with runServices,
 * so the started services have run and the main looper is idle before the test checks anything.
 * Rows, menus, dialogs and toasts are read back through Robolectric shadows. savePlaylist and
 * streamServedWith prepare the playlist files and stream servers that the screens read.
 */
package com.telsafen.nehakakkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Runs an audio screen under Robolectric as a user and the system run it: starts it from the
 * launcher, delivers the services it starts (its playlist manager, the playback service it binds,
 * SetRingtoneService), and taps rows, buttons, menus and dialogs. The device has mounted shared
 * storage and a media store; every clip lasts two seconds. The screen's playlist file and id
 * follow the screens' common naming (AudioNNNNNN_playlist.json,
 * AudioNNNNNN/playlist_692859_675887_NNNNNN).
 */
final class ScreenDriver {
    /**
     * The only runtime permission the screens are expected to request; answerPermissionRequest
     * asserts that nothing else was asked.
     */
    static final String WRITE_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    final Application app = RuntimeEnvironment.getApplication();
    final Class<? extends Activity> screen;
    final String playlistFile;
    final String playlistId;
    /** The playback service the screen binds; made before the screen starts. */
    final AudioService audioService;
    /**
     * The provider registered under MediaStore.AUTHORITY, so the screen's media store inserts and
     * opens land here and tests can inspect the entries.
     */
    final MediaStoreStandIn mediaStore;
    /** The services run so far with the last word of their action, e.g. "AudioService PLAY". */
    final List<String> handled = new ArrayList<>();
    /** The stream servers started by streamServedWith; stopServers ends them. */
    final List<HttpServer> servers = new ArrayList<>();
    /**
     * Set by startFromLauncher and replaced on restart; rotate keeps the same controller and takes
     * the new activity from it.
     */
    ActivityController<? extends Activity> controller;
    Activity activity;
    /**
     * Grows by one with each playback start, so every onStartCommand gets its own start id.
     */
    private int startId;

    ScreenDriver(Class<? extends Activity> screen) {
        this.screen = screen;
        String name = screen.getSimpleName();
        // For example, Audio215655 gives "Audio215655_playlist.json" and an id ending in "215655",
        // the name without "Audio".
        playlistFile = name + "_playlist.json";
        playlistId = name + "/playlist_692859_675887_" + name.substring("Audio".length());
        // Every media source reports a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // An asset is opened as the package file at an offset: that offset names its data source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Background lookups run at once; their results still come back through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Binding the playback service returns this instance's binder, so the screen talks to the
        // same service that runServices starts.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
    }

    /** Opens the launcher, taps the screen's entry and starts the screen it opens. */
    Activity startFromLauncher() throws Exception {
        // The screen's row is its index in MainActivity.SCREENS, so the launcher list is expected
        // in that order. The started intent must name this screen before the screen is built from
        // it.
        Activity launcher = MainActivityTest.startLauncher();
        ListView list = MainActivityTest.screenList(launcher);
        shadowOf(list).performItemClick(Arrays.asList(MainActivity.SCREENS).indexOf(screen));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // setup runs create, start and resume and makes the screen visible, using the launcher's
        // intent. runServices then delivers what the screen started along the way.
        controller = Robolectric.buildActivity(screen, started).setup();
        activity = controller.get();
        runServices();
        return activity;
    }

    /** Leaves the screen (stopped and destroyed) and starts it again from the launcher. */
    Activity restart() throws Exception {
        // Services started while the screen was leaving still run before the history is cleared,
        // so afterwards handled lists only what the new start caused.
        controller.pause().stop().destroy();
        runServices();
        handled.clear();
        return startFromLauncher();
    }

    /** Turns the device: the screen is made again from its saved state. */
    Activity rotate() throws Exception {
        // recreate saves the state, destroys the activity and builds a new one, so the field must
        // be replaced because the old instance is gone.
        controller.recreate();
        activity = controller.get();
        runServices();
        return activity;
    }

    /** Runs every service the app has started, and the main looper, until nothing is left. */
    void runServices() throws Exception {
        // Idling first runs the work the screen posted, which may start services. The looper is
        // idled again after each service, and the loop ends only when neither has anything left.
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            String action = intent.getAction();
            // Robolectric lists the screens' bind of the playback service among the started services.
            if ("com.telsafen.nehakakkar.audio.action.START".equals(action))
                continue;
            handled.add(service.getSimpleName() + (action == null ? "" : " " + action.substring(action.lastIndexOf('.') + 1)));
            // The playback service keeps one instance across all starts; every other service is an
            // IntentService, built fresh and run to completion.
            if (AudioService.class.isAssignableFrom(service))
                audioService.onStartCommand(intent, 0, ++startId);
            else
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent)
                        .create().handleIntent().destroy();
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the playback go on for a while. */
    void play(long millis) {
        // Unlike idle, this moves the clock forward, so the two-second clips can finish within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    RecyclerView list() {
        // Measuring and laying out at a fixed 480 × 4000 makes the RecyclerView bind its rows now,
        // with room for every row to get a view.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** What each row shows: its state mark, if any, and its title. */
    List<String> rows() {
        RecyclerView list = list();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String state = ((TextView) row.findViewById(R.id.row_state)).getText().toString();
            // A row with state text shows as "state title", and a row without one shows only its
            // title.
            rows.add((state.isEmpty() ? "" : state + " ") + ((TextView) row.findViewById(R.id.row_title)).getText());
        }
        return rows;
    }

    View row(int position) {
        // Only rows laid out by list have holders, and the assertion names any position that has
        // none.
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    void tapRow(int position) throws Exception {
        row(position).performClick();
        runServices();
    }

    /** Long-presses a row and picks the item with this title from its context menu. */
    void chooseFromRowMenu(int position, int titleRes) throws Exception {
        row(position).performLongClick();
        idle();
        // The long press is expected to show an AlertDialog list. The item is chosen by its
        // visible text, and on failure the message lists every title.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
            titles.add(items.getItem(i).toString());
        int index = titles.indexOf(app.getString(titleRes));
        assertTrue(titles.toString(), index >= 0);
        shadowOf(menu).clickOnItem(index);
        runServices();
    }

    Menu optionsMenu() {
        // The toolbar the screen uses as its app bar, found by appcompat's action_bar id.
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** Picks an item of the options menu (or of one of its submenus), or Up for android.R.id.home. */
    void chooseOption(int id) throws Exception {
        // Up is not in the toolbar's menu, so it is clicked through the activity's shadow as a
        // menu item.
        if (id == android.R.id.home)
            shadowOf(activity).clickMenuItem(id);
        else
            optionsMenu().performIdentifierAction(id, 0);
        runServices();
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        runServices();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** A text of the dialog on top, "" when its view is hidden. */
    static String dialogText(int id) {
        TextView view = (TextView) dialog().findViewById(id);
        // Checks visibility first, so a view the dialog keeps hidden reads as "" whatever text it
        // holds.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog on top. */
    void pressDialogButton(int which) throws Exception {
        ((android.support.v7.app.AlertDialog) dialog()).getButton(which).performClick();
        runServices();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The data source under which the players see an asset. */
    DataSource asset(String name) throws Exception {
        // Because of the transform set in the constructor, the returned source is "asset@"
        // followed by the asset's offset in the package file, which is how the players name it.
        try (AssetFileDescriptor fd = app.getAssets().openFd(name)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    byte[] assetBytes(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    /** Saves the screen's playlist file, fresh, as its manager would; each track is {uri, title, description, type}. */
    void savePlaylist(String[]... tracks) throws Exception {
        // Turns the rows into columns: each track {uri, title, description, type} is split across
        // four arrays, so two tracks give columns[0] = both uris. The file is saved now, so a
        // later load finds it fresh.
        String[][] columns = new String[4][tracks.length];
        for (int i = 0; i < tracks.length; i++)
            for (int c = 0; c < 4; c++)
                columns[c][i] = tracks[i][c];
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(playlistId, null);
        new Playlist.PlaylistFile(builder.addTracks(columns[0], columns[1], columns[2], columns[3]).build())
                .save(app, playlistFile);
    }

    /** A Shoutcast server on 127.0.0.1 whose status page is page; returns its stream's URL. */
    String streamServedWith(String page, AtomicInteger requests) throws Exception {
        // Port 0 takes a free port. Only /7.html is answered, each request is counted in requests,
        // and the returned stream URL uses the same host and port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servers.add(server);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Tests read this URL as the stream of a playlist entry; the status page is served from
        // the same server.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    void stopServers() {
        // Stops each server at once; the list keeps them.
        for (HttpServer server : servers)
            server.stop(0);
    }

    /** Whether the system lets the app change its settings (the user's choice in the system's page). */
    void allowWriteSettings(boolean allowed) {
        // A refusal is stored as MODE_ERRORED.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers the screen's last runtime permission request as the user does. */
    void answerPermissionRequest(boolean grant) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Any requested permission other than WRITE_STORAGE fails the test here.
        assertEquals(Arrays.asList(WRITE_STORAGE), Arrays.asList(request.requestedPermissions));
        if (grant)
            shadowOf(app).grantPermissions(WRITE_STORAGE);
        // As the system answers: through the activity, which then takes the next request.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // "@android:requestPermissions:" is the key Activity uses for permission results, so the
        // answer reaches onRequestPermissionsResult as if it came from the system.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, answer);
        runServices();
    }

    /** The actions of the broadcasts sent so far that start with prefix, without it. */
    List<String> broadcasts(String prefix) {
        // Skips intents without an action. Unlike the manager tests, this does not clear the
        // recorded broadcasts, so each call sees every broadcast sent so far.
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getAction() != null && intent.getAction().startsWith(prefix))
                sent.add(intent.getAction().substring(prefix.length()));
        return sent;
    }

    /**
     * The activity's own managed dialogs (showDialog, dismissDialog, removeDialog), in place of
     * Robolectric's simplified ones: onPrepareDialog runs on every showDialog, and open dialogs are
     * saved and made again when the activity is recreated. robolectric.properties sets it for every
     * test, so that all tests share one shadow of Activity.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The activity this shadow belongs to; every managed-dialog call below is passed on to
         * that activity's own Activity code.
         */
        @RealObject
        Activity real;

        @Implementation
        @Override
        protected void showDialog(int id) {
            reflector(ActivityDialogs.class, real).showDialog(id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ActivityDialogs.class, real).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(ActivityDialogs.class, real).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(ActivityDialogs.class, real).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    /**
     * Stands in for the device's media store: keeps each inserted entry's file in the shared
     * folder its RELATIVE_PATH names, and answers its MIME type.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Each insert's values, in order; an entry's id is its list position plus one.
         */
        final List<ContentValues> entries = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            entries.add(values);
            // The first insert returns uri/1 and the second uri/2, matching the id - 1 lookup in
            // entry.
            return ContentUris.withAppendedId(uri, entries.size());
        }

        ContentValues entry(Uri uri) {
            // Takes the id from the uri's last segment; an id that was never returned throws
            // IndexOutOfBoundsException.
            return entries.get((int) ContentUris.parseId(uri) - 1);
        }

        File file(Uri uri) {
            ContentValues values = entry(uri);
            // The file sits in the public shared folder named by RELATIVE_PATH, under the
            // DISPLAY_NAME the inserter gave.
            return new File(Environment.getExternalStoragePublicDirectory(
                    values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
                    values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = file(uri);
            // The parent folders are made first because the file is opened, possibly for writing,
            // in a folder that may not exist yet.
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            // Answers whatever MIME_TYPE the inserter stored for this entry.
            return entry(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }
}
