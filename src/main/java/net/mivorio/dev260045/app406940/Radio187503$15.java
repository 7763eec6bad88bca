package net.mivorio.dev260045.app406940;

final class Radio187503$15 implements net.mivorio.dev260045.app406940.StreamStatusTask.ResultListener {
	final Radio187503 this$0;
	final AudioItem val$item;

	Radio187503$15(Radio187503 radio187503, AudioItem audioitem) {
		this$0 = radio187503;
		val$item = audioitem;
	}

	@Override
	public final void onError(String httpResult, int responseCode) {
		// Only codes -3 and -1 keep the response body in lastBadHtml. Every other code is ignored.
		switch(responseCode) {
		default:
			break;

		case -3: 
		case -1: 
			this$0.lastBadHtml = httpResult;
			break;
		}
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		Radio187503.showTrackInfo(this$0, val$item, streamInfo);
	}
}
