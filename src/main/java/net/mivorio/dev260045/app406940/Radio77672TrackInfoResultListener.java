/*
 * Receives StreamStatusTask results for one item on Radio77672. Each result, null included, goes
 * to radio.showTrackInfo with the item captured at construction, and onError writes lastBadHtml
 * for codes -3 and -1.
 */
package net.mivorio.dev260045.app406940;

/**
 * Passes the stream info for one item to Radio77672. Only errors -3 and -1 keep anything.
 */
final class Radio77672TrackInfoResultListener implements StreamStatusTask.Callbacks {
	private final AudioItem item;
	private final Radio77672 radio;

	Radio77672TrackInfoResultListener(Radio77672 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
    public final void onError(String html, int errorCode) {
		// Only these two error codes keep the returned HTML
		switch (errorCode) {
			case -3:
			case -1:
				radio.lastBadHtml = html;
				break;
		}
			
	}

	@Override
    public final void handleStreamInfo(StreamInfo result) {
		radio.showTrackInfo(item, result);
	}
}
