/*
 * When metadata arrives, removes dialog 3, fills the activity's track-info fields and opens dialog
 * 2. The title and description come from the item, and artist, album and year come from the info.
 */
package com.telsafen.nehakakkar;

final class MetadataLoadedCallback
implements TrackInfoCallback
{
  final Audio215670 activity;
  final AudioItem item;
  
  MetadataLoadedCallback(Audio215670 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    // A null info still opens the dialog, with empty artist, album and year.
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoDisplay();
    this.activity.showingTrackInfo = true;
    // Here the reset runs after the fields are set, whereas ShowTrackRunnable resets before
    // setting them.
    this.activity.resetTrackInfoState();
    this.activity.showDialog(2);
  }
}
