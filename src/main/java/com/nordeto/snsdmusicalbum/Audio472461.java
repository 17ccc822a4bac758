/*
 * Binds album 472461's five resource arrays to AlbumActivity and passes each playlist hook of the
 * superclass on to the static methods of Audio472461_PlaylistManager, so the current playlist
 * lives there rather than in the activity. The item, info and failure hooks each return a new
 * object tied to this activity and, where one is given, to the item. The info fields kept here go
 * back to the superclass as one array in a fixed order.
 */
package com.nordeto.snsdmusicalbum;

import android.content.Intent;

/**
 * The screen of album 472461, over Audio472461_PlaylistManager.
 */
public class Audio472461 extends AlbumActivity {

    // The text kept from a failed or cancelled download.
    String lastMessage;

    // What dialog 2 shows, and whether it shows it.
    String infoTitle, infoArtist, infoDescription, infoGenre, infoAlbum, infoLocation;
    boolean infoShown;

    public Audio472461() {
        super(R.array.audio472461_metadata, R.array.audio472461_files, R.array.audio472461_titles,
                R.array.audio472461_descriptions, R.array.audio472461_track_types);
    }

    @Override
    String managerPrefix() {
        return Audio472461_PlaylistManager.getPrefix();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472461_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        return Audio472461_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    ItemAction.ItemActionListener actionListener(AudioItem item) {
        return new AudioItemListener(this, item);
    }

    @Override
    DialogCallback infoCallback(AudioItem item) {
        return new AudioInfoCallback(this, item);
    }

    @Override
    Runnable noInfoRunnable(AudioItem item) {
        return new AudioInfoRunnable(this, item);
    }

    @Override
    Runnable infoFailedRunnable() {
        return new AudioErrorRunnable(this);
    }

    @Override
    String keptMessage() {
        // This is null until something assigns lastMessage.
        return lastMessage;
    }

    @Override
    String[] infoFields() {
        // Each call builds a new array of six entries, in the order title, artist, description,
        // genre, album, location. A field never set is passed as null.
        return new String[] {infoTitle, infoArtist, infoDescription, infoGenre, infoAlbum, infoLocation};
    }

    @Override
    boolean isInfoShown() {
        return infoShown;
    }

    @Override
    void clearInfoShown() {
        // Only lowers the flag; nothing in this class raises it.
        infoShown = false;
    }
}
