package com.nordeto.snsdmusicalbum;

import android.widget.Toast;

/**
 * Closes the wait dialog and reports that no track info could be fetched.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {

	final Audio472457 owner;

	UnableToGetTrackInfoRunnable(Audio472457 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// wait dialog
		owner.removeDialog(3);
		owner.stopProgress();
		// Only the wait dialog is closed here; the details dialog is not shown.
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
