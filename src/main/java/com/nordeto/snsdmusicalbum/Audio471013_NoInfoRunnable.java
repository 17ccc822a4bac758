/*
 * Opens dialog 2 when the track is not cached or the cache service is not bound, showing only what
 * the item itself carries.
 */
package com.nordeto.snsdmusicalbum;

final class Audio471013_NoInfoRunnable implements Runnable {

    final Audio471013 audio;
    final AudioItem item;
    Audio471013_NoInfoRunnable(Audio471013 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopProgress();

        audio.trackTitle = item.title;
        // The blank tag fields are dropped by updateDetails, leaving the title and description
        // lines.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        audio.updateDetails();

        audio.trackInfoReady = true;
        audio.refreshState();
        audio.showDialog(2);
    }
}
