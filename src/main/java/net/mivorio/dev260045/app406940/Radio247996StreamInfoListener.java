/*
 * Routes the results of a stream-status lookup for one AudioItem back to a Radio247996 activity,
 * which holds the state that both callbacks write to.
 */
package net.mivorio.dev260045.app406940;

// Listener that hands asynchronously retrieved stream info to the activity
final class Radio247996StreamInfoListener implements StreamStatusTask.Callbacks {

	final Radio247996 outer;
	final AudioItem item;

	/**
	 * Keeps the activity and the item whose stream info was requested.
	 */
	Radio247996StreamInfoListener(Radio247996 _outer, AudioItem itemToShow) {
		this.outer = _outer;
		this.item = itemToShow;
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 record the URL. Any other code is ignored.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		// Remember the URL that could not be read
		outer.lastBadUrl = url;
	}

	@Override
	public final void handleStreamInfo(StreamInfo info) {
		// Passes the item captured at construction, so the result is shown for the item that was
		// requested.
		outer.showTrackInfo(item, info);
	}

}
