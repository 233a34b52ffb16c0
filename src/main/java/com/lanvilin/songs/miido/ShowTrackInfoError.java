/*
 * Runnable that removes the activity's dialog with id 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.lanvilin.songs.miido;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {
	final Audio521004 activity;

	ShowTrackInfoError(final Audio521004 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(
				activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG
		).show();
	}
}
