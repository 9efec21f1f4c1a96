/*
 * A subclass of AudioplayerActivity that plugs in its own lookup callback, info callback and
 * runnables through the four factory overrides. Its info text shows year and description in place
 * of genre and location. The fields below are written by those helper classes.
 */
package com.weldavia.familydevlive;

/**
 * The player screen in the version whose track info shows year and description.
 */
public class Audioplayer_1588181663_424548ba19 extends AudioplayerActivity {
    /**
     * The load callback sets this to the URL of a track reported as NOT_CACHED or DOWNLOADING.
     */
    String lookupErrorMessage;
    String infoYear = "";
    String infoDescription = "";
    boolean trackInfoShown;

    @Override
    AudioLookup.LoadCallback newLoadCallback(AudioItem item) {
        return new Audioplayer_1588181663_424548ba19_AudioItemLoadCallback(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1588181663_424548ba19_TrackInfoLoadCallback(this, item);
    }

    @Override
    Runnable newDefaultTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1588181663_424548ba19_DefaultTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newUnableToGetTrackInfoRunnable() {
        return new Audioplayer_1588181663_424548ba19_UnableToGetTrackInfoRunnable(this);
    }

    @Override
    CharSequence trackInfoText() {
        return getString(R.string.track_info_text_year_description, infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }
}
