package de.elbevia.ccuser2.exceptions;

/**
 * A logon was refused: wrong password, or the account is inactive or expired.
 */
public class CcUser2AuthenticationException extends CcUser2Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Any code other than IS_EXPIRED or IS_INACTIVE gives the default reason, e.g. "bob
     * Authentication failed".
     */
    public static final int IS_EXPIRED = 1;

    public static final int IS_INACTIVE = 2;

    public CcUser2AuthenticationException() {

        super(getText("AuthenticationException.Default"));
    }

    /**
     * The message is the realm id followed by the reason, e.g. "bob is inactive.".
     */
    public CcUser2AuthenticationException( String realmId, int code ) {

        super(realmId + " " + getText((code == IS_EXPIRED) ? "AuthenticationException.RealmIsExpired"
                                                          : (code == IS_INACTIVE) ? "AuthenticationException.RealmIsInactive"
                                                                                  : "AuthenticationException.Default"));
    }
}
