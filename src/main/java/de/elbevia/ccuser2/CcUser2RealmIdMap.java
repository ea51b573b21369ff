/*
 * Caches one CcUser2RealmId per exact id string in a static map and creates it on first request.
 * Repeated calls share an instance until removeRealmId drops it.
 */
package de.elbevia.ccuser2;

import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;

import java.util.HashMap;

public class CcUser2RealmIdMap {

    private static HashMap<String, CcUser2RealmId> realmIdHashMap = new HashMap<String, CcUser2RealmId>();

    // -----------------------------------------------------------------
    // Methode: getRealmId
    // -----------------------------------------------------------------
    public static CcUser2RealmId getRealmId( String id )
            throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {

        // Keyed by the raw string, so "Admin" and "admin" get separate but equal instances. A null
        // id misses the map, the constructor throws, and nothing is stored.
        CcUser2RealmId realmId = realmIdHashMap.get(id);
        if( realmId == null ) {
            realmId = new CcUser2RealmId(id);
            realmIdHashMap.put(id, realmId);
        }
        return realmId;
    }

    // -----------------------------------------------------------------
    // Methode: removeRealmId
    // -----------------------------------------------------------------
    public static void removeRealmId( String id ) {

        realmIdHashMap.remove(id);
    }

}
