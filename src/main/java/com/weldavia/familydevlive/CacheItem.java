/*
 * Holds plain public fields with no checks. A new item has an empty file name, READY status,
 * downloaded false and size 0, which is also what empty returns.
 */
package com.weldavia.familydevlive;

/**
 * One cached URI: the name of its file in the cache folder, where its download stands, whether
 * the file was downloaded, and its size in bytes.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public Status status = Status.READY;
    public boolean downloaded;
    public int size;

    /** A new item that stands for no cached URI. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
