/*
 * A runnable that removes dialog 3 on the radio and shows a long toast saying the track info could
 * not be obtained.
 */
package net.mivorio.dev260045.app406940;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	private final Radio77672 radio;
	
	UnableToGetTrackInfoRunnable(Radio77672 radio) {
		this.radio = radio;
	}
		
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
