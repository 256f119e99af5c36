package com.telsafen.nehakakkar;

/**
 * Shows dialog 2 on Audio215660 using only the AudioItem's own title and description, after
 * removing dialog 3 and dismissing progress.
 */
final class TrackInfoFallback implements Runnable {

    final Audio215660 activity;
    final AudioItem item;

    TrackInfoFallback(Audio215660 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.dismissTrackInfoProgress();
        // Views are reset before the fields are set; artist, album, year and shoutcast become
        // empty strings.
        activity.resetTrackInfoViews();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // Refresh runs after every field is set, so the views match what dialog 2 shows.
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
