package com.nordeto.snsdmusicalbum;

/**
 * Passes an item action's result to the activity and keeps the message
 * reported with the codes -3 and -1.
 */
final class ItemActionHandler implements ItemAction.ItemActionListener {
	final Audio472457 owner;
	final AudioItem item;

	ItemActionHandler(Audio472457 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ActionResult result) {
		owner.handleActionResult(item, result);
	}

	@Override
	public final void onMessage(String message, int code) {
		// Only codes -3 and -1 carry a message worth keeping; other codes are ignored.
		if ((code != -3) && (code != -1))
			return;

		owner.actionMessage = message;
	}
}
