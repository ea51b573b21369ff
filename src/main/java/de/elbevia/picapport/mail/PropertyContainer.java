package de.elbevia.picapport.mail;

import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlTransient;

import net.brarara.util.GenProperties;

/**
 * Base of the JAXB beans that keep their settings as a list of Property elements.
 * 
 */
public abstract class PropertyContainer {

	/**
	 * @return the list of the subclass that JAXB fills
	 */
	protected abstract List<Property> getPropList();

	/**
	 * Replaces the properties by those of prop, in the order of their names.
	 */
	public void setProperties(Properties prop) {
		List<Property> list = getPropList();
		// The old entries are always dropped. A null prop leaves the list empty.
		list.clear();
		if (prop != null) {
			// Sorting the names keeps the stored XML in a stable order. stringPropertyNames also
			// includes the defaults of prop.
			for (String name : new TreeSet<String>(prop.stringPropertyNames())) {
				list.add(new Property(name, prop.getProperty(name)));
			}
		}
	}

	/**
	 * @return the properties built from the list; a property without value is left out
	 */
	@XmlTransient
	public GenProperties getProperties() {
		// The result is a new object on every call, so changing it does not change the list.
		GenProperties props = new GenProperties();
		for (Property p : getPropList()) {
			// An entry missing its name or value is skipped. An empty string value is kept.
			if (p.getName() != null && p.getValue() != null) {
				props.setProperty(p.getName(), p.getValue());
			}
		}
		return props;
	}
}
