/*
 * Passes one tapped item's lookup back to the Audioplayer_1588181902_8f2d0163e3 screen: onResult
 * hands the captured item and result to onAudioResolved.
 */
package com.weldavia.familydevlive;

/**
 * Lookup callback for one item. Results are forwarded to the owner, and errors are only recorded.
 */
final class Audioplayer_1588181902_8f2d0163e3_AudioItemLoadCallback implements AudioLookup.LoadCallback {
    final Audioplayer_1588181902_8f2d0163e3 owner;
    final AudioItem item;

    Audioplayer_1588181902_8f2d0163e3_AudioItemLoadCallback(Audioplayer_1588181902_8f2d0163e3 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(LookupResult lookupResult) {
        this.owner.onAudioResolved(this.item, lookupResult);
    }

    @Override
    public final void onStatus(String error, int code) {
        // Any other error code is dropped without a trace.
        if ((code == AudioLookup.DOWNLOADING) || (code == AudioLookup.NOT_CACHED)) {
            // Despite its name, error holds the track URL, because AudioLookup passes
            // item.location as onStatus's first argument.
            this.owner.lookupError = error;
        }
    }
}
