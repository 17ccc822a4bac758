/*
 * Ends a track info request that failed. The activity's progress stops and the user is told by a
 * toast, while the info fields keep their earlier values.
 */
package com.nordeto.snsdmusicalbum;

import android.widget.Toast;

final class Audio472459_InfoFailedRunnable implements Runnable
{
    final Audio472459 activity;
    
    Audio472459_InfoFailedRunnable(final Audio472459 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopProgress();
        // This closes dialog 3 and shows a long toast; no info dialog follows.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
