/*
 * Describes the database schema as one constant per stored property: its property name, OrientDB
 * type, mandatory flag and how it is indexed. Each constant has either a single-property index
 * type, or one or more raw index statements, or no index at all. Constants do not record which
 * OrientDB class they belong to; the four arrays PHOTO_FIELDS, DIRECTORY_FIELDS, USERTAGS_FIELDS
 * and KEYWORDTREE_Fields supply that grouping. The same property name can recur across classes,
 * for example "lastUpdate", "thumb", "title", "rating" and "likes". The static
 * createLuceneFullTextIndex overloads all end in one method that builds Lucene index statements
 * carrying the analyser class names.
 */
package de.elbevia.picapport.db;

import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OType;

import de.elbevia.picapport.lucene.PicApportFulltextAnalyserIgnoreCase;
import de.elbevia.picapport.lucene.PicApportKeywordListAnalyser;
import de.elbevia.picapport.lucene.PicApportListAnalyser;
import de.elbevia.picapport.lucene.PicApportPreParsedFulltextAnalyser;
import de.elbevia.picapport.lucene.PicApportSearchTermAnalyser;
import de.elbevia.picapport.lucene.PicApportSearchTermAnalyserUnderscore;

public enum Field
{
    /**
     * The UNIQUE index allows at most one Photo record per file name.
     */
    PHOTO_FILE_NAME("fileName", OType.STRING, true, OClass.INDEX_TYPE.UNIQUE),
    PHOTO_LAST_UPDATE("lastUpdate", OType.DATETIME, true),
    PHOTO_THUMB("thumb", OType.BINARY, false),
    PHOTO_CREATION_DATE("creationDate", OType.DATETIME, true, OClass.INDEX_TYPE.NOTUNIQUE),
    PHOTO_CREATION_YEAR("creationYear", OType.INTEGER, true, OClass.INDEX_TYPE.NOTUNIQUE),
    /**
     * The four-argument helper derives the index name "idxtitle" and allows leading wildcards.
     */
    PHOTO_TITLE("title", OType.STRING, false,
        createLuceneFullTextIndex("Photo", "title", PicApportFulltextAnalyserIgnoreCase.class, PicApportFulltextAnalyserIgnoreCase.class)),
    //TODO: Like,  Like muss entfernt werden?
    PHOTO_RATING("rating", OType.INTEGER, true, OClass.INDEX_TYPE.NOTUNIQUE),

    PHOTO_KEYWORDS("keywords", OType.STRING, false),
    /**
     * The index name is given explicitly here, so the Lucene index on keywordSearch is called
     * "idxkeywords" rather than "idxkeywordSearch".
     */
    PHOTO_KEYWORDS_SEARCH("keywordSearch", OType.STRING, false, createLuceneFullTextIndex("Photo", "idxkeywords", "keywordSearch",
        PicApportKeywordListAnalyser.class, PicApportSearchTermAnalyserUnderscore.class, true)),
    PHOTO_PERSONS("persons", OType.STRING, false,
        createLuceneFullTextIndex("Photo", "persons", PicApportKeywordListAnalyser.class, PicApportSearchTermAnalyserUnderscore.class)),
    PHOTO_SOFTWARE("software", OType.STRING, false),
    PHOTO_MAKE("make", OType.STRING, false),
    PHOTO_MODEL("model", OType.STRING, false),
    PHOTO_EXPOSURE_TIME("exposureTime", OType.STRING, false),
    PHOTO_ISO_SPEED("isoSpeed", OType.STRING, false),
    PHOTO_FOCAL_LENGTH("focalLength", OType.STRING, false),
    PHOTO_APERTURE_VALUE("apertureValue", OType.STRING, false),

    /**
     * Carries two statements: a built-in FULLTEXT index split on spaces with indexRadix off, and a
     * separate Lucene index named idxLuceneTextSearch over the same property.
     */
    PHOTO_TEXT_SEARCH("textSearch", OType.STRING, false,
        "create index idxtextSearch on Photo (textSearch) FULLTEXT METADATA {"
            + "separatorChars: \" \", " + "indexRadix: false }",
        createLuceneFullTextIndex("Photo", "idxLuceneTextSearch", "textSearch", PicApportPreParsedFulltextAnalyser.class,
            PicApportSearchTermAnalyser.class, true)),

