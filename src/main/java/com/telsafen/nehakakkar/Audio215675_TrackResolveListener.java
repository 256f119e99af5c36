/*
 * Ties one Audio215675 owner and one AudioItem together: a stream status result goes to the
 * owner's showTrackInfo for that item, and some failures leave their text in the owner's lastHtml.
 */
package com.telsafen.nehakakkar;

/**
 * Listener bound to one item, passing load results back to the owner.
 */
final class Audio215675_TrackResolveListener implements ResultCallback.PlaylistListener
{
  final Audio215675 owner;
  final AudioItem item;

  Audio215675_TrackResolveListener(Audio215675 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void onResult(LoadResult result) {
    owner.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String html, int code) {
    // Only codes -3 and -1 keep the html. Every other code is ignored.
    switch (code) {
    case -3:
    case -1:
      owner.lastHtml = html;
      break;
    }
  }
}
