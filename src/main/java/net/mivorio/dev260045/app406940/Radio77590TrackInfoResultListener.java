/*
 * Adapter from StreamStatusTask.Callbacks to Radio77590 for one AudioItem; success goes to
 * showTrackInfoDialog with that item, while failures only ever touch lastBadHtml.
 */
package net.mivorio.dev260045.app406940;

/**
 * Passes a stream info result for item on to owner.
 */
final class Radio77590TrackInfoResultListener implements StreamStatusTask.Callbacks
{
   Radio77590 owner;
   AudioItem item;
   
   Radio77590TrackInfoResultListener(Radio77590 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }
   
   @Override
   public void handleStreamInfo(StreamInfo data) {
      owner.showTrackInfoDialog(item, data);
   }
   
   @Override
   public void onError(String html, int httpStatusCode) {
      // Only codes -3 and -1 keep the failed URL in owner.lastBadHtml. Other codes are dropped.
      switch(httpStatusCode) {
         case -3:
         case -1:
                  // Each matching error replaces the previous value, so only the latest is kept.
                  owner.lastBadHtml = html;
                  break;
         
         default: /* Ignore */ break;
      }
   }
}
