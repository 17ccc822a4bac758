/*
 * A mutable record for one cached URL, holding its local path, download status, pin flag and
 * progress. A new record has an empty path, status READY, no pin and progress 0.
 */
package com.nordeto.snsdmusicalbum;

/**
 * One entry of an audio cache: where a URL's audio is kept and how its download stands.
 */
final class CacheItem {

    enum DownloadStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    DownloadStatus status = DownloadStatus.READY;
    // Set once the file is downloaded, so that it is kept.
    boolean pinned;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field, so AudioCacheMap can hand out items without sharing its own.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.status = status;
        item.pinned = pinned;
        item.progress = progress;
        return item;
    }
}
