package com.lanvilin.songs.miido;

/**
 * Track listener bound to one item. A loaded track is handed back to the activity together with
 * that item.
 */
final class PlayTrackListener implements TrackLoader.Listener {
	final Audio521004 activity;
	final AudioItem item;

	PlayTrackListener(final Audio521004 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackLoaded(final Track track) {
		activity.playTrack(item, track);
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
			activity.trackErrorMessage = errorMsg;
		default:
		}
	}
}
