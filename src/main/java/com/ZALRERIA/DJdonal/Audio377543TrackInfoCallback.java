/*
 * Passes the outcome of a stream-info lookup for one item back to its Audio377543 screen. A result
 * goes to showTrackInfo together with the item, and some failure statuses leave the server's reply
 * in lastBadHtml.
 */
package com.ZALRERIA.DJdonal;

final class Audio377543TrackInfoCallback implements StreamInfoTask.Listener {
	final AudioItem item;
	final Audio377543 audio;
	
	Audio377543TrackInfoCallback(final Audio377543 audio, AudioItem item)  {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo info) {
		audio.showTrackInfo(this.item, info);
	}
	
	@Override
	public final void onStatus(String html, int badStatus)  {
		// Only statuses -3 and -1 store the returned HTML; any other status leaves lastBadHtml
		// unchanged.
		if ((badStatus == -3) || (badStatus == -1))
			audio.lastBadHtml = html;
	}
}
