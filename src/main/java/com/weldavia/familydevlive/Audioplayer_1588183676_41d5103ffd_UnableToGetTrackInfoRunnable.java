package com.weldavia.familydevlive;

import android.widget.Toast;

final class Audioplayer_1588183676_41d5103ffd_UnableToGetTrackInfoRunnable
    implements Runnable
{

    final Audioplayer_1588183676_41d5103ffd this$0;

    Audioplayer_1588183676_41d5103ffd_UnableToGetTrackInfoRunnable(Audioplayer_1588183676_41d5103ffd audioplayer_1588183676_41d5103ffd)
    {
        this$0 = audioplayer_1588183676_41d5103ffd;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed before the message; the duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
