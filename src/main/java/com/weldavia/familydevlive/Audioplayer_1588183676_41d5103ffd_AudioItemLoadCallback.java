package com.weldavia.familydevlive;

final class Audioplayer_1588183676_41d5103ffd_AudioItemLoadCallback implements AudioLookup.LoadCallback {
    final Audioplayer_1588183676_41d5103ffd this$0;
    final AudioItem val$a;

    Audioplayer_1588183676_41d5103ffd_AudioItemLoadCallback(Audioplayer_1588183676_41d5103ffd audioplayer_1588183676_41d5103ffd, AudioItem audioitem)
    {
        this$0 = audioplayer_1588183676_41d5103ffd;
        val$a = audioitem;
    }

    @Override
    public final void onResult(LookupResult lookupresult)
    {
        this$0.onAudioResolved(val$a, lookupresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only the messages for the codes -3 and -1 are kept
        if (i == -3 || i == -1)
        {
            // Any other code leaves lookupMessage unchanged, so it holds the text of the latest -3
            // or -1 status.
            this$0.lookupMessage = s;
        }
    }
}
