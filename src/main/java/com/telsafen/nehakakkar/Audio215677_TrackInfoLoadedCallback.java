/*
 * Ends a tag lookup for one item on an Audio215677 screen.
 */
package com.telsafen.nehakakkar;

/**
 * Fills the track info fields from trackInfo, then replaces dialog 3 with dialog 2. Title and
 * description always come from the AudioItem.
 */
final class Audio215677_TrackInfoLoadedCallback implements TrackInfoCallback {
    
    Audio215677_TrackInfoLoadedCallback(final Audio215677 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        // The owner's task and pending item are cleared before any field changes.
        this.owner.dismissTrackInfoProgress();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            // Artist, album and year are copied exactly as the TrackInfo holds them.
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            // Empty strings rather than null when no info came back.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // A tag lookup has no stream status, so that section is always emptied.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        // Set before resetTrackInfoState and showDialog(2) run.
        this.owner.showingTrackInfo = true;
        this.owner.resetTrackInfoState();
        this.owner.showDialog(2);
    }
    
    final Audio215677 owner;
    final AudioItem item;
}
