/*
 * Holds one playlist track's display data. path comes from Uri.parse(location).getPath() at
 * construction, so it is null when the location has no path part.
 */
package com.weldavia.familydevlive;

import android.net.Uri;

/**
 * One track of the playlist on screen: its title, where it is fetched from (location), its
 * description, and the path part of its location.
 */
final class AudioItem {
    final String title;
    final String location;
    final String description;
    final String path;

    AudioItem(String title, String location, String description) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.path = Uri.parse(location).getPath();
    }
}
