/*
 * Holds one owner and one item, so the stream status lookup it listens to reports back for that
 * item.
 */
package com.telsafen.nehakakkar;

/**
 * Passes a resolved load to Audio215677 through showTrackInfo. Error codes -3 and -1 keep their
 * message in lastBadHtml; other codes are ignored.
 */
final class Audio215677_TrackResolveListener implements ResultCallback.PlaylistListener {
    
    Audio215677_TrackResolveListener(final Audio215677 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(final LoadResult loadResult) {
        // The result is passed on unchanged, null included.
        this.owner.showTrackInfo(this.item, loadResult);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        switch (code) {
            case -3: 
            case -1: {
                this.owner.lastBadHtml = url;
                break;
            }
            default:
                break;
        }   
    }
    
    final Audio215677 owner;
    final AudioItem item;
}
