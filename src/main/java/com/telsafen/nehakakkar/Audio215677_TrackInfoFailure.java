/*
 * Removes the Audio215677 owner's progress dialog 3 and tells the user with a long toast that no
 * track info could be got.
 */
package com.telsafen.nehakakkar;

import android.widget.Toast;

final class Audio215677_TrackInfoFailure implements Runnable {
    
    Audio215677_TrackInfoFailure(final Audio215677 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio215677 owner;
}
