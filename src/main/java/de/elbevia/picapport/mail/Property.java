/*
 * A JAXB bean holding one name and value pair. Field access binds name to the required XML
 * attribute and value to the element text, so the getters and setters play no part in binding.
 * PropertyContainer builds lists of these from Properties and reads them back.
 */
package de.elbevia.picapport.mail;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * One key/value pair of a mail account or rule, stored as &lt;property name="key"&gt;value&lt;/property&gt;.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Property {

	@XmlAttribute(name = "name", required = true)
	private String name;

	@XmlValue
	private String value;

	/**
	 * JAXB needs this no-argument constructor to create instances while unmarshalling.
	 */
	public Property() {
		super();
	}

	public Property(String name, String value) {
		this();
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
