/*
 * Fills the activity's info fields for one audio item from the track tags read for it, then opens
 * dialog 2 to show them. The item supplies the name and path, and the tags supply the title,
 * artist and album. The activity's progress is stopped before any field is touched.
 */
package com.nordeto.snsdmusicalbum;

final class Audio472459_InfoCallback implements DialogCallback
{
    final Audio472459 activity;
    final AudioItem item;
    
    Audio472459_InfoCallback(final Audio472459 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 opens.
        this.activity.removeDialog(3);
        this.activity.stopProgress();
        this.activity.infoName = this.item.title;
        // Null track info still opens the info dialog, with title, artist and album emptied rather
        // than left from an earlier track.
        if (trackInfo != null) {
            this.activity.infoTitle = trackInfo.title;
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
        }
        else {
            this.activity.infoTitle = "";
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
        }
        // The comment is always cleared here, whatever the track info holds.
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        // updateDetails, refreshState and showDialog(2) all come after every info field is
        // assigned, so whatever they read of these fields is already this item's.
        this.activity.updateDetails();
        // The flag is set before showDialog(2).
        this.activity.showingInfoDialog = true;
        this.activity.refreshState();
        this.activity.showDialog(2);
    }
}
