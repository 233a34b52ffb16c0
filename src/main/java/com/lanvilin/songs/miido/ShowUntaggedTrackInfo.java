/*
 * Shows the track info dialog for an item whose file gave no tags, filling in its title and URL
 * and leaving artist, album, genre and comment empty.
 */
package com.lanvilin.songs.miido;

final class ShowUntaggedTrackInfo implements Runnable {
	final Audio521004 activity;
	final AudioItem item;

	ShowUntaggedTrackInfo(final Audio521004 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.endWaiting();
		// Dialog 2 is removed before it is shown again, so Android builds it anew rather than
		// reusing the one made earlier.
		activity.removeDialog(2);
		activity.infoTitle = item.title;
		activity.infoArtist = activity.infoComment = activity.infoGenre = activity.infoAlbum = "";
		activity.infoUrl = item.url;
		activity.writeTrackInfo();
		activity.trackInfoShown = true;
		activity.showDialog(2);
	}
}
