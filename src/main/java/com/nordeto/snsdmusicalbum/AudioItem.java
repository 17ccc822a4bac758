/*
 * An immutable value for one track: the text the list shows, its description, the URL of its audio
 * and its type, all set once by the constructor.
 */
package com.nordeto.snsdmusicalbum;

/**
 * One track of a playlist.
 */
final class AudioItem {

    // The title shown in the track list.
    final String title;

    final String description;

    // The URL of the track's audio.
    final String path;

    // The track's type, as given in the album's track types array.
    final String type;

    AudioItem(String title, String description, String path, String type) {
        this.title = title;
        this.description = description;
        this.path = path;
        this.type = type;
    }
}
