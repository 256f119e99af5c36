/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast carrying Extra values. A load reads a stored file and
 * checks it against a maximum age; if fresh, it becomes the static current playlist. An expand
 * rebuilds that current playlist with tracks from four string-array resources and can save it
 * afterwards, while a save writes the current playlist to a named file. Each step records a
 * PlaylistStatus in a field and in shared preferences, so the static query methods can read
 * progress through any ContextWrapper. A cancel request is caught in onStartCommand on the main
 * thread, which sets a flag and cancels the active loader or expander through volatile fields.
 */
package com.telsafen.nehakakkar;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*******************************************************************************
 * Background processor to load and persist playlists.
 *******************************************************************************/
public class Audio215660_PlaylistManager extends IntentService {

	/* Intent actions handled by this service */
	static final class Action {
		/**
		 * onHandleIntent matches each of these strings; CANCEL_PLAYLIST_MANAGER takes effect
		 * earlier, in onStartCommand, and is ignored when it reaches the queue.
		 */
		static final String LOAD_PLAYLIST = "com.telsafen.nehakakkar.Audio215660.PlaylistManager.action.LOAD";
		static final String EXPAND_PLAYLIST = "com.telsafen.nehakakkar.Audio215660.PlaylistManager.action.EXPAND";
		static final String SAVE_PLAYLIST = "com.telsafen.nehakakkar.Audio215660.PlaylistManager.action.SAVE";
		static final String CANCEL_PLAYLIST_MANAGER = "com.telsafen.nehakakkar.Audio215660.PlaylistManager.action.CANCEL";
	}

	/* Broadcasts sent by this service */
	static final class Broadcast {
		/**
		 * The loaded and saved broadcasts carry FILENAME and the expanded one carries PLAYLIST_ID;
		 * the not-loaded and error broadcasts also carry STATUS, the PlaylistStatus name at
		 * sending time.
		 */
		static final String PLAYLIST_LOADED = "com.telsafen.nehakakkar.Audio215660.PlaylistManager.broadcast.PLAYLIST_LOADED";
		static final String PLAYLIST_NOT_LOADED = "com.telsafen.nehakakkar.Audio215660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		static final String PLAYLIST_EXPANDED = "com.telsafen.nehakakkar.Audio215660.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		static final String PLAYLIST_SAVED = "com.telsafen.nehakakkar.Audio215660.PlaylistManager.broadcast.PLAYLIST_SAVED";
		static final String ERROR_UPDATING_PLAYLIST = "com.telsafen.nehakakkar.Audio215660.PlaylistManager.broadcast.ERROR";
	}

	/* Intent extras used by this service */
	static final class Extra {
		/**
		 * Keys read from incoming intents and written to outgoing broadcasts; STATUS always holds
		 * a PlaylistStatus name.
		 */
		static final String FILENAME = "com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME";
		static final String STATUS = "com.telsafen.nehakakkar.PlaylistManager.extra.STATUS";
		static final String PLAYLIST_ID = "com.telsafen.nehakakkar.PlaylistManager.extra.PLAYLIST_ID";
		static final String MAX_AGE_MILLISECS = "com.telsafen.nehakakkar.PlaylistManager.extra.MAX_AGE_MILLISECS";
		static final String FILES_RES_ID = "com.telsafen.nehakakkar.PlaylistManager.extra.FILES_RES_ID";
		static final String TITLES_RES_ID = "com.telsafen.nehakakkar.PlaylistManager.extra.TITLES_RES_ID";
		static final String DESCRIPTIONS_RES_ID = "com.telsafen.nehakakkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		static final String TRACK_TYPES_RES_ID = "com.telsafen.nehakakkar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		static final String SAVE_AFTER_EXPANDING = "com.telsafen.nehakakkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}

	/**
	 * 24 hours (24 × 60 × 60 × 1000 ms), used by LOAD when the intent has no MAX_AGE_MILLISECS
	 * extra.
	 */
	static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it outlives each service instance: LOAD and EXPAND replace it, EXPAND and SAVE
	 * read it, and other classes reach it through these accessors.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio215660_PlaylistManager.currentPlaylist = playlist;
	}

	private static final String PREFS_NAME = "com.telsafen.nehakakkar.Audio215660.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Reads the last value written by setStatus and turns the stored name back into the enum;
	 * returns UNKNOWN when the key was never written.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * In-memory copy of the last status; broadcastError reads it, and onDestroy reads it on the
	 * main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/* Playlist processors */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Both processors are volatile because onStartCommand and onDestroy, on the main thread,
	 * cancel whichever one the worker thread last created.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel request and never cleared, so any later load or expand handled by this
	 * instance reports a cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Constructor. Invokes the superclass implementation.
	 */
	public Audio215660_PlaylistManager() {
		super("Audio215660_PlaylistManager");
	}

