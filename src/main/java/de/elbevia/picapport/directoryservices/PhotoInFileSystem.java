package de.elbevia.picapport.directoryservices;

import com.adobe.internal.xmp.XMPException;

import de.elbevia.imageutils.CcJpegFile;
import de.elbevia.imageutils.CcXMPMetaData;
import de.elbevia.picapport.PicApportNamedLock;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.plugins.PluginManager;
import de.elbevia.picapport.plugins.otherformats.OtherFormatsDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import net.brarara.util.GenLog;

/**
 * This class represents a photo in the file system.
 * The file could be a plugin specific image file (e.g. NEF) or original jpg
 */
public final class PhotoInFileSystem {

	/**
	 * This lock is shared across all instances and keyed by database path name. It serializes
	 * access to the same photo from the crawler and from other users of this class.
	 */
	private static final PicApportNamedLock jpgFileLock = new PicApportNamedLock();
	private File originalFile;
	private File originalSubstituteFile = null; // thumb file made by a plugin
	private File shadowFile = null; // thumb file made by Picapport

	public PhotoInFileSystem(String pathnameForDb) {
		if (pathnameForDb == null) {
			throw new NullPointerException("pathnameFormDb");
		}
		// The path may name a plugin substitute. In that case the original is recovered from it;
		// otherwise the path is the original itself.
		File possibleSubstituteFile = new File(pathnameForDb);
		String originFileName = PluginManager.getOriginalFileNameFromSubstitue(possibleSubstituteFile);
		if (originFileName != null) {
			originalFile = new File(originFileName);
			originalSubstituteFile = possibleSubstituteFile;
		}
		else {
			originalFile = possibleSubstituteFile;
		}
		if (originalSubstituteFile != null) {
			mapToSubstitutePath(originalSubstituteFile);
		}
	}

	public PhotoInFileSystem(File picFile) {
		this(picFile, null);
	}

	public PhotoInFileSystem(File originalFile, File originalsubstituteFile) {
		super();
		if (originalFile == null) {
			throw new NullPointerException("file");
		}
		this.originalFile = originalFile;
		this.originalSubstituteFile = originalsubstituteFile;
		if (originalSubstituteFile != null) {
			mapToSubstitutePath(originalSubstituteFile);
		}
	}

	private void mapToSubstitutePath(File originalSubstituteFile) {
		PicApportProperties props = PicApportProperties.getInstance();
		if (props.hasPluginShadowPath()) {
			ICcFileMapper mapper = props.getPluginShadowMapper();
			try {
				// If mapping fails, shadowFile stays null, and the substitute in the original path
				// is used instead.
				this.shadowFile = mapper.mapFile(originalSubstituteFile);
			}
			catch (Exception e) {
				if (GenLog.isTracelevel(4)) {
					GenLog.dumpException(e);
				}
				else {
					GenLog.dumpExceptionError("PhotoInFileSystem.PhotoInFileSystem", e);
				}
			}
		}
	}

	/**
	 * @return the name, how it must stored in the database
	 */
	public final String getPathNameForDB() {
		// The database key is the substitute path for plugin formats and the file itself for
		// JPEGs. It never uses the shadow path, so lock names stay stable whether or not a shadow
		// path is configured.
		return PicApportUtil.getAbsolutePath(getJpgFileInOriginalPath());
	}

	/**
	 * @return the file, where the thumb image is stored (maybe the source jpg file)
	 */
	public final File getJpgFileInOriginalPath() {
		return (originalSubstituteFile != null) ? originalSubstituteFile:originalFile;
	}

	/**
	 * @return the lastModified Date
	 */
	public final long getLastModified() {
		return getFileWithJpgImage().lastModified();
	}

	/**
	 * @return the original file in the filessystem
	 */
	public final File getOriginalFile() {
		return originalFile;
	}

	/**
	 * @return the name of the original file in the filessystem
	 */
	public final String getOriginalFileName() {
		String absfile = originalFile.getAbsolutePath();
		return absfile.substring(absfile.lastIndexOf(File.separatorChar) + 1);
	}

	/**
	 * @return the file, where the real image is stored
	 */
	public final File getFileWithJpgImage() {
		// The precedence order is shadow copy first, then substitute, then original.
		return (shadowFile != null) ? shadowFile:((originalSubstituteFile != null) ? originalSubstituteFile:originalFile);
	}

	/**
	 * Creates a PhotoID and saves it in the XMP section
	 * 
	 * @return the unique PhotoID
	 * 
	 * @throws IOException
	 * @throws XMPException
	 */
	public final String createUniquePhotoID() throws IOException, XMPException {
		return createUniquePhotoID(null);
	}

