/*
 * Opens dialog 2 for an item without fetched metadata: it removes dialog 3, then clears and resets
 * the track info. It then takes the title and description from the item and leaves the other
 * fields empty.
 */
package com.telsafen.nehakakkar;

final class ShowTrackRunnable
implements Runnable
{
  final Audio215670 activity;
  final AudioItem item;
  
  ShowTrackRunnable(Audio215670 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.resetTrackInfoState();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoDisplay();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
