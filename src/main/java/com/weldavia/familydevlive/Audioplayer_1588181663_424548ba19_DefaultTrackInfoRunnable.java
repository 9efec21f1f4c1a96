/*
 * Runs on the UI thread when a tapped track has no cached file. It closes the loading dialog,
 * fills the info fields from the playlist item alone and shows the track info dialog.
 */
package com.weldavia.familydevlive;

final class Audioplayer_1588181663_424548ba19_DefaultTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audioplayer_1588181663_424548ba19 outer;

	Audioplayer_1588181663_424548ba19_DefaultTrackInfoRunnable(Audioplayer_1588181663_424548ba19 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// This path shows only title and description. The other fields are blanked so earlier
		// values do not carry over.
		this.outer.removeDialog(3);
		this.outer.clearTrackInfo();
		this.outer.refreshTrackInfo();
		// Unlike the track-info callback, refreshTrackInfo runs here before the fields are set.
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoComment = "";
		this.outer.infoDescription = this.item.description;
		// Must follow the field writes, because it builds the text that onPrepareDialog puts into
		// the dialog during showDialog(2).
		this.outer.applyTrackInfo();
		this.outer.trackInfoShown = true;
		this.outer.showDialog(2);
	}
}
