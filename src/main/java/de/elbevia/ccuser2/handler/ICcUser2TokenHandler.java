package de.elbevia.ccuser2.handler;

import de.elbevia.ccuser2.CcUser2ManagerModel;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;

/**
 * Token handling of the user management.
 */
public interface ICcUser2TokenHandler {

    /**
     * customInitObj is handler-specific; the simple handler ignores it.
     */
    void init( CcUser2ManagerModel model, Object customInitObj ) throws CcUser2Exception;

    /**
     * Counterpart of init; the simple handler does nothing here.
     */
    void shutdown() throws CcUser2Exception;

    /**
     * True if the handler needs the data path of the user management.
     */
    boolean requiresFilesystem();

}
