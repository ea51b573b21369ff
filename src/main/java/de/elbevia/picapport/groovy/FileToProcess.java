/*
 * Wraps one photo that an addon is processing and gives it access to the image file, its parsed
 * metadata, its XMP as XML and its database record. It can also write addon data back into the
 * photo's XMP. The parsed metadata, a lookup of metadata directories by name, and the database
 * photo are each loaded on first request and cached in fields for later calls. Extra files can be
 * locked while the photo is processed, and they are remembered so unlockAllExtraFiles can release
 * them. Each metadata write runs an XMP updater on the file and then updates the database record
 * for that same file.
 */
package de.elbevia.picapport.groovy;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.adobe.internal.xmp.options.SerializeOptions;
import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.xmp.XmpDirectory;

import de.elbevia.imageutils.CcJpegFile;
import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.imageutils.CcXMPMetaData;
import de.elbevia.imageutils.CcXMPUtils;
import de.elbevia.imageutils.IccXMPDataFileHandler;
import de.elbevia.picapport.IPhotoMetaData;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.Photo;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brarara.util.GenLog;

import org.json.JSONObject;

public class FileToProcess implements IAddonFileToProcess {
	private final String userId;
	private final DbWrapper dbWrapper;
	private final PhotoInFileSystem photoInFileSystem;
	private final int vidIndex;
	private final int pid;
	/**
	 * Stays null until the first successful read in getMetadata.
	 */
	private Metadata metadata = null;
	/**
	 * Keys are directory names lowercased and trimmed.
	 */
	private Map<String, Directory> directoryMap = null;
	private Photo photo = null;
	/**
	 * Created on the first lockExtraFile call; holds the files in the order they were locked.
	 */
	private List<PhotoInFileSystem> extraLocks = null;

	public FileToProcess(String userId, DbWrapper db, PhotoInFileSystem photoSys, int pid, int vidIndex) {
		super();
		this.userId = userId;
		this.dbWrapper = db;
		this.photoInFileSystem = photoSys;
		this.pid = pid;
		this.vidIndex = vidIndex;
	}

	@Override
	public String getUserId() {
		return userId;
	}

	@Override
	public File getOriginalFile() {
		return photoInFileSystem.getOriginalFile();
	}

	@Override
	public File getFileWithJpgImage() {
		return photoInFileSystem.getFileWithJpgImage();
	}

	@Override
	public boolean isCreatedByPlugin() {
		return photoInFileSystem.isCreatedByPlugin();
	}

	/**
	 * If reading fails, the exception is logged and null is returned. Because the field then
	 * remains null, the next call tries the read again.
	 */
	@Override
	public Metadata getMetadata() {
		if (null == metadata) {
			try {
				metadata = JpegMetadataReader.readMetadata(getFileWithJpgImage());
			} catch (Exception ex) {
				if (GenLog.isTracelevel(4)) {
					GenLog.dumpException(ex);
				} else {
					GenLog.dumpExceptionError("FileToProcess.getMetadata", ex);
				}
			}
		}
		return metadata;
	}

	@Override
	public int getSequenceNumber() {
		return vidIndex;
	}
	
	@Override
	public String getXmpMetaAsXMLString() throws Exception {
		// The JPEG file is closed by try-with-resources after its segments have been read.
		// readSegments has to run before getCcXmpMeta so that the XMP segment is available.
		try (CcJpegFile ccJpg = new CcJpegFile(getFileWithJpgImage())) {
			ccJpg.readSegments();
			CcXMPMetaData ccXmpMeta = ccJpg.getCcXmpMeta();
			return createXMLfromCcXMPmetadata(ccXmpMeta);
		}
	}
	
	@Override
	public String getXmpMetaAsXMLStringFromOriginalFile() throws Exception {
		String result = null;

		if (isCreatedByPlugin() && CcXMPUtils.doesFileSupportXMP(getOriginalFile().toPath(), false)) {
	        try (IccXMPDataFileHandler xmpDataFile = CcXMPUtils.getXMPDataFileHandler(getOriginalFile(), false)) {
	        	xmpDataFile.readSegmentMap();
				CcXMPMetaData ccXmpMeta = xmpDataFile.getCcXmpMeta();
				result = createXMLfromCcXMPmetadata(ccXmpMeta);
	        } 
		}
		return result;
	}