	/**
	 * Loads the specified playlist from the internal storage.
	 * 
	 * @param filename
	 *            The filename to use for the stored playlist
	 * @param maxAgeMilliSecs
	 *            The maximum age of the local playlist file before it is
	 *            considered to be stale. A value of zero or less causes the
	 *            playlist to be loaded regardless of its age.
	 * @return The loaded Playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Captured before the load so time spent reading is not added to the computed age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed, null is returned and the
				// status stays as the caller left it.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.lastModified;
					// Stale when older than the limit or dated in the future (negative age). For
					// example, a limit of 86400000 and a file modified 25 h ago give an age of
					// 90000000, so nothing is read and null is returned with status STALE. A limit
					// of 0 or less skips this check.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, not as a load error; the caller then
				// broadcasts PLAYLIST_NOT_LOADED with this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Persists the specified playlist to the internal storage.
	 * 
	 * @param playlist
	 *            The playlist to save
	 * @param filename
	 *            The filename to use for the stored playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty arguments fail before any file work, and the error broadcast carries the
		// filename when there is one.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				// Only IOException is caught; on success, PLAYLIST_SAVED names the file written.
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio215660_PlaylistManager.Broadcast.PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(Audio215660_PlaylistManager.Extra.FILENAME, filename);
				sendBroadcast(broadcastIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Persists the specified status in the shared preferences.
	 * 
	 * @param status
	 *            The status to persist
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it; commit writes synchronously, so
		// getStatus sees the new value once this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error updating a playlist
	 * 
	 * @param filename
	 *            The filename to use for the local stored playlist
	 * @param playlistId
	 *            The playlist ID if available
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio215660_PlaylistManager.Broadcast.ERROR_UPDATING_PLAYLIST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers must call setStatus before this.
		broadcastIntent.putExtra(Audio215660_PlaylistManager.Extra.STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Audio215660_PlaylistManager.Extra.FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Audio215660_PlaylistManager.Extra.PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Determines if the playlist is expanding
	 * 
	 * @param contextWrapper
	 *            The context used for shared preferences
	 * @return true if the current status is PlaylistStatus.EXPANDING
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines if the playlist is loading or expanding
	 * 
	 * @param contextWrapper
	 *            The context used for shared preferences
	 * @return true if the current status is PlaylistStatus.LOADING or
	 *         PlaylistStatus.EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines if the playlist is saving or expanding
	 * 
	 * @param contextWrapper
	 *            The context used for shared preferences
	 * @return true if the current status is PlaylistStatus.SAVING or
	 *         PlaylistStatus.EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Unless a save is under way, a running or pending loader is marked cancelled; a running
		// or pending expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio215660_PlaylistManager.Action.LOAD_PLAYLIST.equals(action)) {
				// Status stays LOADING for the whole load. loadPlaylist replaces it with FRESH,
				// STALE, NOT_FOUND or ERROR_LOADING, or leaves it as is when the loader failed or
				// was cancelled.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio215660_PlaylistManager.Extra.FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(Audio215660_PlaylistManager.Extra.MAX_AGE_MILLISECS,
						Audio215660_PlaylistManager.DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// The cancel flag, a cancelled loader or a cancelled expander turns any
					// result, even a loaded playlist, into CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(Audio215660_PlaylistManager.Broadcast.PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The loaded playlist becomes the shared current playlist before
								// listeners are told.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(Audio215660_PlaylistManager.Extra.FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							// A null playlist without cancellation: the STATUS extra tells
							// receivers why, e.g. STALE or NOT_FOUND.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio215660_PlaylistManager.Broadcast.PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(Audio215660_PlaylistManager.Extra.STATUS, status.name());
							broadcastIntent.putExtra(Audio215660_PlaylistManager.Extra.FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (Audio215660_PlaylistManager.Action.EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the playlist stored by an earlier LOAD or EXPAND and fails
				// at once when there is none.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					Playlist playlist = null;
					String playlistId = playlistToExpand.id;
					// Each of the four IDs defaults to 0 when its extra is missing and is passed
					// straight to getStringArray.
					final int filesResId = intent.getIntExtra(Audio215660_PlaylistManager.Extra.FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio215660_PlaylistManager.Extra.TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio215660_PlaylistManager.Extra.DESCRIPTIONS_RES_ID,
							0);
					final int trackTypesResId = intent.getIntExtra(Audio215660_PlaylistManager.Extra.TRACK_TYPES_RES_ID, 0);
					final String savedFilename = intent.getStringExtra(Audio215660_PlaylistManager.Extra.FILENAME);
					// An empty filename disables saving after expansion; a missing filename with
					// the flag set reaches savePlaylist and ends in ERROR_SAVING.
					final boolean saveAfterExpand = "".equals(savedFilename) ? false : intent
							.getBooleanExtra(Audio215660_PlaylistManager.Extra.SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else {
						Resources resources = getResources();
						if (resources != null) {
							// The builder gets the id and name here, then the metadata copied
							// below, then tracks built from the four resource arrays.
							expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = expander;
								builder.description = playlistToExpand.description;
								builder.author = playlistToExpand.author;
								builder.category = playlistToExpand.category;
								builder.artwork = playlistToExpand.artwork;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander takes priority over any playlist it produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(Audio215660_PlaylistManager.Broadcast.PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The result replaces the current playlist, so a later SAVE writes the
							// expanded version.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(Audio215660_PlaylistManager.Extra.PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// This runs on the same worker thread, so status moves through EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING before the next queued intent is
						// handled.
						if (saveAfterExpand) {
							savePlaylist(playlist, savedFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (Audio215660_PlaylistManager.Action.SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// currentPlaylist may be null here, in which case savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(Audio215660_PlaylistManager.Extra.FILENAME));
			}
			else if (Audio215660_PlaylistManager.Action.CANCEL_PLAYLIST_MANAGER.equals(action)) {
				// Ignore
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here on the main thread because onHandleIntent runs queued intents one after
		// another and would reach the cancel only after the current work. The intent is still
		// passed to super and later ignored.
		if (intent != null && Audio215660_PlaylistManager.Action.CANCEL_PLAYLIST_MANAGER.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which again cancels any loader or expander
			// still running or pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
