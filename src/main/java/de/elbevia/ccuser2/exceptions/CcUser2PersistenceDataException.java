/*
 * Reports failed reading or writing of stored data. The detail or path is always appended to a
 * fixed text.
 */
package de.elbevia.ccuser2.exceptions;

/**
 * Reading or writing the stored data failed.
 */
public class CcUser2PersistenceDataException extends CcUser2Exception {

    private static final long serialVersionUID = 1L;

    public static final int CREATE_FAILED = 1;

    public CcUser2PersistenceDataException( String message ) {

        // The message is a detail appended after the default text. A null message leaves the
        // default text alone.
        super(getText("CcUser2PersistenceDataException.Default", message));
    }

    public CcUser2PersistenceDataException( int code, String path ) {

        super(getText((code == CREATE_FAILED) ? "CcUser2PersistenceDataException.Create" : "CcUser2PersistenceDataException.Default", path));
    }
}
