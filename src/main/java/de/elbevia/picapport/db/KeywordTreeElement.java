/*
 * Represents one node of a keyword tree stored as KeywordTreeElement documents, where each node
 * links to its parent by an integer id. A node comes either from a stored ODocument, which
 * supplies its fields and a record id, or from a parent id and a name. In the second case the name
 * is normalized and its lower-cased form becomes the key. insert writes a valid node through
 * DbWrapper, takes the new record id and sets the parent's hasChildren flag if it was unset.
 * toJson renders a node and, on request, its whole subtree; top-level nodes get a translated label
 * from the resource bundle.
 */
package de.elbevia.picapport.db;

import com.orientechnologies.orient.core.record.impl.ODocument;

import java.util.ResourceBundle;

import net.brarara.util.GenLog;

import org.json.JSONArray;
import org.json.JSONObject;

public final class KeywordTreeElement
{
    /**
     * toJson looks up labels for top-level nodes here under the key "TreeLabel" plus the node's
     * key.
     */
    private final static transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

    public static final String CLASSNAME_KEYWORDTREE = KeywordTreeElement.class.getSimpleName();

    /**
     * toJson marks nodes with this parent value as top-level, and insert skips the parent update
     * for them.
     */
    public static final int NO_PARENT = -1;

    /**
     * These negative values belong to the synthetic MyTags branch. getMytagRootJson uses
     * MYTAGS_PARENT as its id, and MYTAGS_LEAF is the only id the three-argument constructor
     * accepts.
     */
    public static final int MYTAGS_PARENT = -100;
    public static final int MYTAGS_LEAF = -101;

    private Integer id = null;
    private int idParent;
    private String name;
    private String key;
    private boolean hasChildren;
    private boolean isValid = false;

    /**
     * Mirrors the shape toJson gives a top-level node, but uses the fixed name "MyTags", the
     * operator "#" and no children entry.
     */
    public static JSONObject getMytagRootJson()
    {
        return new JSONObject().put("id", MYTAGS_PARENT)
            .put("idParent", KeywordTreeElement.NO_PARENT)
            .put("name", "MyTags")
            .put("hasChildren", true)
            .put("isRoot", true)
            .put("operator", "#");
    }

    /**
     * Takes name and key as stored without normalizing them, and is always valid. idParent and
     * hasChildren are unboxed into primitives, so the document must carry both values or a
     * NullPointerException follows.
     */
    public KeywordTreeElement(ODocument document)
    {
        this.idParent = document.field(Field.KEYWORDTREE_ELEMENT_IDPARENT.getName());
        this.key = document.field(Field.KEYWORDTREE_ELEMENT_KEY.getName());
        this.name = document.field(Field.KEYWORDTREE_ELEMENT_NAME.getName());
        this.hasChildren = document.field(Field.KEYWORDTREE_ELEMENT_HASCHILDREN.getName());

        this.isValid = true;
        this.id = DbWrapper.parseRecordId(document.getIdentity().toString(), 0);
    }

    /**
     * The two-argument constructor runs first, so the name is normalized and may be invalid before
     * the id check rejects anything except MYTAGS_LEAF.
     */
    public KeywordTreeElement(int idParent, int id, String name)
    {
        this(idParent, name);
        if (id != MYTAGS_LEAF)
        {
            throw new RuntimeException("Invalid ID. Only MYTAGS_LEAF is allowed");
        }
        this.id = id;
    }

    /**
     * id stays null until insert. If normalization fails, key stays null as well, and isValid is
     * false.
     */
    public KeywordTreeElement(int idParent, String name)
    {
        if (null == name)
        {
            throw new NullPointerException("name");
        }

        this.idParent = idParent;
        this.name = name;
        this.hasChildren = false;
        this.isValid = normalize();
    }

    /**
     * Strips whitespace, '|', '/' and '\' from both ends but keeps them inside the name. For
     * example, " /Beach\ " gives start 2 and end 6, so the name becomes "Beach" with key "beach".
     * A name made only of such characters, such as "//", ends with start 2 and end -1. It is then
     * reported invalid, and the name is left unchanged.
     */
    private final boolean normalize()
    {
        boolean isValid = false;

        char[] nameArray = this.name.toCharArray();

        int start = 0;
        int end = nameArray.length - 1;

        // start advances only while the character is skipped; the break leaves it at the first
        // character to keep.
        for (int i = 0; i < nameArray.length; i++, start++)
        { //Anfang kontrollieren
            char tmp = nameArray[i];
            if (!(Character.isWhitespace(tmp) || tmp == '|' || tmp == '/' || tmp == '\\'))
            {
                break;
            }
        }

        for (int i = nameArray.length - 1; i >= 0; i--, end--)
        { //Ende kontrollieren
            char tmp = nameArray[i];
            if (!(Character.isWhitespace(tmp) || tmp == '|' || tmp == '/' || tmp == '\\'))
            {
                break;
            }
        }

        // Fails for an empty name (start 0, end -1) and for names made only of separators.
        if (end >= start)
        {
            this.name = this.name.substring(start, end + 1);
            this.key = this.name.toLowerCase();
            isValid = true;
        }

        return isValid;
    }

