package com.telsafen.nehakakkar;

import android.widget.Toast;

final class Audio215678$19 implements Runnable {
	final Audio215678 audio;
    Audio215678$19(final Audio215678 $outer) {
		audio = $outer;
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
