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

/**
 * IntentService runs each intent in turn on one worker thread. Status is kept in shared
 * preferences under "STATUS" so the static helpers can read it from any context; the current
 * playlist lives in a static field.
 */
public class Audio215664_PlaylistManager
  extends IntentService
{
  private static Playlist playlist = null;
  /**
   * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads them
   * on the worker thread.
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
   * Returns null unless the load finished uncancelled and error-free and passed the age check. If
   * the loader reports an error without throwing, the status stays as the caller set it.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    this.fileHandler = new PlaylistFile();
    if (this.fileHandler != null)
    {
      try
      {
        long l1 = System.currentTimeMillis();
        this.fileHandler.load(this, paramString);
        if ((!this.fileHandler.isCancelled()) && (!this.fileHandler.hasFailed()))
        {
          // Age counts from before the load started. With the one-day default of 86400000 ms, a
          // file written 90000000 ms earlier is stale; a max age of zero or less turns the check
          // off.
          long l2 = l1 - this.fileHandler.lastModified;
          // A positive maximum age rejects files that are too old or dated in the future
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            localPlaylist = this.fileHandler.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }
  
  /**
   * A null playlist or a null or empty filename falls through to ERROR_SAVING with an error
   * broadcast, as does an IOException.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      // While the status is SAVING, onDestroy leaves the loader running so a write is not cut off.
      setStatus(PlaylistStatus.SAVING);
      this.fileHandler = new PlaylistFile(paramPlaylist);
      if (this.fileHandler == null) {
        return;
      }
      try
      {
        this.fileHandler.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.telsafen.nehakakkar.Audio215664.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", paramString);
        sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * The status extra is the current status, so callers must call setStatus before this. Filename
   * and playlist id are added only when non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.telsafen.nehakakkar.Audio215664.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    sendBroadcast(localIntent);
  }
  
  /**
   * Returns UNKNOWN when nothing is stored. The stored name must still match a PlaylistStatus
   * constant, or valueOf throws.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.telsafen.nehakakkar.Audio215664.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    // EXPANDING counts as loading here and as saving in isSaving.
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static Playlist getPlaylist()
  {
    return playlist;
  }
  
  static void setPlaylist(Playlist paramPlaylist)
  {
    playlist = paramPlaylist;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // A pending or running load is cancelled, unless a save is in progress.
    if ((this.status != PlaylistStatus.SAVING) && (this.fileHandler != null) && ((this.fileHandler.isPending()) || (this.fileHandler.isRunning()))) {
      this.fileHandler.state = PlaylistFile.PlaylistFileState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.telsafen.nehakakkar.Audio215664.PlaylistManager.action.EXPAND".equals(str1))
      {
        // Set before the null check so the error broadcast below carries ERROR_EXPANDING.
        setStatus(PlaylistStatus.EXPANDING);
        // Local copy, so a later change to the static field does not affect this expansion.
        Playlist localPlaylist = playlist;
        if (localPlaylist != null)
        {
          String strId = localPlaylist.id;
          // All four array resource ids must be supplied; 0 is not a valid resource id for
          // getStringArray.
          int i = paramIntent.getIntExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.telsafen.nehakakkar.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.telsafen.nehakakkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.telsafen.nehakakkar.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str2 = paramIntent.getStringExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME");
          boolean bool = false;
          // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(str2)) && (paramIntent.getBooleanExtra("com.telsafen.nehakakkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            bool = true;
          }
          Playlist localPlaylist1;
          if (this.cancelRequested)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist.id);
            return;
          }
          else if (localPlaylist != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new PlaylistBuilder(localPlaylist.id, localPlaylist.name);
              if (this.expander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(j);
                String[] arrayOfString3 = localResources.getStringArray(k);
                String[] arrayOfString4 = localResources.getStringArray(m);
                PlaylistBuilder localPlaylistExpander = this.expander;
                localPlaylistExpander.description = localPlaylist.description;
                localPlaylistExpander.category = localPlaylist.category;
                localPlaylistExpander.author = localPlaylist.author;
                localPlaylistExpander.artwork = localPlaylist.artwork;
                localPlaylist1 = localPlaylistExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else
              {
                localPlaylist1 = null;
              }
            }
            else
            {
              localPlaylist1 = null;
            }
          }
          else
          {
            localPlaylist1 = null;
          }
          // Checked after build so a cancel that arrives during expansion wins over a finished
          // result. The id was captured before expansion started.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, strId);
          }
          else if (localPlaylist1 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            Intent localIntent = new Intent();
            localIntent.setAction("com.telsafen.nehakakkar.Audio215664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            // The static playlist is replaced before the broadcast, so receivers calling
            // getPlaylist see the expanded one.
            playlist = localPlaylist1;
            localIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
            sendBroadcast(localIntent);
            // The save runs after the EXPANDED broadcast, so the status then moves on to SAVED or
            // ERROR_SAVING.
            if (bool) {
              savePlaylist(localPlaylist1, str2);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, strId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.telsafen.nehakakkar.Audio215664.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str3 = paramIntent.getStringExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME");
        // The default max age is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
        long l = paramIntent.getLongExtra("com.telsafen.nehakakkar.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str3 == null) || ("".equals(str3)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str3, null);
          return;
        }
        Playlist localPlaylist2 = loadPlaylist(str3, l);
        // A cancel during the load reports CANCELLED_LOADING even if data was read, and the static
        // playlist is left unchanged.
        if ((this.cancelRequested) || ((this.fileHandler != null) && (this.fileHandler.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str3, null);
          return;
        }
        if (localPlaylist2 != null)
        {
          Intent localIntent2 = new Intent();
          localIntent2.setAction("com.telsafen.nehakakkar.Audio215664.PlaylistManager.broadcast.PLAYLIST_LOADED");
          localIntent2.addCategory("android.intent.category.DEFAULT");
          playlist = localPlaylist2;
          localIntent2.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", str3);
          sendBroadcast(localIntent2);
          return;
        }
        // The status extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if
        // the loader flagged an error without throwing.
        Intent localIntent1 = new Intent();
        localIntent1.setAction("com.telsafen.nehakakkar.Audio215664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent1.addCategory("android.intent.category.DEFAULT");
        localIntent1.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.STATUS", this.status.name());
        localIntent1.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", str3);
        sendBroadcast(localIntent1);
        return;
      }
      if ("com.telsafen.nehakakkar.Audio215664.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the static field holds; if it is null, this ends in ERROR_SAVING.
        savePlaylist(playlist, paramIntent.getStringExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.telsafen.nehakakkar.Audio215664.PlaylistManager.action.CANCEL".equals(str1))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  
  /**
   * Runs on the main thread before the intent is queued, so a cancel reaches work in progress at
   * once instead of waiting behind it. The intent is still passed on and reaches onHandleIntent,
   * where it does nothing.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.telsafen.nehakakkar.Audio215664.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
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
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
  
  /**
   * commit writes synchronously, so a status read right after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.telsafen.nehakakkar.Audio215664.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
}
