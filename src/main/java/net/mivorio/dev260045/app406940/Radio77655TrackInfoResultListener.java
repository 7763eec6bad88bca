/*
 * Adapts StreamStatusTask callbacks for Radio77655. The stream status, or null, reaches
 * owner.showTrackInfo paired with the item fixed at construction. The error hook keeps text only
 * for codes -3 and -1. handleCancel is not overridden, so the interface's empty default applies.
 */
package net.mivorio.dev260045.app406940;

/** Instances of this class handle the result of an asynchronous request for stream metadata.
 *
 */
final class Radio77655TrackInfoResultListener
implements StreamStatusTask.Callbacks
{
	private final Radio77655 owner;
	private final AudioItem item;

	Radio77655TrackInfoResultListener(Radio77655 aOwner, AudioItem aItem)
	{
		this.owner = aOwner;
		this.item = aItem;
	}

	@Override
	public void onError(String aHtml, int anError)
	{
		// Only codes -3 and -1 keep the returned HTML on the owner. All other codes are ignored.
		switch (anError)
		{
			case -3:
			case -1:
				this.owner.lastBadHtml = aHtml;
				break;
			default:
				break;
		}
	}

	@Override
	public void handleStreamInfo(StreamInfo aStreamInfo)
	{
		// Uses the item captured at construction, not any item the owner holds now.
		this.owner.showTrackInfo(this.item, aStreamInfo);
	}
}
