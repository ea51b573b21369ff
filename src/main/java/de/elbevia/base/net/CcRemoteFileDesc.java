package de.elbevia.base.net;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB element created by ObjectFactory.createCcRemoteFileDesc().
 */
@XmlRootElement
public class CcRemoteFileDesc
{
	/**
	 * JAXB needs the public no-argument constructor to create the element.
	 */
	public CcRemoteFileDesc()
	{
	}
}
