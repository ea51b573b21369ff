package de.elbevia.ccuser2.exceptions;

/**
 * The method may only run before the user management is initialized.
 */
public class CcUser2AlreadyInitializedException extends CcUser2Exception {

    private static final long serialVersionUID = 1L;

    public CcUser2AlreadyInitializedException() {

        // The text is fixed; this exception takes no detail.
        super(getText("CcUser2AlreadyInitializedException.Default"));
    }
}
