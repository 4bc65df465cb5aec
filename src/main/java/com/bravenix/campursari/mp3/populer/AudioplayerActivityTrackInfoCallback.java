/*
 * Takes the tags that a track-info task delivered for one item and copies them into the owning
 * activity's info fields, then shows dialog 2. When no tags arrived (null), artist, album and year
 * are left empty.
 */
package com.bravenix.campursari.mp3.populer;

final class AudioplayerActivityTrackInfoCallback implements TrackInfoCallback {
	
	final AudioplayerActivity owner;
	final AudioItem item;
	
	AudioplayerActivityTrackInfoCallback(AudioplayerActivity activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo aTrackInfo) {
		// Removes dialog 3 before dialog 2 is shown at the end.
		this.owner.removeDialog(3);
		this.owner.endTrackInfoLookup();
		this.owner.infoTitle = this.item.title;
		if (aTrackInfo != null) {
			this.owner.infoArtist = aTrackInfo.artist;
			this.owner.infoAlbum = aTrackInfo.album;
			this.owner.infoYear = aTrackInfo.year;
		} else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoYear = "";
		}
		// The comment is never taken from the tags, so it is cleared in both cases.
		this.owner.infoComment = "";
		this.owner.infoPath = this.item.uri;
		this.owner.completeTrackInfo();
		// Set before showDialog(2) so the dialog sees the loaded info.
		this.owner.trackInfoLoaded = true;
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}

}
