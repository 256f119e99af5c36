package com.telsafen.nehakakkar;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio215664 outer;

    private final AudioItem item;

    TrackInfoLoadedCallback(Audio215664 audio215664, AudioItem audioitem)
    {
        outer = audio215664;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.dismissLoadingState();
        outer.trackInfoTitle = item.title;
        // A null result clears artist, album and year to empty strings instead of leaving previous
        // values.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The fields are assigned before the views are refreshed and dialog 2 is shown.
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.resetTrackInfoFields();
        outer.showDialog(2);
    }
}
