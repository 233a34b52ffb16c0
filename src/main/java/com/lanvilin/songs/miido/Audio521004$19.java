package com.lanvilin.songs.miido;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a long toast when the track info cannot be read.
 */
final class Audio521004$19 implements Runnable {
	final Audio521004 outer;

	Audio521004$19 (final Audio521004 arg1) {
		super();
		outer = arg1;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(
				outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG
		).show();
	}
}
