/*
 * Runs an Android service that keeps a map from audio URIs to cache entries and answers the
 * CacheManager calls by delegating to that map, with neutral values once the map is gone.
 * Downloads, saves and loads of the map are started as separate services through intents. Three
 * inner receivers, registered in onCreate, get back each outcome, update the map and fields, and
 * announce results as AudioCache broadcasts. Status changes inside the map are broadcast and then
 * passed to an optional listener. requestCache switches the map file: it saves the current one and
 * loads the requested one once the save ends.
 */
package com.telsafen.nehakakkar;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.telsafen.nehakakkar.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves both started commands, through onStartCommand, and bound clients, through onBind.
 */
public class AudioCacheService extends Service implements CacheManager {

    /**
     * The single outside observer; it is called after the STATUS_CHANGE broadcast for the same
     * change has been sent.
     */
    private CacheListener listener;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Always an AudioCacheMap instance or null, which is what lets saveCache cast it; it is null
     * after onDestroy, and a successful load replaces it.
     */
    private CacheManager cache;
    private final Handler handler;
    /**
     * Name of the file whose contents are now in cache; it stays empty until the first LOADED
     * broadcast, and a CANCELLED or ERROR load never changes it.
     */
    private String loadedFileName = "";
    /**
     * A file whose load waits for the current save to end; the saver receiver starts that load on
     * any of SAVED, CANCELLED or ERROR.
     */
    private String pendingFileName = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * True from the start of a save until its matching outcome broadcast arrives; the loading flag
     * follows the same pattern for loads.
     */
    private boolean saving;
    /**
     * Name of the save in flight. It is matched against the FILENAME extra of saver broadcasts,
     * and it stops a second save of the same file from starting.
     */
    private String savingFileName;
    private FileDownloaderReceiver downloaderReceiver;
    private boolean loading;
    private String loadingFileName;

