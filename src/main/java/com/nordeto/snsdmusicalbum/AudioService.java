/*
 * A process-wide holder for one playlist. Loading and expanding both replace it under the class
 * lock, the later call wins, and nothing in this class reads it back.
 */
package com.nordeto.snsdmusicalbum;

/**
 * Keeps the playlist that the playlist managers last loaded or expanded, for the rest of the process.
 */
final class AudioService {

    private static Playlist playlist;

    private AudioService() {
    }

    static synchronized void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    // The expanded playlist, with the album's tracks, replaces the one kept.
    static synchronized void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
