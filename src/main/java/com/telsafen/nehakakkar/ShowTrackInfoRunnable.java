/*
 * Fills and shows the track-info dialog of an Audio215664 from one AudioItem, taking only its
 * title and description.
 */
package com.telsafen.nehakakkar;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio215664 outer;

    private final AudioItem item;

    ShowTrackInfoRunnable(Audio215664 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.dismissLoadingState();
        outer.resetTrackInfoFields();
        outer.trackInfoTitle = item.title;
        // Fields the item cannot supply are blanked so values from an earlier track do not remain.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
