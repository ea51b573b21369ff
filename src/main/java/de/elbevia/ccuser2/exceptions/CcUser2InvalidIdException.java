package de.elbevia.ccuser2.exceptions;

/**
 * An id is unknown, already taken or not valid. The message names the id.
 */
public class CcUser2InvalidIdException extends CcUser2Exception {

    private static final long serialVersionUID = 1L;

    public static final int UNKNOWN_ID = 1;

    public static final int DUPLICATED_ID = 2;

    public CcUser2InvalidIdException() {

        super(getText("InvalidIdException.Default"));
    }

    /**
     * A bare id counts as an unknown id, e.g. "Unknown ID: bob".
     */
    public CcUser2InvalidIdException( String id ) {

        this(UNKNOWN_ID, id);
    }

    public CcUser2InvalidIdException( int code, String id ) {

        // Any code other than DUPLICATED_ID gives the unknown-id text.
        super(getText((code == DUPLICATED_ID) ? "InvalidIdException.DuplicatedId" : "InvalidIdException.UnknownId", id));
    }
}
