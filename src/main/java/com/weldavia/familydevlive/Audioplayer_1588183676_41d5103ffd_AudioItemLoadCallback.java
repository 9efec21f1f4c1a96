/*
 * Passes one item's audio lookup back to the player. The result goes to onAudioResolved together
 * with the item captured at construction, while status updates only feed lookupMessage.
 */
package com.weldavia.familydevlive;

final class Audioplayer_1588183676_41d5103ffd_AudioItemLoadCallback implements AudioLookup.LoadCallback {
    final Audioplayer_1588183676_41d5103ffd outer;
    final AudioItem item;

    Audioplayer_1588183676_41d5103ffd_AudioItemLoadCallback(Audioplayer_1588183676_41d5103ffd outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(LookupResult lookupresult)
    {
        // The item passed is the one this callback was made for, not one read from the player when
        // the result comes in.
        outer.onAudioResolved(item, lookupresult);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only the messages for DOWNLOADING and NOT_CACHED are kept
        if (code == AudioLookup.DOWNLOADING || code == AudioLookup.NOT_CACHED)
        {
            // Any other code leaves lookupMessage unchanged, so it holds the text of the latest
            // DOWNLOADING or NOT_CACHED status.
            outer.lookupMessage = message;
        }
    }
}
