/*
 * Failure handler for a Radio77644 track-info request: it closes dialog 3 and shows a long toast,
 * with the activity as Context.
 */
package net.mivorio.dev260045.app406940;

import android.widget.Toast;

final class Radio77644ErrorRunnable implements Runnable {

  Radio77644ErrorRunnable(Radio77644 radio77644) {
    radio = radio77644;
  }

  @Override
  public final void run() {
    // Dismisses dialog 3.
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Radio77644 radio;
}
