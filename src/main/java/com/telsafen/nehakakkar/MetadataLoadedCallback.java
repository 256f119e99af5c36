package com.telsafen.nehakakkar;

/**
 * Removes dialog 3, fills the track info fields and shows dialog 2. Title and description always
 * come from the item.
 */
final class MetadataLoadedCallback
implements TrackInfoCallback
{
  final Audio215670 activity;
  final AudioItem item;
  
  MetadataLoadedCallback(Audio215670 paramAudio215670, AudioItem paramAudioItem)
  {
    this.activity = paramAudio215670;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    // Without metadata, the fields are blanked so values from an earlier track are not shown.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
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
    this.activity.resetTrackInfoState();
    this.activity.showDialog(2);
  }
}
