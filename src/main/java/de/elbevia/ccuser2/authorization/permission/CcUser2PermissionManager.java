package de.elbevia.ccuser2.authorization.permission;

import de.elbevia.ccuser2.CcUser2ConfigProperties;
import de.elbevia.ccuser2.CcUser2RealmId;
import de.elbevia.ccuser2.CcUser2RealmIdMap;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.persistence.ICcUser2PersistenceHandler;

/**
 * Hands out the permission checkers of the users. The persistence handler is only used once it is
 * initialized, i.e. not in the constructor.
 */
public class CcUser2PermissionManager {

    private final CcUser2ConfigProperties props;

    private final ICcUser2PersistenceHandler persistenceHandler;

    public CcUser2PermissionManager( CcUser2ConfigProperties props, ICcUser2PersistenceHandler persistenceHandler ) {

        this.props = props;
        this.persistenceHandler = persistenceHandler;
    }

    /**
     * The checker of the user with the given id; an unknown user gives CcUser2InvalidIdException.
     */
    public CcUser2PermissionChecker getPermissionCheckerObject( String userId )
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {

        CcUser2RealmId realmId = CcUser2RealmIdMap.getRealmId(userId);
        // Existence is checked only here. A checker kept after its user is deleted reports
        // isUserActive as false.
        if( !persistenceHandler.hasUser(realmId) ) {
            throw new CcUser2InvalidIdException(userId);
        }
        return new CcUser2PermissionChecker(realmId, persistenceHandler, props);
    }

    /**
     * A new checker is built on every call, so the user's existence is checked again each time.
     */
    public boolean checkPermission( String userId, String permission )
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {

        return getPermissionCheckerObject(userId).hasPermission(permission);
    }

}
