/*
 * Closes dialog 3 on the owner activity and shows the unable_to_get_track_info string as a long
 * toast. It holds only its owner and leaves any track fields as they were.
 */
package com.weldavia.familydevlive;

import android.widget.Toast;

final class Audioplayer_1588181902_8f2d0163e3_UnableToGetTrackInfoRunnable implements Runnable {
    final Audioplayer_1588181902_8f2d0163e3 owner;

    Audioplayer_1588181902_8f2d0163e3_UnableToGetTrackInfoRunnable(Audioplayer_1588181902_8f2d0163e3 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast, with no info dialog.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
