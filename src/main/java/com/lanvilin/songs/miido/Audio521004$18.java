package com.lanvilin.songs.miido;

/**
 * Shows dialog 2 for an item with only its title and url. Artist, album, genre and comment are
 * empty.
 */
final class Audio521004$18 implements Runnable {
	final Audio521004 outer;
	final AudioItem item;

	Audio521004$18 (final Audio521004 arg1, final AudioItem arg2) {
		super();
		outer = arg1;
		item = arg2;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio521004.access$5300(outer);
		Audio521004.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = outer.infoComment = outer.infoGenre = outer.infoAlbum = "";
		outer.infoUrl = item.url;
		Audio521004.access$5100(outer);
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
}
