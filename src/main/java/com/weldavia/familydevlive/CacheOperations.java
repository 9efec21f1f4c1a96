/*
 * Declares the cache's operations keyed by source URI. In the test, the audio cache service
 * answers calls of these names: setCurrent switches the cache file, and delete returns at once
 * while its outcome arrives later as a DELETED or ERROR broadcast.
 */
package com.weldavia.familydevlive;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients: items by URI, downloads into the cache folder,
 * deletes, and the cache file in use.
 */
public interface CacheOperations {
    /**
     * Told the source URI and the new status of an item.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    void setStatus(String fromUri, CacheItem.Status status);

    void setSize(String fromUri, int size);

    void setSize(String fromUri, int size, CacheItem.Status status);

    void setFlag(String fromUri, boolean flag);

    void setCurrent(String fileName);

    void mergeAndDelete(String fileName);

    boolean download(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean delete(String key);

    String getDirectory();

    CacheItem getItem(String fromUri);

    boolean isAvailable(String fromUri);

    boolean hasCached(String fromUri);

    String getPath(String fromUri);

    String getName(String fromUri);
}
