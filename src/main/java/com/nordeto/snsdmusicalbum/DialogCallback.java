/*
 * Implemented once per item, so onTrackInfo needs no item argument.
 */
package com.nordeto.snsdmusicalbum;

/**
 * Receives, on the UI thread, the tags read from a cached track.
 */
interface DialogCallback {

    void onTrackInfo(TrackInfo trackInfo);
}
