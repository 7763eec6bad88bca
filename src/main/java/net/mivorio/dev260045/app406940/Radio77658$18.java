package net.mivorio.dev260045.app406940;

import android.widget.Toast;

final class Radio77658$18 implements Runnable {

	Radio77658$18(Radio77658 this$0) {
		radio = this$0;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Removes dialog 3 and reports the failure. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio77658 radio;
}
