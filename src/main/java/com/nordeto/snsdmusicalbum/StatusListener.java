/*
 * Single-method callback that receives a URL and its new CacheItem.DownloadStatus.
 */
package com.nordeto.snsdmusicalbum;

/**
 * Told of each change of a cached item's download status.
 */
interface StatusListener {

    void onStatusChanged(String url, CacheItem.DownloadStatus status);
}
