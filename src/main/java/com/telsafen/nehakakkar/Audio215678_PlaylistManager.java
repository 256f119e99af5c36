/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with a broadcast that carries status, filename or playlist ID extras.
 * LOAD reads the named file, rejects it as STALE when it is older than the max age, and stores the
 * result in the static currentPlaylist. EXPAND rebuilds that stored playlist with tracks from four
 * string-array resources and can then save it, and SAVE writes currentPlaylist to a file. Every
 * state change goes through setStatus, which updates a volatile field and commits the value to
 * private SharedPreferences, so the static getStatus, isLoading, isExpanding and isSaving helpers
 * can read it from any context. CANCEL is caught in onStartCommand and flags the running loader or
 * builder.
 */
package com.telsafen.nehakakkar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results by broadcast.
 */
public class Audio215678_PlaylistManager extends IntentService {

	
	/**
	 * Sent after a successful LOAD with EXTRA_FILENAME; the playlist itself is only reachable
	 * through getCurrentPlaylist.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = 
			"com.telsafen.nehakakkar.Audio215678.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Sent by savePlaylist after the file is written, carrying EXTRA_FILENAME.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = 
			"com.telsafen.nehakakkar.Audio215678.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * The playlist could not be loaded; the status extra tells why.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
			"com.telsafen.nehakakkar.Audio215678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; 
	
	/**
	 * Sent after EXPAND builds the new playlist, carrying EXTRA_PLAYLIST_ID; the playlist is
	 * stored in currentPlaylist.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = 
			"com.telsafen.nehakakkar.Audio215678.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Indicates an error or a cancellation while loading, expanding or saving a playlist.
	 */
	public static final String ACTION_BROADCAST_ERROR = 
			"com.telsafen.nehakakkar.Audio215678.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Reads EXTRA_FILENAME, which must be non-empty, and the optional EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final String ACTION_LOAD = 
			"com.telsafen.nehakakkar.Audio215678.PlaylistManager.action.LOAD";
	/**
	 * Needs a playlist already in currentPlaylist; reads the four resource ID extras, plus
	 * EXTRA_FILENAME and EXTRA_SAVE_AFTER_EXPANDING for an optional save.
	 */
	public static final String ACTION_EXPAND = 
			"com.telsafen.nehakakkar.Audio215678.PlaylistManager.action.EXPAND";
	/**
	 * Writes currentPlaylist to the file named by EXTRA_FILENAME.
	 */
	public static final String ACTION_SAVE = 
			"com.telsafen.nehakakkar.Audio215678.PlaylistManager.action.SAVE";
	/**
	 * Cancels a running load or expand.
	 */
	public static final String ACTION_CANCEL = 
			"com.telsafen.nehakakkar.Audio215678.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = 
			"com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.telsafen.nehakakkar.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Read as a long; zero or a negative value turns the age check off, and an absent extra means
	 * one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.telsafen.nehakakkar.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Holds a PlaylistStatus name() string.
	 */
	public static final String EXTRA_STATUS =
			"com.telsafen.nehakakkar.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.telsafen.nehakakkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_TITLES_RES_ID =
			"com.telsafen.nehakakkar.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.telsafen.nehakakkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_FILES_RES_ID =
			"com.telsafen.nehakakkar.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.telsafen.nehakakkar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Private SharedPreferences file that holds the persisted status under
	 * PREFS_PLAYLIST_MANAGER_STATUS.
	 */
	public static final String PREFS_PLAYLIST_MANAGER = 
			"com.telsafen.nehakakkar.Audio215678.PlaylistManager";
    
	private static final String PREFS_PLAYLIST_MANAGER_STATUS = "STATUS";
	
	/**
	 * Reused for both loading and saving; volatile because onStartCommand and onDestroy run on the
	 * main thread and mark it CANCELLED while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistFile loader;
	
	/**
	 * Builder for the current EXPAND job, which the main thread can cancel in the same way as
	 * loader.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Current status of the playlist
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Cancellation requests are checked at certain points in the loading and expanding processes
	 */
	private volatile boolean cancelled;
	
	/**
	 * The most recently loaded or expanded playlist, shared without passing it through intents.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loads a saved playlist.  Should not be called from main thread as it could take some time to load.
	 * 
	 * @param playlistFilename
	 * @param maxAgeMillisecs Max age in milliseconds for playlist to be considered valid
	 * 		  If the playlist is too old, its status is set to STALE. (use 86400000 for 1 day
	 * 		  43200000 for 12 hours)
	 * @return null if it couldn't be loaded for some reason
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		// Stays null unless the file loads, is neither cancelled nor failed, and passes the age
		// check.
		Playlist playlist = null;
		// try to load it from file
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// A cancelled or failed load sets no status here, so the status stays LOADING and
				// null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long elapsed = now - loader.lastModified;
					// With maxAgeMillisecs 43200000 (12 h) and a file modified 13 h ago, elapsed
					// is 46800000, which is over the limit, so the status becomes STALE and null
					// is returned; a lastModified later than now gives a negative elapsed and is
					// also STALE.
					if (maxAgeMillisecs > 0 && (elapsed < 0 || elapsed > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as a loading error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status committed by setStatus and returns UNKNOWN when none is stored; valueOf
	 * throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences mPrefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (mPrefs != null) {
			if (mPrefs.contains(PREFS_PLAYLIST_MANAGER_STATUS)) {
				String statusString = mPrefs.getString(PREFS_PLAYLIST_MANAGER_STATUS, 
						PlaylistStatus.UNKNOWN.name());
				retVal = PlaylistStatus.valueOf(statusString);
			}
		}
		return retVal;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The name passed to super becomes the name of the IntentService worker thread.
	 */
	public Audio215678_PlaylistManager() {
        super("Audio215678_PlaylistManager");
    }

