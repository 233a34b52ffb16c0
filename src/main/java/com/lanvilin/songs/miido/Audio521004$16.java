package com.lanvilin.songs.miido;

/**
 * Track listener bound to one item. A loaded track is handed back to outer together with that
 * item.
 */
final class Audio521004$16 implements TrackLoader.Listener {
	final Audio521004 outer;
	final AudioItem item;

	Audio521004$16 (final Audio521004 arg1, final AudioItem arg2) {
		super();
		outer = arg1;
		item = arg2;
	}
	
	@Override
	public final void onTrackLoaded(final Track track) {
		Audio521004.access$3300(outer, item, track);
	}

	/**
	 * Keeps the error message for the error codes -3 and -1.
	 * 
	 * @param errorMsg
	 * @param errorId
	 */
	@Override
	public final void onTrackError(final String errorMsg, final int errorId) {
		// Only codes -3 and -1 keep the message. Every other code is ignored, and -1 falls through
		// into the empty default.
		switch (errorId) {
		case -3:
		case -1:
			outer.trackErrorMessage = errorMsg;
		default:
		}
	}
}
