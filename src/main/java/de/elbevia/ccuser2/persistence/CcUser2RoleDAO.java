/*
 * Holds a role's member names, granted permissions and negative permissions as three hash sets on
 * top of the shared DAO base, so duplicates collapse and insertion order is lost. A role is built
 * from a name, copied from another role, or read from a JSON object. The list getters hand out
 * copies, while the RAW getters expose the live sets, which the copy constructor reads. Membership
 * checks map each stored name back to a realm id through the realm id map.
 */
package de.elbevia.ccuser2.persistence;

import de.elbevia.ccuser2.CcUser2RealmId;
import de.elbevia.ccuser2.CcUser2RealmIdMap;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.persistence.dao.CcUser2DAO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * This class represents the role CcUser2 DAO
 */
public class CcUser2RoleDAO extends CcUser2DAO {

    /**
     * list of users that are members of this role
     */
    private Set<String> members=new HashSet<>();

    /**
     * list of assigned permissions
     */
    private Set<String> permissions=new HashSet<>();

    /**
     * list of assigned neagtive permissions
     */
    private Set<String> negativePermissions=new HashSet<>();
    


    public CcUser2RoleDAO(String username) 
     throws CcUser2IllegalArgumentException,  CcUser2InvalidIdException {
                    super(username);
    }

    /**
     * Copy constructor
     */
    public CcUser2RoleDAO(CcUser2RoleDAO roleDAO)
     throws CcUser2IllegalArgumentException,  CcUser2InvalidIdException {

        // The base constructor runs before this class's field initializers, so the three sets are
        // fresh empty sets when the copying below starts. Each is then replaced by an independent
        // copy, so later edits to either role do not reach the other.
        super(roleDAO);

        //Only add valid data!
        
        Map<String, String> attributes = roleDAO.getAttributes();
        if (attributes!=null) {
            setAttributes(attributes);
        }

        // getMembers already returns a copy, and setMembers copies it again into a new HashSet.
        ArrayList<String> members = roleDAO.getMembers();
        if (members!=null) {
            setMembers(members);
        }

        // The RAW getters return the source's live sets, so wrapping them in new HashSets is what
        // keeps the two roles' permissions separate.
        this.permissions = new HashSet<>(roleDAO.getPermissionsRAW());

        this.negativePermissions = new HashSet<>(roleDAO.getNegativePermissionsRAW());

    }


    /**
     * Builds a DAO from JSON
     */
    public CcUser2RoleDAO(JSONObject roleJSON)
     throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        super(roleJSON);

