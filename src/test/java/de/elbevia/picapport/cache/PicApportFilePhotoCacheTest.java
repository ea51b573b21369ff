/*
 * Runs with the JPEG cache on at 320x240. The thumbnail comes from the database at the configured
 * thumbnail height. readCache streams a scaled copy and leaves it as a file at the photo's cache
 * path. clearCache empties the cache folder. A second test shows that createCacheIfRequired
 * rebuilds a cached copy that is older than its photo.
 */
package de.elbevia.picapport.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.TestPhotoHome;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.LocalDate;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Thumbnails come from the database, scaled photos from the photo cache folder.
 */
class PicApportFilePhotoCacheTest {

	@TempDir
	File tempDir;

	@Test
	void thumbnailAndScaledPhotoComeOutOfTheCacheAndClearCacheEmptiesIt() throws Exception {
		try (TestPhotoHome home = new TestPhotoHome(tempDir)) {
			File photo = home.writePhoto("p1.jpg", "Beach", LocalDate.of(2019, 7, 14), null, null, "sea");
			// writePhoto makes 640x480 images, so halving both sides gives exactly 320x240 and
			// keeps the aspect ratio.
			home.start("-pfoto.jpg.usecache=1", "-pfoto.jpg.cache.width=320", "-pfoto.jpg.cache.height=240");

			try (DbWrapper db = home.openDb()) {
				// The photo is looked up by the same absolute path form that PicApportUtil gives.
				byte[] thumb = db.getPhoto(db.getPhotoDocumentByFileName(PicApportUtil.getAbsolutePath(photo))).getThumb();
				assertNotNull(thumb);
				BufferedImage thumbImage = ImageIO.read(new ByteArrayInputStream(thumb));
				assertEquals(home.getProperties().getThumbHeight(), thumbImage.getHeight());
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// readCache writes the image bytes to the stream; decoding them shows the scaled size.
			PicApportPhotoCache.getInstance().readCache(new PhotoInFileSystem(photo), out);
			BufferedImage scaled = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
			assertEquals(320, scaled.getWidth());
			assertEquals(240, scaled.getHeight());
			File cacheDir = new File(home.getProperties().getFotoJpgCachePath());
			File cached = PicApportUtil.getCachePath(new PhotoInFileSystem(photo), cacheDir);
			assertTrue(cached.isFile());

			PicApportPhotoCache.getInstance().clearCache();

			// list() counts files and subfolders alike, so zero means nothing at all is left in
			// the folder.
			assertEquals(0, cacheDir.list().length);
		}
	}

	@Test
	void cachedCopyOlderThanItsPhotoIsMadeAgain() throws Exception {
		try (TestPhotoHome home = new TestPhotoHome(tempDir)) {
			File photo = home.writePhoto("p1.jpg", "Beach", LocalDate.of(2019, 7, 14), null, null, "sea");
			home.start("-pfoto.jpg.usecache=1", "-pfoto.jpg.cache.width=320", "-pfoto.jpg.cache.height=240");
			PhotoInFileSystem p = new PhotoInFileSystem(photo);
			File cached = PicApportUtil.getCachePath(p, new File(home.getProperties().getFotoJpgCachePath()));
			// The first call creates the copy. Moving its time 60,000 ms back puts it one minute
			// before the photo, which makes it stale.
			PicApportFilePhotoCache.getInstance().createCacheIfRequired(p);
			assertTrue(cached.setLastModified(photo.lastModified() - 60_000));

			PicApportFilePhotoCache.getInstance().createCacheIfRequired(p);

			// A rebuilt copy gets the current time, which is at or after the photo's time; an
			// untouched copy would still be a minute older.
			assertTrue(cached.lastModified() >= photo.lastModified());
		}
	}
}
