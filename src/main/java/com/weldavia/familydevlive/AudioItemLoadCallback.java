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
	public final void onStatus(String filename, int duration) {
		// Only -3 and -1 record the filename; all other durations are ignored.
		if(duration == -3 || duration == -1) {
			outer.pendingFilename = filename;
		}
	}

}
