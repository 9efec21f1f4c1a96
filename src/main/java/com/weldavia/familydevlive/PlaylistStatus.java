/*
 * Three runs, for load, expand and save, each a running state followed by its outcomes; UNKNOWN
 * stands apart.
 */
package com.weldavia.familydevlive;

/**
 * What a playlist manager did last; stored by name in its shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
