/*
 * Reports a failed track info lookup on Radio77668: it removes dialog 3 and shows a long toast;
 * metadataTask and pendingAudioItem are not cleared here.
 */
package net.mivorio.dev260045.app406940;

import android.widget.Toast;

final class Radio77668ErrorRunnable implements Runnable {
    final Radio77668 owner;

    Radio77668ErrorRunnable(Radio77668 radio77668) {
        this.owner = radio77668;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed first, and no track info field changes.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
