/*
 * Reads an audio file's tags with MediaMetadataRetriever into plain string fields, turns absent
 * tags into empty strings, and builds description from the MIME type and the duration. The
 * retriever is released whether or not reading succeeds.
 */
package com.nordeto.snsdmusicalbum;

import android.media.MediaMetadataRetriever;
import android.text.format.DateUtils;

import java.io.IOException;

/**
 * The tags of an audio file.
 */
final class TrackInfo {

    /**
     * After read, every tag field is non-null; a missing tag is an empty string.
     */
    String title;
    String artist;
    String album;
    String genre;
    String composer;
    String year;
    // The file's type and length, such as "audio/mpeg, 03:25".
    String description;

    // Reads the tags of a local file; throws IllegalArgumentException or IOException if it can't.
    static TrackInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo();
            info.title = text(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = text(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = text(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = text(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.composer = text(retriever, MediaMetadataRetriever.METADATA_KEY_COMPOSER);
            info.year = text(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            info.description = text(retriever, MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            if (duration != null) {
                // The duration comes in milliseconds and is cut to whole seconds: 205000 gives
                // 205, which is formatted as 03:25.
                String length = DateUtils.formatElapsedTime(Long.parseLong(duration) / 1000);
                // With no MIME type the description is just the length; with no duration it stays
                // the MIME type or empty.
                info.description = info.description.isEmpty() ? length : info.description + ", " + length;
            }
            return info;
        } finally {
            // Released in finally, so a setDataSource that throws still frees the retriever.
            retriever.release();
        }
    }

    private static String text(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
