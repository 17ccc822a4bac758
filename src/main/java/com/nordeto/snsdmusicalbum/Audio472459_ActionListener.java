/*
 * Receives one tapped track's download events for Audio472459, keeping error text in
 * actionErrorMessage, which keptMessage returns to handleActionResult for a failed or cancelled
 * download.
 */
package com.nordeto.snsdmusicalbum;

final class Audio472459_ActionListener implements ItemAction.ItemActionListener
{
    final Audio472459 activity;
    final AudioItem item;
    
    Audio472459_ActionListener(final Audio472459 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 keep the message on the activity. Any other error code is dropped
        // without effect.
        if (code != -3 && code != -1) {
            return;
        }
        this.activity.actionErrorMessage = message;
    }
    
    @Override
    public final void onResult(ActionResult result) {
        // The item stored at construction lets a successful result name the track that was tapped.
        this.activity.handleActionResult(this.item, result);
    }
}
