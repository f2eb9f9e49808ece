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
		// Dialog 3 and the progress dialog close before dialog 2 opens.
		audio.removeDialog(3);
		audio.dismissProgressDialog();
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
		audio.setConvenientPlaylist();
		// Set before updateTrackInfo and showDialog so both see the track info as showing.
		audio.showingTrackInfo = true;
		audio.updateTrackInfo();
		audio.showDialog(2);
	}
}
