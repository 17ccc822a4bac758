package com.nordeto.snsdmusicalbum;

final class Audio472452$18 implements Runnable {

    final Audio472452 audio;
    final AudioItem item;
    Audio472452$18(Audio472452 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio472452.access$5300(audio);
        Audio472452.access$5500(audio);

        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio472452.access$5100(audio);

        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
