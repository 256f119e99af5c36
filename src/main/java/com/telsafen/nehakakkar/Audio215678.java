/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and hands the
 * actual playback to a bound AudioService and the caching to AudioCacheService. The playlist is
 * either built at once from resource arrays in onCreate or, when it is expandable, loaded or
 * expanded by Audio215678_PlaylistManager, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts
 * swap in a new playlist and sync it to the service. onStart binds the player service and
 * registers three receivers, and onStop undoes both, so service broadcasts only update the UI
 * while the activity is started. Shuffle and repeat modes live in shared preferences and are
 * copied into both the local and the service playlist. Track info runs through two managed
 * dialogs: a progress dialog whose preparation starts a background lookup, then showTrackInfo,
 * which fills the trackInfo fields and opens the info dialog.
 */
package com.telsafen.nehakakkar;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Shows the list of audio tracks.
 */
public class Audio215678 extends AndromoActivity implements View.OnClickListener,
                                                              PlaylistAdapter.OnItemClickListener,
                                                              PlaylistAdapter.OnItemContextMenuListener {
    /**
     * -1 means the default name is not loaded yet; onCreate fills it in.
     */
    int defaultNameId = -1;
    /**
     * The track whose info is being looked up. The context menu sets it before showing the
     * progress dialog, onPrepareDialog reads it to start the lookup, and showTrackInfo,
     * dismissTrackInfoProgress, the progress dialog's cancel and onDestroy clear it. While it is
     * non-null, onSaveInstanceState stores it under GETTING_TRACK_INFO, so a rotation in the
     * middle of a lookup restores it in onCreate.
     */
    AudioItem trackInfoItem;

    /**
     * The color used to tint some of the button icons.
     */
    private static final int TINT_COLOR = 0xDFFFFFFF;

    /**
     * The color used to tint the shuffle and repeat indicators.
     */
    private static final int ACTIVE_TINT_COLOR = 0xDFFFFFFF;

    /**
     * The TRACK_INFO_* and other string keys below are bundle keys: onSaveInstanceState writes
     * each one and onCreate reads it back, so each key name must stay the same in both places.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";

    /**
     * The id of the dialog that shows the track info.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";

    /**
     * The id of the dialog that is shown when getting additional track information (metadata).
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static final String TRACK_INFO_YEAR = "TrackInfoYear";

    /**
     * A stream URL equal to this value is not queried for metadata again.
     */
    volatile String lastBadHtml;

    /**
     * These three keys live in the activity's own preferences from getPreferences, not in
     * PREFERENCES_NAME. savePlaybackPosition writes all three, while refreshTrackList reads back
     * only the list index.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_ITEM = "currentTrack";
    /**
     * The file name passed to the cache service when it connects.
     */
    private static final String CACHE_INDEX_FILE = "Audio215678_cache.dat";
    /**
     * File name the playlist manager gets with every LOAD, SAVE and EXPAND request, so a load
     * finds what a save or an expand wrote.
     */
    private static final String PLAYLIST_FILE = "Audio215678_playlist.json";
    /**
     * Given as the id to both playlist builders in this class, the resource-built one in onCreate
     * and the expansion request in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio215678/playlist_692859_675887_215678";
    /**
     * Shared preferences file that holds the PLAYLIST_MODE and REPEAT_MODE values. It is separate
     * from the per-activity preferences used for the list position.
     */
    private static final String PREFERENCES_NAME = "com.telsafen.nehakakkar.AudioActivity";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    /**
     * Stores Playlist.ShuffleMode.name(). getShuffleMode turns it back with valueOf, which throws
     * IllegalArgumentException for a stored name that no longer matches a constant.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    /**
     * Stores Playlist.RepeatMode.name(), read back with valueOf in getRepeatMode.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one checker, which isParentReachable asks
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * in the bundle, and the Stopped broadcast and NOW_PLAYING_TEXT_CHANGED compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * The background color of the music controls.
     */
    private int toolbarColor;
    /**
     * The service that plays the audio.
     */
    private AudioService audioService;
    /**
     * The receiver that receives messages from the audio service.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True if the audioCacheService is bound.
     */
    private boolean cacheServiceBound;
    /**
     * The service that caches the audio.
     */
    private AudioCacheService audioCacheService;
    /**
     * The receiver that receives messages from the set ringtone service.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The receiver that receives messages from the playlist manager.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Updates the cache status for each item as needed.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * The inflated content of the DIALOG_TRACK_INFO dialog. It is created in onCreateDialog and
     * then reused: onPrepareDialog fills it, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description. onSaveInstanceState saves it, onPrepareDialog
     * restores it, and a fresh lookup resets it to 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The background lookup that is filling in the track info. Cancelling the progress dialog or
     * destroying the activity cancels it with interruption.
     */
    InfoTask trackInfoTask;

    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when Playlist.isExpandable reports that the resource arrays describe an expandable
     * playlist. It picks the loading path in onCreate and turns on the refresh action, the reload
     * in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * onCreate sets this false. When it is true, the next service connection or refreshTrackList
     * plays track 0 and then clears it.
     */
    private boolean reloadOnResume;
    /**
     * The refresh action from the options menu. It stays null until the menu is created, and also
     * whenever the refresh item has been removed, so the animation methods must check for null.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh animation should start once the refresh menu item is available.
     */
    private boolean refreshSpinning;
    /**
     * True when the refresh menu item is shown.
     */
    private boolean needRefreshAction;
    /**
     * True when the track info dialog is visible.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It may be swapped for the service's instance on connect, or
     * for the one the playlist manager loaded, so other code must not keep an old reference to it.
     */
    private Playlist playlist;
    private Playlist.PlaylistFile playlistLoader;
    /**
     * The seekbar.
     */
    private SeekBar seekBar;
    /**
     * The view displaying the current time.
     */
    private TextView currentTimeView;
    /**
     * The view displaying the total time.
     */
    private TextView totalTimeView;
    /**
     * The track title.
     */
    private TextView trackTitleView;
    /**
     * The play and pause buttons are looked up lazily and cached. updatePlayPauseButtons keeps
     * exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The sound type waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. The
     * same number is used as the runtime permission request code, which onRequestPermissionsResult
     * switches on.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting for permission to become a sound, or -1. It is always
     * reset together with pendingRequestCode.
     */
    private int pendingItemIndex = -1;
    /**
     * The player type to use when playing files.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so quick repeated taps replace the text instead of queuing
     * more toasts.
     */
    private Toast toast = null;
    /**
     * Both tints start from the constants and are recomputed by applyThemeColors from the toolbar
     * theme or the palette swatch. tintColor colours the main buttons and text, and
     * activeTintColor colours the shuffle and repeat indicators.
     */
    private int tintColor = TINT_COLOR;
    private int activeTintColor = ACTIVE_TINT_COLOR;
    /**
     * serviceStarting turns true when bindService is called and back to false only in onStop.
     * onStart checks it so it does not bind twice, and onStop uses it to decide whether
     * unbindService is needed. serviceBound follows the connection callbacks.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These switches gate the context menu entries and their actions. Nothing in this class
     * changes them, so every entry is offered (the ringtone entry also needs telephony).
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blinkTimer tick to alternate the current time view between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper.
     * showTrackInfo relies on this to touch dialogs from a lookup callback.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation when the activity was created.
     */
    private int lastRotation = -1;
    /* Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // An empty service gets this playlist. A matching one replaces the local playlist and the
        // adapter's contents, so both refer to the service's instance. Any other service playlist
        // is left alone. In the first two cases the service index goes to 0 and the service is
        // set not to play on its own.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the audio service from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // audioService stays null until this point, and every use elsewhere checks it, because
            // the binding is asynchronous.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are synced, so the seek bar stays disabled
            // here unless the service already holds an equal playlist.
            refreshPlaybackUi();
            // A paused service shows its state by blinking the elapsed time. The Playing,
            // Preparing and Stopped broadcasts stop the blinking again.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Make sure we're in sync with the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // Use the service's playlist in the adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending reload starts track 0 once the service is known, then clears the flag
                // so a later reconnect does not restart playback.
                if (reloadOnResume) {
                    playTrackAt(0);
                    reloadOnResume = false;
                }
            }
            // The indicators are redrawn from preferences rather than from the service, because
            // getShuffleMode and getRepeatMode read preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Manages connection to the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the cache service from the binder
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // Once bound, the cache service is asked to load its index from CACHE_INDEX_FILE,
            // which is what contains and getItem in CacheStatusTask later look up.
            audioCacheService.requestCache(CACHE_INDEX_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Dropping the loader here ties its lifetime to the cache connection.
            playlistLoader = null;
        }
    };
    /**
     * Each tick toggles the elapsed time view between visible and invisible. It does nothing until
     * the view has been looked up, and stopBlinking leaves it visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Audio215678.this.currentTimeView != null) {
                if (blinkOn) {
                    Audio215678.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio215678.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. It reposts itself only while isPlaying is
     * true, so a pause or stop ends the loop. refreshPlaybackUi starts it again.
     */
    private Runnable seekUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            // A position of -1 means the service has none yet, and the time text falls back to
            // "0:00".
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Builds the share text for one track: the title, then artist, album and year in parentheses
     * with those that are empty left out, then the url if it can be shared. For example, title
     * "Song", artist "A", no album and year "2001" give "Song (A, 2001)". An empty title uses the
     * uri alone, and a null item gives an empty argument. The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String status = "";
        if (item != null) {
            status = item.title;
            if (status == null || status.length() <= 0) {
                String url = item.uri;
                if (url == null || url.length() <= 0) {
                    status = "";
                } else {
                    status = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the values that are present are joined, with ", " between them. For
                // example, album "B" with no artist and no year gives " (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    status += " (";
                    if (hasArtist) {
                        status += artist;
                        if (hasAlbum) status += ", " + album;
                        if (hasYear) status += ", " + year;
                    } else if (hasAlbum) {
                        status += album;
                        if (hasYear) status += ", " + year;
                    } else if (hasYear) {
                        status += year;
                    }
                    status += ")";
                }
                // The url is added after the bracket with one space, or on its own if nothing came
                // before it.
                if (item.hasShareableUri()) {
                    if (status.length() > 0) status += " ";
                    status += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, status);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio215678_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Turns a RingtoneManager type into its label for the error toasts. Any value other than
     * TYPE_ALARM, TYPE_NOTIFICATION or TYPE_RINGTONE throws, so setAsSound must only be called
     * with those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeText = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeText = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeText = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeText = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeText;
    }

    /**
     * statusText is updated even when the view cannot be found, so onSaveInstanceState still keeps
     * the latest title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A detailColor of -1 means the swatch gave no colour, so the controls keep their background.
     * When swatchTextColor is also -1, applyThemeColors falls back to the toolbar theme's text
     * colour.
     */
    @Override
    protected void onToolbarSwatchReady(int detailColor, int swatchTextColor) {
        if (detailColor != -1) {
            this.toolbarColor = detailColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(swatchTextColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettingsPermission uses to open the system
        // write-settings screen. If permission to write settings now exists, the flow continues to
        // the storage permission with the saved type and index. Otherwise the pending request is
        // dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    this.requestStoragePermissionForSound(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons. Play, pause and stop are forwarded to the service as
     * start intents. Previous and next go to the service only when it holds this playlist, and
     * otherwise just move the local selection.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands the whole local playlist to the service and then asks it to
                    // start at the playlist's current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playItem = 0;
                    if (playlist != null) {
                        playItem = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.telsafen.nehakakkar.extra.TRACK_INDEX", playItem);
                    // Player type 0 is sent here, in playTrackAt's bind intent and in onStart's
                    // bind intent, whatever playerType holds.
                    playIntent.putExtra("com.telsafen.nehakakkar.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    Audio215678.getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is not using this playlist, previous only moves the local
                // current index and redraws the rows. Nothing starts playing.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE based on the stored mode, then
                // persists the new mode and shows a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:// Change to repeat one track
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:// Change to repeat the whole playlist
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:// Change to repeat off
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * indicator, persists the mode and shows an optional toast. A null or empty toastText, as the
     * options menu passes, shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's copy is shuffled separately only when sharesOrderWith reports that it does
        // not already share its order with the local playlist, so a shared order is not shuffled a
        // second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameFiles;
                if (playlist != null) {
                    sameFiles = servicePlaylist.sharesOrderWith(playlist);
                } else {
                    sameFiles = false;// Shuffle
                }
                if (!sameFiles) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffle);
        // Store the new shuffle mode in the shared preferences
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffle.name());
                // commit writes synchronously, so getShuffleMode called right after this already
                // sees the new value.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Returns the shuffle mode. Because getString gets SEQUENTIAL as its default, the fallback to
     * the playlist, the service or SEQUENTIAL runs only if the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // First try to get the mode from the shared preferences
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, 0);
        if (prefs != null) {
            String modeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            // Nothing in the preferences, get the mode from the playlist
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * SEQUENTIAL and any other value reset the shuffle icon and use activeTintColor. SHUFFLE keeps
     * the current drawable and uses tintColor, so the active state is shown by colour alone.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup order as getShuffleMode: the stored REPEAT_MODE comes first with OFF as its
     * default, so the other fallbacks matter only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // First try to get the mode from the shared preferences
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, 0);
        if (prefs != null) {
            String modeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            // Nothing in the preferences, get the mode from the playlist
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS both use the plain repeat
     * icon and differ only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated first, then the local playlist, the indicator and the preferences.
     * Either playlist may be missing, and the stored preference still changes.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeat.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once with empty text, and later calls only change the text and
            // show it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The context menu encodes the action as the group id and the playlist index as the item id,
     * which is how onCreateItemContextMenu adds its entries. Any item id of -1 and any unknown
     * group go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int index = item.getItemId();
        boolean handled = false;
        if (index != -1) {
            handled = true;
            switch (groupId) {
                case 1:// Ringtone
                    // Sound groups 1 to 3 first need permission to write system settings. If it is
                    // missing, the write-settings request is made and onActivityResult continues
                    // with the storage permission. Otherwise the storage permission is asked for
                    // directly.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:// Notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:// Alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:// Share
                {
                    // The share text comes from buildNowPlayingText for the chosen row. If it is
                    // empty, the default colour name from defaultNameId is used, wrapped in
                    // listening_to.
                    if (shareAllowed) {
                        Intent emailIntent = null;
                        if (playlist != null) {
                            AudioItem listItem = playlist.getItem(index);
                            if (listItem != null) {
                                String trackTitle = buildNowPlayingText(listItem);
                                if (trackTitle.length() == 0) {
                                    String defaultName = ColorNames.getName(this, defaultNameId);
                                    trackTitle = getString(R.string.listening_to, defaultName);
                                }
                                emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                emailIntent.setType("text/plain");
                                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (emailIntent != null) {
                            startActivity(emailIntent);
                        }
                    }
                    break;
                }
                // This only shows the progress dialog. The lookup itself starts in
                // onPrepareDialog, which reads trackInfoItem, so the field must be set before
                // showDialog.
                case 6:// Show track info
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(index);
                        if (listItem != null) {
                            listItem.type.isLiveStream();
                            trackInfoItem = listItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:// Cache track
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(index);
                        if (listItem != null && listItem.isCacheable() && !listItem.type.isLiveStream()) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent starts the service with the track's uri and autoplay set to
                            // true. Live streams and items that are not cacheable are skipped.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(listItem.uri, false, true);
                            } else {
                                // Cache and autoplay
                                Intent cacheIntent =
                                        new Intent("com.telsafen.nehakakkar.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.telsafen.nehakakkar.extra.FROM_URI", listItem.uri);
                                cacheIntent.putExtra("com.telsafen.nehakakkar.extra.AUTOPLAY", true);
                                this.startService(cacheIntent);
                            }
                            Audio215678.getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as caching, but the intent path sends autoplay false and the direct call
                // passes false as its last argument.
                case 12:// Download track
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(index);
                        if (listItem != null && listItem.isCacheable() && !listItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(listItem.uri, false, false);
                            } else {
                                // Just download the file (don't autoplay)
                                Intent cacheIntent =
                                        new Intent("com.telsafen.nehakakkar.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.telsafen.nehakakkar.extra.FROM_URI", listItem.uri);
                                cacheIntent.putExtra("com.telsafen.nehakakkar.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:// Cancel caching or download
                    // Cancelling needs the bound service. Without it nothing is sent.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem listItem = playlist.getItem(index);
                        if (listItem != null) {
                            audioCacheService.cancelDownload(listItem.uri);
                        }
                    }
                    break;
                // Groups 14, 15 and a plain row click all play the track at the index.
                case 14:
                {
                    playTrackAt(index);
                    Audio215678.getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15:
                {
                    this.playTrackAt(index);
                    Audio215678.getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Cases 16 to 18 act on the service only when it uses this playlist and the index
                // is selectable. The service index is reset and autoplay turned off before the pause
                // or stop action is sent.
                case 16:
                    // The current-index check means pause and stop from the menu only affect the
                    // track the service is on, and only when the service holds this playlist.
                    if (audioService != null && playlist != null) {
                        boolean updatePlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (updatePlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean updatePlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (updatePlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // When this row is the service's current track, playback is also rewound to 0. In
                // both cases the cache priority of the row's uri is set to 0 when the cache
                // service is bound, and only then are the rows redrawn.
                case 18:// Reset position and priority
                    if (audioService != null && playlist != null) {
                        boolean updatePlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        boolean updatePosition = false;
                        if (updatePlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPriority(playlist.getUri(index), 0);
                            }
                            updatePosition = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPriority(playlist.getUri(index), 0);
                            updatePosition = true;
                        }
                        if (updatePosition) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy directly when the cache service is bound, and otherwise
                // through a DELETE intent.
                case 19:// Delete track
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(index);
                        if (listItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(listItem.uri);
                            } else {
                                Intent deleteIntent =
                                        new Intent("com.telsafen.nehakakkar.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.telsafen.nehakakkar.extra.FROM_URI", listItem.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Only an index that isValidIndex accepts gets entries. Groups 1 to 4 and 6 are added here,
     * each with the row index as its item id. A null item gets a generic header and no track info
     * entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem listItem = playlist.getItem(index);
            if (listItem != null) {
                menu.setHeaderTitle(listItem.title);
                // Add the track info
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when hasTelephony returns true, the same condition
            // setAsSound applies to the ringtone type.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices, such as a click that no longer maps to a row, are ignored.
        if (index >= 0) {
            this.playTrackAt(index);
            Audio215678.getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Sets up the activity. The controls stub has to be inflated before the buttons are looked up,
     * because the play, pause, previous, next, shuffle and repeat views exist only in the inflated
     * music_controls layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio215678_activity_title);

        // setInflatedId(NO_ID) means the inflated layout keeps its own root id instead of taking
        // the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            // Inflate the layout resource that will replace the ViewStub in the hierarchy
            View listControls = stub.inflate();
            if (listControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Setup the music player buttons
        if (playButton == null) {
            // onCreate registers this activity as the click listener of all six control buttons,
            // and onClick tells them apart by view id.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Connect the recyclerView to the layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when only the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        // Initialize the recyclerView
        layoutManager = new LinearLayoutManager(this);
        // The layoutManager field is kept because savePlaybackPosition and refreshTrackList use it
        // to read and restore the first visible row.
        recyclerView.setLayoutManager(layoutManager);

        // The default name is used only in the share text fallbacks.
        if (defaultNameId == -1) {
            defaultNameId = ColorNames.getDefault(this);
        }

        boolean restoringTrackInfo = false;
        // Track info that was open or loading before a configuration change is restored here.
        // restoringTrackInfo is true when either a lookup was running or the dialog was visible.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(Audio215678.SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(Audio215678.LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(Audio215678.GETTING_TRACK_INFO);
            restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(Audio215678.TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(Audio215678.TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(Audio215678.TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(Audio215678.TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(Audio215678.TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(Audio215678.TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(Audio215678.TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(Audio215678.KEY_STATUS_TEXT);
            // The saved status text is shown again before the service reconnects, so the title
            // does not go blank.
            if (statusText != null) this.setTrackTitle(statusText);
            this.refreshSpinning = savedInstanceState.getBoolean(Audio215678.KEY_START_PROGRESS);
            this.needRefreshAction = savedInstanceState.getBoolean(Audio215678.KEY_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(Audio215678.KEY_PLAYLIST_EXPANDABLE);
        }

        // Set before any load request, so no reload is pending until something sets it again.
        reloadOnResume = false;

        // Only build the playlist if the playlistManager is not loading a playlist.
        if (!Audio215678_PlaylistManager.isLoading(this)) {
            // Load the saved playlist if it's expandable, only accepting one younger than a day
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio215678_track_types,
                    R.array.Audio215678_track_files);
            // An expandable playlist comes from the playlist manager and reaches this activity
            // later through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, so playlist stays null until
            // then. The max age is 24 × 60 × 60 × 1000 = 86,400,000 ms.
            if (playlistExpandable) {
                needRefreshAction = true;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    requestPlaylistLoad(24 * 60 * 60 * 1000);
                } else {
                    // While track info is being restored, the load is requested with a max age of
                    // 0 instead of a day.
                    requestPlaylistLoad(0);
                }
            } else {
                // Create the playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A playlist that is not expandable is built synchronously from the files, titles,
                // descriptions and types arrays, with the stored shuffle and repeat modes, and
                // shown at once.
                builder.id = PLAYLIST_ID;
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio215678_track_files,
                        R.array.Audio215678_track_titles, R.array.Audio215678_track_descriptions,
                        R.array.Audio215678_track_types);
                resourceBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                this.refreshTrackList();
            }
        } else {
            // When the manager is already loading, the expandable and refresh flags come from the
            // bundle on a restore and are computed afresh only on a first start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio215678_track_types, R.array.Audio215678_track_files);
            }
            // An expansion already in progress keeps the refresh spinner going. If the menu does
            // not exist yet, this only sets refreshSpinning.
            if (Audio215678_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys control the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Get the current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // getRotation returns one of the Surface.ROTATION_* constants.
            lastRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the tint from the toolbar theme. A later palette
        // swatch may call it again with a real colour.
        this.applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The progress dialog
     * is removed after each lookup, so onCreateDialog and onPrepareDialog run again for every
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info view is kept in a field so onPrepareDialog and onSaveInstanceState can
                // reach its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                                .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later rotation does not
                                // reopen the dialog from the bundle.
                                Audio215678.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio215678.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a task is running. It also clears trackInfoItem
                        // so onSaveInstanceState does not restart the lookup after a rotation, and
                        // removes the dialog so the next lookup gets a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Audio215678.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The refresh item stays only while needRefreshAction is true. A spin that was asked for
     * before the menu existed (refreshSpinning) is started here once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            // Show the share menu as an action
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                this.startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blink timer and any running lookup are stopped so neither touches the activity after
        // it is destroyed.
        blinkTimer.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave handled false, including the shuffle mode items after they have acted,
        // are also passed to the superclass.
        boolean handled;
        //Handle item selection
        switch (item.getItemId()) {
            // The service's title is used only while it has a track and the title is not the
            // no_track text, and a remote item adds its url. Without the service, the local
            // current item is described. An empty result falls back to listening_to with the name
            // of defaultNameId.
            case R.id.share:
                handled = true;
                String trackTitle = "";
                // When the service has a current track, its now-playing text is used unless it is
                // empty or equals the no_track string. The item's url is appended when it can be
                // shared, even if the title part was skipped.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null &&
                            serviceTitle.length() > 0 &&
                            !serviceTitle.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (trackTitle.length() > 0) trackTitle += " ";
                        trackTitle += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a usable service track, the local current item is described, but
                    // only when the playlist has a current index, meaning it is not -1.
                    trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                }
                // If every source gave an empty string, the share text becomes listening_to with
                // the default colour name.
                if (trackTitle.length() == 0) {
                    String defaultName = ColorNames.getName(this, defaultNameId);
                    trackTitle = getString(R.string.listening_to, defaultName);
                }

                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
                startActivity(emailIntent);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                handled = true;
                // The list position is saved before the expansion so the new list can scroll back
                // to it in refreshTrackList.
                savePlaybackPosition();
                // Ask the playlistManager to expand the playlist
                expandPlaylist();
                Audio215678.getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled stays false after changing the mode, so the superclass also sees these
                // submenu items.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items count as handled only when there is a local playlist. Otherwise
                // the mode is not changed and the superclass gets the item.
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                // This item shows the no_current_track toast every time and never scrolls.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position and the playlist state in the
        // preferences even if the process is killed later.
        savePlaybackPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the trackInfo fields each time it is shown. Each of the
        // artist, album, year, status and description sections shows its heading, divider and text
        // only when the text is non-empty, and hides all three otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable so it runs after the new
                        // text has been laid out. An immediate scrollTo could be clipped by the
                        // old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks how the track info is loaded. A live stream uses ResultCallback on its url. An
            // asset uses AssetInfoTask on an opened file descriptor. Anything else uses
            // FileMetadataLoader on its uri. Each callback ends up filling the trackInfo fields.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // A live stream is queried with ResultCallback unless its url equals
                // lastBadHtml. In that case the dialog goes straight to an empty result.
                if (item.type.isLiveStream()) {
                    // A stream url equal to lastBadHtml skips the network lookup and goes straight
                    // to showTrackInfo with an empty result, which leaves the status section
                    // blank.
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        ResultCallback shoutcastTask = new ResultCallback(new Audio215678_TrackResolveListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback listener = new Audio215678_TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            // The asset path is the playlist folder plus the uri. For example,
                            // folder "music" and uri "a.mp3" open "music/a.mp3". An empty or null
                            // folder opens the uri alone.
                            String assetName = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task and item are cleared and a
                            // fallback runnable is posted, so the progress dialog does not stay
                            // open.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio215678_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        FileMetadataLoader fileTask = new FileMetadataLoader(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item, for example after the lookup already finished, a failure runnable
                // is posted so the progress dialog can be closed.
                if (handler != null) {
                    handler.post(new Audio215678_TrackInfoFailure(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                // The checked radio item follows the stored mode. Any mode other than SEQUENTIAL
                // checks the "on" item.
                int subMenuItem = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(subMenuItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatId;
                // The default case covers any repeat mode this switch does not list and shows it
                // as off.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the pendingRequestCode values used for the permission request.
        // When granted, the sound is set for the pending index. An empty grantResults array means
        // the request was cancelled, and nothing happens.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes handed to the
        // superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Refresh the list if the list is designed to be automatically updated
        if (playlistExpandable) {
            AdLoader.resume();
            // After a restart, an EXPANDED status starts a new expansion and a SAVED status
            // reloads the saved file if it is under a day old. Any other status does nothing here.
            PlaylistStatus status = Audio215678_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // We will be retaining an instance
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a lookup is running. onCreate uses its presence to treat
        // the restore as track info in progress.
        if (trackInfoItem != null) {
            outState.putParcelable(Audio215678.GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(Audio215678.LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(Audio215678.SHOWING_TRACK_INFO, Audio215678.this.showingTrackInfo);
        // The scroll position is captured only while the info dialog is visible, because otherwise
        // trackInfoView may hold an old layout.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(Audio215678.TRACK_INFO_SCROLLY, Audio215678.this.trackInfoScrollY);
            }
        }
        outState.putString(Audio215678.TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(Audio215678.TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(Audio215678.TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(Audio215678.TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(Audio215678.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(Audio215678.TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // The refresh and expandable flags are saved so a restart while the playlist manager is
        // busy can skip isExpandable and still show the refresh action and spinner.
        outState.putBoolean(Audio215678.KEY_START_PROGRESS, this.refreshSpinning);
        outState.putBoolean(Audio215678.KEY_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(Audio215678.KEY_PLAYLIST_EXPANDABLE, this.playlistExpandable);
        outState.putString(Audio215678.KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // playerType is refreshed on every start from PodcastPreferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action with BIND_AUTO_CREATE, so the service is created if
        // needed. The reference arrives later in onServiceConnected.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // Bind to the main service
            Intent bindIntent = new Intent("com.telsafen.nehakakkar.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.telsafen.nehakakkar.extra.PLAYER_TYPE", 0);
            this.bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so registration and unregistration stay paired across start and stop cycles.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilters = new IntentFilter("com.telsafen.nehakakkar.broadcast.STATE_CHANGED");
            intentFilters.addAction("com.telsafen.nehakakkar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilters.addAction("com.telsafen.nehakakkar.broadcast.POSITION_CHANGED");
            intentFilters.addAction("com.telsafen.nehakakkar.broadcast.TRACK_CHANGED");
            intentFilters.addAction("com.telsafen.nehakakkar.broadcast.ERROR");
            intentFilters.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, intentFilters);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilters =
                    new IntentFilter("com.telsafen.nehakakkar.SetRingtoneService.RINGTONE_SET");
            intentFilters.addAction("com.telsafen.nehakakkar.SetRingtoneService.ERROR");
            intentFilters.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, intentFilters);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilters = new IntentFilter(
                    "com.telsafen.nehakakkar.Audio215678.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilters.addAction("com.telsafen.nehakakkar.Audio215678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilters.addAction("com.telsafen.nehakakkar.Audio215678.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilters.addAction("com.telsafen.nehakakkar.Audio215678.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilters.addAction("com.telsafen.nehakakkar.Audio215678.PlaylistManager.broadcast.ERROR");
            intentFilters.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, intentFilters);
            }
        }

        // On a first start audioService is still null, so this only disables the seek bar. The
        // real refresh comes from onServiceConnected.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save this playlist if it hasn't been saved already
        if (playlistExpandable && !Audio215678_PlaylistManager.isSaving(this)) {
            // An expandable playlist is saved on stop unless the manager is already saving one.
            this.savePlaylist();
        }
        // Kill the cache status task
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbind from the service
        if (serviceStarting) {
            // Unbinding depends on serviceStarting, not on serviceBound, so a bind that has not
            // connected yet is also undone.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached title view and seek bar are dropped so the next start looks them up again.
        // Other cached views are kept.
        trackTitleView = null;
        seekBar = null;
        // This also clears refreshSpinning, so a spin that was still waiting for the menu is
        // forgotten.
        this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * This requires mounted external storage. Live streams are refused for every type. The
     * ringtone type also requires hasTelephony to return true, while notification and alarm sounds
     * don't. SetRingtoneService does the work.
     */
    private void setAsSound(int index, int type) {
        // The sound is set only when external storage reports MEDIA_MOUNTED. Any other state shows
        // the no-storage toast with the type's label.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null and leads to the could-not-get-item toast, not
                // to an exception.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        // SetRingtoneService gets the whole item, the playlist folder so it can
                        // find assets, and the RingtoneManager type. Its reply comes as a
                        // broadcast to SetRingtoneReceiver.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.telsafen.nehakakkar.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.telsafen.nehakakkar.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.telsafen.nehakakkar.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The pending type and index are stored first because the permission request and the
     * explanation dialog both return asynchronously. If storage access is already granted, the
     * sound is set at once. A type outside 1 to 3 then does nothing but clear the pending values.
     */
    private void requestStoragePermissionForSound(final int type, final int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first and request the permission if the user agrees
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The explanation path requests with pendingRequestCode and the direct
                            // path with type. Both hold the same value, and
                            // onRequestPermissionsResult switches on it.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Audio215678.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                this.showConfirmDialog(getString(R.string.file_save_permission_request), dialogClickListener,
                        cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the request codes 1, 2 and 3 to the RingtoneManager ringtone, notification and
            // alarm types.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager for the playlist saved in PLAYLIST_FILE if it is younger than
     * maxAge milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAge) {
        // Try to load a saved playlist from disk
        Intent onStartIntent = new Intent(
                "com.telsafen.nehakakkar.Audio215678.PlaylistManager.action.LOAD", null,
                this, Audio215678_PlaylistManager.class);
        onStartIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", Audio215678.PLAYLIST_FILE);
        onStartIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(onStartIntent);
    }

    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        // The task and item are cleared at once, before the posted work runs, so a rotation in
        // between does not restart the lookup.
        trackInfoTask = null;
        trackInfoItem = null;
        // Everything else runs on the main thread through the handler, since this can be called
        // from a lookup callback that runs on another thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio215678.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String nl = System.getProperty("line.separator");
                    if (result != null && result != LoadResult.empty()) {
                        // A live result that has a song title makes the dialog title the item
                        // title, two line separators, then the song. For example, "Radio", a blank
                        // line and then "Artist - Song".
                        if (result.getSongTitle().length() > 0) {
                            Audio215678.this.trackInfoTitle = item.title + nl + nl + result.getSongTitle();
                        } else {
                            Audio215678.this.trackInfoTitle = item.title;
                        }
                        // The status block has five lines: online or offline (any status other
                        // than 0 counts as online), current and unique listeners, peak, maximum,
                        // and bitrate.
                        String status =
                                result.status != 0 ? getString(R.string.metadata_status_online) : getString(
                                        R.string.metadata_status_offline);
                        String currentListeners =
                                getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
                        Audio215678.this.trackInfoShoutcast =
                                status + nl + currentListeners + nl + peakListeners + nl + maxListeners + nl + bitrate;
                    } else {
                        Audio215678.this.trackInfoTitle = item.title;
                        Audio215678.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set to empty text, so those sections stay hidden
                    // for streams. The description always comes from the item.
                    Audio215678.this.trackInfoArtist = "";
                    Audio215678.this.trackInfoAlbum = "";
                    Audio215678.this.trackInfoYear = "";
                    Audio215678.this.trackInfoDescription = item.description;
                    Audio215678.this.trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // view only while the flag is true.
                    Audio215678.this.showingTrackInfo = true;
                    Audio215678.this.showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null url counts as new.
     */
    private boolean hasNewHtml(String currentHtml) {
        return currentHtml != null && !currentHtml.equals(lastBadHtml);
    }

    /**
     * Shows a live stream's status for the item whose track info was asked for.
     */
    void onHtmlLoaded(AudioItem item, LoadResult result) {
        showTrackInfo(item, result);
    }

    /**
     * Forgets the running metadata task and its item once the lookup is over.
     */
    void dismissTrackInfoProgress() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Freshly loaded track info opens scrolled to its top.
     */
    void onPlayerTrackInfoChanged() {
        trackInfoScrollY = 0;
    }

    /**
     * Turns missing track info into empty text, so the dialog hides those sections.
     */
    void cleanTrackInfoDescription() {
        trackInfoTitle = trackInfoTitle != null ? trackInfoTitle : "";
        trackInfoArtist = trackInfoArtist != null ? trackInfoArtist : "";
        trackInfoAlbum = trackInfoAlbum != null ? trackInfoAlbum : "";
        trackInfoYear = trackInfoYear != null ? trackInfoYear : "";
        trackInfoShoutcast = trackInfoShoutcast != null ? trackInfoShoutcast : "";
        trackInfoDescription = trackInfoDescription != null ? trackInfoDescription : "";
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves OK and Cancel. Callers tell them apart by switching on
        // BUTTON_POSITIVE.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The playing flag counts only when the service holds this playlist, so another playlist
        // playing in the background still shows play here.
        boolean isPlaying = playing && this.isPlayingPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Before API 23 (M) writing settings needs no runtime grant, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * @return True if there is no telephony manager or the device has a phone radio.
     */
    private boolean hasTelephony() {
        boolean telephony;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        telephony = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return telephony;
    }

    private void requestWriteSettingsPermission(final int type, final int index) {
        // Stores the pending type and index for onActivityResult, which continues the flow when
        // the system screen returns with request code 50.
        pendingRequestCode = type;
        pendingItemIndex = index;
        // Ask the user to grant permission to write settings
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS needs a package: data uri to open the
                        // settings page for one app.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.telsafen.nehakakkar"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        this.showConfirmDialog(getString(R.string.write_settings_permission_request), dialogClickListener,
                cancelListener);
    }

    /**
     * The time views are looked up on first use and cached. onStop does not clear them.
     */
    private void setCurrentTimeText(String current) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    private void setTotalTimeText(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    private void applyThemeColors(int themeColor) {
        // -1 means no swatch colour, so the tint comes from the toolbar theme's text colour. If
        // that theme cannot be resolved (id 0), tintColor keeps its previous value.
        if (themeColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.tintColor = themeColor;
        }
        // activeTintColor starts equal to tintColor and becomes the theme's secondary text colour,
        // derived from tintColor, only when the toolbar theme resolves.
        this.activeTintColor = this.tintColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.activeTintColor =
                    ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.tintColor);
        }
        // Set the button tint color
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.tintColor);
        }
        TextView elapsedTime = (TextView) findViewById(R.id.time_current);
        if (elapsedTime != null) {
            elapsedTime.setTextColor(this.tintColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        // Only the shuffle and repeat indicators get activeTintColor. Every other control and the
        // two time texts use tintColor.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        trackTitle = (TextView) findViewById(R.id.time_total);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.tintColor);
        }
    }

    /**
     * Starts playing one row. The local current index moves first, then the item is looked up
     * through the adapter, so nothing plays until an adapter has been set or while the service is
     * unbound.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                // The service gets the whole playlist, and the intent names the row through
                // TRACK_INDEX. autoPlay is turned off before the play intent is sent.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.telsafen.nehakakkar.extra.TRACK_INDEX", index);
                this.startService(playIntent);
                // Clearing the title view makes refreshPlaybackUi look it up again and set the
                // service's now-playing text, since it only sets the title when this field is
                // null.
                trackTitleView = null;
                // When the service is not bound yet, the play intent is also used to bind, so
                // onServiceConnected runs the UI refresh later.
                if (!serviceBound) {
                    serviceStarting = true;
                    this.bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.refreshPlaybackUi();
                }
            }
        }
    }

    private void expandPlaylist() {
        // Ask the playlistManager to expand the playlist
        Intent expandIntent = new Intent(
                "com.telsafen.nehakakkar.Audio215678.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio215678_PlaylistManager.class);

        // Give the playlistManager a playlist describing what to expand
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The playlist handed over has only an id, the modes and an owner, with no tracks. The
        // manager builds the tracks from the resource ids in the extras.
        builder.id = PLAYLIST_ID;
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The playlist is passed through a static setter rather than the intent, so it must be set
        // before startService.
        Audio215678_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio215678_track_files);
        expandIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio215678_track_titles);
        expandIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio215678_track_descriptions);
        expandIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio215678_track_types);
        expandIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager saves the expanded playlist itself, which is why the PLAYLIST_EXPANDED
        // handler does not call savePlaylist.
        expandIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        // The spinner keeps going until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops
        // it, or until onStop.
        this.startRefreshAnimation();
    }

    /**
     * Shows the playlist in the list and restores the saved list position.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as its click and context menu
            // listener. Later calls only replace its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio215678));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // Scrolls to the first row saved by savePlaybackPosition, or to row 0 when nothing
                // is stored.
                int listIndex = preferences.getInt(KEY_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Reload the list if necessary
            if (reloadOnResume && playlist != null && audioService != null) {
                boolean serviceUsingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pending reload plays row 0 only when the service is stopped, or paused on a
                // different playlist. A service paused on this playlist keeps its position. The
                // flag is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceUsingPlaylist)) {
                    playTrackAt(0);
                }
                reloadOnResume = false;
            }
        }
    }

    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // Remember the position in the list
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example in an empty list, and that is stored as 0.
            if (index == -1) index = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    // Save the playbackState and currentIndex
                    if (playlist != null) {
                        // The playback state is stored by enum name and the current index as a
                        // number, which is -1 when nothing is selected.
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_ITEM, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reports whether the service holds a playlist equal to this one by isSamePlaylist, not
     * whether audio is playing. A paused or stopped service on this playlist also returns true.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = false;
        if (audioService != null) {// The service must be running
            if (playlist != null) {// There must be a loaded playlist in this activity
                playing = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }
        return playing;
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, the spin is only recorded in refreshSpinning and
        // onCreateOptionsMenu starts it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Nothing happens until the time view has been looked up. After that the timer stops and the
     * view is forced visible, so it does not stay hidden halfway through a blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the cache service is bound, the url is non-empty and the path the cache
     * service gives for it exists on disk.
     */
    private boolean isFileCached(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Keeps the current track of the service's playlist selected in the new playlist and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service playlist matches the current local one, the index is left alone
                // and only the playback state is copied. If it is an unrelated playlist, the
                // method returns and the service keeps it.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current track is located again in the new list when the
                    // service index is -1 or no longer points at that track. It is matched by item
                    // first and then by uri. For example, a track with uri u that moved from row 3
                    // to row 5 is found at row 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // Fall back to matching by URL
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 from a failed lookup is rejected here, so the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Unless the early return was taken, the service gets the new playlist and starts from
            // index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only while the service holds this playlist. A different
            // playlist playing in the service leaves it disabled.
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set from the service only when trackTitleView is null. That is
                    // after onStop or playTrackAt, or when the view was never looked up.
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The one-second polling is started only while the service plays. seekUpdater
                    // reposts itself from then on.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service holds this playlist. The
                        // time text follows the thumb even when no seek is sent.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // After the listener is set, the play and pause buttons are brought in line with
                // the service's isPlaying state.
                this.updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the playlist manager to save the playlist to disk.
     */
    private void savePlaylist() {
        Intent onPauseIntent = new Intent(
                "com.telsafen.nehakakkar.Audio215678.PlaylistManager.action.SAVE", null, this,
                Audio215678_PlaylistManager.class);
        onPauseIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The playlist reaches the manager through the static setter, which must be called before
        // the SAVE intent starts it.
        Audio215678_PlaylistManager.setCurrentPlaylist(playlist);
        // Save the current playlist
        this.startService(onPauseIntent);
    }

    /**
     * Reconciles each playlist row with the cache service on a background thread and returns
     * whether anything changed. onPostExecute then redraws the rows. activity must be assigned
     * before execute, because every step reads through it.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio215678 activity;

        @Override
        protected final Object doInBackground(Object[] parameters) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When storage is not ready, every entry marked downloaded is reset, because
                // isFileCached is not even checked.
                boolean deleteAllowed = ConnectivityUtils.isStorageReady();
                boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // The item being played counts only when the service holds this playlist.
                    // Otherwise AudioItem.empty() is compared, which is meant to match no row.
                    if (isPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    final int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each row, so cancelling in onStop stops the
                    // work partway through.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean playedItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem localItem = activity.audioCacheService.getItem(url);
                                // Check the file exists
                                if (localItem.downloaded && !(deleteAllowed && activity.isFileCached(url))) {
                                    // An entry marked downloaded whose file is gone, or whose
                                    // storage is unavailable, is marked not downloaded.
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                // Check download status
                                CacheItem.CacheState itemStatus = localItem.state;
                                // A QUEUED entry starts downloading when downloads are allowed. A
                                // PLAYING or STREAMING entry that is not the service's current
                                // track of this playlist is set to STOPPED.
                                if (downloadAllowed && itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        // Start downloading the files
                                        activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((itemStatus == CacheItem.CacheState.PLAYING
                                        || itemStatus == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !playedItem)) {
                                    // Change the status
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Check if the track is playing and update its state
                            if (isPlaying && playedItem) {
                                // The row being played gets STREAMING or PLAYING depending on the
                                // service, or PAUSED. A stopped service leaves its state as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only check that the cached files exist
                    final int count = activity.playlist.size();
                    // Without the player service only the downloaded flags are checked, so play
                    // states are not touched.
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.contains(url)
                                    && activity.audioCacheService.getItem(url).downloaded
                                    && !(deleteAllowed && activity.isFileCached(url))) {
                                activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // changed is boxed as a Boolean for onPostExecute. Every path assigns it.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task skips the redraw, even if rows changed before the cancel.
            if (!isCancelled() && changed) {
                // Refresh the adapter
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from the service's broadcasts. Every broadcast is ignored unless the
     * service holds this playlist, so another playlist's playback does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio215678.this.isPlayingPlaylist()) {
                if ("com.telsafen.nehakakkar.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.telsafen.nehakakkar.extra.STATE");
                    intent.getIntExtra("com.telsafen.nehakakkar.extra.PLAYER_TYPE", 0);
                    // STATE must name a PlaybackState constant, because valueOf throws for any
                    // other value, including null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch (state) {
                        // Preparing shows the service's title, switches to the pause button, stops
                        // blinking and resets the seek bar and time to 0.
                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            Audio215678.this.updatePlayPauseButtons(true);
                            Audio215678.this.stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            Audio215678.this.setCurrentTimeText("0:00");
                            break;
                        // Paused shows the play button and starts blinking the elapsed time.
                        case Paused:
                            Audio215678.this.updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // Playing runs refreshPlaybackUi, which also restarts the one-second
                        // polling of the position.
                        case Playing: {
                            Audio215678.this.refreshPlaybackUi();
                            Audio215678.this.updatePlayPauseButtons(true);
                            Audio215678.this.stopBlinking();
                            break;
                        }
                        // Stopped resets the seek bar and time and clears the title. A title that
                        // is already the no_track text is kept.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            Audio215678.this.setCurrentTimeText("0:00");
                            Audio215678.this.updatePlayPauseButtons(false);
                            Audio215678.this.stopBlinking();
                            // Clear the title unless it's the no track text
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // After any state change all rows are redrawn, so the playing row's indicator
                    // follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.telsafen.nehakakkar.broadcast.POSITION_CHANGED".equals(action)) {
                    // POSITION_CHANGED is shown only when the seek bar is cached, since this
                    // branch does not look it up.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.telsafen.nehakakkar.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.telsafen.nehakakkar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                            intent.getStringExtra("com.telsafen.nehakakkar.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track text. While the service is stopped and
                    // the title is something other than no_track, a new text is blanked instead.
                    // For example, a late "Song" arriving after a stop shows "".
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.telsafen.nehakakkar.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.telsafen.nehakakkar.broadcast.ERROR".equals(action)) {
                    // A broadcast error message replaces the title, and a null message leaves the
                    // title as it is.
                    String errorMessage = intent.getStringExtra("com.telsafen.nehakakkar.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * The receiver used to get messages from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The receiver used to get messages from the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.telsafen.nehakakkar.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.telsafen.nehakakkar.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The receiver used to get messages from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receive a broadcast from the playlist manager
            String action = intent.getAction();

            // Checks whether the service holds no playlist or the old local one. This is computed
            // before the swap, because playlist is replaced right after.
            if ("com.telsafen.nehakakkar.Audio215678.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean synced = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read from preferences before the swap and applied to the loaded
                // playlist, so the user's settings override whatever was saved with the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Use the playlist loaded by the playlist manager
                Playlist loadedPlaylist = Audio215678_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced first, then the list is refreshed, so the selected row
                    // already reflects the service's current track when the adapter redraws.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded playlist is written back through the manager right away.
                    Audio215678.this.savePlaylist();// Save the list
                    // If the service held no playlist or the old local one, it now gets the loaded
                    // playlist from index 0.
                    if (synced) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    // Starts the blink if the service is paused on this playlist, matching what
                    // onServiceConnected does.
                    if (audioService != null &&
                            isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.telsafen.nehakakkar.Audio215678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt by expanding the resource
                // arrays, and the spinner starts.
                Audio215678.this.expandPlaylist();
            } else if ("com.telsafen.nehakakkar.Audio215678.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same swap as PLAYLIST_LOADED, but without a save, since the expand request asked
                // the manager to save. The spinner stops even when no playlist came back.
                boolean synced = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio215678_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (synced) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                Audio215678.this.stopRefreshAnimation();
            } else if ("com.telsafen.nehakakkar.Audio215678.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.telsafen.nehakakkar.Audio215678.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a visible effect, stopping the spinner. The STATUS
                // extra must name a PlaylistStatus constant, or valueOf throws.
                String status = intent.getStringExtra("com.telsafen.nehakakkar.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch (statusCode) {
                        case ERROR_EXPANDING:
                            Audio215678.this.stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
}