	/**
	 * Creates a PhotoID and saves it in the XMP section
	 * 
	 * @param uniquePhotoId if not null, this id will be inserted; otherwise a new one will be generated
	 * 
	 * @return the unique PhotoID which was written to the file
	 * 
	 * @throws IOException
	 * @throws XMPException
	 */
	public final String createUniquePhotoID(String uniquePhotoId) throws IOException, XMPException {

		if (null == uniquePhotoId) {
			uniquePhotoId = PicApportUtil.createUniquePhotoID();
		}
		File activefile = getFileWithJpgImage();
		// The ID is written into the file returned by getFileWithJpgImage(). For plugin formats
		// that is the shadow or substitute, never the original raw file.
		try (CcJpegFile activeJpegfile = new CcJpegFile(activefile))
		{
			activeJpegfile.readSegments();
			CcXMPMetaData xmpData = activeJpegfile.getCcXmpMeta();
			xmpData.setPicApportPhotoId(uniquePhotoId);
			activeJpegfile.setCcXmpMeta(xmpData);
			activeJpegfile.writeSegments();
		}
		return uniquePhotoId;
	}

	public void deleteShadows() {
		try {
			if (originalSubstituteFile != null) {
				PicApportProperties props = PicApportProperties.getInstance();
				if (props.hasPluginShadowPath()) {
					// The shadow mapping is removed before the files are deleted. Any failure
					// stops the remaining deletes and is only logged.
					props.getPluginShadowMapper().remove(originalSubstituteFile);
				}
			}
			if (shadowFile != null) {
				shadowFile.delete();
			}
			if (originalSubstituteFile != null) {
				originalSubstituteFile.delete();
			}
		}
		catch (Exception e) {
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(e);
			}
			else {
				GenLog.dumpExceptionError("PhotoInFileSystem.deleteShadow", e);
			}

		}
	}

	public boolean isCreatedByPlugin() {
		return this.originalSubstituteFile != null;
	}

	public String getOriginalFileExtension() {
		return isCreatedByPlugin() ? PluginManager.getFileExtension(getOriginalFile()):null;
	}

	/**
	 * Locks the photo by its database path name
	 * 
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public final void lockPhotoFile() throws InterruptedException, IOException {
		jpgFileLock.lock(getPathNameForDB());
	}

	/**
	 * unlocks the photo by its database path name
	 * 
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public final void unlockPhotoFile() throws InterruptedException, IOException {
		jpgFileLock.unlock(getPathNameForDB());
	}

	/**
	 * returns true, if the file has a jpg extension
	 * 
	 * @return true if we have a jpeg file
	 */
	public static final boolean isValidPhotoFile(File actualFile) {
		String lc = actualFile.getName().toLowerCase();
		return lc.endsWith(".jpg") || lc.endsWith(".jpeg");
	}

	public PhotoInFileSystem rename(File newfile) throws IOException, InterruptedException {
		File newSubfile = null;
		if (this.originalSubstituteFile != null) {
			// The substitute is named after the new original plus ".$.jpg".
			newSubfile = new File(newfile.getAbsolutePath() + ".$.jpg");
		}
		PhotoInFileSystem res = new PhotoInFileSystem(newfile, newSubfile);
		try {
			// Only the new path is locked. The caller is responsible for whatever lock it needs on
			// the old path.
			res.lockPhotoFile();
			// The substitute and shadow are moved before the original. Each step is skipped when
			// its source or target is null or when the source does not exist.
			doRename(this.originalSubstituteFile, res.originalSubstituteFile);
			doRename(this.shadowFile, res.shadowFile);
			doRename(this.originalFile, res.originalFile);
		}
		finally {
			res.unlockPhotoFile();
		}
		return res;
	}

	private void doRename(File from, File to) throws IOException {
		if ((null != from) && (null != to)) {
			if (from.exists()) {
				if (GenLog.isTracelevel(4)) {
					GenLog.dumpDebugMessage("PhotoInFileSystem.rename: from:" + from.getAbsolutePath() + " to:" + to.getAbsolutePath());
				}
				// The move is atomic and replaces any existing target. It throws if the file
				// system cannot perform an atomic move.
				Files.move(Paths.get(from.getAbsolutePath()),
						Paths.get(to.getAbsolutePath()),
						StandardCopyOption.ATOMIC_MOVE,
						StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * This builds an instance whose lock name matches the one the crawler would use for the same
	 * file, so both sides lock the same key.
	 */
	public static final PhotoInFileSystem createForFilelock(File actualFile) {
		if (isValidPhotoFile(actualFile)) {
			return new PhotoInFileSystem(actualFile);
		}
		else {
			OtherFormatsDescriptor descriptor = PluginManager.getInstance().getPlugInDescriptor(actualFile);
			if (descriptor != null && descriptor.isOtherFileFormatPlugin()) {
				File subFs = descriptor.getSubstituteFile(actualFile);
				return new PhotoInFileSystem(actualFile, subFs);
			}
			else {
				return new PhotoInFileSystem(actualFile);
			}
		}
	}

}
