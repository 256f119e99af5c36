/*
 * Runs one audio playlist screen: it gets a playlist, binds to AudioService for playback, and
 * mirrors that service's state in the control bar, the track list and the seek bar. Playlists pass
 * to and from Audio215670_PlaylistManager through intents and that class's static setPlaylist and
 * getPlaylist. Its answers come back as broadcasts, which PlaylistManagerReceiver turns into
 * syncServicePlaylist and refreshPlaylistView calls. AudioServiceReceiver acts on player
 * broadcasts only while isCurrentPlaylistPlaying holds, so another playlist playing elsewhere
 * leaves this screen alone. Context menu and options actions set tracks as system sounds after the
 * write-settings and storage permission steps, share track text, drive AudioCacheService downloads
 * and open a track info dialog filled by background loaders.
 */
package com.telsafen.nehakakkar;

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
import android.graphics.PorterDuff.Mode;
import android.media.AudioManager;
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
 * The activity is its own click, row-click and row-context-menu listener: refreshPlaylistView
 * passes it three times to PlaylistAdapter, and onCreate registers it on every control button it
 * finds.
 */
public class Audio215670 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Set by cacheConnection on connect and cleared on disconnect; together with cacheService it
     * tells whether a cache service is attached.
     */
    private boolean cacheBound;
    private CacheManager cacheManager;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string, so a stopped player blanks the
     * title only when the title shows something other than no_track.
     */
    private String statusText;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists, and saved
     * and restored with the instance state.
     */
    private boolean needRefreshAction;
    private TextView trackTitleView;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private int toolbarColor;
    /**
     * Display rotation read in onCreate; -1 until the display has been queried.
     */
    private int rotation = -1;
    /**
     * These flags decide which context menu entries appear and which of their actions run, and the
     * last one controls the share action in the options menu; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the track resources must be expanded by the playlist manager: when true the playlist
     * comes from a saved JSON file or an expansion run, otherwise onCreate builds it directly from
     * the resource arrays.
     */
    private boolean playlistExpandable;
    // Placeholder colour until the toolbar theme or swatch provides one
    private int activeColor = -536870913;
    /**
     * Tint for shuffle and repeat indicators in their off state; applyColorTheme derives it from
     * activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * Track info dialog state: these fields fill dialog 2 in onPrepareDialog and are saved in
     * onSaveInstanceState, so an open dialog and its scroll offset survive recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is shown; cleared when the lookup
     * ends, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info loader, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    InfoTask trackInfoLoader;
    /**
     * A stream uri for which no info lookup is started: onPrepareDialog shows empty stream info
     * instead when the item's uri equals it. Volatile, so a write from any thread is seen by the
     * next read.
     */
    volatile String lastBadHtml;
    private AudioService playerService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop sets it back.
     */
    private boolean serviceBound = false;
    private AudioCacheService cacheService;
    /**
     * Set when bindService has been called, so onStart binds at most once per start and onStop
     * unbinds only a binding this activity made.
     */
    private boolean serviceBindRequested = false;
    // Toggles the elapsed time label on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            boolean z = false;
            // Each tick sets the label's visibility from blinkOn and then inverts blinkOn, so
            // successive ticks alternate between shown and hidden; nothing happens before the
            // label has been looked up.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                if (!blinkOn) {
                    z = true;
                }
                blinkOn = z;
            }
        }
    });
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the default name used in share text when no track text exists; resolved once
     * in onCreate.
     */
    int defaultNameId = -1;
    private View trackInfoView;
    private Playlist playlist;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * A set-sound request survives the permission dialogs in these two fields. pendingRequestCode
     * holds 1, 2 or 3 for ringtone, notification or alarm, while pendingSoundType holds the
     * playlist position of the chosen track, as ensureStorageAndSetSound stores it. Both go back
     * to -1 when the request ends or is dropped.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    /**
     * Used both as pendingRequestCode and as the storage permission request code, so
     * onRequestPermissionsResult can tell which sound was asked for.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
    /**
     * Sound types passed to setAsSound, getSoundTypeName and SetRingtoneService. Alarm is 4 while
     * its request code is 3, so request codes and sound types must not be mixed up for alarms.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;
    private CacheSyncTask cacheSyncTask;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner should run while the refresh menu item does not exist yet;
     * onCreateOptionsMenu starts it then, and it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * When true, the next service connection or playlist refresh starts track 0 and clears it;
     * onCreate sets it to false.
     */
    private boolean pendingScrollToCurrent;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * One toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainingConfig;
    /**
     * Static checker shared by every instance, used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Refreshes the seek bar and elapsed time, then posts itself again one second later
            // while the service reports playing, so the loop ends by itself on pause or stop. A
            // position of -1 sets progress -1 and shows 0:00.
            int position;
            if (playerService != null) {
                if (progressBar != null) {
                    position = playerService.getCurrentPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (playerService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder whose serviceReference yields the AudioService
            // instance.
            playerService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateProgressBar();
            // A player already paused when the connection comes up starts the elapsed time
            // blinking at once.
            if (playerService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Decides whose playlist wins. An empty service takes this screen's playlist with
            // autoplay off; a service already holding the same playlist keeps its own object,
            // which this screen and its adapter adopt so both share one current index and state. A
            // service busy with any other playlist is left alone.
            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // pendingScrollToCurrent asks for track 0 to start once the service is known; the
                // request is used up here.
                if (pendingScrollToCurrent) {
                    playTrackAt(0);
                    pendingScrollToCurrent = false;
                }
            }
            // Icons follow the stored modes, since the service connection may have followed a
            // different playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // On connect the cache service is stored and asked to read this screen's cache file;
            // on disconnect cacheManager is dropped as well.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.requestCache("Audio215670_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheManager = null;
        }
    };


    /**
     * Mirrors AudioService broadcasts in the controls and list. Every broadcast is ignored unless
     * the service holds this screen's playlist, as isCurrentPlaylistPlaying decides at receive
     * time.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio215670.this.isCurrentPlaylistPlaying()) {
                if ("com.telsafen.nehakakkar.broadcast.STATE_CHANGED".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.telsafen.nehakakkar.extra.STATE");
                    intent.getIntExtra("com.telsafen.nehakakkar.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the state extra is missing or names no PlaybackState
                    // constant.
                    switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                        // A new track is being prepared: its title is shown, the pause button
                        // appears, blinking stops and progress restarts at 0:00 before the track
                        // plays.
                        case Preparing:
                            if (Audio215670.this.playerService != null) {
                                Audio215670.this.setTrackTitleText(Audio215670.this.playerService.getNowPlayingText());
                            }
                            Audio215670.this.updatePlayPauseButtons(true);
                            Audio215670.this.stopBlinking();
                            if (Audio215670.this.progressBar != null) {
                                Audio215670.this.progressBar.setProgress(0);
                            }
                            Audio215670.this.setCurrentTimeText("0:00");
                            break;
                        // On stop the bar and buttons reset, and the title is blanked unless it
                        // already reads no_track, which is kept.
                        case Stopped:
                            Audio215670.this.resetProgress();
                            Audio215670.this.updatePlayPauseButtons(false);
                            Audio215670.this.stopBlinking();
                            if (Audio215670.this.statusText != null && !Audio215670.this.statusText.equals(Audio215670.this.getString(R.string.no_track))) {
                                Audio215670.this.setTrackTitleText("");
                            }
                            break;
                        // Playing restarts the once-a-second progress loop through
                        // updateProgressBar and ends any blink left from a pause.
                        case Playing:
                            Audio215670.this.updateProgressBar();
                            Audio215670.this.updatePlayPauseButtons(true);
                            Audio215670.this.stopBlinking();
                            break;
                        case Paused:
                            Audio215670.this.updatePlayPauseButtons(false);
                            Audio215670.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so the row marking the current
                    // track and its state follow the player.
                    RecyclerView.Adapter adapter = Audio215670.this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.telsafen.nehakakkar.broadcast.POSITION_CHANGED".equals(action)) {
                    // A position broadcast moves the bar and label at once, without waiting for
                    // the next progress tick.
                    if (Audio215670.this.progressBar != null) {
                        int intExtra = intent.getIntExtra("com.telsafen.nehakakkar.extra.SEEK_POSITION", 0);
                        Audio215670.this.progressBar.setProgress(intExtra);
                        Audio215670.this.setCurrentTimeText(TimeFormat.format(intExtra));
                    }
                } else if ("com.telsafen.nehakakkar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String stringExtra2 = intent.getStringExtra("com.telsafen.nehakakkar.extra.NOW_PLAYING_TEXT");
                    // Missing or empty text shows no_track. Non-empty text is blanked while the
                    // player is stopped and the title is not no_track, which keeps the title in
                    // step with the Stopped case above.
                    if (stringExtra2 != null && stringExtra2.length() != 0) {
                        if (Audio215670.this.playerService != null
                                && Audio215670.this.playerService.getState() == AudioService.PlaybackState.Stopped
                                && Audio215670.this.statusText != null
                                && !Audio215670.this.statusText.equals(Audio215670.this.getString(R.string.no_track))) {
                            stringExtra2 = "";
                        }
                    } else {
                        stringExtra2 = Audio215670.this.getString(R.string.no_track);
                    }
                    Audio215670.this.setTrackTitleText(stringExtra2);
                } else if ("com.telsafen.nehakakkar.broadcast.TRACK_CHANGED".equals(action)) {
                } else {
                    // A player error replaces the title with its message; an error without a
                    // message leaves the title unchanged.
                    if ("com.telsafen.nehakakkar.broadcast.ERROR".equals(action)) {
                        String stringExtra3 = intent.getStringExtra("com.telsafen.nehakakkar.extra.ERROR_MESSAGE");
                        if (stringExtra3 != null) {
                            Audio215670.this.setTrackTitleText(stringExtra3);
                        }
                    }
                }
            }
        }
    }

    private static String analyticsEventName() {
        // Gives audio_event: the lower-cased activity type followed by _event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; a valid one starts that track through playTrackAt.
        if (position >= 0) {
            playTrackAt(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds share text for one item. With a title, whichever of artist, album and year exist
     * follow in brackets, joined by commas, then the uri if the item can share it: title Song,
     * artist Band, album Live and shareable uri U give Song (Band, Live) U. Without a title only
     * the uri is used, or empty text; a null item also gives empty text. The result is always
     * wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager service to read the saved JSON file, passing maxAgeMillis as the
     * file's age limit. The answer reaches PlaylistManagerReceiver as PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED (which starts expandPlaylist) or ERROR.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.telsafen.nehakakkar.Audio215670.PlaylistManager.action.LOAD", null, this,
                Audio215670_PlaylistManager.class);
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", "Audio215670_playlist.json");
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Starts turning the track resource arrays into a playlist. A playlist built with no tracks
     * added, carrying this screen's id, the stored modes and this class name, goes into the
     * manager's static slot first, and the intent names the four arrays and the file to save once
     * expanded. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.telsafen.nehakakkar.Audio215670.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio215670_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio215670/playlist_692859_675887_215670";
        playlistBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio215670_PlaylistManager.setPlaylist(playlistBuilder.build());
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio215670_track_files);
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio215670_track_titles);
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio215670_track_descriptions);
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio215670_track_types);
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", "Audio215670_playlist.json");
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so one adapter
     * serves the list for the activity's life. It then scrolls to the position savePlaybackState
     * stored, or 0 when none is stored.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio215670));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int i = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(i);
                }
            }
            // With a pending request, track 0 starts when the player is stopped, or when it is
            // paused on a different playlist; a player paused on this playlist keeps its track.
            // The request is used up either way.
            if (pendingScrollToCurrent && playlist != null && playerService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || playerService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                pendingScrollToCurrent = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, OFF when nothing is stored. The fallbacks to the playlist, the
     * service and OFF apply only when the preferences object is null; a stored name that is no
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.telsafen.nehakakkar.AudioActivity", 0);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (playerService != null) {
                return playerService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Reads the stored shuffle mode under PLAYLIST_MODE, SEQUENTIAL when nothing is stored. The
     * fallbacks to the playlist, the service and SEQUENTIAL apply only when the preferences object
     * is null; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.telsafen.nehakakkar.AudioActivity", 0);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (playerService != null) {
                return playerService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible and the layout manager
     * reports -1, plus the playlist's playback state and current index, in this activity's own
     * preferences. commit writes synchronously, so the values are stored before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service exists and holds a playlist that isSamePlaylist accepts as this
     * screen's; most control updates depend on this check.
     */
    private boolean isCurrentPlaylistPlaying() {
        return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
    }

    /**
     * Below API level M there is no runtime check for writing system settings, so writing counts
     * as allowed.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as phone capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu already exists; otherwise it only sets
     * refreshSpinning so onCreateOptionsMenu starts the spinner later. The flag is cleared once
     * the spinner is shown.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
            return;
        }
        refreshSpinning = true;
    }

    /**
     * Collapses the action view if the item exists and clears the pending flag in every case, so a
     * later menu rebuild does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Makes the label visible after stopping, so it is never left hidden in the off phase of a
     * blink; does nothing before the label has been found.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetProgress() {
        // Looks the seek bar up again when onStop has dropped it, then shows position 0 and 0:00.
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean isCachedFileOnDisk(String uri) {
        // True only when a cache service is attached, the uri is non-empty and the cache service's
        // path for that uri names an existing file. CacheSyncTask calls it from its background
        // work.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    // Hands the freshly loaded playlist to the player service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already holds a playlist that does not match this screen's, the new one
        // replaces it only if isSamePlaylist accepts the two as one playlist; otherwise the
        // service keeps its own and nothing is handed over. At both call sites playlist already
        // refers to newPlaylist. A service with no playlist simply receives the new one.
        if (playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only while its item agrees with the
                    // item the service is actually playing; otherwise the playing item is looked
                    // up in the new list, first as an item and then by uri, with -1 for not found.
                    // For example, index 3 that still points at the playing track carries over as
                    // index 3 of the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the live playback state so its rows show playing or
                // paused correctly.
                newPlaylist.playbackState = playerService.getState();
            }
            playerService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 each time the service receives a playlist from this screen.
            playerService.startIndex = 0;
        }
    }

    private void updateProgressBar() {
        // The seek bar is always looked up again, since onStop drops the stored reference. For
        // this screen's playlist the bar is enabled, its maximum set to the track duration,
        // elapsed and total time shown (0:00 for -1), the one-second updater restarted while
        // playing and the seek listener installed; otherwise the bar is only disabled.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (playerService != null && isCurrentPlaylistPlaying()) {
                progressBar.setEnabled(true);
                if (playerService.hasCurrentTrack()) {
                    progressBar.setMax(playerService.getDuration());
                    // The title is refreshed here only when its view has not been looked up since
                    // playTrackAt or onStop cleared it.
                    if (trackTitleView == null) {
                        setTrackTitleText(playerService.getNowPlayingText());
                    }
                    int position = playerService.getCurrentPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = playerService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (playerService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this screen's playlist is in the
                        // service; the updater's own setProgress calls arrive with fromUser false
                        // and are ignored. The time label follows the drag in either case.
                        if (fromUser && playerService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                progressBar.setEnabled(false);
            }
        }
    }

    private void savePlaylistToFile() {
        // Puts the current playlist in the manager's static slot, then asks the manager to write
        // it to the JSON file.
        Intent intent = new Intent("com.telsafen.nehakakkar.Audio215670.PlaylistManager.action.SAVE", null, this,
                Audio215670_PlaylistManager.class);
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", "Audio215670_playlist.json");
        Audio215670_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's answers. A loaded or expanded playlist replaces this
     * screen's, takes the stored shuffle and repeat modes, goes to the service and is shown in the
     * list. NOT_LOADED falls back to expanding the resource arrays, and an expanded result or an
     * expanding error ends the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService;
            String action = intent.getAction();
            if ("com.telsafen.nehakakkar.Audio215670.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service gets the new list again when it
                // exists and either has no playlist or holds the same playlist as this screen's
                // previous one.
                if (playerService == null || playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                } else {
                    updateService = true;
                }
                // The modes come from the preferences and overwrite whatever the loaded playlist
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio215670_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // After a load the playlist is written back, so the file holds the modes just
                    // applied.
                    savePlaylistToFile();
                    if (updateService) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                    // Progress, and the blink for a paused player, are restored for the new list.
                    updateProgressBar();
                    if (playerService != null && isCurrentPlaylistPlaying() && playerService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.telsafen.nehakakkar.Audio215670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.telsafen.nehakakkar.Audio215670.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (playerService == null || playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                } else {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode2 = getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = getShuffleMode();
                Playlist expanded = Audio215670_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode2;
                    playlist.shuffleMode = shuffleMode2;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if ("com.telsafen.nehakakkar.Audio215670.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.telsafen.nehakakkar.Audio215670.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.telsafen.nehakakkar.PlaylistManager.extra.STATUS");
                    if (stringExtra != null) {
                        // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                        // effect, ending the spinner.
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stringExtra);
                        switch (playlistStatus) {
                            case ERROR_EXPANDING:
                                stopRefreshSpinner();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    private void showConfirmDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Shows an OK and Cancel dialog. Both buttons share one listener, which tells them apart
        // by its which argument, while back or a tap outside goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean z) {
        // Pause shows only when the caller reports playing and the service holds this screen's
        // playlist; otherwise play shows. Each button is looked up once and kept, and once both
        // are found exactly one of them is visible.
        boolean z2 = true;
        if (!z || !isCurrentPlaylistPlaying()) {
            z2 = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (z2) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton == null) {
            return;
        }
        if (z2) {
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isDifferentFromLastBadHtml(String str) {
        // False for null and for the uri already stored in lastBadHtml; onPrepareDialog uses it to
        // decide whether to look up stream info.
        return str != null && !str.equals(lastBadHtml);
    }

    private void requestWriteSettingsPermission(int requestCode, int soundType) {
        // Remembers the request, then asks whether to open the system screen for writing settings.
        // OK opens it for this package with request code 50, which onActivityResult handles;
        // cancel, back or any other button forgets the request.
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                return;
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.telsafen.nehakakkar"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    private void showToast(String str) {
        // Null or empty text shows nothing; otherwise the shared toast is created on first use and
        // its text replaced.
        if (str != null && str.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    private void setTotalTimeText(String str) {
        // The label is looked up once and kept; nothing happens when the layout lacks it.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }

    private void applyColorTheme(int i) {
        // Colours the playback controls. With -1 the active colour is the text colour of the
        // toolbar theme, when one is set, otherwise the given colour is used. The inactive colour
        // is the theme's secondary text colour for that active colour, or the active colour itself
        // without a toolbar theme. Shuffle and repeat indicators get the inactive colour here;
        // updateShuffleIcon and updateRepeatIcon recolour them by mode.
        if (i == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.activeColor = i;
        }
        inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeColor, Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeColor);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeColor, Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView) findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeColor, Mode.SRC_IN);
        }
        ImageView imageView5 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, Mode.SRC_IN);
        }
        ImageView imageView6 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, Mode.SRC_IN);
        }
        TextView textView3 = (TextView) findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeColor);
        }
    }
    private void setShuffleMode(Playlist.ShuffleMode mode,
                        String paramString)
    {
        // Applies a shuffle mode to this screen's playlist and separately to the service's,
        // reshuffling on SHUFFLE. The service's list is reshuffled only when sharesOrderWith says
        // it does not share this screen's order, so a list the two share is shuffled once. The
        // mode is stored under PLAYLIST_MODE and any message shown as a toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist localPlaylist;
        if (playerService != null) {
            localPlaylist = playerService.getPlaylist();
        } else {
            localPlaylist = null;
        }
        if ((localPlaylist) != null) {
            localPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !localPlaylist.sharesOrderWith(playlist))) {
                localPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences localSharedPreferences = getSharedPreferences("com.telsafen.nehakakkar.AudioActivity", 0);
        if (localSharedPreferences != null)
        {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null)
            {
                localEditor.putString("PLAYLIST_MODE", mode.name());
                localEditor.commit();
            }
        }
        if ((paramString != null) && (paramString.length() > 0)) {
            showToast(paramString);
        }
    }

    /**
     * Sets the track at position paramInt1 as sound type paramInt2 (1, 2 or 4) by handing the
     * item, the playlist folder and the type to SetRingtoneService. A toast explains the refusal
     * when there is no playlist, the position is invalid, the item is a live stream, or a ringtone
     * is wanted on a device that is not phone capable.
     */
    private void setAsSound(int paramInt1, int paramInt2)
    {
        // A sound is set only while external storage is available.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(paramInt1)) {
                    item = playlist.getItem(paramInt1);
                } else {
                    item = null;
                }
                if (item != null)
                {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName throws for a type other than 1, 2 or 4.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {getSoundTypeName(paramInt2)}), Toast.LENGTH_LONG).show();
                    } else if ((isPhoneCapable()) || (paramInt2 != 1)) {
                        Intent localIntent = new Intent(this, SetRingtoneService.class);
                        localIntent.putExtra("com.telsafen.nehakakkar.SetRingtoneService.AUDIO_ITEM", item);
                        localIntent.putExtra("com.telsafen.nehakakkar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        localIntent.putExtra("com.telsafen.nehakakkar.SetRingtoneService.RINGTONE_TYPE", paramInt2);
                        startService(localIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {getSoundTypeName(paramInt2)}), Toast.LENGTH_LONG).show();
        }
    }
    private void setCurrentTimeText(String paramString)
    {
        if (currentTimeView == null) {
            currentTimeView = ((TextView)findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(paramString);
        }
    }

    /**
     * Makes position the current index, then starts it in the service: the whole playlist is
     * handed over with autoplay off, and a play intent carries the index. Nothing starts when the
     * adapter has no item at that position or no service is attached. The cached title view is
     * dropped so the next update looks it up again.
     */
    private void playTrackAt(int paramInt)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(paramInt);
        }
        AudioItem localAudioItem = null;
        PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)playlistView.getAdapter();
        if (localPlaylistAdapter != null) {
            localAudioItem = localPlaylistAdapter.getItem(paramInt);
        }
        if ((localAudioItem != null) && (playerService != null))
        {
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
            playerService.setAutoPlay(false);
            Intent localIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            localIntent.putExtra("com.telsafen.nehakakkar.extra.TRACK_INDEX", paramInt);

            startService(localIntent);

            trackTitleView = null;
            // A service present while serviceBound is false is bound again with the same play
            // intent; when already bound the progress bar is redrawn at once.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(localIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateProgressBar();
            }
        }
    }
    private String getSoundTypeName(int paramInt)
    {
        switch (paramInt)
        {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + paramInt);
    }

    private void setTrackTitleText(String paramString)
    {
        statusText = paramString;
        if (trackTitleView == null) {
            trackTitleView = ((TextView)findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(paramString);
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's result and error broadcasts and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent)
        {
            String str = paramIntent.getAction();
            if ("com.telsafen.nehakakkar.SetRingtoneService.RINGTONE_SET".equals(str)) {
                return;
            }
            "com.telsafen.nehakakkar.SetRingtoneService.ERROR".equals(str);
        }
    }
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton localImageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (localImageView != null) {
            switch (mode)
            {
                case SEQUENTIAL:
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    localImageView.setColorFilter(inactiveColor, Mode.SRC_IN);
                break;

                case SHUFFLE:
                    localImageView.setColorFilter(activeColor, Mode.SRC_IN);
                break;

                default:
                    localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    localImageView.setColorFilter(inactiveColor, Mode.SRC_IN);
                    break;
            }
        }
    }
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        switch (mode)
        {
            case ONE_TRACK:

                ImageView localImageView1 = (ImageView)findViewById(R.id.indicator_repeat);
                if (localImageView1 != null)
                {
                    localImageView1.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    localImageView1.setColorFilter(activeColor, Mode.SRC_IN);
                }
		        break;

            case OFF:
                ImageView localImageView2 = (ImageView)findViewById(R.id.indicator_repeat);
                if (localImageView2 != null)
                {
                    localImageView2.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    localImageView2.setColorFilter(inactiveColor, Mode.SRC_IN);
                }

		        break;

            case ALL_TRACKS:
                ImageView localImageView3 = (ImageView)findViewById(R.id.indicator_repeat);
                if (localImageView3 != null )
                {
                    localImageView3.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    localImageView3.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    localImageView3.setColorFilter(activeColor, Mode.SRC_IN);
                }

		        break;

            default:
                ImageView localImageView4 = (ImageView)findViewById(R.id.indicator_repeat);
                if (localImageView4 != null)
                {
                    localImageView4.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    localImageView4.setColorFilter(inactiveColor, Mode.SRC_IN);
                }

		        break;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio215670_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker, passing this activity and the string material.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
        // writing is now allowed and a request is pending, it goes on to the storage permission
        // step; if not, the request is dropped. Every result also reaches the base class.
        if (i == 50) {
            if (canWriteSystemSettings()) {
                if (!(pendingRequestCode == -1 || pendingSoundType == -1)) {
                    ensureStorageAndSetSound(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(i, i2, intent);
    }

    private void ensureStorageAndSetSound(int i, int i2) {
        // Second step of setting a sound: i is the request code 1, 2 or 3 and i2 the playlist
        // position. Without storage write permission it requests it, after an explanatory dialog
        // when the platform says one is due, with i as request code so onRequestPermissionsResult
        // can resume. With permission, where checkSelfPermission returns 0, it sets the sound at
        // once and clears the pending request.
        pendingRequestCode = i;
        pendingSoundType = i2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                return;
                            case Dialog.BUTTON_POSITIVE:
                                // The position stays in pendingSoundType until the permission
                                // result arrives.
                                ActivityCompat.requestPermissions(Audio215670.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, i);
            }
        } else {
            // Request codes map to sound types: 1 to ringtone (1), 2 to notification (2), 3 to
            // alarm (4).
            switch (i) {
                case 1:
                    setAsSound(i2, SOUND_TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(i2, SOUND_TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(i2, SOUND_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onClick(View v) {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (playerService != null)
                {
                    // Play hands the whole playlist to the service and starts its current index,
                    // or 0 without a playlist, with player type 0 as onStart binds with.
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    Intent localIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    localIntent.putExtra("com.telsafen.nehakakkar.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    localIntent.putExtra("com.telsafen.nehakakkar.extra.PLAYER_TYPE", 0);
                    startService(localIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (playerService != null) {
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // With this screen's playlist in the service, previous and next go to the service;
                // otherwise they only move the local current index and redraw the list, so no
                // sound starts.
                if (isCurrentPlaylistPlaying())
                {
                    startService(new Intent(playerService.getRewindAction(), null, this, playerService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter localAdapter = playlistView.getAdapter();
                    if (localAdapter != null) {
                        localAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    startService(new Intent(playerService.getSkipAction(), null, this, playerService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter localAdapter = playlistView.getAdapter();
                    if (localAdapter != null) {
                        localAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
                // mode in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again,
                // announcing each step.
                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                switch (localRepeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                }
            }
        }
    }


    private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
    {
        // Applies the repeat mode to the service and this screen's playlist, each only if present,
        // updates the icon, stores the mode under REPEAT_MODE and shows any message as a toast.
        if (playerService != null) {
            playerService.setRepeatMode(paramRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = paramRepeatMode;
        }
        updateRepeatIcon(paramRepeatMode);

        SharedPreferences localSharedPreferences = getSharedPreferences("com.telsafen.nehakakkar.AudioActivity", 0);
        if (localSharedPreferences != null)
        {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null)
            {
                localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
                localEditor.commit();
            }
        }
        if ((paramString != null) && (paramString.length() > 0)) {
            showToast(paramString);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // The group id selects the action and the item id is the playlist position, as set up in
        // onCreateItemContextMenu. Groups 1 to 3 pass through the write-settings check, then the
        // storage permission, before the sound is set.
        switch (menuItem.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings()) {
                        ensureStorageAndSetSound(1, itemId);
                        break;
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                        break;
                    }
                } else {
                    break;
                }
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSystemSettings()) {
                        ensureStorageAndSetSound(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSystemSettings()) {
                        ensureStorageAndSetSound(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // Share sends the describeTrack text for the row as plain text through a
                // chooser-less SEND intent; a missing playlist or item shows an error toast
                // instead.
                if (shareContextEnabled) {
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(itemId);
                        if (shareItem != null) {
                            String describeTrack = describeTrack(shareItem);
                            if (describeTrack.length() == 0) {
                                describeTrack = getString(R.string.listening_to, new Object[]{ColorNames.getName(this, this.defaultNameId)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", describeTrack);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                        break;
                    }
                }
                break;
            case 6:
                // Track info remembers the item and opens progress dialog 3; onPrepareDialog then
                // starts the loader for it.
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(itemId);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        pendingTrackInfoItem = infoItem;
                        showDialog(3);
                        break;
                    }
                }
                break;

            case 11:
                // Only cacheable items that are not live streams are downloaded; this group asks
                // for playback after the download, through AUTOPLAY true when no cache service is
                // bound.
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(itemId);
                    if (playItem != null && playItem.isCacheable() && !playItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(playItem.uri, false, true);
                        } else {
                            Intent intent2 = new Intent("com.telsafen.nehakakkar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.telsafen.nehakakkar.extra.FROM_URI", playItem.uri);
                            intent2.putExtra("com.telsafen.nehakakkar.extra.AUTOPLAY", true);
                            startService(intent2);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                }
                break;
            case 12:
                // A download without playback: same checks as above, with AUTOPLAY false on the
                // intent path.
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(downloadItem.uri, false, false);
                        } else {
                            Intent intent3 = new Intent("com.telsafen.nehakakkar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent3.putExtra("com.telsafen.nehakakkar.extra.FROM_URI", downloadItem.uri);
                            intent3.putExtra("com.telsafen.nehakakkar.extra.AUTOPLAY", false);
                            startService(intent3);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one the choice is consumed with
                // no effect.
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(itemId);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                        break;
                    }
                }
                break;
            case 14:
                // Both groups start the track at the row's position.
                playTrackAt(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service holds this screen's playlist and the
                // row is its current track; autoplay is turned off first.
                if (!(playerService == null || playlist == null)) {
                    boolean isCurrent = playlist.isSamePlaylist(playerService.getPlaylist());
                    if (isCurrent && playlist.isCurrentIndex(itemId)) {
                        isCurrent = true;
                    } else {
                        isCurrent = false;
                    }
                    if (isCurrent) {
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);
                        startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                        break;
                    }
                }
                break;
            case 17:
                if (!(playerService == null || playlist == null)) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(playerService.getPlaylist());
                    if (isCurrentTrack && playlist.isCurrentIndex(itemId)) {
                        isCurrentTrack = true;
                    } else {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack) {
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);
                        startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                        break;
                    }
                }
                break;
            case 18:
                // On the current track this seeks to 0; in either case a bound cache service gets
                // priority 0 for the row's uri, and the list is redrawn when anything was done.
                if (!(playerService == null || playlist == null)) {
                    boolean isPlayingTrack = playlist.isSamePlaylist(playerService.getPlaylist());
                    if (isPlayingTrack && playlist.isCurrentIndex(itemId)) {
                        isPlayingTrack = true;
                    } else {
                        isPlayingTrack = false;
                    }
                    boolean changed = false;
                    if (isPlayingTrack) {
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPriority(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPriority(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            case 19:
                // The cached file is deleted through the bound cache service or, without one,
                // through a DELETE intent to AudioCacheService.
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(itemId);
                    if (deleteItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(deleteItem.uri);
                            break;
                        } else {
                            Intent intent4 = new Intent("com.telsafen.nehakakkar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent4.putExtra("com.telsafen.nehakakkar.extra.FROM_URI", deleteItem.uri);
                            startService(intent4);
                            break;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio215670_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the id from its own XML.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields no view the stub is hidden instead.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        ImageButton imageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        ImageButton imageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Content changes are declared not to change the list's own size, so the list need not
        // re-measure itself.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (defaultNameId == -1) {
            defaultNameId = ColorNames.getDefault(this);
        }

        boolean trackInfoPending;
        if (bundle != null) {
            // Track info counts as pending when a lookup was running or the dialog was open when
            // the state was saved.
            boolean wasShowingTrackInfo = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackInfoItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        pendingScrollToCurrent = false;
        if (!Audio215670_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable entries go through the manager and its JSON file and get the refresh menu
            // item; plain ones are built here from the four resource arrays with the stored modes
            // and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio215670_track_types, R.array.Audio215670_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reuse a saved playlist for a day, unless track info is being restored
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio215670/playlist_692859_675887_215670";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio215670_track_files, R.array.Audio215670_track_titles, R.array.Audio215670_track_descriptions, R.array.Audio215670_track_types);
                tracksBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A fresh start during a manager run recomputes expandability; on recreation the saved
            // flags stand.
            if (bundle == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio215670_track_types, R.array.Audio215670_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }
            // A running expansion shows the spinner now; PLAYLIST_EXPANDED will stop it.
            if (Audio215670_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // The volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // Rotation is recorded only when a default display is available.
            this.rotation = defaultDisplay.getRotation();
        }
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            default:
                return super.onCreateDialog(i);
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the loader, forgets the item and
                        // removes dialog 3 so the next showDialog(3) builds it anew; nothing
                        // happens when no loader is stored.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Share is shown as an always-visible action, 2 being SHOW_AS_ACTION_ALWAYS, or removed;
        // the refresh item is kept and remembered only when needRefreshAction is set, and a
        // spinner requested earlier starts now.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Ends the blink timer and any info loader and drops the service reference.
        super.onDestroy();
        blinkTimer.stop();
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        playerService = null;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        AudioItem localAudioItem;
        boolean handled = true;
        int id = menuItem.getItemId();
        if (id == R.id.share) {
            String str = "";
            if (playerService != null && playerService.hasCurrentTrack()) {
                String trackTitle = playerService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    str = getString(R.string.listening_to, new Object[]{trackTitle});
                }
                localAudioItem = playerService.getCurrentItem();
                if (localAudioItem != null && localAudioItem.hasShareableUri()) {
                    if (str.length() > 0) {
                        str = str + " ";
                    }
                    str = str + localAudioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                localAudioItem = playlist.getCurrentItem();
                str = describeTrack(localAudioItem);
            }
            if (str.length() == 0) {
                str = getString(R.string.listening_to, new Object[]{ColorNames.getName(this, defaultNameId)});
            }
            Intent localIntent = new Intent("android.intent.action.SEND");
            localIntent.setType("text/plain");
            localIntent.putExtra("android.intent.extra.TEXT", str);
            startActivity(localIntent);
            return true;
        }
        if (id == R.id.stop) {
            if (this.playerService != null) {
                startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
            }
        } else if (id == R.id.refresh) {
            // Refresh stores the list position, then expands the resource arrays again.
            savePlaybackState();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.shuffle_mode_on) {
            // These items apply the mode and still reach the base class, because handled is false.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.goto_current_track) {
            // Going to the current track only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else {
            handled = false;
        }
        // Anything not handled here reaches the base class.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        // The list position and playback state are stored on every pause so refreshPlaylistView
        // can restore them.
        super.onPause();
        savePlaybackState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // Each section, heading, divider line and text, is hidden when its field is
                    // null or empty and shown otherwise; only the title falls back to
                    // track_has_no_title.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        // The description is the last section, so returning here skips only the
                        // scroll restore.
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll offset is restored in a post, so it runs after the dialog's
                    // layout has given the content its height.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Live streams: a uri matching lastBadHtml skips the lookup and shows the dialog with
            // empty stream info, any other starts a ResultCallback task for the uri. Assets and
            // files read their tags through MetadataLoadedCallback.
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastBadHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        ResultCallback.PlaylistListener streamListener = new AudioResultListener(this, audioItem);
                        ResultCallback streamTask = new ResultCallback(streamListener);
                        trackInfoLoader = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, LoadResult.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = audioItem;
                    TrackInfoCallback tagListener = new MetadataLoadedCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                        trackInfoLoader = assetTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = this.playlist.folder;
                            // Assets sit under the playlist folder when one is set: folder music
                            // and uri a.mp3 open music/a.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new ShowTrackRunnable(this, audioItem));
                            }
                        }
                    } else {
                        FileMetadataLoader fileTask = new FileMetadataLoader(tagListener);
                        trackInfoLoader = fileTask;
                        fileTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    private void showTrackInfo(final AudioItem audioItem, final LoadResult info) {
        // Ends the lookup, then on the handler's thread removes the progress dialog, fills the
        // info fields and opens dialog 2. Without stream info the title is the item's own; with it
        // the song title follows after a blank line, so Radio and Tune give Radio, blank line,
        // Tune. Artist, album and year are cleared and the description comes from the item.
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String property = System.getProperty("line.separator");
                    if (info == null || info == LoadResult.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + property + property + info.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The stream status text lists online state, current and unique listeners,
                        // peak, maximum and bitrate on separate lines; status 0 reads as offline,
                        // any other value as online.
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + property + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + property + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + property + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + property + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /** Hands a live stream's status, as AudioResultListener receives it, to showTrackInfo. */
    void handleStreamInfo(AudioItem item, LoadResult info) {
        showTrackInfo(item, info);
    }

    /** Ends a track info lookup: no loader runs and no item waits for its info any more. */
    void clearTrackInfo() {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
    }

    /** The info dialog opens scrolled to its top. The info fields are left as they are. */
    void resetTrackInfoState() {
        trackInfoScrollY = 0;
    }

    /** Fields that got no value read as empty text, so the info dialog hides their sections. */
    void updateTrackInfoDisplay() {
        trackInfoTitle = trackInfoTitle != null ? trackInfoTitle : "";
        trackInfoArtist = trackInfoArtist != null ? trackInfoArtist : "";
        trackInfoAlbum = trackInfoAlbum != null ? trackInfoAlbum : "";
        trackInfoYear = trackInfoYear != null ? trackInfoYear : "";
        trackInfoShoutcast = trackInfoShoutcast != null ? trackInfoShoutcast : "";
        trackInfoDescription = trackInfoDescription != null ? trackInfoDescription : "";
    }

    /**
     * Removes dialog 3, then shows a long toast.
     */
    static final class TrackInfoErrorRunnable
    implements Runnable
    {
      /**
       * Activity whose dialog and context the runnable uses when the handler runs it later.
       */
      final Audio215670 activity;
      
      TrackInfoErrorRunnable(Audio215670 activity)
      {
        this.activity = activity;
      }
      
      @Override
      public final void run()
      {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                // An empty grantResults means the request was interrupted, and it is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, SOUND_TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, SOUND_TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, SOUND_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio215670_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View findViewById = trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);

            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.telsafen.nehakakkar.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.telsafen.nehakakkar.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only when absent, and onStop unregisters and clears them, so each
        // start registers one of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telsafen.nehakakkar.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.telsafen.nehakakkar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.telsafen.nehakakkar.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.telsafen.nehakakkar.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.telsafen.nehakakkar.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.telsafen.nehakakkar.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.telsafen.nehakakkar.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter2);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter("com.telsafen.nehakakkar.Audio215670.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter4.addAction("com.telsafen.nehakakkar.Audio215670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter4.addAction("com.telsafen.nehakakkar.Audio215670.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter4.addAction("com.telsafen.nehakakkar.Audio215670.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter4.addAction("com.telsafen.nehakakkar.Audio215670.PlaylistManager.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter4);
            }
        }
        updateProgressBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio215670_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBindRequested) {
            unbindService(playerConnection);
            this.serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.progressBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int i, int i2) {
        if (i != -1) {
            this.toolbarColor = i;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(i2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as this screen's layout when the base class asks for it.
        setContentView(R.layout.audio_main);
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Activity whose playlist and services the task reads; it must be set before the task
         * runs.
         */
        Audio215670 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed;
            if (this.activity.playlist == null || this.activity.cacheService == null) {
                return new Boolean(false);
            }
            boolean storageReady = ConnectivityUtils.isStorageReady();
            boolean canDownload = ConnectivityUtils.isDownloadAllowed();
            if (this.activity.playerService != null) {
                boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.playerService.getPlaylist());
                // With another playlist in the service the current item is AudioItem.empty(),
                // which each row is compared against below.
                AudioItem currentItem = samePlaylist ? this.activity.playerService.getCurrentItem() : AudioItem.empty();
                int count = this.activity.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrent = item.isSameTrack(currentItem);
                        if (this.activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded && !(storageReady && this.activity.isCachedFileOnDisk(uri))) {
                                this.activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading when downloads are allowed and the
                            // item is cacheable and not a live stream; entries still marked
                            // playing or streaming but not current are reset to STOPPED.
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    this.activity.cacheService.startDownload(item.uri, false, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !isCurrent)) {
                                this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item takes the player's state: STREAMING or PLAYING while
                        // playing, PAUSED while paused; a stopped player leaves the entry as it
                        // is.
                        if (samePlaylist && isCurrent) {
                            if (this.activity.playerService.isPlaying()) {
                                if (this.activity.playerService.isStreaming()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.activity.playerService.isPaused()) {
                                this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a player service only the downloaded marks are checked.
                int count = this.activity.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (this.activity.cacheService.contains(uri) && this.activity.cacheService.getItem(uri).downloaded
                                && !(storageReady && this.activity.isCachedFileOnDisk(uri))) {
                            this.activity.cacheService.setDownloaded(uri, false);
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean bool) {
            RecyclerView.Adapter adapter;
            if (isCancelled()) {
                return;
            }
            if (bool.booleanValue() && this.activity.playlistView != null && (adapter = this.activity.playlistView.getAdapter()) != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
