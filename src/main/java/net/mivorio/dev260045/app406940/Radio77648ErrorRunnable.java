/*
 * Failure handler for a Radio77648 track-info request: it closes dialog 3 and shows a long toast,
 * using the activity as Context.
 */
package net.mivorio.dev260045.app406940;

import android.widget.Toast;

final class Radio77648ErrorRunnable implements Runnable {
	Radio77648ErrorRunnable(final Radio77648 radio) {
		super();
		this.radio = radio;
	}
	
	final Radio77648 radio;

	@Override
	public void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
