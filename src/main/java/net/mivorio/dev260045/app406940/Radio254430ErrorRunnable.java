/*
 * Failure handler for a Radio254430 track-info request; unlike the info callback, it leaves
 * currentTask, pendingInfoItem and the track fields as they were.
 */
package net.mivorio.dev260045.app406940;

import android.widget.Toast;

final class Radio254430ErrorRunnable implements Runnable {
	final Radio254430 radio;

	Radio254430ErrorRunnable(Radio254430 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and tells the user no track info is available.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
