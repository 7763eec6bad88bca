/*
 * Runnable that removes the owner's dialog with id 3, then shows the unable_to_get_track_info
 * string as a long toast.
 */
package net.mivorio.dev260045.app406940;

import android.widget.Toast;

final class RemoveDialogRunnable implements Runnable {
	final Radio77649 owner;

	RemoveDialogRunnable(Radio77649 radio77649) {
		owner = radio77649;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
