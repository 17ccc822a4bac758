/*
 * Declares what a bound client does with the active audio cache: it looks up paths, switches the
 * current cache file, starts, cancels and deletes downloads, and checks whether a URL is present.
 * Every call is keyed by URL.
 */
package com.nordeto.snsdmusicalbum;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService calls on the active audio cache.
 */
interface AudioCacheApi {

    // The local path of the URL's file, or an empty string.
    String getPath(String key);

    // Saves the current cache and makes the named one current.
    void changeCurrent(String filename);

    boolean download(String url);

    boolean startDownload(String url, boolean overwrite, boolean launch, PendingIntent pendingIntent);

    void cancelDownload(String url);

    boolean deleteItem(String url);

    boolean isCached(String url);

    boolean hasItem(String url);
}
