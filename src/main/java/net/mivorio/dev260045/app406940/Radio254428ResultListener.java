/*
 * Adapter between StreamStatusTask and a Radio254428 activity for a single AudioItem fixed at
 * construction; the item travels with each successful result so showTrackInfo knows which entry it
 * belongs to.
 */
package net.mivorio.dev260045.app406940;

/**
 * Forwards stream-info results for one item to the radio.
 */
final class Radio254428ResultListener implements StreamStatusTask.Callbacks {
    final Radio254428 radio;
    final AudioItem item;

    Radio254428ResultListener(Radio254428 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override // net.mivorio.dev260045.app406940.StreamStatusTask.Callbacks
    public final void onError(String streamUrl, int error) {
        // Only codes -3 and -1 mark the URL as failed. Other codes leave lastBad7Html as it
        // was.
        if (error == -3 || error == -1)
            this.radio.lastBad7Html = streamUrl;
    }

    @Override // net.mivorio.dev260045.app406940.StreamStatusTask.Callbacks
    public final void handleStreamInfo(StreamInfo streamInfo) {
        // There is no null check here; the StreamInfo is passed on as received.
        this.radio.showTrackInfo(this.item, streamInfo);
    }
}
