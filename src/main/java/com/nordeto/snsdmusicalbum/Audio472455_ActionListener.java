/*
 * Created by Audio472455 once per tapped track to receive that download's events. Messages with
 * the kept codes are written straight into the activity's errorMessage, which keptMessage hands to
 * handleActionResult for FAILED or CANCELLED. The result goes there with the item fixed at
 * construction, so on SUCCESS the toast names the tapped track.
 */
package com.nordeto.snsdmusicalbum;

final class Audio472455_ActionListener implements ItemAction.ItemActionListener {
    final Audio472455 audio;

    final AudioItem item;

    Audio472455_ActionListener(final Audio472455 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMessage(final String message, final int code) {
        // Only codes -3 and -1 keep the message as the error message. Every other code leaves
        // the error message as it was.
        switch (code) {
            case -3:
            case -1: {
                audio.errorMessage = message;
            }
            break;
            default: {
                // Other codes leave the error message unchanged.
            }
        }
    }

    @Override
    public final void onResult(final ActionResult result) {
        // Result handling is delegated to the activity together with the item the action was
        // started for.
        audio.handleActionResult(item, result);
    }
}
