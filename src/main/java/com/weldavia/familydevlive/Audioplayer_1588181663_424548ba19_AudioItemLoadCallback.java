/*
 * Links one AudioLookup to the Audioplayer_1588181663_424548ba19 screen for the tapped item.
 * onResult passes the item and result on to onAudioResolved. onStatus only records the URL
 * AudioLookup passes, which is the item's location.
 */
package com.weldavia.familydevlive;

final class Audioplayer_1588181663_424548ba19_AudioItemLoadCallback implements AudioLookup.LoadCallback {
	final AudioItem item;
	final Audioplayer_1588181663_424548ba19 outer;

	Audioplayer_1588181663_424548ba19_AudioItemLoadCallback(Audioplayer_1588181663_424548ba19 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(LookupResult instance) {
		this.outer.onAudioResolved(this.item, instance);
	}

	@Override
	public final void onStatus(String url, int code) {
		// Only DOWNLOADING and NOT_CACHED keep the url argument as lookupErrorMessage. Other codes are
		// ignored.
		if (code == AudioLookup.DOWNLOADING || code == AudioLookup.NOT_CACHED) {
			this.outer.lookupErrorMessage = url;
		}
	}
}
