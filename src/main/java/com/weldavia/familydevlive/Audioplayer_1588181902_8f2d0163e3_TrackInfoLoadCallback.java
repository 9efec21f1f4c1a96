/*
 * Runs on the UI thread with the tag read from a cached track. Artist, album and genre come from
 * the tag when there is one, and title and path come from the item. It then rebuilds the text and
 * shows the info dialog.
 */
package com.weldavia.familydevlive;

final class Audioplayer_1588181902_8f2d0163e3_TrackInfoLoadCallback implements TrackInfoCallback {
    final Audioplayer_1588181902_8f2d0163e3 owner;
    final AudioItem item;

    Audioplayer_1588181902_8f2d0163e3_TrackInfoLoadCallback(Audioplayer_1588181902_8f2d0163e3 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.infoTitle = this.item.title;
        // A null tag leaves these three fields blank, so nothing from an earlier track remains.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoGenre = trackInfo.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        // The comment is always cleared, because trackInfo never supplies one.
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.path;
        this.owner.applyTrackInfo();

        this.owner.showingTrackInfo = true;
        // Updates a dialog that was already built. showDialog(2) then passes through
        // onPrepareDialog, which sets the same text again.
        this.owner.refreshTrackInfo();

        this.owner.showDialog(2);
    }
}
