/*
 * Bridges StreamStatusTask to Radio77658 for one item. Every delivered result, null included, goes
 * to showTrackInfo with that item, and onError writes lastBadHtml only for codes -3 and -1.
 */
package net.mivorio.dev260045.app406940;

/**
 * Receives the stream info lookup result for one audio item.
 */
final class Radio77658ResultListener implements StreamStatusTask.Callbacks {

	Radio77658ResultListener(Radio77658 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onError(String reason, int code) {
		switch (code) {
		// Only codes -3 and -1 store the reason in lastBadHtml. Other codes are ignored.
		case -3:
		case -1:
			radio.lastBadHtml = reason;
		}
	}

	@Override
	public final void handleStreamInfo(StreamInfo result) {
		radio.showTrackInfo(item, result);
	}

	final AudioItem item;

	final Radio77658 radio;
}
