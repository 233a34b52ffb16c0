package com.lanvilin.songs.miido;

/**
 * Fills the track info fields from the read tags, then replaces dialog 3 with dialog 2.
 */
final class Audio521004$17 implements TrackTagsCallback {
	final Audio521004 outer;
	final AudioItem item;

	Audio521004$17 (final Audio521004 arg1, final AudioItem arg2) {
		super();
		outer = arg1;
		item = arg2;
	}
	
	@Override
	public final void onTagsRead(final TrackTags audioTagInfo) {
		outer.removeDialog(3);
		Audio521004.access$5300(outer);
		outer.infoTitle = item.title;
		if (audioTagInfo != null) {
			outer.infoArtist = audioTagInfo.artist;
			outer.infoAlbum = audioTagInfo.album;
			outer.infoGenre = audioTagInfo.genre;
		} else {
			// Without tags, artist, album and genre are blanked.
			outer.infoArtist = outer.infoComment = outer.infoGenre = outer.infoAlbum = "";
		}
		// The comment is blanked even when tags were read.
		outer.infoComment = "";
		outer.infoUrl = item.url;
		Audio521004.access$5100(outer);
		outer.trackInfoShown = true;
		Audio521004.access$5500(outer);
		outer.showDialog(2);
	}
}
