/*
 * A Runnable for the failure branch of a track-info lookup; all the state it touches lives in the
 * Radio247996 activity it keeps.
 */
package net.mivorio.dev260045.app406940;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure with a long toast, using the activity as context.
 */
final class Radio247996TrackInfoErrorRunnable implements Runnable {

	final Radio247996 outer;
	
	Radio247996TrackInfoErrorRunnable(final Radio247996 _outer) {
		this.outer = _outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
