/*
 * Reports a refused argument by one of four codes, a free message or the default text. Each code
 * is turned into a bundle key by keyOf, and the key is turned into a text by getText.
 */
package de.elbevia.ccuser2.exceptions;

/**
 * An argument was not accepted. A null message gives the default text.
 */
public class CcUser2IllegalArgumentException extends CcUser2Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Any int that is not one of these four codes falls through to the default text in keyOf.
     */
    public static final int SET_CANT_BE_EMPTY = 1;

    public static final int INVALID_PASSWORD_TO_SHORT = 2;

    public static final int INVALID_PASSWORD_TO_LONG = 3;

    public static final int INVALID_CHARS_IN_ID = 4;

    public CcUser2IllegalArgumentException() {

        super(getText("IllegalArgumentException.Default"));
    }

    public CcUser2IllegalArgumentException( String message ) {

        // A caller can pass a null text and still get a readable message. For example,
        // CcUser2PermissionChecker does this for a null permission.
        super((message == null) ? getText("IllegalArgumentException.Default") : message);
    }

    public CcUser2IllegalArgumentException( int code ) {

        super(getText(keyOf(code)));
    }

    /**
     * Maps a code to its key. For example, 2 gives
     * "IllegalArgumentException.InvalidPasswordToShort", which is "The password is too short.",
     * and 0 or 99 gives the default key.
     */
    private static String keyOf( int code ) {

        switch( code ) {
            case SET_CANT_BE_EMPTY:
                return "IllegalArgumentException.RoleSetCantBeEmpty";
            case INVALID_PASSWORD_TO_SHORT:
                return "IllegalArgumentException.InvalidPasswordToShort";
            case INVALID_PASSWORD_TO_LONG:
                return "IllegalArgumentException.InvalidPasswordToLong";
            case INVALID_CHARS_IN_ID:
                return "IllegalArgumentException.InvalidCharsInID";
            default:
                return "IllegalArgumentException.Default";
        }
    }
}
