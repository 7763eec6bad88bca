/*
 * Bridges StreamStatusTask callbacks for one AudioItem to a Radio254427 activity; a successful
 * StreamInfo is handed with that item to showTrackInfo.
 */
package net.mivorio.dev260045.app406940;

/**
 * Only codes -3 and -1 record the site on radio. Other codes are ignored.
 */
final class Radio254427ResultListener implements StreamStatusTask.Callbacks {
    final Radio254427     radio;
    final AudioItem         item;

    Radio254427ResultListener(Radio254427 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String site, int code) {
        if (code == -3 || code == -1) {
            // Overwrites any earlier value, so only the latest such site is kept.
            radio.lastBadHtml = site;
        }
    }

    @Override
    public final void handleStreamInfo(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }
}
