package com.nordeto.snsdmusicalbum;

final class Audio471013$17 implements DialogCallback {

    final Audio471013 audio;
    final AudioItem item;
    Audio471013$17(Audio471013 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed first, and dialog 2 is shown only after trackInfoReady is set.
        audio.removeDialog(3);
        Audio471013.access$5300(audio);
        audio.trackTitle = item.title;
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackGenre = trackInfo.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio471013.access$5100(audio);

        audio.trackInfoReady = true;
        Audio471013.access$5500(audio);
        audio.showDialog(2);
    }
}
