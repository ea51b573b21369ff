package de.elbevia.picapport.cache;

import de.elbevia.picapport.directoryservices.PhotoInFileSystem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Cache of scaled copies of the photos, used to deliver photos to the clients without scaling the
 * original every time.
 */
public abstract class PicApportPhotoCache {

	/**
	 * Null until setGlobalInstance is called.
	 */
	private static volatile PicApportPhotoCache instance = null;

	/**
	 * Returns null before setGlobalInstance has been called.
	 */
	public static PicApportPhotoCache getInstance() {
		return instance;
	}

	public static void setGlobalInstance(PicApportPhotoCache cache) {
		instance = cache;
	}

	/**
	 * @param cacheDir folder holding the cached photos
	 */
	public abstract void init(File cacheDir);

	/**
	 * Writes the cached copy of the photo to out, creating it first when it is missing or older
	 * than the photo.
	 */
	public abstract void readCache(PhotoInFileSystem photo, OutputStream out) throws IOException;

	/**
	 * @return bytes the cache may still use; 0 or less means nothing is cached any more
	 */
	public abstract long getAvailableSpaceForCache();

	/**
	 * Removes all cached photos.
	 */
	public abstract void clearCache() throws IOException;
}
