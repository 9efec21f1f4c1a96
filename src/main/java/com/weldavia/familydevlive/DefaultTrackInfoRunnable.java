/*
 * Dismisses the loading dialog, then shows the track info dialog for an item using only its title
 * and location, with artist, album, genre and comment blanked.
 */
package com.weldavia.familydevlive;

final class DefaultTrackInfoRunnable implements Runnable {
	private final AudioplayerActivity outer;
	private final AudioItem item;

	DefaultTrackInfoRunnable(AudioplayerActivity outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);	// loading dialog
		outer.clearTrackInfo();
		outer.refreshTrackInfo();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoLocation = item.location;
		outer.applyTrackInfo();
		outer.trackInfoVisible = true;
		outer.showDialog(2);	// track info dialog
	}

}
