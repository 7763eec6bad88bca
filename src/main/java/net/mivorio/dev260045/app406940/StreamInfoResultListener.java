/*
 * Forwards a successful StreamInfo for an item, together with that item, to
 * Radio187500.access$3100.
 */
package net.mivorio.dev260045.app406940;

final class StreamInfoResultListener implements StreamStatusTask.ResultListener {

    final Radio187500 radio;
    final AudioItem item;

    StreamInfoResultListener(Radio187500 activity, AudioItem item) {
        radio = activity; this.item = item;
    }

    @Override
    public final void onError(String html, int i) {
        // Only codes -3 and -1 keep the returned html in lastBadHtml; any other error code is
        // ignored.
        switch (i) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        Radio187500.access$3100(radio, item, streamInfo);
    }

}
