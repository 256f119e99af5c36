package com.telsafen.nehakakkar;

/**
 * Passes a resolved load to Audio215677 through showTrackInfo. Error codes -3 and -1 keep their
 * message in lastBadHtml; other codes are ignored.
 */
final class Audio215677$16 implements ResultCallback.PlaylistListener {
    
    Audio215677$16(final Audio215677 this$0, final AudioItem val$aAudioItem) {
        this.this$0 = this$0;
        this.val$aAudioItem = val$aAudioItem;
    }
    
    @Override
    public final void onResult(final LoadResult loadResult) {
        this.this$0.showTrackInfo(this.val$aAudioItem, loadResult);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        switch (n) {
            case -3: 
            case -1: {
                this.this$0.lastBadHtml = s;
                break;
            }
            default:
                break;
        }   
    }
    
    final Audio215677 this$0;
    final AudioItem val$aAudioItem;
}
