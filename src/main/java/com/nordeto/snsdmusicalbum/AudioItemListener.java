/*
 * Passes action events for one item back to the audio object that created this listener.
 */
package com.nordeto.snsdmusicalbum;

final class AudioItemListener implements ItemAction.ItemActionListener {

	final Audio472461 audio;

	final AudioItem item;

	AudioItemListener(Audio472461 audio, AudioItem item) {

		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMessage(String value, int code) {

		// Only codes -3 and -1 store the message as lastMessage; any other code is dropped.
		switch (code) {
		case -3:
		case -1:
			audio.lastMessage = value;
			break;
		}
	}

	@Override
	public final void onResult(ActionResult result) {

		audio.handleActionResult(item, result);
	}
}
