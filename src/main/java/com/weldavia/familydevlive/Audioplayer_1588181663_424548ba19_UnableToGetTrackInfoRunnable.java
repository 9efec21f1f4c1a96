package com.weldavia.familydevlive;

import android.widget.Toast;

final class Audioplayer_1588181663_424548ba19_UnableToGetTrackInfoRunnable implements Runnable {
	final Audioplayer_1588181663_424548ba19 outer;

	Audioplayer_1588181663_424548ba19_UnableToGetTrackInfoRunnable(Audioplayer_1588181663_424548ba19 A) {
		this.outer = A;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
