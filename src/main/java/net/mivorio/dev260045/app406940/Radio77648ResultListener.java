/*
 * Relays StreamStatusTask results for one AudioItem to Radio77648; successes go with that item to
 * showTrackInfo, and only two error codes leave a trace in lastBadHtml.
 */
package net.mivorio.dev260045.app406940;

final class Radio77648ResultListener implements StreamStatusTask.Callbacks {
	Radio77648ResultListener(final Radio77648 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
	
	final AudioItem item;
	final Radio77648 radio;
	
	@Override
	public void onError(String content, final int status) {
		// Only codes -3 and -1 keep the returned content in lastBadHtml. Any other error code is
		// ignored.
		if (-3 == status) {
			// Later matching errors overwrite this, so only the newest content is kept.
			this.radio.lastBadHtml = content;
			return;
		}
		if (-1 == status) {
			this.radio.lastBadHtml = content;
			return;
		}
		return;
	}

	@Override
	public void handleStreamInfo(final StreamInfo streamInfo) {
		this.radio.showTrackInfo(this.item, streamInfo);
	}
}
