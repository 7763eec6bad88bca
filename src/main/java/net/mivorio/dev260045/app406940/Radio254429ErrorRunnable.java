/*
 * Holds only the Radio254429 activity, which owns dialog 3 and is passed as the Context for the
 * long toast; no track fields are changed.
 */
package net.mivorio.dev260045.app406940;

import android.widget.Toast;

// Closes the progress dialog and reports that track info could not be fetched
final class Radio254429ErrorRunnable implements Runnable {

	final Radio254429 radio;

	Radio254429ErrorRunnable(final Radio254429 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
        this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
