/*
 * Holds one user-management record keyed by a realm id, with name, description, active flag,
 * timestamps, version, and string maps of attributes and tokens. A record is built from an id
 * string resolved through CcUser2RealmIdMap, from a JSON object, or as a copy of another record.
 * The JSON path, the copy path and setActiveUntil all run checkIfActive, which forces the flag to
 * false once a nonzero activeUntil has passed. Attributes are read either raw or as typed values
 * with a fallback default.
 */
package de.elbevia.ccuser2.persistence.dao;

import de.elbevia.ccuser2.CcUser2RealmId;
import de.elbevia.ccuser2.CcUser2RealmIdMap;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class CcUser2DAO {

    private CcUser2RealmId realmId = null;
    /**
     * Boxed so that it stays null when no flag was given, e.g. JSON without an "active" key;
     * isActive returns that null unchanged.
     */
    private Boolean isActive = null;
    private String description = null;
    private String name = null;
    private long created = 0;
    private long lastupdate = 0;
    /**
     * 0 means no expiry (see checkIfActive); any other value is compared with
     * System.currentTimeMillis and so is taken as epoch milliseconds.
     */
    private long activeUntil = 0;
    private float version = 0.0000f;

    /**
     * Both maps stay null until the matching setter runs. getAttribute and setAttribute need
     * attributes to be set, while the getOptional readers and removeAttribute fall back when it is
     * null.
     */
    protected Map<String, String> attributes = null;
    protected Map<String, String> tokens = null;

    @SuppressWarnings("unused")
    protected CcUser2DAO() {};



    protected CcUser2DAO(String id) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        this.realmId = CcUser2RealmIdMap.getRealmId(id);
    }

    /**
     * Copies the scalar fields and then applies checkIfActive, so copying a record whose
     * activeUntil has passed yields an inactive copy.
     */
    protected CcUser2DAO(CcUser2DAO copy) {
        this.realmId = copy.getRealmId();
        this.name = copy.getName();
        this.description = copy.getDescription();
        this.isActive = copy.isActive();
        this.created = copy.getCreated();
        this.lastupdate = copy.getLastupdate();
        this.version = copy.getVersion();
        this.activeUntil = copy.getActiveUntil();
        checkIfActive();
    }

    protected CcUser2DAO(JSONObject jsonObject) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {

        // "id" is required: org.json's getString throws JSONException when it is missing, before
        // any other key is read. The remaining keys are optional and keep their defaults when
        // absent.
        this(jsonObject.getString("id"));
        if (jsonObject.has("name")) {
            name = jsonObject.getString("name");
        }
        if (jsonObject.has("description")) {
            description = jsonObject.getString("description");
        }
        if (jsonObject.has("active")) {
            isActive = jsonObject.getBoolean("active");
        }
        if (jsonObject.has("active-until")) {
            activeUntil = jsonObject.getLong("active-until");
        }
        if (jsonObject.has("created")) {
            created = jsonObject.getLong("created");
        }
        if (jsonObject.has("lastupdate")) {
            lastupdate = jsonObject.getLong("lastupdate");
        }
        // Example: id plus "active":true and "active-until":1000 gives isActive false, because
        // 1000 ms is nonzero and lies in the past.
        checkIfActive();
    }

    private void checkIfActive() {
        // Only ever clears the flag: a past nonzero activeUntil forces false, while a future or
        // zero activeUntil leaves the current value, even null, untouched.
        boolean timedOut = activeUntil < System.currentTimeMillis() && activeUntil != 0;
        if (timedOut) {
            isActive = false;
        }
    }

    public CcUser2RealmId getRealmId() {
        return realmId;
    }

    public String getId() {
        return realmId.getId();
    }

    public String getKey() {
        return realmId.getKey();
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getLastupdate() {
        return lastupdate;
    }

    public void setLastupdate(long lastupdate) {
        this.lastupdate = lastupdate;
    }

    public long getActiveUntil() {
        return activeUntil;
    }

    public void setActiveUntil(long activeUntil) {
        this.activeUntil = activeUntil;
        // Re-checks expiry at once; moving activeUntil into the future does not turn the flag back
        // on, only setActive does.
        checkIfActive();
    }

    public float getVersion() {
        return version;
    }

    public void setVersion(float version) {
        this.version = version;
    }

    public void setTokens(Map<String, String> tokens) {
        this.tokens = new HashMap<>(tokens);
    }

    public Map<String, String> getTokens() {
        if (tokens == null) {
            return null;
        }
        return new HashMap<>(tokens);
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = new HashMap<>(attributes);
    }

    public Map<String, String> getAttributes() {
        if (attributes == null) {
            return null;
        }
        return new HashMap<>(attributes);
    }

    public String getAttribute(String key) {
        return attributes.get(key);
    }

    /**
     * Any exception, including the NullPointerException from an unset attributes map, is swallowed
     * and the default returned; a present value wins even if it is empty.
     */
    public String getOptionalStringAttribute(final String key, final String defaultValue) {
        String value = defaultValue;
        try {
            final String found = attributes.get(key);
            if (null != found) {
                value = found;
            }
        }
        catch (Exception e) {
            // exception was catched, default value is taken
        }
        return value;
    }

    public int getOptionalIntAttribute(final String key, final int defaultValue) {
        int value = defaultValue;
        try {
            final String found = attributes.get(key);
            if (null != found) {
                // Example: "42" yields 42, while "4x" or "99999999999" throws
                // NumberFormatException, which the catch turns into defaultValue.
                value = Integer.parseInt(found);
            }
        }
        catch (Exception e) {
            // exception was catched, default value is taken
        }
        return value;
    }

    public long getOptionalLongAttribute(final String key, final long defaultValue) {
        long value = defaultValue;
        try {
            final String found = attributes.get(key);
            if (null != found) {
                value = Long.parseLong(found);
            }
        }
        catch (Exception e) {
            // exception was catched, default value is taken
        }
        return value;
    }

    public boolean getOptionalBooleanAttribute(final String key, final boolean defaultValue) {
        boolean value = defaultValue;
        try {
            final String found = attributes.get(key);
            if (null != found) {
                // parseBoolean never throws: any value other than "true" in any case gives false,
                // so "yes" returns false even with defaultValue true. The default applies only to
                // a missing key or an unset map.
                value = Boolean.parseBoolean(found);
            }
        }
        catch (Exception e) {
            // exception was catched, default value is taken
        }
        return value;
    }

    /**
     * Requires setAttributes to have run first. The int, long and boolean overloads store the
     * toString form, which the matching getOptional readers parse back.
     */
    public void setAttribute(final String key, String value) {
        attributes.put(key, value);
    }

    public void setAttribute(final String key, int value) {
        setAttribute(key, Integer.toString(value));
    }

    public void setAttribute(final String key, long value) {
        setAttribute(key, Long.toString(value));
    }

    public void setAttribute(final String key, boolean value) {
        setAttribute(key, Boolean.toString(value));
    }

    public boolean removeAttribute(final String key) {
        boolean removed = false;
        try {
            // True only when the key had a non-null value; an unset map lands in the catch and
            // reports false.
            if (attributes.remove(key) != null) {
                removed = true;
            }
        }
        catch (Exception e) {
            // exception was catched, remove = false is taken
        }
        return removed;
    }

}
