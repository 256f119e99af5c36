package com.telsafen.nehakakkar;

/**
 * Fills the track info fields from trackInfo, then replaces dialog 3 with dialog 2. Title and
 * description always come from the AudioItem.
 */
final class Audio215677$17 implements TrackInfoCallback {
    
    Audio215677$17(final Audio215677 this$0, final AudioItem val$aAudioItem) {
        this.this$0 = this$0;
        this.val$aAudioItem = val$aAudioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.dismissTrackInfoProgress();
        this.this$0.trackInfoTitle = this.val$aAudioItem.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            // Empty strings rather than null when no info came back.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$aAudioItem.description;
        this.this$0.refreshTrackInfoViews();
        // Set before resetTrackInfoState and showDialog(2) run.
        this.this$0.showingTrackInfo = true;
        this.this$0.resetTrackInfoState();
        this.this$0.showDialog(2);
    }
    
    final Audio215677 this$0;
    final AudioItem val$aAudioItem;
}
