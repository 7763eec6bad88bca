/*
 * Dismisses dialog 3 on the outer activity and shows a long toast saying track info could not be
 * retrieved.
 */
package net.mivorio.dev260045.app406940;

import android.widget.Toast;

final class Radio187501ErrorRunnable implements Runnable {

	final Radio187501 outer;
	
	Radio187501ErrorRunnable(Radio187501 radioMain) {
		outer = radioMain;
	}
	
    @Override
    public final void run() {
    	outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
