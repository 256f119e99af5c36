package com.telsafen.nehakakkar;

/**
 * Same steps as Audio215677$17 with no track info: artist, album and year are cleared. Here
 * resetTrackInfoState runs before the fields are filled, not after.
 */
final class Audio215677$18 implements Runnable {
    
    Audio215677$18(final Audio215677 this$0, final AudioItem val$aAudioItem) {
        this.this$0 = this$0;
        this.val$aAudioItem = val$aAudioItem;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.dismissTrackInfoProgress();
        this.this$0.resetTrackInfoState();
        this.this$0.trackInfoTitle = this.val$aAudioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$aAudioItem.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
    
    final Audio215677 this$0;
    final AudioItem val$aAudioItem;
}
