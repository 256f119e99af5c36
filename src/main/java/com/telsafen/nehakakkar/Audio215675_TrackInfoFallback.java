/*
 * Runs on the owner's screen when a lookup yields nothing: dialog 3 goes, the owner's track fields
 * get empty tags and the item's own text, and dialog 2 opens with showingTrackInfo set.
 */
package com.telsafen.nehakakkar;

/**
 * Variant used when no metadata is available: only the title and description come from the item.
 */
final class Audio215675_TrackInfoFallback implements Runnable
{
  final Audio215675 owner;
  final AudioItem item;

  Audio215675_TrackInfoFallback(Audio215675 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.clearTrackInfoState();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshTrackInfo();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
