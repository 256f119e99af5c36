package com.telsafen.nehakakkar;

// Track resolved callback
final class TrackResolveListener
implements TrackResolver.ResolveListener {
	final Audio218480 activity;
	final AudioItem item;
	
	TrackResolveListener(Audio218480 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResolved(LoadResult loadResult) {
		activity.showTrackInfo(item, loadResult);
    }
	
	@Override
	public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml; every other error code is dropped.
        switch (code) {
        default:
        	return;

        case -3:
        case -1:
            activity.lastBadHtml = message;
            return;
        }
    }
}
