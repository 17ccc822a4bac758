/*
 * Posted to the UI thread by showTrackInfo when reading the cached file's tags throws an
 * IOException or RuntimeException.
 */
package com.nordeto.snsdmusicalbum;

import android.widget.Toast;

// Removes the progress dialog and reports that the track info could not be retrieved.
final class Audio472455_InfoFailedRunnable implements Runnable {
    final Audio472455 audio;

    Audio472455_InfoFailedRunnable(final Audio472455 audio) {
        this.audio = audio;
    }

    @Override
	public final void run() {
		// Only the progress dialog is removed. The info dialog is not shown, and infoShown stays
		// unchanged.
		audio.removeDialog(3);
		// The progress view may already be hidden once the list loaded; setting GONE again changes
		// nothing.
		audio.stopProgress();

		Toast.makeText(audio,
						R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
