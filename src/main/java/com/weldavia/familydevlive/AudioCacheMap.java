/*
 * Keeps the per-URI download records of one audio cache in an access-ordered LinkedHashMap, so
 * iteration runs from the least to the most recently touched entry. Adding an entry past capacity
 * evicts the eldest one and deletes its file off-thread. Public methods lock on the map object,
 * and listeners are called outside that lock. write and read share one stream format: a count,
 * then for each entry its URI, file name, status name, downloaded flag and size.
 */
package com.weldavia.familydevlive;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items by URI, least recently used first. Past its capacity the least recently used
 * item is dropped and its file deleted, the result told to deleteListener. Status changes are
 * told to statusListener. Safe to use from several threads.
 */
public class AudioCacheMap {
    /**
     * Called after an evicted item's file delete finishes, with the URI, the full path and whether
     * the delete succeeded.
     */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /** Stands for no cache; it holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The delete callback and setStatus read this into a local once, so a listener swapped on
     * another thread can't turn null between the check and the call.
     */
    public volatile DeleteListener deleteListener;
    public volatile CacheOperations.StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, sets access order, so every get or put moves the entry to the
        // tail and the head becomes the eviction candidate.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after each insertion. With capacity 2, the third new
                // URI makes the size 3, so the eldest entry is dropped. With capacity 0, as in
                // EMPTY, every new entry is dropped at once.
                if (size() <= capacity) {
                    return false;
                }
                final String key = eldest.getKey();
                final String path = pathOf(eldest.getValue());
                // Only a path that exists on disk gets a delete task, so no result is reported for
                // entries whose file is absent.
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                            DeleteListener listener = AudioCacheMap.this.deleteListener;
                            if (listener != null) {
                                listener.onDeleteResult(key, path, deleted);
                            }
                        }
                    }).execute(path);
                }
                return true;
            }
        };
    }

    /** The folder every cache's files go in: "audio" in the app's cache folder (java.io.tmpdir). */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    /** A file name for the URI: its last path segment behind the URI's hash, so URIs don't share one. */
    public String makeFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // Two URIs ending in the same segment, such as two folders that each hold track.mp3, get
        // different hex prefixes. Slashes are replaced so the name stays a single path element.
        return Integer.toHexString(uri.hashCode()) + "_" + (name == null ? "audio" : name.replace('/', '_'));
    }

    public synchronized boolean exists(String uri) {
        return items.containsKey(uri);
    }

    /** True when the URI's file was downloaded. */
    public synchronized boolean isAvailable(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Never returns null. A hit still refreshes the entry's recency, while a miss adds no
        // entry.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    public String getName(String uri) {
        return getItem(uri).fileName;
    }

    /** The full path of the URI's file, or "" when it has none. */
    public String getPath(String uri) {
        return pathOf(getItem(uri));
    }

    private String pathOf(CacheItem item) {
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getAbsolutePath() : "";
    }

    /**
     * Inserting a blank item here can evict the eldest entry. Every caller holds the map's lock.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        // Only the update is locked. The listener runs after the lock is released, so it can call
        // back into this map.
        synchronized (this) {
            itemFor(uri).status = status;
        }
        CacheOperations.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setSize(String uri, int size) {
        itemFor(uri).size = size;
    }

    public void setSize(String uri, int size, CacheItem.Status status) {
        setSize(uri, size);
        setStatus(uri, status);
    }

    public synchronized void setFlag(String uri, boolean flag) {
        itemFor(uri).downloaded = flag;
    }

    public synchronized void setFileName(String uri, String fileName) {
        itemFor(uri).fileName = fileName;
    }

    /** Puts the other map's items into this one, replacing this one's for the same URIs. */
    public void merge(AudioCacheMap other) {
        // Locks other first, then this. The CacheItem objects are shared between both maps, not
        // copied, and putAll can evict entries past this map's capacity.
        synchronized (other) {
            synchronized (this) {
                items.putAll(other.items);
            }
        }
    }

    public synchronized void write(DataOutputStream out) throws IOException {
        // Entries are written eldest first, so reading them back in order rebuilds the same
        // recency order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.size);
        }
    }

    public synchronized void read(DataInputStream in) throws IOException {
        for (int count = in.readInt(); count > 0; count--) {
            // Records merge into any existing entries rather than replacing the map. An unknown
            // status name makes valueOf throw IllegalArgumentException, not IOException.
            CacheItem item = itemFor(in.readUTF());
            item.fileName = in.readUTF();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.size = in.readInt();
        }
    }
}
