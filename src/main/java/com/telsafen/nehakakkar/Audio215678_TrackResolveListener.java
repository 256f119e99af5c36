/*
 * Listens to a stream status lookup for one item on an Audio215678 screen: a result goes to
 * onHtmlLoaded with that item, and a failure may leave its text in lastBadHtml.
 */
package com.telsafen.nehakakkar;

/**
 * Binds the callback to one item, so the result is passed back for that item.
 */
final class Audio215678_TrackResolveListener implements ResultCallback.PlaylistListener {
	final Audio215678 audio;
	final AudioItem item;
    Audio215678_TrackResolveListener(final Audio215678 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final LoadResult result) {
		audio.onHtmlLoaded(item, result);
	}
	
	@Override
	public final void onError(final String text, final int status) {
		// Only codes -3 and -1 record the text; every other code is ignored.
		switch (status) {
			case -3:
			case -1: {
				audio.lastBadHtml = text;
				break;
			}
		}
	}
}
