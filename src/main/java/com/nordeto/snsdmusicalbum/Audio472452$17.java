package com.nordeto.snsdmusicalbum;

final class Audio472452$17 implements DialogCallback {

    final Audio472452 audio;
    final AudioItem item;
    Audio472452$17(Audio472452 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed first, and dialog 2 is shown only after trackInfoReady is set.
        audio.removeDialog(3);
        Audio472452.access$5300(audio);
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
        Audio472452.access$5100(audio);

        audio.trackInfoReady = true;
        Audio472452.access$5500(audio);
        audio.showDialog(2);
    }
}
