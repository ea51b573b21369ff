package de.elbevia.base.net;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB element created by ObjectFactory.createCcRemoteFile().
 */
@XmlRootElement
public class CcRemoteFile
{
	/**
	 * JAXB needs the public no-argument constructor to create the element.
	 */
	public CcRemoteFile()
	{
	}
}
