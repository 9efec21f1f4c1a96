/*
 * Fills the player's track fields from the item alone and shows dialog 2, taking the same steps as
 * the tag callback but with no tag to read.
 */
package com.weldavia.familydevlive;

final class Audioplayer_1588183676_41d5103ffd_DefaultTrackInfoRunnable
    implements Runnable
{

    final Audioplayer_1588183676_41d5103ffd outer;
    final AudioItem item;

    Audioplayer_1588183676_41d5103ffd_DefaultTrackInfoRunnable(Audioplayer_1588183676_41d5103ffd outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Shows dialog 2 for item with only its title and location; the other fields are cleared so
     * nothing from an earlier track remains.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // Unlike the tag callback, refreshTrackInfo runs here before the fields are set and before
        // showingTrackInfo turns true.
        outer.refreshTrackInfo();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackComment = "";
        outer.trackNotes = "";
        outer.trackLocation = item.location;
        outer.applyTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
