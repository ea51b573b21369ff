package de.elbevia.ccuser2.handler;

import de.elbevia.ccuser2.CcUser2ManagerModel;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;

/**
 * Default token handler: tokens are made by the model and stored with the user by the persistence
 * handler, so there is nothing to set up or release.
 */
public class CcUser2TokenHandlerSimple implements ICcUser2TokenHandler {

    /**
     * Nothing to prepare: the model and customInitObj are ignored.
     */
    @Override
    public void init( CcUser2ManagerModel model, Object customInitObj ) throws CcUser2Exception {

    }

    @Override
    public void shutdown() throws CcUser2Exception {

    }

    /**
     * No data path is needed, since tokens are stored with the user by the persistence handler.
     */
    @Override
    public boolean requiresFilesystem() {

        return false;
    }

}
