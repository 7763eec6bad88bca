package net.mivorio.dev260045.app406940;

/**
 * Forwards stream info to the activity. Only some error codes are recorded.
 */
final class TrackInfoResultListener implements StreamInfoTask2.ResultListener {
	final Radio77646 owner;
	final AudioItem item;

	TrackInfoResultListener(Radio77646 activity, AudioItem track) {
		owner = activity;
		item = track;
	}

	@Override
	public final void onError(String message, int errorCode) {
		switch (errorCode) {
		// Codes -3 and -1 store the message in owner.streamError. All other codes are dropped.
		case -3:
		case -1:
			owner.streamError = message;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		Radio77646.showTrackInfo(owner, item, info);
	}
}
