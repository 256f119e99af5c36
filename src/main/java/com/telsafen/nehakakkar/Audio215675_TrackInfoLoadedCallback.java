/*
 * Receives a TrackInfo for one AudioItem and moves the owner Audio215675 from progress dialog 3 to
 * info dialog 2, taking artist, album and year from the info and title and description from the
 * item.
 */
package com.telsafen.nehakakkar;

 /**
  * Fills the owner's track-info fields for one item, then shows dialog 2.
  */
 final class Audio215675_TrackInfoLoadedCallback implements TrackInfoCallback
{
  final Audio215675 owner;
  final AudioItem item;

  Audio215675_TrackInfoLoadedCallback(Audio215675 audio, AudioItem audioItem)
  {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.trackInfoTitle = item.title;
    // A null TrackInfo, which AssetInfoTask gives for an unreadable track, blanks the three tags
    // so that the previous track's values do not remain.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // The callback never supplies this field, so it is always cleared.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // The fields are refreshed before the flag is set and the dialog is shown.
    owner.refreshTrackInfo();
    owner.showingTrackInfo = true;
    owner.clearTrackInfoState();
    owner.showDialog(2);
  }
}
