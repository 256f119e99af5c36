/*
 * Shows one fixed audio playlist in a RecyclerView under play, pause, previous, next, shuffle and
 * repeat controls, and hands playback to a bound AudioService. The playlist is either built
 * straight from resource arrays, or loaded and expanded by the Audio215655_PlaylistManager
 * service. That service reports back through PlaylistManagerReceiver, which installs the result as
 * the shared playlist field and passes it to the audio service. AudioServiceReceiver turns
 * playback broadcasts into button, seek bar, title and blink updates. Row context menus set
 * ringtones, notification or alarm sounds through a permission chain, share text, and open a track
 * info dialog. onStart binds the service and registers the receivers, and onStop undoes both, so
 * their state is valid only between these two calls.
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
 * The activity is its own click listener for the transport buttons, and also the row click and row
 * context menu listener that refreshPlaylistView hands to PlaylistAdapter.
 */
public class Audio215655 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean initialized = true;

    /**
     * Read by savePlaybackState to record the first fully visible row, and by refreshPlaylistView
     * to scroll back to that row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker reachability = new AndromoActivity.ParentChecker();

    /**
     * Makes one background pass over the playlist to bring cache records in line with the disk and
     * with the audio service, and returns a Boolean that says whether any record changed. The
     * activity field must be set before execute, because doInBackground reads it without a null
     * check. onStop cancels the task, and both the loop and onPostExecute test isCancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio215655 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * flag turns true as soon as any cache record is changed, so onPostExecute redraws the
         * rows only when the pass did something.
         */
        @Override
        protected final Object doInBackground(Object objs[]) {
            boolean flag;
            // With no playlist or no bound cache service there is nothing to check, and the pass
            // reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Storage readiness and download permission are read once per pass, not once per
                // item.
                boolean storageReady = ConnectivityUtils.isStorageReady();
                boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // flag2 says whether the service holds this playlist; if it holds another one,
                    // a placeholder item is used, so the per-row isSameTrack test in the loop is
                    // made against that placeholder.
                    boolean flag2 = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioitem1 = flag2 ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int k = activity.playlist.size();
                    flag = false;
                    // The loop also ends early once the task is cancelled, so a stopped activity
                    // does not keep touching cache records.
                    for (int index = 0; index < k && !isCancelled(); index++) {
                        AudioItem audioitem = activity.playlist.getItem(index);
                        if (audioitem != null) {
                            String s = audioitem.uri;
                            // flag3 marks the row that is the service's current track; only that
                            // row may keep a PLAYING or STREAMING status.
                            boolean flag3 = audioitem.isSameTrack(audioitem1);
                            if (activity.audioCacheService.contains(s)) {
                                CacheItem cacheitem = activity.audioCacheService.getItem(s);
                                // A downloaded mark is kept only when the cache folder can be
                                // used and the cached file exists on disk.
                                if (cacheitem.downloaded && !(storageReady && activity.hasCachedFile(s))) {
                                    activity.audioCacheService.setDownloaded(s, false);
                                    flag = true;
                                }
                                // A QUEUED item starts downloading only while downloads are
                                // allowed, and only if it is cacheable and not a live stream. When
                                // downloads are not allowed, a QUEUED item falls into the else-if
                                // and is left as it is.
                                CacheItem.CacheState cachestate = cacheitem.state;
                                if (downloadAllowed && cachestate == CacheItem.CacheState.QUEUED) {
                                    if (audioitem.isCacheable() && !audioitem.type.isLiveStream())
                                        activity.audioCacheService.startDownload(audioitem.uri, false, false);
                                } else if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING)
                                        && (!flag2 || !flag3)) {
                                    activity.audioCacheService.setStatus(s, CacheItem.CacheState.STOPPED);
                                    flag = true;
                                }
                            }
                            // The current row copies the service state: STREAMING or PLAYING while
                            // playing, PAUSED while paused. In any other state its status is not
                            // touched.
                            if (flag2 && flag3) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(s, CacheItem.CacheState.STREAMING);
                                        flag = true;
                                    } else {
                                        activity.audioCacheService.setStatus(s, CacheItem.CacheState.PLAYING);
                                        flag = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(s, CacheItem.CacheState.PAUSED);
                                    flag = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only stale downloaded marks are cleared, using
                    // the same disk test as above.
                    int l = activity.playlist.size();
                    flag = false;
                    for (int j = 0; j < l && !isCancelled(); j++) {
                        AudioItem audioitem2 = activity.playlist.getItem(j);
                        if (audioitem2 != null) {
                            String s1 = audioitem2.uri;
                            if (activity.audioCacheService.contains(s1)
                                    && activity.audioCacheService.getItem(s1).downloaded
                                    && !(storageReady && activity.hasCachedFile(s1))) {
                                activity.audioCacheService.setDownloaded(s1, false);
                                flag = true;
                            }
                        }
                    }
                }
            } else {
                flag = false;
            }
            return new Boolean(flag);
        }

        /**
         * The adapter is redrawn only when the pass changed a record and was not cancelled, so an
         * empty pass costs no relayout.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean boolean1 = (Boolean) obj;
            if (!isCancelled() && boolean1.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private int toolbarColor;

    /**
     * i is the toolbar colour, where -1 means none was found and the controls keep their
     * background. j goes to applyThemeColors, where -1 means the icon colour is taken from the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j) {
        if (i != -1) {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(j);
    }

    /**
     * Turns playback broadcasts from the audio service into UI updates. Registered in onStart and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            // Every broadcast is dropped unless the service holds this activity's playlist, so
            // another screen's playback never changes these controls.
            if (!isPlaylistPlaying()) ;
            else if ("com.telsafen.nehakakkar.broadcast.STATE_CHANGED".equals(s)) {
                String s1 = intent.getStringExtra("com.telsafen.nehakakkar.extra.STATE");
                intent.getIntExtra("com.telsafen.nehakakkar.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of an AudioService.PlaybackState constant,
                // since Enum.valueOf rejects any other string and a null one.
                switch (AudioService.PlaybackState.valueOf(s1)) {
                    // A track is being prepared: the title is refreshed from the service, pause is
                    // shown, blinking ends and the position is set back to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // On stop the title is blanked, unless it already shows the no-track text,
                    // which is left in place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Playing calls updateSeekBar, which sets the duration and, because the
                    // service is playing, schedules the once-a-second position updater.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // While paused, pause gives way to play and the current time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows, so the row icons follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.telsafen.nehakakkar.broadcast.POSITION_CHANGED".equals(s)) {
                if (seekBar != null) {
                    int i = intent.getIntExtra("com.telsafen.nehakakkar.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(i);
                    setCurrentTimeText(TimeFormat.format(i));
                }
            } else if ("com.telsafen.nehakakkar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
                // An empty or missing text shows the no-track string. While stopped, any other
                // text is blanked instead, unless the title already shows the no-track string.
                String s3 = intent
                        .getStringExtra("com.telsafen.nehakakkar.extra.NOW_PLAYING_TEXT");
                if (s3 == null || s3.length() == 0)
                    s3 = getString(R.string.no_track);
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    s3 = "";
                }
                setTrackTitle(s3);
            } else if (!"com.telsafen.nehakakkar.broadcast.TRACK_CHANGED".equals(s)
                    && "com.telsafen.nehakakkar.broadcast.ERROR".equals(s)) {
                String s2 = intent
                        .getStringExtra("com.telsafen.nehakakkar.extra.ERROR_MESSAGE");
                if (s2 != null)
                    setTrackTitle(s2);
            }
        }
    }

    /**
     * Both colours start with the same value and are replaced by applyThemeColors; normal tints
     * the main controls and text, active tints the mode indicators.
     */
    private int normalIconColor = -536870913;
    private int activeIconColor = -536870913;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists. It is saved in
     * the instance bundle and compared with the no-track string.
     */
    private String statusText;

    /**
     * -1 means not yet resolved; onCreate fills it from ColorNames.getDefault. ColorNames.getName
     * turns it into the fallback text for shared messages.
     */
    int defaultNameId = -1;

    /**
     * With normalColor -1, the normal colour comes from the text colour of the toolbar theme; if
     * that theme attribute does not resolve, the previous normal colour stays. The active colour
     * is then the theme's secondary text colour derived from the normal colour, or the normal
     * colour when there is no theme. Play, pause, previous, next, title and both time labels get
     * the normal colour, and the shuffle and repeat indicators get the active colour.
     */
    private void applyThemeColors(int normalColor) {
        if (normalColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                normalIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            normalIconColor = normalColor;
        }
        activeIconColor = normalIconColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            activeIconColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId), normalIconColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitlePriv = (TextView) findViewById(R.id.track_title);
        if (trackTitlePriv != null)
            trackTitlePriv.setTextColor(normalIconColor);
        TextView currentTimePriv = (TextView) findViewById(R.id.time_current);
        if (currentTimePriv != null)
            currentTimePriv.setTextColor(normalIconColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimePriv = (TextView) findViewById(R.id.time_total);
        if (totalTimePriv != null)
            totalTimePriv.setTextColor(normalIconColor);
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button id; a back-press
     * cancel goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, refusing one older than
     * maxAgeMillisecs. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter triggers expandPlaylist.
     */
    private void loadSavedPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.telsafen.nehakakkar.Audio215655.PlaylistManager.action.LOAD",
                null, this, Audio215655_PlaylistManager.class);
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", "Audio215655_playlist.json");
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Builds an empty playlist with this screen's id, the saved modes and this class as owner, and
     * stores it as the manager's current playlist before the service starts. The service then
     * fills it from the four resource arrays and saves the result. It answers with
     * PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.telsafen.nehakakkar.Audio215655.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio215655_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio215655/playlist_692859_675887_215655";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio215655_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio215655_track_files);
        expandIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio215655_track_titles);
        expandIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio215655_track_descriptions);
        expandIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio215655_track_types);
        expandIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", "Audio215655_playlist.json");
        expandIntent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        hideRefreshAction();
    }

    /**
     * One Toast is reused, so each new message replaces the old text instead of queueing behind
     * it; null and empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Looked up lazily by updatePlayPauseButtons and onCreate, then cached.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Exactly one of play and pause is visible. Pause shows only when flag is set and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean flag) {
        boolean playerState = flag && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (playerState)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (playerState)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * Inflated by onCreateDialog for dialog 2, and filled from the trackInfo fields on each
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, captured in onSaveInstanceState and restored by a
     * posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * These strings feed dialog 2. The loaders fill them, and they survive a restart through the
     * instance bundle. A null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while track info for this item is being fetched under progress dialog 3. Cancelling
     * the dialog clears it, which lets the callback tell a cancelled fetch from a finished one.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info loader, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    InfoTask trackInfoTask;

    /**
     * True when the string is non-null and differs from lastBadHtml. For example, with lastBadHtml
     * equal to item.uri it is false, so onPrepareDialog shows the dialog from an empty result
     * without asking the stream again.
     */
    private boolean hasNewBadHtml(String newBadHtml) {
        return newBadHtml != null && !newBadHtml.equals(lastBadHtml);
    }

    /**
     * Set to the uri whose live-stream lookup last failed with code -1 or -3, and saved under the
     * bundle key LastBad7Html. It is volatile because the loader callback may write it from a
     * different thread.
     */
    volatile String lastBadHtml;

    /**
     * Clears the task and pending item first, so a late cancel finds nothing to cancel. The rest
     * is posted to uiHandler because this may be called from the loader's callback; it removes
     * progress dialog 3 and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult info) {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (uiHandler != null)
            uiHandler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    String s;
                    // Comparison is by identity with LoadResult.empty().
                    if (info == null || info == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With a song title the dialog title becomes the item title, two line
                        // separators, then the song title. For example, with separator "\n", item
                        // "A" and song "B" give "A\n\nB".
                        s = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + s + s + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Builds the stream statistics block one line per fact: online when status
                        // is not 0 and offline when it is 0, then current and unique listeners,
                        // peak, maximum and bitrate.
                        trackInfoShoutcast = (new StringBuilder())
                                .append(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(s)
                                .append(getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners),
                                        Integer.valueOf(info.uniqueListeners))).append(s)
                                .append(getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(info.peakListeners))).append(s)
                                .append(getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(info.maxListeners))).append(s)
                                .append(getString(R.string.metadata_bitrate,
                                        Integer.valueOf(info.bitrate))).toString();
                    }
                    // Artist, album and year are blanked for streams, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
    }

    /**
     * From Android 6.0 (API 23) this app must hold the write-settings grant; older versions need
     * no grant, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean settings = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this))
                settings = true;
        } else {
            settings = true;
        }
        return settings;
    }

    /**
     * Remembers the pending request, then asks the user to open the system write-settings screen.
     * On OK, the settings screen opens for this app's package with REQUEST_WRITE_SETTINGS, and
     * onActivityResult resumes requestMediaPermission. Cancel, any other button or dismissing the
     * dialog clears the pending pair.
     */
    private void requestWriteSettingsPermission(int mediaType, int position) {
        pendingPermissionType = mediaType;
        pendingPermissionPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialoginterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.telsafen.nehakakkar");
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialoginterface) {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }

        });
    }

    /**
     * mediaType is the menu group (1 ringtone, 2 notification, 3 alarm) and doubles as the
     * permission request code, so onRequestPermissionsResult can match cases 1 to 3. Without
     * storage permission, a rationale dialog or a direct request is shown and the pending pair
     * stays set for the result. With permission, the sound is set at once and the pair is cleared.
     */
    private void requestMediaPermission(int mediaType, int position) {
        pendingPermissionType = mediaType;
        pendingPermissionPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialoginterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the stored pending type, which this
                                // method set just above.
                                ActivityCompat.requestPermissions(Audio215655.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialoginterface) {
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                    }

                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, mediaType);
            }
        } else {
            // Menu groups map to RingtoneManager types. A mediaType outside 1 to 3 sets nothing,
            // but the pending pair is still cleared.
            switch (mediaType) {
                case 1:
                    setAsMedia(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsMedia(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsMedia(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Makes row i current, then, if the adapter has that row and the service is bound, hands the
     * playlist to the service and starts the play action with TRACK_INDEX i. Without a service
     * only the index moves. Clearing the cached title view makes the next updateSeekBar reload the
     * title from the service. If the service is not bound yet, it is bound with the same intent,
     * and onServiceConnected refreshes the seek bar.
     */
    private void playTrackAt(int i) {
        if (playlist != null)
            playlist.setCurrentIndex(i);
        AudioItem audioitem = null;
        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistadapter != null)
            audioitem = playlistadapter.getItem(i);
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.telsafen.nehakakkar.extra.TRACK_INDEX", i);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Gives "audio_event": the lower-cased type word with a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into its label for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getMediaTypeLabel(int mediaType) {
        switch (mediaType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + mediaType);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * mediaType is a RingtoneManager type, not a menu group. The checks run in order: storage
     * mounted, playlist present, valid index, source not live, and telephony present when setting
     * a ringtone. The first failing check shows its toast.
     */
    private void setAsMedia(int position, int mediaType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioitem = null;
                if (playlist.isValidIndex(position))
                    audioitem = playlist.getItem(position);
                if (audioitem != null) {
                    boolean flag = false;
                    if (!audioitem.type.isLiveStream()) {
                        // A ringtone is refused on devices without telephony.
                        if (!hasTelephony() && mediaType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            flag = true;
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeLabel(mediaType)), Toast.LENGTH_LONG).show();
                    }
                    // SetRingtoneService gets the item, the playlist's asset folder and the
                    // RingtoneManager type. Its RINGTONE_SET and ERROR broadcasts reach
                    // SetRingtoneReceiver.
                    if (flag) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.telsafen.nehakakkar.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.telsafen.nehakakkar.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.telsafen.nehakakkar.SetRingtoneService.RINGTONE_TYPE",
                                mediaType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeLabel(mediaType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title survives to the instance
     * bundle and to later checks against the no-track text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * The manager service reads the playlist from its static current-playlist slot, so that slot
     * is set just before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.telsafen.nehakakkar.Audio215655.PlaylistManager.action.SAVE", null, this,
                Audio215655_PlaylistManager.class);
        intent.putExtra("com.telsafen.nehakakkar.PlaylistManager.extra.FILENAME", "Audio215655_playlist.json");
        Audio215655_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The total time view is looked up once and cached; if the layout lacks it, the text is
     * dropped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * The cached current time view is also the view that blinkTimer and stopBlinking toggle.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if ("com.telsafen.nehakakkar.SetRingtoneService.RINGTONE_SET".equals(s)) ;
            else
                "com.telsafen.nehakakkar.SetRingtoneService.ERROR".equals(s);
        }
    }

    /**
     * On connect the service instance is taken from the binder's reference and the seek bar is
     * refreshed. If the service is paused, blinking starts. If the service already holds this same
     * playlist, the activity adopts the service's instance so both share one current index. If the
     * service's playlist is missing or empty, the service is given this one. A service holding a
     * different, non-empty playlist is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();
            if (playlist != null && audioService != null) {
                Playlist aplaylist = audioService.getPlaylist();
                if (aplaylist != null && aplaylist.size() != 0) {
                    if (playlist.isSamePlaylist(aplaylist)) {
                        // The adapter is switched to the adopted instance too, or the rows would
                        // show a stale current index.
                        playlist = aplaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistadapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistadapter != null)
                            playlistadapter.setPlaylist(aplaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending refresh starts the first track once the service is available.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Indicators come from saved preferences, not the service, so they match the menu
            // checks in onPrepareOptionsMenu.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            serviceBound = false;
        }

    };
    /**
     * Once the cache service connects, it is asked to load this screen's cache file; disconnecting
     * clears the bound flag and cacheManager.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestCache("Audio215655_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheServiceBound = false;
            cacheManager = null;
        }

    };

    /**
     * The playlist shown in the list. It is built in onCreate, replaced by
     * PlaylistManagerReceiver, or swapped for the service's instance when both are the same
     * playlist.
     */
    private Playlist playlist;
    private CacheManager cacheManager;

    /**
     * Both services stay null until their connection callbacks run, so every use is guarded by a
     * null check.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound follows the connection callbacks. bindRequested is set as soon as bindService
     * is called, so onStop unbinds even when the connection has not arrived yet, and onStart does
     * not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These flags gate both the context menu entries and the matching actions in
     * onContextItemSelected.
     */
    private boolean notificationAllowed = true;

    /**
     * Kept apart from the storage permission request codes 1 to 3 used by requestMediaPermission.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private boolean cacheServiceBound;

    private boolean ringtoneAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * True when the resource track types need expanding. It selects the load or expand path in
     * onCreate and onRestart, and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both a playlist and the service exist;
     * onServiceConnected and refreshPlaylistView clear it after acting.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh item in the options menu; it is saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    private CacheSyncTask cacheSyncTask;
    /**
     * Created when the activity is built, so posted runnables run on that thread, where the
     * dialogs and views are changed.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Returning from the write-settings screen: if the grant now exists and a request is pending,
     * the request carries on to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionPosition != -1)
                    requestMediaPermission(pendingPermissionType, pendingPermissionPosition);
            } else {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean blinkOn = false;

    /**
     * Play hands this playlist to the service and starts at its current index, or at 0 when there
     * is no playlist. Previous and next use the service's rewind and skip actions only while the
     * service holds this playlist; otherwise they just move the local index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    {
                        int trackIndex = 0;
                        if (playlist != null)
                            trackIndex = playlist.getCurrentIndex();
                        playIntent.putExtra("com.telsafen.nehakakkar.extra.TRACK_INDEX", trackIndex);
                    }
                    playIntent.putExtra("com.telsafen.nehakakkar.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseintent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseintent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopintent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopintent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent previntent =
                            new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(previntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent nextintent =
                            new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(nextintent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the saved mode, not the playlist, so the button and the menu
                // checks agree.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                // Each click moves the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, ALL_TRACKS to OFF.
                switch (loadRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The seek bar is looked up again on each call, because onStop clears the cached one. It is
     * enabled only while the service holds this playlist. A position or duration of -1 shows 0:00.
     * While playing, seekBarUpdater is posted after 1000 ms and keeps rescheduling itself. The
     * listener seeks only for user drags, and only while the service holds this playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded only when no title view is cached, as after onStop or
                    // playTrackAt.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormat.format(duration));
                    else
                        setTotalTimeText("0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
                        if (flag && audioService != null) {
                            if (isPlaylistPlaying())
                                audioService.seekTo(i);
                            setCurrentTimeText(TimeFormat.format(i));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }

                });
                // This call follows the service's isPlaying flag, so a paused service shows play.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The item id carries the row position, given by onCreateItemContextMenu, and the group id
     * selects the action. An id of -1, or an unknown group, goes to the base class. The method
     * returns true for every group handled here, even when a guard made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        boolean flag = true;
        int i = menuitem.getItemId();
        if (i != -1) {
            switch (menuitem.getGroupId()) {
                default:
                    flag = super.onContextItemSelected(menuitem);
                    break;

                case 1:
                    // A ringtone needs the write-settings grant first; if it is already held, the
                    // flow goes straight to the storage permission step.
                    if (ringtoneAllowed)
                        if (canWriteSettings())
                            requestMediaPermission(1, i);
                        else
                            requestWriteSettingsPermission(1, i);
                    break;

                case 2:
                    if (notificationAllowed)
                        if (canWriteSettings())
                            requestMediaPermission(2, i);
                        else
                            requestWriteSettingsPermission(2, i);
                    break;

                case 3:
                    if (alarmAllowed)
                        if (canWriteSettings())
                            requestMediaPermission(3, i);
                        else
                            requestWriteSettingsPermission(3, i);
                    break;

                // The shared text comes from describeTrack, with a fallback that names the default
                // colour name when that text is empty.
                case 4:
                    if (shareAllowed) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioitem = playlist.getItem(i);
                            if (audioitem != null) {
                                String s = describeTrack(audioitem);
                                if (s.length() == 0)
                                    s = getString(R.string.listening_to,
                                            ColorNames.getName(this, defaultNameId));
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", s);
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

                // Only records the item and opens progress dialog 3; onPrepareDialog starts the
                // actual loader.
                case 6:
                    if (playlist != null) {
                        AudioItem audioitem1 = playlist.getItem(i);
                        if (audioitem1 != null) {
                            audioitem1.type.isLiveStream();
                            pendingInfoItem = audioitem1;
                            showDialog(3);
                        }
                    }
                    break;

                // Groups 11 and 12 both download cacheable, non-live items. They differ only in
                // the last startDownload argument, true for 11 and false for 12, and the intent
                // fallback used without a bound cache service sets AUTOPLAY the same way.
                case 11:
                    if (playlist != null) {
                        AudioItem audioitem2 = playlist.getItem(i);
                        if (audioitem2 != null && audioitem2.isCacheable() && !audioitem2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioitem2.uri, false, true);
                            } else {
                                Intent intent2 = new Intent("com.telsafen.nehakakkar.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.telsafen.nehakakkar.extra.FROM_URI", audioitem2.uri);
                                intent2.putExtra("com.telsafen.nehakakkar.extra.AUTOPLAY", true);
                                startService(intent2);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioitem3 = playlist.getItem(i);
                        if (audioitem3 != null && audioitem3.isCacheable() && !audioitem3.type.isLiveStream())
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioitem3.uri, false, false);
                            } else {
                                Intent intent3 = new Intent("com.telsafen.nehakakkar.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.telsafen.nehakakkar.extra.FROM_URI", audioitem3.uri);
                                intent3.putExtra("com.telsafen.nehakakkar.extra.AUTOPLAY", false);
                                startService(intent3);
                            }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioitem4 = playlist.getItem(i);
                        if (audioitem4 != null)
                            audioCacheService.cancelDownload(audioitem4.uri);
                    }
                    break;

                case 14:
                    playTrackAt(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause (16) and stop (17) act only when the row is the current track of the
                // playlist the service holds.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean same =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(i);
                        if (same) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent4 =
                                    new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent4);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean same =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(i);
                        if (same) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent5 =
                                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent5);
                        }
                    }
                    break;

                // Group 18 restarts the current track from 0 and resets its cache priority to 0.
                // For any other row only the priority is reset, and only if the cache service is
                // bound. The rows are redrawn only when something was done.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(i)) {
                            updated = true;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setPriority(playlist.getUri(i), 0);
                        } else if (audioCacheService != null) {
                            updated = true;
                            audioCacheService.setPriority(playlist.getUri(i), 0);
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the cached file through the bound service, or through a DELETE intent
                // when the service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioitem5 = playlist.getItem(i);
                        if (audioitem5 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioitem5.uri);
                            } else {
                                Intent intent6 = new Intent("com.telsafen.nehakakkar.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent6.putExtra("com.telsafen.nehakakkar.extra.FROM_URI", audioitem5.uri);
                                startService(intent6);
                            }
                        }
                    }
                    break;
            }
        } else {
            flag = super.onContextItemSelected(menuitem);
        }
        return flag;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio215655_activity_title);
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own id. If inflation yields nothing, the stub is
            // hidden.
            viewstub.setInflatedId(View.NO_ID);
            if (viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        // The buttons come from the layout just inflated into the stub, so they must be looked up
        // after inflate.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain the recycler, since later code uses this field without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = (new LinearLayoutManager(this));
        recyclerView.setLayoutManager(layoutManager);
        boolean showingtrackinfo;
        if (defaultNameId == -1)
            defaultNameId = ColorNames.getDefault(this);
        // showingtrackinfo is true when the info dialog was open or a fetch was pending at save
        // time; it later forces a fresh playlist load.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // Keys here must match the ones written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            showingtrackinfo = showingTrackInfo;
            if (pendingInfoItem != null)
                showingtrackinfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // Restores a refresh spin that was asked for before the menu existed;
            // onCreateOptionsMenu acts on it.
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            showingtrackinfo = false;
        }
        refreshPending = false;

        // If the manager is not already busy, an expandable playlist is loaded from its saved
        // file, and any other playlist is built straight from the resource arrays. If the manager
        // is busy, its broadcast will deliver the playlist later.
        if (!Audio215655_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio215655_track_types, R.array.Audio215655_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. With the info dialog involved, 0 is
                // passed instead.
                long maxagemillisecs = 86400000L;
                if (showingTrackInfo || showingtrackinfo)
                    maxagemillisecs = 0L;
                loadSavedPlaylist(maxagemillisecs);
            } else {
                Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
                playlistbuilder.id = "Audio215655/playlist_692859_675887_215655";
                Playlist.PlaylistBuilder bulder =
                        playlistbuilder.addTracks(this,
                                R.array.Audio215655_track_files, R.array.Audio215655_track_titles,
                                R.array.Audio215655_track_descriptions, R.array.Audio215655_track_types);
                bulder.kind = Playlist.PlaylistKind.AUTOMATIC;
                bulder.shuffleMode = loadShuffleMode();
                bulder.repeatMode = loadRepeatMode();
                bulder.ownerClassName = getClass().getName();
                playlist = bulder.build();
                refreshPlaylistView();
            }
        } else {
            // After a restore the flags already came from the bundle, so they are recomputed only
            // on a fresh start.
            if (bundle == null)
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio215655_track_types, R.array.Audio215655_track_files);
            if (Audio215655_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 makes applyThemeColors take the icon colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Id 2 is the track info alert, and both OK and cancel clear showingTrackInfo. Id 3 is the
     * progress dialog shown while info loads. Cancelling it stops the loader, clears the pending
     * item and removes the dialog, so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;
        switch (i) {
            default:
                dialog = super.onCreateDialog(i);
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialoginterface, int i) {
                                showingTrackInfo = false;
                            }

                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialoginterface) {
                                showingTrackInfo = false;
                            }

                        }).create();
                break;

            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                dialog = progressdialog;
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                break;
        }
        return dialog;
    }

    // Toggles the visibility of the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // INVISIBLE rather than GONE keeps the time's space, so the controls do not shift
            // while blinking.
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }

    });
    /**
     * Created on first use by showToast and then reused.
     */
    private Toast statusToast = null;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Null until the menu is built, and null while the refresh item is removed; refreshSpinning
     * records a spin asked for while it was null.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;

    /**
     * Share is forced into the action bar when shown. Refresh is kept only when needRefreshAction
     * is set, and a spin requested earlier is started now that the item exists. The base class
     * gets the inflater and the result.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareitem = menu.findItem(R.id.share);
            if (shareitem != null) {
                shareitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareitem != null) {
                    shareitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(menuinflater, menu, result);
        return result;
    }

    /**
     * Stops blinking, cancels any info loader and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinkTimer.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
    }

    /**
     * Share builds text from the service's now-playing title, leaving out the no-track text, with
     * a space and the item's shareable uri appended. Without a current track it describes the
     * playlist's current row. If the text is still empty, it names the default colour name.
     * Shuffle items and repeat items with no playlist return false, so the base class also sees
     * the click.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean flag = true;
        switch (menuitem.getItemId()) {
            default:
                flag = false;
                break;

            case R.id.share:
                String s = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        s = getString(R.string.listening_to, title);
                    AudioItem audioitem2 = audioService.getCurrentItem();
                    if (audioitem2 != null && audioitem2.hasShareableUri()) {
                        if (s.length() > 0)
                            s = s + " ";
                        s = s + audioitem2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = describeTrack(playlist.getCurrentItem());
                }
                if (s.length() == 0)
                    s = getString(R.string.listening_to,
                            ColorNames.getName(this, defaultNameId));
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s);
                startActivity(intent);
                break;

            // The scroll position is saved before the expand, so refreshPlaylistView can scroll
            // back after the new playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intentstop =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intentstop);
                }
                break;

            case R.id.shuffle_mode_on:
                flag = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                flag = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    flag = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    flag = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    flag = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }
        return flag || super.onOptionsItemSelected(menuitem);
    }

    /**
     * Saves the scroll row and track state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each section shows its heading, rule and text only when its string is
     * non-empty; otherwise all three are hidden. For dialog 3, a loader starts for the pending
     * item, and without a pending item the progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleTextView.setText(trackInfoTitle);
                    else
                        titleTextView.setText(getString(R.string.track_has_no_title));
                }
                View artistHeadingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                View albumHeadingView =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLineView =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }
                View yearHeadingView =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLineView =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }
                View shoutcastHeadingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }
                View descriptionHeadingView =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text has been laid out; an
                        // earlier scrollTo would be clamped to the old height.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                    }
                } else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (i == 3) {
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                // Live streams are asked for stream statistics, unless their uri is the one
                // recorded in lastBadHtml. In that case the dialog opens at once with the empty
                // result.
                if (item.type.isLiveStream()) {
                    if (hasNewBadHtml(item.uri)) {
                        pendingInfoItem = item;
                        ResultCallback.PlaylistListener listener = new ResultCallback.PlaylistListener() {

                            @Override
                            public final void onResult(LoadResult info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // Only codes -1 and -3 record the uri, so other failures allow a
                                // retry next time.
                                if (code == -1 || code == -3)
                                    lastBadHtml = url;
                            }
                        };
                        ResultCallback infoTask = new ResultCallback(listener);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{
                                item.uri
                        });
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    // Files and assets are read for their tags instead. The callback fills the
                    // dialog fields, removes progress dialog 3, and then shows dialog 2 or an
                    // error toast.
                    pendingInfoItem = item;
                    TrackInfoCallback metadatareadycallback = new TrackInfoCallback() {

                        @Override
                        public final void onTrackInfo(TrackInfo mediaformat) {
                            if (mediaformat != null) {
                                trackInfoTitle = mediaformat.title;
                                trackInfoAlbum = mediaformat.album;
                                trackInfoArtist = mediaformat.artist;
                                trackInfoYear = mediaformat.year;
                                trackInfoDescription = mediaformat.description;
                            }
                            removeDialog(3);
                            // A pending item cleared meanwhile, as the progress dialog's cancel
                            // listener does, gives a toast instead of the dialog.
                            if (pendingInfoItem != null) {
                                showingTrackInfo = true;
                                showDialog(2);
                            } else {
                                showToast(getString(R.string.error_getting_track_info));
                            }
                            pendingInfoItem = null;
                            trackInfoTask = null;
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(metadatareadycallback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // The asset path is prefixed with the playlist's folder when it has
                            // one; for example, folder "music" and uri "a.mp3" give "music/a.mp3".
                            if (folder != null && !"".equals(folder))
                                uri = folder + "/" + uri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{
                                    getAssets().openFd(uri)
                            });
                        } catch (IOException ioexception) {
                            ioexception.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (uiHandler != null)
                                uiHandler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.error_getting_track_info));
                                    }

                                });
                        }
                    } else {
                        FileMetadataLoader fileMetadataLoader = new FileMetadataLoader(metadatareadycallback);
                        trackInfoTask = fileMetadataLoader;
                        fileMetadataLoader.execute(new String[]{
                                item.uri
                        });
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(3);
                    }

                });
            }
        }
    }

    /**
     * Checks the radio entries that match the saved modes. An unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleitem = menu.findItem(R.id.shuffle_mode);
        if (shuffleitem != null) {
            SubMenu submenu = shuffleitem.getSubMenu();
            if (submenu != null) {
                MenuItem shuffleitem2 = submenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleitem2 != null)
                    shuffleitem2.setChecked(true);
            }
        }
        MenuItem repeatitem = menu.findItem(R.id.repeat_mode);
        if (repeatitem != null) {
            SubMenu submenu = repeatitem.getSubMenu();
            if (submenu != null) {
                int i;
                Playlist.RepeatMode repeatmode = loadRepeatMode();
                switch (repeatmode) {
                    default:
                    case OFF:
                        i = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuitem2 = submenu.findItem(i);
                if (menuitem2 != null)
                    menuitem2.setChecked(true);
            }
        }
        boolean flag = super.onPrepareOptionsMenu(menu);
        return flag;
    }

    /**
     * -1 means nothing pending. Both are set before any dialog or permission request and cleared
     * on every outcome.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionPosition = -1;

    /**
     * Request codes 1 to 3 are the mediaType values passed to requestPermissions; the sound is set
     * only when the first grant result is PERMISSION_GRANTED. The pending pair is cleared after
     * every result, even for codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsMedia(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsMedia(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsMedia(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Coming back to an expandable playlist resumes ads and reloads from the manager's last
     * status: an EXPANDED status expands again, and SAVED loads the file with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus playliststatus =
                    Audio215655_PlaylistManager.getStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playliststatus == PlaylistStatus.SAVED) {
                loadSavedPlaylist(86400000L);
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

    /**
     * Records that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is captured only while the info dialog is open. Every other field is
     * written each time, nulls included, to match the reads in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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

    /**
     * The service is bound with the START action at most once per start. Each receiver is
     * registered only if onStop has not left one in place. The seek bar is then refreshed from
     * whatever state the service is already in.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent =
                        new Intent("com.telsafen.nehakakkar.audio.action.START", null,
                                this, AudioService.class);
                intent.putExtra("com.telsafen.nehakakkar.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            // The filter takes the five playback actions that AudioServiceReceiver tests.
            IntentFilter intentfilter1 = new IntentFilter(AUDIOSERVICE_STATECHANGE_ACTION);
            intentfilter1.addAction(AUDIOSERVICE_NOWPLAYINGCHANGE_ACTION);
            intentfilter1.addAction(AUDIOSERVICE_POSITIONCHANGE_ACTION);
            intentfilter1.addAction(AUDIOSERVICE_TRACKCHANGE_ACTION);
            intentfilter1.addAction(AUDIOSERVICE_ERROR_ACTION);
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentfilter1);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentfilter2 =
                    new IntentFilter(ACTION_RINGTONE_SET);
            intentfilter2.addAction("com.telsafen.nehakakkar.SetRingtoneService.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentfilter2);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentfilter3 =
                    new IntentFilter("com.telsafen.nehakakkar.Audio215655.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter3.addAction("com.telsafen.nehakakkar.Audio215655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter3.addAction("com.telsafen.nehakakkar.Audio215655.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter3.addAction("com.telsafen.nehakakkar.Audio215655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter3.addAction("com.telsafen.nehakakkar.Audio215655.PlaylistManager.broadcast.ERROR");
            intentfilter3.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentfilter3);
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds and unregisters everything. Cached views are cleared so onStart looks
     * them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio215655_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * If the menu item exists, its action view is expanded now; otherwise refreshSpinning asks
     * onCreateOptionsMenu to do it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Negative positions are ignored; any other position plays that row.
     */
    @Override
    public final void onItemClick(int i) {
        if (i >= 0) {
            playTrackAt(i);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the row position and its group id is the action that
     * onContextItemSelected switches on. The info entry needs a real item, and the ringtone entry
     * needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The first fully visible row is stored, and 0 is stored when none is fully visible.
     * commit() writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            // Mode 0 opens the activity's private preferences file, separate from the
            // APP_PREFERENCES file that holds the shuffle and repeat modes.
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LISTINDEX, index);
                    {
                        if (playlist != null) {
                            editor.putString(PREF_PLAYERSTATE, playlist.playbackState.name());
                            editor.putInt(PREF_CURRENTTRACK, playlist.getCurrentIndex());
                        }
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds this same playlist, whether or not audio is
     * actually playing.
     */
    private boolean isPlaylistPlaying() {
        boolean flag;
        boolean flag1;
        if (audioService != null) {
            boolean flag2 = false;
            if (playlist != null)
                flag2 = playlist.isSamePlaylist(audioService.getPlaylist());
            flag1 = flag2;
        } else {
            flag1 = false;
        }
        flag = flag1;
        return flag;
    }

    /**
     * The saved value defaults to SEQUENTIAL when the key is missing. The playlist, the service
     * and SEQUENTIAL are used only when no preferences object comes back.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shufflemode = null;
        SharedPreferences sharedpreferences =
                getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        if (sharedpreferences != null)
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString(
                    PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shufflemode == null)
            if (playlist != null)
                shufflemode = playlist.shuffleMode;
            else if (audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        return shufflemode;
    }

    /**
     * Same lookup as loadShuffleMode, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatmode = null;
        SharedPreferences sharedpreferences =
                getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        if (sharedpreferences != null)
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString(
                    PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        if (repeatmode == null)
            if (playlist != null)
                repeatmode = playlist.repeatMode;
            else if (audioService != null)
                repeatmode = audioService.getRepeatMode();
            else
                repeatmode = Playlist.RepeatMode.OFF;
        return repeatmode;
    }

    /**
     * A titled item becomes the title, then any of artist, album and year in brackets,
     * comma-separated, then the shareable uri. An untitled item uses its uri, or "" when there is
     * none. The result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem audioitem) {
        {
            String title = "";
            if (audioitem != null) {
                title = audioitem.title;
                if (title != null && title.length() > 0) {
                    String artist = audioitem.artist;
                    String album = audioitem.album;
                    String year = audioitem.year;
                    boolean flag = false;
                    if (artist != null && artist.length() > 0)
                        flag = true;
                    boolean flag2 = false;
                    if (album != null && album.length() > 0)
                        flag2 = true;
                    boolean flag4 = false;
                    if (year != null && year.length() > 0)
                        flag4 = true;
                    if (flag || flag2 || flag4) {
                        // For example, title "T", artist "A", no album and year "Y" give "T (A,
                        // Y)".
                        String s2 = title + " (";
                        if (flag) {
                            s2 = s2 + artist;
                            if (flag2)
                                s2 = s2 + ", " + album;
                            if (flag4)
                                s2 = s2 + ", " + year;
                        } else if (flag2) {
                            s2 = s2 + album;
                            if (flag4)
                                s2 = s2 + ", " + year;
                        } else if (flag4) {
                            s2 = s2 + year;
                        }
                        title = s2 + ")";
                    }
                    if (audioitem.hasShareableUri()) {
                        if (title.length() > 0)
                            title = title + " ";
                        title = title + audioitem.uri;
                    }
                } else {
                    title = audioitem.uri;
                    if (title != null && title.length() > 0)
                        title = audioitem.uri;
                    else
                        title = "";
                }
            }
            title = getString(R.string.listening_to, title);
            return title;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio215655_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The static checker decides, with the key "material", whether the parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a resource array, so navigation targets can change
        // without code changes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonymanager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts as STREAM and is reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Sequential mode restores the plain icon in the active colour. Shuffle keeps the current
     * drawable and switches to the normal colour, so "on" stands out from "off".
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            switch (shufflemode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * OFF shows the repeat icon in the active colour. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending in the normal colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            switch (repeatmode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * The new mode goes to the service, the playlist, the indicator and the saved preferences, in
     * that order. A toast appears only for a non-empty message, so menu choices, which pass null,
     * show none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode,
                               String s) {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences =
                getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * Turning shuffle on reshuffles this playlist. The service's playlist is reshuffled only when
     * it does not share order with this one, or when there is no local playlist. The mode is then
     * saved and the indicator updated.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode,
                                String s) {
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist playlist1 = null;
        if (audioService != null)
            playlist1 = audioService.getPlaylist();
        if (playlist1 != null) {
            playlist1.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !playlist1.sharesOrderWith(playlist)))
                playlist1.shuffle();
        }
        updateShuffleIndicator(shufflemode);
        SharedPreferences sharedpreferences =
                getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shufflemode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    // Refreshes the seek bar and current time once a second while playing.
    private Runnable seekBarUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // It reschedules itself only while playing, so pausing or stopping ends the
                    // loop.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The first call creates the adapter with this activity as both listeners; later calls swap in
     * the new playlist. The list then scrolls to the saved row. With a refresh pending, the first
     * track plays when the service is stopped, or when it is paused on another playlist:
     * isStopped() || (isPaused() && !samePlaylist).
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio215655));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null) {
                int i = sharedpreferences.getInt(PREF_LISTINDEX, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(i);
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
                refreshPending = false;
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist aplaylist = audioService.getPlaylist();
            if (aplaylist != null) {
                Playlist.ensureInitialized();
                // playlist is normally the same object as newPlaylist, because callers assign the
                // field first. When the service's playlist matches it, the index repair is
                // skipped. When the ids differ, the method returns without touching the service.
                if (!aplaylist.matches(playlist)) {
                    if (!aplaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is searched in newPlaylist, first as an item and
                    // then by uri. For example, a current track at old index 3 and new index 5
                    // makes 5 current.
                    int i = aplaylist.getCurrentIndex();
                    if (i == -1 ||
                            !AudioItem.areSame(aplaylist.getItem(i), audioService.getCurrentItem())) {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if (audioitem != null) {
                            i = newPlaylist.indexOf(audioitem);
                            if (i == -1)
                                i = newPlaylist.indexOfUri(audioitem.uri);
                        } else {
                            i = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(i))
                        newPlaylist.setCurrentIndex(i);
                }
                // Copies the service state into the playlist, so rows know whether its current
                // track plays or pauses.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Needs a bound cache service and a non-empty uri, then checks whether the file exists at the
     * service's path for that uri.
     */
    private boolean hasCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Starts the timer that runs the blink runnable.
     */
    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it stops the timer and makes
     * sure the time is left visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up if needed, since this can run after onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Both indicators follow the saved preferences.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Each action here must match a string tested in AudioServiceReceiver.onReceive.
     */
    private static final String AUDIOSERVICE_STATECHANGE_ACTION =
            "com.telsafen.nehakakkar.broadcast.STATE_CHANGED";
    private static final String AUDIOSERVICE_ERROR_ACTION =
            "com.telsafen.nehakakkar.broadcast.ERROR";
    private static final String AUDIOSERVICE_NOWPLAYINGCHANGE_ACTION =
            "com.telsafen.nehakakkar.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String AUDIOSERVICE_POSITIONCHANGE_ACTION =
            "com.telsafen.nehakakkar.broadcast.POSITION_CHANGED";
    private static final String AUDIOSERVICE_TRACKCHANGE_ACTION =
            "com.telsafen.nehakakkar.broadcast.TRACK_CHANGED";
    /**
     * REPEAT_MODE and PLAYLIST_MODE live in the APP_PREFERENCES file; listIndex, currentTrack and
     * playerState live in the activity's own preferences.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_LISTINDEX = "listIndex";
    private static final String APP_PREFERENCES =
            "com.telsafen.nehakakkar.AudioActivity";
    private static final String PREF_CURRENTTRACK = "currentTrack";
    private static final String PREF_PLAYERSTATE = "playerState";
    private static final String ACTION_RINGTONE_SET =
            "com.telsafen.nehakakkar.SetRingtoneService.RINGTONE_SET";
    /**
     * True while dialog 2 is open; OK or cancel clears it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Installs playlists delivered by the manager service. playing is computed against the old
     * playlist before it is replaced. It turns false when no service is bound, or when the service
     * holds a different non-null playlist. A service with a null playlist leaves it true.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playing = true;
            String s = intent.getAction();
            if ("com.telsafen.nehakakkar.Audio215655.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(s)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    playing = false;
                // The saved modes override whatever the loaded file held, so the list matches the
                // indicators.
                Playlist.RepeatMode repeatmode = loadRepeatMode();
                Playlist.ShuffleMode shufflemode = loadShuffleMode();
                Playlist playlist1 = Audio215655_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A loaded playlist is saved again at once, which refreshes its saved copy.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            } else if ("com.telsafen.nehakakkar.Audio215655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(s)) {
                // Nothing usable was saved, or it was too old, so the playlist is rebuilt from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.telsafen.nehakakkar.Audio215655.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(s)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    playing = false;
                Playlist.RepeatMode repeatmode = loadRepeatMode();
                Playlist.ShuffleMode shufflemode = loadShuffleMode();
                Playlist playlist1 = Audio215655_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.telsafen.nehakakkar.Audio215655.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(s) && "com.telsafen.nehakakkar.Audio215655.PlaylistManager.broadcast.ERROR"
                    .equals(s)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                // changes the UI, by stopping the refresh spin.
                String playliststatus = intent
                        .getStringExtra("com.telsafen.nehakakkar.PlaylistManager.extra.STATUS");
                if (playliststatus != null) {
                    PlaylistStatus playliststatus0 = PlaylistStatus.valueOf(playliststatus);
                    switch (playliststatus0) {
                        default:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }
}