    PHOTO_WIDTH("width", OType.INTEGER, false),
    PHOTO_HEIGHT("height", OType.INTEGER, false),
    PHOTO_LENS("lens", OType.STRING, false),
    //TODO: doch Index?, doch Mandatory?
    PHOTO_FINGERPRINT("fingerprint", OType.STRING, false, OClass.INDEX_TYPE.NOTUNIQUE),
    PHOTO_DESCRIPTION("description", OType.STRING, false),

    //TODO: doch Index?
    PHOTO_IMPORTED_DATE("importDate", OType.DATETIME, true, OClass.INDEX_TYPE.NOTUNIQUE),
    PHOTO_SUBSTITUTE("substitute", OType.STRING, false),
    PHOTO_LIKES("likes", OType.INTEGER, true, OClass.INDEX_TYPE.NOTUNIQUE),

    PHOTO_LATITUDE("latitude", OType.DOUBLE, false),
    /**
     * The longitude constant holds the composite spatial index over both latitude and longitude,
     * with ignoreNullValues set to true.
     */
    PHOTO_LONGITUDE("longitude", OType.DOUBLE, false,
        "CREATE INDEX idxlocation ON Photo(latitude,longitude) SPATIAL ENGINE LUCENE METADATA {ignoreNullValues: true}"),
    PHOTO_ID("photoId", OType.STRING, false, OClass.INDEX_TYPE.NOTUNIQUE),
    PHOTO_PROJECTION_TYPE("projectionType", OType.STRING, false),

    /**
     * Like textSearch, this uses the built-in FULLTEXT engine with a space separator, but it has
     * no Lucene companion index.
     */
    PHOTO_FUZZY_SEARCH("fuzzySearch", OType.STRING, false,
        "create index idxfuzzySearch on Photo (fuzzySearch) FULLTEXT METADATA {"
            + "separatorChars: \" \", " + "indexRadix: false }"),
    PHOTO_METAFLAGS("metaflags", OType.INTEGER, false),
    PHOTO_THUMB_TITLE("thumbTitle", OType.STRING, false),
    PHOTO_THUMB_TITLE_COLOR("thumbTitleColor", OType.STRING, false),
    PHOTO_ADDON_KEYS("addonKeys", OType.STRING, false,
        createLuceneFullTextIndex("Photo", "addonKeys", PicApportListAnalyser.class, PicApportSearchTermAnalyser.class)),

    /**
     * UNIQUE: each absolute directory path can appear in only one Directory record.
     */
    DIRECTORY_NAME("directoryName", OType.STRING, true, OClass.INDEX_TYPE.UNIQUE),
    DIRECTORY_LAST_UPDATE("lastUpdate", OType.DATETIME, true),
    DIRECTORY_NUM_PHOTOS("numPhotos", OType.INTEGER, true),
    DIRECTORY_OLDEST_PHOTO("oldestPhoto", OType.DATETIME, true, OClass.INDEX_TYPE.NOTUNIQUE),
    DIRECTORY_NEWEST_PHOTO("newestPhoto", OType.DATETIME, true),
    DIRECTORY_TITLE("title", OType.STRING, false),
    DIRECTORY_THUMB("thumb", OType.BINARY, false),
    DIRECTORY_THUMB_FILE("thumbFile", OType.STRING, false),

