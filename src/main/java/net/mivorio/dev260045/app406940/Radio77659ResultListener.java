/*
 * Hands StreamStatusTask results for one item to radio.showTrackInfo, a null result included,
 * together with the item captured at construction. Codes -3 (HTTP status other than 200) and -1
 * (no status page) store the error text in radio.lastHtml; -2 and -4 match no case.
 */
package net.mivorio.dev260045.app406940;

/**
 * Receives the stream info lookup result for one item.
 */
final class Radio77659ResultListener implements StreamStatusTask.Callbacks {

    Radio77659ResultListener(final Radio77659 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(final String lastHtml, final int resultCode) {
        // only these result codes keep the received text
        switch (resultCode) {
            case -3:
            case -1:
                // Kept on the radio for later use. Other result codes leave the previous value in
                // place.
                radio.lastHtml = lastHtml;
                break;
        }
    }

    @Override
    public final void handleStreamInfo(final StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    final Radio77659 radio;
    final AudioItem item;
}
