package com.telsafen.nehakakkar;

import android.widget.Toast;

/**
 * Removes dialog 3, then shows a long toast, since duration 1 is Toast.LENGTH_LONG.
 */
final class TrackInfoErrorRunnable
implements Runnable
{
  final Audio215670 activity;
  
  TrackInfoErrorRunnable(Audio215670 paramAudio215670)
  {
    this.activity = paramAudio215670;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
