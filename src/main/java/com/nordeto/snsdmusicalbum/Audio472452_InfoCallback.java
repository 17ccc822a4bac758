/*
 * On the UI thread, after a cached track's tags were read, copies title, tags and description into
 * Audio472452 and opens dialog 2 with the track list disabled.
 */
package com.nordeto.snsdmusicalbum;

final class Audio472452_InfoCallback implements DialogCallback {

    final Audio472452 audio;
    final AudioItem item;
    Audio472452_InfoCallback(Audio472452 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed first, and dialog 2 is shown only after trackInfoReady is set.
        audio.removeDialog(3);
        audio.stopProgress();
        audio.trackTitle = item.title;
        // With no TrackInfo the three tag fields are blanked, so a previous track's values are not
        // shown again.
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackGenre = trackInfo.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        // Always blank, so updateDetails omits it and dialog 2 has at most five lines.
        audio.trackComment = "";
        audio.trackDescription = item.description;
        audio.updateDetails();

        audio.trackInfoReady = true;
        audio.refreshState();
        audio.showDialog(2);
    }
}
