/*
 * Forwards the audio lookup result for one item to the activity, passing back the item fixed at
 * construction so the activity knows which lookup finished, and records the reported filename on
 * the activity.
 */
package com.weldavia.familydevlive;

final class AudioItemLoadCallback implements AudioLookup.LoadCallback {
	private final AudioItem item;
	private final AudioplayerActivity outer;

	AudioItemLoadCallback(AudioplayerActivity outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(LookupResult result) {
		outer.onAudioResolved(item, result);
	}

	@Override
	public final void onStatus(String filename, int code) {
		// Only DOWNLOADING and NOT_CACHED record the filename; all other codes are ignored.
		if(code == AudioLookup.DOWNLOADING || code == AudioLookup.NOT_CACHED) {
			outer.pendingFilename = filename;
		}
	}

}
