/*
 * Holds one user in the field-bound JAXB form of its XML file, including the userSecurity part
 * that carries the hashed password and the password-disabled flag. It converts to and from
 * CcUser2UserDAO and passes reading and writing on to CcUser2FileSystem. The merge keeps stored
 * values when the DAO has a null or 0. toUserDAO builds a new DAO, passing the password, flag and
 * tokens to its constructor.
 */
package de.elbevia.ccuser2.persistence.xmldata;

import de.elbevia.ccuser2.CcUser2RealmId;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.exceptions.CcUser2PersistenceDataException;
import de.elbevia.ccuser2.persistence.CcUser2UserDAO;
import de.elbevia.ccuser2.persistence.filesystem.CcUser2FileSystem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A user as stored in its XML file user/&lt;key&gt;/&lt;key&gt;.xml. The tokens map the token name
 * ("" for the logon token, e.g. "TOKEN_SHARE" for access tokens) to the token value.
 */
@XmlRootElement(name = "user")
@XmlAccessorType(XmlAccessType.FIELD)
public class CcUser2UserDefinition {

    private String id = null;

    private String name = null;

    private String description = null;

    /**
     * A Boolean, so an unset value stays null and toUserDAO leaves the DAO's own default in place.
     */
    private Boolean active = null;

    private long created = 0;

    private long lastupdate = 0;

    /**
     * Set by a merge only when the DAO holds a value above 0.
     */
    private long lastlogin = 0;

    private long activeUntil = 0;

    private float version = 0;

    private HashMap<String, String> attributes = new HashMap<String, String>();

    /**
     * No annotation, so JAXB uses its default mapping for this HashMap.
     */
    private HashMap<String, String> tokens = new HashMap<String, String>();

    /**
     * Written as an ipAddresses wrapper holding one ipAddress element per entry.
     */
    @XmlElementWrapper(name = "ipAddresses")
    @XmlElement(name = "ipAddress")
    private List<String> ipAddresses = new ArrayList<String>();

    /**
     * Kept as its own object; every access goes through getUserSecurity.
     */
    private CcUser2UserSecurity userSecurity = new CcUser2UserSecurity();

    @XmlTransient
    private File file = null;

    /**
     * JAXB needs this no-argument constructor to unmarshal a user.
     */
    public CcUser2UserDefinition() {

    }

    /**
     * A full copy of the user, including password and tokens.
     */
    public CcUser2UserDefinition( CcUser2UserDAO user ) {

        this.id = user.getId();
        // Password and flag are set before the merge so the DAO's flag is taken over even when its
        // password is null; updateWithDAO alone would then only ever set the flag to true.
        getUserSecurity().setHashedPassword(user.getPassword());
        getUserSecurity().setPasswordDisabled(user.isPasswordDisabled());
        updateWithDAO(user);
    }

    public static CcUser2UserDefinition readFromFile( CcUser2FileSystem fs, CcUser2RealmId realmId )
            throws JAXBException, IOException {

        return fs.readUserFromFile(realmId);
    }

    public File writeToFile( CcUser2FileSystem fs, CcUser2RealmId realmId )
            throws JAXBException, IOException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException {

        return fs.writeUserToFile(realmId, this);
    }

    /**
     * Merges the values of the user into this definition. Values the user leaves unset (null name,
     * description, active flag, attributes, IP addresses, password; 0 as creation time, last logon
     * or version) keep their stored values. The tokens are taken over as they are.
     */
    public void updateWithDAO( CcUser2UserDAO user ) {

        if( user.getName() != null ) {
            this.name = user.getName();
        }
        if( user.getDescription() != null ) {
            this.description = user.getDescription();
        }
        if( user.isActive() != null ) {
            this.active = user.isActive();
        }
        // Example: stored created 1000 and DAO created 0 keep 1000, while a DAO lastupdate of 0
        // overwrites the stored lastupdate.
        if( user.getCreated() > 0 ) {
            this.created = user.getCreated();
        }
        this.lastupdate = user.getLastupdate();
        if( user.getLastlogin() > 0 ) {
            this.lastlogin = user.getLastlogin();
        }
        this.activeUntil = user.getActiveUntil();
        if( user.getVersion() > 0 ) {
            this.version = user.getVersion();
        }
        if( user.getAttributes() != null ) {
            this.attributes = new HashMap<String, String>(user.getAttributes());
        }
        if( user.getIpAddresses() != null ) {
            this.ipAddresses = user.getIpAddresses();
            Collections.sort(this.ipAddresses);
        }
        // Three cases: with a password, both password and flag are set; with no password and the
        // flag true, only the flag is set; with no password and the flag false, nothing changes,
        // so a stored true flag stays true.
        if( user.getPassword() != null ) {
            getUserSecurity().setHashedPassword(user.getPassword());
            getUserSecurity().setPasswordDisabled(user.isPasswordDisabled());
        } else if( user.isPasswordDisabled() ) {
            getUserSecurity().setPasswordDisabled(true);
        }
        if( user.getTokenMap() != null ) {
            // A null token map keeps the stored tokens; otherwise they are copied into a new
            // HashMap.
            this.tokens = new HashMap<String, String>(user.getTokenMap());
        }
    }

    public CcUser2UserDAO toUserDAO() throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {

        // Password, flag and tokens go to the constructor, and a null token map becomes an empty
        // one.
        CcUser2UserDAO user = new CcUser2UserDAO(id, getUserSecurity().getHashedPassword(),
                                                 getUserSecurity().isPasswordDisabled(),
                                                 (tokens == null) ? new HashMap<String, String>() : tokens);
        user.setName(name);
        user.setDescription(description);
        if( active != null ) {
            user.setActive(active);
        }
        user.setCreated(created);
        user.setLastupdate(lastupdate);
        user.setLastlogin(lastlogin);
        user.setVersion(version);
        user.setActiveUntil(activeUntil);
        user.setAttributes((attributes == null) ? new HashMap<String, String>() : attributes);
        user.setIpAddresses((ipAddresses == null) ? new ArrayList<String>() : ipAddresses);
        return user;
    }

    /**
     * Creates the security object on first use when the field is null, so callers never get null.
     */
    public CcUser2UserSecurity getUserSecurity() {

        if( userSecurity == null ) {
            userSecurity = new CcUser2UserSecurity();
        }
        return userSecurity;
    }

    /**
     * Sets the hashed password and drops a plain one.
     */
    public void setHashedPassword( String hashedPassword ) {

        getUserSecurity().setHashedPassword(hashedPassword);
    }

    public boolean isPasswordDisabled() {

        return getUserSecurity().isPasswordDisabled();
    }

    public void setPasswordDisabled( boolean passwordDisabled ) {

        getUserSecurity().setPasswordDisabled(passwordDisabled);
    }

    /**
     * Creates the map if it is null; an existing token with the same name is replaced by the new
     * value.
     */
    public void addToken( String tokenName, String tokenValue ) {

        if( tokens == null ) {
            tokens = new HashMap<String, String>();
        }
        tokens.put(tokenName, tokenValue);
    }

    /**
     * Assigns a new empty map instead of clearing the old one, so a map already handed to a DAO
     * keeps its entries.
     */
    public void removeAllTokens() {

        tokens = new HashMap<String, String>();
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
