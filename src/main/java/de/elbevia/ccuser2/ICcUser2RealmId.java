package de.elbevia.ccuser2;

/**
 * A realm (user or role) identified by its id and the key derived from it.
 */
interface ICcUser2RealmId {

    /**
     * Sets id and key of the realm.
     */
    void generateKey( String id, String key );

}
