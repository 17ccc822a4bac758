package com.nordeto.snsdmusicalbum;

final class Audio472459$18 implements Runnable
{
    final /* synthetic */ Audio472459 activity;
    final /* synthetic */ AudioItem item;
    
    Audio472459$18(final Audio472459 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This opens the same info dialog as the track info callback, with only name and path
        // filled and every other field emptied.
        this.activity.removeDialog(3);
        Audio472459.access$5300(this.activity);
        Audio472459.access$5500(this.activity);
        this.activity.infoName = this.item.name;
        this.activity.infoTitle = "";
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audio472459.access$5100(this.activity);
        this.activity.showingInfoDialog = true;
        this.activity.showDialog(2);
    }
}
