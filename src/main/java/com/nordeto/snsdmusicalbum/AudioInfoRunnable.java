/*
 * Shows dialog 2 for an item with no fetched track info: closes dialog 3, stops progress, takes
 * only title and location from the item and sets every other info field to an empty string.
 */
package com.nordeto.snsdmusicalbum;

final class AudioInfoRunnable implements Runnable {

    final Audio472461 audio;

    final AudioItem  item;

    AudioInfoRunnable(Audio472461 audio, AudioItem item) {

        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {

        audio.removeDialog(3);

        audio.stopProgress();

        // Show the info dialog
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoDescription = "";
        audio.infoGenre = "";
        audio.infoAlbum = "";
        audio.infoLocation = item.path;

        audio.updateDetails();

        audio.infoShown = true;

        audio.refreshState();

        audio.showDialog(2);
    }
}
