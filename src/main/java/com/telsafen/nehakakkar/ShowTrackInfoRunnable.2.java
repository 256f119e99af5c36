package com.telsafen.nehakakkar;

// Show track info without extra data
final class ShowTrackInfoRunnable
implements Runnable {
	final Audio218480 activity;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio218480 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
        // Same steps as the loaded-info path, but artist, album and year are always blank. Every
        // field is set before showDialog(2) is called.
        activity.removeDialog(3);
        activity.removeBufferingMessage();
        activity.showBufferingMessage();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showShareMenuItem();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
