/*
 * Runs on the UI thread after a cached track's tags were read, copying the name, three tags and
 * path into Audio472455 before opening dialog 2.
 */
package com.nordeto.snsdmusicalbum;

/**
 * Shows the track's info dialog.
 */
final class Audio472455_InfoCallback implements DialogCallback {
	final Audio472455 audio;

	final AudioItem item;

	Audio472455_InfoCallback(final Audio472455 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// progress dialog
		audio.removeDialog(3);

		// Both the dialog removal and stopProgress happen before the info dialog is shown.
		audio.stopProgress();

		audio.itemName = item.title;
		// With no track info, the fields are blanked so that values from a previously shown track
		// do not reappear.
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			// The third line of dialog 2 is the composer tag.
			audio.trackComposer = trackInfo.composer;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackComposer = "";
		}
		// trackExtra is always blank here, so updateDetails drops it.
		audio.trackExtra = "";
		// The last line is the item's path, not its description.
		audio.itemPath = item.path;

		// Runs after every field is set and before showDialog, so the dialog shows this item's
		// values.
		audio.updateDetails();

		// Setting the flag before refreshState disables the track list while dialog 2 is up.
		audio.infoShown = true;

		audio.refreshState();

		// track info dialog
		audio.showDialog(2);
	}
}
