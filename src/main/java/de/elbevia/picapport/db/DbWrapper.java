/*
 * Wraps one OrientDB ODatabaseSession and carries out PicApport's database work: inserting and
 * refreshing Photo and Directory records, a token-based search language, per-user Usertags
 * (ratings and tags) with JSON-lines import and export, background reorganisation, the HTML
 * directory timeline and the hierarchical keyword tree. A search runs executeQuery → tokenizeQuery
 * → loadBitSet. loadBitSet turns each token into an index subquery whose hits are Photo cluster
 * positions in a BitSet, folds them into the running QueryResult with the pending AND/OR/NOT
 * operator, and then applies role and session filters before QueryResult.loadPhotos fetches the
 * records. Every database call goes through getDbSession, which first binds the session to the
 * calling thread. The static currentQueryCount lets the reorganisation loop slow down while
 * searches run, and the instance fields id and photoDoc are overwritten as scratch values by the
 * export and delete loops.
 */
package de.elbevia.picapport.db;

import com.adobe.internal.xmp.XMPException;
import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.intent.OIntentMassiveInsert;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OSchema;
import com.orientechnologies.orient.core.record.ORecord;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.orientechnologies.orient.core.sql.executor.OResultSet;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;

import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.PicApportCmdQueue;
import de.elbevia.picapport.PicApportDirectoryFilter;
import de.elbevia.picapport.PicApportFotoList;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportStatus;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.TagList;
import de.elbevia.picapport.cache.PicApportFilePhotoCache;
import de.elbevia.picapport.directoryservices.DirectoryStatistic;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;
import de.elbevia.picapport.fuzzysearch.FuzzySearchManager;
import de.elbevia.picapport.geo.NearSelector;
import de.elbevia.picapport.geo.WithinRectSelector;
import de.elbevia.picapport.groovy.AddonIndexQueryParameter;
import de.elbevia.picapport.groovy.GroovyManager;
import de.elbevia.picapport.server.servlet.PicApportFolderServlet;
import de.elbevia.picapport.server.servlet.PicApportResourceServlet;
import de.elbevia.picapport.userservices.MarkedPhotos;
import de.elbevia.picapport.userservices.UserManager;
import de.elbevia.picapport.userservices.UserSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import net.brarara.util.FileUtil;
import net.brarara.util.GenDate;
import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;
import net.brarara.util.XMLUtil;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class provides all database functions for PicApport.
 */
public class DbWrapper implements AutoCloseable {

  /** Resourcen */
  private static final transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");
  /**
   * Not thread-safe like any SimpleDateFormat, so removePhoto formats with it only inside
   * synchronized(logDateFormat) to build the timestamp of the REMOV@ log line.
   */
  private static final SimpleDateFormat logDateFormat = new SimpleDateFormat("HH:mm:ss.SSS yyyy-MM-dd");
  /**
   * Eight-digit year-month-day stamp used in the marker that removePhoto appends to renamed files;
   * callers must synchronize on this shared instance, as removePhoto does.
   */
  public static final SimpleDateFormat EXTDATEFORMAT = new SimpleDateFormat("yyyyMMdd");

  /**
   * Number of executeQuery calls in progress across all wrappers. It is incremented and
   * decremented in a try/finally, and dynamicSleep reads it to decide whether the reorganisation
   * loop should pause.
   */
  private static final AtomicInteger currentQueryCount = new AtomicInteger(0);
  /**
   *
   * Database access.
   *
   */
  private ODatabaseSession databaseSession;

  /**
   * Countdown of updates until the next reopen point, started from the configured value;
   * testForReopenAfterUpdate decrements it and forceReopen restores it.
   */
  private int maxUpdatesBeforeReopen = PicApportProperties.getInstance().getMaxUpdatesBeforeReopen();

  /**
   * Photo Record-id
   */
  private int id = 0;

  /**
   * PhotoDocument
   */
  private ODocument photoDoc = null;

  /**
   * Layzy loaded PhotoDocument
   */
  private ODocument photoDocument;

  /* Nur die Namen der kompletten Pfadnamen werden mit | veraendert */
  private final String[] LUCENE_NORMALIZE_TREE_IN = new String[] { "/", "\\" };
  /**
   * Paired with LUCENE_NORMALIZE_TREE_IN, entry for entry, so both path separators in a
   * hierarchical keyword such as "animals/dog" or "animals\dog" become "animals|dog" before the
   * keyword is used as an index query value.
   */
  private final String[] LUCENE_NORMALIZE_TREE_OUT = new String[] { "|", "|" };

  /**
   * Characters with special meaning in Lucene query syntax. getBitSetFulltextLucene replaces each
   * with the entry at the same position in LUCENE_NORMALIZE_OUT, so both arrays must keep the same
   * length and order.
   */
  private final String[] LUCENE_NORMALIZE_IN = new String[] { "+", "-", "&&", "||", "!", "(", ")", "{", "}", "[", "]", "^", "\"", "~", "/", ":", "\\" };
  /**
   * Each replacement is the input prefixed with a backslash, for example "(" becomes "\(", so a
   * search word is matched literally instead of being parsed as a Lucene operator.
   */
  private final String[] LUCENE_NORMALIZE_OUT = new String[] { "\\+", "\\-", "\\&&", "\\||", "\\!", "\\(", "\\)", "\\{", "\\}", "\\[", "\\]",
      "\\^", "\\\"", "\\~", "\\/", "\\:", "\\\\" };

  /* Saetze fuer die Normalisierung von Verzeichnisnamen */
  private static char[][] DIRNAME_FROM = new char[][] { { '-' }, { '_' } };
  /**
   * Used by createTimeline when a directory has no stored title: '-' and '_' in the last path
   * segment become spaces, so "summer_trip-north" is shown as "summer trip north".
   */
  private static char[][] DIRNAME_TO = new char[][] { { ' ' }, { ' ' } };

  // Alternative Datumsmuster zum jeweiligen Standardmuster.
  protected static Map<String, String> alternateDatePatterns = new HashMap();
  static {
    // Maps the locale's four-digit short date pattern to a second pattern tried by parseDate. This
    // entry accepts unpadded input such as "1.2.yyyy" when the padded pattern "dd.MM.yyyy" fails.
    alternateDatePatterns.put("dd.MM.yyyy", "d.M.yyyy");
    alternateDatePatterns.put("dd/MM/yyyy", "d/M/yyyy");
    alternateDatePatterns.put("yyyy-MM-dd", "yyyy-M-d");

    // The US short pattern goes the other way, from the unpadded form to the zero-padded form, so
    // both spellings are accepted.
    alternateDatePatterns.put("M/d/yyyy", "MM/dd/yyyy");
    alternateDatePatterns.put("yyyy/MM/dd", "yyyy/M/d");
    // Reverse of the "yyyy-MM-dd" entry above, so whichever of the two patterns the locale yields,
    // the other one is tried as the fallback.
    alternateDatePatterns.put("yyyy-M-d", "yyyy-MM-dd");
  }

  /**
   * Parser for the default locale's short date with a four-digit year. It stays null if the static
   * initialiser fails, and parseDate then simply falls through to its next attempt.
   */
  private static DateTimeFormatter dtfYYYY = null;
  /**
   * Lenient companion to dtfYYYY, taken from alternateDatePatterns. It is null when the locale
   * pattern has no entry there.
   */
  private static DateTimeFormatter dtfAlternate = null;
  
  static {
    // Runs once per class load with the JVM default locale. For a US locale the SHORT pattern
    // "M/d/yy" becomes "M/d/yyyy", and its alternate "MM/dd/yyyy" becomes dtfAlternate.
    try {
      String sPattern = getDateYYYYpattern(Locale.getDefault());
      if(null != sPattern) {
        dtfYYYY = DateTimeFormatter.ofPattern(sPattern);
        dtfAlternate = getAlternateDatePattern(sPattern);
      }
    } catch (Exception e) {
      // A failure here is only logged, so date tokens are then recognised by parseDate only in ISO
      // form.
      GenLog.dumpExceptionError("Problem with YYYY date parser", e);
    }
  } // static

  /**
   * Regulaerer Ausdruck der Jahreszahlen von-bis.
   */
  private static final Pattern YEAR_FROM_TO = Pattern.compile("\\d\\d\\d\\d-\\d\\d\\d\\d");

  /**
   * Regulaerer Ausdruck der Jahreszahlen mit < oder >.
   */
  private static final Pattern YEAR_GREATER_LESS = Pattern.compile("[<>][=]?\\d\\d\\d\\d");

  /**
   * Regulaerer Ausdruck der Jahreszahlen mit = (ohne < oder >.).
   */
  private static final Pattern YEAR_EQUALS = Pattern.compile("\\d\\d\\d\\d");

  /**
   * Regulaerer Ausdruck fuer Likes&#62;=. Moegliche Formen sind: ++ ++1 usw. bis ++999999999
   */
  private static final Pattern LIKES_GREATER_EQUAL = Pattern.compile("\\+\\+[\\d]{0,9}");

  /**
   * Regulaerer Ausdruck fuer Likes&#60;. Moegliche Formen sind: -- --1 usw. bis --999999999
   */
  private static final Pattern LIKES_LESS = Pattern.compile("--[\\d]{0,9}");

  /**
   * Relative date token: '<' or '>' followed by 1 to 5 digits and 'd' (days) or 'm' (months), for
   * example ">30d" or "<6m". loadBitSet only checks it for tokens 3 to 7 characters long.
   */
  private static final Pattern DAY_MONTH_COMPARE = Pattern.compile("[<>][0-9]{1,5}[dm]");
  /**
   * Absolute timestamp comparison in the lower-cased form "<yyyy-mm-ddthh:mm:ss", optionally with
   * '=' after the comparison sign; loadBitSet checks it for tokens of length 20 or 21.
   */
  private static final Pattern TIMESTAMP_COMPARE = Pattern.compile("[<>]=?[0-9]{4}-[0-1][0-9]-[0-3][0-9][Tt][0-2][0-9]:[0-5][0-9]:[0-5][0-9]");

  /**
   * Regulaerer Ausdruck fuer occurrences&#62;nnnnn. Moegliche Formen sind: occurrences>1 usw. bis occurrences>99999
   */
  private static final Pattern OCCURANCES_COMPARE = Pattern.compile("occurrences>[0-9]{1,5}");

  /**
   * Both "limit 1" lookups return at most one record, and callers treat an empty result as "not in
   * the database".
   */
  private static final String SELECT_DIRECTORY = "select from Directory where directoryName = ? limit 1";
  private static final String SELECT_PHOTO = "select from Photo where fileName = ? limit 1";
  private static final String SELECT_PHOTO_BY_FINGERPRINT = "select from Photo where fingerprint = ? limit 1";
  /**
   * Counts photos whose thumbnail is still missing; reorgPhotos fills these in.
   */
  private static final String SELECT_PHOTO_NO_THUMB = "select count(*) from Photo where thumb is null";

  /**
   * Lists every index of the database with its metadata; dumpStatistic iterates over these rows.
   */
  private static final String SELECT_INDEX_META_DATA = "select expand(indexes) from metadata:indexmanager";
  /**
   * Queries on "index:" return index entries (key plus record link) instead of Photo records,
   * which is faster. getDocId then extracts the Photo cluster position from each entry.
   */
  private static final String SELECT_INDEX_FULL_TEXT = "select from index:idxtextSearch where key = ?";
  /**
   * The Lucene variants return Photo records themselves; their identities are parsed in
   * getBitSetFulltextLucene.
   */
  private static final String SELECT_INDEX_FULL_TEXT_LUCENE = "select from Photo where SEARCH_INDEX(\"idxLuceneTextSearch\", ?) = true";

  private static final String SELECT_INDEX_FUZZY_TEXT = "select from index:idxfuzzySearch where key = ?";
  private static final String SELECT_INDEX_TAGS = "select from Photo where SEARCH_INDEX(\"idxkeywords\", ?) = true";
  private static final String SELECT_INDEX_TAGS_COUNT = "select count(*) from Photo where SEARCH_INDEX(\"idxkeywords\", ?) = true";
  private static final String SELECT_INDEX_TITLE = "select from Photo where SEARCH_INDEX(\"idxtitle\", ?) = true";
  private static final String SELECT_INDEX_PERSON = "select from Photo where SEARCH_INDEX(\"idxpersons\", ?) = true";

  private static final String SELECT_INDEX_PERSON_COUNT = "select count(*) from Photo where SEARCH_INDEX(\"idxpersons\", ?) = true";
  private static final String SELECT_INDEX_ADDONKEYS = "select from Photo where SEARCH_INDEX(\"idxaddonKeys\", ?) = true";

  private static final String SELECT_INDEX_ALL = "select from index:idxfileName";
  private static final String SELECT_INDEX_FILE_NAME = "select from index:idxfileName where key = ?";
  private static final String SELECT_INDEX_RATING_GREATER = "select from index:idxrating where key >= ?";
  private static final String SELECT_INDEX_RATING_EQUALS = "select from index:idxrating where key = ?";
  /**
   * Prefix search on file names. getBitSetDirectory binds the directory plus separator as lower
   * bound and the same string plus Character.MAX_VALUE as upper bound.
   */
  private static final String SELECT_INDEX_FILE_STARTSWITH = "select from index:idxfileName where key BETWEEN ? AND ?";
  private static final String SELECT_INDEX_YEAR_GREATER = "select from index:idxcreationYear where key > ?";
  private static final String SELECT_INDEX_YEAR_GREATER_EQUALS = "select from index:idxcreationYear where key >= ?";
  private static final String SELECT_INDEX_YEAR_LESS = "select from index:idxcreationYear where key < ?";
  private static final String SELECT_INDEX_YEAR_LESS_EQUALS = "select from index:idxcreationYear where key <= ?";
  private static final String SELECT_INDEX_YEAR_EQUALS = "select from index:idxcreationYear where key = ?";
  private static final String SELECT_INDEX_YEAR_BETWEEN = "select from index:idxcreationYear where key BETWEEN ? AND ?";
  /**
   * Import-date comparisons, bound by loadBitSet with a "yyyy-mm-dd hh:mm:ss" string.
   */
  private static final String SELECT_INDEX_IMPORTED_SINCE = "select from index:idximportDate where key >= ?";
  private static final String SELECT_INDEX_IMPORTED_BEFORE = "select from index:idximportDate where key < ?";
  private static final String SELECT_INDEX_LIKES_GREATER_EQUAL = "select from index:idxlikes where key >= ?";
  private static final String SELECT_INDEX_LIKES_LESS = "select from index:idxlikes where key < ?";

  /**
   * The geo condition is appended to these statements as text, not bound as a parameter.
   * loadBitSet builds it from NearSelector or WithinRectSelector values.
   */
  private static final String SELECT_INDEX_NEAR_LOCATION = "select from Photo where [latitude,longitude,$spatial] NEAR ";
  private static final String SELECT_INDEX_WITHIN_LOCATION = "select from Photo where [latitude,longitude] WITHIN ";

  /**
   * Maps a photo id string to its Photo record. A non-empty result means the id is already taken,
   * which insertPhoto and doesPhotoIdExist rely on.
   */
  private static final String SELECT_INDEX_PHOTOS_BY_PHOTO_ID = "select from index:idxphotoId where key = ?";
  /**
   * Index key is the string "userId#tag", built in executeUserTagQuery, so one lookup returns the
   * tags of a single user.
   */
  private static final String SELECT_USERTAGS_BY_USER = "select from index:idxtagsUser where key = ?";
  private static final String SELECT_USERTAGS_BY_ALLUSER = "select from index:idxtags where key = ?";

  /**
   * lPhoto holds the Photo record id as text in the form "#cluster:position", which
   * createRecIdStringPhoto produces.
   */
  protected static final String SELECT_USERTAGS_NUM_LIKES = "select count(*) from Usertags where lPhoto = ? and rating > 0";

  protected static final String SELECT_USERTAGS_FOR_PHOTO = "select from Usertags where lPhoto = ?";

  /**
   * Open-ended statement: deleteUserTags appends the record id, then the closing quote and a
   * semicolon.
   */
  protected static final String DELETE_USERTAGS_FOR_PHOTO = "delete from Usertags where lPhoto = '";

  /**
   * Composite-key lookups on Usertags. The IS_LIKED_BY_USER form fixes the second key part to 1,
   * the rating value that updateLike stores for a like.
   */
  protected static final String SELECT_USERTAGS_IS_TAGGED_BY = "select from index:idxUtUserPhoto where key = [?, ?]";
  protected static final String SELECT_USERTAGS_IS_LIKED_BY = "select from index:idxUtLike where key = [?, ?, ?]";
  protected static final String SELECT_USERTAGS_IS_LIKED_BY_USER = "select from index:idxUtRating where key = [?, 1]";
  protected static final String SELECT_USERTAGS_ALL_TAGS_OF_USER = "select distinct(tags) as tags from Usertags where userId = ?";

  /**
   * Single-element key on the composite user/photo index, returning every Usertags entry of one
   * user. Export and delete loops use it.
   */
  private static final String SELECT_USERTAGSREORDS_BY_USER = "select from index:idxUtUserPhoto where key = [?]";

  private static final String SELECT_INDEX_CREATED_SINCE = "select from index:idxcreationDate where key >= ?";
  private static final String SELECT_INDEX_CREATED_AFTER = "select from index:idxcreationDate where key > ?";
  private static final String SELECT_INDEX_CREATED_BEFORE = "select from index:idxcreationDate where key < ?";
  private static final String SELECT_INDEX_CREATED_BEFOREEQUALS = "select from index:idxcreationDate where key <= ?";
  private static final String SELECT_INDEX_CREATED = "select from index:idxcreationDate where key BETWEEN ? AND ?";

  /**
   * Groups the fingerprint index by key and keeps the fingerprints that occur more than the bound
   * count. executeOccurancesQuery then resolves each fingerprint to its photos.
   */
  private static final String SELECT_INDEX_OCCURANCES_COUNT = "select key from (select key, count(key) as cnt from index:idxfingerprint group by key) where cnt > ?";
  private static final String SELECT_INDEX_OCCURANCES_FINGERPRINT = "select from index:idxfingerprint where key = ?";

  // Liefert eine nach Datum abfallenden Zeitleiste der Ordner zurueck.
  private static final String SELECT_TIMELINE = "select * from Directory where numPhotos > 0 order by oldestPhoto desc";

  /**
   * The parent id is concatenated as a number; -1 selects the root elements.
   */
  private static final String SELECT_KEYWORDTREE_COUNT_CHILDS = "select count(*) from KeywordTreeElement where idParent = ";
  private static final String SELECT_KEYWORDTREE_CHILDS = "select * from KeywordTreeElement where idParent = ? order by name asc";
  /**
   * Unique lookup of one child by parent id and key. With parent -1 it finds a tree root such as
   * "keywords" or "persons".
   */
  private static final String SELECT_KEYWORDTREE_ELEMENT = "select * from KeywordTreeElement where idParent = ? and key = ?";

  /**
   * Query tokens that start with these prefixes are options and match no photos. Matching is done
   * on the lower-cased token.
   */
  private static final String OPTION_SORT = "sort:";
  private static final String OPTION_LIMIT = "limitresult:";

  /**
   * Default Constructor.
   */
  protected DbWrapper(ODatabaseSession dbSession) {
    // The wrapper owns this session from now on: close() closes it and clears the field, and every
    // other method reaches it through getDbSession.
    this.databaseSession = dbSession;
  }

  /**
   * Closes the session if the wrapper is garbage-collected without close(); close() does nothing
   * on a second call.
   */
  @Override
  protected void finalize() throws Throwable {
    close();
    super.finalize();
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.AutoCloseable#close()
   */
  @Override
  public void close() {
    // The field is nulled before the session is closed, so a repeated close() returns at once. Any
    // other method called after close() fails inside getDbSession.
    if (databaseSession != null) {
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpDebugMessage("DbWrapper.closed");
      }
      ODatabaseSession session = getDbSession();
      databaseSession = null;
      // OrientDB sessions are bound to a thread, so the session is made current on the closing
      // thread before close() is called.
      session.activateOnCurrentThread();
      session.close();
    }
  }

  /**
   * getDbSession ist innerhalb der Klasse DbWrapper die Zugriffsmethode auf die Datenbank. Sie stellt sicher, dass jeder Thread nur
   * dann auf die ODatabaseSession zugreifen kann, wenn er die Session vorher activiert hat.
   *
   * @return
   */
  private ODatabaseSession getDbSession() {
    // Called at the start of almost every method, so a wrapper can be used from whichever thread
    // currently holds it. Before that call another thread's session may be current.
    databaseSession.activateOnCurrentThread();
    return databaseSession;
  }

