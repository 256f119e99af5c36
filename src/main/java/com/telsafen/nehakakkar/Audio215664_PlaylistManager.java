/*
 * Loads, saves and rebuilds one playlist that is shared through a static field, handling queued
 * intents one at a time on the IntentService worker thread. onHandleIntent sends LOAD to
 * loadPlaylist, SAVE to savePlaylist, and EXPAND to a PlaylistBuilder, then reports each outcome
 * in a broadcast with filename, playlist id or status extras. Every state change goes through
 * setStatus, which also writes the status to SharedPreferences, so the static getStatus,
 * isLoading, isSaving and isExpanding helpers can read it from any Context. CANCEL is caught in
 * onStartCommand on the main thread, which sets a flag and cancels the current file handler or
 * builder while queued work is still running.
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

public class Audio215664_PlaylistManager
  extends IntentService
{
  /**
   * Static, so a playlist loaded or expanded by one service instance is still returned by
   * getPlaylist after that instance stops.
   */
  private static Playlist playlist = null;
  /**
   * These fields are volatile because onStartCommand and onDestroy write them on the main thread
   * while onHandleIntent reads them on the worker thread.
   */
  private volatile boolean cancelRequested;
  private volatile PlaylistBuilder expander;
  private volatile PlaylistFile fileHandler;
  private volatile PlaylistStatus status;
  
  public Audio215664_PlaylistManager()
  {
    super("Audio215664_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }
  
  /**
   * Returns null when the file is missing, cancelled, failed, stale or unreadable, and leaves the
   * reason in status for the caller's broadcast. With maxAgeMillis 86400000 (one day), a file
   * modified 25 hours ago gives an age of 90000000, so it is marked STALE. A maxAgeMillis of zero
   * or less turns the age check off.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist loaded = null;
    // Kept in the field rather than a local so that onStartCommand and onDestroy can mark it
    // cancelled while a load is running.
    this.fileHandler = new PlaylistFile();
    if (this.fileHandler != null)
    {
      try
      {
        // The time is taken before the load, so time spent reading the file does not add to the
        // computed age.
        long now = System.currentTimeMillis();
        this.fileHandler.load(this, filename);
        // If the handler was cancelled or failed without throwing, status stays LOADING and null
        // is returned, and the caller then checks for cancellation.
        if ((!this.fileHandler.isCancelled()) && (!this.fileHandler.hasFailed()))
        {
          long age = now - this.fileHandler.lastModified;
          // A positive maximum age rejects files that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            loaded = this.fileHandler.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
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
  
  /**
   * Only a successful save returns early, with SAVED and a PLAYLIST_SAVED broadcast naming the
   * file. A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and
   * an ERROR broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Stored in the field so that a CANCEL can mark it, although onDestroy leaves it alone while
      // status is SAVING.
      this.fileHandler = new PlaylistFile(playlist);
      if (this.fileHandler == null) {
        return;
      }
      try
      {
        this.fileHandler.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction("com.telsafen.nehakakkar.Audio215664.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(broadcast);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Sends ERROR with the current status name, and adds filename and playlist id only when they are
   * non-null, so receivers must treat both extras as optional.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.telsafen.nehakakkar.Audio215664.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      broadcast.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(broadcast);
  }
  
  /**
   * Reads the persisted status, so callers do not need a running service; it returns UNKNOWN if no
   * status was ever written. Enum.valueOf throws if the stored string is not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.telsafen.nehakakkar.Audio215664.PlaylistManager", 0);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    // EXPANDING counts as loading here, and as saving in isSaving below, so either check reports
    // busy during an expand.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static Playlist getPlaylist()
  {
    return playlist;
  }
  
  static void setPlaylist(Playlist newPlaylist)
  {
    playlist = newPlaylist;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish; only a pending or running load is marked cancelled
    // when the service is destroyed.
    if ((this.status != PlaylistStatus.SAVING) && (this.fileHandler != null) && ((this.fileHandler.isPending()) || (this.fileHandler.isRunning()))) {
      this.fileHandler.state = PlaylistFile.PlaylistFileState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // EXPAND rebuilds the current static playlist from four string-array resources passed by id,
      // and keeps its id, name, description, category, author and artwork.
      if ("com.telsafen.nehakakkar.Audio215664.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist current = playlist;
        if (current != null)
        {
          String playlistId = current.id;
          int filesResId = intent.getIntExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.telsafen.nehakakkar.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.telsafen.nehakakkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.telsafen.nehakakkar.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // A null filename passes this test because only the empty string is excluded, and
          // savePlaylist then reports ERROR_SAVING for it.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.telsafen.nehakakkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expanded;
          // A CANCEL that arrived earlier stops the expand before any resources are read.
          if (this.cancelRequested)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
          }
          else if (current != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              this.expander = new PlaylistBuilder(current.id, current.name);
              if (this.expander != null)
              {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                PlaylistBuilder builder = this.expander;
                builder.description = current.description;
                builder.category = current.category;
                builder.author = current.author;
                builder.artwork = current.artwork;
                expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // Builder cancellation is checked before the result, so a playlist built after a cancel
          // is dropped and the static playlist stays unchanged.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            Intent broadcast = new Intent();
            broadcast.setAction("com.telsafen.nehakakkar.Audio215664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            // The static playlist is replaced before the broadcast goes out, so a receiver that
            // calls getPlaylist sees the expanded one.
            playlist = expanded;
            broadcast.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            sendBroadcast(broadcast);
            if (saveAfterExpanding) {
              savePlaylist(expanded, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // With no current playlist there is nothing to expand, so the error is broadcast without a
        // playlist id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.telsafen.nehakakkar.Audio215664.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME");
        // Defaults to one day (86400000 ms) when the extra is absent; a value of zero or less
        // accepts a file of any age.
        long maxAge = intent.getLongExtra("com.telsafen.nehakakkar.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist loaded = loadPlaylist(filename, maxAge);
        // Cancellation is checked after the load whatever its result, so a CANCEL that arrives
        // during the load wins and any playlist that was read is discarded.
        if ((this.cancelRequested) || ((this.fileHandler != null) && (this.fileHandler.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (loaded != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.telsafen.nehakakkar.Audio215664.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          playlist = loaded;
          broadcast.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(broadcast);
          return;
        }
        // The status sent here is the one loadPlaylist set: NOT_FOUND, STALE or ERROR_LOADING. It
        // is LOADING if the handler failed without throwing, and FRESH if reading produced null.
        Intent broadcast = new Intent();
        broadcast.setAction("com.telsafen.nehakakkar.Audio215664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.STATUS", this.status.name());
        broadcast.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(broadcast);
        return;
      }
      if ("com.telsafen.nehakakkar.Audio215664.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the static playlist currently holds; if there is none, savePlaylist
        // reports ERROR_SAVING.
        savePlaylist(playlist, intent.getStringExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.telsafen.nehakakkar.Audio215664.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  
  /**
   * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an earlier
   * intent is still being handled instead of waiting its turn. The CANCEL intent is still passed
   * to super and queued, and onHandleIntent then does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.telsafen.nehakakkar.Audio215664.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelRequested = true;
      if (this.fileHandler != null) {
        this.fileHandler.state = PlaylistFile.PlaylistFileState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * Updates the field and then commits synchronously to SharedPreferences, so getStatus called
   * from another component sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.telsafen.nehakakkar.Audio215664.PlaylistManager", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
}
