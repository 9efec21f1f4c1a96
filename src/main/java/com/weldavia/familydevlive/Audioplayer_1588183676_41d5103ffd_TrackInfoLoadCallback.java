package com.weldavia.familydevlive;

final class Audioplayer_1588183676_41d5103ffd_TrackInfoLoadCallback implements TrackInfoCallback {
    final Audioplayer_1588183676_41d5103ffd this$0;
    final AudioItem val$a;

    Audioplayer_1588183676_41d5103ffd_TrackInfoLoadCallback(Audioplayer_1588183676_41d5103ffd audioplayer_1588183676_41d5103ffd, AudioItem audioitem)
    {
        this$0 = audioplayer_1588183676_41d5103ffd;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackTitle = val$a.title;
        // A null result still shows dialog 2, with artist, album and comment cleared so values
        // from an earlier track do not remain.
        if (trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackComment = trackinfo.comment;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackComment = "";
        }
        this$0.trackNotes = "";
        this$0.trackLocation = val$a.location;
        this$0.applyTrackInfo();
        // All track fields are set before showingTrackInfo and dialog 2.
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfo();
        this$0.showDialog(2);
    }
}
