/*
 * Binds the shared album screen to Audio472455_PlaylistManager's static playlist state and to the
 * Audio472455_ helpers that write these fields. Its dialog 2 shows the item's name, artist, album,
 * composer and path rather than genre and description. AlbumActivity reads the state back through
 * keptMessage, infoFields and isInfoShown.
 */
package com.nordeto.snsdmusicalbum;

import android.content.Intent;

/**
 * The screen of album 472455, over Audio472455_PlaylistManager.
 */
public class Audio472455 extends AlbumActivity {

    // The text kept from a failed or cancelled download.
    String errorMessage;

    // What dialog 2 shows, and whether it shows it.
    String itemName, trackArtist, trackAlbum, trackComposer, trackExtra, itemPath;
    boolean infoShown;

    /**
     * Five array resources in the base constructor's order: metadata, files, titles, descriptions,
     * track types.
     */
    public Audio472455() {
        super(R.array.audio472455_metadata, R.array.audio472455_files, R.array.audio472455_titles,
                R.array.audio472455_descriptions, R.array.audio472455_track_types);
    }

    @Override
    String managerPrefix() {
        return Audio472455_PlaylistManager.getKeyPrefix();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472455_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472455_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        // A true result makes onDestroy send action.CANCEL.
        return Audio472455_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    ItemAction.ItemActionListener actionListener(AudioItem item) {
        // Built per tap, so the listener carries the tapped item.
        return new Audio472455_ActionListener(this, item);
    }

    @Override
    DialogCallback infoCallback(AudioItem item) {
        return new Audio472455_InfoCallback(this, item);
    }

    @Override
    Runnable noInfoRunnable(AudioItem item) {
        return new Audio472455_NoInfoRunnable(this, item);
    }

    @Override
    Runnable infoFailedRunnable() {
        return new Audio472455_InfoFailedRunnable(this);
    }

    @Override
    String keptMessage() {
        return errorMessage;
    }

    @Override
    String[] infoFields() {
        // Dialog 2 shows these in this order, leaving out null or empty ones; trackExtra is set to
        // "" by both info helpers, so it never adds a line.
        return new String[] {itemName, trackArtist, trackAlbum, trackComposer, trackExtra, itemPath};
    }

    @Override
    boolean isInfoShown() {
        return infoShown;
    }

    @Override
    void clearInfoShown() {
        infoShown = false;
    }
}
