/*
 * Ends a tag lookup for one item on an Audio215678 screen by filling its track fields and opening
 * info dialog 2.
 */
package com.telsafen.nehakakkar;

final class Audio215678_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio215678 audio;
	final AudioItem item;
    Audio215678_TrackInfoLoadedCallback(final Audio215678 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// The progress dialog is closed before the info dialog opens.
		audio.removeDialog(3);
		audio.dismissTrackInfoProgress();
		
		// Title and description always come from the item, whatever the lookup returned.
		audio.trackInfoTitle = item.title;
		// Null info clears artist, album and year so no values remain from an earlier track.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// A tag lookup has no stream status, so that field is always emptied.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.cleanTrackInfoDescription();
		// All fields are set before showDialog(2) so the dialog reads current values.
		audio.showingTrackInfo = true;
		// Runs after showingTrackInfo is set, whereas the fallback runs it before any field
		// changes.
		audio.onPlayerTrackInfoChanged();
		audio.showDialog(2);
	}
}
