/*
 * Runs playlist jobs in the background, one queued request at a time: it loads a playlist from a
 * file, rebuilds the current playlist from string-array resources, or saves it. The result lives
 * in a static field that the rest of the app shares. Each step writes a PlaylistStatus to a
 * volatile field and to a private SharedPreferences entry, so other components can poll progress
 * through readStatus and the is... helpers. Outcomes are announced as broadcasts carrying a
 * filename, a playlist id or a status name. Cancel requests are caught in onStartCommand, which
 * flags the worker objects that are currently running.
 */
package com.telsafen.nehakakkar;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.telsafen.nehakakkar.Playlist.PlaylistBuilder;
import com.telsafen.nehakakkar.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218480_PlaylistManager extends IntentService {

    /**
     * Preferences file and key under which setStatus stores the status as its enum constant name.
     */
    public static final String PLAYLIST_PREFS_FILENAME = "com.telsafen.nehakakkar.Audio218480.PlaylistManager";
    public static final String PREF_STATE_STATUS = "STATUS";

    /**
     * Request actions handled by onHandleIntent; CANCEL is acted on before it is queued.
     */
    public static final String ACTION_LOAD = "com.telsafen.nehakakkar.Audio218480.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.telsafen.nehakakkar.Audio218480.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.telsafen.nehakakkar.Audio218480.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.telsafen.nehakakkar.Audio218480.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts; each one is sent with CATEGORY_DEFAULT.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.telsafen.nehakakkar.Audio218480.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.telsafen.nehakakkar.Audio218480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.telsafen.nehakakkar.Audio218480.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.telsafen.nehakakkar.Audio218480.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_ERROR = "com.telsafen.nehakakkar.Audio218480.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE = "com.telsafen.nehakakkar.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.telsafen.nehakakkar.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.telsafen.nehakakkar.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.telsafen.nehakakkar.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.telsafen.nehakakkar.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telsafen.nehakakkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.telsafen.nehakakkar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only by the expand request, and ignored when the filename extra is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telsafen.nehakakkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread running onHandleIntent writes these, while onStartCommand
     * and onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistBuilder playlistBuilder;
    /**
     * Set to true by onStartCommand on a cancel request, and checked by the load and expand paths.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives each short-lived service instance and stays readable
     * through getCurrentPlaylist between requests.
     */
    private static Playlist currentPlaylist;

    public Audio218480_PlaylistManager() {
        super("Audio218480_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistPrefs =
                context.getSharedPreferences(PLAYLIST_PREFS_FILENAME, MODE_PRIVATE);
        if (playlistPrefs != null && playlistPrefs.contains(PREF_STATE_STATUS)) {
            String prefState = playlistPrefs.getString(PREF_STATE_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(prefState);
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * EXPANDING counts as loading here, and also as saving in isSaving, because an expand request
     * may end with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A file that is being saved is left alone; only a pending or running load is marked
     * CANCELLED.
     */
    @Override
    public void onDestroy() {
        // Cancel the file opener if it is active
        if ((playlistFile != null)
            && (status != PlaylistStatus.SAVING)
            && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService calls this on one worker thread, handling queued intents strictly in
        // arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Default to a single day (as milliseconds) as the 'staleness' threshold
                final long DEFAULT_STALE_THRESHOLD = 1000 * 60 * 60 * 24;
                // loadPlaylist overwrites this with FRESH, STALE, NOT_FOUND or ERROR_LOADING. It
                // stays LOADING if the file load was cancelled or failed.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A maxAge of zero or less turns off the staleness check in loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_STALE_THRESHOLD);
                Playlist newPlaylist = null;
                if (filename != null && !"".equals(filename)) {
                    newPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading returns, so a playlist that loaded in
                    // spite of a cancel is thrown away rather than published.
                    if (cancelled
                            || ((playlistFile != null && playlistFile.isCancelled()))
                            || ((playlistBuilder != null && playlistBuilder.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        newPlaylist = null;
                    } else if (newPlaylist != null) {
                        Intent intentPlaylistLoaded = new Intent();
                        intentPlaylistLoaded.setAction(ACTION_PLAYLIST_LOADED);
                        intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast goes out, so
                        // receivers calling getCurrentPlaylist already see it; the status stays
                        // FRESH.
                        currentPlaylist = newPlaylist;
                        intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(intentPlaylistLoaded);
                    } else {
                        // Carries the status that loadPlaylist left, so receivers can tell, for
                        // example, STALE from NOT_FOUND.
                        Intent intentPlaylistNotLoaded = new Intent();
                        intentPlaylistNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(intentPlaylistNotLoaded);
                    }
                } else {
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; a null playlist or filename ends in
                // ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Copied into a local so that a setCurrentPlaylist call made elsewhere during the
                // build cannot swap the source partway through.
                final Playlist playlist = currentPlaylist;
                boolean saveAfterExpanding = false;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing extra yields 0, which is not a valid resource id, so
                    // getStringArray would then throw Resources.NotFoundException.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this empty-string test; savePlaylist then rejects it
                    // and reports ERROR_SAVING after the EXPANDED broadcast.
                    saveAfterExpanding =
                            (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in a field so that onStartCommand or onDestroy can cancel it
                            // from the main thread while it builds.
                            playlistBuilder = new PlaylistBuilder(playlistId, playlist.name);
                            if (playlistBuilder != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                // The metadata is copied from the current playlist, while the
                                // tracks come only from the four resource arrays passed to
                                // addTracks.
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.author = playlist.author;
                                playlistBuilder.category = playlist.category;
                                playlistBuilder.artwork = playlist.artwork;
                                newPlaylist = playlistBuilder.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Catches a cancel that arrived while addTracks or build was running.
                    if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        newPlaylist = null;
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent intentPlaylistLoaded = new Intent();
                        intentPlaylistLoaded.setAction(ACTION_PLAYLIST_EXPANDED);
                        intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        sendBroadcast(intentPlaylistLoaded);
                        // The save runs at once on this same worker thread, so the status moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    // No playlist has been loaded, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Age is measured from a timestamp taken before the load. With maxAge 86,400,000 (one day), a
     * file modified 2 hours earlier has age 7,200,000, so it is read and marked FRESH. One
     * modified 2 days earlier gives STALE and a null result. A lastModified in the future gives a
     * negative age, which counts as stale unless maxAge is zero or less.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist newPlaylist = null;
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long lastModified = playlistFile.lastModified;
                    long age = now - lastModified;
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        newPlaylist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException has to be caught before IOException, because it is a
                // subclass and would otherwise land in the general branch.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Only a successful save returns early. Any rejected argument or an IOException falls through
     * to ERROR_SAVING plus an error broadcast. Assigning playlistFile here while the status is
     * SAVING keeps onDestroy from cancelling the write.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(p);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intentPlaylistSaved = new Intent();
                intentPlaylistSaved.setAction(ACTION_PLAYLIST_SAVED);
                intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                intentPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intentPlaylistSaved);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field and the stored preference together. commit writes synchronously, so once this
     * returns, a readStatus call from another component sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences playlistPrefs =
                getSharedPreferences(PLAYLIST_PREFS_FILENAME, MODE_PRIVATE);
        if (playlistPrefs != null) {
            final SharedPreferences.Editor prefsEditor = playlistPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATE_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status comes from the field, so it reflects the setStatus call made just before. The
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String f, String id) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (f != null)
            i.putExtra(EXTRA_FILENAME, f);
        if (id != null)
            i.putExtra(EXTRA_PLAYLIST_ID, id);
        sendBroadcast(i);
    }
}
