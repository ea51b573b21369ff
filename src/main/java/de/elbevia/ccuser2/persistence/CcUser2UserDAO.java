/*
 * Holds a user's password, password-disabled flag, last login time, per-role access tokens and an
 * optional set of allowed IP addresses on top of the shared DAO base. A user is built from a name
 * with a password and token map, copied from another user, or read from JSON. The IP set stays
 * null until it is set, added to or read from JSON, and its getter then returns a copy. The token
 * map getter returns the live map, while single tokens change only through the protected setters.
 */
package de.elbevia.ccuser2.persistence;

import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.persistence.dao.CcUser2DAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * This class represents the user CcUser2 DAO
 */
public class CcUser2UserDAO extends CcUser2DAO {


    /**
     * Is password disabled
     */
    private boolean isPasswordDisabled = false;
    /**
     * Last login
     */
    private long lastlogin = 0;
    /**
     * the user's password
     */
    private String password = null;
    /**
     * the user's access tokens <Role, Token>
     */
    private Map<String,String> tokenMap = new HashMap<>();
    /**
     * set of IP addresses (IPV4/IPV6, CIDR)
     */
    private Set<String> ipAddresses = null;


    /**
     * Creates a user with password and access tokens
     */
    public CcUser2UserDAO(String name, String password, boolean pwDisabled, HashMap<String,String> tokenMap)
     throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
                    super(name);
                    this.password=password;
                    // The entries are copied into this user's own map, so later changes to the
                    // caller's map do not reach it.
                    this.tokenMap.putAll(tokenMap);
                    this.isPasswordDisabled=pwDisabled;
    }


    /**
     * Copy constructor
     */
    public CcUser2UserDAO(CcUser2UserDAO userDAO)
     throws CcUser2IllegalArgumentException,  CcUser2InvalidIdException {

        // The IP set and token map are rebuilt as new collections, so the copy and the source do
        // not share them; the password string itself is shared.
        super(userDAO);

        //Only add valid data!
        Map<String, String> attributes = userDAO.getAttributes();
        if (attributes!=null) {
            setAttributes(attributes);
        }

        List<String> ipAddresses = userDAO.getIpAddresses();
        if (ipAddresses!=null) {
            setIpAddresses(ipAddresses);
        }

        this.password=userDAO.getPassword();
        this.isPasswordDisabled=userDAO.isPasswordDisabled();

        Map<String, String> tokenMap = userDAO.getTokenMap();
        if (tokenMap!=null) {
            setTokenMap(tokenMap);
        }

    }


    /**
     * Builds a DAO from JSON
     */
    public CcUser2UserDAO(JSONObject userJSON) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        super(userJSON);

        // getLong accepts a JSON number or a numeric string; without the key, lastlogin stays 0.
        // Password and tokens are not read here, so the password stays null and the token map
        // stays empty.
        if (userJSON.has("lastlogin")) {
            lastlogin = userJSON.getLong("lastlogin");
        }
        if (userJSON.has("attributes")) {
            attributes = new HashMap<>();
            JSONObject attributesJSON = userJSON.getJSONObject("attributes");
            for (Iterator iter = attributesJSON.keys(); iter.hasNext(); ) {
                String key = (String) iter.next();
                // Any non-null value passes this check, so every key is kept with its value turned
                // into text: 42 becomes "42" and a nested object becomes its JSON text.
                if (attributesJSON.get(key) instanceof Object) {
                    attributes.put(key, attributesJSON.get(key).toString());
                }
            }
        }
        // Without this key ipAddresses stays null, which getIpAddresses reports as null rather
        // than as an empty list.
        if (userJSON.has("ipaddresses")) {
            ipAddresses = new HashSet<>();
            JSONArray ipAddressesJSONArray = userJSON.getJSONArray("ipaddresses");
            for (int i = 0; i < ipAddressesJSONArray.length(); i++) {
                ipAddresses.add(ipAddressesJSONArray.getString(i));
            }
        }


    }

    /**
     * Returns the name used in the file system
     */
    public String getFileSystemName () {
        return super.getRealmId().getKey();
    }


    public long getLastlogin() {
        return lastlogin;
    }

    public void setLastlogin(long lastlogin) {
        this.lastlogin = lastlogin;
    }

    public String getPassword() {
        return password;
    }

    public boolean isPasswordDisabled() {
        return isPasswordDisabled;
    }

    public void setPasswordDisabled(boolean isPasswordDisabled) {
        this.isPasswordDisabled = isPasswordDisabled;
    }

    public String getToken() {
        // The default token is the one stored under the empty role name, that is, the one set with
        // setToken(token, "").
        return getAccessToken("");
    }

    /**
     * @param role The role
     * @return The access token mapped to the role, or null
     */
    public String getAccessToken(String role) {
        return tokenMap.get(role);
    }

    public Map<String,String> getTokenMap() {
        // Returns the live map, not a copy, so changes made by the caller alter this user's
        // tokens.
        return tokenMap;
    }

    protected void setToken(String token, String role) {
        tokenMap.put(role, token);
    }

    protected void removeToken(String role) {
        tokenMap.remove(role);
    }

    private void  setTokenMap(Map<String, String> tokenMap) {
        this.tokenMap=new HashMap<>(tokenMap);
    }





    /**
     * @return Get the List of IP addresses (IPV4/IPV6, CIDR);
     * null if no list is set
     */
    public List <String> getIpAddresses() {
        return (this.ipAddresses==null ? null : new ArrayList<>(ipAddresses));
    }

    /**
     * @param ipAddresses The new list of IP addresses
     */
    public void setIpAddresses(List<String> ipAddresses) {
        this.ipAddresses=new HashSet<>(ipAddresses);
    }


    public boolean addIpAddress(String ipAddress) {
        boolean gotAdded=false;
        // The set is created on first use so a user without IP addresses can still receive one;
        // adding a duplicate address returns false.
        if (ipAddresses==null) {
            ipAddresses=new HashSet<>();
        }
        try {
            gotAdded=ipAddresses.add(ipAddress);
        } catch (Exception e) {
                //ignore
        }
        return gotAdded;
    }

    public boolean removeIpAddress(String ipAddress) {
        boolean gotRemoved=false;
        try {
            // If no IP set was ever created, the resulting NullPointerException is caught here and
            // the method returns false.
            gotRemoved=ipAddresses.remove(ipAddress);
        } catch (Exception e) {
                //ignore
        }
        return gotRemoved;
    }


}
