/*
 * Relays one download's events for a single tapped track to Audio471013: kept error text goes into
 * errorMessage, and the final result into handleActionResult.
 */
package com.nordeto.snsdmusicalbum;

final class Audio471013_ActionListener implements ItemAction.ItemActionListener {

    final Audio471013 audio;
    final AudioItem item;
    Audio471013_ActionListener(Audio471013 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ActionResult result) {
        // On FAILED or CANCELLED the toast shows whatever errorMessage holds, which may come from
        // an earlier download.
        audio.handleActionResult(item, result);
    }

    @Override
    public final void onMessage(String text, int errorCode) {
        // Only error codes -1 and -3 store the text as the error message; other codes are ignored.
        switch (errorCode) {
            case -1:
            case -3:
                audio.errorMessage = text;
                break;
        }
    }
}
