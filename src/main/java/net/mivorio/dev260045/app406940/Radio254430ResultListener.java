/*
 * Relays StreamStatusTask results for one AudioItem to Radio254430; a successful StreamInfo goes
 * with that item to onTrackInfoLoaded.
 */
package net.mivorio.dev260045.app406940;

final class Radio254430ResultListener implements StreamStatusTask.Callbacks {
	final Radio254430 radio;
	final AudioItem item;
	
	Radio254430ResultListener(Radio254430 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int errCode) {
		// Only codes -3 and -1 keep the URL; other errors are ignored.
		if (errCode == -3 || errCode == -1) {
			// Later matching errors overwrite this value, so only the newest is kept.
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void handleStreamInfo(StreamInfo info) {
		radio.onTrackInfoLoaded(item, info);
	}
}
