package com.telsafen.nehakakkar;

/**
 * Fills Audio215660's track fields from a TrackInfo result plus the AudioItem's title and
 * description, then removes dialog 3 and shows dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio215660 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.dismissTrackInfoProgress();
        activity.trackTitle = item.title;
        // A null info clears artist, album and year to empty strings instead of failing; shoutcast
        // is always cleared.
        if (info != null) {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackYear = info.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        // Here resetTrackInfoViews runs after refreshTrackInfoViews, the reverse of the order in
        // TrackInfoFallback.
        activity.resetTrackInfoViews();
        activity.showDialog(2);
    }

    TrackInfoLoadedCallback(Audio215660 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