    /**
     * The map is created here so the delegating getters work even before onCreate runs.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap();
        handler = new Handler();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Bound clients get a binder that wraps this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public void onCreate() {
        // The service may start before any screen, so it gives ConnectivityUtils its Context.
        ConnectivityUtils.init(this);
        // This replaces a null map or the shared EMPTY instance, so the listener set below never
        // lands on a shared object.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Each status change in the map is broadcast first and then forwarded to the outside
        // listener, if one is set.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String uri, CacheState state) {
                AudioCacheService.this.broadcastStatusChange(uri, state);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(uri, state);
                }
            }
        });

        // Receivers are created only once per instance. Each filter adds the DEFAULT category
        // because the helpers' broadcasts are expected to carry it.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.telsafen.nehakakkar.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.telsafen.nehakakkar.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.telsafen.nehakakkar.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.telsafen.nehakakkar.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.telsafen.nehakakkar.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.telsafen.nehakakkar.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.telsafen.nehakakkar.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Registering the saver receiver starts from a state with no save in flight; the
                // loader block below does the same for loads.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.telsafen.nehakakkar.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.telsafen.nehakakkar.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.telsafen.nehakakkar.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        // On API 33 and later, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app;
        // older versions have no such flag, so the plain overload is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered and cleared, and its in-flight name is reset, so a later
        // onCreate registers fresh receivers.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // The saver receiver is already unregistered at this point, so this service does not
        // handle the SAVED broadcast for this last save. If nothing was ever loaded, saveCache
        // skips it.
        saveCache(loadedFileName);
        if (cache != null) {
            cache.setListener((CacheListener)null);
        }
        // From here on the CacheManager getters return their fallbacks, for example NONE, an empty
        // string, or CacheItem.empty().
        cache = null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START does nothing further, because onCreate has already done the setup. For the other
        // actions, the URI or file name comes from the intent extras.
        final String action = intent.getAction();
        if (!action.equals("com.telsafen.nehakakkar.AudioCache.action.START")) {
            if (action.equals("com.telsafen.nehakakkar.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.telsafen.nehakakkar.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) {
                    // When the FILENAME extra is missing or empty, the default cache file name is
                    // used, for example saving with no extra writes to the default file.
                    fileName = "com.telsafen.nehakakkar_cache.dat";
                }
                saveCache(fileName);
            } else if (action.equals("com.telsafen.nehakakkar.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.telsafen.nehakakkar.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) {
                    fileName = "com.telsafen.nehakakkar_cache.dat";
                }
                loadCache(fileName);
            }
            else if (!action.equals("com.telsafen.nehakakkar.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.telsafen.nehakakkar.AudioCache.action.DOWNLOAD"))
                    startDownload(intent.getStringExtra("com.telsafen.nehakakkar.extra.FROM_URI"), intent.getBooleanExtra("com.telsafen.nehakakkar.extra.OVERWRITE", false), intent.getBooleanExtra("com.telsafen.nehakakkar.extra.AUTOPLAY", false));
                else if (action.equals("com.telsafen.nehakakkar.AudioCache.action.DELETE"))
                    deleteCachedFile(intent.getStringExtra("com.telsafen.nehakakkar.extra.FROM_URI"));
            }
        }
        // After being killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    private void saveCache(final String fileName) {
        // The save is skipped for an empty name, when there is no map, or when this same file is
        // already being saved. For example, two SAVE_CACHE commands for one file in a row start
        // only one saver.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // The whole map travels in the intent to the saver service, so the saver writes the
            // map as it is at this moment.
            intent.putExtra("com.telsafen.nehakakkar.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.telsafen.nehakakkar.extra.FILENAME", fileName);
            saving = true;
            savingFileName = fileName;
            startService(intent);
        }
    }

    final void loadCache(final String fileName) {
        // The same guard as saveCache, applied to loads: a second load of a file already loading
        // is dropped until its outcome clears loadingFileName.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.telsafen.nehakakkar.extra.FILENAME", fileName);
            loading = true;
            loadingFileName = fileName;
            startService(intent);
            // Clearing the pending entry here keeps the saver receiver from starting this load a
            // second time.
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    @Override
    public final boolean contains(final String uri) {
        // Each delegating method checks for a null map, so calls that arrive after onDestroy get
        // false, NONE, empty values or no effect.
        return cache != null && cache.contains(uri);
    }

    @Override
    public final boolean isCached(final String uri) {
        return cache != null && cache.isCached(uri);
    }

    @Override
    public final CacheState getStatus(final String uri) {
        return (cache != null) ? cache.getStatus(uri) : CacheState.NONE;
    }

    @Override
    public final String getPath(final String uri) {
        return (cache != null) ? cache.getPath(uri) : "";
    }

    @Override
    public final String getFileName(final String uri) {
        return (cache != null) ? cache.getFileName(uri) : "";
    }

    @Override
    public final CacheItem getItem(final String uri) {
        return (cache != null) ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return (cache != null) ? cache.getCacheDirectory() : "";
    }

    /**
     * Returns true when the file is already usable or a download has started. It returns false for
     * a missing map, an empty URI, or no connectivity.
     */
    public final boolean startDownload(final String uri, final boolean overwrite, final boolean autoPlay) {
        boolean accepted = true;
        boolean rejected = false;
        boolean result;
        if (cache == null || uri == null || uri.length() <= 0) {
            result = rejected;
        } else {
            // When overwrite is not set and the entry exists, the download is skipped only if the
            // file is still on disk. If the file was removed outside this class, the code falls
            // through and downloads it again.
            if (!overwrite && cache.isCached(uri)) {
                String path;
                path = cache.getPath(uri);
                // The status is forced back to READY, and listeners get the path at once through
                // ALREADY_IN_CACHE, with the autoplay choice passed along.
                if (new File(path).exists()) {
                    cache.setStatus(uri, CacheState.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.telsafen.nehakakkar.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.telsafen.nehakakkar.extra.FROM_URI", uri);
                    intent.putExtra("com.telsafen.nehakakkar.extra.TO_PATH", path);
                    intent.putExtra("com.telsafen.nehakakkar.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(intent);
                    return accepted;
                }
            }
            // The connectivity check comes before any state change, so a rejected request leaves
            // the entry's status untouched.
            if (!ConnectivityUtils.isAvailable()) {
                result = rejected;
            } else {
                cache.setStatus(uri, CacheState.QUEUED);
                // The cache directory is created before the downloader writes into it. A fresh
                // path is generated and stored for every download, so a re-download does not reuse
                // the old path.
                new File(cache.getCacheDirectory()).mkdirs();
                String path = cache.generatePath(uri);
                cache.setPath(uri, path);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.telsafen.nehakakkar.extra.FROM_URI", uri);
                intent.putExtra("com.telsafen.nehakakkar.extra.TO_PATH", cache.getPath(uri));
                intent.putExtra("com.telsafen.nehakakkar.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.telsafen.nehakakkar.extra.AUTOPLAY", autoPlay);
                // The overwrite flag only decides whether the cache check above is skipped; the
                // downloader always gets false.
                intent.putExtra("com.telsafen.nehakakkar.extra.OVERWRITE", false);
                final ArrayList<String> list = new ArrayList<String>();
                list.add("text/html");
                // The downloader is asked for audio and told to reject text/html responses.
                intent.putStringArrayListExtra("com.telsafen.nehakakkar.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);
                result = accepted;
            }
        }
        return result;
    }

    @Override
    public final void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setPriority(final String uri, final int priority) {
        if (cache != null) {
            cache.setPriority(uri, priority);
        }
    }

    @Override
    public final void setStatusWithPriority(final String uri, final int priority, final CacheState state) {
        if (cache != null) {
            cache.setStatusWithPriority(uri, priority, state);
        }
    }

    @Override
    public final void setStatus(final String uri, final CacheState state) {
        if (cache != null) {
            cache.setStatus(uri, state);
        }
    }

    @Override
    public final void setPath(final String uri, final String path) {
        if (cache != null) {
            cache.setPath(uri, path);
        }
    }

    @Override
    public final void setDownloaded(final String uri, final boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    @Override
    public final String generatePath(final String uri) {
        return (cache != null) ? cache.generatePath(uri) : "";
    }

    /**
     * fileName must not be null. With nothing loaded, the file is loaded at once. With a different file
     * loaded, the current one is saved first, and the saver receiver starts the load on SAVED,
     * CANCELLED or ERROR. If saveCache skips because that file is already being saved, the
     * in-flight save still triggers the pending load.
     */
    public final void requestCache(final String fileName) {
        if (fileName.length() > 0) {
            if (loadedFileName != null && loadedFileName.length() != 0) {
                if (!fileName.equals(loadedFileName)) {
                    // The current cache is saved first; the pending one is loaded once saving ends.
                    pendingFileName = fileName;
                    saveCache(loadedFileName);
                } else {
                    // Asking for the file that is already loaded drops any earlier pending
                    // request, so no switch happens after the current save.
                    pendingFileName = "";
                }
            }
            else {
                loadCache(fileName);
            }
        }
    }

    public final void cancelDownload(final String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheState cacheState;
            cacheState = cache.getStatus(uri);
            // The condition holds only for DOWNLOADING, so a QUEUED or finished entry gets no
            // cancel request. The CANCELLED broadcast from the downloader later sets the status.
            if (cacheState != CacheState.QUEUED && cacheState == CacheState.DOWNLOADING) {
                final Intent intent = new Intent("com.telsafen.nehakakkar.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.telsafen.nehakakkar.extra.FROM_URI", uri);
                this.startService(intent);
            }
        }
    }

    public final boolean deleteCachedFile(final String uri) {
        boolean success = true;
        // Returns false when there is no map, the URI is empty, connectivity is unavailable, or
        // the URI is not cached. Otherwise it returns true, which only means the delete was
        // started or nothing was left to delete.
        if (cache == null || uri == null || uri.length() <= 0 || !ConnectivityUtils.isAvailable() || !cache.isCached(uri)) {
            success = false;
        } else {
            final String path = cache.getPath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The outcome comes through the callback. On success, the entry is marked not
                    // downloaded and READY, and DELETED is broadcast. On failure, an ERROR
                    // broadcast carries a message naming the path.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(final boolean deleted) {
                            if (deleted) {
                                AudioCacheService.this.setDownloaded(uri, false);
                                AudioCacheService.this.setStatus(uri, CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(uri, path);
                            }
                            else {
                                final String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[] { path });
                                AudioCacheService.this.broadcastError(uri, message);
                            }
                        }
                    }).execute(new String[] { path });
                }
                else {
                    // When the file is already gone, only the entry state is reset and no DELETED
                    // broadcast is sent.
                    cache.setDownloaded(uri, false);
                    cache.setStatus(uri, CacheState.READY);
                }
            }
        }
        return success;
    }

    /**
     * Used by both the saver and the loader receivers, so the broadcast alone does not tell which
     * operation was cancelled.
     */
    final void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.telsafen.nehakakkar.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.telsafen.nehakakkar.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    private void broadcastDeleted(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.telsafen.nehakakkar.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.telsafen.nehakakkar.extra.FROM_URI", uri);
        intent.putExtra("com.telsafen.nehakakkar.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    private void broadcastError(final String uri, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.telsafen.nehakakkar.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.telsafen.nehakakkar.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.telsafen.nehakakkar.extra.FILE", uri);
        sendBroadcast(intent);
    }

    /**
     * This error carries an empty FILE extra and no message, so receivers cannot tell which URI or
     * file failed.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.telsafen.nehakakkar.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.telsafen.nehakakkar.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastStatusChange(final String uri, final CacheState cacheState) {
        final Intent intent = new Intent();
        intent.setAction("com.telsafen.nehakakkar.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status is sent as the enum constant name, for example DOWNLOADING, so receivers must
        // parse it with valueOf.
        intent.putExtra("com.telsafen.nehakakkar.extra.STATUS", cacheState.name());
        intent.putExtra("com.telsafen.nehakakkar.extra.FILE", uri);
        sendBroadcast(intent);
    }

    private void broadcastDownloading(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.telsafen.nehakakkar.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.telsafen.nehakakkar.extra.FROM_URI", uri);
        intent.putExtra("com.telsafen.nehakakkar.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(final String uri, final String path, final boolean autoPlay) {
        final Intent intent = new Intent();
        intent.setAction("com.telsafen.nehakakkar.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.telsafen.nehakakkar.extra.FROM_URI", uri);
        intent.putExtra("com.telsafen.nehakakkar.extra.TO_PATH", path);
        intent.putExtra("com.telsafen.nehakakkar.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.telsafen.nehakakkar.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.telsafen.nehakakkar.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    private void broadcastLoaded(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.telsafen.nehakakkar.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.telsafen.nehakakkar.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Handles results from the downloader service. Any URI not present in the map is ignored, so
     * downloads that no entry refers to change nothing.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.telsafen.nehakakkar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fileName = intent.getStringExtra("com.telsafen.nehakakkar.extra.FROM_URI");
                // The TO_PATH extra is passed on as it is and is not written back into the entry.
                if (fileName != null && fileName.length() > 0 && cache.contains(fileName)) {
                    final String path = intent.getStringExtra("com.telsafen.nehakakkar.extra.TO_PATH");
                    cache.setStatus(fileName, CacheState.DOWNLOADING);
                    broadcastDownloading(fileName, path);
                }
            }
            // This starts a new if-chain after the DOWNLOADING check. Each action equals only one
            // constant, so at most one branch runs per broadcast.
            if ("com.telsafen.nehakakkar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.telsafen.nehakakkar.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && cache.contains(fileName)) {
                    final String path = intent.getStringExtra("com.telsafen.nehakakkar.extra.TO_PATH");
                    cache.setDownloaded(fileName, true);
                    cache.setStatus(fileName, CacheState.DOWNLOADED);
                    final boolean autoPlay = intent.getBooleanExtra("com.telsafen.nehakakkar.extra.AUTOPLAY", false);
                    broadcastDownloaded(fileName, path, autoPlay);
                }
            }
            else if ("com.telsafen.nehakakkar.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.telsafen.nehakakkar.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && cache.contains(fileName)) {
                    cache.setStatus(fileName, CacheState.CANCELLED);
                }
            }
            else if ("com.telsafen.nehakakkar.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.telsafen.nehakakkar.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && cache.contains(fileName)) {
                    cache.setStatus(fileName, CacheState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.telsafen.nehakakkar.extra.ERROR_MESSAGE");
                    // Without a message, the generic error goes out and the URI is not included.
                    // With a message, the broadcast built below carries both the message and the
                    // URI.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        broadcastError();
                    }
                    else {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.telsafen.nehakakkar.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.telsafen.nehakakkar.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.telsafen.nehakakkar.extra.FILE", fileName);
                        sendBroadcast(errorIntent);
                    }
                }
            }
        }

    }

    /**
     * Handles saver outcomes. In all three cases the in-flight save is cleared and any pending
     * load is started, so a failed save does not block switching files.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telsafen.nehakakkar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.telsafen.nehakakkar.extra.FILENAME");
                // Broadcasts for any file other than the one being saved are ignored, so an
                // outcome from an earlier save cannot clear the current one.
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastSaved(fileName);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    // For example, with A loaded, requestCache(B) sets pending to B and saves A.
                    // The SAVED broadcast for A then starts the load of B and clears pending.
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
            else if ("com.telsafen.nehakakkar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.telsafen.nehakakkar.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
            else if ("com.telsafen.nehakakkar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.telsafen.nehakakkar.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Handles loader outcomes. Only LOADED changes the map and loadedFileName; CANCELLED and ERROR
     * keep the previous map and only clear the in-flight load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telsafen.nehakakkar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.telsafen.nehakakkar.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.loadedFileName = fileName;
                    // The map that arrives from the loader replaces the current one, and the
                    // entries that were in memory are dropped.
                    AudioCacheService.this.cache = (AudioCacheMap)intent.getParcelableExtra("com.telsafen.nehakakkar.extra.AUDIO_CACHE");
                    if (fileName.equals(AudioCacheService.this.pendingFileName)) {
                        AudioCacheService.this.pendingFileName = "";
                    }
                    // The new map does not have the listener installed in onCreate, so it is set
                    // again here; without it, status changes would not be broadcast or forwarded.
                    AudioCacheService.this.cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(String uri, CacheState state) {
                            AudioCacheService.this.broadcastStatusChange(uri, state);
                            if (AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStatusChanged(uri, state);
                            }
                        }
                    });
                    AudioCacheService.this.broadcastLoaded(fileName);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            }
            else if ("com.telsafen.nehakakkar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.telsafen.nehakakkar.extra.FILENAME");
                // Broadcasts for a file other than the one loading are ignored, just as in the
                // saver receiver.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            }
            else if ("com.telsafen.nehakakkar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.telsafen.nehakakkar.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }

    }
}
