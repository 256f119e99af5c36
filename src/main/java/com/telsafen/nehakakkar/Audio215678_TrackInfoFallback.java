/*
 * Opens the info dialog on an Audio215678 screen for an item whose tags are not available, after
 * closing the progress dialog and dropping the pending lookup.
 */
package com.telsafen.nehakakkar;

final class Audio215678_TrackInfoFallback implements Runnable {
	final Audio215678 audio;
	final AudioItem item;
    Audio215678_TrackInfoFallback(final Audio215678 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Fallback without track info: artist, album and year are cleared; title and description come
	 * from the item.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.dismissTrackInfoProgress();
		// Here this runs before any field changes; the loaded callback runs it after
		// showingTrackInfo is set.
		audio.onPlayerTrackInfoChanged();
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Runs after the description is stored, so it acts on the item's text.
		audio.cleanTrackInfoDescription();
		// Fields are set before showDialog(2) so the dialog reads them.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
