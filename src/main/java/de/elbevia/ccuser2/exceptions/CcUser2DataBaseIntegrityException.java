package de.elbevia.ccuser2.exceptions;

/**
 * The stored files do not match their hashes, so they may have been changed from outside. Unchecked,
 * because nearly every method of the user management can raise it.
 */
public class CcUser2DataBaseIntegrityException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CcUser2DataBaseIntegrityException() {

        // Uses CcUser2Exception.getText, so a missing entry gives the key itself as the message.
        super(CcUser2Exception.getText("CcUser2DataBaseIntegrityException.Default"));
    }
}
