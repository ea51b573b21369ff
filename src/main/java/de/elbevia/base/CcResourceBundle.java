package de.elbevia.base;

import java.util.ListResourceBundle;

/**
 * Base of the program's resource bundles. Subclasses give their key/value pairs in
 * {@link #getContents()}; values may be any object. A missing key throws
 * java.util.MissingResourceException as usual.
 */
public abstract class CcResourceBundle extends ListResourceBundle
{
}
