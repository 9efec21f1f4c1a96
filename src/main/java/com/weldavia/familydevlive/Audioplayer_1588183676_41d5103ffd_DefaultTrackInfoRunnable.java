package com.weldavia.familydevlive;

final class Audioplayer_1588183676_41d5103ffd_DefaultTrackInfoRunnable
    implements Runnable
{

    final Audioplayer_1588183676_41d5103ffd this$0;
    final AudioItem val$a;

    Audioplayer_1588183676_41d5103ffd_DefaultTrackInfoRunnable(Audioplayer_1588183676_41d5103ffd audioplayer_1588183676_41d5103ffd, AudioItem audioitem)
    {
        this$0 = audioplayer_1588183676_41d5103ffd;
        val$a = audioitem;
    }

    /**
     * Shows dialog 2 for val$a with only its title and location; the other fields are cleared so
     * nothing from an earlier track remains.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.refreshTrackInfo();
        this$0.trackTitle = val$a.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackComment = "";
        this$0.trackNotes = "";
        this$0.trackLocation = val$a.location;
        this$0.applyTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
