package com.nordeto.snsdmusicalbum;

final class Audio471013$18 implements Runnable {

    final Audio471013 audio;
    final AudioItem item;
    Audio471013$18(Audio471013 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio471013.access$5300(audio);
        Audio471013.access$5500(audio);

        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio471013.access$5100(audio);

        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
