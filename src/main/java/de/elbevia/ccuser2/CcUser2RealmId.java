/*
 * Identifies a realm by an id compared without regard to case. generateKey, run from the base
 * constructor, stores the trimmed id and its lowercase form as key. equals and hashCode use only
 * the key, so " Admin" and "admin" are equal. compareTo orders by the trimmed id using String
 * order.
 */
package de.elbevia.ccuser2;

import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;

import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;

// ====================================================================================================
/** Diese Klasse identifiziert einen Realm mit seiner ID.
 *
 */
// ====================================================================================================
public class CcUser2RealmId extends CcUser2RealmIdBase implements Comparable {

    public CcUser2RealmId( String id ) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {

        super(id);

    }

    /**
     * Rebuilds from the source's id, then copies its key unchanged.
     */
    public CcUser2RealmId( CcUser2RealmId id ) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {

        super(id.getId());
        setKey(id.getKey());
    }

    public String toString() {

        return super.getId();
    }

    /**
     * Runs from the base constructor, while the object is still being constructed.
     */
    public void generateKey( String id, String key ) {

        super.setId(id.trim());
        super.setKey(super.getId().toLowerCase());
    }

    public boolean equals( Object o ) {

        if( this == o ) {
            return true;
        } else {
            if( o == null ) {
                return false;
            } else {
                if( getClass() != o.getClass() ) {
                    return false;
                }
            }
        }

        CcUser2RealmId id = (CcUser2RealmId) o;

        return super.getKey().equals(id.getKey());

    }

    public int hashCode() {

        final int prim = 31;
        int result = 1;
        result = prim * result + ((super.getKey() == null) ? 0 : Objects.hashCode(super.getKey()));
        return result;
    }

    /**
     * Throws ClassCastException when given anything other than a CcUser2RealmId.
     */
    public int compareTo( Object o ) {

        return ComparisonChain.start().compare(this.getId(), ((CcUser2RealmId) o).getId()).result();
    }

}
