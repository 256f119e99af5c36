package com.telsafen.nehakakkar;

/**
 * Forwards the resolve result for one AudioItem to the owning Audio215664.
 */
final class TrackResolveListener implements ResultCallback.PlaylistListener {

    final Audio215664 outer;

    private final AudioItem item;

    TrackResolveListener(Audio215664 audio215664, AudioItem audioitem)
    {
        outer = audio215664;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadResult)
    {
        outer.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        switch (errorCode)
        {
            // Only codes -3 and -1 keep the returned HTML. Other codes are dropped.
            case -3:
            case -1:
                outer.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
