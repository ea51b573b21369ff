/*
 * Reads and writes objects as XML using one GenSaxDescriptor. parse streams a file through a SAX
 * handler that keeps one object under construction at a time: the described element's start tag
 * calls the constructor with its attribute values, and each known child element's collected text
 * goes to that child's setter. toXml writes a single object the other way, by calling the
 * attribute and child getters inside a root element. The factory's descriptor comes from the
 * prototype once, but toXml asks the written object for its own descriptor.
 */
package net.brarara.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads and writes GenSaxEnabled objects as XML with the layout their GenSaxDescriptor gives:
 * <pre>
 * &lt;root rootAttrs&gt;
 *   &lt;element attr1=".." attr2=".."&gt;
 *     &lt;child&gt;text&lt;/child&gt;
 *   &lt;/element&gt;
 * &lt;/root&gt;
 * </pre>
 * Element names are matched as written (prefix included), without namespace processing.
 */
public class GenSaxObjectFactory {

	/**
	 * Fixed by the constructor; parse relies only on this one and never calls back into the
	 * prototype.
	 */
	private final GenSaxDescriptor descriptor;

	public GenSaxObjectFactory(GenSaxEnabled prototype) throws SecurityException, NoSuchMethodException {
		this.descriptor = prototype.getGenSaxDescriptor();
	}

	/**
	 * Builds one object for each described element found in the file, in file order. An
	 * attribute missing from the element is passed to the constructor as null.
	 */
	public List parse(File f) throws SAXException, IOException {
		final List<Object> result = new ArrayList<Object>();
		DefaultHandler handler = new DefaultHandler() {
			// Non-null only between the start and end tags of a described element; elements
			// outside it, the root included, are skipped.
			private Object current = null;
			// The child whose text is being collected; null while none is open or the child name
			// is unknown.
			private GenSaxDescriptor.ChildElement currentChild = null;
			private final StringBuilder text = new StringBuilder();

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes)
					throws SAXException {
				if (current == null) {
					if (descriptor.getElement().equals(qName)) {
						String[] names = descriptor.getAttributeNames();
						Object[] args = new Object[names.length];
						for (int i = 0; i < names.length; i++) {
							// A missing attribute yields null, so the constructor must accept null
							// in that position.
							args[i] = attributes.getValue(names[i]);
						}
						// Arguments follow the attributeNames order, which matches the
						// constructor's String parameters.
						current = invoke(() -> descriptor.getConstructor().newInstance(args));
					}
				} else if (currentChild == null) {
					// An unknown child name gives null here, so its text is dropped and its end
					// tag changes nothing.
					currentChild = descriptor.getChildElement(qName);
					// The buffer is shared by all children, so it is cleared before each one.
					text.setLength(0);
				}
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				// SAX may deliver one text node in several chunks, so the chunks are appended, not
				// assigned.
				if (currentChild != null)
					text.append(ch, start, length);
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				if (current == null)
					return;
				// The name check keeps a nested element's end tag inside a child from closing the
				// child early.
				if (currentChild != null && currentChild.name.equals(qName)) {
					final GenSaxDescriptor.ChildElement child = currentChild;
					final Object target = current;
					final String value = text.toString();
					invoke(() -> child.setter.invoke(target, value));
					currentChild = null;
				} else if (currentChild == null && descriptor.getElement().equals(qName)) {
					// An object is kept only when its own end tag arrives with no child open.
					result.add(current);
					current = null;
				}
			}
		};
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(f, handler);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		return result;
	}

	private interface ReflectiveCall {
		Object call() throws ReflectiveOperationException;
	}

	private static Object invoke(ReflectiveCall c) throws SAXException {
		try {
			return c.call();
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw new SAXException(cause instanceof Exception ? (Exception) cause : e);
		} catch (ReflectiveOperationException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * Writes obj inside a root element to f.
	 *
	 * @param encoding charset name of the file, null for UTF-8
	 * @param withXmlDeclaration true writes the &lt;?xml ...?&gt; line first
	 */
	public void toXml(File f, String encoding, GenSaxEnabled obj, String rootElement, XMLUtil.Attribut[] rootAttrs,
			boolean withXmlDeclaration) throws UnsupportedEncodingException, FileNotFoundException,
			IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		// The same name feeds both the writer and the declaration, so the two always agree.
		String enc = encoding != null ? encoding : "UTF-8";
		GenSaxDescriptor d = obj.getGenSaxDescriptor();
		PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), enc));
		try {
			if (withXmlDeclaration)
				out.println("<?xml version=\"1.0\" encoding=\"" + enc + "\"?>");
			XMLUtil.generateXMLTag(out, rootElement, rootAttrs, true);
			out.println();

			String[] names = d.getAttributeNames();
			XMLUtil.Attribut[] attrs = new XMLUtil.Attribut[names.length];
			for (int i = 0; i < names.length; i++) {
				Object v = d.getAttributeGetters()[i].invoke(obj);
				attrs[i] = new XMLUtil.Attribut(names[i], v != null ? v.toString() : null);
			}
			out.print("  ");
			XMLUtil.generateXMLTag(out, d.getElement(), attrs, true);
			out.println();
			for (GenSaxDescriptor.ChildElement c : d.getChildElements()) {
				Object v = c.getter.invoke(obj);
				// A null child value writes no element at all, so reading the file back leaves
				// that setter uncalled.
				if (v != null) {
					out.print("    ");
					XMLUtil.generateXML(out, c.name, v.toString());
					out.println();
				}
			}
			out.print("  ");
			XMLUtil.generateXMLTag(out, d.getElement(), false);
			out.println();
			XMLUtil.generateXMLTag(out, rootElement, false);
			out.println();
		} finally {
			// Runs even when a getter throws; PrintWriter reports no write errors through
			// exceptions.
			out.close();
		}
	}
}
