/*
 * Removes dialog 3 from the given Audio215660 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.telsafen.nehakakkar;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {

    final Audio215660 activity;

    TrackInfoFailure(Audio215660 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
