/*
 * Failure handler for a Radio77652 track-info request: it closes dialog 3 and shows a long toast,
 * leaving all track fields unchanged.
 */
package net.mivorio.dev260045.app406940;

import android.widget.Toast;

final class Radio77652ErrorRunnable
  implements Runnable
{
  final Radio77652 activity;
  
  Radio77652ErrorRunnable(Radio77652 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
