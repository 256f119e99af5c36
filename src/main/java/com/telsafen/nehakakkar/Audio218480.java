/*
 * Drives a music screen that lists a playlist, binds to AudioService for playback and mirrors the
 * service in a control bar with play, pause, previous, next, shuffle, repeat and a seek bar. The
 * playlist is either built at once from the track resource arrays or, when expandable, loaded or
 * expanded by Audio218480_PlaylistManager, whose results arrive as broadcasts on
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers; onStop
 * unregisters them, saves an expandable playlist and unbinds when a bind was requested, so
 * receivers and cached views live only between those two calls. Shuffle and repeat modes are kept
 * in a shared preferences file and copied into both the activity's and the service's playlist on
 * each change. The per-track context menu sets a track as ringtone, notification or alarm sound
 * after the write-settings and storage permissions are granted, shares it, shows its metadata in a
 * dialog, or controls caching through AudioCacheService.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Implements the list's click and context-menu callbacks itself, so PlaylistAdapter is constructed
 * with this activity as context, item listener and context-menu listener. The fields hold lazily
 * found views, the bound service references, and the strings shown by the track-info dialog, which
 * onSaveInstanceState and onCreate carry across recreation.
 */
public class Audio218480 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Created in onCreate before any playlist is shown. refreshPlaylistView sets its adapter as a
     * PlaylistAdapter, and several methods cast the adapter back without a type check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    int defaultNameId;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. It is reset to 0 for each new
     * lookup, read back from the live dialog in onSaveInstanceState, and reapplied after the
     * description has been filled in.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog. onPrepareDialog hides the heading, divider line and
     * text of any of artist, album, year, shoutcast or description that is null or empty, and
     * shows a placeholder when the title is empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched while the progress dialog shows. Non-null means a
     * lookup is running or about to start. It is saved as GettingTrackInfo so a recreated activity
     * knows one was under way, and the success and cancel paths clear it.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it with interruption.
     */
    InfoTask trackInfoTask;
    /**
     * True while the track-info dialog is meant to be on screen. The dialog's OK button and cancel
     * listener clear it, and onPrepareDialog fills the dialog's views only when it is set.
     */
    boolean showingTrackInfo;

    private static boolean firstLaunch = true;
    /**
     * Shared by every instance, so isParentReachable always asks the same checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private CacheManager cacheManager;

    /**
     * The playlist this screen shows. It can be a different object from the one AudioService
     * plays. isSamePlaylist decides whether the two count as the same list, and on connection the
     * activity adopts the service's instance when they do.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. Code therefore
     * checks it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. The context-menu download and delete actions fall back to
     * starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    private Audio218480.CacheStatusTask cacheStatusTask;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers it, and onStop unregisters it and resets the field to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Whether the playlist comes from Audio218480_PlaylistManager rather than being built directly
     * from the track resource arrays. When true, onStop saves the playlist and onRestart reloads
     * or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes that item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * Records a request for refresh progress made before the options menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * The control views below are found by id the first time a setter needs them. onStop drops
     * trackTitleView and seekBar, so the next start looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Set by the connection callbacks. serviceStarting, not this flag, decides whether onStop
     * unbinds.
     */
    private boolean serviceBound;
    private boolean cacheServiceBound;
    /**
     * These flags gate the context-menu entries for ringtone, notification sound, alarm sound and
     * share, and the matching actions in onContextItemSelected. shareMenuEnabled controls the
     * share item of the options menu.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    private PlayerType streamType;
    /**
     * Phase of the pause blink. The next tick shows the current-time label when this is true and
     * hides it when false, then flips it.
     */
    private boolean blinkOn;
    private int rotation;
    /**
     * When set, the next point at which both a playlist and the service exist starts the first
     * track and clears this flag. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which playlist index a
     * request is for while a permission dialog or the system settings screen is open. -1 in either
     * field means no request is pending.
     */
    private int pendingPermissionType;
    private int pendingPermissionId;
    private boolean retainingConfig;
    /**
     * Set when a bind to the playback service is requested and cleared only in onStop, which
     * unbinds only while it is set. It also stops onStart from binding a second time before the
     * connection callback arrives.
     */
    private boolean serviceStarting;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast;
    /**
     * Last text passed to setTrackTitle. It is saved as StatusText so onCreate can restore the
     * title, and it is compared with the no_track string when playback stops or new now-playing
     * text arrives.
     */
    private String statusText;
    /**
     * primaryColor tints the play, pause, previous and next buttons and the time and title texts,
     * and marks shuffle or repeat as on. accentColor tints the two indicators when they are off.
     */
    private int primaryColor;
    private int accentColor;
    private int toolbarColor;
    /**
     * Bound to the Looper of the thread that constructs the activity. Stream track-info results
     * are posted through it so that the dialog work runs on that thread.
     */
    private final Handler uiHandler;
    private View trackInfoView;
    /**
     * Message from the last stream lookup that failed with code -1 or -3. onPrepareDialog skips a
     * new stream lookup when the item's uri equals this text, and the value is carried across
     * recreation under LastBad7Html. volatile makes a write on one thread visible to reads on
     * others.
     */
    volatile String lastBadHtml;

    /**
     * Receives the binding to AudioService requested in onStart or playTrackAt and reconciles the
     * service's playlist with the one this screen shows.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is the app's ServiceBinder, and the service instance is taken from its
            // serviceReference.
            Audio218480.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio218480.this.serviceBound = true;
            // updateSeekBar reads audioService, so it runs only after the field and the flag have
            // been set.
            Audio218480.this.updateSeekBar();
            // A screen that comes back while playback is paused starts the blinking time label at
            // once, without waiting for a state broadcast.
            if (Audio218480.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio218480.this.startBlinking();
            }
            // Three cases follow. If the service has a non-empty playlist that isSamePlaylist
            // matches, the activity adopts the service's instance and shows it. If the service has
            // no playlist or an empty one, the activity's playlist is handed over. If the service
            // plays a different non-empty playlist, each side keeps its own.
            if (Audio218480.this.playlist != null && Audio218480.this.audioService != null) {
                final Playlist servicePlaylist = Audio218480.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio218480.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // After this assignment both sides hold the same object, so index and
                        // state changes made by the service are seen here directly.
                        Audio218480.this.playlist = servicePlaylist;
                        // Whenever a playlist is handed to or taken from the service here,
                        // startIndex is reset to 0 and auto-play is turned off.
                        Audio218480.this.audioService.startIndex = 0;
                        Audio218480.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio218480.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio218480.this.audioService.setPlaylist(Audio218480.this.playlist);
                    Audio218480.this.audioService.startIndex = 0;
                    Audio218480.this.audioService.setAutoPlay(false);
                }
                // Runs after the playlists have been reconciled, so playTrackAt hands the service
                // the adopted or handed-over playlist.
                if (Audio218480.this.refreshPending) {
                    Audio218480.this.playTrackAt(0);
                    Audio218480.this.refreshPending = false;
                }
            }
            // The indicators are redrawn from the stored preferences, not from the service's
            // playlist.
            Audio218480.this.updateShuffleIndicator(Audio218480.this.loadShuffleMode());
            Audio218480.this.updateRepeatIndicator(Audio218480.this.loadRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Audio218480.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Gives the activity the cache service and loads the cache records from the
        // Audio218480_cache.dat file as soon as it connects.
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            Audio218480.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio218480.this.cacheServiceBound = true;
            Audio218480.this.cacheService.loadCache("Audio218480_cache.dat");
        }

        // Clears the bound flag and cacheManager; the cacheService field keeps its reference.
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Audio218480.this.cacheServiceBound = false;
            // Losing the cache service also drops cacheManager.
            Audio218480.this.cacheManager = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // Each tick applies blinkOn and then flips it. Starting from false, the first tick hides
        // the label, the second shows it, and so on, until stopBlinking stops the timer and forces
        // the label visible.
        @Override
        public final void run() {
            if (Audio218480.this.currentTimeView != null) {
                if (Audio218480.this.blinkOn) {
                    Audio218480.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE, so the label keeps its space and the control
                    // row does not reflow on every blink.
                    Audio218480.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio218480.this.blinkOn = !Audio218480.this.blinkOn;
            }
        }
    });

    /**
     * Polls the service for the playback position. It reposts itself one second later only while
     * isPlaying is true, so the loop ends on pause or stop and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio218480.this.audioService != null) {
                if (Audio218480.this.seekBar != null) {
                    final int position = Audio218480.this.audioService.getCurrentPosition();
                    // -1 means the service has no position to report; the label then reads 0:00.
                    if (position != -1) {
                        Audio218480.this.seekBar.setProgress(position);
                        Audio218480.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Audio218480.this.seekBar.setProgress(position);
                        Audio218480.this.setCurrentTimeText("0:00");
                    }
                    if (Audio218480.this.audioService.isPlaying()) {
                        Audio218480.this.seekBar.postDelayed(Audio218480.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * In these defaults, -1 means "not resolved yet" for defaultNameId, rotation and both
     * pending-permission fields.
     */
    public Audio218480() {
        cacheManager = null;
        playlist = null;
        audioService = null;
        cacheService = null;
        cacheStatusTask = null;
        audioServiceReceiver = null;
        ringtoneReceiver = null;
        playlistManagerReceiver = null;
        playlistExpandable = false;
        needRefreshAction = false;
        startProgressWhenReady = false;
        refreshMenuItem = null;
        currentTimeView = null;
        totalTimeView = null;
        trackTitleView = null;
        playButton = null;
        pauseButton = null;
        seekBar = null;
        serviceBound = false;
        cacheServiceBound = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        streamType = PlayerType.STREAM;
        blinkOn = false;
        rotation = -1;
        refreshPending = false;
        pendingPermissionType = -1;
        pendingPermissionId = -1;
        retainingConfig = false;
        serviceStarting = false;
        toast = null;
        statusText = null;
        // Both colors start from the same fixed value. applyThemeColors replaces primaryColor when
        // a color is passed in or the theme has a toolbar_theme attribute, and derives accentColor
        // from it.
        primaryColor = -536870913;
        accentColor = -536870913;
        // onCreate replaces -1 with ColorNames.getDefault. That default name is used as
        // share text when no track text exists.
        defaultNameId = -1;
        uiHandler = new Handler();
    }

    /**
     * Builds the share text for one item and wraps it in the listening_to string. A titled item
     * becomes its title, then the non-empty artist, album and year in parentheses joined by
     * commas, then the uri if hasShareableUri. For title Song, artist A, no album, year 1999 and a
     * non-shareable uri, the inner text is Song (A, 1999). An untitled item falls back to its uri
     * alone, shareable or not, and a null item gives an empty inner text.
     */
    private String buildTrackText(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            trackTitle = audioItem.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                String url = audioItem.uri;
                if (url == null || url.length() <= 0) {
                    trackTitle = "";
                } else {
                    trackTitle = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasArtist) {
                        trackTitle = trackTitle + artist;
                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + album;
                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle = trackTitle + album;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + year;
                    }
                    trackTitle = trackTitle + ")";
                }
                // The uri is appended only for titled items, because untitled ones already use it
                // as their title.
                if (audioItem.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[]{trackTitle});
    }

    /**
     * Stores the request, then performs it at once when WRITE_EXTERNAL_STORAGE is already granted
     * (checkSelfPermission returns 0). Otherwise it asks for the permission with the sound type as
     * the request code, so onRequestPermissionsResult can finish the job. When the system says a
     * rationale should be shown, a confirm dialog comes first: OK requests the permission, while
     * Cancel, any other button or dismissing the dialog clears the pending request.
     */
    private void requestStoragePermission(final int n, final int n2) {
        this.pendingPermissionType = n;
        this.pendingPermissionId = n2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE;
                        // showConfirmDialog gives the same listener to both buttons.
                        switch (which) {
                            case -2:
                                Audio218480.this.pendingPermissionType = -1;
                                Audio218480.this.pendingPermissionId = -1;
                                break;
                            case -1:
                                // The stored type, which equals n at this point, becomes the
                                // request code.
                                ActivityCompat.requestPermissions(Audio218480.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio218480.this.pendingPermissionType);
                                break;
                            default:
                                Audio218480.this.pendingPermissionType = -1;
                                Audio218480.this.pendingPermissionId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio218480.this.pendingPermissionType = -1;
                        Audio218480.this.pendingPermissionId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, n);
            }
        } else {
            // The menu's sound types 1, 2 and 3 map to setAsSound codes 1, 2 and 4, the values
            // getSoundTypeName accepts. Any other type does nothing but still clears the pending
            // fields.
            switch (n) {
                case 1:
                    this.setAsSound(n2, 1);
                    break;
                case 2:
                    this.setAsSound(n2, 2);
                    break;
                case 3:
                    this.setAsSound(n2, 4);
                    break;
                default:
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionId = -1;
        }
    }

    /**
     * Asks Audio218480_PlaylistManager to load the saved playlist file, passing n as the maximum
     * age in milliseconds; callers pass 0 or 86400000, which is one day. The outcome arrives at
     * PlaylistManagerReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void startPlaylistLoad(final long n) {
        final Intent intent = new Intent("com.telsafen.nehakakkar.Audio218480.PlaylistManager.action.LOAD", null, this, Audio218480_PlaylistManager.class);
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", "Audio218480_playlist.json");
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }

    /**
     * Final step of a live-stream lookup, called by TrackResolveListener.onResult and by
     * onPrepareDialog. The task and item are cleared first, then all dialog work is posted to
     * uiHandler. The progress dialog is removed, the title gets the stream's current song after a
     * blank line when one is reported, and the station summary is built from the result's status,
     * listener counts and bitrate. A null result or the empty marker leaves only the item title.
     */
    private void showTrackInfo(final AudioItem audioItem, final LoadResult streamInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio218480.this.removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    // The empty marker is compared by identity, so only the instance returned by
                    // LoadResult.empty() counts as "no data".
                    if (streamInfo != null && streamInfo != LoadResult.empty()) {
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator + streamInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A status of 0 reads as offline and any other value as online. Each
                        // following line is one localized format filled from the result's fields.
                        trackInfoShoutcast = new StringBuilder().append(streamInfo.status != 0 ? Audio218480.this.getString(R.string.metadata_status_online) : Audio218480.this.getString(R.string.metadata_status_offline)).append(separator).append(Audio218480.this.getString(R.string.metadata_current_listeners, new Object[] { streamInfo.currentListeners, streamInfo.uniqueListeners })).append(separator).append(Audio218480.this.getString(R.string.metadata_peak_listeners, new Object[] { streamInfo.peakListeners })).append(separator).append(Audio218480.this.getString(R.string.metadata_max_listeners, new Object[] { streamInfo.maxListeners })).append(separator).append(Audio218480.this.getString(R.string.metadata_bitrate, new Object[] { streamInfo.bitrate })).toString();
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no artist, album or year, so those sections of the dialog are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Each new lookup opens the dialog scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Forgets the track-info lookup that has just ended: its task and the item it was for.
     */
    void removeBufferingMessage() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /**
     * Makes the next track-info dialog open at its top.
     */
    void showBufferingMessage() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Turns each missing track-info text into an empty one before the dialog shows it.
     */
    void showShareMenuItem() {
        this.trackInfoTitle = this.trackInfoTitle != null ? this.trackInfoTitle : "";
        this.trackInfoArtist = this.trackInfoArtist != null ? this.trackInfoArtist : "";
        this.trackInfoAlbum = this.trackInfoAlbum != null ? this.trackInfoAlbum : "";
        this.trackInfoYear = this.trackInfoYear != null ? this.trackInfoYear : "";
        this.trackInfoShoutcast = this.trackInfoShoutcast != null ? this.trackInfoShoutcast : "";
        this.trackInfoDescription = this.trackInfoDescription != null ? this.trackInfoDescription : "";
    }

    /**
     * SEQUENTIAL and any unexpected mode show the plain shuffle icon in the accent tint. SHUFFLE
     * keeps whatever drawable is already set and only retints it with primaryColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the mode to both playlists and stores it. The activity's playlist is reordered when
     * SHUFFLE is chosen. The service's playlist, if any, is reordered separately only when there
     * is no activity playlist or sharesOrderWith reports that the two do not share an order.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String text) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.sharesOrderWith(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // Stored under PLAYLIST_MODE in the shared AudioActivity preferences, the same key
        // loadShuffleMode reads; commit writes synchronously before returning.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.telsafen.nehakakkar.AudioActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Menu callers pass null, so only the indicator changes; the shuffle button passes a
        // message to show.
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    /**
     * OFF and unexpected modes show the repeat icon in the accent tint. ONE_TRACK switches to the
     * repeat-one icon and ALL_TRACKS to the repeat icon, both in primaryColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Sets the mode on the service and on the activity's playlist separately, since they can be
     * different objects. It then redraws the indicator and stores the mode under REPEAT_MODE for
     * loadRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeat, final String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeat);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeat;
        }
        this.updateRepeatIndicator(repeat);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.telsafen.nehakakkar.AudioActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeat.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button is shown and the play button hidden only when b is true and the service
     * holds this screen's playlist. If the service is playing some other playlist, this screen
     * still shows play, because isPlaylistPlaying is false.
     */
    private void updatePlayPauseButtons(final boolean b) {
        boolean b2 = false;
        if (b) {
            b2 = this.isPlaylistPlaying();
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b2) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b2) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is known, the uri is non-empty, and a file exists at the
     * path the cache service gives for that uri.
     */
    private boolean cacheFileExists(final String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewLastBadHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * Hands the given playlist to the service while keeping the service's current track. If the
     * service already has a playlist that neither matches the activity's one nor isSamePlaylist,
     * the method returns and the service keeps its own. Otherwise the current index is carried
     * over where needed and the playback state is copied, then the playlist replaces the service's
     * and startIndex is reset. With no service playlist, the playlist is simply handed over.
     */
    private void syncPlaylistWithService(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is kept when its item is still the service's current
                    // item. Otherwise the current item is searched for in the new playlist, first
                    // as an item and then by uri. For example, if the service's current item now
                    // sits at position 5 of the new list, index becomes 5. An index the new
                    // playlist rejects is ignored.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes on the service's playback state, which savePlaybackState
                // later stores.
                playlist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Makes track n current and asks the service to play it. The item is looked up through the
     * adapter, and nothing is sent when the adapter has no item at n or the service is unknown.
     * The playlist is handed over with auto-play off, then a play intent carries n as TRACK_INDEX.
     * Dropping trackTitleView makes the next updateSeekBar look the view up again and set the
     * now-playing title.
     */
    private void playTrackAt(final int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(n);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.telsafen.nehakakkar.extra.TRACK_INDEX", n);
            this.startService(intent);
            this.trackTitleView = null;
            // If the connection has been lost, the same intent rebinds and onServiceConnected then
            // refreshes the seek bar; otherwise the seek bar is refreshed at once.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.playbackConnection, 1);
                return;
            }
            this.updateSeekBar();
        }
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(final String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    /**
     * Asks the user before opening the system screen that grants WRITE_SETTINGS to this package.
     * OK launches it with request code 50, and onActivityResult continues the stored request;
     * Cancel, other buttons or dismissal clear it.
     */
    private void requestSettingsPermission(final int pendingPermissionType, final int pendingPermissionId) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingPermissionId = pendingPermissionId;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2:
                        Audio218480.this.pendingPermissionType = -1;
                        Audio218480.this.pendingPermissionId = -1;
                        break;
                    case -1:
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.telsafen.nehakakkar"));
                        Audio218480.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio218480.this.pendingPermissionType = -1;
                        Audio218480.this.pendingPermissionId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio218480.this.pendingPermissionType = -1;
                Audio218480.this.pendingPermissionId = -1;
            }
        });
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Resolves and applies the control colors. A primary of -1 means use the text color of the
     * theme named by the toolbar_theme attribute; if that attribute is missing, primaryColor keeps
     * its previous value. accentColor starts equal to primary and, with a toolbar theme, becomes
     * that theme's secondary text color derived from primary. Play, pause, previous, next, the
     * title and both times take primaryColor; the shuffle and repeat indicators take accentColor.
     */
    private void applyThemeColors(int primary) {
        if (primary == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.primaryColor = primary;
        }
        this.accentColor = this.primaryColor;
        final int toolbarTheme2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme2 != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme2), this.primaryColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.primaryColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks that external storage is mounted, that the playlist has an item at the index passed
     * as type, that the item is not a live stream, and, for ringtones (n is 1), that the device
     * has telephony. It then hands the item, the playlist folder and n to SetRingtoneService. Each
     * failure shows a long toast. n must be 1, 2 or 4, because the storage and live-stream
     * messages call getSoundTypeName.
     */
    private void setAsSound(int type, final int n) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(type)) {
                    audioItem = this.playlist.getItem(type);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(n) }), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && n == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.telsafen.nehakakkar.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.telsafen.nehakakkar.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.telsafen.nehakakkar.SetRingtoneService.RINGTONE_TYPE", n);
                    this.startService(intent);
                    return;
                }
                else {
                    // type is reused here to hold the message resource that the toast below shows.
                    type = R.string.error_could_not_get_selected_item;
                }
            }
            else {
                type = R.string.error_no_playlist;
            }
            Toast.makeText(this, type, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(n) }), Toast.LENGTH_LONG).show();
    }

    /**
     * Lower-cases Audio and appends _event, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the setAsSound codes 1, 2 and 4 to localized names; any other code throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int n) {
        switch (n) {
            default:
                throw new IllegalArgumentException("Invalid type: " + n);
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case 4:
                return this.getString(R.string.alarm_sound);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state still holds the
     * latest title.
     */
    private void setTrackTitle(final String s) {
        this.statusText = s;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(s);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save
     * the result. Before starting, it publishes a builder playlist with this screen's id, kind,
     * stored modes and owner class as the manager's current playlist; unlike onCreate, no tracks
     * are added here, and the manager gets the arrays through the extras. The refresh animation
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.telsafen.nehakakkar.Audio218480.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio218480_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio218480/playlist_692859_675887_218480";
        playlistBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
        playlistBuilder.shuffleMode = this.loadShuffleMode();
        playlistBuilder.repeatMode = this.loadRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio218480_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218480_track_files);
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218480_track_titles);
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218480_track_descriptions);
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218480_track_types);
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", "Audio218480_playlist.json");
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the PlaylistAdapter on first use and swapping its
     * playlist afterwards. It then scrolls to the row savePlaybackState stored under listIndex (0
     * when none). With refreshPending set, the first track is started when the service is stopped,
     * or when it is paused on a different playlist; either way the flag is cleared.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio218480));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final int int1 = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(int1);
                }
            }
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
                this.refreshPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. Enum.valueOf never returns null, so the fallbacks to
     * the playlist's mode, the service's mode and OFF apply only when no preferences object is
     * returned. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.telsafen.nehakakkar.AudioActivity", 0);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode, reading PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.telsafen.nehakakkar.AudioActivity", 0);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state and current index, in this activity's own preferences. Nothing is saved
     * before layoutManager exists. refreshPlaylistView reads listIndex back to restore the scroll
     * position.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist matches, whether it is
     * playing, paused or stopped; false before the service connects or when there is no playlist.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android M the write-settings grant is not a runtime decision, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Forces the label visible so a blink tick cannot leave it hidden; nothing happens until
     * currentTimeView has been looked up.
     */
    private void stopBlinking() {
        if (this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE means no phone,
     * which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before the options menu is created there is no item to expand, so the request is recorded
     * and onCreateOptionsMenu calls this again.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Also drops a recorded request, so a menu created later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Puts the seek bar and the current-time label back to zero; the Stopped state of
     * AudioServiceReceiver uses it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Brings the seek bar in line with the service. It is found by id again each time and is
     * enabled only while the service holds this screen's playlist. With a current track, the
     * maximum becomes the duration, the title is set if the view was not cached, position and
     * total time are shown (0:00 for -1), and the one-second updater is scheduled while playing. A
     * drag listener is installed on each call.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasCurrentTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormat.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // setProgress calls from the updater arrive with b false and change
                        // nothing here.
                        if (b && Audio218480.this.audioService != null) {
                            if (Audio218480.this.isPlaylistPlaying()) {
                                Audio218480.this.audioService.seekTo(n);
                            }
                            Audio218480.this.setCurrentTimeText(TimeFormat.format(n));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // The buttons follow isPlaying; updatePlayPauseButtons rechecks that the service
                // holds this playlist.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Disabled while the service is unknown or plays another playlist, so this screen
            // cannot seek a track it does not show.
            this.seekBar.setEnabled(false);
        }
    }

    /**
     * Publishes the activity's playlist as the manager's current playlist before sending SAVE, so
     * the manager has it when it handles the intent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.telsafen.nehakakkar.Audio218480.PlaylistManager.action.SAVE", null, this, Audio218480_PlaylistManager.class);
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", "Audio218480_playlist.json");
        Audio218480_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    @Override
    public final void onItemClick(final int n) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (n >= 0) {
            this.playTrackAt(n);
            Audio218480.getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * groupId here is the row position, not a menu group. Each entry uses its menu group to name
     * the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info) and the position as
     * its item id, which onContextItemSelected decodes. Nothing is added for an invalid position;
     * the track-info entry needs a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int groupId) {
        if (this.playlist != null && this.playlist.isValidIndex(groupId)) {
            final AudioItem audioItem = this.playlist.getItem(groupId);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, groupId, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, groupId, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, groupId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, groupId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, groupId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio218480_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the material style name.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio218480.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestSettingsPermission. If the write-settings grant now holds
     * and a request is still pending, the flow moves on to the storage permission; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int n, final int n2, final Intent intent) {
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionId != -1) {
                    this.requestStoragePermission(this.pendingPermissionType, this.pendingPermissionId);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingPermissionId = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control bar. Play hands the playlist to the service and plays its current index;
     * pause and stop send the service's actions. Previous and next go through the service when it
     * holds this playlist, and otherwise only move the local current index and redraw the list,
     * without playing. Shuffle toggles the stored mode, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int c;
                    if (this.playlist != null) {
                        // getCurrentIndex can be -1 when no track is current, and that value is
                        // sent as it is; without a playlist the index is 0.
                        c = this.playlist.getCurrentIndex();
                    }
                    else {
                        c = 0;
                    }
                    intent.putExtra("com.telsafen.nehakakkar.extra.TRACK_INDEX", c);
                    // PLAYER_TYPE 0 is the same value onStart sends when binding.
                    intent.putExtra("com.telsafen.nehakakkar.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio218480.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the playlist's, so it agrees with the
                // indicator drawn from preferences.
                if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode loadRepeatMode = this.loadRepeatMode();
                switch (loadRepeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes context-menu entries whose group picks the action and whose item id is the playlist
     * index. An item id of -1 and unknown groups go to the superclass. Every known group returns
     * true, even when its feature flag is off or nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (this.ringtoneEnabled) {
                        // Sound types 1 to 3 first need the write-settings grant and then the
                        // storage permission; requestSettingsPermission's result path leads back
                        // into requestStoragePermission.
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, itemId);
                        }
                        else {
                            this.requestSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, itemId);
                        }
                        else {
                            this.requestSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, itemId);
                        }
                        else {
                            this.requestSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                case 4: {
                    if (this.shareEnabled) {
                        Intent intent4;
                        if (this.playlist != null) {
                            final AudioItem sharedItem = this.playlist.getItem(itemId);
                            if (sharedItem != null) {
                                String trackText = this.buildTrackText(sharedItem);
                                // When the built text is empty, the share text uses the default
                                // name from ColorNames.
                                if (trackText.length() == 0) {
                                    trackText = this.getString(R.string.listening_to, new Object[] { ColorNames.getName(this, this.defaultNameId) });
                                }
                                intent4 = new Intent("android.intent.action.SEND");
                                intent4.setType("text/plain");
                                intent4.putExtra("android.intent.extra.TEXT", trackText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent4 = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent4 = null;
                        }
                        if (intent4 != null) {
                            this.startActivity(intent4);
                        }
                    }
                    break;
                }
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem trackInfoItem = this.playlist.getItem(itemId);
                        if (trackInfoItem != null) {
                            trackInfoItem.type.isLiveStream();
                            // The item is stored before the progress dialog is shown, because
                            // onPrepareDialog for dialog 3 reads it to start the lookup.
                            this.trackInfoItem = trackInfoItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem downloadItem = this.playlist.getItem(itemId);
                        // Groups 11 and 12 download a cacheable, non-stream item, with AUTOPLAY
                        // true and false respectively. Without a bound cache service, the request
                        // is sent to AudioCacheService as a DOWNLOAD intent instead.
                        if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(downloadItem.uri, false, true);
                            }
                            else {
                                final Intent intent3 = new Intent("com.telsafen.nehakakkar.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.telsafen.nehakakkar.extra.FROM_URI", downloadItem.uri);
                                intent3.putExtra("com.telsafen.nehakakkar.extra.AUTOPLAY", true);
                                this.startService(intent3);
                            }
                            Audio218480.getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem downloadItem = this.playlist.getItem(itemId);
                        if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(downloadItem.uri, false, false);
                                break;
                            }
                            final Intent intent2 = new Intent("com.telsafen.nehakakkar.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.telsafen.nehakakkar.extra.FROM_URI", downloadItem.uri);
                            intent2.putExtra("com.telsafen.nehakakkar.extra.AUTOPLAY", false);
                            this.startService(intent2);
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; this group has no intent fallback.
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem cachedItem = this.playlist.getItem(itemId);
                        if (cachedItem != null) {
                            this.cacheService.cancelDownload(cachedItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    // Groups 14 and 15 both play the chosen track.
                    this.playTrackAt(itemId);
                    Audio218480.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrackAt(itemId);
                    Audio218480.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service holds; other rows are ignored.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        // For the current track of the service's playlist, playback seeks to 0;
                        // for any row, its cache priority is set to 0 when the cache service is
                        // bound. The list is redrawn only if one of these was done.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setPriority(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setPriority(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem cachedItem = this.playlist.getItem(itemId);
                        if (cachedItem != null) {
                            // Deletes through the bound cache service, or otherwise sends a DELETE
                            // intent carrying the uri.
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(cachedItem.uri);
                                break;
                            }
                            final Intent intent = new Intent("com.telsafen.nehakakkar.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telsafen.nehakakkar.extra.FROM_URI", cachedItem.uri);
                            this.startService(intent);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Sets up the screen in a fixed order: inflate the control bar, wire the buttons, create the
     * list, restore saved state, choose how to obtain the playlist, and apply the colors last,
     * once all the tinted views exist.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio218480_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking the
            // stub's.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        // The list and its layout manager must exist before refreshPlaylistView runs below, since
        // it needs both.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultNameId == -1) {
            this.defaultNameId = ColorNames.getDefault(this);
        }
        // This local shadows the field. It is true when a lookup was in progress (GettingTrackInfo
        // restored) or the dialog was showing.
        boolean showingTrackInfo = false;
        if (bundle != null) {
            // LastBad7Html is the key onSaveInstanceState writes, so the two must stay identical.
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showingTrackInfo = true;
            }
            else {
                showingTrackInfo = this.showingTrackInfo;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // refreshPending is not restored from the bundle; it starts false on every creation.
        this.refreshPending = false;
        // When the manager is not already loading, an expandable playlist is loaded from file,
        // with a maximum age of 0 if track info was showing or being fetched and one day
        // otherwise; a non-expandable one is built at once from the track arrays and shown. When a
        // load is already running, its broadcast will deliver the playlist, so only the flags and
        // the refresh animation are set up.
        if (!Audio218480_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio218480_track_types, R.array.Audio218480_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long n;
                if (this.showingTrackInfo || showingTrackInfo) {
                    n = 0L;
                }
                else {
                    n = 86400000L;
                }
                this.startPlaylistLoad(n);
            }
            else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio218480/playlist_692859_675887_218480";
                final Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this, R.array.Audio218480_track_files, R.array.Audio218480_track_titles, R.array.Audio218480_track_descriptions, R.array.Audio218480_track_types);
                tracksBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
                tracksBuilder.shuffleMode = this.loadShuffleMode();
                tracksBuilder.repeatMode = this.loadRepeatMode();
                tracksBuilder.ownerClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.refreshPlaylistView();
            }
        }
        else {
            if (bundle == null) {
                // Without saved state the expandable flag is computed again; with saved state the
                // restored flags are kept.
                this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio218480_track_types, R.array.Audio218480_track_files));
            }
            if (Audio218480_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys control music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads an ad into the contentAdLayout view.
        AdLoader.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // The display rotation is recorded once, at creation.
            this.rotation = defaultDisplay.getRotation();
        }
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the indeterminate progress dialog shown while
     * metadata is fetched. Both are managed dialogs: one is built here on the first showDialog
     * after any removeDialog, and onPrepareDialog runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            case 2: {
                // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
                // reach its children; the OK button and cancelling both clear showingTrackInfo.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio218480.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio218480.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling aborts the running lookup and removes the dialog, so the next
                        // request builds a fresh one; with no task recorded, the dialog just
                        // closes.
                        if (Audio218480.this.trackInfoTask != null) {
                            Audio218480.this.trackInfoTask.cancel(true);
                            Audio218480.this.trackInfoTask = null;
                            Audio218480.this.trackInfoItem = null;
                            Audio218480.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * The share and refresh items are kept or removed according to shareMenuEnabled and
     * needRefreshAction. A refresh animation requested earlier is started here, now that
     * refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater supportMenuInflater = this.getMenuInflater();
        supportMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(supportMenuInflater, menu, false);
    }

    /**
     * Stops the blink timer, cancels any metadata task and drops the item and service references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinkTask.stop();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Menu commands. Refresh stores the scroll position and rebuilds the playlist through the
     * manager. The shuffle items return false, so the superclass also sees them; the repeat items
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String string = "";
                // Share text prefers the service's now-playing text, unless it is the no-track
                // text. Next comes the playlist's current item, and last the listening_to format
                // with the default name.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        string = this.getString(R.string.listening_to, new Object[] { nowPlaying });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (string.length() > 0) {
                            string += " ";
                        }
                        string += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    string = this.buildTrackText(this.playlist.getCurrentItem());
                }
                if (string.length() == 0) {
                    string = this.getString(R.string.listening_to, new Object[] { ColorNames.getName(this, this.defaultNameId) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", string);
                this.startActivity(intent);
                b = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                Audio218480.getEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.goto_current_track: {
                // This entry always answers with the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        return b || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll position and playback state each time the screen loses focus, so
     * refreshPlaylistView can restore the row later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * For dialog 2, fills the views from the trackInfo fields; for dialog 3, starts the metadata
     * lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each of artist, album, year, shoutcast and description shows its heading, line and
            // text only when the value is non-empty. Otherwise all three are GONE.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                    else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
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
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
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
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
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
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the saved offset is applied after the new text has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio218480.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // Live streams are queried through ResultCallback unless the uri matches lastBadHtml,
            // in which case the dialog opens with the empty result, showing only title and
            // description. Other items have their tags read, assets through an AssetFileDescriptor
            // and other uris through FileMetadataLoader. A task that succeeds reports to a
            // listener, which fills the fields and shows dialog 2.
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                if (trackInfoItem.type.isLiveStream()) {
                    if (this.isNewLastBadHtml(trackInfoItem.uri)) {
                        this.trackInfoItem = trackInfoItem;
                        final ResultCallback.PlaylistListener streamListener = new TrackResolveListener(this, trackInfoItem);
                        final ResultCallback shoutcastTask = new ResultCallback(streamListener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackInfoItem.uri});
                    }
                    else {
                        this.showTrackInfo(trackInfoItem, LoadResult.empty());
                    }
                }
                else {
                    this.trackInfoItem = trackInfoItem;
                    final TrackInfoCallback metadataListener = new TrackInfoLoadedCallback(this, trackInfoItem);
                    if (trackInfoItem.isAsset()) {
                        // The task is recorded before execute, so the progress dialog's cancel
                        // listener can reach it.
                        final AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        this.trackInfoTask = assetTask;
                        try {
                            final String uri = trackInfoItem.uri;
                            final String folder = this.playlist.folder;
                            // The playlist folder prefixes the asset path: folder audio and uri
                            // a.mp3 give audio/a.mp3, while a null or empty folder leaves a.mp3.
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        }
                        catch (IOException ex) {
                            // If the asset cannot be opened, the dialog still opens with just the
                            // title and description, posted through uiHandler.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new ShowTrackInfoRunnable(this, trackInfoItem));
                            }
                        }
                    }
                    else {
                        final FileMetadataLoader fileTask = new FileMetadataLoader(metadataListener);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[]{trackInfoItem.uri});
                    }
                }
            }
            else if (this.uiHandler != null) {
                // With no item to query, a failure runnable is posted instead.
                this.uiHandler.post(new TrackInfoFailedRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; an unexpected
     * repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode loadRepeatMode = this.loadRepeatMode();
                int n;
                switch (loadRepeatMode) {
                    case OFF:
                        n = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        n = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        n = R.id.repeat_mode_all;
                        break;
                    default:
                        n = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types from requestStoragePermission. When the first
     * result is 0, PERMISSION_GRANTED, the stored index is set as ringtone, notification or alarm
     * sound (codes 1, 2 and 4). An empty result array does nothing. The pending fields are cleared
     * afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsSound(this.pendingPermissionId, 4);
                    break;
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsSound(this.pendingPermissionId, 2);
                    break;
                }
                break;
            }
            case 1: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsSound(this.pendingPermissionId, 1);
                    break;
                }
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionId = -1;
    }

    /**
     * For an expandable playlist, resumes the ads and reads the manager's last status: EXPANDED
     * triggers a new expansion and SAVED a load with a one-day maximum age; any other status
     * changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.resume();
            final PlaylistStatus status = Audio218480_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys that onCreate restores. The scroll offset is read from the live dialog only
     * while it is showing; otherwise TrackInfoScrollY is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the playback service unless it is bound or a bind is already requested, and
     * registers the receivers for service, ringtone and playlist-manager broadcasts. updateSeekBar
     * runs at the end; if the service has not connected yet, the seek bar is disabled until
     * onServiceConnected refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            final Intent intent = new Intent("com.telsafen.nehakakkar.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.telsafen.nehakakkar.extra.PLAYER_TYPE", 0);
            // Flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service when it is not
            // running.
            this.bindService(intent, this.playbackConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.telsafen.nehakakkar.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.telsafen.nehakakkar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.telsafen.nehakakkar.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.telsafen.nehakakkar.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.telsafen.nehakakkar.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.telsafen.nehakakkar.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.telsafen.nehakakkar.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.telsafen.nehakakkar.Audio218480.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.telsafen.nehakakkar.Audio218480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.telsafen.nehakakkar.Audio218480.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.telsafen.nehakakkar.Audio218480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.telsafen.nehakakkar.Audio218480.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the cache status task, unbinds when a bind was requested, unregisters the registered
     * receivers, drops the cached title and seek bar views, and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio218480_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        // serviceStarting stays true after the connection arrives, so this check means a bind was
        // requested since the last stop.
        if (this.serviceStarting) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A toolbarColor of -1 means no swatch color, so the control bar background stays as it is. n
     * is passed on, where -1 again means use the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(n);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts on the control bar, but acts only while the service holds this
     * screen's playlist. STATE_CHANGED switches buttons, blinking and seek bar per state and then
     * redraws the list; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the
     * title; ERROR shows its message; TRACK_CHANGED is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio218480.this.isPlaylistPlaying()) {
                if ("com.telsafen.nehakakkar.broadcast.STATE_CHANGED".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.telsafen.nehakakkar.extra.STATE");
                    intent.getIntExtra("com.telsafen.nehakakkar.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                        case Preparing:
                            if (Audio218480.this.audioService != null) {
                                Audio218480.this.setTrackTitle(Audio218480.this.audioService.getNowPlayingText());
                            }
                            Audio218480.this.updatePlayPauseButtons(true);
                            Audio218480.this.stopBlinking();
                            if (Audio218480.this.seekBar != null) {
                                Audio218480.this.seekBar.setProgress(0);
                            }
                            Audio218480.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio218480.this.resetSeekBar();
                            Audio218480.this.updatePlayPauseButtons(false);
                            Audio218480.this.stopBlinking();
                            // A stop blanks the title unless it already shows the no_track text.
                            if (Audio218480.this.statusText != null && !Audio218480.this.statusText.equals(Audio218480.this.getString(R.string.no_track))) {
                                Audio218480.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar schedules the one-second position updater again, and
                            // that updater stops by itself once playback pauses.
                            Audio218480.this.updateSeekBar();
                            Audio218480.this.updatePlayPauseButtons(true);
                            Audio218480.this.stopBlinking();
                            break;
                        case Paused:
                            Audio218480.this.updatePlayPauseButtons(false);
                            Audio218480.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    final RecyclerView.Adapter adapter = Audio218480.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.telsafen.nehakakkar.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio218480.this.seekBar != null) {
                        final int intExtra = intent.getIntExtra("com.telsafen.nehakakkar.extra.SEEK_POSITION", 0);
                        Audio218480.this.seekBar.setProgress(intExtra);
                        Audio218480.this.setCurrentTimeText(TimeFormat.format(intExtra));
                    }
                }
                else if ("com.telsafen.nehakakkar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no_track string. A real text that arrives while
                    // the service is stopped is replaced by an empty title, unless the title
                    // already shows no_track.
                    String string = intent.getStringExtra("com.telsafen.nehakakkar.extra.NOW_PLAYING_TEXT");
                    if (string == null || string.length() == 0) {
                        string = Audio218480.this.getString(R.string.no_track);
                    }
                    else if (Audio218480.this.audioService != null && Audio218480.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio218480.this.statusText != null && !Audio218480.this.statusText.equals(Audio218480.this.getString(R.string.no_track))) {
                        string = "";
                    }
                    Audio218480.this.setTrackTitle(string);
                }
                else if (!"com.telsafen.nehakakkar.broadcast.TRACK_CHANGED".equals(action) && "com.telsafen.nehakakkar.broadcast.ERROR".equals(action)) {
                    final String stringExtra2 = intent.getStringExtra("com.telsafen.nehakakkar.extra.ERROR_MESSAGE");
                    if (stringExtra2 != null) {
                        Audio218480.this.setTrackTitle(stringExtra2);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives playlist-manager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the
         * manager's current playlist with the stored modes, sync it with the service and redraw;
         * only LOADED saves it back and refreshes the seek bar and blinking, and only EXPANDED
         * ends the refresh animation. PLAYLIST_NOT_LOADED falls back to expanding, and an ERROR
         * whose status is ERROR_EXPANDING ends the animation.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.telsafen.nehakakkar.Audio218480.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is updated only if it
                // exists and has either no playlist or one matching this screen's old playlist, so
                // a service playing another playlist is left alone.
                boolean updateService = true;
                if (Audio218480.this.audioService == null || (Audio218480.this.audioService.getPlaylist() != null && !Audio218480.this.audioService.getPlaylist().isSamePlaylist(Audio218480.this.playlist))) {
                    updateService = false;
                }
                final Playlist.RepeatMode loadRepeatMode = Audio218480.this.loadRepeatMode();
                final Playlist.ShuffleMode loadShuffleMode = Audio218480.this.loadShuffleMode();
                final Playlist currentPlaylist = Audio218480_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio218480.this.playlist = currentPlaylist;
                    // The stored modes override whatever the loaded playlist carried.
                    Audio218480.this.playlist.repeatMode = loadRepeatMode;
                    Audio218480.this.playlist.shuffleMode = loadShuffleMode;
                    Audio218480.this.syncPlaylistWithService(Audio218480.this.playlist);
                    Audio218480.this.refreshPlaylistView();
                    Audio218480.this.updateShuffleIndicator(Audio218480.this.loadShuffleMode());
                    Audio218480.this.updateRepeatIndicator(Audio218480.this.loadRepeatMode());
                    // Saving right after a load writes back the playlist with the stored modes and
                    // the synced index.
                    Audio218480.this.savePlaylist();
                    if (updateService) {
                        Audio218480.this.audioService.setPlaylist(Audio218480.this.playlist);
                        Audio218480.this.audioService.startIndex = 0;
                    }
                    Audio218480.this.updateSeekBar();
                    // A service that is paused when the load arrives starts the blinking label at
                    // once.
                    if (Audio218480.this.audioService != null && Audio218480.this.isPlaylistPlaying() && Audio218480.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio218480.this.startBlinking();
                    }
                }
            }
            else if ("com.telsafen.nehakakkar.Audio218480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing loadable, the playlist is built from scratch through
                // expandPlaylist.
                Audio218480.this.expandPlaylist();
            }
            else if ("com.telsafen.nehakakkar.Audio218480.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (Audio218480.this.audioService == null || (Audio218480.this.audioService.getPlaylist() != null && !Audio218480.this.audioService.getPlaylist().isSamePlaylist(Audio218480.this.playlist))) {
                    updateService = false;
                }
                final Playlist.RepeatMode loadRepeatMode2 = Audio218480.this.loadRepeatMode();
                final Playlist.ShuffleMode loadShuffleMode2 = Audio218480.this.loadShuffleMode();
                final Playlist currentPlaylist2 = Audio218480_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio218480.this.playlist = currentPlaylist2;
                    Audio218480.this.playlist.repeatMode = loadRepeatMode2;
                    Audio218480.this.playlist.shuffleMode = loadShuffleMode2;
                    Audio218480.this.syncPlaylistWithService(Audio218480.this.playlist);
                    Audio218480.this.refreshPlaylistView();
                    Audio218480.this.updateShuffleIndicator(Audio218480.this.loadShuffleMode());
                    Audio218480.this.updateRepeatIndicator(Audio218480.this.loadRepeatMode());
                    if (updateService) {
                        Audio218480.this.audioService.setPlaylist(Audio218480.this.playlist);
                        Audio218480.this.audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager had no playlist to hand over.
                Audio218480.this.stopRefreshAnimation();
            }
            else if (!"com.telsafen.nehakakkar.Audio218480.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.telsafen.nehakakkar.Audio218480.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.telsafen.nehakakkar.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws for a status that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING:
                            Audio218480.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.telsafen.nehakakkar.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.telsafen.nehakakkar.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        Audio218480 activity;

        /**
         * Runs off the main thread and reconciles cache records with storage and playback for each
         * item of the activity's playlist, returning whether any record changed. With a service,
         * stale downloads are unmarked, queued items start downloading when allowed, PLAYING or
         * STREAMING marks are removed from tracks that are no longer current, and the current
         * track gets STREAMING, PLAYING or PAUSED. Without a service, only stale downloads are
         * unmarked.
         */
        @Override
        protected final Boolean doInBackground(final Void... params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                final boolean storageReady = ConnectivityUtils.isStorageReady();
                final boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist, each item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    final AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every pass, so cancel(true) from onStop ends the
                    // loop between items.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameTrack(currentItem);
                            if (this.activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A cached entry whose file is no longer readable is marked as not cached
                                if (cacheItem.downloaded && !(storageReady && this.activity.cacheFileExists(uri))) {
                                    this.activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // A queued, cacheable, non-stream item starts downloading only
                                // while downloads are allowed. Otherwise an entry still marked
                                // PLAYING or STREAMING is reset to STOPPED, unless it is the
                                // current track of the service's playlist.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status is written on every run while playing or
                            // paused, even if unchanged, so changed becomes true and the list
                            // redraws.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.contains(uri) && this.activity.cacheService.getItem(uri).downloaded && !(storageReady && this.activity.cacheFileExists(uri))) {
                                this.activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (this.activity.playlist != null) {
                    final AudioCacheService cacheService = this.activity.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the scan reported a change and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Boolean b) {
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Track resolved callback
    static final class TrackResolveListener
    implements ResultCallback.PlaylistListener {
        final Audio218480 activity;
        final AudioItem item;

        TrackResolveListener(Audio218480 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Stream results go through showTrackInfo, which posts the dialog work to uiHandler.
         */
        @Override
        public final void onResult(LoadResult loadResult) {
            activity.showTrackInfo(item, loadResult);
        }

        /**
         * Error codes -1 and -3 record the message in lastBadHtml; other codes are ignored.
         */
        @Override
        public final void onError(String message, int code) {
            switch (code) {
            default:
                return;

            case -3:
            case -1:
                activity.lastBadHtml = message;
                return;
            }
        }
    }

    // Track info loaded callback
    static final class TrackInfoLoadedCallback
    implements TrackInfoCallback {
        final Audio218480 activity;
        final AudioItem item;

        TrackInfoLoadedCallback(Audio218480 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Replaces the progress dialog with the track-info dialog for a file or asset. Title and
         * description come from the item, and artist, album and year from the tags, or empty when
         * none were read; the station section stays empty. Nulls are turned into empty strings
         * before dialog 2 is shown.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            activity.removeDialog(3);

            activity.removeBufferingMessage();
            activity.trackInfoTitle = item.title;
            if(trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.showShareMenuItem();
            activity.showingTrackInfo = true;
            activity.showBufferingMessage();
            activity.showDialog(2);
        }
    }

    // Show track info without extra data
    static final class ShowTrackInfoRunnable
    implements Runnable {
        final Audio218480 activity;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio218480 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Used when an asset cannot be opened: shows the track-info dialog with only the item's
         * title and description.
         */
        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.removeBufferingMessage();
            activity.showBufferingMessage();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.showShareMenuItem();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }
}
