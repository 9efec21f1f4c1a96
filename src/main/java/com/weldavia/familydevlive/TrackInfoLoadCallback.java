/*
 * Fills the activity's track info from a lookup result and shows the track info dialog after
 * dismissing the loading one; title and location always come from the item.
 */
package com.weldavia.familydevlive;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	private final AudioplayerActivity outer;
	private final AudioItem item;

	TrackInfoLoadCallback(AudioplayerActivity outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		outer.removeDialog(3);	// loading dialog
		outer.clearTrackInfo();
		outer.infoTitle = item.title;
		// A null result leaves artist, album and genre empty rather than null.
		if (null != ti) {
			outer.infoArtist = ti.artist;
			outer.infoAlbum = ti.album;
			outer.infoGenre = ti.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoLocation = item.location;
		outer.applyTrackInfo();
		outer.trackInfoVisible = true;
		outer.refreshTrackInfo();
		outer.showDialog(2);	// track info dialog
	}

}
