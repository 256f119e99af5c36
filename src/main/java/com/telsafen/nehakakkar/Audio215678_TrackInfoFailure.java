/*
 * Ends a failed track-info request on an Audio215678 screen: the progress dialog is removed and a
 * long toast reports that no info was found.
 */
package com.telsafen.nehakakkar;

import android.widget.Toast;

final class Audio215678_TrackInfoFailure implements Runnable {
	final Audio215678 audio;
    Audio215678_TrackInfoFailure(final Audio215678 audio) {
		this.audio = audio;
	}

	/**
	 * Closes dialog 3 and shows a toast. No track-info fields change, so showingTrackInfo keeps
	 * its value.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
