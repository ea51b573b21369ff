/*
 * Holds an identifier, an optional parent identifier, a name and an optional description, and
 * looks up translated text for them in a flat map keyed by language code, parent, id and field.
 * The constructors reject a null id or name, so every instance can build a lookup key and always
 * writes an id and a name to JSON. addToJSON goes through getNlsValueForField, which falls back to
 * the untranslated name and description when the map has no entry.
 */
package de.elbevia.picapport.groovy;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Identifier {

    private final String id;
    private final String idParent;
    private final String name;
    private final String desc;


    /**
     * The map must not be null; its "name" and "desc" entries are cast to String, and a missing
     * name ends in the NullPointerException thrown by the other constructor.
     */
    public Identifier(String id, String idParent, Map params) {
        this(id, idParent, (String)params.get("name"), (String)params.get("desc"));
    }

    public Identifier(String id, String idParent, String name, String desc) {
        super();

        if (id == null) {
            throw new NullPointerException("id");
        }
        if (name == null) {
            throw new NullPointerException("name");
        }

        this.id = id;
        this.idParent = idParent;
        this.name = name;
        this.desc = desc;
    }// -------------------------------------------------------------------------

    public String getId() {
        return id;
    }// -------------------------------------------------------------------------

    public String getIdParent() {
        return idParent;
    }// -------------------------------------------------------------------------

    public String getName() {
        return name;
    }// -------------------------------------------------------------------------

    public String getDesc() {
        return desc;
    }// -------------------------------------------------------------------------

    public List getNlsArrayForField(String field, List defaultvalue
            , String langCode, Map nlsMap) {

        if (null != nlsMap) {
            // Key example: langCode "de", idParent "tab", id "p1" and field "items" give
            // "de.tab.p1.items"; with a null idParent the key is "de.p1.items". The stored value
            // is cast to List, so entries read here must be lists.
            Object nlsvalue = nlsMap.get(langCode + (null != idParent ? "."+idParent : "") + "." + id + "." + field);
            if (null != nlsvalue) {
                return (List) nlsvalue;
            }
        }
        return defaultvalue;
    }// -------------------------------------------------------------------------

    public String getNlsValueForField(String field, String defaultvalue
            , String langCode, Map nlsMap) {

        if (null != nlsMap) {
            // The key is built the same way as in getNlsArrayForField; any non-null entry is
            // turned into text with toString, and a null map or a missing key returns the default.
            Object nlsvalue = nlsMap.get(langCode + (null != idParent ? "."+idParent : "") + "." + id + "." + field);
            if (null != nlsvalue) {
                return nlsvalue.toString();
            }
        }
        return defaultvalue;
    }// -------------------------------------------------------------------------

    public JSONObject addToJSON(final JSONObject jsonObject
            , String langCode, Map nlsMap) {

        jsonObject
            .put("id", id)
            .put("name", getNlsValueForField("name",name, langCode, nlsMap));
        if (null != desc) {
            jsonObject.put("desc", getNlsValueForField("desc",desc, langCode, nlsMap));
        }
        return jsonObject;
    }  // -------------------------------------------------------------------------

}
