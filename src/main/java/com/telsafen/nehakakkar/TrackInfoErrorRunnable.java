/*
 * Closes dialog 3 on an Audio215664 and shows a long toast saying track info could not be fetched.
 */
package com.telsafen.nehakakkar;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio215664 outer;

    TrackInfoErrorRunnable(Audio215664 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
