/*
 * Removes progress dialog 3 from its Audio215675 owner and shows a long toast saying that the
 * track info could not be got.
 */
package com.telsafen.nehakakkar;

import android.widget.Toast;

final class Audio215675_TrackInfoFailure implements Runnable
{
  final Audio215675 owner;

  Audio215675_TrackInfoFailure(Audio215675 audio)
  {
    owner = audio;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
