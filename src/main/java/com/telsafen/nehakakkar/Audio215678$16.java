package com.telsafen.nehakakkar;

/**
 * Binds the callback to one item, so the result is passed back for that item.
 */
final class Audio215678$16 implements ResultCallback.PlaylistListener {
	final Audio215678 audio;
	final AudioItem item;
    Audio215678$16(final Audio215678 $outer, final AudioItem item) {
		audio = $outer;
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
