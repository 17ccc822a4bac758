/*
 * Runs on the UI thread when reading a cached track's tags threw: it closes wait dialog 3, hides
 * the progress view and toasts an error, leaving dialog 2 and trackInfoReady untouched.
 */
package com.nordeto.snsdmusicalbum;

import android.widget.Toast;

final class Audio471013_InfoFailedRunnable implements Runnable {

    final Audio471013 audio;
    Audio471013_InfoFailedRunnable(Audio471013 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3, then reports that the track info could not be fetched.
        audio.removeDialog(3);
        audio.stopProgress();
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