        // Each array key replaces the initial empty set only when present, so a JSON without
        // "permissions" leaves the role with an empty set rather than null. Members are not read
        // from the JSON here and stay empty.
        if (roleJSON.has("permissions")) {
            this.permissions=new HashSet<>();
            JSONArray permissionsJSONArray = roleJSON.getJSONArray("permissions");
            for (int i = 0; i < permissionsJSONArray.length(); i++) {
                this.permissions.add(permissionsJSONArray.getString(i));
            }
        }
        if (roleJSON.has("negativePermissions")) {
            this.negativePermissions=new HashSet<>();
            JSONArray negativePermissionsJSONArray = roleJSON.getJSONArray("negativePermissions");
            for (int i = 0; i < negativePermissionsJSONArray.length(); i++) {
                this.negativePermissions.add(negativePermissionsJSONArray.getString(i));
            }
        }
        if (roleJSON.has("attributes")) {
            attributes = new HashMap<>();
            JSONObject attributesJSON = roleJSON.getJSONObject("attributes");
            for (Iterator iter = attributesJSON.keys(); iter.hasNext(); ) {
                String key = (String) iter.next();
                // Any non-null value passes this check, so every key is kept and its value is
                // stored as text. A number 42 becomes "42", a nested object becomes its JSON text,
                // and JSONObject.NULL becomes "null".
                if (attributesJSON.get(key) instanceof Object) {
                    attributes.put(key, attributesJSON.get(key).toString());
                }
            }
        }


    }

    public ArrayList<String> getMembers() {
        // A fresh list on each call, so callers can edit or sort it without touching the role; its
        // order follows the hash set and is not stable.
        return (members==null ? null : new ArrayList<>(members));
    }

    
    
    /**
     * Sets the members
     * 
     * @param members The new list of member names
     */
    public void setMembers(List<String> members) {
        this.members=new HashSet<>(members);
    }

    /**
     * Checks for memberId (all membersNames re-translated to RealmIds)
     */
    public boolean hasMember(CcUser2RealmId memberId) {
        // Linear scan: each stored name is turned back into a realm id and compared with the given
        // id. Names the map rejects are skipped, so a role holding only invalid names returns
        // false. For example, with members {"a","b"} the result is true when the id for "b" equals
        // memberId.
        for (String name:members) {
            try {
                CcUser2RealmId  foundRealm= CcUser2RealmIdMap.getRealmId(name);
                if (memberId.equals(foundRealm)) {
                    return true;
                }
            } catch (CcUser2IllegalArgumentException | CcUser2InvalidIdException e) {
                    //ignore invalid entries
            }
        }
        return false;
    }


    
    /**
     * Adds a member
     * @return true if the member was added
     */
    public boolean addMember(String member) {
        boolean gotAdded=false;
        try {
            // Set.add returns false for a name already present, so adding a duplicate reports
            // false; any exception is swallowed and also reports false.
            gotAdded=members.add(member);
        } catch (Exception e) {
                //ignore
        }
        return gotAdded;
    }

    /**
     * Removes a member
     * @return true if the member was removed
     */
    public boolean removeMember(String member) {
        boolean gotRemoved=false;
        try {
            // Set.remove returns false when the name was not a member, and a swallowed exception
            // also yields false.
            gotRemoved=members.remove(member);
        } catch (Exception e) {
                //ignore
        }
        return gotRemoved;
    }




    public ArrayList<String> getPermissionsSorted() {

        if (this.permissions==null) {
            return null;
        }
        ArrayList<String> perms = new ArrayList<>(permissions);
        // Natural String order, which is case sensitive: ["read","Write","admin"] sorts to
        // ["Write","admin","read"].
        Collections.sort(perms);
        return perms;
    }



    public ArrayList<String> getPermissions() {
        return (this.permissions==null ? null : new ArrayList<>(permissions));
    }

    /**
     * Used internally, returns the original Set, NOT the copy
     */
    public Set<String> getPermissionsRAW() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions=new HashSet<>(permissions);
    }



    /**
     * Adds permissions
     */
    public void addPermissions(List <String> permissions) {
        // Works on the live set in place; names already present are silently ignored by the set.
        this.permissions.addAll(permissions);
    }

    /**
     * Removes permissions
     */
    public void removePermissions(List <String> permissions) {
        this.permissions.removeAll(permissions);       
    }






    public ArrayList<String> getNegativePermissionsSorted() {

        if (this.negativePermissions==null) {
            return null;
        }
        ArrayList<String> perms = new ArrayList<>(negativePermissions);
        Collections.sort(perms);
        return perms;
    }

    public ArrayList<String> getNegativePermissions() {
        return (this.negativePermissions==null ? null : new ArrayList<>(negativePermissions));
    }


    /**
     * Used internally, returns the original Set, NOT the copy
     */
    public Set<String> getNegativePermissionsRAW() {
        return negativePermissions;
    }

    public void setNegativePermissions(List<String> negativePermissions) {
        this.negativePermissions=new HashSet<>(negativePermissions);
    }


    public String getFileSystemName () {
        // The file system name is the key of the realm id held by the base class.
        return super.getRealmId().getKey();
    }

    /**
     * Adds negative permissions
     */
    public void addNegativePermissions(List<String> negativePermissions) {
        this.negativePermissions.addAll(negativePermissions);
    }

    /**
     * Removes negative permissions
     */
    public void removeNegativePermissions(List <String> negativePermissions) {
        this.negativePermissions.removeAll(negativePermissions);
    }





}
