/*
 * Gives the player's base class the callbacks and runnables for this version, each handed this
 * activity so it can write the track fields below. trackInfoText then formats those six fields
 * into one string. The fields start as empty strings, so the text can be built before any track is
 * loaded.
 */
package com.weldavia.familydevlive;

/**
 * The player screen in the version whose track info shows comment, notes and location.
 */
public class Audioplayer_1588183676_41d5103ffd extends AudioplayerActivity {
    /**
     * Written only by the audio load callback, and null until its first DOWNLOADING or NOT_CACHED
     * status.
     */
    String lookupMessage;
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackComment = "";
    String trackNotes = "";
    String trackLocation = "";
    boolean showingTrackInfo;

    @Override
    AudioLookup.LoadCallback newLoadCallback(AudioItem item) {
        return new Audioplayer_1588183676_41d5103ffd_AudioItemLoadCallback(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1588183676_41d5103ffd_TrackInfoLoadCallback(this, item);
    }

    @Override
    Runnable newDefaultTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1588183676_41d5103ffd_DefaultTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newUnableToGetTrackInfoRunnable() {
        return new Audioplayer_1588183676_41d5103ffd_UnableToGetTrackInfoRunnable(this);
    }

    @Override
    CharSequence trackInfoText() {
        return getString(R.string.track_info_text_comment_notes, trackTitle, trackArtist, trackAlbum, trackComment, trackNotes, trackLocation);
    }
}
