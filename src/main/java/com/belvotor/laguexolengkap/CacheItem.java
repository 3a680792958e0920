package com.belvotor.laguexolengkap;

/**
 * One entry of an AudioCacheMap: the downloaded file's name (inside the cache directory), its
 * status and the playback progress kept for the track.
 */
public class CacheItem implements Cloneable {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName = "";
    public Status status = Status.NONE;
    /** Set when the cache was loaded: the entry is downloaded but its file was missing. */
    public boolean markedNotFound;
    public boolean downloaded;
    public int progress;

    /** A fresh item with status NONE, for keys that have no entry. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A field-by-field clone; every field is a String, enum or primitive, so the copy shares
     * nothing mutable.
     */
    CacheItem copy() {
        try {
            return (CacheItem) clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
