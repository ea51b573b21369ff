package net.brarara.util;

/**
 * An object that GenSaxObjectFactory can write to and read from XML. The descriptor tells the
 * element name, the attributes and the child elements.
 */
public interface GenSaxEnabled {
	/**
	 * Called on the prototype when a factory is built and on every object that toXml writes.
	 */
	GenSaxDescriptor getGenSaxDescriptor() throws SecurityException, NoSuchMethodException;
}
