/*
 * Receives StreamStatusTask results for one AudioItem on behalf of Radio77644 and passes successes
 * with that item to showTrackInfo.
 */
package net.mivorio.dev260045.app406940;

final class Radio77644ResultListener implements StreamStatusTask.Callbacks {

    Radio77644ResultListener(Radio77644 radio77644, AudioItem audioItem) {
        super();
        radio = radio77644;
        item = audioItem;
    }

    /**
     * Codes -1 and -3 keep the source string in lastHtml. Codes -2, -4 and all others are
     * ignored.
     */
    @Override
    public final void onError(String sourceString, int status) {
        switch (status) {
        // The default label comes first, but a switch still matches -1, -2, -3 and -4 to their own
        // cases; every other value returns here.
        default: return;
        case -1:
        case -3: radio.lastHtml = sourceString; break;
        case -2:
        case -4: return;
        }
    }

    @Override
    public final void handleStreamInfo(StreamInfo result) {
        radio.showTrackInfo(item, result);
    }

    final Radio77644 radio;
    final AudioItem item;
}
