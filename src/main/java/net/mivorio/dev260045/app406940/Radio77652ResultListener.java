/*
 * Relays StreamStatusTask results for one AudioItem to Radio77652; a successful StreamInfo goes
 * with that item to showTrackInfo, and only two error codes are recorded.
 */
package net.mivorio.dev260045.app406940;

final class Radio77652ResultListener implements StreamStatusTask.Callbacks
{
  final Radio77652 activity;
  final AudioItem item;
  
  Radio77652ResultListener(Radio77652 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onError(String response, int errorCode)
  {
    // Only error codes -3 and -1 keep the response text in lastBadHtml. Other errors are ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      // Later matching errors overwrite this, so only the newest response is kept.
      this.activity.lastBadHtml = response;
    }
  }
  
  @Override
  public final void handleStreamInfo(StreamInfo streamInfo)
  {
    this.activity.showTrackInfo(this.item, streamInfo);
  }
}
