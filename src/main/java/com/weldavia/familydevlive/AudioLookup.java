/*
 * Decides whether a track can be served from the cache and reports the answer to a LoadCallback,
 * synchronously on the calling thread.
 */
package com.weldavia.familydevlive;

/**
 * Looks a track up in the audio cache. A track not downloaded yet is first reported to
 * onStatus with NOT_CACHED, or DOWNLOADING while its download is queued or running.
 */
final class AudioLookup {
    interface LoadCallback {
        void onResult(LookupResult result);

        void onStatus(String filename, int code);
    }

    static final int NOT_CACHED = -1;
    static final int DOWNLOADING = -3;

    /** Null while the cache service is not bound: then nothing is cached. */
    private final CacheOperations cache;

    AudioLookup(CacheOperations cache) {
        this.cache = cache;
    }

    void lookup(AudioItem item, LoadCallback callback) {
        // A hit calls only onResult, with the cached path. A miss calls onStatus first, then
        // onResult with a null path, which callers read as not cached.
        if (cache != null && cache.isAvailable(item.location)) {
            callback.onResult(new LookupResult(item.location, cache.getPath(item.location)));
            return;
        }
        // With no cache, the status counts as READY, so the track is reported as NOT_CACHED.
        CacheItem.Status status = cache != null ? cache.getItem(item.location).status : CacheItem.Status.READY;
        boolean downloading = status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
        callback.onStatus(item.location, downloading ? DOWNLOADING : NOT_CACHED);
        callback.onResult(new LookupResult(item.location, null));
    }
}
