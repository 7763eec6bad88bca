package net.mivorio.dev260045.app406940;

import android.widget.Toast;

final class Radio187503$18 implements Runnable {
	final Radio187503 this$0;

	Radio187503$18(Radio187503 radio187503) {
		this$0 = radio187503;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
