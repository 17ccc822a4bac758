package com.nordeto.snsdmusicalbum;

final class Audio472459$17 implements DialogCallback
{
    final /* synthetic */ Audio472459 activity;
    final /* synthetic */ AudioItem item;
    
    Audio472459$17(final Audio472459 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 opens.
        this.activity.removeDialog(3);
        Audio472459.access$5300(this.activity);
        this.activity.infoName = this.item.name;
        // Null track info still opens the info dialog, with title, artist and album emptied rather
        // than left from an earlier track.
        if (trackInfo != null) {
            this.activity.infoTitle = trackInfo.title;
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
        }
        else {
            this.activity.infoTitle = "";
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
        }
        // The comment is always cleared here, whatever the track info holds.
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audio472459.access$5100(this.activity);
        // The flag is set before showDialog(2).
        this.activity.showingInfoDialog = true;
        Audio472459.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
