/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Each status is written both to a field and to shared
 * preferences, so the static checks such as isExpanding can read it from any context. The loaded
 * or expanded playlist lives in a static field shared by every instance, and EXPAND and SAVE work
 * on whatever it holds, so a LOAD or setCurrentPlaylist must come first. A CANCEL intent is seen
 * in onStartCommand before it is queued; it marks the running store or expander cancelled, and
 * onHandleIntent checks those marks after the work returns.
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
public class Audio215655_PlaylistManager extends IntentService
{
	/**
	 * Set on the main thread and read on the worker, hence volatile; nothing resets it, so once
	 * set every later LOAD or EXPAND of this instance reports a cancel.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a service instance and is what EXPAND and SAVE start from.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The in-flight builder and file job are kept in fields so onStartCommand and onDestroy can
	 * cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistFile store;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio215655_PlaylistManager()
	{
		super("Audio215655_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs =
				context.getSharedPreferences("com.telsafen.nehakakkar.Audio215655.PlaylistManager", MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
		{
			String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(value);
		}

		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * The field is set first because broadcasts read it; commit writes synchronously, so the
	 * worker thread waits until the preference is stored.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.telsafen.nehakakkar.Audio215655.PlaylistManager", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null)
			{
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * One action serves every failure and cancel, so receivers must read the STATUS extra to tell
	 * them apart; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent msgIntent = new Intent();

		msgIntent.setAction("com.telsafen.nehakakkar.Audio215655.PlaylistManager.broadcast.ERROR");
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			msgIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			msgIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		sendBroadcast(msgIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// a running save is left to finish
		if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending()))
			store.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;

		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL can
			// reach work that onHandleIntent is still running; the intent is still passed on to
			// super, where onHandleIntent ignores it.
			if ("com.telsafen.nehakakkar.Audio215655.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				cancelled = true;

				if (store != null)
					store.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();

		if ("com.telsafen.nehakakkar.Audio215655.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME");
			// Default maximum age is 86400000 ms, that is 24 hours.
			final long max_age = intent.getLongExtra("com.telsafen.nehakakkar.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// loadPlaylist sets the status itself and returns null for stale, missing, failed or
			// cancelled files.
			Playlist playlist = loadPlaylist(filename, max_age);
			
			// Checked after loading, so a cancel during the load overrides whatever status
			// loadPlaylist set.
			if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist == null)
			{
				// The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or still
				// LOADING when the store reported failure without throwing.
				Intent msgIntent = new Intent();
				msgIntent.setAction("com.telsafen.nehakakkar.Audio215655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
				msgIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.STATUS", status.name());
				msgIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(msgIntent);
			}
			else if (playlist != null)
			{
				Intent msgIntent = new Intent();
				msgIntent.setAction("com.telsafen.nehakakkar.Audio215655.PlaylistManager.broadcast.PLAYLIST_LOADED");
				msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaces the shared playlist; this broadcast carries no STATUS extra, and the
				// stored status stays FRESH.
				currentPlaylist = playlist;
				msgIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(msgIntent);
			}
		}
		else if ("com.telsafen.nehakakkar.Audio215655.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			if (currentPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = currentPlaylist.id;
			int filesResId = intent.getIntExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.telsafen.nehakakkar.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.telsafen.nehakakkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.telsafen.nehakakkar.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME");
			// An empty filename turns the save off; a null filename keeps the extra, and
			// savePlaylist then ends with ERROR_SAVING.
			boolean saveAfter = ("".equals(filename)) ? false :
										intent.getBooleanExtra("com.telsafen.nehakakkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist playlist = currentPlaylist;

			Resources res;

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (playlist == null || (res = getResources()) == null ||
				(expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name)) == null)
			{
				playlist = null;
			}
			else
			{
				final String[] locations = res.getStringArray(filesResId);
				final String[] names = res.getStringArray(titlesResId);
				final String[] descriptions = res.getStringArray(descriptionsResId);
				final String[] types = res.getStringArray(trackTypesResId);

				// Metadata is copied from the current playlist, so the expanded one keeps its id,
				// name, description, author, category and artwork.
				expander.description = playlist.description;
				expander.author = playlist.author;
				expander.category = playlist.category;
				expander.artwork = playlist.artwork;

				playlist = expander.addTracks(locations, names, descriptions, types).build();
			}
			
			// The cancel is checked before the result, so a cancel during the build reports
			// CANCELLED_EXPANDING even if build returned a playlist.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				
				Intent msgIntent = new Intent();
				msgIntent.setAction("com.telsafen.nehakakkar.Audio215655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				msgIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				sendBroadcast(msgIntent);

				// The save runs in the same worker call, so the status moves on from EXPANDED to
				// SAVING and then SAVED or ERROR_SAVING.
				if (saveAfter)
					savePlaylist(playlist, filename);
			}
		}
		else if ("com.telsafen.nehakakkar.Audio215655.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			// A null shared playlist reaches savePlaylist, which reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME");

			savePlaylist(playlist, filename);
		}
		else if ("com.telsafen.nehakakkar.Audio215655.PlaylistManager.action.CANCEL".equals(action))
		{
			// handled in onStartCommand()...
		}
	}

	/**
	 * Creates a new file job, loads it, and reads the playlist only if the file is recent enough.
	 * Example: with maxAge 86400000 and a file changed 30 hours ago, age is 108000000 > 86400000,
	 * so the status becomes STALE and null is returned. A negative age, meaning a change time
	 * after now, is also STALE, and maxAge ≤ 0 skips the age check.
	 */
	private Playlist loadPlaylist(final String homeRoot, final long maxAgeMillisecs)
	{
		Playlist loaded = null;

		store = new Playlist.PlaylistFile();

		if (store != null)
		{
			try
			{
				// Taken before the load, so the time the load takes does not add to the age.
				long now = System.currentTimeMillis();
				
				store.load(this, homeRoot);
				
				// Returns null without changing status; onHandleIntent tells a cancel from a
				// failure afterwards.
				if ((store.isCancelled() || store.hasFailed()))
					return loaded;

				long age = now - store.lastModified;

				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					loaded = store.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loaded;
	}

	private void savePlaylist(Playlist playlist, final String home)
	{
		if (playlist == null || home == null || "".equals(home))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(home, null);
			return;
		}

		// Set again because an EXPAND with save-after arrives here with status EXPANDED.
		setStatus(PlaylistStatus.SAVING);

		// The new store replaces the load job, so onDestroy sees it and, with status SAVING,
		// leaves it running.
		store = new Playlist.PlaylistFile(playlist);

		if (store == null)
		{
			return;
		}
		
		try
		{
			store.save(this, home);
			// SAVED is set only after save returns without an IOException, then the filename is
			// broadcast.
			setStatus(PlaylistStatus.SAVED);			

			Intent msgIntent = new Intent();
			msgIntent.setAction("com.telsafen.nehakakkar.Audio215655.PlaylistManager.broadcast.PLAYLIST_SAVED");
			msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
			msgIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", home);
			sendBroadcast(msgIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(home, null);
		}
	}
}
