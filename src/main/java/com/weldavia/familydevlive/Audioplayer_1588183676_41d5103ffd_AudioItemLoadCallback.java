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
        outer.onAudioResolved(item, lookupresult);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only the messages for the codes -3 and -1 are kept
        if (code == -3 || code == -1)
        {
            // Any other code leaves lookupMessage unchanged, so it holds the text of the latest -3
            // or -1 status.
            outer.lookupMessage = message;
        }
    }
}
