/*
 * Receives StreamStatusTask results for one AudioItem on behalf of Radio254429; successful results
 * go to showTrackInfo and two error codes store the string in lastBad7Html.
 */
package net.mivorio.dev260045.app406940;

// Listener that receives the stream info result and stream errors
final class Radio254429ResultListener implements StreamStatusTask.Callbacks {

	final AudioItem item;
	final Radio254429 radio;

	Radio254429ResultListener(final Radio254429 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onError(final String s, final int n) {
		// Only error codes -1 and -3 record the URL, and all other codes are ignored.
		switch (n) {
		case -1:
		case -3:
		// Each match overwrites the previous value, so only the latest failing URL remains.
		this.radio.lastBad7Html = s;
		break;
		}
		return;
	}

	@Override
	public final void handleStreamInfo(final StreamInfo streamInfo) {
		// Hands the result and the requesting item back to the activity.
		this.radio.showTrackInfo(this.item, streamInfo);
	}
}
