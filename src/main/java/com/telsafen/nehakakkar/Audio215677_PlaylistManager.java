/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. onHandleIntent dispatches on the intent action: loading
 * goes through loadPlaylist, expanding builds a new playlist from four string-array resources, and
 * saving goes through savePlaylist. Each step records its progress with setStatus, which also
 * writes the status name to shared preferences so the static getStatus helpers can read it from an
 * activity. A CANCEL intent is handled in onStartCommand before queuing; it flags the active
 * loader or builder and stops the service.
 */
package com.telsafen.nehakakkar;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio215677_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance; it is replaced only after a successful load or
	 * expand, or through setPlaylist.
	 */
	private static Playlist playlist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and they use these fields to cancel work in progress; loader
	 * holds the latest file object, whether for loading or saving.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	/**
	 * Set by a CANCEL intent and never reset, so any later LOAD or EXPAND handled by this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the last status; broadcasts read this field, while getStatus reads the
	 * persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio215677_PlaylistManager() {
		super("Audio215677_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return playlist;
	}
	
	static void setPlaylist(Playlist playlist) {
		Audio215677_PlaylistManager.playlist = playlist;
	}
	
	/**
	 * Reads the status written by setStatus, falling back to UNKNOWN when nothing has been stored
	 * yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper activity) {
		PlaylistStatus rtn = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = activity.getSharedPreferences("com.telsafen.nehakakkar.Audio215677.PlaylistManager", 0);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				rtn = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return rtn;
	}
	
	static boolean isExpanding(ContextWrapper activity) {
		return (getStatus(activity) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A load that is pending or running is marked cancelled, but while the status is SAVING
		// the file object is left alone.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD reads a filename and a maximum age, which defaults to 86400000 ms (one day).
			if ("com.telsafen.nehakakkar.Audio215677.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME");
				final long maxAgeMS = intent.getLongExtra("com.telsafen.nehakakkar.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename != null) && !"".equals(filename)) {
					final Playlist newPlaylist = loadPlaylist(filename, maxAgeMS);
					// Cancellation can come from the flag, the loader or the builder, because
					// CANCEL is processed on the main thread while the load runs here.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						// loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction("com.telsafen.nehakakkar.Audio215677.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								playlist = newPlaylist;
								broadcast.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						} else {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.telsafen.nehakakkar.Audio215677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever loadPlaylist last set, such as STALE or NOT_FOUND,
							// or LOADING when the loader reported failure without throwing.
							broadcast.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.telsafen.nehakakkar.Audio215677.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes the static playlist once, so a concurrent setPlaylist cannot change the
				// source partway through expansion.
				final Playlist current = playlist;
				if (current != null) {
					Playlist newPlaylist = null;
					final String playlistID = current.id;
					final int filesResID = intent.getIntExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra("com.telsafen.nehakakkar.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra("com.telsafen.nehakakkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = intent.getIntExtra("com.telsafen.nehakakkar.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean saveAfterExpand = (!"".equals(filename)) && intent.getBooleanExtra("com.telsafen.nehakakkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					boolean isCancelled = cancelled;
					if (isCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						// - expand
						if ((current != null)) {
							final Resources resources = getResources();
							if (resources != null) {
								// Stored in the field before tracks are added, so a CANCEL
								// arriving meanwhile can reach it through onStartCommand.
								expander = new Playlist.PlaylistBuilder(current.id, current.name);
								if (expander != null) {
									final String[] filenames = resources.getStringArray(filesResID);
									final String[] titles = resources.getStringArray(titlesResID);
									final String[] descriptions = resources.getStringArray(descriptionsResID);
									final String[] trackTypes = resources.getStringArray(trackTypesResID);

									// The ID and name go to the constructor; the remaining
									// metadata is copied across here.
									expander.author = current.author;
									expander.artwork = current.artwork;
									expander.description = current.description;
									expander.category = current.category;

									newPlaylist = expander
											.addTracks(filenames, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					// Checked after building because the builder can be cancelled from the main
					// thread during addTracks or build.
					if ((expander != null) && expander.isCancelled()) {
						// expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (newPlaylist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction("com.telsafen.nehakakkar.Audio215677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								playlist = newPlaylist;
								broadcast.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								sendBroadcast(broadcast);
							}
							// The save runs after the EXPANDED broadcast, so listeners hear about
							// the new playlist before the file is written; the status then moves
							// to SAVING and on to SAVED or ERROR_SAVING.
							if (saveAfterExpand) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.telsafen.nehakakkar.Audio215677.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME");
				// Saves the current static playlist; when it is null, or the filename is null or
				// empty, savePlaylist broadcasts ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if ("com.telsafen.nehakakkar.Audio215677.PlaylistManager.action.CANCEL".equals(action)) {
				// do nothing
				// stop service is dealt with in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh; otherwise it returns null with the
	 * status set to STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader reports
	 * cancellation or failure.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// - get last modified date/time
				// - compare with current
				final long currentTimeMS = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// loading was cancelled or failed
				} else {
					final long loadedAgeMS = currentTimeMS - loader.lastModified;
					// A maximum age of zero or less turns the check off. With the 86400000 ms
					// default, a file modified 3600000 ms earlier is FRESH, one modified 172800000
					// ms earlier is STALE, and a negative age (a timestamp in the future) is also
					// STALE.
					if ((maxAgeMS <= 0) || ((loadedAgeMS >= 0) && (loadedAgeMS <= maxAgeMS))) {
						// age not set or loaded playlist is recent
						newPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// loaded playlist is stale or from the future
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	
	/**
	 * Sets SAVING, writes the file, then sets SAVED and broadcasts PLAYLIST_SAVED; rejected input
	 * or an IOException ends in ERROR_SAVING and an ERROR broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean didIt = false;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Held in loader so that onDestroy, seeing status SAVING, leaves the write alone; a
			// CANCEL intent still marks it cancelled.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// Reached only when save returns without throwing.
					didIt = true;
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction("com.telsafen.nehakakkar.Audio215677.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!didIt) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.telsafen.nehakakkar.Audio215677.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Uses commit, which writes synchronously, so a getStatus call made right after this returns
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.telsafen.nehakakkar.Audio215677.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Always includes the current status; the filename and playlist ID are added only when
	 * non-null, so load and save errors carry a filename and expand errors carry an ID.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.telsafen.nehakakkar.Audio215677.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			broadcast.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(broadcast);
	}
}
