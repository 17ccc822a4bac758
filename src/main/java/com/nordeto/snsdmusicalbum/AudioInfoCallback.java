/*
 * On receiving track info, closes dialog 3, stops progress, fills the audio object's info fields
 * from the item and the info, then updates details, refreshes state and shows dialog 2.
 */
package com.nordeto.snsdmusicalbum;

final class AudioInfoCallback implements DialogCallback {

    final Audio472461 audio;

    final AudioItem  item;

    AudioInfoCallback(Audio472461 audio, AudioItem item) {

        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        audio.removeDialog(3);

        audio.stopProgress();

        // Show the info dialog
        audio.infoTitle = item.title;

        // A null trackInfo still shows the dialog, with artist, description and genre set to empty
        // strings instead of null.
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoDescription = trackInfo.description;
            audio.infoGenre = trackInfo.genre;

        } else {
            audio.infoArtist = "";
            audio.infoDescription = "";
            audio.infoGenre = "";
        }

        audio.infoAlbum = "";
        audio.infoLocation = item.path;

        audio.updateDetails();

        audio.infoShown = true;

        audio.refreshState();

        audio.showDialog(2);
    }
}
