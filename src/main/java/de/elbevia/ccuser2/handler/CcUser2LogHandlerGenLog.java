package de.elbevia.ccuser2.handler;

import de.elbevia.ccuser2.CcUser2ManagerModel;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;

/**
 * Default log handler: the user management writes its messages through GenLog, so there is
 * nothing to set up or release.
 */
public class CcUser2LogHandlerGenLog implements ICcUser2LogHandler {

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
     * No data path is needed, since messages go through GenLog.
     */
    @Override
    public boolean requiresFilesystem() {

        return false;
    }

}
