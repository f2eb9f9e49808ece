/*
 * Receives a track's metadata for an Audio377543 screen and shows it. onMetadata copies the item's
 * title and description, plus the metadata's artist, album and year, into the screen's track-info
 * fields, then swaps the progress dialog for the info dialog. A null result gives the same dialog
 * as Audio377543BlankInfoTask.
 */
package com.ZALRERIA.DJdonal;

final class Audio377543MetadataCallback implements TrackMetadataListener {
	final AudioItem item;
	final Audio377543 audio;
	
	Audio377543MetadataCallback(final Audio377543 audio, AudioItem item)  {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metaData)  {
		// The progress dialog (3) closes before dialog 2 opens.
		audio.removeDialog(3);
		audio.trackInfoTitle = this.item.title;
		// Without metadata the fields are set to empty strings, not null.
		if (metaData != null)  {
			audio.trackInfoArtist = metaData.artist;
			audio.trackInfoAlbum = metaData.album;
			audio.trackInfoYear = metaData.year;
		} else  {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always cleared here, even when metadata is present.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		// Set before showDialog, whose onPrepareDialog fills the views only while it is true.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
