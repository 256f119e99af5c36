package com.telsafen.nehakakkar;

import android.widget.Toast;

final class Audio215675$19 implements Runnable
{
  final Audio215675 owner;

  Audio215675$19(Audio215675 audio)
  {
    owner = audio;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
