/*
 * Binds the shared album screen to Audio472452_PlaylistManager's static playlist state and to the
 * Audio472452_ helper classes, which assign the fields below directly. errorMessage comes from the
 * action listener, and the six track fields and trackInfoReady come from the info callback and
 * runnables. AlbumActivity reads them through keptMessage, infoFields and isInfoShown.
 */
package com.nordeto.snsdmusicalbum;

import android.content.Intent;

/**
 * The screen of album 472452, over Audio472452_PlaylistManager.
 */
public class Audio472452 extends AlbumActivity {

    // The text kept from a failed or cancelled download.
    String errorMessage;

    // What dialog 2 shows, and whether it shows it.
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
    boolean trackInfoReady;

    /**
     * Hands over the five array resources in the base constructor's order: metadata, files,
     * titles, descriptions, track types.
     */
    public Audio472452() {
        super(R.array.audio472452_metadata, R.array.audio472452_files, R.array.audio472452_titles,
                R.array.audio472452_descriptions, R.array.audio472452_track_types);
    }

    @Override
    String managerPrefix() {
        return Audio472452_PlaylistManager.getPrefix();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472452_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472452_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        // While this is true, onDestroy asks the manager to cancel.
        return Audio472452_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    ItemAction.ItemActionListener actionListener(AudioItem item) {
        // A new listener per tap, holding the item that was tapped.
        return new Audio472452_ActionListener(this, item);
    }

    @Override
    DialogCallback infoCallback(AudioItem item) {
        return new Audio472452_InfoCallback(this, item);
    }

    @Override
    Runnable noInfoRunnable(AudioItem item) {
        return new Audio472452_NoInfoRunnable(this, item);
    }

    @Override
    Runnable infoFailedRunnable() {
        return new Audio472452_InfoFailedRunnable(this);
    }

    @Override
    String keptMessage() {
        return errorMessage;
    }

    @Override
    String[] infoFields() {
        // The order here is dialog 2's line order; null or empty values are skipped. Both info
        // helpers set trackComment to "", so that line is left out.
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