    USERTAGS_LPHOTO("lPhoto", OType.STRING, true),
    /**
     * These statements define composite Usertags indexes. idxUtUserPhoto keeps one record per
     * (userId, lPhoto) pair, and idxUtRating indexes ratings per user.
     */
    USERTAGS_USERID("userId", OType.STRING, true, "CREATE INDEX idxUtUserPhoto ON Usertags (userId, lPhoto) UNIQUE"),
    USERTAGS_RATING("rating", OType.INTEGER, true, "CREATE INDEX idxUtRating ON Usertags (userId, rating) NOTUNIQUE"),
    /**
     * idxUtLike is UNIQUE over (userId, lPhoto, likes) and is attached to the BOOLEAN likes
     * property. This is separate from the INTEGER Photo property with the same name.
     */
    USERTAGS_LIKE("likes", OType.BOOLEAN, true, "CREATE INDEX idxUtLike ON Usertags (userId, lPhoto, likes) UNIQUE"),
    USERTAGS_TAGSUSER("tagsUser", OType.STRING, false,
        "create index idxtagsUser on Usertags (tagsUser) FULLTEXT METADATA {" + "indexRadix: false }"),
    USERTAGS_TAGS("tags", OType.STRING, false,
        "create index idxtags on Usertags (tags) FULLTEXT METADATA {" + "indexRadix: false }"),

    KEYWORDTREE_ELEMENT_IDPARENT("idParent", OType.INTEGER, true, OClass.INDEX_TYPE.NOTUNIQUE),
    /**
     * The UNIQUE (idParent, key) index allows a given key only once under a given parent.
     * KeywordTreeElement stores that key as the lower-cased name, so "Beach" and "beach" collide
     * under the same parent.
     */
    KEYWORDTREE_ELEMENT_KEY("key", OType.STRING, true, "CREATE INDEX idxParentKey ON KeywordTreeElement (idParent, key) UNIQUE"),
    KEYWORDTREE_ELEMENT_NAME("name", OType.STRING, true),
    KEYWORDTREE_ELEMENT_HASCHILDREN("hasChildren", OType.BOOLEAN, true),
    ;

    /**
     * Holds each PHOTO_ constant, though not in declaration order: keywords, persons and
     * keywordSearch are listed in a different sequence, for example. A new Photo constant belongs
     * to no class group until it is added here.
     */
    public final static Field[] PHOTO_FIELDS =
        {
          PHOTO_FILE_NAME, PHOTO_LAST_UPDATE, PHOTO_THUMB, PHOTO_CREATION_DATE, PHOTO_CREATION_YEAR, PHOTO_TITLE, PHOTO_RATING,
          PHOTO_KEYWORDS, PHOTO_PERSONS, PHOTO_KEYWORDS_SEARCH, PHOTO_SOFTWARE, PHOTO_MAKE, PHOTO_MODEL, PHOTO_EXPOSURE_TIME,
          PHOTO_ISO_SPEED, PHOTO_FOCAL_LENGTH, PHOTO_APERTURE_VALUE, PHOTO_WIDTH, PHOTO_HEIGHT, PHOTO_TEXT_SEARCH, PHOTO_LENS,
          PHOTO_FINGERPRINT, PHOTO_DESCRIPTION, PHOTO_IMPORTED_DATE, PHOTO_SUBSTITUTE, PHOTO_LIKES, PHOTO_LATITUDE, PHOTO_LONGITUDE,
          PHOTO_ID, PHOTO_PROJECTION_TYPE, PHOTO_FUZZY_SEARCH, PHOTO_METAFLAGS, PHOTO_THUMB_TITLE, PHOTO_THUMB_TITLE_COLOR,
          PHOTO_ADDON_KEYS};

    /**
     * The Directory group, matching the eight properties written by Directory.save.
     */
    public final static Field[] DIRECTORY_FIELDS =
        {
          DIRECTORY_NAME, DIRECTORY_LAST_UPDATE, DIRECTORY_NUM_PHOTOS, DIRECTORY_OLDEST_PHOTO, DIRECTORY_NEWEST_PHOTO, DIRECTORY_TITLE,
          DIRECTORY_THUMB, DIRECTORY_THUMB_FILE //
        };

    public final static Field[] USERTAGS_FIELDS =
        {
          USERTAGS_LPHOTO, USERTAGS_USERID, USERTAGS_RATING, USERTAGS_LIKE, USERTAGS_TAGSUSER, USERTAGS_TAGS //
        };

