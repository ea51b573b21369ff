package de.elbevia.picapport.cache;

import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import net.brarara.util.GenLog;

import org.apache.commons.io.FileUtils;

/**
 * Photo cache in a folder of the file system (foto.jpg.cache.path). Each photo is kept as a JPEG
 * scaled to foto.jpg.cache.width x foto.jpg.cache.height, at the path the photo has, below the
 * cache folder ({@link PicApportUtil#getCachePath(PhotoInFileSystem, File)}). Nothing is written
 * while the volume has less free space than foto.jpg.cache.freeSpacePercentage.
 */
public class PicApportFilePhotoCache extends PicApportPhotoCache {

	/**
	 * Volatile so that the folder set by init is seen by request threads.
	 */
	private volatile File cacheDir = null;

	public PicApportFilePhotoCache() {
	}

	/**
	 * @return the global photo cache as a file cache
	 */
	public static PicApportFilePhotoCache getInstance() {
		return (PicApportFilePhotoCache) PicApportPhotoCache.getInstance();
	}

	@Override
	public void init(File newCacheDir) {
		this.cacheDir = newCacheDir;
		// A failure here is only logged. Later writes into the folder then fail in createCache.
		if (!cacheDir.exists() && !cacheDir.mkdirs()) {
			GenLog.dumpWarningMessage("PicApportFilePhotoCache.init: Can't create " + cacheDir.getAbsolutePath());
		}
		GenLog.dumpFormattedMessage("PicApportFilePhotoCache.init: " + PicApportUtil.getAbsolutePath(cacheDir)
				+ " available=" + (getAvailableSpaceForCache() / 1024) + "kb");
	}

	/**
	 * @return the file of the cached copy of the photo
	 */
	private File getCacheFile(PhotoInFileSystem photo) throws IOException {
		return PicApportUtil.getCachePath(photo, cacheDir);
	}

	@Override
	public void readCache(PhotoInFileSystem photo, OutputStream out) throws IOException {
		File f = getCacheFile(photo);
		// Outdated means missing, or older than the photo file.
		if (isOutdated(photo, f)) {
			if (getAvailableSpaceForCache() > 0) {
				createCache(photo);
			} else {
				// No room for the cache: the photo is scaled for this request only.
				PicApportProperties props = PicApportProperties.getInstance();
				writeScaled(photo, out, props);
				return;
			}
		}
		Files.copy(f.toPath(), out);
	}

	/**
	 * Writes the cached copy of the photo, replacing an existing one. Nothing is written when the
	 * cache has no space left.
	 */
	public void createCache(PhotoInFileSystem photo) throws IOException {
		if (getAvailableSpaceForCache() <= 0) {
			if (GenLog.isTracelevel(3)) {
				GenLog.dumpInfoMessage("PicApportFilePhotoCache.createCache: No space left for " + photo.getPathNameForDB());
			}
			return;
		}
		File f = getCacheFile(photo);
		File dir = f.getParentFile();
		// The second exists check covers another thread creating the folder between the first
		// check and mkdirs. In that case mkdirs returns false although the folder is there.
		if (!dir.exists() && !dir.mkdirs() && !dir.exists()) {
			throw new IOException("Can't create cache directory " + dir.getAbsolutePath());
		}
		// Written to a temporary file first, so a reader never sees a half-written copy, and two
		// threads creating the same copy do not write into one file.
		File tmp = File.createTempFile(f.getName(), ".tmp", dir);
		try {
			try (OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp))) {
				writeScaled(photo, out, PicApportProperties.getInstance());
			}
			// With ATOMIC_MOVE the cache file is either replaced whole or the move throws.
			Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpDebugMessage("PicApportFilePhotoCache.createCache: " + f.getAbsolutePath());
			}
		} finally {
			// After a successful move the temporary file no longer exists. After any failure the
			// partial file is removed here.
			if (tmp.exists()) {
				tmp.delete();
			}
		}
	}

	/**
	 * Creates the cached copy when it is missing or older than the photo.
	 */
	public void createCacheIfRequired(PhotoInFileSystem photo) throws IOException {
		if (isOutdated(photo, getCacheFile(photo))) {
			createCache(photo);
		}
	}

	/**
	 * Deletes the cached copy of a photo, if there is one.
	 */
	public void deleteCacheFile(PhotoInFileSystem photo) {
		try {
			File f = getCacheFile(photo);
			if (f.exists() && !f.delete()) {
				GenLog.dumpWarningMessage("PicApportFilePhotoCache.deleteCacheFile: Can't delete " + f.getAbsolutePath());
			}
		} catch (IOException e) {
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(e);
			} else {
				GenLog.dumpExceptionError("PicApportFilePhotoCache.deleteCacheFile", e);
			}
		}
	}

	/**
	 * Free space of the cache volume minus the share (foto.jpg.cache.freeSpacePercentage) that
	 * must stay free.
	 */
	@Override
	public long getAvailableSpaceForCache() {
		// The volatile field is read once, so one folder is used throughout.
		File f = cacheDir;
		// The cache folder may not exist yet: the space of the nearest existing folder counts.
		while (f != null && !f.exists()) {
			// getAbsoluteFile lets a relative path reach its parents. Otherwise getParentFile of
			// "cache" would be null.
			f = f.getAbsoluteFile().getParentFile();
		}
		if (f == null) {
			return 0;
		}
		// Dividing first keeps the product small. Example: 1,000,000,000 bytes total at 10 keeps
		// 100,000,000 free, so 150,000,000 usable leaves 50,000,000. The result may be negative.
		long keepFree = f.getTotalSpace() / 100 * PicApportProperties.getInstance().getFotoJpgCacheFreeSpacePercentage();
		return f.getUsableSpace() - keepFree;
	}

	@Override
	public void clearCache() throws IOException {
		if (cacheDir.exists()) {
			// Removes the contents but keeps the folder itself.
			FileUtils.cleanDirectory(cacheDir);
		}
		GenLog.dumpFormattedMessage("PicApportFilePhotoCache.clearCache: " + PicApportUtil.getAbsolutePath(cacheDir));
	}

	private static boolean isOutdated(PhotoInFileSystem photo, File cacheFile) {
		// Equal timestamps count as current.
		return !cacheFile.exists() || cacheFile.lastModified() < photo.getFileWithJpgImage().lastModified();
	}

	private static void writeScaled(PhotoInFileSystem photo, OutputStream out, PicApportProperties props) throws IOException {
		try {
			CcJpegUtils.getInstance().writeScaledImage(out, photo.getFileWithJpgImage(),
					props.getFotoJpgCacheWidth(), props.getFotoJpgCacheHeight(),
					props.getFotoJpgQuality(), props.getFotoJpgScaleMethod());
		} catch (IOException e) {
			// An IOException passes through unchanged. Any other failure is wrapped so callers
			// only deal with IOException.
			throw e;
		} catch (Exception e) {
			throw new IOException("Can't scale " + photo.getFileWithJpgImage().getAbsolutePath(), e);
		}
	}
}
