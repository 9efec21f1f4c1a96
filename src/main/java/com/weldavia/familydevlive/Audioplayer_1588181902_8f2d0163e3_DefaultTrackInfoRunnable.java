/*
 * Shows the playlist's own data for a track with no cached file. It closes the loading dialog,
 * blanks every info field, sets the title and path from the item and shows the track info dialog.
 */
package com.weldavia.familydevlive;

final class Audioplayer_1588181902_8f2d0163e3_DefaultTrackInfoRunnable implements Runnable {
    final Audioplayer_1588181902_8f2d0163e3 owner;
    final AudioItem item;

    Audioplayer_1588181902_8f2d0163e3_DefaultTrackInfoRunnable(Audioplayer_1588181902_8f2d0163e3 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        // Running before the fields are set blanks an open dialog first. showDialog(2) later
        // refreshes it with the new text.
        this.owner.refreshTrackInfo();
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.path;
        this.owner.applyTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
