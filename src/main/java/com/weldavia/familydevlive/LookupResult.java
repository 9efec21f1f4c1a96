/*
 * Both fields are final and set only here. A result reaches the player through
 * LoadCallback.onResult.
 */
package com.weldavia.familydevlive;

/**
 * Where a track looked up in the cache stands: its location, and the path of its cached file,
 * or null when it is not cached.
 */
final class LookupResult {
    final String location;
    final String path;

    LookupResult(String location, String path) {
        this.location = location;
        this.path = path;
    }
}