	/**
	 * Serializes the XMP metadata to an XML string, or returns null if that fails.
	 */
	private String createXMLfromCcXMPmetadata(CcXMPMetaData ccXmpMeta) throws XMPException, UnsupportedEncodingException {
		String result = null;
		try {
	        // The XMP is serialized with single-space indentation, and the bytes are decoded as
	        // UTF-8; any failure is logged only at trace level 4 and leaves the result null.
	        byte[] xmpBA = XMPMetaFactory.serializeToBuffer(ccXmpMeta.getXmpMeta(), new SerializeOptions().setIndent(" "));
			result = new String(xmpBA, "UTF-8");
		} catch (Exception e) {
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpExceptionError("FileToProcess.createXMLfromCcXMPmetadata is not available (NULL) or an Error occured.", 
						e);
			}
		}
		return result;
	}

	
	@Override
	public IPhotoMetaData getPhotoMetadata() throws Exception {
		// The photo is loaded from the database by pid on the first call and cached. An exception
		// from the database call propagates, and the field stays null.
		if (null == photo) {
			photo = dbWrapper.getPhoto(dbWrapper.getPhotoDocument(pid));
		}
		return photo;
	}

	/**
	 * Built once from the parsed metadata. If two directories normalize to the same name, the
	 * later one replaces the earlier. If getMetadata returned null, this throws, and
	 * getFirstMetadataValue catches and logs that exception.
	 */
	private final Map<String, Directory> getDirectoryMap() {
		if (null == directoryMap) {
			Iterable<Directory> directories = getMetadata().getDirectories();
			directoryMap = new HashMap<>();
			for (Directory dir : directories) {
				directoryMap.put(dir.getName().toLowerCase().trim(), dir);
			}
		}
		return directoryMap;
	}

	@Override
	public Object getFirstMetadataValue(String directoryName, String tagName) {
		Object result = null;
		try {
			Directory dir = getDirectoryMap().get(directoryName.toLowerCase().trim());
			if (null != dir) {
				if (dir instanceof XmpDirectory) {
					XmpDirectory xd = (XmpDirectory) dir;
					result = xd.getXmpProperties().get(tagName);
				} else {
					@SuppressWarnings("unchecked")
					Collection<Tag> tags = dir.getTags();
					if (null != tags) {
						for (Tag tag : tags) {
							if (tagName.equals(tag.getTagName())) {
								result = tag.toString();
								break;
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			GenLog.dumpException(ex);
		}
		return result;
	}

	@Override
	public void lockExtraFile(File extraFile) throws Exception {
		// The file is locked before it is added to the list, so a file whose lock call throws is
		// never recorded and is not unlocked later.
		PhotoInFileSystem photoToLock = PhotoInFileSystem.createForFilelock(extraFile);
		if (null == extraLocks) {
			extraLocks = new ArrayList<>();
		}
		if (GenLog.isTracelevel(4)) {
			GenLog.dumpDebugMessage("FileToProcess.lockExtraFile:" + photoToLock.getPathNameForDB());
		}
		photoToLock.lockPhotoFile();
		extraLocks.add(photoToLock);
	}

	/**
	 * Files are released in the reverse order of locking, and a failure for one file is logged
	 * without stopping the others. The list is not cleared, so a second call unlocks the same
	 * files again.
	 */
	public void unlockAllExtraFiles() {
		if (null != extraLocks) {
			for (int ii = extraLocks.size()-1; ii >= 0; ii--) {
				try {
					PhotoInFileSystem photo = extraLocks.get(ii);
					if (GenLog.isTracelevel(4)) {
						GenLog.dumpDebugMessage("FileToProcess.unlockAllExtraFiles:" + photo.getPathNameForDB());
					}
					photo.unlockPhotoFile();
				} catch (Exception ex) {
					if (GenLog.isTracelevel(4)) {
						GenLog.dumpException(ex);
					} else {
						GenLog.dumpExceptionError("FileToProcess.unlockAllExtraFiles", ex);
					}
				}
			}
		}
	}

	@Override
	public void writeScaledJpgWithoutMetadata(OutputStream outputStream, int maxWidth, int maxHeight, float jpgQuality) throws IOException, Exception {
		CcJpegUtils.getInstance().writeScaledImage(outputStream, 
				photoInFileSystem.getFileWithJpgImage(), 
				maxWidth, maxHeight, jpgQuality);
	}

	@Override
	public void addAddonMetadata(IAddonContext context, String uniqueId, JSONObject keywordData) throws Exception {
		CcXMPUtils.CcXmpUpdater updater = new CcXMPUtils.CcXmpUpdater() {
			@Override
			public void updateXmp(CcXMPMetaData ccXmpMetaData) throws XMPException {
				ccXmpMetaData.setPicApportData(uniqueId, keywordData);
			}
			
		};
		CcJpegUtils.updateCcXmpMetaWithOriginalXmpUpdate(photoInFileSystem, updater);
		dbWrapper.updatePhoto(photoInFileSystem);
	}

	@Override
	public void addAddonMetadata(IAddonContext context, String uniqueId, String data) throws Exception {
		CcXMPUtils.CcXmpUpdater updater = new CcXMPUtils.CcXmpUpdater() {
			@Override
			public void updateXmp(CcXMPMetaData ccXmpMetaData) throws XMPException {
				ccXmpMetaData.setPicApportData(uniqueId, data);
			}
			
		};
		CcJpegUtils.updateCcXmpMetaWithOriginalXmpUpdate(photoInFileSystem, updater);
		dbWrapper.updatePhoto(photoInFileSystem);
	}

	@Override
	public void removeAddonMetadata(IAddonContext context, String uniqueId) throws Exception {
		CcXMPUtils.CcXmpUpdater updater = new CcXMPUtils.CcXmpUpdater() {
			@Override
			public void updateXmp(CcXMPMetaData ccXmpMetaData) throws XMPException {
				ccXmpMetaData.removePicApportData(uniqueId);
			}
			
		};
		CcJpegUtils.updateCcXmpMetaWithOriginalXmpUpdate(photoInFileSystem, updater);
		dbWrapper.updatePhoto(photoInFileSystem);
	}

	@Override
	public boolean hasAddonMetadata(String addonId) throws Exception {
		// Answered from the cached database photo, not from the file's XMP.
		return getPhotoMetadata().hasAddonMetadata(addonId);
	}

	@Override
	public String getAddonMetadataAsString(String addonId) throws Exception {
		// Looks up the XMP property "picapport:" plus the addon id; for example, addon id "tags"
		// reads "picapport:tags". The value comes from the cached metadata.
		Object result = getFirstMetadataValue("XMP", "picapport:"+addonId);
		return null!=result?result.toString():null;
	}
	
	@Override
	public JSONObject getAddonMetadataAsJSON(String addonId) throws Exception {
		// Returns null when no data is stored; data that is not valid JSON object text throws from
		// the JSONObject constructor.
		String data = getAddonMetadataAsString(addonId);
		
		if (null!=data) {
			return new JSONObject(data);
		}
		return null;
	}


}
