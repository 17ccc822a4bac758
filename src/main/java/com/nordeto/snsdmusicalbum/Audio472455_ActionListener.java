package com.nordeto.snsdmusicalbum;

final class Audio472455_ActionListener implements ItemAction.ItemActionListener {
    final Audio472455 audio;

    final AudioItem item;

    Audio472455_ActionListener(final Audio472455 main, final AudioItem item) {
        this.audio = main;
        this.item = item;
    }

    @Override
    public final void onMessage(final String playlistID, final int choice) {
        // Only choices -3 and -1 record the chosen playlist as pending. Every other choice leaves
        // the pending playlist as it was.
        switch (choice) {
            case -3:
            case -1: {
                audio.pendingPlaylistId = playlistID;
            }
            break;
            default: {
                // Other choices leave the pending playlist unchanged.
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
