/*
 * A subclass of AudioplayerActivity whose factory overrides supply its own callback and runnable
 * classes. Its info text shows genre and the track's URI path in place of location.
 */
package com.weldavia.familydevlive;

/**
 * The player screen in the version whose track info shows genre and path.
 */
public class Audioplayer_1588181902_8f2d0163e3 extends AudioplayerActivity {
    /**
     * The load callback writes the URL of a track that is not cached or still downloading here.
     */
    String lookupError;
    /**
     * Filled from AudioItem.path, which is null when the location has no path part.
     */
    String infoPath = "";
    boolean showingTrackInfo;

    @Override
    AudioLookup.LoadCallback newLoadCallback(AudioItem item) {
        return new Audioplayer_1588181902_8f2d0163e3_AudioItemLoadCallback(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1588181902_8f2d0163e3_TrackInfoLoadCallback(this, item);
    }

    @Override
    Runnable newDefaultTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1588181902_8f2d0163e3_DefaultTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newUnableToGetTrackInfoRunnable() {
        return new Audioplayer_1588181902_8f2d0163e3_UnableToGetTrackInfoRunnable(this);
    }

    @Override
    CharSequence trackInfoText() {
        return getString(R.string.track_info_text_genre_path, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }
}
