/*
 * Runnable that removes dialog 3 from the owner and shows a long toast saying track information
 * could not be fetched.
 */
package net.mivorio.dev260045.app406940;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable
{
   Radio77590 owner;
   
   TrackInfoFailureTask(Radio77590 owner)
   {
      this.owner = owner;
   }
      
   @Override public void run() {
      owner.removeDialog(3);
      
      Toast.makeText(
         owner,
         R.string.unable_to_get_track_info,
         Toast.LENGTH_LONG)
      .show();
   }
}
