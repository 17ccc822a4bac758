package com.nordeto.snsdmusicalbum;

/**
 * Keeps the playlist that the playlist managers last loaded, for the rest of the process.
 */
final class AudioService {

    private static Playlist playlist;

    private AudioService() {
    }

    static synchronized void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    // An expansion replaces the given playlist, so it is let go of if it is the one kept.
    static synchronized void onPlaylistExpanded(Playlist replaced) {
        if (playlist == replaced) {
            playlist = null;
        }
    }
}
