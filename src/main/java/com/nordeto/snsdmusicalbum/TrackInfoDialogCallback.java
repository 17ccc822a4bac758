package com.nordeto.snsdmusicalbum;

/**
 * Fills the item details from the received track info and shows the
 * details dialog.
 */
final class TrackInfoDialogCallback implements DialogCallback {

	final Audio472457 owner;
	final AudioItem item;

	TrackInfoDialogCallback(Audio472457 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// wait dialog
		owner.removeDialog(3);
		owner.stopProgress();
		
		owner.detailTitle = item.title;
		// Without track info, fields are cleared so the previous item's values are not shown.
		if (trackInfo != null) {
			owner.detailArtist = trackInfo.artist;
			owner.detailAlbum = trackInfo.album;
			owner.detailYear = trackInfo.year;
		} else {
			owner.detailArtist = "";
			owner.detailAlbum = "";
			owner.detailYear = "";
		}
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
