/*
 * Shows the info dialog on an Audio215677 screen for an item whose tags are not available. Dialog
 * 3 is removed, the pending lookup dropped, and the fields are set from the item alone.
 */
package com.telsafen.nehakakkar;

/**
 * Same steps as Audio215677_TrackInfoLoadedCallback with no track info: artist, album and year are cleared. Here
 * resetTrackInfoState runs before the fields are filled, not after.
 */
final class Audio215677_TrackInfoFallback implements Runnable {
    
    Audio215677_TrackInfoFallback(final Audio215677 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.dismissTrackInfoProgress();
        this.owner.resetTrackInfoState();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The fields are pushed into the views before dialog 2 is requested, so it opens with this
        // item's text.
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
    
    final Audio215677 owner;
    final AudioItem item;
}