	/**
	 * Save a playlist to file in the background.
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips writing and reports ERROR_SAVING with
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// loader now wraps the playlist for writing and replaces any instance left from a
			// load.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the volatile field that broadcasts read, then commits synchronously so the static
	 * helpers that read SharedPreferences see the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences mPrefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (mPrefs != null) {
			SharedPreferences.Editor mEditor = mPrefs.edit();
			if (mEditor != null) {
				mEditor.putString(PREFS_PLAYLIST_MANAGER_STATUS, status.name());
				mEditor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the field, so callers must set the failure status first;
	 * filename and playlistId are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean retVal = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			retVal = true;
		}
		return retVal;
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean retVal = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			retVal = true;
		}
		return retVal;
	}
	
	static boolean isSaving(ContextWrapper context) {
		boolean retVal = false;
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving, because an expand can end with a save.
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			retVal = true;
		}
		return retVal;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is holding a save, so it is not marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			// Cancel any in-progress load
			loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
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
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename != null && !"".equals(filename)) {
                	// Load the playlist from local file.
                	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	                // A cancel flag on the service, the loader or the expander turns the result
	                // into CANCELLED_LOADING, even if a playlist was read.
	                if ( !cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled() )) {
	                	if (playlist != null) {
		                	if (playlist != null) {
			                	Intent broadcastIntent = new Intent();
			                	broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                	setCurrentPlaylist(playlist);
			                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			                	sendBroadcast(broadcastIntent);
		                	}
	                    } else {
	                    	// A null result is sent as NOT_LOADED with the status that
	                    	// loadPlaylist left, such as STALE or NOT_FOUND, or LOADING if the
	                    	// loader failed or was cancelled.
	                    	Intent broadcastIntent = new Intent();
		                	broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		                	sendBroadcast(broadcastIntent);
	                    }
	                } else {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	                }
                } else {
                	// A missing or empty filename fails before any load is attempted.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// EXPAND works on whatever the last LOAD or EXPAND stored; if nothing is stored it
            	// ends in ERROR_EXPANDING.
            	Playlist loadedPlaylist = currentPlaylist;
            	String playlistId = null;
            	// Expand the playlist from local resources.
                if (loadedPlaylist != null) {
                	playlistId = loadedPlaylist.id;
                	// An absent ID defaults to 0, which getStringArray rejects with
                	// Resources.NotFoundException, so all four IDs must be supplied.
                	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A save happens only with a non-empty filename and the extra set to true.
                	boolean savePlaylist = !"".equals(filename)
                			? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                	// A cancel that arrived before the build stops here with CANCELLED_EXPANDING.
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, loadedPlaylist.id);
                		return;
                	} else if (loadedPlaylist != null) {
                		Resources res = getResources();
	                	if (res != null) {
                			// The builder keeps the stored playlist's id and name and copies its
                			// description, category, author and artwork; addTracks then takes the
                			// four arrays and build produces the replacement playlist.
                			expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
	                		if (expander != null) {
	                			String[] files = res.getStringArray(filesResId);
	                			String[] titles = res.getStringArray(titlesResId);
	                			String[] descriptions = res.getStringArray(descriptionsResId);
	                			String[] trackTypes = res.getStringArray(trackTypesResId);
	                			expander.description = loadedPlaylist.description;
	                			expander.category = loadedPlaylist.category;
	                			expander.author = loadedPlaylist.author;
	                			expander.artwork = loadedPlaylist.artwork;
	                			loadedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	                		} else {
	                			loadedPlaylist = null;
	                		}
	                	} else {
	                		loadedPlaylist = null;
	                	}
		            }
	                // Checked after build because onStartCommand can cancel the builder while
	                // addTracks is running.
	                if (expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
                	} else if (loadedPlaylist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	if (loadedPlaylist != null) {
		                	Intent broadcastIntent = new Intent();
		                	broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
		                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	setCurrentPlaylist(loadedPlaylist);
		                	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		                	sendBroadcast(broadcastIntent);
	                	}
	                	
	                	// The save runs after the EXPANDED broadcast, so the status moves on to
	                	// SAVING and then to SAVED or ERROR_SAVING.
	                	if (savePlaylist) {
	                		savePlaylist(loadedPlaylist, filename);
	                	}
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	                }
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again and reports ERROR_SAVING when currentPlaylist or
            	// the filename is missing.
            	setStatus(PlaylistStatus.SAVING);
            	final Playlist playlist = currentPlaylist;
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
    			loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
    		}
    		if (expander != null) {
    			expander.cancel();
    		}
    		stopSelf();
        }
		return super.onStartCommand(intent, flags, startId);
	}
}
