/*
 * Posted to the UI thread when reading a cached file's tag throws IOException. It closes the
 * loading dialog and shows a long toast, leaving the info fields and dialog as they were.
 */
package com.weldavia.familydevlive;

import android.widget.Toast;

final class Audioplayer_1588181663_424548ba19_UnableToGetTrackInfoRunnable implements Runnable {
	final Audioplayer_1588181663_424548ba19 outer;

	Audioplayer_1588181663_424548ba19_UnableToGetTrackInfoRunnable(Audioplayer_1588181663_424548ba19 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
