package com.lanvilin.songs.miido;

/**
 * Fills the track info fields from the read tags, then replaces dialog 3 with dialog 2.
 */
final class ShowTrackTags implements TrackTagsCallback {
	final Audio521004 activity;
	final AudioItem item;

	ShowTrackTags(final Audio521004 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTagsRead(final TrackTags audioTagInfo) {
		activity.removeDialog(3);
		activity.endWaiting();
		activity.infoTitle = item.title;
		if (audioTagInfo != null) {
			activity.infoArtist = audioTagInfo.artist;
			activity.infoAlbum = audioTagInfo.album;
			activity.infoGenre = audioTagInfo.genre;
		} else {
			// Without tags, artist, album and genre are blanked.
			activity.infoArtist = activity.infoComment = activity.infoGenre = activity.infoAlbum = "";
		}
		// The comment is blanked even when tags were read.
		activity.infoComment = "";
		activity.infoUrl = item.url;
		activity.writeTrackInfo();
		activity.trackInfoShown = true;
		activity.removeDialog(2);
		activity.showDialog(2);
	}
}
