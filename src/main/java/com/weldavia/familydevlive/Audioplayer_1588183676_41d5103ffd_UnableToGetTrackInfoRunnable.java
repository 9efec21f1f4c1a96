/*
 * Closes dialog 3 on the player and shows the unable_to_get_track_info string as a long toast; the
 * track fields and showingTrackInfo keep their old values.
 */
package com.weldavia.familydevlive;

import android.widget.Toast;

final class Audioplayer_1588183676_41d5103ffd_UnableToGetTrackInfoRunnable
    implements Runnable
{

    final Audioplayer_1588183676_41d5103ffd outer;

    Audioplayer_1588183676_41d5103ffd_UnableToGetTrackInfoRunnable(Audioplayer_1588183676_41d5103ffd outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
