/*
 * Passes a stream status task's callbacks to the outer activity. Error codes -3 and -1 store the
 * returned html in lastBadHtml and other codes are ignored, while stream info goes with the item
 * to showTrackInfo.
 */
package net.mivorio.dev260045.app406940;

final class Radio187501ResultListener implements StreamStatusTask.Callbacks {
	final AudioItem item;
	final Radio187501 outer;
	
	Radio187501ResultListener(Radio187501 radioMain, AudioItem audioItem) {
		outer = radioMain;
		item = audioItem;
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the failed URL
		switch (errorCode) {
		default:
			break;
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		}
	}

	@Override
	public final void handleStreamInfo(StreamInfo result) {
		outer.showTrackInfo(item, result);
	}
	
}
