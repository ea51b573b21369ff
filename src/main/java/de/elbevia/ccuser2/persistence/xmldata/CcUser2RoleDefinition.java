/*
 * Holds one role in the field-bound JAXB form of its XML file and converts it to and from
 * CcUser2RoleDAO. Reading and writing are passed on to CcUser2FileSystem. The DAO constructor sets
 * the id and then merges through updateWithDAO. toRoleDAO builds a new DAO and turns any null
 * collection into an empty one, so the DAO never receives null collections.
 */
package de.elbevia.ccuser2.persistence.xmldata;

import de.elbevia.ccuser2.CcUser2RealmId;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.exceptions.CcUser2PersistenceDataException;
import de.elbevia.ccuser2.persistence.CcUser2RoleDAO;
import de.elbevia.ccuser2.persistence.filesystem.CcUser2FileSystem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A role as stored in its XML file roles/&lt;key&gt;/&lt;key&gt;.xml.
 */
@XmlRootElement(name = "role")
@XmlAccessorType(XmlAccessType.FIELD)
public class CcUser2RoleDefinition {

    private String id = null;

    private String name = null;

    private String description = null;

    /**
     * A Boolean, so a missing value stays null and toRoleDAO then leaves the DAO's own default in
     * place.
     */
    private Boolean active = null;

    private long created = 0;

    private long lastupdate = 0;

    private long activeUntil = 0;

    /**
     * Stored as a float, the type setDataBaseVersion takes on the persistence handler.
     */
    private float version = 0;

    /**
     * No annotation, so JAXB uses its default mapping for this HashMap.
     */
    private HashMap<String, String> attributes = new HashMap<String, String>();

    /**
     * Written as a members wrapper holding one member element per entry.
     */
    @XmlElementWrapper(name = "members")
    @XmlElement(name = "member")
    private List<String> members = new ArrayList<String>();

    @XmlElementWrapper(name = "permissions")
    @XmlElement(name = "permission")
    private List<String> permissions = new ArrayList<String>();

    /**
     * Uses the same element name, permission, as the positive list; only the wrapper element tells
     * the two lists apart in the file.
     */
    @XmlElementWrapper(name = "negativePermissions")
    @XmlElement(name = "permission")
    private List<String> negativePermissions = new ArrayList<String>();

    @XmlTransient
    private File file = null;

    /**
     * JAXB needs this no-argument constructor to unmarshal a role.
     */
    public CcUser2RoleDefinition() {

    }

    /**
     * A full copy of the role.
     */
    public CcUser2RoleDefinition( CcUser2RoleDAO role ) {

        // The id is set only here; updateWithDAO never touches it, so a later merge with a DAO of
        // another id keeps this id.
        this.id = role.getId();
        updateWithDAO(role);
    }

    public static CcUser2RoleDefinition readFromFile( CcUser2FileSystem fs, CcUser2RealmId realmId )
            throws JAXBException, IOException {

        return fs.readRoleFromFile(realmId);
    }

    public File writeToFile( CcUser2FileSystem fs, CcUser2RealmId realmId )
            throws JAXBException, IOException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException {

        return fs.writeRoleToFile(realmId, this);
    }

    /**
     * Takes over the values of the role; values the role leaves unset (null) keep their stored
     * values.
     */
    public void updateWithDAO( CcUser2RoleDAO role ) {

        // Example: a DAO with name "Admins" and description null sets the name and keeps the
        // stored description.
        if( role.getName() != null ) {
            this.name = role.getName();
        }
        if( role.getDescription() != null ) {
            this.description = role.getDescription();
        }
        if( role.isActive() != null ) {
            this.active = role.isActive();
        }
        // These four values are taken over unconditionally, so a 0 in the DAO overwrites a stored
        // value; the user definition keeps a stored creation time and version when the DAO has 0.
        this.created = role.getCreated();
        this.lastupdate = role.getLastupdate();
        this.activeUntil = role.getActiveUntil();
        this.version = role.getVersion();
        if( role.getAttributes() != null ) {
            // Copied into a new HashMap, so putting entries into this map later does not go
            // through the DAO's map object.
            this.attributes = new HashMap<String, String>(role.getAttributes());
        }
        if( role.getMembers() != null ) {
            this.members = role.getMembers();
        }
        if( role.getPermissions() != null ) {
            // The sorted variants are stored, not the getPermissions lists, so the file keeps the
            // order that sorting gives.
            this.permissions = role.getPermissionsSorted();
        }
        if( role.getNegativePermissions() != null ) {
            this.negativePermissions = role.getNegativePermissionsSorted();
        }
    }

    public CcUser2RoleDAO toRoleDAO() throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {

        // The id goes through the DAO constructor; this constructor and the setters are what the
        // declared exceptions come from.
        CcUser2RoleDAO role = new CcUser2RoleDAO(id);
        role.setName(name);
        role.setDescription(description);
        // A null active flag leaves the DAO's own default in place.
        if( active != null ) {
            role.setActive(active);
        }
        role.setCreated(created);
        role.setLastupdate(lastupdate);
        role.setVersion(version);
        role.setActiveUntil(activeUntil);
        // Each null collection becomes a new empty one, so the DAO never receives null.
        role.setAttributes((attributes == null) ? new HashMap<String, String>() : attributes);
        role.setMembers((members == null) ? new ArrayList<String>() : members);
        role.setPermissions((permissions == null) ? new ArrayList<String>() : permissions);
        role.setNegativePermissions((negativePermissions == null) ? new ArrayList<String>() : negativePermissions);
        return role;
    }

    /**
     * The remove methods assign new empty lists instead of clearing the old ones, so a list
     * already handed to a DAO keeps its entries.
     */
    public void removeAllRoleMember() {

        members = new ArrayList<String>();
    }

    public void removeAllRolePermissions() {

        permissions = new ArrayList<String>();
    }

    public void removeAllNegativeRolePermissions() {

        negativePermissions = new ArrayList<String>();
    }

    public String getId() {

        return id;
    }

    public void setId( String id ) {

        this.id = id;
    }

    public String getName() {

        return name;
    }

    public void setName( String name ) {

        this.name = name;
    }

    public String getDescription() {

        return description;
    }

    public void setDescription( String description ) {

        this.description = description;
    }

    public long getCreated() {

        return created;
    }

    public void setCreated( long created ) {

        this.created = created;
    }

    public long getLastupdate() {

        return lastupdate;
    }

    public void setLastupdate( long lastupdate ) {

        this.lastupdate = lastupdate;
    }

    public File getFile() {

        return file;
    }

    public void setFile( File file ) {

        this.file = file;
    }

}
