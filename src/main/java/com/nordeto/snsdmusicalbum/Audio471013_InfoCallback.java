/*
 * Fills Audio471013's dialog 2 fields on the UI thread once a cached track's tags were read, then
 * opens the dialog with the list disabled.
 */
package com.nordeto.snsdmusicalbum;

final class Audio471013_InfoCallback implements DialogCallback {

    final Audio471013 audio;
    final AudioItem item;
    Audio471013_InfoCallback(Audio471013 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed first, and dialog 2 is shown only after trackInfoReady is set.
        audio.removeDialog(3);
        audio.stopProgress();
        audio.trackTitle = item.title;
        // A null TrackInfo blanks the three tag fields so values from a previously shown track do
        // not linger.
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackGenre = trackInfo.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        // The empty comment is dropped by updateDetails, so dialog 2 shows at most five lines.
        audio.trackComment = "";
        audio.trackDescription = item.description;
        audio.updateDetails();

        audio.trackInfoReady = true;
        audio.refreshState();
        audio.showDialog(2);
    }
}