  /**
   * Diese Methode ueberprueft, ob die Datenbank nach PicApportProperties.getMaxUpdatesBeforeReopen() Aenderungen wieder geoeffnet
   * werden muss.
   *
   */
  public void testForReopenAfterUpdate() {
    // Post-decrement: with a configured value N, calls 1 to N only count down, and call N+1 sees
    // 0, goes to -1 and triggers forceReopen. With N = 3 that is the fourth call.
    if (maxUpdatesBeforeReopen-- < 1) {
      forceReopen();
    }
  }

  /**
   * forceReopen setzt maxUpdatesBeforeReopen auf den Default-Wert zurueck.
   *
   */
  public void forceReopen() {
    // Restores the countdown to the configured value, which is read again here so that later
    // configuration changes take effect.
    maxUpdatesBeforeReopen = PicApportProperties.getInstance().getMaxUpdatesBeforeReopen();
  }

  public long getPhotoCount() {
    ODatabaseSession dbSession = getDbSession();
    // Counts via the schema class so the call fails if the Photo class is missing from the schema
    // instead of counting an unknown name.
    return dbSession.countClass(dbSession.getMetadata().getSchema().getClass(Photo.CLASSNAME_PHOTO).getName());
  }

  /**
   * getDirectoryThumb liefert das Vorschaubild fuer ein Verzeichnis zurueck. Wenn kein Bild zu finden ist, so wird NULL zurueckgegeben.
   * 
   * @param sDirectory Verzeichnis
   * @return Das Vorschaubild oder NULL.
   */
  public byte[] getDirectoryThumb(String sDirectory) {
    // Looks up the Directory record by its absolute name. It returns null both when the directory
    // is unknown and when it has no thumbnail stored.
    byte[] bImage = null;
    ODocument dirDoc = null;
    List<ODocument> res = getDbSession().command(new OSQLSynchQuery(SELECT_DIRECTORY)).execute(sDirectory);
    if (!res.isEmpty()) {
      dirDoc = res.get(0);
      bImage = dirDoc.field(Field.DIRECTORY_THUMB.getName());
    }

    return bImage;
  }

  public long getDirectoryCount() {
    ODatabaseSession dbSession = getDbSession();
    return dbSession.countClass(dbSession.getMetadata().getSchema().getClass(Directory.CLASSNAME_DIRECTORY).getName());
  }

  public long getUsertagsCount() {
    ODatabaseSession dbSession = getDbSession();
    return dbSession.countClass(dbSession.getMetadata().getSchema().getClass(Usertags.CLASSNAME_USERTAGS).getName());
  }

  public long getIndexCount(String name) {
    ODatabaseSession dbSession = getDbSession();
    // The index name is concatenated into the statement; the query is expected to return exactly
    // one row whose "size" is a Long.
    String sql = "select count(*) as size from index:" + name;
    List<ODocument> result = dbSession.query(new OSQLSynchQuery(sql));
    ODocument first = result.get(0);
    return (Long) first.field("size");
  }

  /**
   * dumpStatistic erstellt eine Statistik ueber die Inhalte der Datenbasis in das GenLog.
   */
  public void dumpStatistic() {
    // Logs counts, the "picapport" dictionary metadata, clusters, class cluster ids and per-index
    // entry counts. It requires the "picapport" dictionary record to exist.
    ODatabaseSession dbSession = getDbSession();

    GenLog.dumpFormattedMessage("DB-Info Num-Directorys: " + getDirectoryCount());
    GenLog.dumpFormattedMessage("DB-Info Num-Photos: " + getPhotoCount());
    GenLog.dumpFormattedMessage("DB-Info Num-Usertags: " + getUsertagsCount());
    GenLog.dumpFormattedMessage("DB-Info Num-Indexes: " + dbSession.countClusterElements("index"));

    GenLog.dumpFormattedMessage("DB-Info Num-NoThumbs: " + getNoThumbCount());

    OSchema schema = dbSession.getMetadata().getSchema();

    // fieldNames and fieldValues come from the same record, so index i of one array belongs to
    // index i of the other.
    String[] msn = ((ODocument) ((ORecord) dbSession.getDictionary().get("picapport")).getRecord())
        .fieldNames();
    Object[] msv = ((ODocument) ((ORecord) dbSession.getDictionary().get("picapport")).getRecord())
        .fieldValues();
    for (int i = 0; i < msn.length; i++) {
      GenLog.dumpFormattedMessage("DB-Info Meta: " + msn[i] + "=" + msv[i]);
    }

    for (String s : dbSession.getClusterNames()) {
      GenLog.dumpFormattedMessage("DB-Info Cluster: " + s + " id=" + dbSession.getClusterIdByName(s));
    }
    OClass foto = schema.getClass(Photo.CLASSNAME_PHOTO);
    GenLog.dumpFormattedMessage("DB-Info Class: " + Photo.CLASSNAME_PHOTO + " ids=" + Arrays.toString(foto.getClusterIds()));

    OClass dir = schema.getClass(Directory.CLASSNAME_DIRECTORY);
    GenLog.dumpFormattedMessage("DB-Info Class: " + Directory.CLASSNAME_DIRECTORY + " ids=" + Arrays.toString(dir.getClusterIds()));

    OSQLSynchQuery syn = new OSQLSynchQuery(SELECT_INDEX_META_DATA);
    List<ODocument> cnt = dbSession.query(syn);
    for (ODocument oDocument : cnt) {
      // Runs one extra count query per index.
      GenLog.dumpFormattedMessage("DB-Info Index: " + oDocument.field("name") + " entrys="
          + getIndexCount(oDocument.field("name").toString()));
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpFormattedMessage("         Meta: " + oDocument.toString());
      }
    }

