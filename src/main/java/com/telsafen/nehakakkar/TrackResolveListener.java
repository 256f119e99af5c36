/*
 * Passes a resolved LoadResult for one AudioItem to Audio215660.showTrackInfo.
 */
package com.telsafen.nehakakkar;

final class TrackResolveListener implements ResultCallback.PlaylistListener {

    final Audio215660 activity;
    final AudioItem item;

    @Override
    public final void onError(String url, int code) {
        // Codes -1 and -3 store the url in lastBadHtml; every other code is ignored.
        switch (code) {
            case -1:
            case -3:
                activity.lastBadHtml = url;
                break;

            default:
                break;
        }
    }

    @Override
    public final void onResult(LoadResult info) {
        activity.showTrackInfo(item, info);
    }

    TrackResolveListener(Audio215660 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
