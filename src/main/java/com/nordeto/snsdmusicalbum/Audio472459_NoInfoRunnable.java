/*
 * Opens the info dialog for an item whose tags could not be read. It does exactly what
 * Audio472459_InfoCallback does for null track info, so either path leaves the same field values
 * behind.
 */
package com.nordeto.snsdmusicalbum;

final class Audio472459_NoInfoRunnable implements Runnable
{
    final Audio472459 activity;
    final AudioItem item;
    
    Audio472459_NoInfoRunnable(final Audio472459 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This opens the same info dialog as the track info callback, with only name and path
        // filled and every other field emptied.
        this.activity.removeDialog(3);
        this.activity.stopProgress();
        this.activity.infoName = this.item.title;
        this.activity.infoTitle = "";
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        this.activity.updateDetails();
        // The flag is raised before refreshState and showDialog(2), in the same order as the
        // callback.
        this.activity.showingInfoDialog = true;
        this.activity.refreshState();
        this.activity.showDialog(2);
    }
}