    /**
     * The KeywordTreeElement group; the four properties are the ones that KeywordTreeElement reads
     * and writes.
     */
    public final static Field[] KEYWORDTREE_Fields =
        {
          KEYWORDTREE_ELEMENT_IDPARENT, KEYWORDTREE_ELEMENT_KEY, KEYWORDTREE_ELEMENT_NAME, //
          KEYWORDTREE_ELEMENT_HASCHILDREN //
        };

    private final String name;
    private final OType oType;
    private final boolean mantadory;
    private final OClass.INDEX_TYPE indexType;
    private final String[] indexCreateStrings;

    // wenn zweiter Analyser nicht angegeben ist, dann wird der erste Analyser zugweisen
    public static final String createLuceneFullTextIndex(String table, String field, Class indexAnalyser)
    {
        // Ends in the four-argument form, so the index is named "idx" plus the field name and
        // leading wildcards are allowed.
        return createLuceneFullTextIndex(table, field, indexAnalyser, indexAnalyser);
    }

    public static final String createLuceneFullTextIndex(String table, String field, Class indexAnalyser, Class queryAnalyser)
    {
        // Derives the index name by prefixing "idx". For example, field "persons" gives
        // "idxpersons", and allowWildcard is always true on this path.
        return createLuceneFullTextIndex(table, "idx" + field, field, indexAnalyser, queryAnalyser, true);
    }

    public static final String createLuceneFullTextIndex(String table, String indexName, String field, Class analyser,
        boolean allowWildcard)
    {
        // Uses one analyser class for both indexing and querying; the index name is taken as
        // given.
        return createLuceneFullTextIndex(table, indexName, field, analyser, analyser, allowWildcard);
    }

    public static final String createLuceneFullTextIndex(String table, String indexName, String field, Class indexAnalyser,
        Class queryAnalyser, boolean allowWildcard)
    {
        // Arguments are concatenated as they are, without quoting. For example, ("Photo",
        // "idxpersons", "persons", A, B, true) yields: create index idxpersons on Photo(persons)
        // FULLTEXT ENGINE LUCENE METADATA { "allowLeadingWildcard": true, "index":
        // "<A.getName()>", "query": "<B.getName()>" }. Class.getName gives the binary class name.
        return "create index " + indexName + " on " + table + "(" + field + ") FULLTEXT ENGINE LUCENE METADATA { "
            + "\"allowLeadingWildcard\": " + allowWildcard + "," + " \"index\": \"" + indexAnalyser.getName()
            + "\", \"query\": \"" + queryAnalyser.getName() + "\" }";
    }

    private Field(String name, OType oType, boolean mantadory)
    {
        // The cast is needed: a bare null would match both the INDEX_TYPE constructor and the
        // String... constructor, and the call would not compile as ambiguous.
        this(name, oType, mantadory, (OClass.INDEX_TYPE)null);
    }

    private Field(String name, OType oType, boolean mantadory, OClass.INDEX_TYPE indexType)
    {
        this.name = name;
        this.oType = oType;
        this.mantadory = mantadory;
        this.indexType = indexType;
        // The two index constructors are mutually exclusive: this one leaves indexCreateStrings
        // null, and the varargs one leaves indexType null.
        this.indexCreateStrings = null;
    }

    private Field(String name, OType oType, boolean mantadory, String... indexCreateStrings)
    {
        this.name = name;
        this.oType = oType;
        this.mantadory = mantadory;
        this.indexType = null;
        // Every varargs use in the constant list passes at least one statement, so this array is
        // non-null and non-empty whenever this constructor is used.
        this.indexCreateStrings = indexCreateStrings;
    }

    public String getName()
    {
        return name;
    }

    public OType getType()
    {
        return oType;
    }

    public boolean isMantadory()
    {
        return mantadory;
    }

    /**
     * Null when the property has no single-property index, including every constant defined
     * through raw index statements.
     */
    public OClass.INDEX_TYPE getIndexType()
    {
        return indexType;
    }

    public String[] getIndexCreateStrings()
    {
        // Returns the stored array itself without copying. It is null for constants built by the
        // first two constructors.
        return this.indexCreateStrings;
    }

}
