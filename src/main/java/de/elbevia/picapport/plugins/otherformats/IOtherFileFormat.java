package de.elbevia.picapport.plugins.otherformats;

import de.elbevia.imageutils.CcXMPMetaData;
import de.elbevia.picapport.plugins.IPicApportPlugin;

import java.io.File;

/**
 * A plug-in that makes a JPEG substitute for a file format that is not an image.
 * 
 */
public interface IOtherFileFormat extends IPicApportPlugin
	{
	/**
	 * Writes a JPEG preview of srcFile to destFile.
	 * 
	 * @param meta metadata to fill
	 * @return the metadata to store in the JPEG
	 */
	public CcXMPMetaData createJpegFile(File srcFile, File destFile, CcXMPMetaData meta) throws Exception;
	}
