/*
 * Routes the outcome of one stream-status request: handleStreamInfo passes the result and its
 * captured item to Radio212918.showTrackInfo, and onError stores the text in lastTrackInfoHtml.
 */
package net.mivorio.dev260045.app406940;

final class Radio212918ResultListener implements StreamStatusTask.Callbacks
{
    final Radio212918 radio;
    final AudioItem item;

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the failed URL; other status codes are ignored.
        if (code == -3 || code == -1)
        {
            radio.lastTrackInfoHtml = html;
        }
    }

    @Override
    public final void handleStreamInfo(StreamInfo streamInfo)
    {
        // The captured item is passed along with the result.
        radio.showTrackInfo(item, streamInfo);
    }

    Radio212918ResultListener(Radio212918 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
