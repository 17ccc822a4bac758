/*
 * Binds the shared album screen to Audio472457_PlaylistManager's static playlist state and
 * supplies ItemActionHandler, TrackInfoDialogCallback, EmptyTrackInfoRunnable and
 * UnableToGetTrackInfoRunnable objects, each given this activity and, where needed, the item.
 * AlbumActivity reads the album's state back through keptMessage, infoFields and isInfoShown, and
 * clears detailsShown when dialog 2 is dismissed.
 */
package com.nordeto.snsdmusicalbum;

import android.content.Intent;

/**
 * The screen of album 472457, over Audio472457_PlaylistManager.
 */
public class Audio472457 extends AlbumActivity {

    // The text kept from a failed or cancelled download.
    String actionMessage;

    // What dialog 2 shows, and whether it shows it.
    String detailTitle, detailArtist, detailAlbum, detailYear, detailComment, detailUrl;
    boolean detailsShown;

    /**
     * Five array ids in the base constructor's order: metadata, files, titles, descriptions, track
     * types.
     */
    public Audio472457() {
        super(R.array.audio472457_metadata, R.array.audio472457_files, R.array.audio472457_titles,
                R.array.audio472457_descriptions, R.array.audio472457_track_types);
    }

    @Override
    String managerPrefix() {
        return Audio472457_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472457_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472457_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        // A true result makes onDestroy ask the manager to cancel.
        return Audio472457_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    ItemAction.ItemActionListener actionListener(AudioItem item) {
        // One handler per tap, tied to the tapped item.
        return new ItemActionHandler(this, item);
    }

    @Override
    DialogCallback infoCallback(AudioItem item) {
        return new TrackInfoDialogCallback(this, item);
    }

    @Override
    Runnable noInfoRunnable(AudioItem item) {
        return new EmptyTrackInfoRunnable(this, item);
    }

    @Override
    Runnable infoFailedRunnable() {
        return new UnableToGetTrackInfoRunnable(this);
    }

    @Override
    String keptMessage() {
        return actionMessage;
    }

    @Override
    String[] infoFields() {
        // Line order of dialog 2; null or empty values are left out by updateDetails, e.g. a null
        // detailYear gives no line.
        return new String[] {detailTitle, detailArtist, detailAlbum, detailYear, detailComment, detailUrl};
    }

    @Override
    boolean isInfoShown() {
        // While true, refreshState keeps the track list disabled.
        return detailsShown;
    }

    @Override
    void clearInfoShown() {
        detailsShown = false;
    }
}
