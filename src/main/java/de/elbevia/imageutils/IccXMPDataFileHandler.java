/*
 * Contract for format-specific XMP handlers; it is AutoCloseable, so CcXMPUtils uses it in
 * try-with-resources and calls read, get, set, write.
 */
package de.elbevia.imageutils;

import com.adobe.internal.xmp.XMPException;

import java.io.FileNotFoundException;
import java.io.IOException;

public interface IccXMPDataFileHandler extends AutoCloseable
{
	public String getContentType();

	public void readSegmentMap() throws FileNotFoundException, IOException;

	public CcXMPMetaData getCcXmpMeta() throws XMPException, IOException;

	public void setCcXmpMeta(CcXMPMetaData pCcXmpMeta) throws XMPException, IOException;

	public void writeSegments() throws IOException, XMPException;

}
