/*
 * Callback that edits XMP metadata in place, shaped like CcXMPUtils.CcXmpUpdater.
 */
package de.elbevia.imageutils;

import com.adobe.internal.xmp.XMPException;

public interface IccXMPUpdater
{
	public void updateXmp(CcXMPMetaData pCcXMPMetaData) throws XMPException;
}
