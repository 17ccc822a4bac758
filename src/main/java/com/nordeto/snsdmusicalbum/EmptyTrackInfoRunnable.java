package com.nordeto.snsdmusicalbum;

/**
 * Shows the item details dialog without any track info.
 */
final class EmptyTrackInfoRunnable implements Runnable {

	final Audio472457 owner;
	final AudioItem item;

	EmptyTrackInfoRunnable(Audio472457 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// wait dialog
		owner.removeDialog(3);
		owner.stopProgress();
		
		owner.detailTitle = item.title;
		owner.detailArtist = "";
		owner.detailAlbum = "";
		owner.detailYear = "";
		owner.detailComment = "";
		owner.detailUrl = item.path;
		owner.updateDetails();

		// Set before refreshState so the refreshed state reflects the open details.
		owner.detailsShown = true;
		owner.refreshState();
		// item details dialog
		owner.showDialog(2);
	}
}
