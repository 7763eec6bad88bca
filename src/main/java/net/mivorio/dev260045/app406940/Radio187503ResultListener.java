/*
 * Ties one stream-status request to its item: results go to Radio187503.showTrackInfo together
 * with that item, and selected error bodies are kept on the activity.
 */
package net.mivorio.dev260045.app406940;

final class Radio187503ResultListener implements net.mivorio.dev260045.app406940.StreamStatusTask.ResultListener {
	final Radio187503 radio;
	final AudioItem item;

	Radio187503ResultListener(Radio187503 radio187503, AudioItem audioitem) {
		radio = radio187503;
		item = audioitem;
	}

	@Override
	public final void onError(String httpResult, int responseCode) {
		// Only codes -3 and -1 keep the response body in lastBadHtml. Every other code is ignored.
		switch(responseCode) {
		default:
			break;

		case -3: 
		case -1: 
			radio.lastBadHtml = httpResult;
			break;
		}
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		// The item captured at construction is passed along, not read from the activity again.
		Radio187503.showTrackInfo(radio, item, streamInfo);
	}
}
