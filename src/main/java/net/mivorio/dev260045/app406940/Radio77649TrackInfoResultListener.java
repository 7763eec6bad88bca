/*
 * Ties one AudioItem to a Radio77649 owner, so a successful StreamInfo reaches showTrackInfoDialog
 * together with the item it was requested for.
 */
package net.mivorio.dev260045.app406940;

/**
 * Passes StreamStatusTask results on to the owning Radio77649.
 */
final class Radio77649TrackInfoResultListener implements StreamStatusTask.Callbacks {
	final Radio77649 owner;
	final AudioItem item;

	Radio77649TrackInfoResultListener(Radio77649 radio77649, AudioItem audioItem) {
		owner = radio77649;
		item = audioItem;
	}

	@Override
	public final void onError(final String html, int tabIndex) {
		// Only tab indices -3 and -1 update lastHtml. All other indices are ignored.
		if (tabIndex == -3 || tabIndex == -1) {
			// Each matching call replaces the previous value, so only the latest html is kept.
			owner.lastHtml = html;
		}
	}

	@Override
	public final void handleStreamInfo(StreamInfo result) {
		owner.showTrackInfoDialog(item, result);
	}
}
