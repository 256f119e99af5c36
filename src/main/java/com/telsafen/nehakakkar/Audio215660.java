/*
 * Drives an audio list screen. onCreate builds the playlist straight from resource arrays when it
 * is not expandable; otherwise it asks Audio215660_PlaylistManager to load the saved file, and a
 * receiver registered in onStart swaps in the manager's playlist when its broadcasts arrive.
 * onStop saves through the manager and drops the receiver. A track-info request runs from the
 * context menu to progress dialog 3, whose onPrepareDialog starts one of three lookups, then to a
 * callback that fills the track fields and opens dialog 2. trackInfoTask and pendingTrackInfoItem
 * hold the lookup in flight, and dismissTrackInfoProgress() clears them.
 */
package com.telsafen.nehakakkar;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * An audio screen without a player: it lists its playlist, which its playlist manager expands and
 * saves, and shows a track's info from the row's context menu.
 */
public class Audio215660 extends AndromoActivity implements PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * These are the ids of the managed dialogs and of the context-menu group. The menu item id
     * carries the row position, so only the group id tells track-info items apart from others.
     */
    static final int DIALOG_TRACK_INFO = 2, DIALOG_GETTING_TRACK_INFO = 3, GROUP_TRACK_INFO = 6;
    /**
     * PLAYLIST_ID marks every playlist built here; PLAYLIST_FILE is the name passed to the manager
     * for loading and saving.
     */
    static final String PLAYLIST_ID = "Audio215660/playlist_692859_675887_215660",
            PLAYLIST_FILE = "Audio215660_playlist.json";

    /**
     * Shared by all instances; ParentChecker has no fields.
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays null while an expandable playlist is still loading or expanding; the adapter is
     * created with it anyway.
     */
    Playlist playlist;
    RecyclerView recyclerView;
    Handler handler;
    boolean playlistExpandable;
    BroadcastReceiver playlistReceiver;
    /**
     * Held as a raw InfoTask, so any of the three lookup task types fits;
     * dismissTrackInfoProgress() clears it and onDestroy cancels it.
     */
    InfoTask trackInfoTask;
    /**
     * Set from the context menu and read by onPrepareDialog for dialog 3; it is null when there is
     * no playlist.
     */
    AudioItem pendingTrackInfoItem;
    View trackInfoView;
    int trackInfoScrollY;

    // Read and written by the track-info helpers.
    String trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription;
    /**
     * True from the moment dialog 2 is requested until its OK button is pressed or it is
     * cancelled.
     */
    boolean showingTrackInfo;
    /**
     * Compared with a live stream's URI before a status lookup; when they are equal, the lookup is
     * skipped and an empty result is shown instead.
     */
    volatile String lastBadHtml;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio215660_activity_title);
        handler = new Handler();
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // An expandable playlist comes from the manager: from the saved file, or expanded anew.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio215660_track_types,
                R.array.Audio215660_track_files);
        // A fixed playlist is built at once from the four parallel arrays. For an expandable one,
        // a load starts only when the manager is not already loading or expanding; otherwise the
        // playlist stays null until a broadcast arrives.
        if (!playlistExpandable)
            playlist = newBuilder().addTracks(this, R.array.Audio215660_track_files,
                    R.array.Audio215660_track_titles, R.array.Audio215660_track_descriptions,
                    R.array.Audio215660_track_types).build();
        else if (!Audio215660_PlaylistManager.isLoadingOrExpanding(this))
            loadPlaylist();
        // Runs in every case, so the list has an adapter even while the playlist is still null.
        refreshList();
    }

    private Playlist.PlaylistBuilder newBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        // Records the concrete class name, so a subclass records itself rather than Audio215660.
        builder.ownerClassName = getClass().getName();
        return builder;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The null check keeps a repeated onStart from registering a second receiver; only
        // expandable playlists need the manager's broadcasts.
        if (playlistExpandable && playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(Audio215660_PlaylistManager.Broadcast.PLAYLIST_LOADED);
            filter.addAction(Audio215660_PlaylistManager.Broadcast.PLAYLIST_NOT_LOADED);
            filter.addAction(Audio215660_PlaylistManager.Broadcast.PLAYLIST_EXPANDED);
            filter.addAction(Audio215660_PlaylistManager.Broadcast.ERROR_UPDATING_PLAYLIST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onPlaylistBroadcast(intent);
                }
            };
            registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // No save is started while the manager reports saving or expanding. The receiver is
        // dropped either way, so the list next changes on a broadcast received after a later
        // onStart.
        if (playlistExpandable && !Audio215660_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A lookup still in flight is cancelled so that it does not outlive the screen.
        if (trackInfoTask != null)
            trackInfoTask.cancel(true);
    }

    /**
     * A loaded or expanded playlist is shown; one that could not be loaded is expanded anew.
     */
    void onPlaylistBroadcast(Intent intent) {
        String action = intent.getAction();
        if (Audio215660_PlaylistManager.Broadcast.PLAYLIST_LOADED.equals(action)
                || Audio215660_PlaylistManager.Broadcast.PLAYLIST_EXPANDED.equals(action)) {
            // Both actions leave the result in the manager's static current playlist, which is
            // read here instead of from the intent.
            playlist = Audio215660_PlaylistManager.getCurrentPlaylist();
            refreshList();
        } else if (Audio215660_PlaylistManager.Broadcast.PLAYLIST_NOT_LOADED.equals(action)) {
            // A failed load falls back to a fresh expansion from the resource arrays, which the
            // manager is told to save afterwards.
            expandPlaylist();
        }
    }

    private void loadPlaylist() {
        Intent intent = new Intent(Audio215660_PlaylistManager.Action.LOAD_PLAYLIST, null, this,
                Audio215660_PlaylistManager.class);
        intent.putExtra(Audio215660_PlaylistManager.Extra.FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audio215660_PlaylistManager.Extra.MAX_AGE_MILLISECS,
                Audio215660_PlaylistManager.DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
        startService(intent);
    }

    private void expandPlaylist() {
        // The manager's current playlist is replaced by an empty one with this screen's id before
        // the service starts.
        Audio215660_PlaylistManager.setCurrentPlaylist(newBuilder().build());
        Intent intent = new Intent(Audio215660_PlaylistManager.Action.EXPAND_PLAYLIST, null, this,
                Audio215660_PlaylistManager.class);
        intent.putExtra(Audio215660_PlaylistManager.Extra.FILES_RES_ID, R.array.Audio215660_track_files);
        intent.putExtra(Audio215660_PlaylistManager.Extra.TITLES_RES_ID, R.array.Audio215660_track_titles);
        intent.putExtra(Audio215660_PlaylistManager.Extra.DESCRIPTIONS_RES_ID,
                R.array.Audio215660_track_descriptions);
        intent.putExtra(Audio215660_PlaylistManager.Extra.TRACK_TYPES_RES_ID, R.array.Audio215660_track_types);
        intent.putExtra(Audio215660_PlaylistManager.Extra.FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audio215660_PlaylistManager.Extra.SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void savePlaylist() {
        // The request carries only the file name, so the playlist to save is handed over through
        // the manager's current playlist first.
        Audio215660_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(Audio215660_PlaylistManager.Action.SAVE_PLAYLIST, null, this,
                Audio215660_PlaylistManager.class);
        intent.putExtra(Audio215660_PlaylistManager.Extra.FILENAME, PLAYLIST_FILE);
        startService(intent);
    }

    private void refreshList() {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The first call creates the adapter with this activity as its click and context-menu
        // listener; later calls reuse it and redraw every row.
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio215660));
        } else {
            adapter.setPlaylist(playlist);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * There is no player here, so a tap does nothing.
     */
    @Override
    public void onItemClick(int position) {
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The row position becomes the menu item id, and onContextItemSelected reads it back to
        // find the track.
        menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != GROUP_TRACK_INFO)
            return super.onContextItemSelected(item);
        // A long press on row 4, for example, gives menu item id 4 and then playlist.getItem(4).
        pendingTrackInfoItem = playlist == null ? null : playlist.getItem(item.getItemId());
        // The lookup itself starts in onPrepareDialog, which runs each time this dialog is shown.
        showDialog(DIALOG_GETTING_TRACK_INFO);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog cancels the lookup, clears the pending state and
            // removes the dialog, so the next request builds a new one.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null)
                        trackInfoTask.cancel(true);
                    dismissTrackInfoProgress();
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
            return progress;
        }
        if (id == DIALOG_TRACK_INFO) {
            // Kept so that resetTrackInfoViews and refreshTrackInfoViews can reach the fields; it
            // is inflated without a parent because the dialog holds it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 3 starts the lookup of the pending item: a live stream's status page (unless it is
     * the page that last failed), an asset's or a file's tags.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            refreshTrackInfoViews();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = pendingTrackInfoItem;
            if (item == null) {
                // Posted to the handler, so it runs after the dialog now being prepared has been
                // shown.
                handler.post(new TrackInfoFailure(this));
            } else if (item.type.isLiveStream()) {
                if (!item.uri.equals(lastBadHtml)) {
                    ResultCallback task = new ResultCallback(new TrackResolveListener(this, item));
                    trackInfoTask = task;
                    task.execute(item.uri);
                } else {
                    // LoadResult.empty() makes showTrackInfo show only the item's title and
                    // description.
                    showTrackInfo(item, LoadResult.empty());
                }
            } else if (item.isAsset()) {
                // A null or empty folder leaves the URI as the asset name; otherwise folder
                // "music" and URI "a.mp3" give "music/a.mp3".
                String name = playlist.folder == null || playlist.folder.length() == 0
                        ? item.uri : playlist.folder + "/" + item.uri;
                try {
                    AssetFileDescriptor fd = getAssets().openFd(name);
                    AssetInfoTask task = new AssetInfoTask(new TrackInfoLoadedCallback(this, item));
                    trackInfoTask = task;
                    task.execute(fd);
                } catch (IOException e) {
                    // openFd fails for a missing asset and also for one stored compressed; the
                    // fallback shows the item's own title and description.
                    handler.post(new TrackInfoFallback(this, item));
                }
            } else {
                // Any other item is read through its URI by FileMetadataLoader.
                FileMetadataLoader task = new FileMetadataLoader(new TrackInfoLoadedCallback(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
            }
        }
    }

    /**
     * Called from a lookup callback: swaps the progress dialog for the info dialog, with the
     * stream's status when there is one.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // The task and pending item are cleared at once; the dialog changes are posted to the
        // handler.
        dismissTrackInfoProgress();
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String separator = System.getProperty("line.separator");
                // A null result and the shared empty result, compared by identity, both take the
                // plain branch.
                if (result != null && result != LoadResult.empty()) {
                    // With a song title "Live Now", the title reads the item title, a blank line,
                    // then "Live Now".
                    trackTitle = result.getSongTitle().length() > 0
                            ? item.title + separator + separator + result.getSongTitle() : item.title;
                    // A non-zero status counts as online; the listener counts and the bitrate fill
                    // the format arguments of the string resources.
                    trackShoutcast = getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + separator
                            + getString(R.string.metadata_current_listeners, result.currentListeners,
                            result.uniqueListeners) + separator
                            + getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
                            + getString(R.string.metadata_max_listeners, result.maxListeners) + separator
                            + getString(R.string.metadata_bitrate, result.bitrate);
                } else {
                    trackTitle = item.title;
                    trackShoutcast = "";
                }
                // A stream lookup gives none of these tags, so their sections end up hidden.
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                // Only the scroll position is reset here; the fields reach the views when
                // onPrepareDialog for dialog 2 calls refreshTrackInfoViews.
                resetTrackInfoViews();
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    void dismissTrackInfoProgress() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Scrolls the info back to its top; the fields stay.
     */
    void resetTrackInfoViews() {
        trackInfoScrollY = 0;
        if (trackInfoView != null) {
            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
                scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Puts the fields into the info view; a section without text is hidden with its heading.
     */
    void refreshTrackInfoViews() {
        // Nulls become empty strings first, so showSection can call length() and a section with no
        // value is hidden.
        trackTitle = trackTitle != null ? trackTitle : "";
        trackArtist = trackArtist != null ? trackArtist : "";
        trackAlbum = trackAlbum != null ? trackAlbum : "";
        trackYear = trackYear != null ? trackYear : "";
        trackShoutcast = trackShoutcast != null ? trackShoutcast : "";
        trackDescription = trackDescription != null ? trackDescription : "";
        // The fields are normalised even before the view exists.
        if (trackInfoView == null)
            return;
        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (trackTitle.length() > 0)
            title.setText(trackTitle);
        else
            title.setText(R.string.track_has_no_title);
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackDescription);
    }

    private void showSection(int headingId, int lineId, int textId, String text) {
        int visibility = text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio215660_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent names come from a resource array, and ParentChecker needs each of them to
        // load as a class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
}
