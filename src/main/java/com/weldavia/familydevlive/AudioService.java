/*
 * Keeps whichever playlist was passed last to either callback in one volatile static field that
 * every thread can see.
 */
package com.weldavia.familydevlive;

/**
 * The player's side of the playlist managers: it keeps the playlist it was last told of.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
