/*
 * Receives stream-status results for one AudioItem on behalf of a Radio247997 activity, forwarding
 * successes to it and recording only some failures.
 */
package net.mivorio.dev260045.app406940;

final class Radio247997StreamInfoListener implements StreamStatusTask.Callbacks {
	final Radio247997 activity;
	final AudioItem item;

	Radio247997StreamInfoListener(Radio247997 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String actualUrl, int result) {
		switch (result) {
			// Only results -3 and -1 record the URL. All other results are ignored.
			case -3:
			case -1:
				// The URL is overwritten each time, so lastBadHtml holds only the most recent
				// failing URL.
				activity.lastBadHtml = actualUrl;
				break;
			default:
				break;
		}
	}

	@Override
	public final void handleStreamInfo(StreamInfo info) {
		// Track info is shown only on success. Errors never open the dialog.
		activity.showTrackInfo(item, info);
	}
}
