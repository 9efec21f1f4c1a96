/*
 * Dismisses the loading dialog and shows the unable_to_get_track_info message as a long toast.
 */
package com.weldavia.familydevlive;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	private final AudioplayerActivity outer;

	UnableToGetTrackInfoRunnable(AudioplayerActivity outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);	// loading dialog
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
