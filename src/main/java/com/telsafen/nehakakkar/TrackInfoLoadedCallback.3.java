package com.telsafen.nehakakkar;

// Track info loaded callback
final class TrackInfoLoadedCallback
implements TrackInfoCallback {
	final Audio218480 activity;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio218480 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        activity.removeDialog(3);
        
        activity.removeBufferingMessage();
        activity.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with artist, album and year blank. Title and
        // description always come from the item.
        if(trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showShareMenuItem();
        activity.showingTrackInfo = true;
        activity.showBufferingMessage();
        activity.showDialog(2);
    }
}
