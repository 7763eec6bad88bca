/*
 * Failure handler for a Radio77646 track-info request; it leaves pendingTask, pendingItem and all
 * track fields as they were.
 */
package net.mivorio.dev260045.app406940;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of track info.
 */
final class Radio77646TrackInfoErrorRunnable implements Runnable {
	final Radio77646 owner;

	Radio77646TrackInfoErrorRunnable(Radio77646 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
