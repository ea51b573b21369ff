package de.elbevia.ccuser2.exceptions;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base class of the checked exceptions of the user management. The texts come from the bundle
 * de.elbevia.ccuser2.Res.
 */
public class CcUser2Exception extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Must equal the full class name of Res, which is the bundle holding these texts.
     */
    static final String BUNDLE = "de.elbevia.ccuser2.Res";

    public CcUser2Exception() {

        super();
    }

    public CcUser2Exception( String message ) {

        super(message);
    }

    public CcUser2Exception( String message, Throwable cause ) {

        super(message, cause);
    }

    /**
     * Text of the given key in the current locale, or the key itself if the bundle has no entry.
     */
    static String getText( String key ) {

        // MissingResourceException is also thrown when the bundle itself is not found, so building
        // a message never fails.
        try {
            return ResourceBundle.getBundle(BUNDLE).getString(key);
        } catch( MissingResourceException e ) {
            return key;
        }
    }

    /**
     * Text of the key followed by a blank and the detail, e.g. "Unknown ID: bob".
     */
    static String getText( String key, String detail ) {

        // A null detail gives the key text alone, without a trailing blank.
        return (detail == null) ? getText(key) : getText(key) + " " + detail;
    }
}
