/*
 * Binds the shared album screen to Audio472459_PlaylistManager's static playlist state and to the
 * Audio472459_ helper classes, which are given this activity and write its fields. Its dialog 2
 * lines are name, title, artist, album, comment and path. AlbumActivity reads the state back
 * through keptMessage, infoFields and isInfoShown.
 */
package com.nordeto.snsdmusicalbum;

import android.content.Intent;

/**
 * The screen of album 472459, over Audio472459_PlaylistManager.
 */
public class Audio472459 extends AlbumActivity {

    // The text kept from a failed or cancelled download.
    String actionErrorMessage;

    // What dialog 2 shows, and whether it shows it.
    String infoName, infoTitle, infoArtist, infoAlbum, infoComment, infoPath;
    boolean showingInfoDialog;

    public Audio472459() {
        // The five array ids go in the base constructor's order: metadata, files, titles,
        // descriptions, track types.
        super(R.array.audio472459_metadata, R.array.audio472459_files, R.array.audio472459_titles,
                R.array.audio472459_descriptions, R.array.audio472459_track_types);
    }

    @Override
    String managerPrefix() {
        return Audio472459_PlaylistManager.getPrefix();
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio472459_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio472459_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoadingOrExpanding() {
        // The manager's isLoading result decides whether onDestroy sends action.CANCEL.
        return Audio472459_PlaylistManager.isLoading(this);
    }

    @Override
    ItemAction.ItemActionListener actionListener(AudioItem item) {
        // Created per tap, so each listener keeps the tapped item.
        return new Audio472459_ActionListener(this, item);
    }

    @Override
    DialogCallback infoCallback(AudioItem item) {
        return new Audio472459_InfoCallback(this, item);
    }

    @Override
    Runnable noInfoRunnable(AudioItem item) {
        return new Audio472459_NoInfoRunnable(this, item);
    }

    @Override
    Runnable infoFailedRunnable() {
        return new Audio472459_InfoFailedRunnable(this);
    }

    @Override
    String keptMessage() {
        return actionErrorMessage;
    }

    @Override
    String[] infoFields() {
        // Dialog 2 lists these in this order; updateDetails skips null or empty entries, so unset
        // fields add no line.
        return new String[] {infoName, infoTitle, infoArtist, infoAlbum, infoComment, infoPath};
    }

    @Override
    boolean isInfoShown() {
        // While true, refreshState keeps the track list disabled.
        return showingInfoDialog;
    }

    @Override
    void clearInfoShown() {
        showingInfoDialog = false;
    }
}
