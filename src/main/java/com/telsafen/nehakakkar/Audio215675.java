/*
 * Shows one playlist of audio tracks in a RecyclerView above a control bar, and drives playback
 * through a bound AudioService by sending it play, pause, stop, rewind and skip intents. The
 * playlist is built straight from string-array resources. When those resources mark it expandable,
 * Audio215675_PlaylistManager loads, expands and saves it instead, handing results back through a
 * static slot and broadcasts that PlaylistManagerReceiver catches. Shuffle and repeat modes live
 * in shared preferences and are copied onto both the activity's playlist and the service's.
 * Per-track context menus open a track-info dialog, share a track, or set it as a ringtone,
 * notification or alarm sound. onStart binds the service and registers receivers, and onStop
 * undoes both.
 */
package com.telsafen.nehakakkar;

import android.Manifest;
import android.app.Activity;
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
 * The activity listens to its own control buttons and also serves as PlaylistAdapter's item-click
 * and context-menu listener. That is how taps and long-presses on rows reach onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio215675 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Vertical scroll offset of the track-info dialog's ScrollView. onSaveInstanceState captures
     * it while the dialog is up, and onPrepareDialog scrolls back to it after the description text
     * is set.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold the texts shown by dialog 2. For every field except the
     * title, a null or empty value hides that field's heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up while progress dialog 3 is shown. It is saved as a
     * parcelable, and a non-null value after recreation makes onCreate load the playlist with a
     * zero maximum age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info lookup. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared when results reach showTrackInfo.
     */
    InfoTask trackInfoTask;
    /**
     * True while dialog 2 is open; the OK button and cancelling both reset it. onSaveInstanceState
     * stores the scroll offset only while this is set.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not resolved yet; onCreate fills it from ColorNames.getDefault. Share texts use the
     * resolved name when they have nothing else to say.
     */
    int defaultNameId = -1;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved and restored, so the title bar survives
     * recreation, and compared against the no_track string when playback stops.
     */
    private String statusText;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The last live-stream URI whose lookup was recorded. isNewHtml treats a URI equal to it as
     * already handled, so dialog 3 then skips the network lookup.
     */
    volatile String lastHtml;
    private boolean playlistExpandable;
    /**
     * Reset to false in onCreate. While true, onServiceConnected and refreshPlaylistView start
     * track 0 and clear it again.
     */
    private boolean startPlaybackPending;
    private boolean configChanging;
    /**
     * Options-menu refresh item whose expandable action view serves as the progress indicator. It
     * stays null until onCreateOptionsMenu runs, or when the menu drops the item.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show the refresh indicator made while refreshItem was still null.
     * onCreateOptionsMenu applies it once the item exists, and it survives recreation through the
     * saved state.
     */
    private boolean pendingRefreshStart;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable.
     */
    private boolean needRefresh;
    private Playlist playlist;
    private CacheManager cacheManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * pendingRequestCode and pendingItemIndex carry a ringtone, notification or alarm request,
     * with codes 1 to 3, through the permission prompts and the system settings screen. -1 in
     * either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder colours until applyThemeColors replaces them from the toolbar theme or the
     * toolbar's accent colour.
     */
    private int highlightColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected. serviceBindingPending turns true when
     * bindService is called and keeps onStart from binding a second time until onStop unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingPending = false;
    /**
     * These five switches are all true here. They decide which context-menu entries
     * onCreateItemContextMenu adds and which choices onContextItemSelected and the share menu act
     * on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blinker tick so the current-time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread that builds the activity. Lookup results and fallbacks
     * are posted through it so the dialogs are shown from that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Runs on connection to decide whose playlist wins. An empty service receives the activity's
     * playlist. A service holding the same playlist lends its instance to the activity and
     * adapter. A service playing some other playlist is left as it is.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The bound service hands back a ServiceBinder, and the service instance is read
            // through its serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The service is available only from this point, so the seek bar, times, title and
            // play/pause buttons are drawn again from its state.
            refreshSeekBar();
            // A paused service makes the current-time label blink straight away, matching what
            // AudioServiceReceiver does on a Paused broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has nothing to play yet, so it takes this playlist with start index
                // 0 and autoplay off. Playback therefore waits for an explicit play.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (!playlist.isSamePlaylist(servicePlaylist)) {
                }
                else {
                    // Adopting the service's instance means the list shows the service's current
                    // index and state instead of the activity's separate copy.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Only here, and in refreshPlaylistView, is a deferred start carried out; the flag
                // is cleared so the track starts just once.
                if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }
            // Icons follow the stored preferences rather than the service, because getShuffleMode
            // and getRepeatMode read shared preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The cache service is asked for its cache under this activity's own file name as soon
            // as it is bound.
            cacheService.requestCache("Audio215675_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // A lost cache connection also drops cacheManager.
            cacheServiceBound = false;
            cacheManager = null;
        }
    };
    /**
     * Each tick toggles the current-time label. Starting with blinkVisible false, the first tick
     * hides it, the second shows it, and so on until blinker.stop() is called and the callers
     * force it visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second and reposts itself only while the service reports
     * isPlaying(). After a pause or stop the loop ends, and refreshSeekBar starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position is known. The label then reads
                    // 0:00, while other positions are formatted by TimeFormat.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from an array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means no swatch colour was found, and the controls keep their background. The accent
     * colour, which may also be -1, goes to applyThemeColors, where -1 means derive colours from
     * the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch_color, int accent_color) {
        if (swatch_color != -1) {
            toolbarColor = swatch_color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accent_color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio215675_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen and restores saved state before the playlist is obtained. Restoring first
     * lets the saved dialog flags choose the playlist's maximum age. A manager that is still busy
     * only sets flags, because its result comes later by broadcast.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setToolbarTitle(R.string.Audio215675_activity_title);
        // The control bar sits in a ViewStub and is inflated here. A stub that inflates to nothing
        // is hidden so it takes no space.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own XML.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields, and updatePlayPauseButtons reuses them
        // to switch their visibility.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean showTrackInfo = false;
        if (defaultNameId == -1) {
            defaultNameId = ColorNames.getDefault(this);
        }
        // A null icicle means a fresh start; otherwise the values written by onSaveInstanceState
        // are read back under the same keys.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastHtml = icicle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            // The restored title is shown at once, before any service broadcast arrives.
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }
            pendingRefreshStart = icicle.getBoolean("StartProgressWhenActionReady");
            needRefresh = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }
        startPlaybackPending = false;
        // When the playlist manager is idle, an expandable playlist is requested from it.
        // Otherwise the playlist is built in place from the track arrays. When the manager is
        // busy, its broadcast supplies the playlist later and only the menu flags and indicator
        // are set here.
        if (!Audio215675_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio215675_track_types, R.array.Audio215675_track_files);
            if (playlistExpandable) {
                this.needRefresh = true;
                // The maximum age is 86400000 ms, that is 24 hours. It drops to 0 when a
                // track-info dialog was showing or an info lookup was pending before recreation.
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio215675/playlist_692859_675887_215675";
                // Files, titles, descriptions and track types come from four parallel array
                // resources, and the same four ids are given to the manager in expandPlaylist.
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio215675_track_files, R.array.Audio215675_track_titles, R.array.Audio215675_track_descriptions, R.array.Audio215675_track_types);
                resourceBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // Without saved state the expandable flag was never restored, so it is computed here,
            // and the refresh item follows it.
            if (icicle == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio215675_track_types, R.array.Audio215675_track_files);
            }
            // The options menu does not exist yet, so refreshItem is null and this only sets
            // pendingRefreshStart for onCreateOptionsMenu to apply.
            if (Audio215675_PlaylistManager.isExpanding(this)) {
                this.startRefreshIndicator();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation at creation is kept in lastRotation.
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the highlight from the toolbar theme until
        // onToolbarSwatchReady supplies an accent colour.
        applyThemeColors(-1);
    }

    /**
     * Picks two colours and paints the control bar with them. With accentColor -1 the highlight is
     * the toolbar theme's text colour; otherwise it is accentColor itself. The inactive colour is
     * the theme's secondary text colour, computed with the highlight passed in. Transport buttons,
     * title and times get the highlight, and the shuffle and repeat indicators get the inactive
     * colour until their update methods recolour them.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                highlightColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            highlightColor = accentColor;
        }
        // When the toolbar theme attribute does not resolve (id 0), the inactive colour stays
        // equal to the highlight.
        inactiveColor = highlightColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), highlightColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(highlightColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(highlightColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(highlightColor);
        }
    }

    /**
     * Dialog 2 is the track-info sheet and dialog 3 is the indeterminate progress shown while info
     * is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Inflated with no parent and kept in trackInfoView, because onPrepareDialog and
                // onSaveInstanceState look up its child views later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later onSaveInstanceState stops
                // recording the scroll offset.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and forgets the item.
                // removeDialog(3) drops the cached dialog, so the next showDialog(3) builds a new
                // one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fills a dialog each time it is shown. For dialog 2 it copies the trackInfo strings into the
     * inflated view. For dialog 3 it starts the background lookup whose callback later calls
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Nothing is filled unless showingTrackInfo is set, which showTrackInfo does just
                // before showDialog(2).
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // A null or empty title shows the track_has_no_title string instead of
                            // hiding the row.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleView.setText(trackInfoTitle);
                            }
                            else {
                                titleView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Artist, album, year, the listener-statistics text and description all
                        // follow one rule. Non-empty text shows the heading, divider and text
                        // view, while null or empty hides all three with GONE so no blank row
                        // remains.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the new description text
                                // has been laid out, when the ScrollView has content to scroll
                                // through.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                    break;
                }
                break;
            }
            // Starts the lookup for pendingTrackInfoItem. Live streams go through ResultCallback,
            // assets through AssetInfoTask, and other items through FileMetadataLoader; each task
            // is kept in trackInfoTask so it can be cancelled.
            case 3: {
                final AudioItem nextItem = pendingTrackInfoItem;
                if (nextItem != null) {
                    if (nextItem.type.isLiveStream()) {
                        // A stream URI equal to lastHtml skips the network lookup, and the dialog
                        // shows at once with an empty LoadResult.
                        if (isNewHtml(nextItem.uri)) {
                            pendingTrackInfoItem = nextItem;
                            ResultCallback.PlaylistListener callback = new Audio215675_TrackResolveListener(this, nextItem);
                            ResultCallback task = new ResultCallback(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{nextItem.uri});
                        }
                        else {
                            showTrackInfo(nextItem, LoadResult.empty());
                        }
                        break;
                    }
                    else {
                        pendingTrackInfoItem = nextItem;
                        TrackInfoCallback callback = new Audio215675_TrackInfoLoadedCallback(this, nextItem);
                        if (nextItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String url = nextItem.uri;
                                String folder = playlist.folder;
                                // Asset paths are relative to the playlist folder. For example
                                // folder "tracks" and URI "a.mp3" open "tracks/a.mp3", while a
                                // null or empty folder opens the URI as it is.
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(url)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio215675_TrackInfoFallback(this, nextItem));
                                }
                            }
                        }
                        else {
                            FileMetadataLoader task = new FileMetadataLoader(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{nextItem.uri});
                        }
                        break;
                    }
                }
                else {
                    // No pending item reaches this point, for example when dialog 3 is prepared
                    // without one, so a failure runnable is posted instead of starting a task.
                    if (handler != null) {
                        handler.post(new Audio215675_TrackInfoFailure(this));
                        break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * The share item is kept in the menu only when enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A start request recorded before
        // the menu existed is applied now that refreshItem is known.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (pendingRefreshStart) {
                this.startRefreshIndicator();
            }
        }
        else {
            // Clearing refreshItem turns later startRefreshIndicator calls into pending requests
            // instead of touching a removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so the radio marks follow changes made from the control bar.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        int itemId;
        MenuItem item;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks "off"; any other shuffle mode checks "on".
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                else {
                    itemId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions. Shuffle choices leave handled false, so the superclass also
     * receives them, and repeat choices need a playlist to count as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The share text prefers what the service reports: its now-playing text wrapped in
            // listening_to, followed by a space and the current item's URI when it is shareable.
            // Without a current service track, the playlist's current item is described instead.
            case R.id.share: {
                String subject = "";
                if (!(audioService == null || !audioService.hasCurrentTrack())) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (subject.length() > 0) {
                            subject = subject + " ";
                        }
                        subject = subject + audioItem.uri;
                    }
                }
                else if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    subject = describeTrack(audioItem);
                }
                // An empty subject falls back to listening_to filled with the default name from
                // ColorNames.
                String body = subject.length() == 0 ? getString(R.string.listening_to, ColorNames.getName(this, defaultNameId)) : subject;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", body);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Stop is delivered as a start intent carrying the service's own stop action,
                    // not as a method call on the bound instance.
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position and playback state are saved before the manager rebuilds the
                // playlist.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat entries count as handled only when a playlist exists; with none they fall
            // through to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.goto_current_track: {
                // This entry always shows the no_current_track message and changes nothing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Context menu entries carry the playlist index as the item id and the action as the group id
     * (see onCreateItemContextMenu). An id of -1 is left to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int index = item.getItemId();
        if (index == -1) {
            handled = super.onContextItemSelected(item);
        }
        else {
            switch (item.getGroupId()) {
                // Track info: the item becomes pendingTrackInfoItem and progress dialog 3 opens,
                // and its onPrepareDialog starts the lookup.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Groups 12 and 11 download a cacheable, non-live item, 12 with autoplay off and
                // 11 with autoplay on. A bound cache service is called directly; otherwise a
                // DOWNLOAD intent starts the service with the same URI and autoplay flag.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.telsafen.nehakakkar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telsafen.nehakakkar.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.telsafen.nehakakkar.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.telsafen.nehakakkar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telsafen.nehakakkar.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.telsafen.nehakakkar.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; without one this choice does nothing.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Deleting works with or without a binding; unbound, the DELETE intent starts the
                // cache service.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.telsafen.nehakakkar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telsafen.nehakakkar.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // When the item is the current track of the playlist the service is playing,
                // playback seeks to 0 and the cache priority is reset. Otherwise only the priority
                // is reset, which needs a bound cache service. Any change redraws the list.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPriority(playlist.getUri(index), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setPriority(playlist.getUri(index), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Stop and pause (groups 17 and 16) act only when the chosen row is the current
                // track of the playlist the service is playing.
                case 17: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 16: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                // Groups 15 and 14 both play the chosen row.
                case 15: {
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 14: {
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Groups 1 to 3 set the track as ringtone, notification or alarm sound. Without
                // the write-settings grant the user is first sent to the system settings screen,
                // and onActivityResult resumes the request.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForSound(1, index);
                        }
                        else {
                            requestWriteSettingsForSound(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForSound(2, index);
                        }
                        else {
                            requestWriteSettingsForSound(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForSound(3, index);
                        }
                        else {
                            requestWriteSettingsForSound(3, index);
                        }
                    }
                    break;
                }
                // Share a single row: the text comes from describeTrack, and a missing playlist or
                // item shows an error toast instead of starting a share.
                case 4: {
                    if (shareContextEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String subject = describeTrack(audioItem);
                                String body = subject.length() == 0 ? getString(R.string.listening_to, ColorNames.getName(this, defaultNameId)) : subject;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", body);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                default:
                    // Unknown groups return the superclass's answer straight away, skipping the
                    // handled = true below.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used in requestWriteSettingsForSound. On return, a granted
        // setting continues to the storage-permission step with the saved code and index, while a
        // refusal drops the pending request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStorageForSound(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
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

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds to the playback service only when it is neither bound nor being bound. Each receiver
     * is registered only while its field is null, and onStop unregisters and nulls them, so starts
     * and stops stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type read from PodcastPreferences is stored in playerType.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindingPending) {
            serviceBindingPending = true;
            Intent intent = new Intent("com.telsafen.nehakakkar.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.telsafen.nehakakkar.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsafen.nehakakkar.broadcast.STATE_CHANGED");
            filter.addAction("com.telsafen.nehakakkar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telsafen.nehakakkar.broadcast.POSITION_CHANGED");
            filter.addAction("com.telsafen.nehakakkar.broadcast.TRACK_CHANGED");
            filter.addAction("com.telsafen.nehakakkar.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsafen.nehakakkar.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telsafen.nehakakkar.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsafen.nehakakkar.Audio215675.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telsafen.nehakakkar.Audio215675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telsafen.nehakakkar.Audio215675.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telsafen.nehakakkar.Audio215675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telsafen.nehakakkar.Audio215675.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Redraws the seek bar at once; an already bound service makes it current, and otherwise
        // onServiceConnected redraws it again.
        refreshSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and playback state are written on every pause, so refreshPlaylistView can
        // scroll back to the same row.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs only for expandable playlists. The manager's stored status picks the next step:
     * EXPANDED expands again, SAVED reloads with a 24-hour maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus playlistStatus = Audio215675_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // The playlist is saved on stop unless the manager is already saving or expanding.
            if (!Audio215675_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBindingPending is set whenever bindService was called, so it decides whether
        // there is a binding to release.
        if (serviceBindingPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindingPending = false;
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
        // Dropping these cached views makes the next refreshSeekBar look them up again. A null
        // trackTitleView also makes it reset the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blinker is stopped and any running lookup cancelled, so no callback touches this
        // activity after it is destroyed.
        blinker.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is captured only while the info
     * dialog is showing and its ScrollView can be found.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", pendingRefreshStart);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Builds the share text for one item. The title comes first, then the non-empty album, artist
     * and year in parentheses joined by ", ", then a space and the URI when it is shareable. For
     * example title "Song", album "A", artist "B" and an empty year give "Song (A, B)". An item
     * without a title contributes only its URI, and the result is always wrapped in listening_to.
     */
    private String describeTrack(AudioItem audioItem) {
        StringBuilder result = new StringBuilder();
        boolean hasTitle = false;
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // Despite its name, hasTitle here means at least one of album, artist or year is
                // present, and it decides whether the parenthesised part is added.
                if (hasAlbum || hasArtist || hasYear) {
                    hasTitle = true;
                }
                result.append(title);
                if (hasTitle) {
                    result.append(" (");
                    if (hasAlbum) {
                        result.append(album);
                        if (hasArtist) {
                            result.append(", ").append(artist);
                        }
                        if (hasYear) {
                            result.append(", ").append(year);
                        }
                    }
                    else {
                        if (hasArtist) {
                            result.append(artist);
                            if (hasYear) {
                                result.append(", ").append(year);
                            }
                        }
                        else {
                            if (hasYear) {
                                result.append(year);
                            }
                        }
                    }
                    result.append(")");
                }
                if (audioItem.hasShareableUri()) {
                    String url = audioItem.uri;
                    if (result.length() > 0) {
                        result.append(" ");
                    }
                    result.append(url);
                }
            }
            else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    result.append(audioItem.uri);
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{result.toString()});
    }

    /**
     * Second step for setting a sound; requestCode 1, 2 or 3 picks ringtone, notification or
     * alarm. Without the storage permission, the same code is used as the permission request code,
     * so onRequestPermissionsResult can tell the sound type. With it, the sound is set at once and
     * the pending request is cleared.
     */
    private void requestStorageForSound(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog explains the request first. Negative,
            // other buttons or cancelling forget the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio215675.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1: {
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 mirror the sound types. An empty grantResults array counts as a denial.
     * The pending request is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean allowed;
        switch (requestCode) {
            case 1: {
                allowed = false;
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        allowed = true;
                    }
                }
                if (allowed) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                allowed = false;
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        allowed = true;
                    }
                }
                if (allowed) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                allowed = false;
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        allowed = true;
                    }
                }
                if (allowed) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the user for the system write-settings grant. OK opens the system screen for this
     * package with request code 50, while cancel or any other button forgets the pending request.
     */
    private void requestWriteSettingsForSound(final int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.telsafen.nehakakkar"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Before API 23 the grant did not exist, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Only a telephony manager reporting PHONE_TYPE_NONE returns false; a missing manager still
     * counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * One Toast is created lazily and reused, so each new message replaces the shown text instead
     * of queuing another toast. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise the request is remembered
     * until onCreateOptionsMenu can apply it.
     */
    private void startRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pendingRefreshStart = false;
        }
        else {
            pendingRefreshStart = true;
        }
    }

    /**
     * Always clears pendingRefreshStart, so a stop request also cancels a start that was waiting
     * for the menu.
     */
    private void stopRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        pendingRefreshStart = false;
    }

    /**
     * SHUFFLE keeps the current drawable and paints it with the highlight colour. SEQUENTIAL and
     * any other mode reset the shuffle drawable and paint it with the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS uses the normal repeat drawable
     * and ends with the highlight filter. OFF and any other mode show the plain drawable in the
     * inactive colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Reads the mode name from the same preferences file that setShuffleMode writes, defaulting to
     * SEQUENTIAL. Enum.valueOf throws IllegalArgumentException for a stored name that is not a
     * constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.telsafen.nehakakkar.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same pattern as getShuffleMode, with key REPEAT_MODE and default OFF, matching what
     * setRepeatMode stores.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.telsafen.nehakakkar.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Sets the mode on the activity's playlist and reshuffles it when shuffling. The service's
     * playlist is reshuffled only when it does not share its order with the activity's, so one
     * shuffled order is not shuffled twice. The choice is then committed to preferences and an
     * optional message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.sharesOrderWith(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.telsafen.nehakakkar.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call straight after returns the
                // new mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Tells the service first, then the local playlist, then stores the name under REPEAT_MODE for
     * getRepeatMode and onPrepareOptionsMenu.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.telsafen.nehakakkar.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The same click listener serves both buttons, and the callers tell OK from Cancel by the
     * which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing this activity's playlist; in every
     * other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showingPause = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            showingPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URI returns false, so no lookup is started for it.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * True only when a service is bound, a playlist exists and the service's playlist is the same
     * one as judged by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isMine;
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            isMine = true;
        }
        else {
            isMine = false;
        }
        return isMine;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's state name and current index, in this activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) {
                firstPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, the index is valid, the item is not a live
     * stream and, for ringtones, that the device has telephony. Then SetRingtoneService receives
     * the item, playlist folder and type. Each failed check shows its own toast.
     */
    private void setItemAsSound(int menuItemId, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(menuItemId)) {
                    audioItem = playlist.getItem(menuItemId);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.telsafen.nehakakkar.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.telsafen.nehakakkar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.telsafen.nehakakkar.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The manager reads the saved JSON file and compares it with maxAge in milliseconds. Its
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.telsafen.nehakakkar.Audio215675.PlaylistManager.action.LOAD", null, this, Audio215675_PlaylistManager.class);
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", "Audio215675_playlist.json");
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the manager a playlist shell with id, kind, modes and owner, but no tracks, through
     * its static slot. The track arrays go by resource id in the intent, and the manager saves the
     * result to the JSON file after expanding. The refresh indicator runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.telsafen.nehakakkar.Audio215675.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio215675_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio215675/playlist_692859_675887_215675";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio215675_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio215675_track_files);
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio215675_track_titles);
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio215675_track_descriptions);
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio215675_track_types);
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", "Audio215675_playlist.json");
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshIndicator();
    }

    /**
     * The manager takes the playlist from its static slot, so setCurrentPlaylist must happen
     * before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.telsafen.nehakakkar.Audio215675.PlaylistManager.action.SAVE", null, this, Audio215675_PlaylistManager.class);
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", "Audio215675_playlist.json");
        Audio215675_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    // Carries the service's current track position over to a freshly loaded playlist and hands it to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // When the service holds the activity's current playlist (as judged by
                // matches), no index is copied and only the player state is carried over. A
                // service playlist that is neither that one nor the same as newPlaylist makes the
                // method return early, so the service keeps its own playlist.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only when it points at the item the
                    // service is actually playing. Otherwise that item is looked up in
                    // newPlaylist, first as an item and then by URI. An index that stays invalid
                    // leaves newPlaylist's own current index unchanged.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the list rows show whether the track
                // plays or pauses.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service always ends up holding newPlaylist with start index 0, even when it had
            // no playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Negative positions, which a RecyclerView reports for rows that are gone, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id is the action and its item id is the row position, which
     * onContextItemSelected reads back. Here only info (6), ringtone (1), notification (2), alarm
     * (3) and share (4) are added, and ringtone also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                result = this.getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                result = this.getString(R.string.ringtone);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return result;
    }

    /**
     * Marks the row current and starts it through a PLAY intent carrying the index. Nothing is
     * sent when the adapter has no item at that position or no service is bound yet.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(position);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.telsafen.nehakakkar.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes refreshSeekBar take the new title from the
                // service.
                trackTitleView = null;
                // A play request without a binding also binds with the same intent, so the
                // connection callback redraws the controls.
                if (!serviceBound) {
                    serviceBindingPending = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshSeekBar();
                }
            }
        }
    }

    /**
     * Every title change also updates statusText, which is saved and compared against the no_track
     * string elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Both time setters look their view up lazily and do nothing when the layout has no such view.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Looks the seek bar up again on each call, since onStop clears it. The bar is enabled only
     * while the service plays this playlist, with its maximum set to the track's duration. The
     * once-a-second updater is started when playback is running.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, which
                    // happens after onStop or playTrackAt cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser separates drags from the programmatic setProgress calls, so
                        // only a drag seeks. Dragging while another playlist plays just moves the
                        // time label.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Handles the control-bar buttons. Previous and next move the local playlist's cursor when the
     * service is not playing this playlist, and otherwise send rewind or skip to the service.
     * Shuffle toggles, and repeat cycles through its three modes.
     */
    @Override
    public void onClick(View view) {
        boolean refresh = false;
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // The track index is the playlist's current index, or 0 when there is no
                        // playlist.
                        intent.putExtra("com.telsafen.nehakakkar.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.telsafen.nehakakkar.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        break;
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        break;
                    }
                    break;
                }
                case R.id.prev: {
                    // Without this playlist playing, previous only moves the cursor and redraws
                    // the list, so nothing starts to play.
                    if (!isPlayingThisPlaylist()) {
                        if (playlist != null) {
                            playlist.previous();
                            refresh = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Intent intent = new Intent(audioService.getRewindAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (!isPlayingThisPlaylist()) {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            refresh = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new
                // mode.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
                default: {
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist later. It then scrolls to
     * the row saved by savePlaybackState, and carries out a deferred start.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio215675));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (startPlaybackPending && playlist != null && audioService != null) {
                boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Because && binds tighter than ||, track 0 starts when the service is stopped, or
                // when it is paused on a different playlist. A service paused on this playlist is
                // left alone.
                if (audioService.isStopped() || audioService.isPaused() && !alreadyPlaying) {
                    playTrackAt(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Gets lookup results onto the handler's thread. It closes the progress dialog, rebuilds every
     * trackInfo field and opens dialog 2 scrolled to the top. The task and pending item are
     * cleared first, so cancel and save paths stop seeing a running lookup.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // An empty or null result leaves only the item's title and description; the
                    // listener-statistics text becomes empty, which hides its rows.
                    if (result != null && result != LoadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // A found song title goes under the item title after a blank line, for
                            // example "Radio", empty line, "Tune".
                            trackInfoTitle = audioItem.title + newline + newline + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        String status;
                        // A non-zero status is reported as online.
                        if (result.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        }
                        else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        // Status, current and unique listeners, peak, maximum and bitrate are
                        // joined with the platform line separator into one block.
                        trackInfoShoutcast = status + newline + getString(R.string.metadata_current_listeners, new Object[]{result.currentListeners, result.uniqueListeners}) + newline + getString(R.string.metadata_peak_listeners, new Object[]{result.peakListeners}) + newline + getString(R.string.metadata_max_listeners, new Object[]{result.maxListeners}) + newline + getString(R.string.metadata_bitrate, new Object[]{result.bitrate});
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Forgets the finished lookup and its item, once the progress dialog is closed.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Starts the next track info dialog scrolled to the top.
     */
    void clearTrackInfoState() {
        trackInfoScrollY = 0;
    }

    /**
     * Turns missing track info fields into empty text before the dialog shows them.
     */
    void refreshTrackInfo() {
        trackInfoTitle = trackInfoTitle != null ? trackInfoTitle : "";
        trackInfoArtist = trackInfoArtist != null ? trackInfoArtist : "";
        trackInfoAlbum = trackInfoAlbum != null ? trackInfoAlbum : "";
        trackInfoYear = trackInfoYear != null ? trackInfoYear : "";
        trackInfoShoutcast = trackInfoShoutcast != null ? trackInfoShoutcast : "";
        trackInfoDescription = trackInfoDescription != null ? trackInfoDescription : "";
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if (!"com.telsafen.nehakakkar.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.telsafen.nehakakkar.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's playlist,
     * NOT_LOADED falls back to expanding, and an ERROR with status ERROR_EXPANDING stops the
     * refresh indicator. SAVED changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean restart = true;
            String action = intent.getAction();
            if ("com.telsafen.nehakakkar.Audio215675.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // restart stays true only when a service is bound and holds either no playlist or
                // this same playlist; then the service is handed the new instance below.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    restart = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio215675_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the modes from preferences, so a file saved under
                    // other modes does not override the user's choice.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved again right away, through the static slot the
                    // manager reads.
                    savePlaylist();
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshSeekBar();
                    // A service paused on this playlist makes the time label blink, as it would
                    // after a Paused broadcast.
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.telsafen.nehakakkar.Audio215675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.telsafen.nehakakkar.Audio215675.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    restart = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio215675_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    // Unlike LOADED, no save is started here, because expandPlaylist already told
                    // the manager to save after expanding.
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshIndicator();
            }
            else {
                if (!"com.telsafen.nehakakkar.Audio215675.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    if ("com.telsafen.nehakakkar.Audio215675.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String statusString = intent.getStringExtra("com.telsafen.nehakakkar.PlaylistManager.extra.STATUS");
                        if (statusString != null) {
                            // The status extra holds a PlaylistStatus constant name; only
                            // ERROR_EXPANDING has an effect.
                            PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                            switch (status) {
                                case ERROR_EXPANDING: {
                                    stopRefreshIndicator();
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
        }
    }

    /**
     * Reacts to playback broadcasts only while the service plays this activity's playlist, so
     * another screen's playback leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.telsafen.nehakakkar.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.telsafen.nehakakkar.extra.STATE");
                    intent.getIntExtra("com.telsafen.nehakakkar.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the title and the pause button, stops blinking and
                        // resets the time to 0:00 before the track starts.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            // refreshSeekBar sets the new maximum and starts the once-a-second
                            // updater.
                            refreshSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                        // Stopped resets the bar and time and clears the title, unless the title
                        // already shows the no_track text.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Every state change redraws the rows so their per-track state indicators
                    // match the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    if ("com.telsafen.nehakakkar.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            // A missing seek position extra is read as 0.
                            int position = intent.getIntExtra("com.telsafen.nehakakkar.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormat.format(position));
                        }
                    }
                    else {
                        if ("com.telsafen.nehakakkar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            // This local shadows the field, which is read below as
                            // Audio215675.this.statusText. An empty text becomes no_track. While
                            // stopped, a new text blanks a title that is not already the no_track
                            // placeholder.
                            String statusText = intent.getStringExtra("com.telsafen.nehakakkar.extra.NOW_PLAYING_TEXT");
                            if (statusText == null || statusText.length() == 0) {
                                statusText = getString(R.string.no_track);
                            }
                            else {
                                if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && Audio215675.this.statusText != null && !Audio215675.this.statusText.equals(getString(R.string.no_track))) {
                                    statusText = "";
                                }
                            }
                            setTrackTitle(statusText);
                        }
                        else {
                            if ("com.telsafen.nehakakkar.broadcast.TRACK_CHANGED".equals(action)) {
                            }
                            else {
                                if ("com.telsafen.nehakakkar.broadcast.ERROR".equals(action)) {
                                    // Errors are shown in the title bar rather than in a toast.
                                    String errorMessage = intent.getStringExtra("com.telsafen.nehakakkar.extra.ERROR_MESSAGE");
                                    if (errorMessage != null) {
                                        setTrackTitle(errorMessage);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with files on disk and with playback in the background. Without a
     * bound playback service, only the downloaded flags are checked. It returns whether any entry
     * changed, and onPostExecute then redraws the list. The loops stop early once the task is
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, services and list the task reads; every step dereferences
         * it, so it must be set before execute.
         */
        Audio215675 activity;

        @Override
        protected final Object doInBackground(Object[] arg0) {
            boolean undisplayedChange;
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean isMetered = ConnectivityUtils.isStorageReady();
                final boolean isWifi = ConnectivityUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isPlaylistPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        // When the service plays another playlist, AudioItem.empty() is compared
                        // with each row as the current item.
                        currentItem = AudioItem.empty();
                    }
                    int order = activity.playlist.size();
                    undisplayedChange = false;
                    for (int i = 0; i < order && !isCancelled(); ++i) {
                        // Each row works on a copy of the change flag that is merged back at the
                        // end of the iteration.
                        boolean undisplayedChange2 = undisplayedChange;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(url)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A downloaded entry is marked not downloaded when
                                // ConnectivityUtils.isStorageReady() returned false, the URL is
                                // null or empty, or the cached file no longer exists.
                                if (cacheItem.downloaded && (!isMetered || activity.cacheService == null || url == null || url.length() <= 0 || !new File(activity.cacheService.getPath(url)).exists())) {
                                    activity.cacheService.setDownloaded(url, false);
                                    undisplayedChange2 = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only while
                                // ConnectivityUtils.isDownloadAllowed() is true, and only for
                                // cacheable, non-live items.
                                if (isWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !isCurrentItem)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    undisplayedChange2 = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while it plays, depending on isStreaming(), and PAUSED while it is
                            // paused.
                            if (isPlaylistPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        undisplayedChange2 = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        undisplayedChange2 = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    undisplayedChange2 = true;
                                }
                            }
                        }
                        undisplayedChange = undisplayedChange2;
                    }
                }
                else {
                    final int order2 = activity.playlist.size();
                    undisplayedChange = false;
                    for (int j = 0; j < order2 && !isCancelled(); ++j) {
                        final AudioItem item2 = activity.playlist.getItem(j);
                        if (item2 != null) {
                            final String url2 = item2.uri;
                            if (activity.cacheService.contains(url2) && activity.cacheService.getItem(url2).downloaded
                                    && (!isMetered || activity.cacheService == null || url2 == null || url2.length() <= 0 || !new File(activity.cacheService.getPath(url2)).exists())) {
                                activity.cacheService.setDownloaded(url2, false);
                                undisplayedChange = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                undisplayedChange = false;
            }
            // Boxed so onPostExecute can cast the Object result back to Boolean.
            return new Boolean(undisplayedChange);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
