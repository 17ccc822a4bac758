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

        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);

        Audio472461.access$5300(audio);

        // Show the info dialog
        audio.infoTitle = item.title;

        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoDescription = trackInfo.description;
            audio.infoGenre = trackInfo.genre;

        } else {
            audio.infoArtist = "";
            audio.infoDescription = "";
            audio.infoGenre = "";
        }

        // The album is always blank.
        audio.infoAlbum = "";
        audio.infoLocation = item.location;

        Audio472461.access$5100(audio);

        audio.infoShown = true;

        Audio472461.access$5500(audio);

        audio.showDialog(2);
    }
}
