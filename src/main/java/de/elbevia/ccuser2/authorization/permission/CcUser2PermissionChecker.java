package de.elbevia.ccuser2.authorization.permission;

import de.elbevia.ccuser2.CcUser2ConfigProperties;
import de.elbevia.ccuser2.CcUser2RealmId;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.persistence.CcUser2UserDAO;
import de.elbevia.ccuser2.persistence.ICcUser2PersistenceHandler;

import java.util.List;

/**
 * The handle of a logged-on user. Every answer is taken from the stored data at the time of the
 * call, so changes of the user or of the roles take effect at once.
 */
public class CcUser2PermissionChecker {

    private final CcUser2RealmId realmId;

    private final ICcUser2PersistenceHandler persistenceHandler;

    private final CcUser2ConfigProperties props;

    /**
     * Not public; callers get a checker from CcUser2PermissionManager, which first checks that the
     * user exists.
     */
    CcUser2PermissionChecker( CcUser2RealmId realmId, ICcUser2PersistenceHandler persistenceHandler,
                              CcUser2ConfigProperties props ) {

        this.realmId = realmId;
        this.persistenceHandler = persistenceHandler;
        this.props = props;
    }

    /**
     * True if one of the user's effective permissions (those of the active roles of the user, less
     * the negative ones) implies the given permission.
     */
    public boolean hasPermission( String permission ) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {

        // A null permission is refused with the default "Illegal argument" text rather than
        // answered with false.
        if( permission == null ) {
            throw new CcUser2IllegalArgumentException(null);
        }
        // Read anew on every call. A null list counts as no permission.
        List<String> effective = persistenceHandler.getUserEffectivePermissions(realmId);
        if( effective != null ) {
            for( String p : effective ) {
                // Each stored string is parsed again on every call, with the configuration as it
                // is then.
                if( new CcUser2Permission(props, p).implies(permission) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A fresh copy of the stored user.
     */
    public CcUser2UserDAO getUser() throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {

        return persistenceHandler.getUser(realmId);
    }

    /**
     * False if the user is inactive, expired or no longer exists.
     */
    public boolean isUserActive() {

        try {
            CcUser2UserDAO user = persistenceHandler.getUser(realmId);
            // isActive is compared with Boolean.TRUE, so a null value counts as inactive.
            return (user != null) && Boolean.TRUE.equals(user.isActive());
        } catch( CcUser2Exception e ) {
            return false;
        }
    }

}
