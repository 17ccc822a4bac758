/*
 * Closes dialog 3 on the given audio object, stops its progress and shows a long toast saying
 * track info could not be fetched.
 */
package com.nordeto.snsdmusicalbum;

import android.widget.Toast;

final class AudioErrorRunnable implements Runnable {

    final Audio472461 audio;

    AudioErrorRunnable(Audio472461 audio) {

        this.audio = audio;
    }

    @Override
    public final void run() {

        audio.removeDialog(3);
        audio.stopProgress();

        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
