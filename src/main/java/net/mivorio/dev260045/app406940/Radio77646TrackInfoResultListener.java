/*
 * Listens to a StreamStatusTask on behalf of Radio77646 for one AudioItem fixed at construction,
 * and hands each successful StreamInfo with that item to showTrackInfo.
 */
package net.mivorio.dev260045.app406940;

/**
 * Forwards stream info to the activity. Only some error codes are recorded.
 */
final class Radio77646TrackInfoResultListener implements StreamStatusTask.Callbacks {
	final Radio77646 owner;
	final AudioItem item;

	Radio77646TrackInfoResultListener(Radio77646 activity, AudioItem track) {
		owner = activity;
		item = track;
	}

	@Override
	public final void onError(String message, int errorCode) {
		switch (errorCode) {
		// Codes -3 and -1 store the message in owner.lastBadHtml. All other codes are dropped.
		case -3:
		case -1:
			// Overwritten on each matching error, so only the latest message is kept.
			owner.lastBadHtml = message;
			break;
		default:
			break;
		}
	}

	@Override
	public final void handleStreamInfo(StreamInfo info) {
		owner.showTrackInfo(item, info);
	}
}
