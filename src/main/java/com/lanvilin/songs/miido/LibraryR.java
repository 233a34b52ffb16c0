package com.lanvilin.songs.miido;

/**
 * The resource ids that the app's views read, as aapt made them in R.
 */
final class LibraryR {

	static final class styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