    public final boolean isValid()
    {
        return this.isValid;
    }

    /**
     * @return id des eingefügten Eintrags
     */
    public final int insert(DbWrapper wrapper)
    {
        // Only valid elements may be stored; an invalid one throws instead of writing a record
        // with a null key.
        if (this.isValid)
        {
            ODocument doc = new ODocument(CLASSNAME_KEYWORDTREE);
            doc.field(Field.KEYWORDTREE_ELEMENT_IDPARENT.getName(), this.idParent);
            doc.field(Field.KEYWORDTREE_ELEMENT_KEY.getName(), this.key);
            doc.field(Field.KEYWORDTREE_ELEMENT_NAME.getName(), this.name);
            doc.field(Field.KEYWORDTREE_ELEMENT_HASCHILDREN.getName(), this.hasChildren);

            wrapper.updateKeywordTreeDocument(doc);

            // The id is parsed from the document's identity after the write, and the same value is
            // returned.
            this.id = DbWrapper.parseRecordId(doc.getIdentity().toString(), 0);

            if (GenLog.isTracelevel(4))
            {
                GenLog.dumpDebugMessage("KeywordTreeElement.insert:" + this);
            }

            // Top-level nodes have no parent record to update.
            if (this.idParent != KeywordTreeElement.NO_PARENT)
            {
                //.. und Parent-Doc aktualisieren, wenn notwendig...
                ODocument parentDoc = wrapper.getKeyWordTreeDocument(this.idParent);

                // The parent is written only when its flag is still false, so later inserts under
                // the same parent do not rewrite it.
                if (!(Boolean)parentDoc.field(Field.KEYWORDTREE_ELEMENT_HASCHILDREN.getName()))
                {
                    parentDoc.field(Field.KEYWORDTREE_ELEMENT_HASCHILDREN.getName(), true);
                    wrapper.updateKeywordTreeDocument(parentDoc);
                }
            }
            return id;
        }
        else
        {
            throw new RuntimeException("KeywordTreeElement: " + this.name + " is nor valid");
        }
    }

    /**
     * Any negative parent counts as a root here, including MYTAGS_PARENT and MYTAGS_LEAF; toJson,
     * by contrast, only checks for NO_PARENT.
     */
    public final boolean isRoot()
    {
        return (this.idParent < 0);
    }

    @Override
    public final String toString()
    {
        return "KeywordTreeElement: " + this.name + "<" + key + "> id=" + this.id + " parent=" + this.idParent + " hasCildren="
            + this.hasChildren;
    }

    /**
     * Writes only idParent and name, unlike toJson, which adds id, hasChildren, root data and
     * children.
     */
    public final void toJSON(JSONObject jo)
    {
        jo.put("idParent", this.idParent);
        jo.put("name", this.name);
    }

    public final String getName()
    {
        return name;
    }

    public final int getId()
    {
        // id is unboxed, so this throws NullPointerException on an element built from a name that
        // has not been inserted yet.
        return id;
    }

    public final String getKey()
    {
        return key;
    }

    public final int getIdParent()
    {
        return idParent;
    }

    public final boolean hasChildren()
    {
        return hasChildren;
    }

    /**
     * Fetches the direct children by this node's id. Each child is rendered by toJson, which
     * recurses further when asked.
     */
    public final JSONArray getAllChildsAsJsonArray(DbWrapper dbly, boolean bOrientDBAccess)
    {
        JSONArray result = new JSONArray();

        for (KeywordTreeElement kte : dbly.getkeyWordTreeElements(this.getId()))
        {
            result.put(kte.toJson(dbly, bOrientDBAccess));
        }
        return result;
    }

    public final JSONObject toJson(DbWrapper dbly, boolean bOrientDBAccess)
    {
        JSONObject kte = new JSONObject();
        kte.put("id", this.getId())
            .put("idParent", this.getIdParent())
            .put("name", this.getName())
            .put("hasChildren", this.hasChildren());

        // For a top-level node, the stored name moves to "operator" and "name" becomes the
        // translated label. For example, key "persons" looks up "TreeLabelpersons";
        // ResourceBundle.getString throws MissingResourceException if that entry is absent.
        if (this.idParent == NO_PARENT)
        {
            kte.put("isRoot", true);
            kte.put("operator", this.getName()); //Überschreiben name durch Uebersetzung ...
            kte.put("name", res.getString("TreeLabel" + this.getKey()));
        }

        // Children are loaded only when bOrientDBAccess is true and the node reports children.
        // Each level then issues one more lookup, so the whole subtree is walked.
        if (bOrientDBAccess && this.hasChildren())
        {
            JSONArray jaChilds = this.getAllChildsAsJsonArray(dbly, bOrientDBAccess);
            kte.put("children", jaChilds);
        }
        return kte;
    }
}
