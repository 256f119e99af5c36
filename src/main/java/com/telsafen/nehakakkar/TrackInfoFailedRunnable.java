/*
 * Runnable that removes dialog 3 from the given Audio218480 and shows a long toast saying the
 * track info could not be obtained.
 */
package com.telsafen.nehakakkar;

import android.widget.Toast;

// Track info load failed
final class TrackInfoFailedRunnable
implements Runnable {
	final Audio218480 activity;
	
	TrackInfoFailedRunnable(Audio218480 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
