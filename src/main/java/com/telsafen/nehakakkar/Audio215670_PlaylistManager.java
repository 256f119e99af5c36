/*
 * Runs playlist work for the app on the single worker thread of an IntentService: loading a
 * playlist file, expanding the current playlist with tracks from string-array resources, and
 * saving it back to a file. Callers send intents whose action picks the job and whose extras carry
 * the filename, resource ids and options, and they get the outcome back as broadcasts in the
 * default category. The current playlist lives in a static field shared by all instances, so a
 * later expand or save works on whatever the last load or expand produced. Every status change is
 * also written to SharedPreferences, so other components can poll it through the static query
 * helpers without binding to the service. Cancel requests are caught on the main thread before
 * queueing and flag the in-flight file or builder, which the worker checks when its step returns.
 */
package com.telsafen.nehakakkar;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio215670_PlaylistManager extends IntentService {
    /**
     * Set only by successful load or expand; read by expand and save, so it outlives any one
     * service instance for the life of the process.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value passed to setStatus; volatile because the worker writes it while
     * onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a cancel arrives every later load or expand handled by this
     * same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and save; kept in a field so cancel and onDestroy can reach the
     * operation in progress.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Holds the builder of the current expansion so cancel and onDestroy can stop it mid-build.
     */
    private volatile Playlist.PlaylistBuilder expander;

    public Audio215670_PlaylistManager() {
        // The name given to the superclass names the worker thread that runs onHandleIntent.
        super("Audio215670_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when there are no preferences or no stored key; the stored text is always an
     * enum name written by setStatus, so valueOf maps it back.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus statusToReturn = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.telsafen.nehakakkar.Audio215670.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            statusToReturn = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return statusToReturn;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a load or an expansion is underway, as last recorded in preferences.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a save or an expansion is underway, as last recorded in preferences.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A load still pending or running is marked cancelled, but not while the status is SAVING,
        // so tearing the service down does not flag the file object of a save.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        // Stops a half-built expansion when the service goes away.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();

            // Cancel must be handled here, on the main thread, because onHandleIntent runs intents
            // one at a time and would see a queued CANCEL only after the job it should stop had
            // finished.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, including CANCEL, which then does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than one day counts as stale.
                final long maxFileAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        ONE_DAY);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxFileAge);
                    // Cancellation is checked first, so a playlist that did load is dropped if any
                    // of the three flags was raised meanwhile.
                    if (cancelled || playlistFile != null && playlistFile.isCancelled() ||
                            expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // A null result without cancellation broadcasts whatever status
                        // loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, or still
                        // LOADING when the file load failed or was cancelled.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename is rejected before any file work.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getPlaylist();
                if (playlist != null) {
                    // Captured up front so the error broadcasts below can still name the playlist.
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check here, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    final Playlist expanded;
                    // An earlier cancel ends the job here without building or saving, even when
                    // saveAfter is set.
                    if (cancelled) {
                        expanded = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the id and name of the current one; assigning
                            // the field first lets a cancel reach it during addTracks.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descsResId);
                                final String[] trackTypes = resources.getStringArray(typesResId);
                                // Metadata is copied from the current playlist; only the tracks
                                // come from the four resource arrays.
                                final Playlist.PlaylistBuilder builder = expander;
                                builder.description = playlist.description;
                                builder.author = playlist.author;
                                builder.category = playlist.category;
                                builder.artwork = playlist.artwork;
                                expanded = builder
                                        .addTracks(
                                                files,
                                                titles,
                                                descriptions,
                                                trackTypes)
                                        .build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }

                    // A cancelled builder wins over any result it produced, so a cancelled
                    // expansion never replaces the current playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // The expanded playlist replaces the current one before the broadcast, so
                        // receivers calling getPlaylist see it.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setPlaylist(expanded);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving afterwards moves the status on from EXPANDED to SAVING and then
                        // SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expansion needs a playlist loaded or expanded earlier in this process.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the shared current playlist; if none exists, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads, is neither cancelled nor failed, and is fresh
     * enough; otherwise it returns null and leaves a status explaining why.
     */
    private Playlist loadPlaylist(final String filename, final long fileAgeRequirement) {
        Playlist playlist = null;
        // Stored before loading so a cancel arriving during load can mark this object.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before load, so time spent loading does not add to the file's
                // age.
                final long systemTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long age = systemTime - playlistFile.lastModified;
                    // A requirement of zero or less turns the age check off. With the one-day
                    // default of 86,400,000 ms, a file modified 25 hours ago has age 90,000,000,
                    // which is larger, so it is STALE and never read; a negative age, from a
                    // modification time ahead of the clock, is also stale.
                    if (fileAgeRequirement > 0 && (age < 0 || age > fileAgeRequirement)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;

    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Any missing input sends an error broadcast carrying the filename, which may be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The field is replaced here, so cancel and onDestroy see the save's file object
            // rather than the last load's.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    // Status is recorded as SAVED before the broadcast so a receiver querying
                    // getStatus sees the final state.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field and the preferences; commit writes synchronously, so once this returns,
     * getStatus in any component reads the new value.
     */
    private void setStatus(final PlaylistStatus statusToSet) {
        status = statusToSet;
        final SharedPreferences prefs = getSharedPreferences(
                "com.telsafen.nehakakkar.Audio215670.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", statusToSet.name());
                editor.commit();
            }
        }
    }

    /**
     * Every error broadcast carries the current status name; filename and playlist id are added
     * only when known, so receivers must allow either to be absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    private static final String ACTION_LOAD = "com.telsafen.nehakakkar.Audio215670" +
            ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.telsafen.nehakakkar.Audio215670" +
            ".PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.telsafen.nehakakkar.Audio215670" +
            ".PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.telsafen.nehakakkar.Audio215670" +
            ".PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_LOADED = "com.telsafen.nehakakkar" +
            ".Audio215670.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.telsafen.nehakakkar" +
            ".Audio215670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.telsafen.nehakakkar" +
            ".Audio215670.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.telsafen.nehakakkar.Audio215670" +
            ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = "com.telsafen.nehakakkar.Audio215670" +
            ".PlaylistManager.broadcast.ERROR";
    /**
     * The extras are package-visible so other classes can build request intents and read broadcast
     * results.
     */
    static final String EXTRA_FILENAME = "com.telsafen.nehakakkar.PlaylistManager" +
            ".extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.telsafen.nehakakkar" +
            ".PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.telsafen.nehakakkar" +
            ".PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telsafen" +
            ".nehakakkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.telsafen.nehakakkar.PlaylistManager" +
            ".extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telsafen.nehakakkar" +
            ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.telsafen.nehakakkar.PlaylistManager" +
            ".extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.telsafen.nehakakkar" +
            ".PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.telsafen.nehakakkar.PlaylistManager.extra" +
                    ".MAX_AGE_MILLISECS";
    /**
     * 24 * 60 * 60 * 1000 is 86,400,000, computed in int arithmetic, which stays below the int
     * limit of about 2.1 billion before widening to long.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;

}
