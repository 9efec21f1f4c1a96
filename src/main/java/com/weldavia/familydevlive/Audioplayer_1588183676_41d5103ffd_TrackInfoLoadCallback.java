/*
 * Loads the tag read for one item into the player and shows dialog 2. Title and location come from
 * the item, artist, album and comment come from the tag, and notes are always cleared.
 */
package com.weldavia.familydevlive;

final class Audioplayer_1588183676_41d5103ffd_TrackInfoLoadCallback implements TrackInfoCallback {
    final Audioplayer_1588183676_41d5103ffd outer;
    final AudioItem item;

    Audioplayer_1588183676_41d5103ffd_TrackInfoLoadCallback(Audioplayer_1588183676_41d5103ffd outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackTitle = item.title;
        // A null result still shows dialog 2, with artist, album and comment cleared so values
        // from an earlier track do not remain.
        if (trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackComment = trackinfo.comment;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackComment = "";
        }
        // A TrackInfo carries no notes, so they are emptied whether or not a tag was found.
        outer.trackNotes = "";
        outer.trackLocation = item.location;
        outer.applyTrackInfo();
        // All track fields are set before showingTrackInfo and dialog 2.
        outer.showingTrackInfo = true;
        // Here refreshTrackInfo runs after showingTrackInfo is already true, the reverse of the
        // order in the default runnable.
        outer.refreshTrackInfo();
        outer.showDialog(2);
    }
}
