/*
 * Runs on the UI thread once a cached file's tag has been read. Title and description always come
 * from the playlist item, and artist, album and year come from the tag when there is one. It then
 * rebuilds the text and shows the info dialog.
 */
package com.weldavia.familydevlive;

final class Audioplayer_1588181663_424548ba19_TrackInfoLoadCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audioplayer_1588181663_424548ba19 outer;

	Audioplayer_1588181663_424548ba19_TrackInfoLoadCallback(Audioplayer_1588181663_424548ba19 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// Closes the spinner that onTrackSelected opened.
		this.outer.removeDialog(3);
		this.outer.clearTrackInfo();
		this.outer.infoTitle = this.item.title;
		// Without track info, artist, album and year are cleared so a previous track's values are
		// not shown.
		if (ti != null) {
			this.outer.infoArtist = ti.artist;
			this.outer.infoAlbum = ti.album;
			this.outer.infoYear = ti.year;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
		}
		this.outer.infoComment = "";
		this.outer.infoDescription = this.item.description;
		this.outer.applyTrackInfo();
		this.outer.trackInfoShown = true;
		// Updates a dialog that was already built. A dialog shown for the first time gets
		// trackInfo in onCreateDialog instead.
		this.outer.refreshTrackInfo();
		// All info fields and trackInfoShown are set before the dialog is shown.
		this.outer.showDialog(2);
	}
}
