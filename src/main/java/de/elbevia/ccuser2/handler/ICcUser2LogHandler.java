package de.elbevia.ccuser2.handler;

import de.elbevia.ccuser2.CcUser2ManagerModel;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;

/**
 * Logging of the user management.
 */
public interface ICcUser2LogHandler {

    /**
     * customInitObj is handler-specific; the GenLog handler ignores it.
     */
    void init( CcUser2ManagerModel model, Object customInitObj ) throws CcUser2Exception;

    /**
     * Counterpart of init; the GenLog handler does nothing here.
     */
    void shutdown() throws CcUser2Exception;

    /**
     * True if the handler needs the data path of the user management.
     */
    boolean requiresFilesystem();

}
