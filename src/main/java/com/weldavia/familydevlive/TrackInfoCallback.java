/*
 * Implemented by the player's TrackInfoLoadCallback, which copies the tag into the track fields.
 */
package com.weldavia.familydevlive;

/**
 * Receives, on the main thread, the tag read from a track's file (null when it has none).
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