    GenLog.dumpFormattedMessage("DB-Info OK");
  }

  public void setMassiveInserts() {
    // Declares OrientDB's massive-insert intent on this session, which tunes it for bulk inserts
    // such as an initial crawl.
    getDbSession().declareIntent(new OIntentMassiveInsert());
  }

  /**
   * Returns true when the photo is unknown or when the stored last-update time (milliseconds)
   * differs from the file's last-modified time. Any difference counts, in either direction.
   * Directories are rejected.
   */
  public boolean photoMustBeUpdated(PhotoInFileSystem f) throws Exception {
    ODatabaseSession dbSession = getDbSession();

    if (f.getOriginalFile().isDirectory()) {
      throw new IllegalArgumentException("File must not be a directory");
    }

    OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(SELECT_PHOTO);
    List<ODocument> res = dbSession.command(query).execute(f.getPathNameForDB());

    if (!res.isEmpty()) {
      // This must not be null for an existing record, because getTime() is called on it.
      Date dbLastUpdate = res.get(0).field(Field.PHOTO_LAST_UPDATE.getName());

      return dbLastUpdate.getTime() != f.getLastModified();
    } else {
      return true;
    }
  }

  public void updatePhoto(PhotoInFileSystem f) throws Exception {
    // Overloads forward with no forced cache creation and no directory statistic.
    updatePhoto(f, false);
  }

  public void updatePhoto(PhotoInFileSystem f, boolean forcePhotoCacheCreation) throws Exception {
    updatePhoto(f, forcePhotoCacheCreation, null);
  }

  /**
   * Inserts the photo if its path is unknown. Otherwise it overwrites the existing document from
   * the file and then brings the keyword and person trees in line with the change.
   */
  public void updatePhoto(PhotoInFileSystem f, boolean forcePhotoCacheCreation, DirectoryStatistic dirStat) throws Exception {
    String oldKeywords = null;
    String oldPersons = null;
    ODatabaseSession dbSession = getDbSession();
    Photo p;
    // The file cache is built here only when the caller forces it and the cache mode is 2.
    if (forcePhotoCacheCreation 
        && (PicApportProperties.getInstance().getFotoJpgUseCache() == 2)) {
      // Wenn Foto-Cache immer angelegt werden soll.
      PicApportFilePhotoCache.getInstance().createCache(f);
    }

    OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(SELECT_PHOTO);
    List<ODocument> res = dbSession.command(query).execute(f.getPathNameForDB());

    if (res.isEmpty()) {
      p = insertPhoto(f);
    } else {
      PicApportStatus.getInstance().updateUpdateFotos();
      ODocument doc = res.get(0);

      p = new Photo(f);
      // Old keywords and persons must be read before saveToDocument overwrites the document, since
      // they are needed to work out which tree elements lost their last photo.
      oldKeywords = (String) doc.field(Field.PHOTO_KEYWORDS_SEARCH.getName());
      oldPersons = (String) doc.field(Field.PHOTO_PERSONS.getName());
      p.saveToDocument(dbSession, doc, false);
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpDebugMessage("DbWrapper.updatePhoto: " + f.getPathNameForDB());
      }
      // Haengt das Bild an einem Baum?
      updateKeywordTree("keywords", p.getKeywordSearch());
      updateKeywordTree("persons", p.getPersons());
      reorgKeywordTreeAfterUpdate("keywords", oldKeywords, p.getKeywordSearch());
      reorgKeywordTreeAfterUpdate("persons", oldPersons, p.getPersons());

    }
    // The statistic is fed with the photo in both branches, inserted or updated.
    if (null != dirStat) {
      dirStat.update(p);
    }
  }

  /**
   * Ueberprueft, ob eine Timeline-Update notwendig ist.
   * 
   * @param forPhotoDoc
   */
  public void checkForTimelineUpdate(ODocument forPhotoDoc) {
    // Passing no creation date selects the "photo left the directory" branch, which decrements the
    // directory's photo count.
    checkForTimelineUpdate(null, forPhotoDoc);
  }

  /**
   * Finds the directory from the photo's file name without its last segment and recomputes its
   * dates and title when needed. All errors, including missing date fields, are only logged.
   */
  public void checkForTimelineUpdate(Date creationDate, ODocument forPhotoDoc) {
    if (null != forPhotoDoc) {
      ODatabaseSession dbSession = getDbSession();
      try {
        OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(SELECT_DIRECTORY);
        List<ODocument> res = dbSession.command(query).execute(FilenameUtils.getFullPathNoEndSeparator((String) forPhotoDoc
            .field(Field.PHOTO_FILE_NAME.getName())));
        if (!res.isEmpty()) {
          ODocument directory = res.get(0);
          if (null != creationDate) {
            Date photoCreationDate = (Date) forPhotoDoc.field(Field.PHOTO_CREATION_DATE.getName());
            Date dirOldestPhoto = (Date) directory.field(Field.DIRECTORY_OLDEST_PHOTO.getName());
            Date dirNewestPhoto = (Date) directory.field(Field.DIRECTORY_NEWEST_PHOTO.getName());

            // Sind die Grenzen verletzt?
            if (creationDate.equals(dirOldestPhoto)
                || creationDate.equals(dirNewestPhoto)
                || photoCreationDate.before(dirOldestPhoto)
                || photoCreationDate.after(dirNewestPhoto)) {

              updateDirectoryDatesAndTitle(directory);
            }
          } else {
            /* Verzeichnis aktualisieren, z.B. wenn das aelteste Photo geloescht wurde. */
            Integer i = (Integer) directory.field(Field.DIRECTORY_NUM_PHOTOS.getName());
            // The stored count never drops below 0, and a missing count is left as it is.
            if (null != i && i > 0) {
              directory.field(Field.DIRECTORY_NUM_PHOTOS.getName(), i - 1);
            }
            updateDirectoryDatesAndTitle(directory);
          }
        }
      } catch (Exception e) {
        GenLog.dumpException(e);
      }
    }
  }

  /**
   * Feeds every photo that sits directly in the directory (not in subdirectories) to a fresh
   * DirectoryStatistic, writes the statistic into the document and saves it.
   */
  private void updateDirectoryDatesAndTitle(ODocument directory) {
    String dirFullName = directory.field(Field.DIRECTORY_NAME.getName());
    DirectoryStatistic stat = new DirectoryStatistic(dirFullName);
    // bCollect is true, but the returned BitSet is not used; only the statistic side effect
    // matters here.
    getBitSetDirectory(SELECT_INDEX_FILE_STARTSWITH, true, 0, false, stat, dirFullName);
    stat.updateToDocument(directory);
    directory.save();
  }

  /**
   * Inserts a new Photo record. If the file already carries a photo id that is in the database, a
   * new unique id is created and the other photo's user tags are copied to it; otherwise an id is
   * created only when configured.
   */
  public Photo insertPhoto(PhotoInFileSystem f) {
    if (GenLog.isTracelevel(4)) {
      GenLog.dumpDebugMessage("DbWrapper.insertPhoto: " + f.getPathNameForDB());
    }
    PicApportStatus.getInstance().updateInsertFotos();
    Photo p = new Photo(f);
    /* suche etwaige schon vorhandene PhotoID und gib sie weiter, sonst mach eine neu */
    String oldPhotoId = null;
    String newPhotoId = null;
    if (null != p.getPhotoID()) {
      oldPhotoId = p.getPhotoID();
      // Returns null, not an empty list, when the id is unknown.
      List<ODocument> photos = getPhotosFromIdIndex(oldPhotoId);
      if (null != photos) {
        try {
          // If creating the id fails, the error is logged and newPhotoId stays null, so the photo
          // is stored without an id and no tags are copied.
          newPhotoId = f.createUniquePhotoID();
          if (GenLog.isTracelevel(4)) {
            GenLog.dumpDebugMessage("DbWrapper.insertPhoto: "
                + "photoId:"
                + oldPhotoId
                + " already exists for "
                + f.getPathNameForDB());
          }
        } catch (Exception e) {
          GenLog.dumpException(e);
        }
        p.setPhotoID(newPhotoId);
      }
    }
    else {
      // Without a stored id, a fresh one is created only when robot_always_create_id is on; a
      // failure then stores a null id.
      if (PicApportProperties.getInstance().getRobotAlwaysCreateId()) {
        // Neue erzeugen
        String s = null;
        try {
          s = f.createUniquePhotoID();
          if (GenLog.isTracelevel(4)) {
            GenLog.dumpDebugMessage("DbWrapper.insertPhoto: "
                + "photoId "
                + s
                + " created for "
                + f.getPathNameForDB());
          }
        } catch (Exception e) {
          GenLog.dumpException(e);
        }
        p.setPhotoID(s);
      }
    }
    p.insert(getDbSession());
    // Tags can only be copied after p.insert, because cloneUserTags finds the new record through
    // the photo id index.
    if (null != oldPhotoId && null != newPhotoId) {
      try {
        cloneUserTags(oldPhotoId, newPhotoId);
      } catch (Exception e) {
        GenLog.dumpException(e);
      }
    }

    // Haengt das Bild an einem Baum?
    updateKeywordTree("keywords", p.getKeywordSearch());
    updateKeywordTree("persons", p.getPersons());

    return p;
  }

  public void deleteUserTags(String photoRecId) {
    try {
      // photoRecId is expected in the form "#cluster:position", the form stored in
      // Usertags.lPhoto. Errors are logged and never thrown.
      String cmd = DELETE_USERTAGS_FOR_PHOTO + photoRecId + "';";
      Object result = getDbSession().command(new OCommandSQL(cmd)).execute();
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpDebugMessage("DbWrapper.deleteUserTags: " + cmd + " records deleted:" + result);
      }
    } catch (Exception e) {
      GenLog.dumpException(e);
    }
  }

  /**
   * deleteUserTags mit gleichzeitiger Sicherung der UserTags des User in die Backupfile.
   * 
   * @param sUserId
   */
  public void deleteUserTagsForUserWithExport(String sUserId) {
    // The backup file is written before deletion, so it still holds every tag of the user when the
    // records are gone.
    File f = Usertags.getUtBackupFile(sUserId, true);
    exportUserTagToFile(f, sUserId);
    deleteAlluserTagsForUser(sUserId);
  }

  public final void exportAllUsertagsForPhoto(int lPhotoId) {
    ODatabaseSession dbSession = getDbSession();
    // Marks each user who has a Usertags row on the photo for export; one call per row.
    List<ODocument> res = dbSession.query(new OSQLSynchQuery<ODocument>(SELECT_USERTAGS_FOR_PHOTO), createRecIdStringPhoto(lPhotoId));
    for (ODocument doc : res) {
      String val = doc.field(Field.USERTAGS_USERID.getName()).toString();
      UserManager.getInstance().exportUserTags(val);
    }

  }

  /**
   * Collects the user ids of every Usertags row on the photo, whether the row holds a like, tags
   * or both. The TreeSet makes them distinct and sorted.
   */
  public String[] getAllUsersThatLikeThePhoto(int lPhotoId) {
    TreeSet<String> users = new TreeSet<String>();
    ODatabaseSession dbSession = getDbSession();
    List<ODocument> res = dbSession.query(new OSQLSynchQuery<ODocument>(SELECT_USERTAGS_FOR_PHOTO), createRecIdStringPhoto(lPhotoId));
    for (ODocument doc : res) {
      users.add(doc.field(Field.USERTAGS_USERID.getName()).toString());
    }
    return users.toArray(new String[users.size()]);
  }

  /**
   * Both photo ids must already be in the photo id index; otherwise result is null and the call
   * fails with an exception, which insertPhoto catches and logs.
   */
  private void cloneUserTags(String sPhotoRecId, String sNewPhotoRecId) {
    List<ODocument> result = getPhotosFromIdIndex(sPhotoRecId);

    String sourceRec = null;
    String newRec = null;
    // parseRecId keeps the "#cluster:position" part of the index entry's string, the form stored
    // in Usertags.lPhoto.
    sourceRec = parseRecId(result.get(0).getRecord().toString(), 1);
    result = getPhotosFromIdIndex(sNewPhotoRecId);
    newRec = parseRecId(result.get(0).getRecord().toString(), 1);

    ODatabaseSession dbSession = getDbSession();
    result = dbSession.query(new OSQLSynchQuery<ODocument>(SELECT_USERTAGS_FOR_PHOTO), sourceRec);
    UserManager um = UserManager.getInstance();
    for (ODocument oDocument : result) {
      // The copy gets its identity reset so that save() creates a new record instead of
      // overwriting the source row; it is then pointed at the new photo.
      ODocument clone = oDocument.copy();
      clone.getIdentity().reset();
      clone.field(Field.USERTAGS_LPHOTO.getName(), newRec);
      clone.save();
      // Each affected user is marked for export so their tag file gains the new photo.
      um.exportUserTags(clone.field(Field.USERTAGS_USERID.getName()).toString());
    }
    // Recounts likes for the target photo after all copies are saved.
    Usertags.updateLikes(dbSession, newRec);
    if (GenLog.isTracelevel(4)) {
      GenLog.dumpDebugMessage("DbWrapper.cloneUserTags: From " + sPhotoRecId + "(" + sourceRec + ")" + " " + result.size()
          + " records to " + sNewPhotoRecId + "(" + newRec + ")");
    }

  }

  /**
   * Reads the stored photo id; if there is none, creates one from the file and saves the document
   * first. Later calls therefore return the same id.
   */
  public String getOrCreatePhotoId(ODocument photo) throws IOException, XMPException {
    String photoId = photo.field(Field.PHOTO_ID.getName());
    if (null == photoId) {
      Photo p = getPhoto(photo);
      PhotoInFileSystem pf = p.getPhotoInFileSystem();
      photoId = pf.createUniquePhotoID();
      photo.field(Field.PHOTO_ID.getName(), photoId);
      photo.save();
    }
    return photoId;
  }

  /**
   * getPhoto liefert zu einer Datei das Photo (nur die Datenbankdaten) zurueck.
   * 
   * @param f das Abzuliefernde Foto
   * @return Photo oder NULL, wenn das Foto nicht vorhanden ist.
   * @throws Exception Datei wurde nicht gefunden.
   */
  public Photo getPhoto(File f) throws Exception {
    // Returns the stored photo or, if the path is unknown and the file exists, inserts it first.
    // It returns null only for an unknown path with no file.
    Photo p = null;
    ODocument doc = getPhotoDocumentByFileName(PicApportUtil.getAbsolutePath(f));
    if (doc != null) {
      p = new Photo(doc);
    } else {
      if (f.exists())
        p = insertPhoto(new PhotoInFileSystem(f));
    }
    return p;
  }

  /**
   * Check the database for the given fingerprint.
   * 
   * <p>Returns true if the database contains one or more photos with equal fingerprint.
   * 
   * @param fingerprint The fingerprint to seach for.
   * @return true if the database contains one or more photos with given fingerprint.
   * @throws Exception on errors
   */
  public boolean doesFingerprintExist(String fingerprint) throws Exception {
    // Answers from the first matching record ("limit 1"), so the result only tells whether at
    // least one exists.
    if (fingerprint == null) {
      throw new NullPointerException("fingerprint");
    }
    OSQLSynchQuery<ODocument> q = new OSQLSynchQuery<ODocument>(SELECT_PHOTO_BY_FINGERPRINT);
    return ((List<?>) getDbSession().command(q).execute(fingerprint)).size() > 0;
  }

  public Photo getPhoto(ODocument doc) {
    return new Photo(doc);
  }

  /**
   * Find the first Photo with the given fileName.
   * 
   * @param fileName The name of wanted the photo file
   * @return The first ODocument where {@link Field#PHOTO_FILE_NAME} matches the parameter or null if nothing found.
   */
  public final ODocument getPhotoDocumentByFileName(String fileName) {
    // Returns the first Photo record with exactly this stored path, or null.
    ODocument doc = null;
    OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(SELECT_PHOTO);
    List<ODocument> res = getDbSession().command(query).execute(fileName);
    if (res.size() > 0) {
      doc = res.get(0);
    }
    return doc;
  }

  /**
   * Liefert den Index-Record eines Dateinamens. Der Index Record bekommt man bei der Abfrage schneller als das Record selbst.
   * 
   * @param pathNameForDB
   * @return
   */
  private ODocument getPhotoFileIndex(String pathNameForDB) {
    // Returns the index entry instead of the record; getDocId turns it into the cluster position,
    // which saves a record load.
    ODocument doc = null;
    OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(SELECT_INDEX_FILE_NAME);
    List<ODocument> res = getDbSession().command(query).execute(pathNameForDB);
    if (res.size() > 0) {
      doc = res.get(0);
    }
    return doc;
  }

  /**
   * Liefert das Ergebnis direkt von der Abfrage auf den idxfileName-Index zurueck.
   * 
   * @param pathNameForDB
   * @return
   */
  private List<ODocument> getPhotosFromFileIndex(String pathNameForDB) {
    // Returns null instead of an empty list so callers can test with null; a non-null list is
    // never empty.
    OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(SELECT_INDEX_FILE_NAME);
    List<ODocument> res = getDbSession().command(query).execute(pathNameForDB);
    if (res.size() > 0) {
      return res;
    }
    return null;
  }

  /**
   * getPhotoDocument liefert ein Photo ODocument zurueck.
   * 
   * @param lPhotoId
   * @return
   */
  public final ODocument getPhotoDocument(int lPhotoId) {
    // Photo records are addressed by their position in DEFAULT_CLUSTER_PHOTOS. That position is
    // the bit number used in every query BitSet, so bit n maps to record "#cluster:n".
    ODatabaseSession dbSession = getDbSession();
    int cluster = dbSession.getClusterIdByName(DbSchema.DEFAULT_CLUSTER_PHOTOS);
    ORecordId oId = new ORecordId(cluster, lPhotoId);
    return dbSession.load(oId);
  }

  /**
   * Example: cluster 9 and position 98 give "#9:98", the string stored in Usertags.lPhoto and
   * bound in the Usertags queries.
   */
  public final String createRecIdStringPhoto(int lPhotoId) {
    int cluster = getDbSession().getClusterIdByName(DbSchema.DEFAULT_CLUSTER_PHOTOS);
    return "#" + cluster + ":" + lPhotoId;
  }

  /**
   * isPhotoDocumentGeojson prueft ein Photo-Document auf seinen Typ. Wenn als Substitut ".geojson" eingetragen ist, so wird ein "true"
   * geliefert.
   * 
   * <p>Alles andere liefert "false".
   * 
   * @param lPhotoId
   * @return
   */
  public final boolean isPhotoDocumentGeojson(int lPhotoId) {
    // Compares the substitute field case-insensitively, so ".GeoJSON" also counts. A missing field
    // gives false.
    String sType = (String) getPhotoDocument(lPhotoId).field(Field.PHOTO_SUBSTITUTE.getName());
    if (null != sType && ".geojson".equals(sType.toLowerCase())) {
      return true;
    }
    return false;
  }

  /**
   * Liefert die Records aus dem Index idxphotoId zurueck.
   * 
   * @param sPhotoIdValue
   * @return
   */
  private List<ODocument> getPhotosFromIdIndex(String sPhotoIdValue) {
    // Returns null when no record has the id, so doesPhotoIdExist is a plain null test.
    OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(SELECT_INDEX_PHOTOS_BY_PHOTO_ID);
    List<ODocument> result = getDbSession().command(query).execute(sPhotoIdValue);
    if (result.size() > 0) {
      return result;
    }
    return null;
  }

  /**
   * doesPhotoIdExist prueft, ob die PhotoId sich bereits in der Datenbank befindet.
   * 
   * @param sPhotoIdValue
   * @return
   */
  public boolean doesPhotoIdExist(String sPhotoIdValue) {
    return null != getPhotosFromIdIndex(sPhotoIdValue);
  }

  /**
   * @param lUsertagsId
   * @return
   */
  public final ODocument getUsertagsDocument(int lUsertagsId) {
    // Usertags records are addressed by cluster position in DEFAULT_CLUSTER_USERTAGS, which
    // getDocId yields for index entries of Usertags indexes.
    ODatabaseSession dbSession = getDbSession();
    int cluster = dbSession.getClusterIdByName(DbSchema.DEFAULT_CLUSTER_USERTAGS);
    ORecordId oId = new ORecordId(cluster, lUsertagsId);
    return dbSession.load(oId);
  }

  public void updateThumb(Photo p, byte[] bs) {
    // The photo must already be stored under its file path; otherwise doc is null and the call
    // fails.
    ODocument doc = getPhotoDocumentByFileName(p.getFilePathName());
    doc.field(Field.PHOTO_THUMB.getName(), bs);
    doc.save();
  }

  /**
   * Same rule as photoMustBeUpdated, for a Directory record: unknown, or a stored time that
   * differs from lastModified, means update.
   */
  public boolean directoryMustBeUpdated(File f) throws Exception {
    ODatabaseSession dbSession = getDbSession();

    if (!f.isDirectory()) {
      throw new IllegalArgumentException("File must be a directory");
    }

    OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(SELECT_DIRECTORY);
    List<ODocument> res = dbSession.command(query).execute(PicApportUtil.getAbsolutePath(f));

    if (!res.isEmpty()) {
      Date dbLastUpdate = res.get(0).field(Field.DIRECTORY_LAST_UPDATE.getName());

      return dbLastUpdate.getTime() != f.lastModified();
    } else {
      return true;
    }
  }

  /**
   * Query die Datenbank ohne Benutzersitzung.
   * 
   * @param sQuery Die Zu ladenden Operatoren.
   */
  public QueryResult executeQuery(String sQuery) {
    // Without a session there is no user id, so no role filter, global filter or marked photos
    // apply.
    return executeQuery(sQuery, null);
  }

  /**
   * Fuehrt die Datenbankabfrage fuer query durch.
   * 
   * @param query
   * @param usersession
   * @return
   */
  public QueryResult executeQuery(String query, UserSession usersession) {
    // The counter is raised for the whole query, including photo loading, and lowered in finally
    // so a failing query never leaves it raised.
    try {
      long lTime = 0;
      currentQueryCount.incrementAndGet();
      if (GenLog.isTracelevel(3)) {
        lTime = System.currentTimeMillis();
      }

      // Tokenise, build the result BitSet (with the user's filters), then load only the records
      // whose bits are set.
      QueryResult qr = loadBitSet(tokenizeQuery(query), usersession);

      if (GenLog.isTracelevel(3)) {
        GenLog.dumpInfoMessage("DbWrapper.executeQuery.loadBitSet in " + (System.currentTimeMillis() - lTime) + " millis.");
        lTime = System.currentTimeMillis();
      }
      qr.loadPhotos(getDbSession(),
          usersession != null ? usersession.getMarkedPhotos() : null,
          usersession != null ? usersession.getUid() : null);

      if (GenLog.isTracelevel(3)) {
        GenLog
            .dumpInfoMessage("DbWrapper.executeQuery.loadPhotos ["
                + query
                + "] numLoaded:"
                + qr.getNumPhotosFound()
                + " in "
                + (System.currentTimeMillis() - lTime)
                + " millis.");
      }

      return qr;
    } finally {
      currentQueryCount.decrementAndGet();
    }
  }

  /**
   * Loads the BitSet for given query but do not load the Photos. This will not apply user filters.
   * 
   * @param query
   * @return
   */
  protected QueryResult loadBitSet(String[] query) {
    // The overloads differ only in where the user id comes from: nowhere, an explicit uid, or a
    // session. With a session its global filter is applied too.
    return loadBitSet(query, null, null);
  }

  protected QueryResult loadBitSet(String[] query, String uid) {
    return loadBitSet(query, null, uid);
  }

  protected QueryResult loadBitSet(String[] query, UserSession usersession) {
    return loadBitSet(query, usersession, null);
  }

  /**
   * 
   * @param query
   * @param usersession
   * @param uidIndication
   * @return
   */
  private final QueryResult loadBitSet(String[] query, UserSession usersession, String uidIndication) {
    // Interprets the tokens left to right. m holds the operator for the next term and is reset to
    // AND after each term, so "a b" means a AND b, "a or b" means a OR b and "a - b" means a AND
    // NOT b.
    QueryResult qr = new QueryResult();
    // An explicit uid is used only when there is no session; a session's uid always wins.
    String uid = uidIndication;
    if (usersession != null) {
      uid = usersession.getUid();
    }

    // Bit-Set Logik
    Stack<BitSetOperator> stack = new Stack<BitSetOperator>();
    BitSetOperator.Operator m = BitSetOperator.Operator.AND;

    String sNextToken;
    for (String qToken2 : query) {
      sNextToken = qToken2.trim();
      if (sNextToken.length() != 0) {
        // "@" steht fuer den aktuellen Benutzer.
        if ("@".equals(sNextToken) && uid != null) {
          sNextToken = "@" + uid.toString();
        }
        String lcToken = sNextToken.toLowerCase();

        if (lcToken.startsWith(OPTION_SORT)) {
          qr.setSortByString(lcToken);
        } else if (lcToken.startsWith(OPTION_LIMIT) && lcToken.length() > OPTION_LIMIT.length()) {
          // limitresult:200
          qr.setResultLimit(StringUtil.string2int(lcToken.substring(OPTION_LIMIT.length())));
        } else if ("(".equals(lcToken)) {
          // "(" saves the bits so far together with the pending operator and starts the group with
          // no bits and AND; ")" combines the group's result back using that saved operator.
          if (GenLog.isTracelevel(4)) {
            BitSetOperator.log(m, "push ");
          }
          stack.push(new BitSetOperator(qr.getBits(), m));
          m = BitSetOperator.Operator.AND;
          qr.setBits(null);
        } else if (")".equals(lcToken)) {
          // A ")" without an open group is ignored apart from resetting the operator.
          if (!stack.isEmpty()) {
            if (GenLog.isTracelevel(4)) {
              GenLog.dumpMessage("pop ");
            }
            BitSetOperator tmp = stack.pop();
            qr.setBits(tmp.operateOn(qr.getBits()));
          }
          m = BitSetOperator.Operator.AND;
        } else if ("and".equals(lcToken) ||
            "+".equals(lcToken) ||
            res.getString("OpAnd").equals(lcToken)) {
          m = BitSetOperator.Operator.AND;
        } else if ("not".equals(lcToken) ||
            "-".equals(lcToken) ||
            res.getString("OpNot").equals(lcToken)) {
          // A NOT with nothing before it first loads every photo, so a leading "-beach" means all
          // photos except those matching beach.
          if (qr.getBits() == null) {
            executeSubquery(SELECT_INDEX_ALL, qr, BitSetOperator.Operator.AND, "");
          }
          m = BitSetOperator.Operator.NOT;
        } else if ("or".equals(lcToken) ||
            res.getString("OpOr").equals(lcToken)) {
          m = BitSetOperator.Operator.OR;
        } else if (lcToken.startsWith("#") && lcToken.length() >= 2) {
          // Nutzerbewertung
          // Wenn sich an Position 2 # oder + oder - im Token befindet,
          // wird fuer alle Benutzer gesucht
          if (lcToken.length() > 2) {
            char tagType = lcToken.charAt(1);
            if (tagType == '-' ||
                tagType == '+' ||
                tagType == '#') {
              boolean bSearchForTags = tagType != '#';
              boolean bSearchForLikes = tagType != '-';
              executeUserTagQuery(qr, m, lcToken.substring(2), uid, bSearchForTags, bSearchForLikes, true);
              m = BitSetOperator.Operator.AND;
              continue;
            }
          }
          String sUser = uid;
          String sTag = lcToken.substring(1);
          if (sTag.length() > 2) {
            int idx = sTag.indexOf('@');
            // The '@' must be neither the first nor the last character of the tag, so "#x@" keeps
            // the current user and the tag "x@".
            if (idx > 0 && idx < sTag.length() - 1) {
              sUser = sTag.substring(idx + 1);
              sTag = sTag.substring(0, idx);
            }
          }
          executeUserTagQuery(qr, m, sTag, sUser, false, true, false);
          m = BitSetOperator.Operator.AND;
        } else if ((lcToken.startsWith("dir:") && lcToken.length() >= 6)
            || (lcToken.startsWith("dirall:") && lcToken.length() >= 9)) {
          // Auf Dateiverzeichnis zugreifen.
          int iColon = sNextToken.indexOf(":");
          // The colon is at index 3 in "dir:" and at 6 in "dirall:", so a position above 4 means
          // subdirectories are included.
          boolean bIncludeSubdirs = iColon > 4;
          String t = PicApportUtil.removeQuotes(sNextToken.substring(iColon + 1));
          // Teste, ob "dir" durch einen Alias ersetzt werden kann.
          t = PicApportUtil.normalizePathWithAlias(t);

          BitSet bitSetFileStartWith = getBitSetDirectory(SELECT_INDEX_FILE_STARTSWITH, true, qr.getBitSetSize(), bIncludeSubdirs, null, t);
          if (GenLog.isTracelevel(4)) {
            BitSetOperator.log(m, sNextToken);
          }
          qr.setBits(BitSetOperator.operateOn(qr.getBits(), bitSetFileStartWith, m));
          m = BitSetOperator.Operator.AND;
        } else if (lcToken.startsWith("photoid:\"") && lcToken.length() >= 11) {
          // Only the quoted form is accepted here; the quotes are removed before the lookup.
          int i = sNextToken.indexOf(":");
          String t = PicApportUtil.removeQuotes(sNextToken.substring(i + 1));

          executeSubquery(SELECT_INDEX_PHOTOS_BY_PHOTO_ID, qr, m, t);
          m = BitSetOperator.Operator.AND;
        } else if (lcToken.startsWith("near:\"") && lcToken.length() >= 9) {
          int i = sNextToken.indexOf(":");
          String sNear = PicApportUtil.removeQuotes(sNextToken.substring(i + 1));
          NearSelector sel = NearSelector.createFromString(sNear);
          // Builds the spatial argument as text, for example "[lat,lon,{"maxDistance":5}]" for a 5
          // km radius; it is appended to the statement, not bound.
          sNear = "[" + sel.getLatitude() + "," + sel.getLongitude() + ",{\"maxDistance\":" + sel.getSearchRadiusInKm() + "}]";
          String sQuery = SELECT_INDEX_NEAR_LOCATION + sNear;
          executeLuceneSpatialSubquery(sQuery, qr, m);
          m = BitSetOperator.Operator.AND;
        } else if (lcToken.startsWith("within:\"") && lcToken.length() >= 12) {
          int i = sNextToken.indexOf(":");
          String sWithin = PicApportUtil.removeQuotes(sNextToken.substring(i + 1));
          WithinRectSelector sel = WithinRectSelector.createFromString(sWithin);
          // Two corners, each given as latitude then longitude, make the rectangle for the WITHIN
          // condition.
          sWithin =
              "["
                  + "[" + sel.getLatitudeC1() + "," + sel.getLongitudeC1() + "]"
                  + ",[" + sel.getLatitudeC2() + "," + sel.getLongitudeC2() + "]"
                  + "]";
          String sQuery = SELECT_INDEX_WITHIN_LOCATION + sWithin;
          executeLuceneSpatialSubquery(sQuery, qr, m);
          m = BitSetOperator.Operator.AND;
        } else {
          int rating = getRating(lcToken);
          if (rating >= 0) {
            // A positive rating means "at least": "**" or ".2" gives rating >= 2. Rating 0 (".0"
            // or "*0") means exactly unrated.
            String sQuery = (rating > 0) ? SELECT_INDEX_RATING_GREATER : SELECT_INDEX_RATING_EQUALS;
            executeSubquery(sQuery, qr, m, rating);
            m = BitSetOperator.Operator.AND;
          } else if ("@ll".equals(lcToken)) {
            // "@ll" selects every photo through the full file name index.
            executeSubquery(SELECT_INDEX_ALL, qr, m, "");
            m = BitSetOperator.Operator.AND;
          } else if ("$marked".equals(lcToken)) {
            // Without a session or marked photos, an empty set is combined, so "$marked" then
            // matches nothing (or removes nothing under NOT).
            BitSet bitSetMarked = new BitSet();
            if (usersession != null) {
              MarkedPhotos markedPhotos = usersession.getMarkedPhotos();
              if (markedPhotos != null) {
                bitSetMarked = markedPhotos.getBitSet();
              }
            }
            qr.setBits(BitSetOperator.operateOn(qr.getBits(), bitSetMarked, m));
            m = BitSetOperator.Operator.AND;
          } else {
            if (lcToken.length() >= 3 && lcToken.length() <= 7) {
              if (DAY_MONTH_COMPARE.matcher(lcToken).matches()) {
                // "<30d" finds photos created before the day 30 days ago; ">30d" finds those
                // created on or after it. The length check keeps the pattern test cheap.
                String sQuery = SELECT_INDEX_CREATED_BEFORE;
                if (lcToken.startsWith(">")) {
                  sQuery = SELECT_INDEX_CREATED_SINCE;
                }
                String value = calculateDate(lcToken, LocalDate.now());
                executeSubquery(sQuery, qr, m, value);
                m = BitSetOperator.Operator.AND;
                continue;
              } // if
            } // if
            if (lcToken.length() >= 8 && lcToken.length() <= 10) {
              String queryDate = parseDate(lcToken);
              if (queryDate != null) {
                // A bare date covers the whole day: BETWEEN the day at midnight and the same day
                // at 23:59:59.
                executeSubquery(SELECT_INDEX_CREATED, qr, m, queryDate, queryDate + " 23:59:59");
                m = BitSetOperator.Operator.AND;
                continue;
              }
            }
            // The tokenizer keeps no spaces outside quotes, so the accepted form is
            // "imported>yyyy-mm-ddthh:mm:ss", which is 9 + 19 = 28 characters long.
            if (lcToken.length() == 28) {
              // Berechne den Datumsbereich zusammen.
              // imported>2016-04-19 12:23:05.936
              String sQuery = null;
              if (lcToken.startsWith("imported>")) {
                sQuery = SELECT_INDEX_IMPORTED_SINCE;
              } else if (lcToken.startsWith("imported<")) {
                sQuery = SELECT_INDEX_IMPORTED_BEFORE;
              }
              if (null != sQuery) {
                // Characters 9 to 18 are the date and 20 onward the time; the 't' at index 19 is
                // replaced by a space to give "yyyy-mm-dd hh:mm:ss".
                String queryTimestamp = lcToken.substring(9, 19) + " " + lcToken.substring(20);
                executeSubquery(sQuery, qr, m, queryTimestamp);
                m = BitSetOperator.Operator.AND;
                continue;
              }
            }
            if (lcToken.length() >= 4 && lcToken.length() <= 6) {
              String sQuery = null;
              int iStart = 0;
              // Four digits select one creation year. With five or six characters, "<", ">", "<="
              // or ">=" come first, and iStart skips them so only the four digits are converted.
              if (lcToken.length() == 4 && YEAR_EQUALS.matcher(lcToken).matches()) {
                // Jahresanfrage ohne < oder >.
                sQuery = SELECT_INDEX_YEAR_EQUALS;
              } else if (lcToken.length() >= 5 && lcToken.length() <= 6) {
                iStart = 1;
                if (YEAR_GREATER_LESS.matcher(lcToken).matches()) {
                  // Es wird ein Jahr mit > oder < angefordert.
                  sQuery = (lcToken.charAt(0) == '>') ? SELECT_INDEX_YEAR_GREATER : SELECT_INDEX_YEAR_LESS;
                  if (lcToken.charAt(1) == '=') {
                    iStart = 2;
                    sQuery = (lcToken.charAt(0) == '>') ? SELECT_INDEX_YEAR_GREATER_EQUALS : SELECT_INDEX_YEAR_LESS_EQUALS;
                  }
                }
              }
              // A 5- or 6-character token that is not a year comparison leaves sQuery null and
              // falls through to the later branches.
              if (null != sQuery) {
                executeSubquery(sQuery, qr, m, StringUtil.string2int(lcToken.substring(iStart)));
                m = BitSetOperator.Operator.AND;
                continue;
              }
            }
            // "nnnn-nnnn" selects creation years from the first to the second, both inclusive,
            // through BETWEEN.
            if (lcToken.length() == 9 && YEAR_FROM_TO.matcher(lcToken).matches()) {
              // Suche Zeitraum
              executeSubquery(SELECT_INDEX_YEAR_BETWEEN, qr, m,
                  StringUtil.string2int(lcToken.substring(0, 4)),
                  StringUtil.string2int(lcToken.substring(5)));
              m = BitSetOperator.Operator.AND;
            } else {
              // The appended time gives whole-day semantics: "<d" is before d 00:00:00, "<=d" is
              // up to d 23:59:59, ">d" is after d 23:59:59 and ">=d" is from d 00:00:00.
              if (lcToken.length() >= 9 && lcToken.length() <= 12) {
                // Berechne den Datumsbereich zusammen.
                String sQuery = null;
                String sAddTime = " 23:59:59";
                int iStartQuery = 1;
                if (lcToken.charAt(0) == '<') {
                  if (lcToken.charAt(1) == '=') {
                    sQuery = SELECT_INDEX_CREATED_BEFOREEQUALS;
                    iStartQuery = 2;
                  } else {
                    sQuery = SELECT_INDEX_CREATED_BEFORE;
                    sAddTime = " 00:00:00";
                  }
                } else if (lcToken.charAt(0) == '>') {
                  if (lcToken.charAt(1) == '=') {
                    sQuery = SELECT_INDEX_CREATED_SINCE;
                    iStartQuery = 2;
                    sAddTime = " 00:00:00";
                  } else {
                    sQuery = SELECT_INDEX_CREATED_AFTER;
                  }
                }
                if (null != sQuery) {
                  String t = parseDate(lcToken.substring(iStartQuery));
                  if (null != t) {
                    executeSubquery(sQuery, qr, m, t + sAddTime);
                    m = BitSetOperator.Operator.AND;
                    continue;
                  }
                }
              }
              // For "<yyyy-mm-ddthh:mm:ss" the date is characters 1 to 10, the 't' is at index 11
              // and the time starts at 12. With "<=" or ">=" each index moves one further, which
              // is why start and pos both grow by one.
              if (lcToken.length() >= 20 && lcToken.length() <= 21 && TIMESTAMP_COMPARE.matcher(lcToken).matches()) {
                String sQuery = null;
                int start = 1;
                int pos = 12;
                if (lcToken.charAt(0) == '<') {
                  if (lcToken.charAt(1) == '=') {
                    sQuery = SELECT_INDEX_CREATED_BEFOREEQUALS;
                    start = 2;
                    pos++;
                  } else {
                    sQuery = SELECT_INDEX_CREATED_BEFORE;
                  }
                } else if (lcToken.charAt(0) == '>') {
                  if (lcToken.charAt(1) == '=') {
                    sQuery = SELECT_INDEX_CREATED_SINCE;
                    start = 2;
                    pos++;
                  } else {
                    sQuery = SELECT_INDEX_CREATED_AFTER;
                  }
                } // if
                if (null != sQuery) {
                  String date = lcToken.substring(start, pos - 1);
                  String time = lcToken.substring(pos);
                  if (null != date) {
                    executeSubquery(sQuery, qr, m, date + " " + time);
                    m = BitSetOperator.Operator.AND;
                    continue;
                  }
                } // if
              } // if
              // "++" alone means at least one like and "++5" at least five. "++@" selects photos
              // liked by the current user and "++@u2" those liked by user u2.
              if (lcToken.startsWith("++")) {
                // Moegliche Formen sind: ++ ++1 usw. bis ++999999999
                if (LIKES_GREATER_EQUAL.matcher(lcToken).matches()) {
                  executeSubquery(SELECT_INDEX_LIKES_GREATER_EQUAL, qr, m, parseLikeCount(lcToken));
                  m = BitSetOperator.Operator.AND;
                  continue;
                }
                if (lcToken.length() > 2 && lcToken.charAt(2) == '@') {
                  String sUser = uid;
                  if (lcToken.length() > 3) {
                    sUser = lcToken.substring(3);
                  }
                  executeUserTagLikeQuery(qr, m, sUser);
                  m = BitSetOperator.Operator.AND;
                  continue;
                }
              } // if
              if (lcToken.startsWith("--")) {
                // Moegliche Formen sind: -- --1 usw. bis --999999999
                if (LIKES_LESS.matcher(lcToken).matches()) {
                  executeSubquery(SELECT_INDEX_LIKES_LESS, qr, m, parseLikeCount(lcToken));
                  m = BitSetOperator.Operator.AND;
                  continue;
                }
              } // if
              // "occurrences>1" finds every photo whose fingerprint is stored more than once, that
              // is duplicates. A count of 0 is not handled here and falls through to the next
              // branches.
              if (lcToken.startsWith("occurrences>")) {
                if (OCCURANCES_COMPARE.matcher(lcToken).matches()) {
                  int countGreater = StringUtil.string2int(lcToken.substring("occurrences>".length()));
                  if (countGreater > 0) {
                    executeOccurancesQuery(SELECT_INDEX_OCCURANCES_COUNT, qr, m, countGreater);
                    m = BitSetOperator.Operator.AND;
                    continue;
                  }
                } // if
              } // if
              String sValue;
              // Keyword and person values get spaces turned into underscores, which is the form
              // used when checking the tree counts; title and addon values keep their spaces.
              if ((sValue = matchSearchPrefix(lcToken, true, "key:", "tag:", "tags:", "keywords:", "keys:")) != null) {
                executeLuceneFulltextSubquery(SELECT_INDEX_TAGS, qr, m, sValue);
                m = BitSetOperator.Operator.AND;
              } else if ((sValue = matchSearchPrefix(lcToken, false, "title:", "titel:")) != null) {
                executeLuceneFulltextSubquery(SELECT_INDEX_TITLE, qr, m, sValue);
                m = BitSetOperator.Operator.AND;
              } else if ((sValue = matchSearchPrefix(lcToken, true, "person:", "persons:")) != null) {
                executeLuceneFulltextSubquery(SELECT_INDEX_PERSON, qr, m, sValue);
                m = BitSetOperator.Operator.AND;
              } else if ((sValue = matchSearchPrefix(lcToken, false, "addon:")) != null) {
                executeLuceneFulltextSubquery(SELECT_INDEX_ADDONKEYS, qr, m, sValue);
                m = BitSetOperator.Operator.AND;
              } else {
                // Wenn AddOn DB genutzt wird, kann eine AddOn-Abfrage nachgeladen werden.
                if (GroovyManager.getInstance().hasDatabaseFields()) {
                  AddonIndexQueryParameter addaon = GroovyManager.getInstance().getDatabasePhotoFieldManager().getAddonIndexQueryParameter(lcToken);
                  if (null != addaon) {
                    if (addaon.isLuceneQuery()) {
                      executeLuceneFulltextSubquery(addaon.getQueryStatement(), qr, m, addaon.getQueryValue());
                    } else {
                      executeSubquery(addaon.getQueryStatement(), qr, m, addaon.getQueryValue());
                    }
                    m = BitSetOperator.Operator.AND;
                    continue;
                  } // if null
                }
                if (lcToken.length() > 0) {
                  // Volltextsuche.
                  String sSearchText = lcToken;
                  if (lcToken.startsWith("ft:") || lcToken.startsWith("fulltext:")) {
                    sSearchText = lcToken.substring(lcToken.startsWith("fulltext:") ? 9 : 3).trim();
                  }
                  if (sSearchText.length() > 0) {
                    executeUserTagQuery(qr, m, sSearchText, uid, true, true, false);
                  } else {
                    if (GenLog.isTracelevel(4)) {
                      GenLog.dumpMessage(" ignored B:<" + sSearchText + ">");
                    }
                  }
                } else {
                  if (GenLog.isTracelevel(4)) {
                    GenLog.dumpMessage(" ignored A:<" + lcToken + ">");
                  }
                }
                m = BitSetOperator.Operator.AND;
              } // else
            } // else
          } // else
        } // else
      }
    } // for
    // Groups still open at the end are closed here in the same way as with ")", innermost first.
    for (; !stack.isEmpty();) {
      BitSetOperator tmp = stack.pop();
      qr.setBits(tmp.operateOn(qr.getBits()));
    } // for

    // Filtere jetzt noch alle Photos, die nicht zu den Rollenrechten
    // passen.
    if (uid != null) {
      // The role filter is intersected only when some term produced bits; a query with no terms
      // keeps null bits and is not filtered here.
      BitSet grantedPhotos = RoleFilterManager.getInstance().getFilterBitSet(this, uid);
      if (grantedPhotos != null) {
        if (qr.getBits() != null) {
          qr.getBits().and(grantedPhotos);
        }
      }
    }
    if (usersession != null) {
      BitSet roleFilterBits = usersession.getGlobalFilter();
      if (roleFilterBits != null) {
        // Like the role filter above, it is not applied if no term produced bits.
        if (qr.getBits() != null) {
          qr.getBits().and(roleFilterBits);
        }
      }
    }

    return qr;
  }

  /**
   * matchSearchPrefix prueft, ob der String text mit einem der Woerter prefix[] beginnt und schneidet dann das Prefix aus dem
   * Text aus.
   * 
   * @param text String der untersucht wird
   * @param replaceSpacesWithUnderscore Spaces durch eine _ ersetzen
   * @param prefix Prefixe nachdenen gesucht wird.
   * @return Den Text aus dem die Prefixe geloescht sind. Wenn kein Prefix gefunden wurde, so wird null geliefert.
   */
  public static final String matchSearchPrefix(String text, boolean replaceSpacesWithUnderscore, String... prefix) {
    // Every prefix is tested in turn and the last match wins. Example: "title:sunset" with
    // prefixes "title:" and "titel:" gives "sunset", and null means no prefix matched.
    String sRetval = null;
    if (null != prefix) {
      for (int i = 0; i < prefix.length; i++) {
        if (null != prefix[i]) {
          if (text.startsWith(prefix[i])) {
            sRetval = PicApportUtil.removeQuotes(text.substring(prefix[i].length())).trim();
            if (replaceSpacesWithUnderscore) {
              sRetval = sRetval.replace(' ', '_');
            }
          }
        }
      }
    }
    return sRetval;
  }

  /**
   * 
   * @param lcToken
   * @return
   */
  protected String calculateDate(String lcToken, LocalDate baseDate) {
    // The digits between the comparison sign and the unit are the amount. For months the result is
    // the first of the current month minus that many months, so "<2m" on day 15 of month M gives
    // day 1 of month M-2; for days it is simply the base date minus the amount. The result is
    // formatted "yyyy-MM-dd".
    int delta = StringUtil.string2int(lcToken.substring(1, lcToken.length() - 1));
    LocalDate retval = null;
    if (lcToken.endsWith("m")) {
      retval = LocalDate.of(baseDate.getYear(), baseDate.getMonth(), 1).minusMonths(delta);
    } else {
      retval = baseDate.minusDays(delta);
    }
    return DateTimeFormatter.ISO_DATE.format(retval);
  }

  /**
   * Prueft, ob text ein Datum ist.
   * 
   * @param text Zu pruefender Datumsstring
   * @return Korrekt formatierter Datumsstring, der dem Query uebergeben wird. Oder null, wenn das Format nicht stimmt.
   */
  protected String parseDate(final String text) {
    // 2010-02-19
    // 0123456789
    String r = null;
    if (null != text) {
      TemporalAccessor dt = null;
      for (char c : text.toCharArray()) {
        // Any letter or other character rejects the text at once, so keyword tokens never reach
        // the parsers.
        if (!(Character.isDigit(c) || c == '-' || c == '/' || c == '.')) {
          return null;
        }
      }
      try {
        // Tries ISO first, then the locale pattern with a four-digit year, then its lenient
        // alternate. A null formatter throws inside its try and so simply counts as a failed
        // attempt.
        dt = DateTimeFormatter.ISO_DATE.parse(text);
      } catch (Exception e) {
        try {
          dt = dtfYYYY.parse(text);
        } catch (Exception e1) {
          // Versuch den alternativen Datumparser
          try {
            dt = dtfAlternate.parse(text);
          } catch (Exception e3) {
          }
        }
      }
      if (null != dt) {
        try {
          // Whichever parser succeeded, the result is normalised to ISO "yyyy-MM-dd", the form the
          // creation-date index is queried with.
          r = DateTimeFormatter.ISO_DATE.format(dt);
        } catch (Exception e) {

        }
      }
    }
    return r;
  }

  /**
   * @param session
   * @return
   */
  public PicApportDirectoryFilter getDirectoryFilterForUser(UserSession session) {
    // Builds a filter of the directories that contain at least one photo the user may see. null
    // means no role filter and no global filter apply; if an error occurs, an empty filter is
    // returned.
    PicApportDirectoryFilter directoryFilterForUser = null;
    try {
      ODatabaseSession dbSession = getDbSession();
      int cluster = dbSession.getClusterIdByName(DbSchema.DEFAULT_CLUSTER_PHOTOS);
      BitSet privilegedPhotos = RoleFilterManager.getInstance().getFilterBitSet(this, session.getUid());
      BitSet globalFilter = session.getGlobalFilter();
      // With both filters present, only photos allowed by both are kept; with one, that one is
      // used.
      if (globalFilter != null) {
        if (privilegedPhotos == null) {
          privilegedPhotos = globalFilter;
        } else {
          privilegedPhotos.and(globalFilter);
        }
      }

      if (privilegedPhotos != null) {
        directoryFilterForUser = new PicApportDirectoryFilter();
        int cnt = -1;
        // Iterates exactly cardinality() times, and each nextSetBit(cnt + 1) moves to the next
        // allowed photo position, which is then loaded to read its path.
        for (int i = 0; i < privilegedPhotos.cardinality(); i++) {
          cnt = privilegedPhotos.nextSetBit(cnt + 1);
          ORecordId oId = new ORecordId(cluster, cnt);
          ODocument doc = dbSession.load(oId);
          directoryFilterForUser.addDirFromFotoFileName(doc.field(Field.PHOTO_FILE_NAME.getName()).toString());
        }
      }
    } catch (Exception e) {
      directoryFilterForUser = new PicApportDirectoryFilter();
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpException(e);
      } else {
        GenLog.dumpExceptionError("DbWrapper.getDirectoryFilterForUser", e);
      }
    }

    return directoryFilterForUser;
  } // getDirectoryFilterForUser

  /**
   * @param lcToken
   * @return
   */
  private Object parseLikeCount(String lcToken) {
    // A bare "++" or "--" means a count of 1; otherwise the digits after the two signs are
    // converted.
    if (lcToken.length() < 3) {
      return 1;
    }
    return StringUtil.string2int(lcToken.substring(2));
  }

  /**
   * 
   * executeSubquery fuehrt eine Index-Abfrage aus und verknuepft das Ergebnis mit dem BitSet des QueryResult.
   * 
   * @param query Abfrage, die ein Indexfeld nutzt, um halbwegs schnell an die IDs ranzukommen
   * @param result Fortlaufendes Ergebnis.
   * @param m Operation, die ausgefuehrt werden soll: AND OR NOT
   * @param queryParams Werte, die innerhalb der Query ersetzt werden und den Index bedienen.
   */
  private void executeSubquery(String query, QueryResult result, BitSetOperator.Operator m, Object... queryParams) {
    // Builds a BitSet sized at least to the current result and folds it into the running result
    // with operator m.
    BitSet tmp = getBitSetFulltext(query, result.getBitSetSize(), queryParams);
    if (GenLog.isTracelevel(4)) {
      BitSetOperator.log(m, query, queryParams);
    }
    result.setBits(BitSetOperator.operateOn(result.getBits(), tmp, m));
  }

  private void executeLuceneFulltextSubquery(String query, QueryResult result, BitSetOperator.Operator m, String sQueryParam) {
    // Separators are turned into "|" first; the Lucene escaping in getBitSetFulltextLucene then
    // runs on the result.
    sQueryParam = StringUtil.substString(sQueryParam, LUCENE_NORMALIZE_TREE_IN, LUCENE_NORMALIZE_TREE_OUT);
    BitSet tmp = getBitSetFulltextLucene(query, result.getBitSetSize(), sQueryParam);
    if (GenLog.isTracelevel(4)) {
      BitSetOperator.log(m, query, sQueryParam);
    }
    result.setBits(BitSetOperator.operateOn(result.getBits(), tmp, m));
  }

  private void executeLuceneSpatialSubquery(String query, QueryResult result, BitSetOperator.Operator m, Object... queryParams) {
    BitSet tmp = getBitSetSpatialLucene(query, result.getBitSetSize(), queryParams);
    if (GenLog.isTracelevel(4)) {
      BitSetOperator.log(m, query, queryParams);
    }
    result.setBits(BitSetOperator.operateOn(result.getBits(), tmp, m));
  }

  /**
   * executeOccurancesQuery sucht alle Fingerprints, die oefter als angegeben vorkommen, und sammelt die zugehoerigen Photos.
   * 
   * @param queryOccurances
   * @param result
   * @param m
   * @param queryParams
   */
  private void executeOccurancesQuery(String queryOccurances, QueryResult result, BitSetOperator.Operator m, Object... queryParams) {
    // Collects the photos of every fingerprint that occurs more than the bound count, ORs them
    // into one set, and only then combines that set once with the running result.
    ODatabaseSession dbSession = getDbSession();
    OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(queryOccurances);
    List<ODocument> cub = dbSession.command(query).execute(queryParams);

    BitSet tmpBitSet = new BitSet(1000);
    BitSet smallBitSet = null;
    for (ODocument oDocument : cub) {
      smallBitSet = getBitSetFulltext(SELECT_INDEX_OCCURANCES_FINGERPRINT, tmpBitSet.size(), oDocument.getProperty("key").toString());
      BitSetOperator.operateOn(tmpBitSet, smallBitSet, BitSetOperator.Operator.OR);
    }
    result.setBits(BitSetOperator.operateOn(result.getBits(), tmpBitSet, m));
  }

  /**
   * Combines two sources for one search word: the photo text index (bTags) and Usertags entries
   * (bLikes), taken either from one user or from all users. Their union is folded into the running
   * result with m.
   */
  private void executeUserTagQuery(QueryResult result, BitSetOperator.Operator m, String queryTag, String queryUserId, boolean bTags,
      boolean bLikes, boolean bAllUser) {
    BitSet tmp2 = null;
    BitSet tmp = null;
    String queryString = null;
    String allInfo = "";

    String sTranslatedTag = PicApportUtil.translateKeyForNls(queryTag, false);

    FuzzySearchManager fsm = FuzzySearchManager.getInstance();
    queryString = SELECT_INDEX_FULL_TEXT;
    String allQuery = SELECT_USERTAGS_BY_USER;

    // Anzahl fuehrender Tilden steuert die unscharfe Suche.
    int tildeAchung = fsm.isActive() ? countTilde(sTranslatedTag) : 0;
    String sFuzzyQueryTag = tildeAchung == 0 ? sTranslatedTag : sTranslatedTag.substring(tildeAchung);

    // A word made only of tildes leaves both sets null, and the null set is combined with m.
    if (sFuzzyQueryTag.length() > 0) {
      if (bTags) {
        int iMethod = PicApportProperties.getInstance().getFuzzySearchMode();
        String sFuzzy = fsm.lookupForFuzzySearch(sFuzzyQueryTag, tildeAchung, iMethod);
        // A fuzzy lookup result switches to the fuzzy index; otherwise '*' or '?' selects Lucene
        // wildcard search, and any other word is an exact key lookup in the text index.
        if (null != sFuzzy) {
          if (GenLog.isTracelevel(4)) {
            allInfo =
                "(fuzzySearch="
                    + sFuzzy
                    + ", tc="
                    + tildeAchung
                    + ", m="
                    + ((iMethod == 0) ? "thesaurus only"
                        : (iMethod == 1) ? "not fuzzy" : "fuzzy") + ")";
          }
          // Der Fuzzy-Suche liefert den Suchbegriff fuer den Fuzzy-Index.
          queryString = SELECT_INDEX_FUZZY_TEXT;
          tmp = getBitSetFulltext(SELECT_INDEX_FUZZY_TEXT, result.getBitSetSize(), sFuzzy);
        } else if (isWildcardSearch(sFuzzyQueryTag)) {
          queryString = SELECT_INDEX_FULL_TEXT_LUCENE;
          tmp = getBitSetFulltextLucene(SELECT_INDEX_FULL_TEXT_LUCENE, result.getBitSetSize(), sFuzzyQueryTag);
        } else {
          tmp = getBitSetFulltext(SELECT_INDEX_FULL_TEXT, result.getBitSetSize(), sFuzzyQueryTag);
        } // else
      }
      if (bLikes) {
        if (bAllUser) {
          allQuery = SELECT_USERTAGS_BY_ALLUSER;
          // The Usertags side uses the untranslated word. The all-users index is keyed by the tag
          // alone, the per-user index by "userId#tag".
          tmp2 = getBitSetFulltextUsertags(SELECT_USERTAGS_BY_ALLUSER, result.getBitSetSize(), queryTag);
        } else {
          tmp2 = getBitSetFulltextUsertags(SELECT_USERTAGS_BY_USER, result.getBitSetSize(), queryUserId + "#" + queryTag);
        }
      }
    } // if

    if (GenLog.isTracelevel(4)) {
      BitSetOperator.log(m, "(" + queryString + " OR " + allQuery + ")", sFuzzyQueryTag, queryUserId, allInfo);
    }
    // Union when both sets exist. If only the Usertags set exists it is used alone; if only the
    // text set exists it stays as it is.
    if (null != tmp && null != tmp2) {
      tmp.or(tmp2);
    } else if (null == tmp) {
      tmp = tmp2;
    }
    result.setBits(BitSetOperator.operateOn(result.getBits(), tmp, m));

  }

  /**
   * isWildcardSearch prueft, ob der Text ein * oder ein ? enthaelt. Wenn ja, so wird true gesetzt, fals nein, so false.
   * 
   * @param textToCheck Text zum Pruefen.
   * @return true wenn ein Wildcard gefunden wurde, sonst false.
   */
  private final boolean isWildcardSearch(String textToCheck) {
    boolean rc = false;
    if (null != textToCheck) {
      rc = textToCheck.indexOf('*') >= 0 || textToCheck.indexOf('?') >= 0;
    }
    return rc;
  }

  /**
   * Counts leading '~' only and stops at three, so "~~~~x" gives 3 and "a~" gives 0.
   */
  private final int countTilde(String text) {
    int i = 0;
    for (int j = 0; j < text.length(); j++) {
      if (i >= 3) {
        break;
      }
      if ('~' == text.charAt(j)) {
        i++;
      } else {
        break;
      }
    } // for
    return i;
  }

  /**
   * 
   * @param result
   * @param m
   * @param queryUserId
   */
  private void executeUserTagLikeQuery(QueryResult result, BitSetOperator.Operator m, String queryUserId) {
    // Finds photos the user has liked through the rating index and folds them into the result with
    // m.
    BitSet tmp = getBitSetFulltextUsertags(SELECT_USERTAGS_IS_LIKED_BY_USER, result.getBitSetSize(), queryUserId);

    if (GenLog.isTracelevel(4)) {
      BitSetOperator.log(m, "(" + SELECT_USERTAGS_IS_LIKED_BY_USER + ")", queryUserId);
    }
    result.setBits(BitSetOperator.operateOn(result.getBits(), tmp, m));
  }

  /**
   * 
   * @param lcToken
   * @return
   */
  private int getRating(String lcToken) {
    // Bewertung 0-5
    if (lcToken.startsWith(".") || lcToken.startsWith("*")) {
      // A digit 0 to 5 directly after '.' or '*' wins: ".3" or "*3" gives 3. Otherwise repeated
      // marks count, so "." gives 1 and "....." gives 5.
      if (lcToken.length() >= 2) {
        char c = lcToken.charAt(1);
        if (c >= '0' && c <= '5') {
          return c - '0';
        }
      }
      boolean bUseDot = lcToken.startsWith(".");

      if ((bUseDot ? ".0" : "*0").equals(lcToken)) {
        return 0;
      }

      if ((bUseDot ? "." : "*").equals(lcToken)) {
        return 1;
      }

      if ((bUseDot ? ".." : "**").equals(lcToken)) {
        return 2;
      }

      if ((bUseDot ? "..." : "***").equals(lcToken)) {
        return 3;
      }

      if ((bUseDot ? "...." : "****").equals(lcToken)) {
        return 4;
      }

      if ((bUseDot ? "....." : "*****").equals(lcToken)) {
        return 5;
      }
    }
    // -1 tells loadBitSet that the token is not a rating.
    return -1;
  }

  public void updateDirectory(File f) throws Exception {
    // Updates the record without a count, statistic or thumbnail.
    updateDirectory(f, null, null, null);
  }

  /**
   * 
   * Aktualisiert ein bestehendes Record im Datenbank-Verzeichnis oder fuegt das Record in die Datenbank ein.
   * 
   * @param f Verzeichnis, das in die Datenbank eingetragen werden soll.
   * @param iNumPhotos Anzahl der im Verzeichnis vorhandenen Photos oder NULL.
   * @param dirStat Verzeichnisstatistik oder NULL.
   * @param photoInFileSystem Foto fuer das Vorschaubild des Verzeichnisses oder NULL.
   * @throws Exception
   */
  public void updateDirectory(File f, Integer iNumPhotos, DirectoryStatistic dirStat, PhotoInFileSystem photoInFileSystem)
      throws java.lang.Exception {
    // Inserts the directory if it is unknown. Otherwise it sets the last-update time, the optional
    // count and the thumbnail, and updateDirectoryDatesAndTitle recomputes the dates and saves
    // everything in one save.
    if (!f.isDirectory())
      throw new IllegalArgumentException("File must be a directory");
    if (GenLog.isTracelevel(4)) {
      GenLog.dumpDebugMessage("DbWrapper.updateDirectory: " + f + ", " + iNumPhotos);
    }
    OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(SELECT_DIRECTORY);
    List<ODocument> res = getDbSession().command(query).execute(PicApportUtil.getAbsolutePath(f));

    if (res.isEmpty()) {
      insertDirectory(f, iNumPhotos, dirStat, photoInFileSystem);
    } else {
      ODocument doc = res.get(0);
      doc.field(Field.DIRECTORY_LAST_UPDATE.getName(), new Date(f.lastModified()));
      if (iNumPhotos != null) {
        doc.field(Field.DIRECTORY_NUM_PHOTOS.getName(), iNumPhotos);
      }

      // Update dir-thumb
      if (null != photoInFileSystem) {
        String curThumbFile = doc.field(Field.DIRECTORY_THUMB_FILE.getName());
        String newThumbFile = photoInFileSystem.getOriginalFileName();
        // The thumbnail is rebuilt only when the chosen photo file changed. A failed thumbnail
        // creation (null) leaves the old thumbnail and file name in place.
        if (!newThumbFile.equals(curThumbFile)) {
          byte[] thumb = Directory.createThumbnail(photoInFileSystem);
          if (null != thumb) {
            doc.field(Field.DIRECTORY_THUMB.getName(), thumb);
            doc.field(Field.DIRECTORY_THUMB_FILE.getName(), photoInFileSystem.getOriginalFileName());
          }
        } // if newThumbFile
      } // if photoInFileSystem

      updateDirectoryDatesAndTitle(doc);
    }
  }

  /**
   * Fuegt ein neues Record in die Datenbank ein.
   * 
   * @param f
   */
  private Directory insertDirectory(File f, Integer iNumPhotos, DirectoryStatistic dirStat, PhotoInFileSystem photoInFileSystem) {
    if (!f.isDirectory()) {
      throw new IllegalArgumentException("File must be a directory");
    }
    if (GenLog.isTracelevel(4)) {
      String magPrint = "no directory thumb available";
      if (null != photoInFileSystem) {
        magPrint = photoInFileSystem.getFileWithJpgImage().getAbsolutePath() + " exits=" + photoInFileSystem.getFileWithJpgImage().exists();
      }
      GenLog.dumpDebugMessage("DbWrapper.insertDirectory: " 
          + f 
          + ", " 
          + iNumPhotos
          + " thumb:"
          + magPrint);
    }
    ODatabaseSession dbSession = getDbSession();
    // Directory builds the document from the file, count, statistic and optional thumbnail photo,
    // and saves it with this session.
    Directory dir = new Directory(f, iNumPhotos, dirStat, photoInFileSystem);
    dir.save(dbSession);
    return dir;
  }

  public long getNoThumbCount() {
    ODatabaseSession dbSession = getDbSession();
    String sql = SELECT_PHOTO_NO_THUMB;
    List<ODocument> result = dbSession.query(new OSQLSynchQuery(sql));
    ODocument first = result.get(0);
    // The count arrives as a number of unknown type, so it goes through its string form.
    return Long.parseLong(first.field("count").toString());
  }

  /**
   * Order of the maintenance pass: prune directories, reset the reopen countdown, prune and repair
   * photos, then import or export user tags, and finally count the crawler pass. Any exception is
   * logged and queues the "dbinit" command.
   */
  public void dbservice(DbWorker worker) {
    try {
      PicApportStatus.getInstance().startDbService();
      reorgDirectorys(worker);
      forceReopen();
      reorgPhotos(worker);
      checkForTagExport(worker);
      FingerprintManager.getInstance().incrementCrawlerCount();
      PicApportStatus.getInstance().stopDbService();
    } catch (Exception e) {
      GenLog.dumpException(e);
      PicApportCmdQueue.executeCommand("dbinit"); // NOPMD
    }
  }

  public void exportmetadata(DbWorker worker) {
    PrintWriter pw = null;
    try {
      File f = PicApportProperties.getInstance().getFileInPicApportHome("PicApportMeta.xml");
      PicApportCmdQueue.statusMessage(StringUtil.getFormattedString(res, "Status.Exporting", PicApportUtil.getAbsolutePath(f)));

      // Writes a UTF-8 XML document to PicApportMeta.xml in the PicApport home, one element per
      // photo. Photos written before a stop request stay in the file.
      pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8"));
      pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

      XMLUtil.generateXMLTag(pw, "PicApportPhotos", true);
      pw.println();
      for (ODocument doc : getDbSession().browseClass("Photo")) {
        if (worker.dbFunctionShouldStop()) {
          break;
        }
        Photo photo = new Photo(doc);
        photo.toXml(pw);
      } // for
      XMLUtil.generateXMLTag(pw, "PicApportPhotos", false);
      pw.println();
    } catch (Exception e) {
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpException(e);
      } else {
        GenLog.dumpExceptionError("DbWrapper.exportmetadata", e);
      }
    } finally {
      try {
        // The status message and the close of the writer run even when the export failed or was
        // stopped.
        PicApportCmdQueue.statusMessage(res.getString("Status.ExportingStopped"));
        if (pw != null) {
          pw.close();
        }
      } catch (Exception e) {
        GenLog.dumpException(e);
      }
    } // finally
  } // exportmetadata

  /**
   * exportUserTagsBeforShutdown sichert die Nutzertags vor Programmende, damit auch die Nutzertags gesichert sind, die noch nicht auf die
   * Platte geschrieben wurden.
   * 
   */
  public void exportUserTagsBeforShutdown() {
    // Exports every user still queued for export; nothing is done before user tags have been
    // initialised, so a first import cannot be overwritten by an empty export.
    if (PicApportStatus.getInstance().isUserTagsInitialized()) {
      try {
        UserManager um = UserManager.getInstance();
        String s = null;
        // Loops until getNextUserForExport returns null; each export rewrites the user's whole tag
        // file.
        do {
          s = um.getNextUserForExport();
          if (null != s) {
            File f = um.getUserTagFile(s);
            exportUserTagToFile(f, s);
          }
        } while (null != s);
      } catch (Exception e) {
        GenLog.dumpException(e);
      }
    }

  }

  /**
   * exportusertags. Export der Usertags aller Benutzer in deren Dateien.
   * 
   * @param worker
   */
  public void exportusertags(DbWorker worker) {
    try {
      // Exports every known user, not only those queued, showing a status message per user.
      for (String sUserId : UserManager.getInstance().getCcum().getUserIds(0)) {
        PicApportCmdQueue.statusMessage(StringUtil.getFormattedString(res, "Status.Exporting", "userTags:" + sUserId));
        File f = UserManager.getInstance().getUserTagFile(sUserId);
        exportUserTagToFile(f, sUserId);
      } // for

    } catch (Exception e) {
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpException(e);
      } else {
        GenLog.dumpExceptionError("DbWrapper.exportusertags", e);
      }
    } finally {
      try {
        PicApportCmdQueue.statusMessage(res.getString("Status.ExportingStopped"));
      } catch (Exception e) {
        GenLog.dumpException(e);
      }
    } // finally

  } // exportusertags

  /**
   * deleteAlluserTagsForUser loescht alle UserTags fuer einen User.
   * 
   * @param sUserId
   * 
   * @return Anzahl geloeschter Datensaetze.
   */
  public int deleteAlluserTagsForUser(String sUserId) {
    // Deletes each Usertags record of the user and recounts the likes of the photo it pointed to.
    // The return value counts successful deletions; failed records are logged and skipped.
    int lCount = 0;
    ODatabaseSession dbSession = getDbSession();
    List<ODocument> res = dbSession.command(new OSQLSynchQuery(SELECT_USERTAGSREORDS_BY_USER)).execute(sUserId);
    if (!res.isEmpty()) {
      if (GenLog.isTracelevel(3)) {
        GenLog.dumpInfoMessage("DbWrapper.deleteAlluserTagsForUser:" + sUserId + " numRecs=" + res.size());
      }
      ODocument doc = null;
      for (ODocument odoc : res) {
        try {
          doc = getUsertagsDocument(getDocId(odoc));
          // The photo position is kept in the id field for the like recount after the delete.
          this.id = parsePid(doc.field(Field.USERTAGS_LPHOTO.getName()).toString(), 0);
          doc.delete();
          Usertags.updateLikes(dbSession, createRecIdStringPhoto(this.id));
          lCount++;
        } catch (Exception e) {
          if (GenLog.isTracelevel(4)) {
            GenLog.dumpException(e);
          } else {
            GenLog.dumpExceptionError("DbWrapper.deleteAlluserTagsForUser", e);
          }
        }
      } // for
    } // if
    return lCount;
  }

  /**
   * exportUserTagToFile Schreibt alle UserTags-Eintraege in die Datei "File". Wenn keine Eintraege exportiert wurden, so wird die Datei
   * geloescht.
   * 
   * @param f
   * @param sUserId
   * 
   * @return Anzahl exportierter Datensaetze
   */
  public int exportUserTagToFile(File f, String sUserId) {
    int lCount = 0;
    File f2 = null;
    long lTime = System.currentTimeMillis();

    List<ODocument> res = getDbSession().command(
        new OSQLSynchQuery(SELECT_USERTAGSREORDS_BY_USER)).execute(sUserId);

    UserManager um = UserManager.getInstance();

    try {
      // The user's file lock covers writing, moving and deleting, and the finally block always
      // releases it.
      um.lockUserFileAccess(sUserId);

      if (!res.isEmpty()) {
        f2 = new File(f.getAbsolutePath() + ".tmp");
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f2),
            "UTF-8"));) {
          ODocument doc = null;
          for (ODocument odoc : res) {
            try {
              doc = getUsertagsDocument(getDocId(odoc));
              id = parsePid(doc.field(Field.USERTAGS_LPHOTO.getName()).toString(), 0);
              photoDoc = getPhotoDocument(id);
              if (null != photoDoc) {
                // Photos without an id get one created and saved here, so an exported line can
                // later be matched by id if the file has moved.
                String sPhotoId = getOrCreatePhotoId(photoDoc);
                Integer iRating = doc.field(Field.USERTAGS_RATING.getName());
                String sPhotoFileName = photoDoc.field(Field.PHOTO_FILE_NAME.getName());
                String sTags = doc.field(Field.USERTAGS_TAGS.getName());
                JSONArray jsArray;
                if (null == sTags || sTags.trim().length() <= 0) {
                  jsArray = new JSONArray(new Object[] { sPhotoId, iRating, sPhotoFileName });
                } else {
                  jsArray = new JSONArray(new Object[] { sPhotoId, iRating, sPhotoFileName, sTags });
                }
                pw.println(jsArray.toString());
                lCount++;
              }
            } catch (Exception e) {
              if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);
              } else {
                GenLog.dumpExceptionError("DbWrapper.exportUserTagToFile.line", e);
              }
            }
          } // for
        } catch (Exception e) {
          if (GenLog.isTracelevel(4)) {
            GenLog.dumpException(e);
          } else {
            GenLog.dumpExceptionError("DbWrapper.exportUserTagToFile.openfile", e);
          }
        }
      } // if res.isEmpty()
      try {
        // When no line was written the target file is deleted instead of replaced, so a user
        // without tags has no tag file.
        if (lCount < 1) {
          FileUtil.deleteFile(f);
        } else {
          if (null != f2) {
            Files.move(f2.toPath(), f.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
          }
        }
      } catch (Exception e) {
        if (GenLog.isTracelevel(4)) {
          GenLog.dumpException(e);
        } else {
          GenLog.dumpExceptionError("DbWrapper.exportUserTagToFile.rename", e);
        }
      }
      if (GenLog.isTracelevel(3)) {
        if (lCount > 0) {
          GenLog.dumpInfoMessage("Usertags.exportToFile: "
              + f.getAbsolutePath()
              + ". "
              + lCount
              + " records exported in "
              + (System.currentTimeMillis() - lTime)
              + "ms.");
        } else {
          GenLog.dumpInfoMessage("Usertags.exportToFile: "
              + f.getAbsolutePath()
              + ". No usertags found. File removed.");
        }
      } // if
    } finally {
      um.unLockUserFileAccess(sUserId);
    }

    return lCount;
  }

  /**
   * Imports from the user's import file and then exports again to the normal tag file, so that
   * file reflects the merged database state.
   */
  public void importusertags(DbWorker worker, String sUserId) {
    try {
      UserManager.getInstance().getCcum().getUser(sUserId);
      File f = Usertags.getUtImportFile(sUserId, false);
      GenLog.dumpFormattedMessage("Start importing tags from " + f.getAbsolutePath());
      int nImported = importUserTagsFromFile(f, sUserId);
      GenLog.dumpFormattedMessage("" + nImported + " records imported.");
      PicApportStatus.getInstance().updateUpdateFotos();
      // Jetzt noch den Export anstossen
      UserManager um = UserManager.getInstance();
      File fo = um.getUserTagFile(sUserId);
      exportUserTagToFile(fo, sUserId);
    } catch (Exception e) {
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpException(e);
      } else {
        GenLog.dumpExceptionError("DbWrapper.importusertags", e);
      }
    }

  }

  /**
   * importusertags importiert die Usertag-Dateien aller Nutzer in die Datenbank.
   * 
   * @param worker
   */
  public void importusertags(DbWorker worker) {
    try {
      // Imports each known user's normal tag file; one user's failure ends the loop for the
      // remaining users.
      for (String sUserId : UserManager.getInstance().getCcum().getUserIds(0)) {
        PicApportCmdQueue.statusMessage(StringUtil.getFormattedString(res, "Status.Importing", "userTags:" + sUserId));
        File f = UserManager.getInstance().getUserTagFile(sUserId);
        importUserTagsFromFile(f, sUserId);
      } // for
    } catch (Exception e) {
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpException(e);
      } else {
        GenLog.dumpExceptionError("DbWrapper.importusertags", e);
      }
    } finally {
      try {
        PicApportCmdQueue.statusMessage(res.getString("Status.ImportingStopped"));
      } catch (Exception e) {
        GenLog.dumpException(e);
      }
    } // finally

  } // importusertags

  /**
   * updateUserTags aktualisiert die Usertags in der Datenbank. Die Methode gibt {@link Usertags#updateToDatabase(ODatabaseSession,
   * boolean)} 1:1 weiter.
   * 
   * @param usertags
   * @param force
   * @return
   */
  public int updateUserTags(Usertags usertags, boolean force) {
    // The return value is whatever Usertags.updateToDatabase returns.
    return usertags.updateToDatabase(getDbSession(), force);
  }

  /**
   * getUserTagsForPhoto liefert die Usertags fuer ein bestimmtes Photo
   * 
   * @param photoDoc Das Photo, zu dem man die UserTags ermitteln moechte.
   * @param sUserId User, von dem man die UserTag-Daten benoetigt.
   * @return
   */
  public Usertags getUserTagsForPhoto(ODocument photoDoc, String sUserId) {
    ODatabaseSession dbSession = getDbSession();
    // The photo's record id string "#cluster:position" is the lPhoto key that Usertags loads by.
    String recId = photoDoc.getIdentity().toString();
    Usertags usertags = new Usertags(recId, sUserId);
    usertags.loadFromDatabase(dbSession);
    return usertags;
  }

  /**
   * importUserTagsFromFile importiert alle UserTags aus einer Datei in die Datenbank.
   * 
   * @param f
   * @param sUserId
   * @return importierte Datensaetze
   */
  public int importUserTagsFromFile(File f, String sUserId) {
    // Reads a JSON-lines tag file ([photoId, rating, fileName, optional tags]). Each photo is
    // matched by file name first and by photo id second, and its Usertags are written with force.
    // The count is the number of matched lines, not records.
    int lCount = 0;
    int numLine = 0;
    long lTime = System.currentTimeMillis();
    UserManager um = UserManager.getInstance();

    if (f.exists()) {

      try {
        um.lockUserFileAccess(sUserId);

        try (BufferedReader br =
            new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF8"));) {
          Usertags usertags = null;
          String line = null;
          int iRating;
          List<ODocument> res;
          while ((line = br.readLine()) != null) {
            numLine++;
            try {
              JSONArray js = new JSONArray(line);
              String sPhotoId = js.getString(0);
              iRating = js.getInt(1);
              String sFileName = js.getString(2);
              String sTags = null;
              if (js.length() > 3) {
                sTags = js.getString(3);
              }
              // The file name is tried first because a photo id can be on several records; the id
              // is used only when the file has moved.
              res = getPhotosFromFileIndex(sFileName);
              if (null == res) {
                if (GenLog.isTracelevel(2)) {
                  GenLog.dumpWarningMessage("DbWrapper.importUserTagsFromFile: Photofile not found try by photoId: "
                      + sPhotoId
                      + " "
                      + sFileName);
                }
                res = getPhotosFromIdIndex(sPhotoId);
              } // if !res
              if (null != res) {
                ODatabaseSession dbSession = getDbSession();
                for (ODocument doc : res) {
                  // Every record that matched gets its own Usertags entry for this user.
                  String recId = parseRecId(doc.getRecord().toString(), 1);
                  usertags = new Usertags(recId, sUserId);
                  usertags.setRating(iRating);
                  usertags.setTags(sTags);
                  usertags.updateToDatabase(dbSession, true);
                } // for
                lCount++;
              } else {
                if (GenLog.isTracelevel(2)) {
                  GenLog.dumpWarningMessage("DbWrapper.importUserTagsFromFile: Photo not found: "
                      + sPhotoId
                      + " "
                      + sFileName);
                }
              } // if
            } catch (Exception eLine) {
              // A broken or unmatched line is logged and skipped; the rest of the file is still
              // read.
              GenLog.dumpExceptionError("DbWrapper.importUserTagsFromFile line=" + numLine, eLine);
              if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(eLine);
              }
            }
          } // while
        } catch (Exception eFile) {
          if (GenLog.isTracelevel(4)) {
            GenLog.dumpException(eFile);
          } else {
            GenLog.dumpExceptionError("DbWrapper.importUserTagsFromFile", eFile);
          }
        }
        if (GenLog.isTracelevel(3)) {
          GenLog.dumpInfoMessage("Usertags.importFromFile: "
              + f.getAbsolutePath()
              + ". "
              + lCount
              + " records imported in "
              + (System.currentTimeMillis() - lTime)
              + "ms.");
        } // if
      } finally {
        um.unLockUserFileAccess(sUserId);
      }
    } // if f.exists()

    return lCount;
  } // importFromFile

  /**
   * checkForTagExport fuehrt bei Bedarf den initialen Import der Usertags durch und exportiert danach die Usertags aller Benutzer,
   * die zum Export anstehen.
   * 
   * @param worker
   */
  private void checkForTagExport(DbWorker worker) {

    // On the first pass after start, an import required by a newly created database runs first.
    // The initialised flag is set only once the database no longer asks for the import, and
    // exports start only after that.
    boolean bCheckAllAccounts = false;
    ODatabaseSession dbSession = getDbSession();
    if (!PicApportStatus.getInstance().isUserTagsInitialized()) {
      bCheckAllAccounts = true;
      if (PicApportDBService.getInstance().isUsertagImportRequired(dbSession)) {
        if (GenLog.isTracelevel(3)) {
          GenLog.dumpInfoMessage("DbWrapper.checkForTagExport: Start initial import of user-tags after database has been created.");
        }
        importusertags(worker);
        PicApportDBService.getInstance().clearUsertagImportRequired(dbSession);
        if (!PicApportDBService.getInstance().isUsertagImportRequired(dbSession)) {
          PicApportStatus.getInstance().setUserTagsInitialized(true);
        }
      } else {
        PicApportStatus.getInstance().setUserTagsInitialized(true);
      }

    }

    if (PicApportStatus.getInstance().isUserTagsInitialized()) {
      // After the first initialisation every account is checked once for export, and then the
      // export queue is drained.
      if (bCheckAllAccounts) {
        UserManager.getInstance().checkUserAccountsForTagExport();
      }
      String s = null;
      do {
        UserManager um = UserManager.getInstance();
        s = um.getNextUserForExport();
        // A stop request ends the loop before the user just taken from the queue is exported.
        if (worker.dbFunctionShouldStop()) {
          break;
        }
        try {
          if (null != s) {
            File f = UserManager.getInstance().getUserTagFile(s);
            exportUserTagToFile(f, s);
          }
        } catch (Exception e) {
          GenLog.dumpException(e);
        }

      } while (null != s);
    }

  }

  /**
   * getAllTagsOfUser. Liefert die Tags eines Benutzers zurueck, die sich in seinen Usertags befinden.
   * 
   * @param userId
   * @return
   */
  public Set<String> getAllTagsOfUser(String userId) {
    // Collects the distinct tags of all the user's Usertags rows, sorted by TreeSet order,
    // splitting each stored tag list through TagList. Errors give the tags collected so far.
    TreeSet<String> tags = new TreeSet<String>();
    try {
      List<ODocument> docs =
          getDbSession().query(new OSQLSynchQuery(SELECT_USERTAGS_ALL_TAGS_OF_USER), userId);
      for (ODocument oDocument : docs) {
        new TagList(oDocument.field(Field.USERTAGS_TAGS.getName()).toString(), false).addToSet(tags);
      }
    } catch (Exception e) {
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpException(e);
      } else {
        GenLog.dumpExceptionError("DbWrapper.getAllTagsOfUser", e);
      }
    }
    return tags;
  }

  /**
   * reorgPhotos geht einmal durch die ganze Photo-Tabelle der Datenbank, entfernt nicht mehr vorhandene Photos, laedt fehlende
   * Vorschaubilder und aktualisiert bei Bedarf den Fuzzy-Index.
   */
  private void reorgPhotos(DbWorker worker) {
    // One pass over all Photo records: remove photos whose file is gone or excluded, create
    // missing thumbnails, and rebuild fuzzy fields when the fuzzy index version changed. The new
    // version is stored only when the pass was not stopped, so a stopped pass is redone next time.
    int iC = 0;
    int iFuzzy = 0;
    int iDontWorkWithDatabase = 0;

    boolean bUpdateFuzzyIndexRequiered = false;
    String[] rootFileNames = PicApportProperties.getInstance().getRootFileNames();
    ODatabaseSession dbSession = getDbSession();

    String sCurrentFuzzyIndex = PicApportDBService.getInstance().getFuzzySearchVersion(dbSession);
    String sNewFuzzyIndex = FuzzySearchManager.getInstance().checkForFuzzyUpdate(sCurrentFuzzyIndex);

    // Wenn eingetragener Fuzzy-Index nicht dem neuen entspricht, so muss der Fuzzy-Index neu berechnet werden.
    if (!sNewFuzzyIndex.equals(sCurrentFuzzyIndex)) {
      bUpdateFuzzyIndexRequiered = true;
    }
    for (ODocument doc : dbSession.browseClass("Photo")) {
      if (worker.dbFunctionShouldStop()) {
        iDontWorkWithDatabase = 1;
        break;
      }
      // A removed record is skipped for thumbnail and fuzzy work. A failed removal check also
      // returns true and is skipped in the same way.
      if (checkPhotoForRemoval(doc, rootFileNames, null)) {
        // Wenn die Datei geloescht wurde, so kann das Bild nicht mehr auf Thumb oder Fuzzy bearbeitet werden.
        PicApportStatus.getInstance().addPhotosRemoved(1);
        try {
          // Slow down the DB
          dynamicSleep(100);
        } catch (InterruptedException e2) {
          iDontWorkWithDatabase = 1;
          break;
        }

        continue;
      }
      PicApportStatus.getInstance().addPhotosChecked(1);

      // Wenn die DB gerade neu angelegt / befuellt wird, so zeigt die Statusleiste
      // diese Infos an.
      if (PicApportStatus.getInstance().isInInitialDbBuild()) {
        PicApportCmdQueue.crawlerMessage(PicApportStatus.getInstance().getInitialBuildMessage());
      }
      if (doc.field(Field.PHOTO_THUMB.getName()) == null) {
        try {
          String sFileName = doc.field(Field.PHOTO_FILE_NAME.getName()).toString();
          GenLog.dumpInfoMessage("Loading thumb for " + sFileName);
          Photo p = new Photo(doc);
          PhotoInFileSystem f = p.getPhotoInFileSystem();

          byte[] bs = CcJpegUtils.getInstance().createThumbImage(
              f.getFileWithJpgImage(),
              PicApportProperties.getInstance().getThumbHeight(),
              PicApportProperties.getInstance().getFotoThumbQuality(),
              PicApportProperties.getInstance().getFotoJpgScaleMethod());

          // When no thumbnail can be made, the dummy thumbnail is used only while trace level 3 is
          // on; otherwise the record keeps no thumbnail and is tried again on the next pass.
          if (bs == null && GenLog.isTracelevel(3)) {
            GenLog.dumpInfoMessage("DbWrapper.reorgPhotos: Default thumb created for: "
                + f.getJpgFileInOriginalPath().getAbsolutePath());
            bs = PicApportUtil.getDummyThumb();
          }
          if (bs != null) {
            doc.field(Field.PHOTO_THUMB.getName(), bs);
            doc.save();
            iC++;
          }
        } catch (Exception e) {
          if (GenLog.isTracelevel(4)) {
            GenLog.dumpException(e);
          } else {
            GenLog.dumpExceptionError("DbWrapper.dbservice", e);
          }
        }
      }

      if (bUpdateFuzzyIndexRequiered) {
        Photo p = new Photo(doc);
        String sOldIndex = p.getFuzzySearch();
        p.updateTextAndFuzzySearch();
        String sNewIndex = p.getFuzzySearch();
        if (!sNewIndex.equals(sOldIndex)) {
          if (GenLog.isTracelevel(4)) {
            GenLog.dumpDebugMessage("DbWrapper.reorgPhotos-updateFuzzyIndexRequired yes: "
                + p.getTextSearch());
          }

          // Das Setzen des FuzzyIndex sollte IMMER mit Zwischenspeichern und Setzen des neuen Index
          // erfolgen. Ansonsten kann es sich nicht verlaesslich selbst aktualisieren.
          doc.field(Field.PHOTO_FUZZY_SEARCH.getName(), "");
          doc.save();

          doc.field(Field.PHOTO_FUZZY_SEARCH.getName(), sNewIndex);
          doc.save();
          iFuzzy++;
        }
      }

      try {
        // Slow down the DB
        dynamicSleep(100);
      } catch (InterruptedException e) {
        iDontWorkWithDatabase = 1;
        break;
      }
    }

    // Wenn alles komplett durchgelaufen ist, so muss noch eingetragen werden, dass der Fuzzy-Index zur
    // aktuellen Version passt.
    if (iDontWorkWithDatabase == 0) {
      if (bUpdateFuzzyIndexRequiered) {
        PicApportDBService.getInstance().updateFuzzySearchVersion(dbSession, sNewFuzzyIndex);
      }
    }

    String s = "" + iC + " thumbs loaded.";
    if (iC > 0) {
      GenLog.dumpFormattedMessage(s);
    } else {
      GenLog.dumpDebugMessage(s);
    }

    s = "" + iFuzzy + " fuzzy index updates.";
    if (iFuzzy > 0) {
      GenLog.dumpFormattedMessage(s);
    } else {
      GenLog.dumpDebugMessage(s);
    }
  } // reorgPhotos

  /**
   * dynamicSleep pausiert den Thread, wenn aktuelle Abfragen laufen. <br>
   * Bei Abfragen darf der DB-Crawler nicht so schnell intervenieren.
   * 
   * @param millis Millisekunden, die gewartet werden, wenn Abfragen laufen.
   * @throws InterruptedException
   */
  private void dynamicSleep(int millis) throws InterruptedException {
    // While any search is running, the loop pauses the given milliseconds per photo; otherwise it
    // only calls sleep(0). An interrupt during the sleep stops the pass.
    if (currentQueryCount.get() > 0) {
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpDebugMessage("DbWrapper.dynamicSleep: "
            + currentQueryCount.get()
            + " queries running. DB reorg sleep "
            + millis
            + " millis.");
      }
      Thread.sleep(millis);
    } else {
      Thread.sleep(0);
    }
  }

  /**
   * Checks every Directory record for removal until a stop request or an interrupt.
   */
  private void reorgDirectorys(DbWorker worker) {
    String[] rootFileNames = PicApportProperties.getInstance().getRootFileNames();
    ODatabaseSession dbSession = getDbSession();
    for (ODocument doc : dbSession.browseClass("Directory")) {
      if (worker.dbFunctionShouldStop()) {
        break;
      }
      checkDirectoryForRemoval(doc, rootFileNames);
      try {
        Thread.sleep(0);
      } catch (InterruptedException e) {
        break;
      }
    }
  }

  /**
   * checkPhotoForRemoval loescht ein Foto aus der Datenbank, wenn das Photo entweder nicht mehr vorhanden ist, ausserhalb der
   * Wurzelverzeichnisse liegt oder anhand der Default-Filter vom Aufnehmen in die DB ausgeschlossen werden kann.
   * 
   * <p>Die Cache-Datei und die Schatten des Photos werden dabei geloescht.
   * 
   * @param photoDoc zu pruefendes Photo-Dokument
   * @param rootFileNames Liste der Wurzelverzeichnisse
   * @param photoInFileSystem Wenn bereits vorhanden: Pfade zum Ori-Bild und dem Vorschaubild.
   * @return true, wenn das Photo-Document geloescht wurde oder bei der Pruefung ein Fehler auftrat.
   */
  public boolean checkPhotoForRemoval(ODocument photoDoc, String[] rootFileNames, PhotoInFileSystem photoInFileSystem) {
    // Deletes the Photo record and its side data when the file is gone, matches the removal filter
    // or lies outside all root directories. It returns true when the record was deleted or an
    // error occurred.
    boolean retval = false;
    try {
      String sFileName = photoDoc.field(Field.PHOTO_FILE_NAME.getName()).toString();
      boolean bRemove = false;

      File f = null;
      if (null == photoInFileSystem) {
        photoInFileSystem = new PhotoInFileSystem(sFileName);
      }

      f = photoInFileSystem.getOriginalFile();

      if (!f.exists() || PicApportUtil.shouldFotoFileRemoved(photoInFileSystem.getJpgFileInOriginalPath())) {
        bRemove = true;
      } else {
        // Photos ausserhalb der Wurzelverzeichnisse werden entfernt.
        bRemove = true;
        for (String s : rootFileNames) {
          if (sFileName.startsWith(s)) {
            bRemove = false;
            break;
          }
        }
      }
      if (bRemove) {
        if (GenLog.isTracelevel(3)) {
          GenLog.dumpInfoMessage("DbWrapper.checkPhotoForRemoval.remove: " + sFileName);
        }
        // With checkRootBeforeDBremove on and the file missing, a missing root directory is taken
        // as an unconnected drive, and the record is kept (false is returned).
        if (PicApportProperties.getInstance().checkRootBeforeDBremove() && !f.exists()) {
          // Wenn das Wurzelverzeichnis nicht vorhanden ist, wird von einem nicht angeschlossenen Laufwerk ausgegangen
          // und das Photo aus der DB NICHT geloescht.
          for (String s : rootFileNames) {
            if (sFileName.startsWith(s)) {
              if (!(new File(s)).exists()) {
                if (GenLog.isTracelevel(3)) {
                  GenLog.dumpInfoMessage("DbWrapper.checkPhotoForRemoval: rootDir "
                      + s
                      + " does not exist. Assume unconnected drive. Photo will not be removed from DB.");
                }
                return retval;
              }
            }
          }
        }

        PicApportStatus.getInstance().updateUpdateFotos();

        // Cleanup order matters: user tags, cache file and shadow files go first; the old keywords
        // are read before delete(); the timeline and the trees are updated afterwards from the
        // deleted document's in-memory fields.
        deleteUserTags(
            photoDoc.getIdentity().toString());

        PicApportFilePhotoCache.getInstance().deleteCacheFile(photoInFileSystem);

        photoInFileSystem.deleteShadows();

        // Der Schluesselbaum muss bereinigt werden.
        String sOldKeywords = (String) photoDoc.field(Field.PHOTO_KEYWORDS_SEARCH.getName());
        String sOldPersons = (String) photoDoc.field(Field.PHOTO_PERSONS.getName());

        photoDoc.delete();

        // Ueberpruefe ob die Timeline angepasst werden muss.
        checkForTimelineUpdate(photoDoc);

        reorgKeywordTreeAfterUpdate("keywords", sOldKeywords, null);
        reorgKeywordTreeAfterUpdate("persons", sOldPersons, null);

        retval = true;
      } // if doc muss geloescht werden
    } catch (Exception e) {
      retval = true;
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpException(e);
      } else {
        GenLog.dumpExceptionError("DbWrapper.checkPhotoForRemoval", e);
      }
    }
    return retval;
  } // checkPhotoForRemoval

  /**
   * renamePhotoFile verschiebt die Photo-Datei von einem Verzeichnis in ein anderes. UserTags-Export und Zeitleiste werden waehrend
   * des Verschiebens nachgezogen.
   * 
   * @param photoDoc Photo-Dokument des Fotos, das verschoben werden soll. Wird nach dem Verschieben aktualisiert.
   * @param photoInFileSystem Photo-File-System
   * @param fileNewName Neue Position der Datei
   * @throws IOException
   * @throws InterruptedException
   */
  public void renamePhotoFile(ODocument photoDoc, PhotoInFileSystem photoInFileSystem, File fileNewName) throws IOException,
      InterruptedException {
    // The cache file is deleted before the rename, since it is tied to the old file. The new path
    // is then stored with the text and fuzzy fields blanked, and both are recomputed and saved
    // again, the same two-step save as in reorgPhotos.
    PicApportStatus.getInstance().updateUpdateFotos();
    PicApportFilePhotoCache.getInstance().deleteCacheFile(photoInFileSystem);
    PhotoInFileSystem newPic = photoInFileSystem.rename(fileNewName);

    // 1. Alten Namen ersetzen.
    photoDoc.field(Field.PHOTO_FILE_NAME.getName(), newPic.getPathNameForDB());
    photoDoc.field(Field.PHOTO_TEXT_SEARCH.getName(), "");
    photoDoc.field(Field.PHOTO_FUZZY_SEARCH.getName(), "");
    photoDoc.save();
    Photo photo = getPhoto(photoDoc);

    // 2. Text- und Fuzzy-Suche neu berechnen.
    photoDoc.field(Field.PHOTO_TEXT_SEARCH.getName(), photo.updateTextAndFuzzySearch());
    photoDoc.field(Field.PHOTO_FUZZY_SEARCH.getName(), photo.getFuzzySearch());
    photoDoc.save();

    // Every user who has tags on this photo is queued for export, because their files store the
    // file name.
    exportAllUsertagsForPhoto(parsePid(photoDoc.getIdentity().toString(), 0));
    // Called without a creation date, so the Directory found from the new file name has its photo
    // count decreased (not below zero) and its dates recomputed.
    checkForTimelineUpdate(photoDoc);
  }

  /**
   * Deletes the Directory record when the directory is gone, filtered, or outside all roots. A
   * separator is appended before the root test, so a root given as "/pictures/" also matches the
   * directory "/pictures" itself.
   */
  private boolean checkDirectoryForRemoval(ODocument doc, String[] rootFileNames) {
    boolean retval = false;
    try {
      String sDirectoryName = doc.field(Field.DIRECTORY_NAME.getName()).toString();
      boolean bRemove = false;

      File f = new File(sDirectoryName);
      if (!f.exists() || PicApportUtil.shouldFotoFileRemoved(f)) {
        bRemove = true;
      } else {
        // Verzeichnisse ausserhalb der Wurzelverzeichnisse werden entfernt.
        bRemove = true;
        for (String s : rootFileNames) {
          if ((sDirectoryName + File.separator).startsWith(s)) {
            bRemove = false;
            break;
          }
        }
      }
      if (bRemove) {
        if (GenLog.isTracelevel(3)) {
          GenLog.dumpInfoMessage("DbWrapper.checkDirctoryForRemoval.remove: " + sDirectoryName);
        }
        doc.delete();
        retval = true;
      }
    } catch (Exception e) {
      retval = true;
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpException(e);
      } else {
        GenLog.dumpExceptionError("DbWrapper.checkDirctoryForRemoval", e);
      }
    }
    return retval;
  } // checkDirectoryForRemoval

  /**
   * 
   */
  public void initDB() {
    // Sets the version entry of the "picapport" dictionary record to "0.0".
    ODocument dict = getDbSession().getDictionary().get("picapport").getRecord();
    dict.field("picapport-db-version", "0.0");
    dict.save();
  }

  /**
   * @param doc
   * @return
   */
  private int getDocId(ODocument doc) {
    // Index entries and records are identified by the number after the last ':' of their string
    // form, without its last character.
    return parsePid(doc.getRecord().toString(), 1);
  }

  /**
   * parseRecordId. macht aus einem String wie "#9:98" die lpid 98
   * 
   * @param sPid
   * @param lNumberOfTrailingBytesToCut
   * @return
   */
  public static final int parseRecordId(String sPid, int lNumberOfTrailingBytesToCut) {
    // "#9:98" with 0 trailing characters to cut gives 98. With 1, the last character is dropped
    // before converting, which callers use for strings with one closing character after the
    // number.
    sPid = sPid.substring(sPid.lastIndexOf(':') + 1, sPid.length() - lNumberOfTrailingBytesToCut);
    return StringUtil.string2int(sPid);
  }

  protected final int parsePid(String sPid, int lNumberOfTrailingBytesToCut) {
    return parseRecordId(sPid, lNumberOfTrailingBytesToCut);
  }

  /**
   * Keeps everything from the last '#' up to the cut, giving the "#cluster:position" form used in
   * Usertags.lPhoto.
   */
  private final String parseRecId(String sRecId, int lNumberOfTrailingBytesToCut) {
    int i = sRecId.lastIndexOf('#');
    String sPid = sRecId.substring(i, sRecId.length() - lNumberOfTrailingBytesToCut);
    return sPid;
  }

  /**
   * @param query SQL-Abfrage zu einem Index hin
   * @param iLength
   * @param queryParams
   * @return
   */
  private BitSet getBitSetFulltext(String query, int iLength, Object... queryParams) {
    // Size hints are at least 1000 bits; each hit sets the bit of its Photo cluster position.
    BitSet bitSetResult = new BitSet(Math.max(1000, iLength));
    ODatabaseSession dbSession = getDbSession();
    OSQLSynchQuery<ODocument> queryObject = new OSQLSynchQuery<ODocument>(query);
    List<ODocument> cub = dbSession.command(queryObject).execute(queryParams);
    for (ODocument oDocument : cub) {
      bitSetResult.set(getDocId(oDocument));
    }
    return bitSetResult;
  }

  private BitSet getBitSetFulltextLucene(String query, int iLength, String sQueryParams) {
    BitSet bitSetResult = new BitSet(Math.max(1000, iLength));
    ODatabaseSession dbSession = getDbSession();

    // Only this method escapes, so every Lucene query value is escaped once, after the tree
    // separators have been normalised by the callers.
    sQueryParams = StringUtil.substString(sQueryParams, LUCENE_NORMALIZE_IN, LUCENE_NORMALIZE_OUT);

    OResultSet oResultSet = dbSession.query(query, sQueryParams);
    while (oResultSet.hasNext()) {
      // OResult.getIdentity() returns an Optional, whose text ends in ']' after the position;
      // cutting one character leaves the number.
      bitSetResult.set(parsePid(oResultSet.next().getIdentity().toString(), 1));
    }
    return bitSetResult;
  }

  private BitSet getBitSetSpatialLucene(String query, int iLength, Object... queryParams) {
    BitSet bitSetResult = new BitSet(Math.max(1000, iLength));
    ODatabaseSession dbSession = getDbSession();

    OSQLSynchQuery queryObject = new OSQLSynchQuery(query);
    List<ODocument> cub = dbSession.command(queryObject).execute(queryParams);
    for (ODocument oDocument : cub) {
      // Spatial results are Photo records, so their cluster position is used directly.
      bitSetResult.set((int) oDocument.getIdentity().getClusterPosition());
    }
    return bitSetResult;
  }

  private BitSet getBitSetFulltextUsertags(String query, int iLength, Object... queryParams) {
    BitSet bitSetResult = new BitSet(Math.max(1000, iLength));
    ODatabaseSession dbSession = getDbSession();
    OSQLSynchQuery<ODocument> queryObject = new OSQLSynchQuery<ODocument>(query);
    List<ODocument> cub = dbSession.command(queryObject).execute(queryParams);
    ODocument doc = null;
    for (ODocument oDocument : cub) {
      // Usertags index entries lead to the Usertags record, whose lPhoto field
      // ("#cluster:position") gives the photo bit.
      doc = getUsertagsDocument(getDocId(oDocument));
      bitSetResult.set(parsePid(doc.field(Field.USERTAGS_LPHOTO.getName()).toString(), 0));
    }
    return bitSetResult;
  }

  /**
   * Sucht alle Photos unterhalb eines Verzeichnisses.
   * 
   * @param query Abfrage mit BETWEEN ? AND ?
   * @param bCollect true, wenn die Treffer in der BitSet gespeichert werden sollen
   * @param lLength
   * @param bIncludeSubdirectories true, wenn auch Photos aus Unterverzeichnissen geliefert werden sollen.
   * @param stat Zu nutzendes Statistik-Objekt oder NULL.
   * @param sDirectory Verzeichnisname
   * @return BitSet, wenn bCollect true ist, sonst NULL.
   */
  private BitSet getBitSetDirectory(String query, boolean bCollect, int lLength, boolean bIncludeSubdirectories, DirectoryStatistic stat,
      String sDirectory) {
    // The prefix always ends with a separator, so "/p/a" cannot also match "/p/ab".
    // Character.MAX_VALUE as the upper bound makes BETWEEN cover every key that starts with the
    // prefix.
    String sFrom = sDirectory;
    if (!sFrom.endsWith(File.separator)) {
      sFrom = sFrom + File.separator;
    }
    // Obergrenze des Bereichs fuer die BETWEEN-Abfrage
    String sTo = sFrom + Character.MAX_VALUE;
    return getBitSetDirectory(query, bCollect, lLength, bIncludeSubdirectories, stat, sFrom, sTo);
  }

  /**
   * @param query Abfrage auf den Dateinamen-Index
   * @param bCollect true, wenn die Treffer in der BitSet gespeichert werden sollen
   * @param lLength
   * @param bIncludeSubdirectories true, wenn auch Photos aus Unterverzeichnissen geliefert werden sollen.
   * @param stat Zu nutzendes Statistik-Objekt oder NULL.
   * @param queryParams
   * @return BitSet, wenn bCollect true ist, sonst NULL.
   */
  private BitSet getBitSetDirectory(String query, boolean bCollect, int lLength, boolean bIncludeSubdirectories, DirectoryStatistic stat,
      Object... queryParams) {
    // iLen is the length of the bound lower prefix, whose last character is the separator. Without
    // subdirectories, a key with another separator after iLen + 1 is skipped: with prefix "/p/a/",
    // "/p/a/x.jpg" is kept and "/p/a/sub/x.jpg" is not.
    BitSet bitSetResult = bCollect ? new BitSet(Math.max(1000, lLength)) : null;
    ODatabaseSession dbSession = getDbSession();
    OSQLSynchQuery<ODocument> queryObject = new OSQLSynchQuery<ODocument>(query);
    List<ODocument> cub = dbSession.command(queryObject).execute(queryParams);
    int iLen = queryParams[0].toString().length();
    for (ODocument oDocument : cub) {
      int lDocId = getDocId(oDocument);
      if (!bIncludeSubdirectories) {
        String s = oDocument.field("key").toString();
        if (s.indexOf(s.charAt(iLen - 1), iLen + 1) > 0) {
          continue;
        }
      }
      if (bCollect) {
        bitSetResult.set(lDocId);
      }
      if (null != stat) {
        // Each kept photo is loaded a second time for the statistic, so the statistic costs one
        // record load per photo.
        stat.update(getPhotoDocument(lDocId));
      }
    }
    return bitSetResult;
  }

  /**
   * tokenizeQuery zerlegt einen Querystring in seine einzelnen Komponenten.
   * 
   * @param query
   * @return
   */
  public String[] tokenizeQuery(String query) {
    // Splits a query into tokens. Whitespace separates tokens outside quotes, and "(" and ")" are
    // always single tokens. A single "+" or "-" is an operator token, while a doubled one starts a
    // like token. Quotes are recognised only after ':', '<', '>' or ','.
    if (query == null) {
      throw new NullPointerException("query");
    }
    List<String> tokens = new ArrayList<String>();
    char[] chars = query.toCharArray();

    for (int i = 0; i < chars.length; i++) {
      char c = chars[i];
      boolean inQuotes = false;
      boolean hadSpecial = false;
      if (Character.isWhitespace(c)) {
        continue;
      }

      if (c == '(' || c == ')') {
        tokens.add(new String(new char[] { c }));
        continue;
      }
      // "+" or "-" followed by the same sign is not an operator but the start of "++n" or "--n".
      if (c == '+' && (i + 1 >= chars.length || chars[i + 1] != '+')) {
        tokens.add(new String(new char[] { c }));
        continue;
      } else if (c == '-' && !(i + 1 < chars.length && chars[i + 1] == '-')) {
        tokens.add(new String(new char[] { c }));
        continue;
      }
      // Counts digits of the current token so a year range "nnnn-nnnn" can be recognised when its
      // '-' is reached.
      int amUndaran = Character.isDigit(c) ? 1 : 0;
      // true, solange das Token mit ++ oder -- beginnt und noch kein @ folgte
      boolean prefixplus = false;

      int j = i + 1;
      char before;
      for (; j < chars.length; j++) {
        c = chars[j];
        before = (j - 1) >= 0 ? chars[j - 1] : 0;
        if (Character.isWhitespace(c) && !inQuotes) {
          break;
        }
        // The doubled sign stays in the token and marks a like prefix. An '@' directly after it is
        // allowed, but any other non-digit ends the token, so "++5abc" becomes "++5" and "abc".
        if (j == i + 1 && ((chars[i] == '+' && c == '+') || (chars[i] == '-' && c == '-'))) {
          prefixplus = true;
          continue;
        }
        if (j == i + 2 && prefixplus && c == '@') {
          prefixplus = false;
          continue;
        }
        if (Character.isDigit(c)) {
          amUndaran++;
        } else {
          if (prefixplus) {
            break;
          }
        }

        // A '-' after exactly four digits, followed by four digits and then the end or a
        // delimiter, is kept, so "nnnn-nnnn" stays one token instead of "nnnn", "-", "nnnn".
        if (c == '-' && amUndaran == 4 && j + 4 < chars.length
            && Character.isDigit(chars[j + 1])
            && Character.isDigit(chars[j + 2])
            && Character.isDigit(chars[j + 3])
            && Character.isDigit(chars[j + 4])
            && (j + 4 == chars.length - 1
                || (chars[j + 5] == '(' || chars[j + 5] == ')'
                    || chars[j + 5] == '+' || chars[j + 5] == '-' || Character.isWhitespace(chars[j + 5])))) {
          continue;
        }

        // Keeps the second character of "#-tag" and "#+tag" inside the token.
        if (before == '#' && (c == '-' || c == '+')) {
          continue;
        }
        // A '-' between two digits, as in a date, stays in the token.
        if (c == '-' && j + 1 < chars.length && Character.isDigit(chars[j - 1]) && Character.isDigit(chars[j + 1])) {
          continue;
        }

        // A quote after a special character opens a quoted part in which spaces do not end the
        // token, as in dir:"my photos". An unescaped closing quote ends it.
        if (hadSpecial && !inQuotes && c == '"') {
          inQuotes = true;
          hadSpecial = true;
        } else if (c == ':' || c == '>' || c == '<' || c == ',') {
          hadSpecial = true;
        } else if (inQuotes && c == '"') {
          if (before != '\\') {
            inQuotes = false;
            hadSpecial = false;
          }
        } else if (!hadSpecial && (c == '(' || c == ')' || c == '+' || c == '-')) {
          break;
        }
      } // for j
      // Escaped quotes are unescaped, and i jumps to the last character consumed because the outer
      // loop adds one.
      tokens.add(new String(chars, i, (j - i)).replace("\\\"", "\""));
      i = j - 1;
    } // for i
    return tokens.toArray(new String[tokens.size()]);
  } // tokenizeQuery

  /**
   * Ermittelt die Anzahl der Photos, die der Suchfilter (query) fuer die Benutzersitzung liefert.
   * 
   * @param query Suchfilter zum Testen neuer Photos
   * @param usersession Benutzersitzung, deren Filter anzuwenden sind.
   * @return Anzahl gefundener Photos.
   */
  public int getNumNewPhotosSince(String query, UserSession usersession) {
    // Counts the photos the query yields for the session, filters included. Any failure, including
    // a query that produced no BitSet, is logged and gives 0.
    int iActualCnt = 0;
    try {
      QueryResult newGifts = loadBitSet(tokenizeQuery(query), usersession);
      iActualCnt = newGifts.getBits().cardinality();
    } catch (Exception e) {
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpException(e);
      } else {
        GenLog.dumpExceptionError("DbWrapper.getNumNewPhotosSince", e);
      }
    }

    return iActualCnt;
  } // getNumNewPhotosSince

  /**
   * Loads the photoIds from the list of photoFiles to an array of integer photoId.
   * 
   * @param picApportFotoList List of photo files with full pathnames.
   * @return Array of PhotoIds. Same size as list.
   */
  public int[] loadPhotoIds(PicApportFotoList picApportFotoList) {
    // Looks up each path in the file name index; unknown paths get -1, so the array stays aligned
    // with the list.
    long lTime = 0L;
    int[] picPhotoIds = new int[picApportFotoList.size()];
    if (GenLog.isTracelevel(4)) {
      lTime = System.currentTimeMillis();
    }

    ODocument doc;
    for (int i = 0; i < picPhotoIds.length; i++) {
      doc = getPhotoFileIndex(picApportFotoList.get(i));
      if (doc != null) {
        picPhotoIds[i] = getDocId(doc);
      } else {
        picPhotoIds[i] = -1;
      }
    }

    if (GenLog.isTracelevel(4)) {
      GenLog.dumpInfoMessage("DbWrapper.loadPhotoIds for "
          + picPhotoIds.length
          + " photos in "
          + (System.currentTimeMillis() - lTime)
          + " millis.");
    }
    return picPhotoIds;
  }

  /**
   * loadPhoto liefert das Photo zu einer Position in der Photo-Position List.
   * 
   * @param picApportFotoList PhotoFilelist aus dem Suchergebnis: PicApportStatus:getFotoList
   * @param photoPosition Bildposition innerhalb der Dateiliste
   * @return Photo-Objekt oder NULL, wenn das Photo nicht gefunden wurde.
   */
  public Photo loadPhoto(PicApportFotoList picApportFotoList, int photoPosition) {
    // Index lookup then record load; null when the path is unknown or the record cannot be loaded.
    ODocument doc = getPhotoFileIndex(picApportFotoList.get(photoPosition));
    if (doc != null) {
      doc = getPhotoDocument(getDocId(doc));
      if (doc != null) {
        return new Photo(doc);
      }
    }
    return null;
  } // method

  /**
   * Loads the Photo-Objects form the list of photoFile names that will be loaded from the database. The caller is responsible of
   * attaching additional information to the object (ratings, tags).
   * 
   * @param picApportFotoList List of photo files with full pathnames.
   * @return Liste of EMPTY photo objects.
   */
  public List<Photo> loadPhotos(PicApportFotoList picApportFotoList) {

    // null entries keep the list aligned with the input positions, so index i of the result always
    // belongs to file i.
    long lTime = 0L;
    List<Photo> fotos = new ArrayList<Photo>();

    // Lies erst mal die Photo-Ids
    int[] photoIds = loadPhotoIds(picApportFotoList);

    if (GenLog.isTracelevel(4)) {
      lTime = System.currentTimeMillis();
    }
    ODocument doc;
    for (int i = 0; i < photoIds.length; i++) {
      if (photoIds[i] >= 0) {
        doc = getPhotoDocument(photoIds[i]);
        if (doc != null) {
          Photo p = new Photo(doc);
          fotos.add(p);
        } else {
          fotos.add(null);
        }
      } else {
        fotos.add(null);
      }
    }

    if (GenLog.isTracelevel(4)) {
      GenLog.dumpInfoMessage("DbWrapper.loadPhotos for "
          + fotos.size()
          + " photos in "
          + (System.currentTimeMillis() - lTime)
          + " millis.");
    }
    return fotos;
  }

  /**
   * updateLike. Setzt fuer einen Benutzer ein Like eines Bildes.
   * 
   * @param uid Userid des Benutzers, in dessen Namen der Like gesetzt/geloescht wird.
   * @param photoId PhotoId, fuer die das Like veraendert wird.
   * @param jret Return JSON ResultObjekt oder NULL. Wenn JSON-Object uebergeben wird, so wird der JSON-Return hergestellt. Es enthaelt:
   *        {newCount:1,iLike:true}
   * @param newLikeValue 0 wenn Like entfernt, 1 wenn Like gesetzt. Alles andere liest den aktuellen Wert aus der DB und toggled ihn.
   */
  public void updateLike(String uid, int photoId, JSONObject jret, int newLikeValue) {
    // 0 removes the like, 1 sets it, and any other value toggles the stored state. The count
    // returned by updateToDatabase is reported as newCount.
    ODatabaseSession dbSession = getDbSession();
    Usertags usertags = new Usertags(createRecIdStringPhoto(photoId), uid);
    usertags.loadFromDatabase(dbSession);

    switch (newLikeValue) {
      case 0:
        usertags.setRating(0);
      break;
      case 1:
        usertags.setRating(1);
      break;
      default:
        usertags.toggleLike();
      break;
    }

    int newCounter = usertags.updateToDatabase(dbSession, true);

    if (null != jret) {
      jret.put("newCount", newCounter);
      jret.put("iLike", usertags.isLiked());
    }

    PicApportStatus.getInstance().updateUpdateFotos();

  }

  /**
   * getDateYYYYpattern liest das kurze Datumsformat anhand des Locales aus und ersetzt die Jahres-Tokens durch vierstellige
   * Jahreszahlen.
   * 
   * @param locale
   * @return
   */
  protected static String getDateYYYYpattern(Locale locale) {
    // Detect current pattern
    String s = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale)).toPattern();
    // Replace "yy" by "yyyy"
    s = StringUtil.substString(s, new String[] { "yy" }, new String[] { "yyyy" });
    return s;
  }

  /**
   * getAlternateDatePattern. Liefert zum uebergebenen Datumsmuster den Formatter des alternativen Musters.
   * 
   * @param toReplace Muster (keys), das ersetzt werden soll.
   * @return DateTimeFormatter. oder NULL.
   */
  protected static DateTimeFormatter getAlternateDatePattern(String toReplace) {
    // Logs every lookup and returns null when the pattern has no alternate, which leaves parseDate
    // with only two parsers.
    String s = alternateDatePatterns.get(toReplace);
    GenLog.dumpFormattedMessage("DbWrapper.getAlternateDatePattern: " + toReplace + " = " + s);

    if (null != s) {
      return DateTimeFormatter.ofPattern(s);
    }
    return null;
  }

  /**
   * HTML-Quelltext fuer die Zeitleiste der Verzeichnisse erstellen.
   * 
   * @param session Benutzersitzung, deren Verzeichnisfilter angewendet wird.
   * @return
   */
  public String createTimeline(UserSession session) {
    // Builds nested HTML of year and month checkboxes with one item per directory, newest first,
    // skipping directories the session may not see or that have no dates. Each item carries a date
    // query and a "dir:" search.
    long lTime = System.currentTimeMillis();
    StringBuilder sb = new StringBuilder();
    StringBuilder sbFooter = new StringBuilder();
    String sIChecked = " checked";
    String sYearEndTag = "";
    int lCount = 0;

    int selectedYear = -1;
    int selectedMonth = -1;
    DateFormat df = GenDate.getDateFormat(0);

    PicApportDirectoryFilter directoryFilter = session.getDirectoryFilter();
    ODatabaseSession dbSession = getDbSession();

    List<ODocument> result = dbSession.query(new OSQLSynchQuery(SELECT_TIMELINE));
    for (ODocument oDocument : result) {
      String sDirectory = (String) oDocument.field(Field.DIRECTORY_NAME.getName());

      // Filter auf Benutzerrechte
      if (null != directoryFilter
          && (!directoryFilter.isDirInList(sDirectory)
          || directoryFilter.getFileCount(sDirectory) < 1)) {
        continue;
      }
      GenDate gdStart = new GenDate((Date) oDocument.field(Field.DIRECTORY_OLDEST_PHOTO.getName()));
      GenDate gdEnd = new GenDate((Date) oDocument.field(Field.DIRECTORY_NEWEST_PHOTO.getName()));
      if (null == gdEnd || null == gdStart) {
        continue;
      }

      String sItemTitle = (String) oDocument.field(Field.DIRECTORY_TITLE.getName());
      // Without a stored title, the last path segment with '-' and '_' as spaces is used. If that
      // fails, the full path is used.
      if (null == sItemTitle) {
        try {
          sItemTitle = sDirectory.substring(sDirectory.lastIndexOf(File.separator) + 1);
          char[] chars = sItemTitle.toCharArray();
          sItemTitle = StringUtil.substChars(chars, DIRNAME_FROM, DIRNAME_TO);
        } catch (Exception e) {
          sItemTitle = sDirectory;
        }
      }
      sItemTitle = PicApportResourceServlet.escapeHtml(sItemTitle);
      String sAlias = PicApportUtil.createAliasSearchForPath(sDirectory);
      String search = "dir:\"" + sAlias + "\"";
      String directoryThumbUrl;

      search = PicApportResourceServlet.escapeEntitiesForVars(search);
      sAlias = PicApportResourceServlet.escapeEntitiesForVars(sAlias);

      String sTmp = GenDate.getDateInstance().format(gdStart.getTime());
      String sTmpEnd = GenDate.getDateInstance().format(gdEnd.getTime());
      String sItemQuery = null;
      // A span becomes the query ">=start <=end"; a single day becomes just that date.
      if (!sTmp.equals(sTmpEnd)) {
        sTmp = sTmp + " - " + sTmpEnd;
        sItemQuery = ">=" + df.format(gdStart.getTime()) + " <=" + df.format(gdEnd.getTime());
      } else {
        sItemQuery = df.format(gdStart.getTime());
      }
      lCount++;

      // Zeitliste

      if (lCount == 26) {
        sIChecked = "";
      }
      int newYear = gdStart.get(1);
      int newMonth = gdStart.get(2) + 1;
      String sMonthCapt = gdStart.getDisplayName(2, 2, Locale.getDefault());
      String sYearFor = "idtl-" + StringUtil.createFixedLengthString(newYear + "", 4, true, '0');
      String sMonthFor = sYearFor + newMonth;

      // A new year closes the open month and year blocks first. The footer holds the pending month
      // "</div>" and sYearEndTag the year's.
      if (newYear != selectedYear) {
        sb.append(sbFooter).append(sYearEndTag);
        sbFooter.setLength(0);
        selectedMonth = -1;
        // Years with no directory get plain labels. Previous year Y and new year Y-3 add labels
        // Y-1 and Y-2. The loop also stops at 1900.
        if (selectedYear - 1 > newYear) {
          // Leere Jahre zwischen den Eintraegen anzeigen
          do {
            selectedYear--;
            sb.append("<label>").append(selectedYear).append("</label>");
          } while (selectedYear - 1 > newYear && selectedYear > 1900);
        }
        selectedYear = newYear;
        sb.append("<input id='").append(sYearFor).append("' type='checkbox' class='year'").append(sIChecked).append("/>");
        sb.append("<label for='").append(sYearFor).append("'>").append(selectedYear).append("</label>");
        sb.append("<div class='content'>");
        sYearEndTag = "</div>";

      }
      // A new month closes the previous month block and opens a new one whose closing tag goes
      // into the footer.
      if (newMonth != selectedMonth) {
        sb.append(sbFooter);
        selectedMonth = newMonth;
        sb.append("<input id='").append(sMonthFor).append("' type='checkbox' class='month' checked />");
        sb.append("<label for='").append(sMonthFor).append("'>").append(sMonthCapt).append("</label>");
        sb.append("<div class='content'>");
        sbFooter.setLength(0);
        sbFooter.append("</div>");
      }
      directoryThumbUrl = PicApportFolderServlet.createDirThumbUrl(sDirectory);
      String sImageUrl = "images/icon_folder_grey_80.png";
      // The grey folder icon is shown first and the real thumbnail URL is given in data-src.
      String sThumbAttr = " data-src='" + directoryThumbUrl + "'";
      sb
          .append("<div class='item'><img src='" + sImageUrl + "'")
          .append(sThumbAttr)
          .append("/><i q='" + sItemQuery + "'>")
          .append(sTmp)
          .append("</i><a q='" + search + "' path='" + sAlias + "'>" + sItemTitle + "</a></div>");
    }
    // Closes the last open month and year blocks.
    sb.append(sbFooter).append(sYearEndTag);

    if (GenLog.isTracelevel(4)) {
      GenLog.dumpDebugMessage("DbWrapper.createTimeline with "
          + lCount
          + " entrys in "
          + (System.currentTimeMillis() - lTime)
          + " millis.");
    }

    return sb.toString();

  }

  /**
   * removePhoto entfernt ein Foto aus der Datenbank und loescht oder markiert die Datei auf dem Massenspeicher.
   * 
   * <p>Wenn keine Tage zum Aufbewahren (robot_days_keep_deleted_photos) gesetzt wurden, so wird das Bild sofort geloescht, ansonsten
   * wird ein Datum angehaengt und die Datei als removed markiert.
   * 
   * @param photoId
   * @param photoInFileSystem Wenn NULL, so wird das Photo anhand der PhotoId ermittelt.
   * @param sessionId User, der das Foto entfernt.
   * @throws IOException
   */
  public void removePhoto(int photoId, PhotoInFileSystem photoInFileSystem, String sessionId) throws IOException {
    // Deletes the file when no keep days are configured; otherwise it renames it with a removal
    // marker. checkPhotoForRemoval then finds the original file gone and removes the database
    // record. An unknown id throws IllegalStateException.
    PicApportProperties pr = PicApportProperties.getInstance();
    int iHoursToKeepFile = pr.getRobotDaysKeepDeletedPhotos() * 24;
    String[] rootFileNames = pr.getRootFileNames();
    Date now = new Date();

    String sHoursToKeepFile = iHoursToKeepFile > 0 ? "DaysToKeep=" + (iHoursToKeepFile / 24) : "Direct-Delete";
    String sDeletedPhotoMarker;
    synchronized (EXTDATEFORMAT) {
      // The marker ends the canonical path, for example "a.jpg" becomes "a.jpg.$@$" plus eight
      // date digits plus "$pa$removed".
      sDeletedPhotoMarker = ".$@$" + EXTDATEFORMAT.format(now) + "$pa$removed";
    }

    ODocument photoDocument = getPhotoDocument(photoId);
    if (null != photoDocument) {
      if (null == photoInFileSystem) {
        String fileName = photoDocument.field(Field.PHOTO_FILE_NAME.getName()).toString();
        photoInFileSystem = new PhotoInFileSystem(fileName);
      }

      String sTimeStamp;
      synchronized (logDateFormat) {
        sTimeStamp = logDateFormat.format(now);
      }
      GenLog
          .dumpMessage("REMOV@ "
              + sTimeStamp
              + " "
              + sHoursToKeepFile
              + ": "
              + "userid="
              + sessionId
              + " "
              + "file="
              + photoInFileSystem.getOriginalFile().getAbsolutePath());

      if (iHoursToKeepFile > 0) {
        deleteByRename(photoInFileSystem, sDeletedPhotoMarker);
      } else {
        directDeletePhoto(photoInFileSystem);
      }

      /*
       * Wenn die Datei ordnungsgemaess verschoben wurde, kann das Photo aus der Datenbank entfernt werden.
       */
      checkPhotoForRemoval(photoDocument, rootFileNames, photoInFileSystem);
    } else {
      throw new IllegalStateException("Photo cannot be removed");
    }
  } // removePhoto

  private void deleteByRename(PhotoInFileSystem photoInFileSystem, String deletedPhotoMarker) throws IOException {
    File x = new File(photoInFileSystem.getOriginalFile().getCanonicalPath() + deletedPhotoMarker);
    // An existing marked file of the same name and day is replaced.
    Files.move(photoInFileSystem.getOriginalFile().toPath(), x.toPath(), StandardCopyOption.REPLACE_EXISTING);

  }

  /**
   * 
   * @param photoInFileSystem
   * @throws IOException
   */
  private void directDeletePhoto(PhotoInFileSystem photoInFileSystem) throws IOException {
    // File.delete() reports failure only by returning false, which is turned into an IOException
    // here.
    if (!photoInFileSystem.getOriginalFile().delete()) {
      throw new IOException("Could not delete File: " + photoInFileSystem.getOriginalFile().getAbsolutePath());
    }
  }

  /**
   * Liefert die Anzahl der Kinderelemente eines KeywordTreeElement zurueck.
   * 
   * @param iSkeleton Id des Elternelements oder -1 fuer die Wurzelelemente.
   * @return
   */
  public int getkeyWordTreeElementChildCount(int iSkeleton) {
    // Pass -1 to count the roots; the id is concatenated into the statement.
    ODatabaseSession dbSession = getDbSession();
    String query = SELECT_KEYWORDTREE_COUNT_CHILDS + iSkeleton;
    int retval = 0;
    List<ODocument> result = dbSession.query(new OSQLSynchQuery(query));
    ODocument first = result.get(0);
    retval = Integer.parseInt(first.field("count").toString());
    if (GenLog.isTracelevel(4)) {
      GenLog.dumpDebugMessage("DbWrapper.getkeyWordTreeElementChildCount:" + SELECT_KEYWORDTREE_COUNT_CHILDS + " returned " + retval + " occurences.");
    }
    return retval;
  }

  /**
   * getkeyWordTreeElements. Liefert die Kinder eines keywordTreeElementes zurueck. <br>
   * Fuer die Wurzelelemente wird -1 uebergeben.
   * 
   * @param keywordTreeElementId Id des keywordTreeElementes, dessen Kinder gesucht werden.
   * @return
   */
  public List<KeywordTreeElement> getkeyWordTreeElements(int keywordTreeElementId) {
    List<KeywordTreeElement> keywordTreeElements = new ArrayList<KeywordTreeElement>();
    ODatabaseSession dbSession = getDbSession();
    // Returns the children sorted by name ascending; -1 gives the roots.
    List<ODocument> result = dbSession.query(new OSQLSynchQuery(SELECT_KEYWORDTREE_CHILDS), keywordTreeElementId);
    for (ODocument oDocument : result) {
      keywordTreeElements.add(new KeywordTreeElement(oDocument));
    }
    return keywordTreeElements;
  }

  public final KeywordTreeElement getRootElement(String key) {
    List<ODocument> result =
        getDbSession().query(new OSQLSynchQuery(SELECT_KEYWORDTREE_ELEMENT), -1, key);
    KeywordTreeElement root = null;
    if (result.size() == 1) {
      root = new KeywordTreeElement(result.get(0));
    }
    if (null == root) {
      throw new RuntimeException("KeywordTree root element not found: " + key);
    }
    return root;
  }

  /**
   * updateKeywordTree
   * 
   * @param idRoot
   * @param keywords
   */
  public void updateKeywordTree(String idRoot, String keywords) {
    // Splits keywords at ';' or ',' and adds each path below the named root. Errors are logged
    // only.
    try {
      if (null != keywords) {
        getDbSession();
        KeywordTreeElement root = getRootElement(idRoot);
        String[] elements = keywords.split("[;,]");
        for (String s : elements) {
          updateKeyword(root.getId(), s);
        }
      }
    } catch (Exception e) {
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpException(e);
      } else {
        GenLog.dumpExceptionError("DbWrapper.updateKeywordTree", e);
      }
    }
  }

  private void updateKeyword(int iIdParent, String keywords) {

    // Splits the path at '/', '|' or '\'. Each level is looked up under the current parent; once
    // one level is missing, it and every deeper level are inserted without further lookups,
    // because a new element has no children. Example: "animals/dog" with "animals" present inserts
    // only "dog".
    String[] elements = keywords.split("[/\\|\\\\]");
    boolean createElement = false;
    for (String element : elements) {
      KeywordTreeElement keywordTreeElement = new KeywordTreeElement(iIdParent, element);
      if (!keywordTreeElement.isValid()) {
        continue;
      }
      if (!createElement) {
        List<ODocument> result =
            getDbSession().query(new OSQLSynchQuery(SELECT_KEYWORDTREE_ELEMENT), iIdParent, keywordTreeElement.getKey());
        if (result.size() == 1) {
          iIdParent = parseRecordId(result.get(0).getIdentity().toString(), 0);
          continue;
        }
        createElement = true;
      } // if
      if (createElement) {
        iIdParent = keywordTreeElement.insert(this);
      }
    }
  }

  /**
   * 
   * @param iIdParent ID des Baums, bei dem die Suche beginnt
   * @param keywords Zu loeschender Pfad
   * @return true, wenn das Element geloescht wurde.
   */
  public boolean removeKeywordTreeElement(int iIdParent, String keywords) {
    // Walks the path and deletes only the leaf, returning false if any level is missing. If the
    // leaf's parent is flagged as having children and now has none, the flag is cleared. A
    // single-level path has no parent document, so no flag is touched.
    boolean retval = false;
    try {
      String[] elements = keywords.split("[/\\|\\\\]");
      ODocument dParent = null;
      ODocument dNode = null;
      for (String element : elements) {
        KeywordTreeElement keywordTreeElement = new KeywordTreeElement(iIdParent, element);
        if (!keywordTreeElement.isValid()) {
          continue;
        }

        List<ODocument> result =
            getDbSession().query(new OSQLSynchQuery(SELECT_KEYWORDTREE_ELEMENT), iIdParent, keywordTreeElement.getKey());
        if (result.size() == 1) {
          dParent = dNode;
          dNode = result.get(0);
          iIdParent = parseRecordId(result.get(0).getIdentity().toString(), 0);
          continue;
        } else {
          if (GenLog.isTracelevel(4)) {
            GenLog.dumpDebugMessage("DbWrapper.removeKeyword: Keyword NOT FOUND: " + keywords);
          }
          return retval;
        } // else
      }

      // Im Baum gefunden, das Blatt loeschen.
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpDebugMessage("DbWrapper.removeKeyword:" + keywords);
      }
      getDbSession().delete(dNode);
      retval = true;
      if (null != dParent) {
        KeywordTreeElement keywordTreeElement1 = new KeywordTreeElement(dParent);
        // Wenn das Elternelement keine Kinder mehr hat, so muss hasChildren zurueckgesetzt werden.
        if (keywordTreeElement1.hasChildren()) {
          if (getkeyWordTreeElementChildCount(keywordTreeElement1.getId()) < 1) {
            dParent.field(Field.KEYWORDTREE_ELEMENT_HASCHILDREN.getName(), false);
            getDbSession().save(dParent);
            if (GenLog.isTracelevel(4)) {
              GenLog.dumpDebugMessage("DbWrapper.removeKeywordTreeElement: " + keywordTreeElement1.getKey() + " setHasChildren to false.");
            }
          } // if
        } // if
      } // if
    } catch (Exception e) {
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpException(e);
      } else {
        GenLog.dumpExceptionError("DbWrapper.removeKeyword", e);
      }
    } // catch
    return retval;
  } // removeKeyword

  /**
   * Speichert ein geaendertes KeywordTreeElement-Dokument.
   * 
   * @param oDocument Zu aktualisierendes Dokument
   */
  public void updateKeywordTreeDocument(ODocument oDocument) {
    // Saves through the wrapper's session so it is first activated on the calling thread.
    getDbSession().save(oDocument);
  }

  /**
   * getClusterIdKeyWordTree liefert die ClusterId der Trees zurueck.
   * 
   * @return
   */
  public final int getClusterIdKeyWordTree(ODatabaseSession dbSession) {
    return dbSession.getClusterIdByName(DbSchema.DEFAULT_CLUSTER_KEYWORDTREE);
  }

  /**
   * getKeyWordTreeDocument liefert ein Keywordelement anhand seiner Id zurueck.
   * 
   * @param lId
   * @return
   */
  public final ODocument getKeyWordTreeDocument(int lId) {
    // Keyword tree records are addressed by cluster position, as returned by parseRecordId on
    // their identity.
    ODatabaseSession dbSession = getDbSession();
    int cluster = getClusterIdKeyWordTree(dbSession);
    ORecordId oId = new ORecordId(cluster, lId);
    return dbSession.load(oId);
  }

  /**
   * exportkeywords exportiert alle Keywords in einer hierarchischen JSON-Struktur nach PicApportKeywords.json auf die Platte.
   * 
   * @param dbWorker
   */
  public void exportkeywords(DbWorker dbWorker) {
    // Writes every root (parent -1), each converted with toJson(this, true), under its name into
    // PicApportKeywords.json in the PicApport home. Errors are logged, and the status is reset in
    // every case.
    try {
      File f = PicApportProperties.getInstance().getFileInPicApportHome("PicApportKeywords.json");
      PicApportCmdQueue.statusMessage(StringUtil.getFormattedString(res, "Status.Exporting", PicApportUtil.getAbsolutePath(f)));
      List<KeywordTreeElement> keywordTree = getkeyWordTreeElements(-1);
      JSONObject root = new JSONObject();
      for (KeywordTreeElement currentElement : keywordTree) {
        root.put(currentElement.getName(), currentElement.toJson(this, true));
      }
      PicApportUtil.writeJsonToFile(root, f);

    } catch (Exception e) {
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpException(e);
      } else {
        GenLog.dumpExceptionError("DbWrapper.exportkeywords", e);
      }
    } finally {
      PicApportCmdQueue.statusMessage(res.getString("Status.ExportingStopped"));
    }
  } // exportkeywords

  /**
   * reorgKeywordTreeAfterUpdate. Liest die geaenderten Keywords und reorganisiert den Keyword-Tree entsprechend
   * 
   * @param idRoot Id des Baumes, also "keywords","persons", ...
   * @param oldKeywords Alte Keywords
   * @param newKeywords Neue Keywords
   */
  public void reorgKeywordTreeAfterUpdate(String idRoot, String oldKeywords, String newKeywords) {
    // TagList yields the keywords present in the old value but not in the new one; only those can
    // have lost their last photo.
    Set<String> removed = TagList.getDeletedKeywords(oldKeywords, newKeywords);
    reorgKeywordTreeAfterRemoval(idRoot, removed);
  } // method

  /**
   * reorgKeywordTreeAfterRemoval bereinigt den Keywordtree um Keywords, die nun entfallen.
   * 
   * @param idRoot Wurzelknoten anhand idRootString. "keywords", "persons", ...
   * @param removed Set mit Keywords, die nun entfernt wurden.
   */
  public void reorgKeywordTreeAfterRemoval(String idRoot, Set<String> removed) {
    // Only the "keywords" and "persons" roots have a count query; any other root is rejected with
    // an exception that is caught and logged.
    try {
      if (null != removed && removed.size() > 0) {
        String query = null;
        if ("keywords".equals(idRoot)) {

          query = SELECT_INDEX_TAGS_COUNT;
        } else if ("persons".equals(idRoot)) {
          query = SELECT_INDEX_PERSON_COUNT;
        }
        if (null == query) {
          throw new NullPointerException("invalid idRoot");
        }
        Iterator<String> it = removed.iterator();
        while (it.hasNext()) {
          checkKeywordTreeElementForRemoval(getRootElement(idRoot).getId(), query, it.next(), false);
        }
      } else {
        if (GenLog.isTracelevel(4)) {
          GenLog.dumpDebugMessage("DbWrapper.reorgKeywordTreeAfterRemoval:" + idRoot + " nothing to do.");
        }
      } // else
    } catch (Exception e) {
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpException(e);
      } else {
        GenLog.dumpExceptionError("DbWrapper.checkKeywordTreeAfterRemoval", e);
      }
    } // catch

  } // method

  /**
   * 
   * @param baseId Id des Baums, bei dem die Suche beginnt
   * @param query Zaehlabfrage, wie viele Photos dieses Keyword haben
   * @param keyword Bezeichner des Elements, das geprueft werden soll
   * @param alsoChildren true, wenn auch Kindelemente mitgezaehlt werden sollen
   */
  private void checkKeywordTreeElementForRemoval(int baseId, String query, String keyword, boolean alsoChildren) {
    // Counts the photos that still use the keyword. At 0 the element is removed and the parent is
    // checked with "|*", so it goes only when no photo uses the parent or any of its descendants.
    // Example: "animals/dog" unused is removed, then "animals|*" is counted, and so on upward
    // until the parent keyword is empty or null.
    if (null != keyword && keyword.length() > 0) {
      String sNormalized = StringUtil.substString(keyword, LUCENE_NORMALIZE_TREE_IN, LUCENE_NORMALIZE_TREE_OUT);
      // Bei Bedarf mit |* auch die Kindelemente erfassen.
      String q = sNormalized.replace(' ', '_') + (alsoChildren ? "|*" : "");

      ODatabaseSession dbSession = getDbSession();
      List<ODocument> result = dbSession.query(new OSQLSynchQuery(query), q);
      ODocument first = result.get(0);
      int retval = Integer.parseInt(first.field("count").toString());
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpDebugMessage("DbWrapper.removeKeywordTreeElement:" + query + " [" + q + "] returned " + retval + " occurences.");
      }
      if (retval == 0) {
        removeKeywordTreeElement(baseId, keyword);
        checkKeywordTreeElementForRemoval(baseId, query, TagList.getKeywordParent(keyword), true);
      }
    }
  } // method
}
