/*
 * Chooses the XMP handler for a file by content type and provides type and extension helpers. The
 * content type comes from Files.probeContentType, and the file extension is used only when that
 * returns null. updateCcXmpMeta performs a full read-modify-write. It reads the segment map, gets
 * the metadata, passes it to the updater, then sets it back and writes, in that order. The
 * QuickTime handler refuses setCcXmpMeta before the segments are read.
 */
package de.elbevia.imageutils;

import com.adobe.internal.xmp.XMPException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.brarara.util.GenLog;

public class CcXMPUtils
{

	/**
	 * Callback that changes the metadata object in place before it is written back.
	 */
	public interface CcXmpUpdater
	{
		public void updateXmp(CcXMPMetaData pCcXMPMetaData) throws XMPException;
	}


	/**
	 * Returns null when the type is unsupported, or when it is JPEG and pAllowJPEGXmp is false.
	 */
	public static final IccXMPDataFileHandler getXMPDataFileHandler(Path pFileToHandle, boolean pAllowJPEGXmp) throws Exception
	{
		IccXMPDataFileHandler result = null;

		if (pFileToHandle == null) throw new NullPointerException("path");
		if (Files.notExists(pFileToHandle)) throw new IllegalArgumentException("File does not exist: " + pFileToHandle.toRealPath());

		String thisContentType = getContentType(pFileToHandle);

		// start with image handlers
		if (pAllowJPEGXmp && "image/jpeg".equals(thisContentType))
		{
			result = new CcJpegFile(pFileToHandle);
		}

		// video handlers
		else if ("video/mp4".equals(thisContentType))
		{
			result = new CcVideoFileMp4(pFileToHandle);
		}
		else if ("video/quicktime".equals(thisContentType))
		{
			result = new CcVideoFileQuicktime(pFileToHandle);
		}

		return result;

	}


	public static String getContentType(Path pFileToGetContentType) throws IOException
	{
		// The probed type wins when present, so the extension is checked only on null; unknown
		// extensions leave the result null.
		String thisContentType = Files.probeContentType(pFileToGetContentType);
		if (thisContentType == null)
		{
			String lowerCaseFileName = pFileToGetContentType.toString().toLowerCase().trim();
			if (lowerCaseFileName.endsWith(".jpg") || lowerCaseFileName.endsWith(".jpeg"))
			{
				thisContentType = "image/jpeg";
			}
			else if (lowerCaseFileName.endsWith(".mp4") || lowerCaseFileName.endsWith(".m4v"))
			{
				thisContentType = "video/mp4";
			}
			else if (lowerCaseFileName.endsWith(".mov") || lowerCaseFileName.endsWith(".qt"))
			{
				thisContentType = "video/quicktime";
			}
		}
		return thisContentType;
	}


	public static final boolean doesFileSupportXMP(Path pFile, boolean pAllowJpegXmp) throws IOException
	{
		if (pFile == null) throw new NullPointerException("path");

		if (Files.notExists(pFile)) throw new IllegalArgumentException("File does not exist: " + pFile.toRealPath());

		String ContentType = getContentType(pFile);

		return doesContentTypeSupportXMP(ContentType, pAllowJpegXmp);

	}

	public static final boolean doesContentTypeSupportXMP(String pContentType, boolean pAllowJpegXmp)
	{
		// A null content type gives false.
		return ((pAllowJpegXmp && "image/jpeg".equals(pContentType)) || "video/mp4".equals(pContentType) || "video/quicktime".equals(pContentType));
	}

	public static final String getDefaultExtensionForContentType(String pContentType) throws IOException
	{
		String result = null;
		if ("image/jpeg".equals(pContentType))
		{
			result = ".jpg";
		}
		else if ("video/mp4".equals(pContentType))
		{
			result = ".mp4";
		}
		else if ("video/quicktime".equals(pContentType))
		{
			result = ".mov";
		}
		else
		{
			throw new IOException("ContentType " + pContentType + " not Supported for default extension.");
		}

		return result;
	}

	public static final boolean isSupportedVideoExtension(String pExtension)
	{
		// The extension is expected with its leading dot; ".M4V " matches after lowercasing and
		// trimming.
		String lowerCaseExtension = pExtension.toLowerCase().trim();
		return ".mp4".equals(lowerCaseExtension) || ".m4v".equals(lowerCaseExtension) || ".mov".equals(lowerCaseExtension) || ".qt".equals(lowerCaseExtension);
	}

	// Wrapper for java.io.File
	public static final IccXMPDataFileHandler getXMPDataFileHandler(File pFileToHandle, boolean pAllowJPEGXmp) throws Exception
	{
		return CcXMPUtils.getXMPDataFileHandler(Paths.get(pFileToHandle.getAbsolutePath()), pAllowJPEGXmp);
	}

	public static void updateCcXmpMeta(File pFileToUpdate, CcXmpUpdater pXmpMetaUpdater) throws IOException, XMPException
	{
		// JPEG is allowed here; the handler is closed by try-with-resources.
		try (IccXMPDataFileHandler dataFileHandler = getXMPDataFileHandler(pFileToUpdate, true))
		{
			dataFileHandler.readSegmentMap();

			CcXMPMetaData ccXmpMeta = dataFileHandler.getCcXmpMeta();

			pXmpMetaUpdater.updateXmp(ccXmpMeta);

			dataFileHandler.setCcXmpMeta(ccXmpMeta);
			dataFileHandler.writeSegments();
		}
		catch (Exception e)
		{

			// At trace level 4 the whole exception is dumped, otherwise one error entry is logged.
			// Any failure, XMPException included, reaches the caller wrapped in an IOException.
			if (GenLog.isTracelevel(4))
			{
				GenLog.dumpException(e);
			}
			else
			{
				GenLog.dumpExceptionError("CcXMPUtils.updateCcXmpMeta", e);
			}

			throw new IOException(e);

		}
	}

}
