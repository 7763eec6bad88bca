/*
 * Failure handler for a track-info request on a Radio247997 activity, which is both the owner of
 * dialog 3 and the Context for the toast.
 */
package net.mivorio.dev260045.app406940;

import android.widget.Toast;

final class Radio247997TrackInfoErrorRunnable implements Runnable {
	final Radio247997 activity;

	Radio247997TrackInfoErrorRunnable(Radio247997 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and shows only a toast. Dialog 2 is not opened and the track info
		// fields are left unchanged.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
