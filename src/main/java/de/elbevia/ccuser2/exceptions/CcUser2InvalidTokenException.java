package de.elbevia.ccuser2.exceptions;

/**
 * No user holds the given token.
 */
public class CcUser2InvalidTokenException extends CcUser2Exception {

    private static final long serialVersionUID = 1L;

    public CcUser2InvalidTokenException() {

        // The text is fixed; the token is not named.
        super(getText("InvalidTokenException.Default"));
    }
}
