/*
 * Runs on the UI thread when the cache is unbound or the long-pressed track is not cached, so no
 * tag read is tried.
 */
package com.nordeto.snsdmusicalbum;

// Shows the track's info dialog without any track details.
final class Audio472455_NoInfoRunnable implements Runnable {
    final Audio472455 audio;
    final AudioItem item;

    Audio472455_NoInfoRunnable(final Audio472455 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void run() {
		// progress dialog
		audio.removeDialog(3);

		audio.stopProgress();

		audio.itemName = item.title;
		// Every detail field is blanked, so only the item's name and path are shown.
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackComposer = "";
		audio.trackExtra = "";
		audio.itemPath = item.path;

		audio.updateDetails();

		// The flag is set before refreshState, so the list stays disabled until dialog 2 is
		// dismissed.
		audio.infoShown = true;

		audio.refreshState();

		// track info dialog
		audio.showDialog(2);
	}
}
