/*
 * Reports a failed encryption or decryption, either with the default text or with the caller's
 * message.
 */
package de.elbevia.ccuser2.exceptions;

/**
 * Encrypting or decrypting a value failed.
 */
public class CcUser2InvalidEncryptionException extends CcUser2Exception {

    private static final long serialVersionUID = 1L;

    public CcUser2InvalidEncryptionException() {

        super(getText("CcUser2InvalidEncryptionException.Default"));
    }

    public CcUser2InvalidEncryptionException( String message ) {

        // A null message falls back to the default text.
        super((message == null) ? getText("CcUser2InvalidEncryptionException.Default") : message);
    }
}
