/*
 * A Runnable that takes an Audio377543 and an AudioItem. When run, it closes dialog 3, writes the
 * screen's track-info fields and shows dialog 2, the same result Audio377543MetadataCallback gives
 * for null metadata.
 */
package com.ZALRERIA.DJdonal;

/**
 * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast are
 * blanked.
 */
final class Audio377543BlankInfoTask implements Runnable {
	final AudioItem item;
	final Audio377543 audio;
	
	Audio377543BlankInfoTask(final Audio377543 audio, AudioItem item)  {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()  {
		audio.removeDialog(3);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
