/*
 * Runs playlist jobs on a background worker: loading a playlist from a file, expanding the current
 * playlist from string-array resources, and saving it back to a file. Each job records its
 * progress in a status field that is also committed to SharedPreferences, so the static query
 * methods can report it to other components without binding. The static currentPlaylist is shared
 * between jobs: LOAD fills it, EXPAND reads it and replaces it with the built result, and SAVE
 * writes it out. Outcomes go out as broadcasts; a CANCEL request is acted on in onStartCommand so
 * that it can stop a job that is already running.
 */
package com.telsafen.nehakakkar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.telsafen.nehakakkar.Playlist.PlaylistBuilder;
import com.telsafen.nehakakkar.Playlist.PlaylistFile;
import com.telsafen.nehakakkar.Playlist.PlaylistFile.PlaylistFileState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio215675_PlaylistManager extends IntentService {
    
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing shown resets it, so one CANCEL affects every later job handled by this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * broadcastError copies this value into its STATUS extra, so callers set the status before
     * broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and save, so cancellation only reaches the file operation that is
     * currently in progress.
     */
    private volatile PlaylistFile playlistFile;
    private static Playlist currentPlaylist;
    /**
     * Only assigned during EXPAND; onDestroy and CANCEL use it to stop a build that is in
     * progress.
     */
    private volatile PlaylistBuilder expander;
    
    public Audio215675_PlaylistManager() {
        super("Audio215675_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    // @param maxAgeMilliSecs long (pass 0 or less for unconditional load)
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        playlistFile = new PlaylistFile();
        Playlist playlist = null;
        if (playlistFile == null) 
            return playlist;
        try {
            // The time is taken before the load, so age is measured from when the request started,
            // not from when the read finished.
            long currentMilliSecs = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // No status is set on this path. A failed read therefore leaves LOADING in place, and
            // the caller's PLAYLIST_NOT_LOADED broadcast carries LOADING as its STATUS.
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                return playlist;
            }
            long age = currentMilliSecs - playlistFile.lastModified;
            // Example: with maxAge 86400000 and a file last modified 25 hours ago, age is
            // 90000000, which exceeds maxAge, so the result is STALE. A negative age (a timestamp
            // in the future) is also stale, and a maxAge of 0 or less skips the check.
            if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = playlistFile.readPlaylist(Audio215675_PlaylistManager.this);
            setStatus(PlaylistStatus.FRESH);
        }
        catch (FileNotFoundException fn)  { setStatus(PlaylistStatus.NOT_FOUND); }
        catch (IOException ioe)           { ioe.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
        return playlist;
    }
    
    /**
     * Returns UNKNOWN when the key is absent. valueOf expects an enum constant name, which is the
     * only form setStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.
                getSharedPreferences(
                        "com.telsafen.nehakakkar.Audio215675.PlaylistManager", 
                        Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            pStatus = 
                    PlaylistStatus.
                        valueOf(preferences.getString("STATUS", 
                                PlaylistStatus.UNKNOWN.name()));
        }
        return pStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename fails at once with ERROR_SAVING. When filename is null, the error
     * broadcast has no FILENAME extra.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The SAVING status set before this line makes onDestroy leave this file alone, so a save
        // is not cancelled when the service is destroyed.
        playlistFile = new PlaylistFile(playlist);
        if (playlistFile == null) 
            return;

        try {
            playlistFile.save(Audio215675_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.telsafen.nehakakkar.Audio215675.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.telsafen.nehakakkar.Audio215675.PlaylistManager", 
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEdit = preferences.edit();
            if (preferencesEdit != null) {
                preferencesEdit.putString("STATUS", status.name());
                preferencesEdit.commit();
            }
        }
    }
    
    /**
     * FILENAME and PLAYLIST_ID are added only when they are non-null, so receivers must allow for
     * either being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.telsafen.nehakakkar.Audio215675.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) 
            intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) 
            intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus pStatus = readStatus(context);
        if (pStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * EXPANDING counts as busy both here and in isSavingOrExpanding, so either check reports true
     * for the whole of an expansion.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus pStatus = readStatus(context);
        if (pStatus == PlaylistStatus.LOADING || pStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus pStatus = readStatus(context);
        if (pStatus == PlaylistStatus.SAVING || pStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * A running or pending load is marked cancelled, but a save in progress is skipped. The
     * builder is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = PlaylistFileState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread, one queued intent at a time, so the LOAD,
     * EXPAND and SAVE jobs never overlap within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.telsafen.nehakakkar.Audio215675.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 × 60 × 60 × 1000, one day.
                long maxAgeMilliSecs = intent.getLongExtra(
                    "com.telsafen.nehakakkar.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // cancelled playlist load should not report success
                if (cancelled || 
                    (playlistFile != null && playlistFile.isCancelled()) || 
                    (expander != null && expander.isCancelled())) 
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // playlist is either fresh (loaded from file) or is null (not found, or error loading, or has gone stale)
                if (playlist != null) {
                    if (playlist != null) {
                        Intent expandIntent = new Intent();
                        expandIntent.setAction("com.telsafen.nehakakkar.Audio215675.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is assigned before the broadcast, so a receiver that
                        // calls getCurrentPlaylist gets the newly loaded playlist.
                        currentPlaylist = playlist;
                        expandIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(expandIntent);
                    }
                } else {
                    Intent expandIntent = new Intent();
                    expandIntent.setAction("com.telsafen.nehakakkar.Audio215675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS tells receivers why no playlist came back: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the file reported failure.
                    expandIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.STATUS", status.name());
                    expandIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(expandIntent);
                }
            } else if ("com.telsafen.nehakakkar.Audio215675.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Working from a local reference keeps the expansion and its error broadcasts tied
                // to one playlist, even if setCurrentPlaylist runs during the build.
                Playlist playlistCopy = currentPlaylist; //cache
                if (playlistCopy == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistCopy.id; // kept for the error broadcasts
                // An absent extra gives 0, which names no resource. Callers must therefore supply
                // all four array ids, and the arrays are read as parallel lists.
                int filesItemsResId = intent.getIntExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesItemsResId = intent.getIntExtra("com.telsafen.nehakakkar.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsItemsResId = intent.getIntExtra("com.telsafen.nehakakkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesItemsResId = intent.getIntExtra("com.telsafen.nehakakkar.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME");
                // Trace: a null filename makes "".equals(null) false, so the flag depends only on
                // the boolean extra. savePlaylist then rejects the null with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) &&
                    intent.getBooleanExtra("com.telsafen.nehakakkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
                Playlist playlist = null;
                if (cancelled) { // cancel might been called before builder instantiated
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistCopy.id);
                    return;
                } else if (playlistCopy != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new PlaylistBuilder(playlistCopy.id, playlistCopy.name);
                        if (expander != null) {
                            String[] filesItems = resources.getStringArray(filesItemsResId);
                            String[] titlesItems = resources.getStringArray(titlesItemsResId);
                            String[] descriptionsItems = resources.getStringArray(descriptionsItemsResId);
                            String[] trackTypesItems = resources.getStringArray(trackTypesItemsResId);
                            // The built playlist keeps the id, name and metadata of the source
                            // playlist; only its tracks come from the resources.
                            expander.description = playlistCopy.description;
                            expander.author = playlistCopy.author;
                            expander.category = playlistCopy.category;
                            expander.artwork = playlistCopy.artwork;
                            playlist = expander.addTracks(filesItems, titlesItems, descriptionsItems, trackTypesItems).build();
                        }
                    }
                }
                // cancelled playlist expansion should not report success
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistCopy.id);
                    return;
                }
                // playlist may be null
                if (playlist != null) {
                    // When a save follows, the status moves on from EXPANDED to SAVING and then to
                    // SAVED or ERROR_SAVING, so the stored value shows the last step reached.
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent expandIntent = new Intent();
                        expandIntent.setAction("com.telsafen.nehakakkar.Audio215675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(expandIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.telsafen.nehakakkar.Audio215675.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself. If currentPlaylist is null, it ends with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.telsafen.nehakakkar.Audio215675.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * This runs on the main thread, so a CANCEL takes effect even while the worker is busy with an
     * earlier intent. It flags the service, marks the in-flight file and builder as cancelled, and
     * asks the service to stop, which then runs onDestroy's own cancellation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.telsafen.nehakakkar.Audio215675.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = PlaylistFileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
