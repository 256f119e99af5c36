/*
 * Shows a single audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, and sends every playback command to a bound AudioService. The playlist is
 * either built at once from four resource arrays or, when Playlist.isExpandable says so, loaded or
 * expanded by Audio215677_PlaylistManager. Those results come back as broadcasts to
 * PlaylistManagerReceiver, which replaces the playlist field. The activity and the service can
 * share one Playlist instance, so most actions check isPlayingCurrentPlaylist before sending a
 * command intent. Binding and the three receivers are set up in onStart and torn down in onStop,
 * and shuffle and repeat modes persist in shared preferences between runs.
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
 * Acts as the click listener for the music control buttons and as the row click and row context
 * menu listener that PlaylistAdapter calls. Playback itself is driven only through intents and
 * calls to the bound AudioService.
 */
public class Audio215677 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    //---------------------------------------------------------
    // Static members.
    //---------------------------------------------------------

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and a fixed theme key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's view of the playlist. It stays null until it is built in onCreate or arrives
     * from the playlist manager. It may later be swapped for the service's own instance in
     * onServiceConnected, or for a freshly loaded or expanded list in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Holds the refresh action only while the options menu keeps it, which is when
     * needRefreshAction is true. While it is null, showRefreshMenu records the request in
     * showRefreshProgress, and onCreateOptionsMenu replays it.
     */
    private MenuItem refreshMenuItem;
    // Set when the refresh progress should be shown as soon as the refresh action is available.
    private boolean showRefreshProgress;
    // Whether the options menu keeps the refresh action.
    private boolean needRefreshAction;
    // Start playing the first track once the service and the playlist are ready.
    private boolean startPlaybackPending;
    //---------------------------------------------------------
    // Various member variables.
    //---------------------------------------------------------
    private boolean serviceBound;
    /**
     * Taken from the binder when the connection is made. onServiceDisconnected only clears
     * serviceBound and leaves this reference set; onDestroy drops it. Nearly every method
     * null-checks it, because commands can arrive before binding completes.
     */
    private AudioService audioService;
    //---------------------------------------------------------
    // A BlinkTimer to animate the current time display.
    //---------------------------------------------------------
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Toggle the visibility of the current time.
            if (currentTimeView != null) {
                // Shows the time view when blinkOn is true and hides it otherwise, then flips the
                // flag. Starting from false, the first tick hides the time, the second shows it,
                // and so on. Callers that stop the blinker force the view visible, because it may
                // have been left hidden.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    //---------------------------------------------------------
    // Other members.
    //---------------------------------------------------------
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private CacheManager cacheManager;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * These fields hold the text of track info dialog 2. showTrackInfo fills them, onPrepareDialog
     * reads them, and onSaveInstanceState carries them across recreation so the dialog can be
     * refilled after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched for progress dialog 3. Context menu group 6 sets it,
     * and showTrackInfo or a cancelled dialog clears it. It is saved as "GettingTrackInfo" so a
     * recreated activity can reload without an age limit and restart the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * The background metadata lookup that is running, if any. The progress dialog's cancel
     * listener and onDestroy cancel it. showTrackInfo clears it first so a finished lookup is not
     * cancelled again.
     */
    InfoTask trackInfoTask;
    /**
     * The URI that isNewHtml compares against: a live stream whose URI equals it skips the lookup
     * and shows empty stream info at once. It is volatile so a write on one thread is seen by the
     * others, and it persists under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track types allow expansion. In that case the list comes from the
     * playlist manager instead of being built in place, is saved in onStop, and is reloaded or
     * expanded again in onRestart.
     */
    private boolean playlistExpandable;
    private boolean startPlaybackPendingUnused;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel. It gates filling dialog 2
     * and saving its scroll position. If it is still true on recreation, the playlist reload runs
     * without an age limit.
     */
    boolean showingTrackInfo;
    private boolean configurationChanging;
    /**
     * Set whenever bindService is called, from onStart or from playTrackAt, so a second bind is
     * not requested while the first is pending. onStop unbinds only when it is set, then clears
     * it.
     */
    private boolean bindRequested;
    /**
     * These option flags decide which long-press entries are offered and whether their actions
     * run. The ringtone entry also needs telephony, and showShareMenuItem keeps or removes the
     * toolbar share action.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;
    private PlayerType playerMode = PlayerType.STREAM;
    int defaultNameId = -1;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and playlist position kept while a
     * permission request is pending; -1 in both means nothing is pending. They are cleared after
     * every permission result and whenever the user declines.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * One toast reused by showToast, so a quick run of mode changes replaces the message on screen
     * rather than queuing several toasts.
     */
    private Toast toast = null;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    //---------------------------------------------------------
    // Receivers for various broadcasts.
    //---------------------------------------------------------
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Keep track of blinking state.
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so posted work runs on that thread. showTrackInfo
     * relies on it to run dialog changes after the metadata callback returns.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Receives the bound AudioService, syncs the playlist with it and refreshes the controls. The
     * bind itself is requested in onStart or playTrackAt.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Implement ServiceConnection.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes through the reference that the binder carries, not through a
            // method on the binder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Update the playback status.
            updateSeekBar();
            // If the service was already paused when we bind, the current time starts blinking
            // right away, matching what the Paused broadcast would do.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }
            // Share the playlist between this activity and the service.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // If the service has no tracks, it takes our list, positioned at start index 0 and
                // without autoplay. If it already holds a list that isSamePlaylist reports as
                // ours, we adopt its instance instead, so the list and the service see the same
                // current index and state, and the adapter is pointed at it. Any other list in the
                // service is left alone.
                if (serviceList == null || serviceList.size() == 0) {
                    // The service doesn't have a playlist but we do so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // The service is using our playlist, so use its instance.
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Update the list of tracks.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A deferred start plays position 0 once both the service and the playlist exist,
                // then clears the flag so it runs only once.
                if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }

            // The indicators are redrawn from the saved modes now that the service can be
            // consulted. Coming after the playlist sync, they reflect the final list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Implement ServiceConnection.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Implement ServiceConnection.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Load the cache file.
            audioCacheService.loadCache("Audio215677_cache.dat");
        }

        // Implement ServiceConnection.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheManager = null;
        }
    };
    // Updates the seekbar and current time once a second while playing.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Runs on the seek bar's message queue. Each run reads the position from the service
            // and posts itself again one second later, but only while the service is playing.
            // Pausing or stopping ends the chain, and updateSeekBar starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position is known, so the label reads
                    // "0:00" rather than a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the saved mode under "REPEAT_MODE" from the same preference file setRepeatMode writes,
     * with OFF as the default. Enum.valueOf throws IllegalArgumentException for a string that
     * names no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs;
        Playlist.RepeatMode mode = null;
        prefs = getSharedPreferences("com.telsafen.nehakakkar.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        // valueOf never returns null, so this fallback (playlist, then service, then OFF) is
        // reached only when getSharedPreferences returned null.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode, using the "PLAYLIST_MODE" key with SEQUENTIAL as the default.
     * Its fallback likewise runs only when no preferences object was returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs;
        Playlist.ShuffleMode mode = null;

        prefs = getSharedPreferences("com.telsafen.nehakakkar.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    // Returns true if the given page differs from the last one that gave no usable metadata.
    private boolean isNewHtml(String html) {
        // A null input counts as not new. Otherwise the input is new unless it equals lastBadHtml
        // exactly, including when lastBadHtml is null.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a GSM phone, so only a reported PHONE_TYPE_NONE
        // counts as having no telephony. This result gates the ringtone menu entry and the
        // ringtone path in setAsSound.
        int phoneType = (telephonyManager != null) ? telephonyManager.getPhoneType() : TelephonyManager.PHONE_TYPE_GSM;
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view to show progress. If the menu does not exist yet, it only
     * sets showRefreshProgress, which onCreateOptionsMenu checks so it can call back in once the
     * item is found.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showRefreshProgress = false;
        } else {
            showRefreshProgress = true;
        }
    }

    /**
     * Collapses the action view if it exists, and always clears the deferred request so a later
     * menu creation does not show stale progress.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showRefreshProgress = false;
    }

    /**
     * True only with a cache service, a non-empty URI, and a file present at the path the cache
     * service maps that URI to. The sync task uses it to clear stale downloaded flags.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    private void updateSeekBar() {
        // Looked up again on every call because onStop sets the field to null. That makes this
        // method the place where the bar and its listener are reattached after a restart.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only when the service is playing our playlist. Otherwise it is
            // disabled and its listener, title and buttons are left as they were.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // Enable the seekbar.
                seekBar.setEnabled(true);

                // With a current track, the bar's maximum is the service duration in the service's
                // units, and both time labels come from TimeFormat. Without one, only the progress
                // is reset to 0.
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Update the track title if we don't have it yet.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    // Set the current position.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Set the max position.
                    int duration = audioService.getDuration();
                    // As with the position, -1 means unknown, so the total label shows "0:00".
                    if (duration != -1)
                        setTotalTimeText(TimeFormat.format(duration));
                    else
                        setTotalTimeText("0:00");
                    if (audioService.isPlaying()) {
                        // Keep updating while the player is playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    // Reset the progress.
                    seekBar.setProgress(0);
                }

                // Seek when the user changes the progress.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user reach the service. Programmatic setProgress
                        // calls, such as those from progressRunnable and the broadcast receiver,
                        // pass fromUser as false, so they never trigger a seek back.
                        if (fromUser && audioService != null) {
                            // Only seek if we're playing the current playlist.
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            // Update the current time label.
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // Show the play/pause button as appropriate.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable the seekbar.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * A color of -1 means the active color comes from the toolbar theme's text color. If that
     * theme attribute does not resolve, the previous activeColor is kept. The inactive color
     * starts as the active one and becomes the theme's secondary text color when the theme
     * resolves.
     */
    private void applyThemeColors(final int color) {
        // Determine active and inactive colors.
        if (color == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else
            activeColor = color;
        inactiveColor = activeColor;

        // Transport buttons and time labels get the active color. Shuffle and repeat start with
        // the inactive one, and updateShuffleIndicator and updateRepeatIndicator recolor them by
        // mode.
        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, attr), activeColor);
        }
        ImageView button;

        button = (ImageView) findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView text;

        text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(activeColor);
        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(activeColor);
        button = (ImageView) findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(activeColor);
    }

    /**
     * Asks the playlist manager to write the current list to the JSON file named in the intent.
     */
    private void savePlaylist() {
        // Save the playlist.
        Intent intent = new Intent("com.telsafen.nehakakkar.Audio215677.PlaylistManager.action.SAVE", null, this, Audio215677_PlaylistManager.class);
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", "Audio215677_playlist.json");
        // The list is handed over through the manager's static setter rather than through the
        // intent extras. The setter has to be called before startService, so the manager's state
        // is set before the intent is started.
        Audio215677_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves the selected list's current index to the track the service is on and copies the
     * service's playback state, then installs the selected list in the service. When the service
     * has no list, the selected one is installed without alignment.
     */
    private void applyPlaylistSelection(Playlist selectedPlaylist) {
        if (audioService != null && selectedPlaylist != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.ensureInitialized();

                // Check if the service is playing our current playlist.
                if (!currentList.matches(playlist)) {
                    // Leave the service alone if it's playing a different playlist.
                    if (!currentList.isSamePlaylist(selectedPlaylist)) {
                        // The service's list matches neither our current list nor the selected
                        // one, so the service keeps its own list and nothing is installed.
                        return;
                    }
                    // Select the item the service is on in the selected playlist, if it exists.
                    int index = currentList.getCurrentIndex();
                    // Alignment happens when the service list's own index is -1 or points at a
                    // different item than the service reports as current. The item is then
                    // searched in the selected list, first as the same item and then by URI alone.
                    // For example, if the service is on a track found at position 7 of the
                    // selected list, index becomes 7.
                    if (index == -1 || !AudioItem.areSame(currentList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = selectedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // We couldn't find the same track so try to find one with the same URI.
                                index = selectedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else
                            index = -1;
                    }
                    // An index that was not found (-1) or falls outside the selected list leaves
                    // that list's current index unchanged.
                    if (selectedPlaylist.isValidIndex(index)) {
                        selectedPlaylist.setCurrentIndex(index);
                    }
                }
                // Preserve the playback state.
                selectedPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service list matches ours. The list is installed with start
            // index 0, but autoplay is not changed here.
            audioService.setPlaylist(selectedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The manager reads the file name and the maximum age from the extras. Callers pass 0 while
     * track info is shown or being fetched, and otherwise 86400000, which is one day in the
     * milliseconds the extra name states.
     */
    private void loadPlaylist(long expiration) {
        Intent intent = new Intent("com.telsafen.nehakakkar.Audio215677.PlaylistManager.action.LOAD", null, this, Audio215677_PlaylistManager.class);

        // Set the filename to load.
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", "Audio215677_playlist.json");

        // Set the maximum age of the list.
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);

        startService(intent);
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            // Play the track.
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Selects the position in our playlist first. It then uses the adapter's item at that position
     * as proof that the position exists before commanding the service. Without an item or a
     * service, only the selection changes.
     */
    private void playTrackAt(int position) {
        // Update the current track.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // Get the audio item from the adapter to verify.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        // The service gets our list, start index 0 and autoplay off. The play intent then names
        // the track, either starting the service or switching tracks in a running one.
        if (item != null && audioService != null) {
            // Give the service our playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // Start the service, or change tracks if it's already running.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.telsafen.nehakakkar.extra.TRACK_INDEX", position);
            startService(intent);

            // Re-get the track title view on the next update.
            trackTitleView = null;
            // If we're not bound, bind to the service.
            if (!serviceBound) {
                // The same intent is reused for the bind. Setting bindRequested here keeps onStart
                // from binding a second time and lets onStop unbind.
                bindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Each entry uses the playlist position as its item id and the action as its group id: 6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes these.
        // The info entry appears only when the item exists. The ringtone entry also needs
        // telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Set the header title to the item's title.
                menu.setHeaderTitle(item.title);

                // Add the item info option.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // Set the header title to a default value.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Add the various menu items for the long-press context menu.
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmOption)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareOption)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id picks the action and the item id is the playlist position. Groups 11 to 19
        // are handled as well, although onCreateItemContextMenu adds none of them.
        int itemId = item.getItemId();
        boolean handled;
        // For the entries built in onCreateItemContextMenu, the item id is the playlist position and the
        // group id picks the action. An id of -1 carries no position and is passed to the base
        // class.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Set as ringtone.
                case 1:
                    if (showRingtoneOption) {
                        // Groups 1 to 3 share one path. If the system settings can be written now,
                        // the storage-permission step runs. Otherwise the request is parked in
                        // pendingType and pendingIndex while the user visits the settings screen,
                        // and onActivityResult resumes it.
                        if (canWriteSettings())
                            setSoundWithPermission(1, itemId);
                        else
                            requestWriteSettings(1, itemId);
                    }
                    break;

                // Set as notification sound.
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings())
                            setSoundWithPermission(2, itemId);
                        else
                            requestWriteSettings(2, itemId);
                    }
                    break;

                // Set as alarm sound.
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings())
                            setSoundWithPermission(3, itemId);
                        else
                            requestWriteSettings(3, itemId);
                    }
                    break;

                // Share the track.
                case 4:
                    if (showShareOption) {
                        Intent intent;
                        // Sharing sends plain text built by describeItem, or the default-name text
                        // when that comes back empty. A missing playlist or item shows a toast and
                        // starts nothing.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, ColorNames.getName(this, defaultNameId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Show the track info.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Download and play.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Downloads only cacheable, non-live items. With the cache service bound
                        // the call is direct. Otherwise a DOWNLOAD intent with AUTOPLAY true
                        // starts the cache service to do it.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.telsafen.nehakakkar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telsafen.nehakakkar.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.telsafen.nehakakkar.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Download only.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, false);
                                // Leaving the switch here skips the intent fallback below, so the
                                // download is requested only once.
                                break;
                            }
                            Intent intent = new Intent("com.telsafen.nehakakkar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telsafen.nehakakkar.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.telsafen.nehakakkar.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                // Cancel the download.
                case 13:
                    // Cancelling needs the bound cache service. Unlike download and delete, there
                    // is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                // Play the track.
                case 14:
                    // Groups 14 and 15 both simply play the row.
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause the track.
                case 16:
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing. The command is sent as an intent to the running service.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Stop the track.
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Rewind the track.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // For the current track the service seeks to 0 and the cache priority
                        // resets to 0. For any other row only the priority resets, which needs the
                        // cache service. The list is redrawn only when one of these happened.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setPriority(playlist.getUri(itemId), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPriority(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Delete the cached file.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                // The direct delete succeeded, so this exits the switch and skips
                                // the DELETE intent meant for when the cache service is not bound.
                                break;
                            }
                            Intent intent = new Intent("com.telsafen.nehakakkar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telsafen.nehakakkar.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every numbered group reports the event handled, even when a guard above skipped the
            // action. Only unknown groups and the -1 item id go to the base class.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, appends the URI
     * when hasShareableUri allows, and wraps the result in the listening_to string. Example: title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". With an empty or null
     * title, the URI or an empty string is used.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            if (item.title != null) {
                if (item.title.length() > 0) {
                    String artist = item.artist;
                    String album = item.album;
                    String year = item.year;
                    boolean hasArtist = artist != null && artist.length() > 0;
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasYear = year != null && year.length() > 0;

                    desc = item.title;
                    // The bracket opens with the first non-empty part among artist, album and
                    // year. first stays true only if none was added, which cannot happen inside
                    // this branch, so the closing bracket is always added here.
                    if (hasArtist || hasAlbum || hasYear) {
                        boolean first = true;
                        if (hasArtist) {
                            desc += " (" + artist;
                            first = false;
                            if (hasAlbum)
                                desc += ", " + album;
                            if (hasYear)
                                desc += ", " + year;
                        } else if (hasAlbum) {
                            desc += " (" + album;
                            first = false;
                            if (hasYear)
                                desc += ", " + year;
                        } else if (hasYear) {
                            desc += " (" + year;
                            first = false;
                        }
                        if (!first)
                            desc += ")";
                    }
                    // A space separates the URI from a non-empty description.
                    if (item.hasShareableUri()) {
                        if (desc.length() > 0)
                            desc += " ";
                        desc += item.uri;
                    }
                } else {
                    // No track title, default to URI.
                    if (item.uri != null && item.uri.length() > 0)
                        desc = item.uri;
                    else
                        desc = "";
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // No track title, default to URI.
                desc = item.uri;
            } else
                desc = "";
        }
        return getString(R.string.listening_to, desc);
    }

    private void setSoundWithPermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;

        // The parked type doubles as the permission request code (1, 2 or 3), which is how
        // onRequestPermissionsResult knows which sound to set.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request the permission to write external storage.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Give the user the reason why we need the permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK requests the permission. showConfirmDialog routes
                                        // both buttons to this listener, so Cancel and any other
                                        // button reach the branch that clears the pending request.
                                        ActivityCompat.requestPermissions(Audio215677.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            } else {
                // Request the permission directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Set the sound.
            switch (type) {
                // Permission is already granted, so the sound is set at once, reading the index
                // just parked in pendingIndex, and the pending request is then cleared.
                case 1:
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and for ringtones a phone present. Each failure shows its own toast. Only when every
     * check passes does SetRingtoneService receive the item, the playlist folder and the ringtone
     * type.
     */
    private void setAsSound(int index, int ringtoneType) {
        // The sound is saved to external storage, so it has to be mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Get the playlist item.
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams can't be used as sounds.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Inform the user if the device has no phone.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        //---------------------------------------------------------
                        // Set the track as the selected system sound.
                        //---------------------------------------------------------
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.telsafen.nehakakkar.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.telsafen.nehakakkar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.telsafen.nehakakkar.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts. Any other value throws,
     * but every caller passes one of the three.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Looks the view up lazily and caches it, and quietly does nothing when the layout lacks it.
     * The same pattern is used for the total time and the title.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so onSaveInstanceState can keep it
        // and onCreate can restore the title.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands our list to the service with start index 0 and names our current index,
            // or 0 when there is no playlist. Pause and stop only send their action intents. Every
            // branch needs the bound service.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.telsafen.nehakakkar.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.telsafen.nehakakkar.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays our list, previous and next go to the service as rewind
                // and skip. Otherwise only our playlist's selection moves and the rows are
                // redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, using the saved mode as the current one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to our list, reshuffling it when the mode is SHUFFLE. It then does the same
     * for the service's list, redraws the indicator, and saves the mode under the key
     * getShuffleMode reads.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        // Apply this mode to our playlist.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Also apply it to the service's playlist.
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled separately only when we have no playlist or
                // sharesOrderWith reports that it does not share our order.
                if (playlist == null || !serviceList.sharesOrderWith(playlist))
                    serviceList.shuffle();
            }
        }

        // Update the indicator.
        updateShuffleIndicator(mode);

        // Make sure we save this value so we restore it between runs.
        SharedPreferences prefs = getSharedPreferences("com.telsafen.nehakakkar.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the saved mode is on disk before the toast
                // appears. Callers from the options menu pass null text and get no toast.
                edit.commit();
            }
        }
        // Show an appropriate toast.
        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * The service receives the mode directly. Our playlist, the indicator and the saved
     * "REPEAT_MODE" value are updated the same way as for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        // Apply this mode to the service.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        // Apply this mode to our playlist.
        if (playlist != null)
            playlist.repeatMode = mode;

        // Update the indicator.
        updateRepeatIndicator(mode);

        // Make sure we save this value so we restore it between runs.
        SharedPreferences prefs = getSharedPreferences("com.telsafen.nehakakkar.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        // Show an appropriate toast.
        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * True only with a bound service, a playlist, and isSamePlaylist confirming the service's list
     * is ours. It gates seeking, the previous and next commands, and every AudioServiceReceiver
     * update.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // The pause button shows only when the service is playing our list. This method always
        // leaves exactly one of play and pause visible.
        showPause = showPause && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL and unknown modes get the default icon with the inactive tint. SHUFFLE keeps the
     * current drawable and only switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //---------------------------------------------------------
    // Function: showToast
    // Shows the text in a single reused toast.
    //
    // Parameters:
    // text -- text to show
    //
    // Returns: void
    //---------------------------------------------------------
    private void showToast(String text) {
        // Empty or null text shows nothing. The toast is created once and then only has its text
        // replaced.
        if (text != null && text.length() > 0) {
            // Reuse one toast so messages don't stack up.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // OK and Cancel share one listener that tells them apart by the button constant.
        // Dismissing the dialog without a button goes to the cancel listener.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Called from the metadata task callbacks and the asset path. The work is posted to the
     * handler, so the progress dialog 3 is removed and the track info dialog 2 is shown after the
     * callback returns. A null or empty LoadResult leaves only the title and the description.
     */
    void showTrackInfo(final AudioItem item, final LoadResult streamInfo) {
        // Clear the task so it isn't cancelled when the progress dialog goes away.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // LoadResult.empty() is compared by identity. Only a real result adds stream
                    // details. Example: item title "Station" with song title "Live Set" gives
                    // "Station", a blank line, then "Live Set". A nonzero status reads as online.
                    if (streamInfo != null && streamInfo != LoadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Display the stream metadata.
                        if (streamInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline + streamInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        trackInfoShoutcast =
                                ((streamInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                        getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared, so values from an earlier dialog
                    // never show for this track. The description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the finished lookup, so closing the progress dialog does not cancel it.
     */
    void dismissTrackInfoProgress() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Starts the track info dialog at its top. The fields it shows are left as they are.
     */
    void resetTrackInfoState() {
        trackInfoScrollY = 0;
    }

    /**
     * Turns missing track info values into empty text before the dialog shows them.
     */
    void refreshTrackInfoViews() {
        trackInfoTitle = trackInfoTitle != null ? trackInfoTitle : "";
        trackInfoArtist = trackInfoArtist != null ? trackInfoArtist : "";
        trackInfoAlbum = trackInfoAlbum != null ? trackInfoAlbum : "";
        trackInfoYear = trackInfoYear != null ? trackInfoYear : "";
        trackInfoShoutcast = trackInfoShoutcast != null ? trackInfoShoutcast : "";
        trackInfoDescription = trackInfoDescription != null ? trackInfoDescription : "";
    }

    /**
     * Starts an expansion of the tracks in the resource arrays. The manager later broadcasts
     * PLAYLIST_EXPANDED, and PlaylistManagerReceiver swaps the result in.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.telsafen.nehakakkar.Audio215677.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio215677_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio215677/playlist_692859_675887_215677";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Hand the empty playlist to the manager to expand.
        Audio215677_PlaylistManager.setPlaylist(builder.build());
        // The empty list set above carries the id, kind, modes and owner class. The four resource
        // array ids and the file name travel as extras, and the manager is told to save once it
        // has expanded.
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio215677_track_files);
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio215677_track_titles);
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio215677_track_descriptions);
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio215677_track_types);
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", "Audio215677_playlist.json");
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the progress indicator in the toolbar menu.
        showRefreshMenu();
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created on the first call only. Later calls just swap in the current
            // playlist, which keeps the RecyclerView's adapter instance stable.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio215677);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // Restore the list position if we have one.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // The scroll position is read from this activity's private preferences under
                // "listIndex", as written by saveListState. This is a different file from the one
                // that stores the shuffle and repeat modes.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            // Start playback if it's pending.
            if (startPlaybackPending && playlist != null && audioService != null) {
                // A pending start plays position 0 only when the service is stopped, or paused on
                // another list. The flag is cleared either way.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Only start playback if the service is stopped, or paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrackAt(0);
                startPlaybackPending = false;
            }
        }
    }

    private void saveListState() {
        // Save the current list position and playback state.
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when none is fully visible. The
            // playlist's playback state and current index are saved alongside it.
            int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisible == RecyclerView.NO_POSITION)
                firstCompletelyVisible = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisible);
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
     * Before API 23 there is no per-app write-settings permission, so this is always true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    private void requestWriteSettings(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;

        // Give the user the reason why we need the permission.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system write-settings screen for this package with
                                // request code 50. onActivityResult checks that code before
                                // resuming the parked request.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.telsafen.nehakakkar"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    //---------------------------------------------------------
    // Function: onOptionsItemSelected
    // Called if one of the options menu items is selected.
    //
    // Parameters:
    // item -- selected MenuItem
    //
    // Returns: boolean -- true if the item was handled
    //---------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Respond to the share action bar item.
            case R.id.share: {
                String text = "";
                // Share text prefers what the service is playing, skipping the placeholder
                // no_track string, and appends a shareable URI. Without a current track, the
                // playlist's selected item is described. The default-name text is the last resort.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Use the text of the track being played.
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, trackTitle);
                    // Append the URI if it can be shared.
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasShareableUri()) {
                        if (text.length() > 0)
                            text += " ";
                        text += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Not playing, so describe the selected item of the playlist.
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, ColorNames.getName(this, defaultNameId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Handle shuffle modes.
            case R.id.shuffle_mode_on:
                // The shuffle entries do not set handled, so the method returns whatever the base
                // class returns for them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Handle repeat modes.
            case R.id.repeat_mode_off:
                // Repeat entries act and count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //---------------------------------------------------------
    // Function: onCreateOptionsMenu
    // Called to create the options menu the first time it's shown. Inflate a menu XML file into
    // the Menu passed in and adjust its items.
    //
    // Parameters:
    // menu -- options Menu to populate and/or modify
    //
    // Returns:
    // boolean -- result of the parent's implementation
    //---------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Create the options menu from our XML resource.
        MenuInflater menuInflater = getMenuInflater();
        // The share action is pinned to the toolbar with its icon, or removed entirely when
        // sharing is off.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share action, or remove it if sharing is disabled.
        if (showShareMenuItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action is kept only for expandable playlists. A progress request that came
        // in before the menu existed is shown as soon as the item is found.
        if (needRefreshAction) {
            // We can expand the playlist so find the refresh action which shows the progress.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If the progress was requested before the menu existed, show it now.
            if (showRefreshProgress)
                showRefreshMenu();
        } else {
            refreshMenuItem = null;

            // We can't expand the playlist so hide the refresh action.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters. The controls must be inflated before their listeners are attached.
        // Saved state must be restored before the playlist step, because that step reads
        // showingTrackInfo and the restored flags.
        super.onCreate(savedInstanceState);

        // Set the activity title.
        setToolbarTitle(R.string.Audio215677_activity_title);

        // Inflate the ViewStub so the audio controls will appear.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps the id from its own layout instead of taking a
            // new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Get button handlers.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Set up the list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the field as unset. It is later passed to ColorNames.getName for the
        // fallback share text.
        if (defaultNameId == -1)
            defaultNameId = ColorNames.getDefault(this);
        //---------------------------------------------------------
        // Get any variables we saved in onSaveInstanceState().
        //---------------------------------------------------------
        boolean gettingTrackInfo = false;
        // Everything saved in onSaveInstanceState is read back here. A saved pending item means a
        // lookup was in progress, which also removes the age limit on the reload below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // Refresh state.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        //---------------------------------------------------------
        // Load or build the playlist.
        //---------------------------------------------------------
        startPlaybackPending = false;
        // The manager is idle, so this call decides how the list is obtained. An expandable list
        // is requested from the manager and arrives later by broadcast. Otherwise it is built at
        // once from the resource arrays and displayed.
        if (!Audio215677_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio215677_track_types, R.array.Audio215677_track_files);
            if (playlistExpandable) {
                // Try to populate the playlist.
                needRefreshAction = true;
                // Reload without an age limit while track info is shown or being fetched.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            } else {
                // The built list uses the same id as the expanded one, so isSamePlaylist can match
                // it against a list the service already holds.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio215677/playlist_692859_675887_215677";

                // Initialize the playlist.
                builder = builder.addTracks(
                        this,
                        R.array.Audio215677_track_files,
                        R.array.Audio215677_track_titles,
                        R.array.Audio215677_track_descriptions,
                        R.array.Audio215677_track_types);
                builder.kind = Playlist.PlaylistKind.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // Display the list of tracks.
                refreshList();
            }
        } else {
            // The manager is busy with an earlier request, so its broadcast will bring the list.
            // On a fresh start, with no saved flags, the refresh flags are recomputed. During an
            // expansion the progress is shown.
            if (savedInstanceState == null) {
                // There are no saved values and a playlist is being loaded or expanded, so set the flags again.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio215677_track_types, R.array.Audio215677_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio215677_PlaylistManager.isExpanding(this)) {
                // We're expanding the playlist, so show the refresh progress.
                showRefreshMenu();
            }
        }

        // Let the volume controls adjust the media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The volume keys now control the music stream while this activity is in front. Ads load
        // into the layout's ad container. The rotation is recorded, and the controls get their
        // theme colors.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Keep track of the screen rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Apply the theme colors.
        applyThemeColors(-1);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Pass the call to the base class.
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled each time it is shown. Each section and its heading are hidden when
        // the value is empty, and an empty title falls back to the track_has_no_title text.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Populate the dialog every time it's displayed.
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        // Display the description.
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new description text has been
                        // laid out. trackInfoScrollY is read when the post runs.
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the metadata lookup each time it is shown. With no pending item, for
            // example after recreation with nothing in progress, a failure handler is posted
            // instead.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried in the background unless its URI equals
                    // lastBadHtml. In that case the dialog shows immediately with empty stream
                    // info.
                    if (isNewHtml(item.uri)) {
                        // Keep the item for restoration later.
                        pendingTrackItem = item;

                        // Fetch the stream metadata in the background.
                        ResultCallback.PlaylistListener callback = new Audio215677_TrackResolveListener(this, item);
                        ResultCallback streamTask = new ResultCallback(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else
                        showTrackInfo(item, LoadResult.empty());
                } else {
                    // Keep the item for restoration later.
                    pendingTrackItem = item;
                    TrackInfoCallback infoCallback = new Audio215677_TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        // It's a packed asset.
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        trackInfoTask = assetTask;
                        try {
                            // Load the metadata from the asset in the background.
                            String filePath = item.uri;
                            // Assets are opened relative to the playlist folder when one is set.
                            // For example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            String prefixPath = playlist.folder;
                            if (prefixPath != null && !"".equals(prefixPath))
                                filePath = prefixPath + "/" + filePath;
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                // If the asset cannot be opened, the task and pending item are
                                // cleared and the fallback is posted so it runs after this
                                // callback returns.
                                handler.post(new Audio215677_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        // It's a file.
                        FileMetadataLoader fileTask = new FileMetadataLoader(infoCallback);
                        // Any other item is read as a file path by a background loader, and its
                        // callback ends in showTrackInfo.
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio215677_TrackInfoFailure(this));
                }
            }
        }
    }

    @Override
    protected void onStart() {
        // The player type preference is read on every start. The service is bound with the START
        // action unless a bind is already pending. Then the three receivers are registered. onStop
        // undoes each of these steps.
        super.onStart();

        // Get the player type setting.
        playerMode = PodcastPreferences.getPlayerType(this);

        // If we're not bound, bind to the service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.telsafen.nehakakkar.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.telsafen.nehakakkar.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        // Register for audio service broadcasts.
        if (audioServiceReceiver == null) {
            // The audio service broadcasts reach AudioServiceReceiver, which ignores all of them
            // unless the service is playing our list.
            IntentFilter filter = new IntentFilter("com.telsafen.nehakakkar.broadcast.STATE_CHANGED");
            filter.addAction("com.telsafen.nehakakkar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telsafen.nehakakkar.broadcast.POSITION_CHANGED");
            filter.addAction("com.telsafen.nehakakkar.broadcast.TRACK_CHANGED");
            filter.addAction("com.telsafen.nehakakkar.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        // Register for ringtone setting results.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telsafen.nehakakkar.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telsafen.nehakakkar.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }
        // Catch playlist load and expand responses.
        if (playlistManagerReceiver == null) {
            // The playlist manager's load, expand, save and error broadcasts reach
            // PlaylistManagerReceiver, which is how results of loadPlaylist and expandPlaylist
            // come back.
            IntentFilter filter = new IntentFilter("com.telsafen.nehakakkar.Audio215677.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telsafen.nehakakkar.Audio215677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telsafen.nehakakkar.Audio215677.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telsafen.nehakakkar.Audio215677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telsafen.nehakakkar.Audio215677.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }
        // Update the seek bar.
        updateSeekBar();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types that setSoundWithPermission used when asking. A
        // denial does nothing, and other codes go to the base class. The pending request is
        // cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. If writing is now allowed and a
        // request is parked, setSoundWithPermission resumes it and goes on to the storage
        // permission. Otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setSoundWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The list position is saved on every pause, so refreshList can restore it after recreation or
     * a return.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the list state.
        saveListState();

        // Clear the changing flag.
        configurationChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //---------------------------------------------------------
    // Function: onStop
    // Save the playlist if needed, cancel the cache task, unbind from the service,
    // unregister the receivers and release views.
    //
    // Parameters: void
    //
    // Returns: void
    //---------------------------------------------------------
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on each stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio215677_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // If we have a cache sync task running, stop it.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from the service; it may keep playing in the background.
        if (bindRequested) {
            // Unbinding does not stop playback started with startService. Clearing both flags lets
            // onStart bind again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Cancel our audio service receiver.
        if (audioServiceReceiver != null) {
            // Unregistering and clearing each receiver lets onStart register fresh ones. The
            // cached title view and seek bar are dropped so they are looked up again.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Cancel our set ringtone receiver.
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // Cancel our playlist manager receiver.
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Null out the track title view so we re-get it.
        trackTitleView = null;

        // Null the seekbar.
        seekBar = null;

        // Hide the refresh progress.
        hideRefreshMenu();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //---------------------------------------------------------
    // Function: onCreateDialog
    // This method will be called the first time we display a dialog by invoking
    // showDialog(int). We use it to instantiate the dialog so it can be managed by the framework.
    //
    // Parameters:
    // id -- dialog ID
    //
    // Returns:
    // dialog -- new dialog
    //---------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 keeps its inflated view in trackInfoView, so onPrepareDialog can fill it
            // and onSaveInstanceState can read its scroll position. OK and cancel both clear
            // showingTrackInfo.
            case 2:
                // Inflate the dialog view from its layout.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Build the dialog.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case 3:
                // Dialog 3 is an indeterminate progress dialog shown while a metadata task runs.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Stop the task if the user cancels the dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Implement OnCancelListener.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and forgets the item. removeDialog discards
                        // this dialog so the next showDialog(3) creates a new one. If no task is
                        // running, the cancel does nothing extra.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu entries that match the saved shuffle and repeat modes are checked. An
        // unknown repeat mode falls back to the off entry.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Update the menu shuffle mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(shuffleModeId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Update the menu repeat mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;

                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(repeatModeId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    //---------------------------------------------------------
    // Function: onRestart()
    // Expand or reload the playlist if it's expandable.
    //
    // Parameters: void
    //
    // Returns: void
    //---------------------------------------------------------
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED status triggers a new
        // expansion, SAVED reloads with a one-day age limit, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio215677_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    //---------------------------------------------------------
    // Function: onSaveInstanceState
    // Save state variables that are needed to restore state between
    // orientation changes or keyboard toggles.
    //
    // Parameters:
    // outState -- state to which to save our state variables
    //
    // Returns: void
    //---------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Pass the call to the superclass.
        super.onSaveInstanceState(outState);

        //---------------------------------------------------------
        // Save the track metadata.
        //---------------------------------------------------------
        // Save the item whose info is being fetched.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        // If the dialog is displayed, save its state.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read live from the dialog's scroll view, so rotation brings the
        // description back to the same spot.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Also save the metadata that's displayed in the dialog.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh flags and the status text are saved so onCreate can restore the progress and
        // the title without asking the manager again.
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int sidebarColor) {
        // A title color of -1 leaves the control bar's background alone. The sidebar color goes to
        // applyThemeColors, where -1 means the color is taken from the toolbar theme.
        if (titleColor != -1) {
            toolbarColor = titleColor;

            // Set the music controls to match the toolbar.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(sidebarColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio215677_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onDestroy() {
        // The blinker is stopped and any metadata task cancelled, so neither runs against a
        // destroyed activity. The service reference is dropped last.
        super.onDestroy();
        blinker.stop();

        // Cancel the metadata background task.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Reconciles the cache service's per-track state with the playlist on a background thread and
     * returns whether anything changed. onPostExecute then redraws the rows. It reads the outer
     * activity's fields directly through outerActivity.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio215677 outerActivity;

        // Compares the audio cache to the current playlist.
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            if (outerActivity.playlist != null && outerActivity.audioCacheService != null) {
                // Despite the variable names, the first flag comes from the storage readiness
                // check and the second from the download-allowed check.
                boolean isNetConnected = ConnectivityUtils.isStorageReady();
                boolean isNetWiFi = ConnectivityUtils.isDownloadAllowed();

                // If the service is playing this playlist, get the currently playing track.
                if (outerActivity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = outerActivity.playlist.isSamePlaylist(outerActivity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // playing track, so no row matches it.
                    AudioItem nowPlayingItem = isPlayingCurrentPlaylist ? outerActivity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = outerActivity.playlist.size();
                    // Each loop checks isCancelled, so cancelling in onStop stops the scan between
                    // tracks.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem itemAtIndex = outerActivity.playlist.getItem(i);
                        if (itemAtIndex != null) {
                            String fromUri = itemAtIndex.uri;
                            boolean isAudioItem = itemAtIndex.isSameTrack(nowPlayingItem);

                            // Update the item from the cache.
                            if (outerActivity.audioCacheService.contains(fromUri)) {
                                // If the item is flagged as cached but its file isn't available, clear the flag.
                                CacheItem cacheItem = outerActivity.audioCacheService.getItem(fromUri);
                                // A track marked as downloaded whose file is missing, or whose
                                // storage is not ready, loses the flag.
                                if (cacheItem.downloaded && !(isNetConnected && outerActivity.cachedFileExists(fromUri))) {
                                    outerActivity.audioCacheService.setDownloaded(fromUri, false);

                                    // Set the flag so we refresh the list when we return.
                                    result = true;
                                }

                                // Start queued downloads when on WiFi.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only when downloading is allowed, and
                                // only for cacheable, non-live tracks.
                                if (isNetWiFi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (itemAtIndex.isCacheable() && !itemAtIndex.type.isLiveStream()) {
                                        outerActivity.audioCacheService.startDownload(itemAtIndex.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Mark items as stopped if they aren't the one being played.
                                    if (!isPlayingCurrentPlaylist || !isAudioItem) {
                                        // A row still marked PLAYING or STREAMING that is not the
                                        // current track of our list is set to STOPPED.
                                        outerActivity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);

                                        // Set the flag so we refresh the list when we return.
                                        result = true;
                                    }
                                }
                            }

                            // If this is the currently playing item, flag it appropriately.
                            if (isPlayingCurrentPlaylist && isAudioItem) {
                                // The current track's cache status follows the service: STREAMING
                                // or PLAYING while playing, depending on isStreaming, and PAUSED
                                // while paused.
                                if (outerActivity.audioService.isPlaying()) {
                                    if (outerActivity.audioService.isStreaming()) {
                                        outerActivity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);

                                        // Set the flag so we refresh the list when we return.
                                        result = true;
                                    } else {
                                        outerActivity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);

                                        // Set the flag so we refresh the list when we return.
                                        result = true;
                                    }
                                } else if (outerActivity.audioService.isPaused()) {
                                    outerActivity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);

                                    // Set the flag so we refresh the list when we return.
                                    result = true;
                                }
                            }
                        }
                    }
                }
                // Without the service, only check the cached files.
                else {
                    // Without the service, only the downloaded flags are checked, using the same
                    // rule as above.
                    int count = outerActivity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem itemAtIndex = outerActivity.playlist.getItem(i);
                        if (itemAtIndex != null) {
                            String fromUri = itemAtIndex.uri;

                            // If the item is flagged as cached but its file isn't available, clear the flag.
                            if (outerActivity.audioCacheService.contains(fromUri)
                                    && outerActivity.audioCacheService.getItem(fromUri).downloaded
                                    && !(isNetConnected && outerActivity.cachedFileExists(fromUri))) {
                                outerActivity.audioCacheService.setDownloaded(fromUri, false);

                                // Set the flag so we refresh the list when we return.
                                result = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {

        }

        // Redraw the list if anything changed.
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when the task was not cancelled and reported a change.
            if (!isCancelled() && changed && outerActivity.recyclerView != null) {
                RecyclerView.Adapter adapter = outerActivity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is dropped unless the service is playing our list, so another list's
            // playback never moves these controls.
            String action = intent.getAction();

            // Only process this if the service is playing this playlist.
            if (isPlayingCurrentPlaylist()) {
                if ("com.telsafen.nehakakkar.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.telsafen.nehakakkar.extra.STATE");
                    intent.getIntExtra("com.telsafen.nehakakkar.extra.PLAYER_TYPE", 0);
                    // The state extra is parsed with Enum.valueOf, so it must be the exact name of
                    // a PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Stopped resets the bar, the time and the buttons, and stops blinking
                        // with the time forced visible. The title is cleared unless it already
                        // shows no_track.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;

                        // Playing calls updateSeekBar, which also restarts the once-a-second
                        // progress updates.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows the play button and starts blinking the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                                blinker.start();
                            break;

                        // Preparing already shows the pause button and the new title, and resets
                        // the progress to 0.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Reset the seekbar and current position.
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        default:
                            break;
                    }
                    // Refresh the list to show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.telsafen.nehakakkar.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update the seekbar position.
                    if (seekBar != null) {
                        // The seek bar only follows position broadcasts once it has been found. A
                        // missing extra reads as 0.
                        int pos = intent.getIntExtra("com.telsafen.nehakakkar.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                } else if ("com.telsafen.nehakakkar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track. While the service is stopped, any other text is
                    // replaced with an empty title, unless the title already shows no_track or is
                    // null.
                    String text = intent.getStringExtra("com.telsafen.nehakakkar.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else {
                        // While stopped, clear the text unless it already shows no track.
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                text = "";
                        }
                    }
                    // Save the text so we reassign it upon screen changes.
                    setTrackTitle(text);
                } else if (!"com.telsafen.nehakakkar.broadcast.TRACK_CHANGED".equals(action)
                        && "com.telsafen.nehakakkar.broadcast.ERROR".equals(action)) {
                    // Error messages take the title's place, and a null message is ignored.
                    String error = intent.getStringExtra("com.telsafen.nehakakkar.extra.ERROR_MESSAGE");
                    if (error != null) {
                        // Save the text so we reassign it upon screen changes.
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract the action.
            String action = intent.getAction();

            if (!"com.telsafen.nehakakkar.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.telsafen.nehakakkar.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract the action.
            String action = intent.getAction();

            // The local flag is computed against the old playlist, before it is replaced, and is
            // also true when the service has no list. Later, isPlayingCurrentPlaylist() with
            // parentheses calls the method instead, which compares against the new list.
            if ("com.telsafen.nehakakkar.Audio215677.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if the service is playing our playlist or has none.
                boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get our current saved repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The saved modes are read before the swap and then applied to the loaded list, so
                // the user's choice wins over what was stored with the list.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio215677_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    // Use the loaded playlist.
                    playlist = newPlaylist;

                    // Override the playlist's repeat and shuffle modes with the user's saved modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylistSelection aligns the list with the service's current track and
                    // installs it. The list is then shown, the indicators redrawn, and the list
                    // saved back.
                    applyPlaylistSelection(playlist);

                    // Update the list of tracks.
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the loaded playlist.
                    savePlaylist();

                    // If the service is playing this playlist, give it the loaded one.
                    if (isPlayingCurrentPlaylist) {
                        // Hands over the loaded list again when the service was playing the old
                        // one or had none.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // Blinking restarts only if, with the new list in place, the service is still
                    // on it and paused.
                    if (audioService != null) {
                        // Blink the current time while paused.
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.telsafen.nehakakkar.Audio215677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There's no saved playlist, so expand one from our resources.
                expandPlaylist();
            } else if ("com.telsafen.nehakakkar.Audio215677.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if the service is playing our playlist or has none.
                boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get our current saved repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Expansion follows the loaded path but does not save, because expandPlaylist
                // already asked the manager to save after expanding. The progress is hidden
                // whether or not a list arrived.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio215677_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    // Use the expanded playlist.
                    playlist = newPlaylist;

                    // Override the playlist's repeat and shuffle modes with the user's saved modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistSelection(playlist);

                    // Update the list of tracks.
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If the service is playing this playlist, give it the expanded one.
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop the refresh progress.
                hideRefreshMenu();
            } else if (!"com.telsafen.nehakakkar.Audio215677.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.telsafen.nehakakkar.Audio215677.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                // This local name hides the field of the same name. Only the status extra is read,
                // and only the ERROR_EXPANDING status stops the refresh progress.
                String statusText = intent.getStringExtra("com.telsafen.nehakakkar.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra must be the exact name of a PlaylistStatus constant, or
                    // valueOf throws.
                    status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop the refresh progress.
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
