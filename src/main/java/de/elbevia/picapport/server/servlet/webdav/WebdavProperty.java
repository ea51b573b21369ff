/*
 * Holds one property taken from an XML element (its qualified name, prefix, namespace, local name
 * and text value) together with the status code to report for it. The status starts at 403 and
 * stays there unless a processor such as WebdavPropertyProcessor sets it after handling the
 * property.
 */
package de.elbevia.picapport.server.servlet.webdav;

import org.w3c.dom.Node;

public final class WebdavProperty {

	final static public int STATUS_IF_PROPERTY_IS_UNKONW = 403;
	
	private String name;
	private String prefix; 
	private String namespaceURI;
	private String localName;
	private String value;
	private int statusCodeForResponse = STATUS_IF_PROPERTY_IS_UNKONW;



	/**
	 * Copies the node's names and text content; the status keeps its default.
	 */
	public WebdavProperty(Node prop) {
		this(prop.getNodeName()
			 ,prop.getPrefix() 
			 ,prop.getNamespaceURI()
			 ,prop.getLocalName()
			 ,prop.getTextContent()
			 );
	}
	
	public WebdavProperty(
			 	String name
			 ,String prefix 
			 ,String namespaceURI
			 ,String localName
			 ,String value
			 ) 
	{
		this.name =name;
		this.prefix = prefix;
		this.namespaceURI=namespaceURI;
		this.localName = localName;
		this.value = value;
	}
	
	
	public String getName() {
		return name;
	}
	
	public String getPrefix() {
		return prefix;
	}
	
	public String getNamespaceURI() {
		return namespaceURI;
	}
	
	public String getLocalName() {
		return localName;
	}
	
	public String getValue() {
		return value;
	}

	public void setStatusCodeForResponse(int statusCode) {
		this.statusCodeForResponse = statusCode;
		
	}
	
	public int getStatusCodeForResponse() {
		return statusCodeForResponse;
	}

}
