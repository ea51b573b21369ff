/*
 * Shared holder for a realm's id and key. It leaves the key rule to the subclass's generateKey and
 * forces subclasses to define toString, equals and hashCode.
 */
package de.elbevia.ccuser2;

import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;

// ====================================================================================================
/** Diese Klasse identifiziert einen Realm mit seiner ID.
 *
 */
// ====================================================================================================

abstract class CcUser2RealmIdBase implements ICcUser2RealmId {

    private String key = null;

    private String id = null;

    /**
     * A null id throws CcUser2IllegalArgumentException and an empty string throws
     * CcUser2InvalidIdException. The length check sees the untrimmed text, so an all-blank id
     * passes and is trimmed to empty by CcUser2RealmId.generateKey.
     */
    CcUser2RealmIdBase( String id )
            throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {

        if( id == null ) {
            throw new CcUser2IllegalArgumentException();
        }
        if( id.length() < 1 ) {
            throw new CcUser2InvalidIdException();
        }
        generateKey(id, null);
    }

    /**
     * Rejects a null id or key but makes no empty check.
     */
    public CcUser2RealmIdBase( String id, String key ) throws CcUser2IllegalArgumentException {

        if( (id == null) || (key == null) ) {
            throw new CcUser2IllegalArgumentException();
        }
        generateKey(id, key);
    }

    public String getId() {

        return id;
    }

    public String getKey() {

        return key;
    }

    public void setId( String id ) {

        this.id = id;
    }

    public void setKey( String key ) {

        this.key = key;

    }

    public abstract String toString();

    public abstract boolean equals( Object o );

    public abstract int hashCode();

}
