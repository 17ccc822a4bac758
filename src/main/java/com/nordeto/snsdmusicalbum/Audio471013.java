/*
 * Binds the shared album screen to Audio471013_PlaylistManager's static playlist state and to the
 * Audio471013_ helper classes, which write the fields below directly. The listener fills
 * errorMessage, and the info callback and runnables fill the six track fields and trackInfoReady.
 * AlbumActivity reads these back through keptMessage, infoFields and isInfoShown.
 */
package com.nordeto.snsdmusicalbum;

import android.content.Intent;

/**
 * The screen of album 471013, over Audio471013_PlaylistManager.
 */
public class Audio471013 extends AlbumActivity {

    // The text kept from a failed or cancelled download.
    String errorMessage;

    // What dialog 2 shows, and whether it shows it.
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
    boolean trackInfoReady;

    /**
     * Passes the album's five array resources in the order the base constructor expects: metadata,
     * files, titles, descriptions, track types.
     */
    public Audio471013() {
        super(R.array.audio471013_metadata, R.array.audio471013_files, R.array.audio471013_titles,
                R.array.audio471013_descriptions, R.array.audio471013_track_types);
    }

    @Override
    String managerPrefix() {
        return Audio471013_PlaylistManager.getPackagePrefix();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio471013_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio471013_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        // onDestroy sends a cancel only while this returns true.
        return Audio471013_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    ItemAction.ItemActionListener actionListener(AudioItem item) {
        // Called once per tap, so each listener is tied to the tapped item.
        return new Audio471013_ActionListener(this, item);
    }

    @Override
    DialogCallback infoCallback(AudioItem item) {
        return new Audio471013_InfoCallback(this, item);
    }

    @Override
    Runnable noInfoRunnable(AudioItem item) {
        return new Audio471013_NoInfoRunnable(this, item);
    }

    @Override
    Runnable infoFailedRunnable() {
        return new Audio471013_InfoFailedRunnable(this);
    }

    @Override
    String keptMessage() {
        return errorMessage;
    }

    @Override
    String[] infoFields() {
        // Dialog 2 lists these in this order and skips null or empty ones. trackComment is set to
        // "" by both info helpers, so it does not appear.
        return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription};
    }

    @Override
    boolean isInfoShown() {
        return trackInfoReady;
    }

    @Override
    void clearInfoShown() {
        trackInfoReady = false;
    }
}
