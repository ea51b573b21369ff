package net.brarara.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Describes how a GenSaxEnabled class maps to one XML element:
 * <ul>
 * <li>the element name,</li>
 * <li>its attributes, each read through a getter; to build an object from XML the class needs a
 * constructor taking one String per attribute, in the same order,</li>
 * <li>child elements holding text, each read through a getter and applied through a setter
 * taking one String.</li>
 * </ul>
 */
public class GenSaxDescriptor {

	/** A child element of the described element. */
	static class ChildElement {
		final String name;
		final Method setter;
		final Method getter;

		ChildElement(String name, Method setter, Method getter) {
			this.name = name;
			this.setter = setter;
			this.getter = getter;
		}
	}

	private final String element;
	private final Class<?> type;
	private final String[] attributeNames;
	private final Method[] attributeGetters;
	private final Constructor<?> constructor;
	private final List<ChildElement> childElements = new ArrayList<ChildElement>();

	public GenSaxDescriptor(String element, Class type, String[] attributeNames, String[] getterNames)
			throws SecurityException, NoSuchMethodException {
		// Each attribute needs exactly one getter at the same index.
		if (attributeNames.length != getterNames.length)
			throw new IllegalArgumentException("attributeNames and getterNames differ in length");
		this.element = element;
		this.type = type;
		// Copied so that later changes to the caller's array have no effect.
		this.attributeNames = attributeNames.clone();
		this.attributeGetters = new Method[getterNames.length];
		for (int i = 0; i < getterNames.length; i++) {
			// getMethod finds public methods only, inherited ones included. A wrong name fails
			// here, not later while reading or writing.
			attributeGetters[i] = type.getMethod(getterNames[i]);
		}
		Class<?>[] paramTypes = new Class<?>[attributeNames.length];
		java.util.Arrays.fill(paramTypes, String.class);
		// The constructor must be public and take exactly one String per attribute. With no
		// attributes this is the public no-argument constructor.
		this.constructor = type.getConstructor(paramTypes);
	}

	/**
	 * Adds a child element whose text is set with setterName(String) and read with getterName().
	 */
	public void addElement(String childElement, String setterName, String getterName)
			throws SecurityException, NoSuchMethodException {
		// Children are written in the order they are added.
		childElements.add(new ChildElement(childElement, type.getMethod(setterName, String.class),
				type.getMethod(getterName)));
	}

	public String getElement() {
		return element;
	}

	String[] getAttributeNames() {
		// The internal array is returned; callers must not change it.
		return attributeNames;
	}

	Method[] getAttributeGetters() {
		return attributeGetters;
	}

	Constructor<?> getConstructor() {
		return constructor;
	}

	List<ChildElement> getChildElements() {
		return childElements;
	}

	ChildElement getChildElement(String name) {
		// With duplicate names the first child wins; unknown names give null.
		for (ChildElement c : childElements) {
			if (c.name.equals(name))
				return c;
		}
		return null;
	}
}
