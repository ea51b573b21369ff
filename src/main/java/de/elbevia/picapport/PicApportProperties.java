/*
 * Loads, holds and saves the server configuration as one process-wide instance that getInstance
 * hands out. init reads the properties file into a temporary GenProperties store, overlays
 * "-pkey=value" command-line arguments, and converts each key into a typed field with range
 * checks. It then logs the result, drops the raw store and opens a second cc properties manager,
 * whose readiness gates getVal, getBarcodeConfig and testCu. Most optional settings stay null when
 * absent or invalid; the getters substitute built-in defaults, and loadToSortedProperties writes
 * only non-null values, so such defaults are not persisted. Root folders, aliases and WebDAV mount
 * points live in maps that addRoot and removeRoot change at runtime, and each change is followed
 * by savePropFile, which rewrites the whole file through a temporary copy.
 */
package de.elbevia.picapport;

import de.elbevia.base.CcPropertiesManager;
import de.elbevia.ccuser2.CcUser2Manager;
import de.elbevia.picapport.cache.PicApportJsonFileCache;
import de.elbevia.picapport.db.SelectedMetaHashtag;
import de.elbevia.picapport.directoryservices.CcFileMapper;
import de.elbevia.picapport.directoryservices.ICcFileMapper;
import de.elbevia.picapport.directoryservices.RootFolder;
import de.elbevia.picapport.plugins.PluginManager;
import de.elbevia.picapport.security.utils.CertificateUtils;
import de.elbevia.picapport.server.servlet.PicApportServlet;
import de.elbevia.picapport.server.servlet.webdav.PicApportWebdavMountpoint;
import de.elbevia.picapport.userservices.UserManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import net.brarara.util.GenLog;
import net.brarara.util.GenProperties;
import net.brarara.util.StringUtil;

import org.apache.commons.io.comparator.NameFileComparator;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @description: Properties of PicApport
 */
public final class PicApportProperties {

	/**
	 * Cache mode codes; foto.jpg.usecache is accepted only within the same range, 0 to 2.
	 */
	public static final int CACHE_NO_CACHE = 0;
	public static final int CACHE_ON_DEMAND = 1;
	public static final int CACHE_CRAWLER = 2;

	/**
	 * Title type codes kept in thumbTitleType; each equals the position of its word in
	 * THUMB_TITLE_TYPES minus one, e.g. THUMB_TITLE_DATE (6) is "date" at index 7.
	 */
	public static final int THUMB_TITLE_HIDDEN = 0;
	public static final int THUMB_TITLE_FILENAME = 1;
	public static final int THUMB_TITLE_FILENAME_WITHOUTEXT = 2;
	public static final int THUMB_TITLE_FULLPATH = 3;
	public static final int THUMB_TITLE_PHOTOTITLE = 4;
	public static final int THUMB_TITLE_PHOTOID = 5;
	public static final int THUMB_TITLE_DATE = 6;
	public static final int THUMB_TITLE_YEAR = 7;
	public static final int THUMB_TITLE_TIMESTAMP = 8;
	public static final int THUMB_TITLE_FROMADDON = 9;

	/**
	 * Config words for client.thumb.title. Parsing subtracts one from the index and clamps at
	 * zero, so "normal" and "hidden" both yield THUMB_TITLE_HIDDEN. Saving adds one, so that code
	 * is written back as "hidden", not "normal".
	 */
	public static final String[] THUMB_TITLE_TYPES
			= {"normal", "hidden", "filename"
					, "filenamenoext", "fullpath", "phototitle"
					, "photoid", "date", "year", "timestamp", "fromaddon"};

	/**
	 * Message bundle for the status text sent after saving and for the error texts of addRoot and
	 * removeRoot.
	 */
	private final static transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

	/*
	 @ Property names / command line parameter names for server
     @ ========================================================
	 */
	private static final String SERVER_PORT = "server.port";
	private static final String SERVER_BIND = "server.bind";
	private static final String SERVER_CONTEXT_PATH = "server.contextpath";
	private static final String SERVER_DOMAIN_NAME = "server.domain.name";
	private static final String SERVER_LETSENCRYPT_PORT = "server.letsencrypt.challenge.port";

	/*
	 @ If not found in picapport.properties, save this defaults
     @ ========================================================
	 */
	private static final String DEFAULT_KEYSTORE_NAME = "picapport.ks";

	/*
	 @ server.ssl */
	private static final String SERVER_SSL = "server.ssl";
	private static final String SERVER_SSL_PROVIDER = "server.ssl.provider";
	private static final String SERVER_SSL_KEYSTORE = "server.ssl.keystore";
	private static final String SERVER_SSL_PASSWORD = "server.ssl.password";
	private static final String SERVER_SSL_KEYPASSWORD = "server.ssl.keypassword";
	private static final String SERVER_SSL_TRUSTSTORE = "server.ssl.truststore";
	private static final String SERVER_SSL_TRUSTPASSWORD = "server.ssl.trustpassword";
	private static final String SERVER_SSL_PEM_PRIVATEKEYFILE = "server.ssl.pem.privatekeyfile";
	private static final String SERVER_SSL_PEM_CERTIFICATEFILE = "server.ssl.pem.certificatefile";

	private static final String SERVER_THEME = "server.theme";
	private static final String SERVER_PHOTO_BUFFER = "server.photobuffer";
	private static final String SERVER_DEMO_MODE = "server.demomode";
	private static final String SERVER_MAX_CONCURRENT_IMAGEIO = "server.max.concurrent.imageio";
	private static final String SERVER_AUTOUPDTATE_PHOTO_BUFFER = "server.autoupdate.photobuffer";
	private static final String SERVER_ALLOW_OFFLINE_MODE = "server.allow.offline.mode";

	private static final String SERVER_COOKIE_TIMEOUT_SECONDS = "server.cookie.timeout.seconds";
	private static final String SERVER_SESSION_TIMEOUT_SECONDS = "server.session.timeout.seconds";
	/*
	 @ gui.*  GUI PARAMETERS
	 @ ========================================================
	 */
	private static final String GUI_ENABLED = "gui.enabled";
	private static final String GUI_HIDEINTRAY = "gui.hideintray";
	/*
	 @ db.*  DATABASE PARAMETERS
	 @ ========================================================
	 */
	private static final String DATABASE_MAX_PHOTOS_PER_QUERY = "db.max.photos.per.query";
	private static final String DATABASE_MAX_UPDATES_BEFORE_REOPEN = "db.max.updates.before.reopen";
	/*
	 @ thumbs.*  THUMBNAIL PARAMETERS
	 @ ========================================================
	 */
	private static final String THUMBS_MODE = "thumbs.mode";
	private static final String THUMBS_HEIGHT = "thumbs.height";
	private static final String THUMBS_MAX_THUMBS_BEFORE_PAUSE = "thumbs.num.thumbs.before.pause";

	/*
	 @ root.*  SPECIFY ROOT MOUNTPOINTS 
	 @ ========================================================
	 */
	private static final String PATH = "path";
	private static final String ID = "id";
	private static final String ISUPLOADROOT = "isuploadroot";
	private static final String ALIAS = "alias";
	private static final String WEBDAV = "webdav";
	private static final String WEBDAVPATH = "path";
	private static final String WEBDAVMOUNT = "webdavmount";
	/*
	 @ robot.*  ROBOT (CRAWLER) PARAMETERS 
	 @ ========================================================
	 */
	private static final String ROBOT_ROOT = "robot.root";
	private static final String ROBOT_RESCAN_MINUTES = "robot.rescan.minutes";
	private static final String ROBOT_FILTER_PATH = "robot.filter.path";
	private static final String ROBOT_ALWAYS_CREATE_ID = "robot.always.create.id";
	private static final String ROBOT_DAYS_KEEP_DELETED_PHOTOS = "robot.days.keep.deleted.photos";
	private static final String ROBOT_USE_FILESYSTEM_MONITOR = "robot.use.filesystem.monitor";
	private static final String ROBOT_CHECK_ROOT_BEFORE_DB_REMOVE = "robot.check.root.before.db.remove";
	private static final String MAIL_RESCAN_MINUTES = "mail.rescan.minutes";
	private static final String MAIL_CHECK_FINGERPRINT = "mail.check.fingerprint";
	/*
	 @ client.*  CLIENT PARAMETERS
	 @ ========================================================
	 */
	private static final String CLIENT_TIMEOUT_SHORT_MILLIS = "client.timeout.short.millis";
	private static final String CLIENT_TIMEOUT_LONG_MILLIS = "client.timeout.long.millis";
	private static final String CLIENT_DEFAULT_VIEWTIME_MILLIS = "client.default.viewtime.millis";
	private static final String CLIENT_CSS_THUMBHEIGTH = "client.css.thumb.height";
	private static final String CLIENT_FOLDER_SORT = "client.folder.sort";
	private static final String CLIENT_IS_PWA = "client.is.PWA";
	private static final String CLIENT_THUMB_TITLE = "client.thumb.title";
	private static final String CLIENT_HIDEEMPTYFOLDERS = "client.hideemptyfolders";
	/*
	 @ upload.* UPLOAD PARAMETERS
	 @ ========================================================
	 */
	private static final String UPLOAD_TAG_PREFIX = "upload.tag.prefix";
	private static final String UPLOAD_TAG = "upload.tag";
	private static final String UPLOAD_TAG_USERIDPREFIX = "upload.tag.useridprefix";
	private static final String UPLOAD_MAX_FILESIZE_MB = "upload.max.filesize.mb";
	private static final String UPLOAD_MAX_REQUESTSIZE = "upload.max.requestsize";
	private static final String UPLOAD_MAX_MEMORYSIZE = "upload.max.memorysize";
	private static final String UPLOAD_MAX_PARALLEL_UPLOADS = "upload.max.parallel.uploads";
	private static final String UPLOAD_PATH = "upload.path";
	private static final String UPLOAD_USER_TAG = "upload.user.tag";
	private static final String UPLOAD_ALLOW_VIDEO = "upload.allow.video";
	/*
	 @ foto.*  IMAGE PROCESSING PARAMETERS
	 @ ========================================================
	 */
	private static final String FOTO_JPG_QUALITY = "foto.jpg.quality";
	private static final String FOTO_JPG_SCALEMETHOD = "foto.jpg.scalemethod";
	private static final String FOTO_JPG_USECACHE = "foto.jpg.usecache";
	private static final String FOTO_JPG_CACHE_HEIGHT = "foto.jpg.cache.height";
	private static final String FOTO_JPG_CACHE_WIDTH = "foto.jpg.cache.width";
	private static final String FOTO_JPG_CACHE_FREESPACE_PERCENTAGE = "foto.jpg.cache.freeSpacePercentage";
	private static final String FOTO_JPG_CACHE_PATH = "foto.jpg.cache.path";
	private static final String FOTO_THUMB_QUALITY = "foto.thumb.quality";
	/*
	 @ user.* 
	 @ ========================================================
	 */
	private static final String USER_ENCRYPTION_ITERATIONS = "user.encryption.iterations";
	private static final String USER_PASSWORD_MIN = "user.password.min";
	private static final String USER_PASSWORD_MAX = "user.password.max";
	private static final String USER_LOG_ACCESS = "user.log.access";
	private static final String USER_LOG_WEBDAV = "user.log.webdav";
	private static final String USER_KEYPAIRCACHE_SIZE = "user.keypaircache.size";
	/*
	 @ plugin.* 
	 @ ========================================================
	 */
	private static final String PLUGINS_SHADOW_PATH = "plugin.shadow.path";
	/*
	 @ likes.* 
	 @ ========================================================
	 */
	private static final String LIKES_TAG_PREFIX = "likes.tag.prefix";
	private static final String LIKES_TAG_GROUP = "likes.tag.group";
	private static final String LIKES_TAG_USERIDPREFIX = "likes.tag.useridprefix";
	/*
	 @ geo.* 
	 @ ========================================================
	 */
	private static final String GEO_DISTANCE_KM_DEFAULT = "geo.distance.km.default";
	private static final String GEO_MAX_MARKERS = "geo.max.markers";
	private static final String GEO_CLUSTER_SIZE = "geo.cluster.size";
	private static final String GEO_MARKER_MARGIN = "geo.marker.margin";
	private static final String GEO_MAX_ZOOM = "geo.max.zoom";
	private static final String GEO_MAP_DEFAULT = "geo.map.default";
	private static final String GEO_MAP_KEY_THUNDERFOREST = "geo.map.key.thunderforest";
	/*
	 @ server.* 
	 @ ========================================================
	 */
	private static final String SERVER_EXTERNAL_ADDRESS_FOR_SHARED_LINKS = "server.external.address.for.shared.links";
	private static final String SERVER_MAX_CONCURRENT_SHARES_PER_SESSION = "server.max.concurrent.shares.per.session";
	/*
	 @ client.* 
	 @ ========================================================
	 */
	private static final String CLIENT_VIEWER_MAXZOOM = "client.viewer.maxzoom";
	private static final String CLIENT_VIEWER_SNAPVIEW = "client.viewer.snapview";
	private static final String CLIENT_LOADORIGINAL_WITH_GESTURE = "client.loadoriginal.with.gesture";
	private static final String CLIENT_QUICK_BTN_MAX_AUTO = "client.quick.btn.max.auto";
	private static final String CLIENT_VIDEO_TYPES_JSON = "client.video.types.json";
	/*
	 @ 360 pano
	 @ ========================================================
	 */
	private static final String PAN360_ROTATION_SPEED = "pan360.rotation.speed";
	private static final String PAN360_SLIDESOW_VIEWTIME_SECONDS = "pan360.slideshow.viewtime.seconds";
	private static final String PAN360_TAGS = "pan360.tags";
	/*
	 @ Web-APi PARAMETERS
	 @ ========================================================
	 */
	private static final String WEBAPI_ENABLED = "webapi.enabled";
	private static final String WEBAPI_TESTPAGEENABLED = "webapi.testpageenabled";

	private static final String WEBAPI_FUNCTIONS = "webapi.functions";
	private static final String WEBAPI_APIKEY = "webapi.apikey";
	private static final String WEBAPI_DEFAULTUID = "webapi.default.uid";
	private static final String WEBAPI_SESSIONTIMEOUT_SECONDS = "webapi.session.timeout.seconds";
	private static final String WEBAPI_MAXSESSIONPERIP = "webapi.max.sessions.per.ip";
	private static final String WEBAPI_DISABLEPWENC = "webapi.DISABLE.PASSWORD.ENCRYPTION";
	private static final String WEBAPI_HAS_PUBLIC_CONTENT = "webapi.has.public.content";
	private static final String WEBAPI_PUBLIC_DIRALLOWED = "webapi.public.dir.allowed";
	/*
	 @ fuzzysearch
	 @ ========================================================
	 */
	private static final String FUZZYSEARCH_PHONETIC_ENCODER = "fuzzysearch.phonetic.encoder";
	private static final String FUZZYSEARCH_MODE = "fuzzysearch.mode";
	/**
	 * Remote admin commands keyed by a generated unique id; setupRemoteCommands replaces the whole
	 * map, so a reference taken earlier from getRemoteCommands keeps the old entries.
	 */
	Map<String, String> remoteCommands = new HashMap<String, String>();
	private static final String SERVER_REMOTE_COMMANDS = "server.admin.remote.command";
	private static final String SERVER_RESTARTPREFIX = "server.admin.restart.prefix";
	private static final String CLIENT_SORT_RANDOM_SMART_GRPSIZE = "client.sort.random.smart.grpsize";
	private static final String CLIENT_THEME_COLOR = "client.theme.color";
	private static final String CLIENT_THEME_DARKTHEME = "client.theme.darktheme";
	/*
	 @ Instance of PicApportProperties
	 @ ========================================================
	 */
	private static PicApportProperties instance;

	/**
	 * Instance of PicApportProperties
	 *
	 * @return the instance of PicApportProperties
	 */
	public static PicApportProperties getInstance() {
		// Null until the constructor has run; nothing here creates the instance lazily.
		return instance;
	}

	/**
	 * Called only from the constructor, after the single-instance check.
	 */
	private static void setGlobalInstance(final PicApportProperties picApportProperties) {
		instance = picApportProperties;
	}
	/**
	 * Number of consecutive missing indices after which indexed key scans stop. E.g. robot.root.0
	 * and robot.root.10 are both read (nine empty slots between them), but robot.root.11 after ten
	 * empty slots 1..10 is not. Also passed to getStringArrayFromList.
	 */
	private static int GAP = 10;

	/**
	 * Raw merged key/value store, non-null only during init, which sets it to null once the typed
	 * fields are filled; the helpers that read it (loadRootDirs, loadPathFilters,
	 * parseOptionalIntFromArray and others) therefore work only inside init.
	 */
	private GenProperties props = null;
	/**
	 * configFileTemp is configFile's absolute path plus ".TMP"; savePropFile writes there first
	 * and then renames it.
	 */
	private File picApportHome, configFile, configFileTemp;
	/**
	 * Null when loadCcProps failed or has not yet run; isReady, getVal and getBarcodeConfig test
	 * for that before using it.
	 */
	private CcPropertiesManager ccPM;
	/**
	 * Counter behind getNewGlobalVid; it starts at 0, so the first value handed out is 1.
	 */
	private volatile int globalVid;
	/*
	 @ Server properties
	 @ ========================================================
	 */

	private int serverPort = 80;
	private boolean serverSSL = false;
	private String serverContextPath = null;
	private String serverDomainName = null;
	private Integer serverLetsEncryptPort = null;
	/**
	 * Built from this class's name; the constructor sorts its characters, and getServerSSLPassword
	 * returns it when server.ssl.password is absent, which the key and trust password getters then
	 * inherit.
	 */
	private char[] DP = getClass().getName().toCharArray();
	private String serverSSLKeystore = null;
	private String serverSSLProvider = null;
	private char[] serverSSLPassword = null;
	private char[] serverSSLKeyPassword = null;
	private String serverSSLTruststore = null;
	private char[] serverSSLTrustPassword = null;
	private String serverSSLPemCertificatefile = null;
	private String serverSSLPemPrivatekeyfile = null;
	private String[] serverBinds = null;
	private String defaultTheme = null;
	/**
	 * Like the other nullable settings below, null means "not configured or out of range"; the
	 * matching getter supplies the default and loadToSortedProperties skips nulls, so such
	 * defaults are not written to the file.
	 */
	private Integer photoBuffer = null;
	private boolean demoMode = false;
	private Integer maxConcurrentImageIO = null;
	private Integer autoUpdatePhotoBuffer = null;
	private Boolean allowOfflineMode = null;
	private Integer serverCookieTimeout = null;
	private Integer serverSessionTimeout = null;
	/*
	 @ GUI parameter
	 @ ========================================================
	 */
	//Start GUI Mode or not...
	private boolean guiEnabled = true;
	//Hide GUI in Tray?
	private boolean guiHideInTray = true;
	/*
	 @ ROBOT parameter
	 @ ========================================================
	 */
	private Boolean robotAlwaysCreateId = null;
	private Boolean robotUseFilesystemMonitor = null;
	private Boolean robotCheckRootBeforeDbRemove = null;
	private Integer robotRescanInMinutes = null;
	//List of id and absolutepath of root folders
	private SortedMap<String, RootFolder> rootFolders = Collections.synchronizedSortedMap(new TreeMap<String, RootFolder>());
	/**
	 * Holds the same RootFolder objects as rootFolders but keyed by normalized path; loadRootDirs,
	 * addRoot and removeRoot update both maps together.
	 */
	private SortedMap<String, RootFolder> rootFoldersPath = Collections.synchronizedSortedMap(new TreeMap<String, RootFolder>());
	//Key: Lowercase alias value: absoluepath
	private Map<String, String> aliasMap = new HashMap<String, String>();
	/**
	 * Rebuilt from scratch by updateWebDavMountPoints, from root folders that carry a webdavmount
	 * plus the webdav.N definitions.
	 */
	private List<PicApportWebdavMountpoint> webDavMountPoints = new ArrayList<PicApportWebdavMountpoint>();
	/**
	 * Raw webdav.N mount/path pairs read by loadWebDavDefs and written back unchanged by
	 * loadToSortedProperties.
	 */
	private List<WebDavMountDefinition> webDavMountDevinitions = new ArrayList<WebDavMountDefinition>();
	private Integer robotDaysKeepDeletedPhotos = null;
	/*
	 @ Thumbnail parameter
	 @ ========================================================
	 */
	private Integer thumbHeight = null;
	private Integer thumbMode = null;
	private Integer maxPhotosPerQuery = null;
	private Integer maxUpdatesBeforeReopen = null;
	private Integer numThumbsBeforePause = null;
	private Integer thumbTitleType = null;

	/**
	 * Raw robot.filter.path.N strings, saved back as given even when one failed to compile;
	 * getPathFiltersPatterns exposes only the compiled ones.
	 */
	private String[] pathFilters = new String[0];
	/**
	 * Compiled form of pathFilters; blank and invalid expressions are left out, so this list can
	 * be shorter than the array.
	 */
	private List<Pattern> pathFiltersPatterns = new LinkedList<Pattern>();
	private Integer mailRescanInMinutes = null;
	private Boolean mailCheckFingerprint = null;
	private Integer clientTimeoutShortMillis = null;
	private Integer clientTimeoutLongMillis = null;
	private Integer clientDefaultViewTimeMillis = null;
	private Integer clientCssThumbHeight = null;
	//Sortierung der Ordner (client.folder.sort)
	private String clientFolderSort = null;
	/**
	 * Set as a side effect of parseFolderSort; stays null for a missing or unknown
	 * client.folder.sort, in which case getClientFolderComparator returns no comparator.
	 */
	private Comparator<File> clientFolderComparator = null;
	private Boolean clientIsPWA = null;
	private Boolean clientHideEmptyFolders = null;

	/*
	 @ Upload parameter
	 @ ========================================================
	 */
	//pfad fuer uploads muss im Robot-Root-Bereich liegen
	private String uploadRoot = null;
	private String uploadTagPrefix = null;
	private String uploadTag = null;
	private String uploadTagUseridprefix = null;
	private Integer uploadMaxFilesizeMB = null;
	private Integer uploadMaxRequestsize = null;
	private Integer uploadMaxMemorysize = null;
	private Integer uploadMaxParallelUploads = null;
	private String uploadPath = null;
	private String uploadUserTag = null;
	private Boolean uploadAllowVideo = null;
	/*
	 @ Photo processing parameter
	 @ ========================================================
	 */
	private Float fotoJpgQuality = null;
	private String fotoJpgScaleMethod = null;
	private Integer fotoJpgUseCache = null;
	private Integer fotoJpgCacheHeight = null;
	private Integer fotoJpgCacheWidth = null;
	private Integer fotoJpgCacheFreeSpacePercentage = null;
	private String fotoJpgCachePath = null;
	private Float fotoThumbQuality = null;

	/*
	 @ User parameter
	 @ ========================================================
	 */
	private Integer userEncryptionIterations = null;
	private Integer userPasswordMin = null;
	private Integer userPasswordMax = null;
	private Boolean userLogAccess = null;
	private Boolean userLogWebDav = null;
	private Integer userKeypairCacheSize = null;
	/*
	 @ Plugin parameter
	 @ ========================================================
	 */
	private String pluginShadowPath = null;
	/**
	 * Created on the first successful getPluginShadowMapper call and reused afterwards.
	 */
	private ICcFileMapper pluginShadowMapper = null;
	/*
	 @ likes parameter
	 @ ========================================================
	 */
	private String likesTagPrefix = null;
	private String likesTagGroup = null;
	private String likesTagUseridprefix = null;

	/*
	 @ geo parameter
	 @ ========================================================
	 */
	private Integer geoDistanceKmDefault = null;
	private Integer geoMaxMarkers = null;
	private Integer geoClusterSize = null;
	private Integer geoMarkerMargin = null;
	private Integer geoMaxZoom = null;
	private Integer geoMapDefault = null;
	private String geoMapKeyThunderforest = null;

	private String serverExternalAddressForSharedLinks = null;
	private Integer serverMaxConcurrentSharesPerSession = null;
	private Integer clientViewerMaxzoom = null;
	private Boolean clientViewerSnapview = null;
	private Boolean clientLoadOriginalWithGesture = null;
	private Integer clientQuickBtnMaxAuto = null;
	private Integer clientSortRandomSmartGrpSize = null;
	//zB: [{'ext':'.mp4','mime':'video/mp4'},{'ext':'.m4v','mime':'video/mp4'}]
	private String clientVideoTypesJson = null;
	//Mapping von Extensions auf mime-types
	private Map<String, String> videoTypes = new HashMap<String, String>();
	private Integer pan360RotationSpeed = null;
	private Integer pan360SlideshowViewtimeSeconds = null;
	private String pan360tags = null;

	private Boolean webApiIsEnabled = null;
	private Boolean webApiHasPublicContent = null;
	private Boolean webApiPublicContentDirAllowed = null;
	private Boolean webApiTestpageIsEnabled = null;
	private String webApiFunctions = null;
	/**
	 * Trimmed names from webapi.functions; null means no restriction, and isWebApiFuncAllowed then
	 * returns true for every name.
	 */
	private Set<String> webApiFunctionSet = null;
	private String webApiKey = null;
	private String webApiDefaultUid = null;
	/**
	 * Holds milliseconds although the key is given in seconds; loading multiplies by 1000 and
	 * saving divides by 1000.
	 */
	private Integer webApiSessionTimeoutInMillis = null;
	private Integer webApiMaxSessionsPerIp = null;
	private Boolean webApiDisablePwEnc = null;
	private String phoneticEncoderClassname = null;
	private Integer fuzzySearchMode = null;

	/**
	 * From server.admin.remote.command.N; when non-empty, these replace the built-in command set
	 * in setupRemoteCommands.
	 */
	private String[] remoteCommandsFromProps = null;
	private String[] serverRestartCmdPrefix = null;
	/**
	 * File cache over barcodeconfig.json in the home directory; getBarcodeConfig hands its content
	 * out only while isReady is true.
	 */
	private PicApportJsonFileCache barcodeConfig = null;
	private String clientThemeColor = null;
	private Boolean clientThemeIsDarkTheme = null;

	/**
	 * Constructor
	 */
	public PicApportProperties() {
		// Enforces a single instance: a second construction throws before anything is registered.
		if (PicApportProperties.getInstance() != null) {
			throw new RuntimeException("Only one instance of PicApportProperties allowed.");
		}
		// Sorts the class-name characters in place; from here on DP holds them in ascending char
		// order and serves as the default SSL password.
		Arrays.sort(DP);

		// Registers this object so getInstance, which getFotoJpgCachePath also uses, returns it.
		PicApportProperties.setGlobalInstance(this);
	}

	/**
	 * Initialisiere die PicApportProperties.
	 *
	 * @param newPicApportHome
	 * @param newConfigFile
	 * @param cmdPar
	 * @throws Exception
	 */
	public final void init(final File newPicApportHome, final File newConfigFile, final String[] cmdPar) throws Exception {
		// The steps below must keep their order: the file is loaded first so that command-line
		// values put afterwards override it, typed values are derived from the merged set, and
		// only then is the raw store discarded.
		props = new GenProperties();
		picApportHome = newPicApportHome;
		configFile = newConfigFile;
		// Sibling temp file for savePropFile, e.g. /opt/pa/picapport.properties gives
		// /opt/pa/picapport.properties.TMP.
		configFileTemp = new File(PicApportUtil.getAbsolutePath(configFile) + ".TMP");
		//Barcode-Config laden
		barcodeConfig = new PicApportJsonFileCache(getFileInPicApportHome("barcodeconfig.json"));
		// A missing file is only logged, so startup continues with built-in defaults plus
		// command-line values.
		loadPropFile();
		mergeParameter(cmdPar);
		// Must follow mergeParameter; besides reading values, it creates the default keystore if
		// needed and loads root folders, WebDAV definitions and path filters.
		loadInitialValues();
		// Logs from the typed fields via loadToSortedProperties rather than from the raw store, so
		// what is printed matches what a save would write.
		printInitialValues();
		// From here on any method that reads props fails with a NullPointerException; runtime
		// changes go through the typed fields and savePropFile.
		props = null;
		//PicApport Managment-Funktionen aktivieren...
		loadCcProps();
	}

	//füge ein remote-command automatisch hinzu. Es wird autom. ein uri erzeugt
	private void addRemoteCommand(final String rc) {
		// The key is a freshly generated unique id, so adding the same command twice yields two
		// entries.
		remoteCommands.put(PicApportUtil.createUniqeID(), rc);
	}

	//Kommandos für Remote-Admin setzen
	public void setupRemoteCommands(final boolean withRestartCommands) {

		//Kommandos aus den Properties?
		if (null != remoteCommandsFromProps && remoteCommandsFromProps.length > 0) {
			// Commands from the file fully replace the built-in set, and withRestartCommands has
			// no effect then.
			remoteCommands = new HashMap<String, String>();
			for (int i = 0; i < remoteCommandsFromProps.length; i++) {
				addRemoteCommand(remoteCommandsFromProps[i]);
			}
		} else {
			// Built-in set; the two restart commands are added only when the caller asks for them.
			remoteCommands = new HashMap<String, String>();
			addRemoteCommand("startcrawler");
			addRemoteCommand("status");
			addRemoteCommand("trace error");
			addRemoteCommand("trace info");
			addRemoteCommand("trace debug");
			if (withRestartCommands) {
				//Sort für restart-Kommandos: z001, z002
				addRemoteCommand("sort:z001 restartpicapportserver");
				addRemoteCommand("sort:z002 restartpicapportserver dbinit");
			}
		}
	}

	/**
	 * Merge Command-Line Parameter in die Properties
	 *
	 * @param cmdPar
	 */
	@SuppressWarnings({"unchecked", "null"})
	private void mergeParameter(final String[] cmdPar) {
		// Accepts arguments shaped "-p<key>=<value>" and ignores all others, as well as a null
		// array. E.g. "-pserver.port=8080" has '=' at 13, giving key "server.port" and value
		// "8080".
		if (cmdPar != null) {
			for (int i = 0; i < cmdPar.length; i++) {
				if (cmdPar[i].startsWith("-p")) {
					// An exception is swallowed per argument, so one malformed entry does not stop
					// the others.
					try {
						int j = cmdPar[i].indexOf('=');
						// The '=' must lie beyond position 3, so "-px=1" (position 3) is dropped;
						// a key or value that is empty after trimming is dropped as well.
						if (j > 3) {
							String key = cmdPar[i].substring(2, j).trim();
							String value = cmdPar[i].substring(j + 1).trim();
							if (key.length() > 0 && value.length() > 0) {
								// Put after loadPropFile, so a command-line value replaces the
								// same key read from the file.
								props.put(key, value);
								if (GenLog.isTracelevel(3)) {
									GenLog.dumpInfoMessage("PicApportProperties.mergeParameter: " + key + "=" + (isSecretKey(key) ? "****" : value));
								}
							}
						}
					} catch (Exception e0) {
					}
				}
			}
		}
	}

	//Schluessel mit geheimen Werten (Passwoerter, Api-Keys), deren Werte nicht geloggt werden
	private static boolean isSecretKey(final String key) {
		// Substring test on the key name: "server.ssl.keypassword" matches "password",
		// "webapi.apikey" matches "apikey", and "geo.map.key.thunderforest" matches ".key."; the
		// values of matching keys are logged as ****.
		return key.contains("password") || key.contains("apikey") || key.contains(".key.");
	}

	/**
	 * Lade die Properties aus Datei.
	 *
	 * @throws Exception
	 */
	private void loadPropFile() throws Exception {
		// Without a config file nothing is loaded. A missing file is logged as a warning, while
		// other errors from load propagate to init; close errors in finally are only logged.
		if (configFile != null) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(configFile);
				props.load(fis);
			} catch (FileNotFoundException fnfe) {
				GenLog.dumpWarningMessage("PicApportProperties.loadPropFile: " + fnfe);
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (Exception e1) {
					GenLog.dumpException(e1);
				}
			}
		}
	}

	/**
	 * Saves PicApport Properties to file.
	 *
	 * @throws Exception
	 */
	public final void savePropFile() throws Exception {
		// Serializes the typed fields, not the old file, so keys this class does not handle and
		// comments in the previous file do not survive a save.
		Properties p = loadToSortedProperties();
		// Removes a temp file left over from an earlier attempt.
		configFileTemp.delete();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(configFileTemp);
			// Properties.store writes the header comment and a timestamp line, then the entries in
			// the order SortedProps supplies them, sorted by key.
			p.store(fos, "Generated by Picapport - (c)2011 Acme Corp");
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e1) {
				GenLog.dumpException(e1);
			}
		}
		// The original is deleted only after the temp file was written and closed; if store
		// throws, the method exits before this line and the old file stays untouched.
		configFile.delete();
		// A failed rename becomes an IOException naming both paths, and the status message below
		// is then not sent.
		if (!configFileTemp.renameTo(configFile)) {
			throw new IOException("cannot rename File: " + PicApportUtil.getAbsolutePath(configFileTemp) + " to " + PicApportUtil.getAbsolutePath(configFile));
		}
		// The status text comes from the bundle and is queued as a command after every successful
		// save.
		PicApportCmdQueue.executeCommand("statusmessage " + res.getString("MsgPropsUpdated"));
	}

	/**
	 * Sets the parameters in PicApportProperties.
	 */
	private void loadInitialValues() {
		// Checks for the default keystore in the home directory. This runs before
		// server.ssl.keystore and server.ssl.password are read, so getServerSSLKeystore and
		// getServerSSLPassword still return their defaults here, and the created keystore lands
		// exactly at the checked path.
		if (!(new File(picApportHome, DEFAULT_KEYSTORE_NAME)).exists()) {
			try {
				// A failure to create it is logged (with the full stack trace at trace level 4)
				// and startup goes on.
				CertificateUtils.createSSLServerKeyStore(new File(getServerSSLKeystore()), getServerSSLPassword(), "PicApport",
						"CN=Acme Corp PicApport, OU=Acme Corp, O=Acme Corp, L=Exampleville, ST=RP, C=DE", 18262);
			} catch (Exception ex) {
				if (GenLog.isTracelevel(4)) {
					GenLog.dumpException(ex);
				} else {
					GenLog.dumpExceptionError("PicApportProperties.loadInitialValues: create default keystore", ex);
				}
			}
		}
		// Falls back to getDefaultPort when missing; this range allows 0 to 65535, whereas
		// setServerPort accepts only 1 to 65535.
		serverPort = props.getOptionalInt(SERVER_PORT, getDefaultPort(), 0, 65535);
		serverContextPath = props.getOptionalString(SERVER_CONTEXT_PATH, null);
		// The servlet path is initialized right after the context path is known;
		// getServerContextPath turns null into "".
		PicApportServlet.initServletPathWithContext(getServerContextPath());
		serverDomainName = props.getOptionalString(SERVER_DOMAIN_NAME, null);
		// An unparsable or out-of-range value leaves the field null, and getServerLetsEncryptPort
		// then returns 80.
		serverLetsEncryptPort = parseOptionalInt(props.getOptionalString(SERVER_LETSENCRYPT_PORT, null), 0, 65535);
		serverSSL = props.getOptionalBoolean(SERVER_SSL, serverSSL);
		serverSSLProvider = props.getOptionalString(SERVER_SSL_PROVIDER, null);
		serverSSLKeystore = props.getOptionalString(SERVER_SSL_KEYSTORE, null);
		serverSSLPassword = getOptionalCharArray(props.getOptionalString(SERVER_SSL_PASSWORD, null));
		serverSSLKeyPassword = getOptionalCharArray(props.getOptionalString(SERVER_SSL_KEYPASSWORD, null));
		serverSSLTruststore = props.getOptionalString(SERVER_SSL_TRUSTSTORE, null);
		serverSSLTrustPassword = getOptionalCharArray(props.getOptionalString(SERVER_SSL_TRUSTPASSWORD, null));
		serverSSLPemCertificatefile = props.getOptionalString(SERVER_SSL_PEM_CERTIFICATEFILE, null);
		serverSSLPemPrivatekeyfile = props.getOptionalString(SERVER_SSL_PEM_PRIVATEKEYFILE, null);
		// Reads the indexed list server.bind.N; loadToSortedProperties writes it back as
		// server.bind.0, .1 and so on in array order.
		serverBinds = props.getStringArrayFromList(SERVER_BIND, GAP);
		// parseTheme keeps only a leading letter a to e; anything else leaves the field null and
		// getDefaultTheme returns "a".
		defaultTheme = parseTheme(props.getOptionalString(SERVER_THEME, defaultTheme));
		// Out-of-range values such as 0 or 200 count as unset, giving the getter's default 3.
		photoBuffer = parseOptionalInt(props.getOptionalString(SERVER_PHOTO_BUFFER, null), 1, 128);
		maxConcurrentImageIO = parseOptionalInt(props.getOptionalString(SERVER_MAX_CONCURRENT_IMAGEIO, null), 1, 256);
		autoUpdatePhotoBuffer = parseOptionalInt(props.getOptionalString(SERVER_AUTOUPDTATE_PHOTO_BUFFER, null), 2, 256);
		demoMode = props.getOptionalBoolean(SERVER_DEMO_MODE, demoMode);
		// Parsed only when the key is present, otherwise null, so the default from
		// isAllowOfflineMode is not written back on save.
		allowOfflineMode = props.getProperty(SERVER_ALLOW_OFFLINE_MODE) != null
				? props.getOptionalBoolean(SERVER_ALLOW_OFFLINE_MODE, isAllowOfflineMode()) : null;

		guiEnabled = props.getOptionalBoolean(GUI_ENABLED, guiEnabled);
		guiHideInTray = props.getOptionalBoolean(GUI_HIDEINTRAY, guiHideInTray);

		maxPhotosPerQuery = parseOptionalInt(props.getOptionalString(DATABASE_MAX_PHOTOS_PER_QUERY, null), 100, 1000000);
		maxUpdatesBeforeReopen = parseOptionalInt(props.getOptionalString(DATABASE_MAX_UPDATES_BEFORE_REOPEN, null), 100, 1000000);

		thumbHeight = parseOptionalInt(props.getOptionalString(THUMBS_HEIGHT, null), 32, 1024);
		thumbMode = parseOptionalInt(props.getOptionalString(THUMBS_MODE, null), 0, 2);
		numThumbsBeforePause = parseOptionalInt(props.getOptionalString(THUMBS_MAX_THUMBS_BEFORE_PAUSE, null), 10, 10000);

		robotRescanInMinutes = parseOptionalInt(props.getOptionalString(ROBOT_RESCAN_MINUTES, null), 1, Integer.MAX_VALUE);
		// Each Boolean below follows the same presence test, so only keys that were actually in
		// the file or on the command line are written back.
		robotAlwaysCreateId = props.getProperty(ROBOT_ALWAYS_CREATE_ID) != null
				? props.getOptionalBoolean(ROBOT_ALWAYS_CREATE_ID, false) : null;
		robotDaysKeepDeletedPhotos = parseOptionalInt(props.getOptionalString(ROBOT_DAYS_KEEP_DELETED_PHOTOS, null), 0, 9999999);
		robotUseFilesystemMonitor = props.getProperty(ROBOT_USE_FILESYSTEM_MONITOR) != null
				? props.getOptionalBoolean(ROBOT_USE_FILESYSTEM_MONITOR, true) : null;
		robotCheckRootBeforeDbRemove = props.getProperty(ROBOT_CHECK_ROOT_BEFORE_DB_REMOVE) != null
				? props.getOptionalBoolean(ROBOT_CHECK_ROOT_BEFORE_DB_REMOVE, false) : null;

		mailRescanInMinutes = parseOptionalInt(props.getOptionalString(MAIL_RESCAN_MINUTES, null), 1, Integer.MAX_VALUE);
		mailCheckFingerprint = props.getProperty(MAIL_CHECK_FINGERPRINT) != null
				? props.getOptionalBoolean(MAIL_CHECK_FINGERPRINT, true) : null;

		clientTimeoutShortMillis = parseOptionalInt(props.getOptionalString(CLIENT_TIMEOUT_SHORT_MILLIS, null), 1000, Integer.MAX_VALUE);
		clientTimeoutLongMillis = parseOptionalInt(props.getOptionalString(CLIENT_TIMEOUT_LONG_MILLIS, null), 1000, Integer.MAX_VALUE);
		clientDefaultViewTimeMillis = parseOptionalInt(props.getOptionalString(CLIENT_DEFAULT_VIEWTIME_MILLIS, null), 1000, 900000);
		clientCssThumbHeight = parseOptionalInt(props.getOptionalString(CLIENT_CSS_THUMBHEIGTH, null), 10, 1200);
		clientFolderSort = parseFolderSort(props.getOptionalString(CLIENT_FOLDER_SORT, null));
		clientIsPWA = props.getProperty(CLIENT_IS_PWA) != null
				? props.getOptionalBoolean(CLIENT_IS_PWA, true) : null;
		// Maps the word case-insensitively to a title code, e.g. "DATE" at index 7 gives 6; an
		// unknown word leaves the field null, which getThumbTitleType reads as hidden.
		thumbTitleType = parseOptionalIntFromArray(CLIENT_THUMB_TITLE, THUMB_TITLE_TYPES, 1);
		clientHideEmptyFolders = props.getProperty(CLIENT_HIDEEMPTYFOLDERS) != null
				? props.getOptionalBoolean(CLIENT_HIDEEMPTYFOLDERS, false) : null;

		// Reset before loadRootDirs, which sets it from the first root or from a root flagged
		// isuploadroot.
		uploadRoot = null;
		uploadTagPrefix = props.getOptionalString(UPLOAD_TAG_PREFIX, null);
		uploadTag = props.getOptionalString(UPLOAD_TAG, null);
		uploadTagUseridprefix = props.getOptionalString(UPLOAD_TAG_USERIDPREFIX, null);
		uploadMaxFilesizeMB = parseOptionalInt(props.getOptionalString(UPLOAD_MAX_FILESIZE_MB, null), 1, Integer.MAX_VALUE);
		uploadMaxRequestsize = parseOptionalInt(props.getOptionalString(UPLOAD_MAX_REQUESTSIZE, null), -1, Integer.MAX_VALUE);
		uploadMaxMemorysize = parseOptionalInt(props.getOptionalString(UPLOAD_MAX_MEMORYSIZE, null), 1024, Integer.MAX_VALUE);
		uploadMaxParallelUploads = parseOptionalInt(props.getOptionalString(UPLOAD_MAX_PARALLEL_UPLOADS, null), 1, 100);
		uploadPath = props.getOptionalString(UPLOAD_PATH, null);
		uploadAllowVideo = props.getProperty(UPLOAD_ALLOW_VIDEO) != null
				? props.getOptionalBoolean(UPLOAD_ALLOW_VIDEO, false) : null;
		uploadUserTag = props.getOptionalString(UPLOAD_USER_TAG, null);
		// The tag is pushed into SelectedMetaHashtag unless upload.user.tag is exactly "false";
		// the default "check" counts as set.
		if (hasUploadUserTag()) {
			SelectedMetaHashtag.userTagUpload = getUploadUserTag();
		}

		// A comma is accepted as decimal separator; the range 0 to 1 is inclusive.
		fotoJpgQuality = parseOptionalFloat(props.getOptionalString(FOTO_JPG_QUALITY, null), 0f, 1f);
		fotoJpgScaleMethod = props.getOptionalString(FOTO_JPG_SCALEMETHOD, null);
		// Case-insensitive whitelist. A valid value keeps the case it was given in; an invalid one
		// is logged and reset to null, so getFotoJpgScaleMethod returns "AUTOMATIC".
		if (fotoJpgScaleMethod != null
				&& !"automatic".equalsIgnoreCase(fotoJpgScaleMethod) && !"balanced".equalsIgnoreCase(fotoJpgScaleMethod)
				&& !"speed".equalsIgnoreCase(fotoJpgScaleMethod) && !"quality".equalsIgnoreCase(fotoJpgScaleMethod) && !"ultra".equalsIgnoreCase(fotoJpgScaleMethod)) {
			GenLog.dumpErrorMessage("PicApportProperties.loadInitialValues: Parameter: " + FOTO_JPG_SCALEMETHOD + " is " + fotoJpgScaleMethod);
			GenLog.dumpErrorMessage("PicApportProperties.loadInitialValues: But must be AUTOMATIC,SPEED,QUALITY,BALANCED, or ULTRA");
			GenLog.dumpErrorMessage("PicApportProperties.loadInitialValues: Setting the parameter to AUTOMATIC");
			fotoJpgScaleMethod = null;
		}
		// Read through getProperty rather than getOptionalString, but still passed through
		// parseOptionalInt, so a blank value counts as unset.
		fotoJpgUseCache = parseOptionalInt(props.getProperty(FOTO_JPG_USECACHE, null), 0, 2);
		fotoJpgCacheHeight = parseOptionalInt(props.getProperty(FOTO_JPG_CACHE_HEIGHT, null), 0, Integer.MAX_VALUE);
		fotoJpgCacheWidth = parseOptionalInt(props.getProperty(FOTO_JPG_CACHE_WIDTH, null), 0, Integer.MAX_VALUE);
		fotoJpgCacheFreeSpacePercentage = parseOptionalInt(props.getProperty(FOTO_JPG_CACHE_FREESPACE_PERCENTAGE, null), 0, 100);
		fotoThumbQuality = parseOptionalFloat(props.getOptionalString(FOTO_THUMB_QUALITY, null), 0f, 1f);
		fotoJpgCachePath = props.getOptionalString(FOTO_JPG_CACHE_PATH, null);

		userEncryptionIterations = parseOptionalInt(props.getProperty(USER_ENCRYPTION_ITERATIONS, null), 0, Integer.MAX_VALUE);
		userPasswordMin = parseOptionalInt(props.getProperty(USER_PASSWORD_MIN, null), 0, Integer.MAX_VALUE);
		userPasswordMax = parseOptionalInt(props.getProperty(USER_PASSWORD_MAX, null), 0, Integer.MAX_VALUE);
		userLogAccess = props.getProperty(USER_LOG_ACCESS) != null
				? props.getOptionalBoolean(USER_LOG_ACCESS, false) : null;
		userLogWebDav = props.getProperty(USER_LOG_WEBDAV) != null
				? props.getOptionalBoolean(USER_LOG_WEBDAV, false) : null;
		userKeypairCacheSize = parseOptionalInt(props.getProperty(USER_KEYPAIRCACHE_SIZE, null), 0, Integer.MAX_VALUE);
		//Plugin-Parameter
		pluginShadowPath = props.getOptionalString(PLUGINS_SHADOW_PATH, null);

		//Session-Timeouts
		serverCookieTimeout = parseOptionalInt(props.getOptionalString(SERVER_COOKIE_TIMEOUT_SECONDS, null), 0, Integer.MAX_VALUE);
		serverSessionTimeout = parseOptionalInt(props.getOptionalString(SERVER_SESSION_TIMEOUT_SECONDS, null), 0, Integer.MAX_VALUE);

		//Likes-Parameter
		likesTagPrefix = props.getOptionalString(LIKES_TAG_PREFIX, null);
		likesTagGroup = props.getOptionalString(LIKES_TAG_GROUP, null);
		likesTagUseridprefix = props.getOptionalString(LIKES_TAG_USERIDPREFIX, null);

		geoDistanceKmDefault = parseOptionalInt(props.getProperty(GEO_DISTANCE_KM_DEFAULT, null), 1, Integer.MAX_VALUE);
		geoMaxMarkers = parseOptionalInt(props.getProperty(GEO_MAX_MARKERS, null), 1, Integer.MAX_VALUE);
		geoClusterSize = parseOptionalInt(props.getProperty(GEO_CLUSTER_SIZE, null), 1, Integer.MAX_VALUE);
		geoMarkerMargin = parseOptionalInt(props.getProperty(GEO_MARKER_MARGIN, null), 1, Integer.MAX_VALUE);
		geoMaxZoom = parseOptionalInt(props.getProperty(GEO_MAX_ZOOM, null), 1, 20);
		geoMapDefault = parseOptionalInt(props.getProperty(GEO_MAP_DEFAULT, null), 0, 4);
		geoMapKeyThunderforest = props.getOptionalString(GEO_MAP_KEY_THUNDERFOREST, null);

		serverExternalAddressForSharedLinks = props.getOptionalString(SERVER_EXTERNAL_ADDRESS_FOR_SHARED_LINKS, null);
		serverMaxConcurrentSharesPerSession = parseOptionalInt(props.getProperty(SERVER_MAX_CONCURRENT_SHARES_PER_SESSION, null), 1, 20);
		clientViewerMaxzoom = parseOptionalInt(props.getProperty(CLIENT_VIEWER_MAXZOOM, null), 100, 5000);
		clientViewerSnapview = props.getProperty(CLIENT_VIEWER_SNAPVIEW) != null
				? props.getOptionalBoolean(CLIENT_VIEWER_SNAPVIEW, true) : null;
		clientLoadOriginalWithGesture = props.getProperty(CLIENT_LOADORIGINAL_WITH_GESTURE) != null
				? props.getOptionalBoolean(CLIENT_LOADORIGINAL_WITH_GESTURE, true) : null;

		clientQuickBtnMaxAuto = parseOptionalInt(props.getProperty(CLIENT_QUICK_BTN_MAX_AUTO, null), 1, 50);

		clientVideoTypesJson = props.getOptionalString(CLIENT_VIDEO_TYPES_JSON, null);
		loadVideoMap();
		pan360RotationSpeed = parseOptionalInt(props.getProperty(PAN360_ROTATION_SPEED, null), -180, 180);
		pan360SlideshowViewtimeSeconds = parseOptionalInt(props.getProperty(PAN360_SLIDESOW_VIEWTIME_SECONDS, null), 0, 99999);
		pan360tags = props.getOptionalString(PAN360_TAGS, null);

		// Web-API Booleans use the same presence test, here via getOptionalString; each default
		// differs per key.
		webApiIsEnabled = props.getOptionalString(WEBAPI_ENABLED, null) != null ? props.getOptionalBoolean(WEBAPI_ENABLED, false) : null;
		webApiTestpageIsEnabled = props.getOptionalString(WEBAPI_TESTPAGEENABLED, null) != null ? props.getOptionalBoolean(WEBAPI_TESTPAGEENABLED, true) : null;
		webApiHasPublicContent = props.getOptionalString(WEBAPI_HAS_PUBLIC_CONTENT, null) != null ? props.getOptionalBoolean(WEBAPI_HAS_PUBLIC_CONTENT, false) : null;
		webApiPublicContentDirAllowed = props.getOptionalString(WEBAPI_PUBLIC_DIRALLOWED, null) != null ? props.getOptionalBoolean(WEBAPI_PUBLIC_DIRALLOWED, true) : null;
		webApiFunctions = props.getOptionalString(WEBAPI_FUNCTIONS, null);
		// Must follow the assignment of webApiFunctions, since the set is derived from that field.
		parseWebApiFunctionList();
		webApiKey = props.getOptionalString(WEBAPI_APIKEY, null);
		webApiDefaultUid = props.getOptionalString(WEBAPI_DEFAULTUID, null);
		webApiSessionTimeoutInMillis = parseOptionalInt(props.getOptionalString(WEBAPI_SESSIONTIMEOUT_SECONDS, null), 60, Integer.MAX_VALUE);
		// Converts the stored seconds to milliseconds, e.g. 1800 becomes 1,800,000. The parse
		// range starts at 60 seconds, and values above 2147483 seconds overflow the int
		// multiplication.
		if (null != webApiSessionTimeoutInMillis) {
			webApiSessionTimeoutInMillis *= 1000;
		}
		webApiMaxSessionsPerIp = parseOptionalInt(props.getOptionalString(WEBAPI_MAXSESSIONPERIP, null), 1, Integer.MAX_VALUE);

		// True only for the exact, case-sensitive text "NoPwEncryptionForWebApi"; any other
		// present value gives false, and absence gives null.
		webApiDisablePwEnc = props.getOptionalString(WEBAPI_DISABLEPWENC, null) != null
				? "NoPwEncryptionForWebApi".equals(props.getOptionalString(WEBAPI_DISABLEPWENC, null))
				: null;

		phoneticEncoderClassname = props.getOptionalString(FUZZYSEARCH_PHONETIC_ENCODER, null);
		// Maps THESAURUS_ONLY, NOT_FUZZY and FUZZY case-insensitively to 0, 1 and 2, and anything
		// else to null.
		fuzzySearchMode = parseFuzzySearchMode(props.getOptionalString(FUZZYSEARCH_MODE, null));

		// loadToSortedProperties iterates these two arrays and serverBinds without null checks.
		remoteCommandsFromProps = props.getStringArrayFromList(SERVER_REMOTE_COMMANDS, GAP);
		serverRestartCmdPrefix = props.getStringArrayFromList(SERVER_RESTARTPREFIX, GAP);

		clientSortRandomSmartGrpSize = parseOptionalInt(props.getProperty(CLIENT_SORT_RANDOM_SMART_GRPSIZE, null), 2, 100);
		clientThemeColor = props.getOptionalString(CLIENT_THEME_COLOR, null);
		clientThemeIsDarkTheme = props.getProperty(CLIENT_THEME_DARKTHEME) != null
				? props.getOptionalBoolean(CLIENT_THEME_DARKTHEME, false) : null;

		// Root folders come last; loadRootDirs sets uploadRoot after the reset above and ends by
		// building the WebDAV mount points.
		loadRootDirs();
		loadPathFilters();
	}

	/**
	 * Returns Optional Integer Value from list of strings
	 *
	 * @param key
	 * @param valueList
	 * @param subtract
	 * @return
	 */
	private Integer parseOptionalIntFromArray(final String key, final String[] valueList, final int subtract) {
		// Returns null for a missing or unknown word, otherwise the matched index minus subtract,
		// clamped at 0; e.g. "filename" at index 2 with subtract 1 gives 1.
		Integer i = null;
		String val = props.getOptionalString(key, null);
		if (null != val) {
			for (int k = 0; k < valueList.length; k++) {
				if (valueList[k].equalsIgnoreCase(val)) {
					i = Math.max(0, k - subtract);
					break;
				}
			}
		}
		return i;
	}

	private void parseWebApiFunctionList() {
		// Reset first, so a null webapi.functions means "everything allowed" rather than keeping
		// an older set.
		webApiFunctionSet = null;
		if (null != webApiFunctions) {
			webApiFunctionSet = new HashSet<String>();
			//Liste aus webapi.functions splitten
			String[] functions = webApiFunctions.split(",");
			for (String f : functions) {
				// Entries are trimmed but keep their case, so "a, B" yields "a" and "B", and
				// isWebApiFuncAllowed must be given the same case.
				f = f.trim();
				webApiFunctionSet.add(f);
				if (GenLog.isTracelevel(4)) {
					GenLog.dumpDebugMessage("PicApportProperties.parseWebApiFunctionList: Add function: <" + f + ">");
				}
			}
		}
	}

	/**
	 * Video-Mapping laden
	 */
	private void loadVideoMap() {
		String json = clientVideoTypesJson;
		if (null == json) {
			// Built-in mapping used only when client.video.types.json is absent; a configured JSON
			// replaces it completely, not entry by entry. The org.json parser accepts the
			// single-quoted strings.
			json = "[{'ext':'.mp4','mime':'video/mp4'},{'ext':'.m4v','mime':'video/mp4'},{'ext':'.ogv','mime':'video/ogg'},{'ext':'.webm','mime':'video/webm'}"
					+ ",{'ext':'.mov','mime':'video/quicktime'},{'ext':'.qt','mime':'video/quicktime'}]";
		}
		try {
			JSONArray arr = new JSONArray(json);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject jo = arr.getJSONObject(i);
				// Extensions are stored trimmed and lower-cased with their dot, matching
				// getVideoTypeForExtension; a later duplicate extension overwrites an earlier one.
				String ext = jo.getString("ext").trim().toLowerCase();
				String mime = jo.getString("mime");
				GenLog.dumpFormattedMessage("PicApportProperties." + CLIENT_VIDEO_TYPES_JSON + "[" + i + "].ext=" + ext + " mime=" + mime);
				videoTypes.put(ext, mime);
			}
		} catch (Exception ex) {
			// On a parse or field error the entries added before the failure stay in the map.
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(ex);
			} else {
				GenLog.dumpExceptionError("PicApportProperties.loadVideoMap", ex);
			}
		}
	}

	/**
	 * Returns the default port for the OS
	 *
	 * @return
	 */
	private int getDefaultPort() {
		//Special for OSX, higher Port
		int defPort = this.serverPort;
		// Starts from the current serverPort field (80 unless changed earlier) and switches to
		// 8080 when os.name starts with "mac" in any case.
		try {
			String os = "" + System.getProperty("os.name");
			os = os.toLowerCase();
			if (os.startsWith("mac")) {
				defPort = 8080;
			}
		} catch (Exception ex) {
			GenLog.dumpException(ex);
		}
		return defPort;
	}

	/**
	 * Parst den folderSort Wert aus client.folder.sort
	 *
	 * @param folderSort
	 * @return null, wenn ungueltig oder der aktuelle Parameterwert
	 */
	private String parseFolderSort(String folderSort) {
		// Accepts four names case-insensitively and stores the matching comparator; the returned
		// string keeps the caller's case and is written back that way.
		if (folderSort != null) {
			if (folderSort.equalsIgnoreCase("name")) {
				clientFolderComparator = NameFileComparator.NAME_COMPARATOR;
			} else if (folderSort.equalsIgnoreCase("name_insensitive")) {
				clientFolderComparator = NameFileComparator.NAME_INSENSITIVE_COMPARATOR;
			} else if (folderSort.equalsIgnoreCase("name_reverse")) {
				clientFolderComparator = NameFileComparator.NAME_REVERSE;
			} else if (folderSort.equalsIgnoreCase("name_reverse_insensitive")) {
				clientFolderComparator = NameFileComparator.NAME_INSENSITIVE_REVERSE;
			} else {
				// An unknown value becomes null and the comparator keeps its previous value, which
				// is null on first load.
				folderSort = null;
			}
		}
		return folderSort;
	}

	/**
	 * @param fs
	 * @return
	 */
	private Integer parseFuzzySearchMode(String fs) {
		// Inverse of the switch in loadToSortedProperties; unknown input gives null, which
		// getFuzzySearchMode reads as 0.
		if (fs != null) {
			if (fs.equalsIgnoreCase("THESAURUS_ONLY")) {
				return 0;
			}
			if (fs.equalsIgnoreCase("NOT_FUZZY")) {
				return 1;
			}
			if (fs.equalsIgnoreCase("FUZZY")) {
				return 2;
			}
		}
		return null;
	}

	/**
	 * Returns a char[] from String or null
	 *
	 * @param value
	 * @return
	 */
	private char[] getOptionalCharArray(final String value) {
		// Plain conversion without trimming; null stays null so the SSL getters can fall back.
		return value != null ? value.toCharArray() : null;
	}

	/**
	 * Lade die Pfad-Filter.
	 *
	 */
	private void loadPathFilters() {
		// Each non-blank entry is compiled as a java.util.regex pattern in list order.
		pathFilters = props.getStringArrayFromList(ROBOT_FILTER_PATH, GAP);
		for (String fv : pathFilters) {
			try {
				if (fv.trim().length() > 0) {
					Pattern p = Pattern.compile(fv);
					pathFiltersPatterns.add(p);
				}
			} catch (Exception e2) {
				// An invalid pattern is logged and skipped, and the remaining ones are still
				// compiled.
				if (GenLog.isTracelevel(4)) {
					GenLog.dumpException(e2);
				} else {
					GenLog.dumpExceptionError("PicApportProperties.loadPathFilters", e2);
				}

			}
		}
	}

	/**
	 * Parses String in int.
	 *
	 * @param val
	 * @param minVal
	 * @param maxVal
	 * @return integer value of string
	 */
	private Integer parseOptionalInt(final String val, final int minVal, final int maxVal) {
		// Null or blank input returns null without parsing.
		int i = 0;
		if (val != null && val.trim().length() > 0) {
			i = StringUtil.string2int(val);
			// Both bounds are inclusive; e.g. thumbs.height=20 against 32..1024 gives null, so
			// getThumbHeight returns 160.
			if (i >= minVal && i <= maxVal) {
				return i;
			}
		}
		return null;
	}

	/**
	 * Float counterpart of parseOptionalInt: the comma is swapped for a dot first, so "0,8" parses
	 * as 0.8, and a value outside the inclusive range returns null.
	 */
	private Float parseOptionalFloat(final String fstr, final float minVal, final float maxVal) {
		if (fstr != null && fstr.trim().length() > 0) {
			// 1,5 ->1.5
			String fs = fstr.replace(",", ".");
			try {
				float f = Float.parseFloat(fs);
				if ((f >= minVal) && (f <= maxVal)) {
					return f;
				}
			} catch (NumberFormatException nfe) {
				// An unparsable number yields 0.0f rather than null, so the getter then returns 0
				// instead of its default.
				return 0.0f;
			}
		}
		return null;
	}

	/**
	 * Builds the file content from the typed fields only; SortedProps makes keys, keySet and
	 * entrySet sorted, so both a save and the init log come out in key order.
	 */
	private Properties loadToSortedProperties() {
		SortedProps p = new SortedProps();
		// Port, SSL flag, demo mode and both GUI flags are written every time; most other keys
		// only when configured.
		p.setProperty(SERVER_PORT, getServerPort());
		p.setProperty(SERVER_SSL, getServerSSL());
		if (serverContextPath != null) {
			p.setProperty(SERVER_CONTEXT_PATH, serverContextPath);
		}
		if (serverDomainName != null) {
			p.setProperty(SERVER_DOMAIN_NAME, serverDomainName);
		}
		if (serverLetsEncryptPort != null) {
			p.setProperty(SERVER_LETSENCRYPT_PORT, getServerLetsEncryptPort());
		}
		if (serverCookieTimeout != null) {
			p.setProperty(SERVER_COOKIE_TIMEOUT_SECONDS, getServerCookieTimeout());
		}
		if (serverSessionTimeout != null) {
			p.setProperty(SERVER_SESSION_TIMEOUT_SECONDS, getServerSessionTimeout());
		}
		if (serverSSLProvider != null) {
			p.setProperty(SERVER_SSL_PROVIDER, getServerSSLProvider());
		}
		if (serverSSLKeystore != null) {
			p.setProperty(SERVER_SSL_KEYSTORE, serverSSLKeystore);
		}
		if (serverSSLPassword != null) {
			p.setProperty(SERVER_SSL_PASSWORD, new String(serverSSLPassword));
		}
		if (serverSSLKeyPassword != null) {
			p.setProperty(SERVER_SSL_KEYPASSWORD, new String(serverSSLKeyPassword));
		}
		if (serverSSLTruststore != null) {
			p.setProperty(SERVER_SSL_TRUSTSTORE, serverSSLTruststore);
		}
		if (serverSSLTrustPassword != null) {
			p.setProperty(SERVER_SSL_TRUSTPASSWORD, new String(serverSSLTrustPassword));
		}

		if (serverSSLPemCertificatefile != null) {
			p.setProperty(SERVER_SSL_PEM_CERTIFICATEFILE, new String(serverSSLPemCertificatefile));
		}
		if (serverSSLPemPrivatekeyfile != null) {
			p.setProperty(SERVER_SSL_PEM_PRIVATEKEYFILE, new String(serverSSLPemPrivatekeyfile));
		}

		// One entry per bind address, numbered from 0.
		for (int i = 0; i < serverBinds.length; i++) {
			p.setProperty(SERVER_BIND + "." + i, serverBinds[i]);
		}
		if (defaultTheme != null) {
			p.setProperty(SERVER_THEME, getDefaultTheme());
		}
		if (photoBuffer != null) {
			p.setProperty(SERVER_PHOTO_BUFFER, getPhotoBuffer());
		}
		if (maxConcurrentImageIO != null) {
			p.setProperty(SERVER_MAX_CONCURRENT_IMAGEIO, getMaxConcurrentImageIO());
		}
		if (autoUpdatePhotoBuffer != null) {
			p.setProperty(SERVER_AUTOUPDTATE_PHOTO_BUFFER, getAutoUpdatePhotoBuffer());
		}

		if (maxPhotosPerQuery != null) {
			p.setProperty(DATABASE_MAX_PHOTOS_PER_QUERY, getMaxPhotosPerQuery());
		}
		if (maxUpdatesBeforeReopen != null) {
			p.setProperty(DATABASE_MAX_UPDATES_BEFORE_REOPEN, getMaxUpdatesBeforeReopen());
		}

		if (thumbHeight != null) {
			p.setProperty(THUMBS_HEIGHT, getThumbHeight());
		}
		if (thumbMode != null) {
			p.setProperty(THUMBS_MODE, getThumbMode());
		}
		if (numThumbsBeforePause != null) {
			p.setProperty(THUMBS_MAX_THUMBS_BEFORE_PAUSE, getNumThumbsBeforePause());
		}
		if (robotDaysKeepDeletedPhotos != null) {
			p.setProperty(ROBOT_DAYS_KEEP_DELETED_PHOTOS, getRobotDaysKeepDeletedPhotos());
		}
		if (robotRescanInMinutes != null) {
			p.setProperty(ROBOT_RESCAN_MINUTES, getRobotRescanInMinutes());
		}
		if (mailRescanInMinutes != null) {
			p.setProperty(MAIL_RESCAN_MINUTES, getMailRescanInMinutes());
		}
		if (mailCheckFingerprint != null) {
			p.setProperty(MAIL_CHECK_FINGERPRINT, getMailCheckFingerprint());
		}
		if (clientTimeoutShortMillis != null) {
			p.setProperty(CLIENT_TIMEOUT_SHORT_MILLIS, getClientTimeoutShortMillis());
		}
		if (clientTimeoutLongMillis != null) {
			p.setProperty(CLIENT_TIMEOUT_LONG_MILLIS, getClientTimeoutLongMillis());
		}
		if (clientDefaultViewTimeMillis != null) {
			p.setProperty(CLIENT_DEFAULT_VIEWTIME_MILLIS, getClientDefaultViewTimeMillis());
		}
		if (clientCssThumbHeight != null) {
			p.setProperty(CLIENT_CSS_THUMBHEIGTH, getClientCssThumbHeight());
		}
		if (clientFolderSort != null) {
			p.setProperty(CLIENT_FOLDER_SORT, clientFolderSort);
		}
		if (clientIsPWA != null) {
			p.setProperty(CLIENT_IS_PWA, isClientPWA());
		}
		// Inverse of the parse offset: code 6 writes THUMB_TITLE_TYPES[7], "date".
		if (thumbTitleType != null) {
			p.setProperty(CLIENT_THUMB_TITLE, THUMB_TITLE_TYPES[thumbTitleType + 1]);
		}
		if (clientHideEmptyFolders != null) {
			p.setProperty(CLIENT_HIDEEMPTYFOLDERS, clientHideEmptyFolders());
		}

		if (likesTagPrefix != null) {
			p.setProperty(LIKES_TAG_PREFIX, getLikesTagPrefix());
		}
		if (likesTagGroup != null) {
			p.setProperty(LIKES_TAG_GROUP, getLikesTagGroup());
		}
		if (likesTagUseridprefix != null) {
			p.setProperty(LIKES_TAG_USERIDPREFIX, getLikesTagUseridprefix());
		}

		if (uploadTagPrefix != null) {
			p.setProperty(UPLOAD_TAG_PREFIX, getUploadTagPrefix());
		}
		if (uploadTag != null) {
			p.setProperty(UPLOAD_TAG, getUploadTag());
		}
		if (uploadTagUseridprefix != null) {
			p.setProperty(UPLOAD_TAG_USERIDPREFIX, getUploadTagUseridprefix());
		}
		if (uploadMaxFilesizeMB != null) {
			p.setProperty(UPLOAD_MAX_FILESIZE_MB, getUploadMaxFilesizeMB());
		}
		if (uploadMaxRequestsize != null) {
			p.setProperty(UPLOAD_MAX_REQUESTSIZE, getUploadMaxRequestsize());
		}
		if (uploadMaxMemorysize != null) {
			p.setProperty(UPLOAD_MAX_MEMORYSIZE, getUploadMaxMemorysize());
		}
		if (uploadMaxParallelUploads != null) {
			p.setProperty(UPLOAD_MAX_PARALLEL_UPLOADS, getUploadMaxParallelUploads());
		}
		if (uploadPath != null) {
			p.setProperty(UPLOAD_PATH, getUploadPath());
		}
		if (uploadUserTag != null) {
			p.setProperty(UPLOAD_USER_TAG, getUploadUserTag());
		}

		if (fotoJpgQuality != null) {
			p.setProperty(FOTO_JPG_QUALITY, getFotoJpgQuality());
		}
		if (fotoJpgScaleMethod != null) {
			p.setProperty(FOTO_JPG_SCALEMETHOD, getFotoJpgScaleMethod());
		}
		if (fotoJpgUseCache != null) {
			p.setProperty(FOTO_JPG_USECACHE, getFotoJpgUseCache());
		}
		if (fotoJpgCacheHeight != null) {
			p.setProperty(FOTO_JPG_CACHE_HEIGHT, getFotoJpgCacheHeight());
		}
		if (fotoJpgCacheWidth != null) {
			p.setProperty(FOTO_JPG_CACHE_WIDTH, getFotoJpgCacheWidth());
		}
		if (fotoJpgCacheFreeSpacePercentage != null) {
			p.setProperty(FOTO_JPG_CACHE_FREESPACE_PERCENTAGE, getFotoJpgCacheFreeSpacePercentage());
		}
		if (fotoThumbQuality != null) {
			p.setProperty(FOTO_THUMB_QUALITY, getFotoThumbQuality());
		}
		if (fotoJpgCachePath != null) {
			p.setProperty(FOTO_JPG_CACHE_PATH, getFotoJpgCachePath());
		}

		if (robotAlwaysCreateId != null) {
			p.setProperty(ROBOT_ALWAYS_CREATE_ID, getRobotAlwaysCreateId());
		}
		if (robotUseFilesystemMonitor != null) {
			p.setProperty(ROBOT_USE_FILESYSTEM_MONITOR, getRobotUseFilesystemMonitor());
		}
		if (robotCheckRootBeforeDbRemove != null) {
			p.setProperty(ROBOT_CHECK_ROOT_BEFORE_DB_REMOVE, getRobotCheckRootBeforeDbRemove());
		}

		if (userEncryptionIterations != null) {
			p.setProperty(USER_ENCRYPTION_ITERATIONS, getUserEncryptionIterations());
		}
		if (userPasswordMin != null) {
			p.setProperty(USER_PASSWORD_MIN, getUserPasswordMin());
		}
		if (userPasswordMax != null) {
			p.setProperty(USER_PASSWORD_MAX, getUserPasswordMax());
		}
		if (userLogAccess != null) {
			p.setProperty(USER_LOG_ACCESS, getUserLogAccess());
		}
		if (userLogWebDav != null) {
			p.setProperty(USER_LOG_WEBDAV, getUserLogWebDavAccess());
		}
		if (userKeypairCacheSize != null) {
			p.setProperty(USER_KEYPAIRCACHE_SIZE, getUserKeypaircacheSize());
		}
		//Plugin-Parameter
		if (pluginShadowPath != null) {
			p.setProperty(PLUGINS_SHADOW_PATH, getPluginShadowPath());
		}

		//GEO
		if (geoDistanceKmDefault != null) {
			p.setProperty(GEO_DISTANCE_KM_DEFAULT, getGeoDistanceKmDefault());
		}
		if (geoMaxMarkers != null) {
			p.setProperty(GEO_MAX_MARKERS, getGeoMaxMarkers());
		}
		if (geoClusterSize != null) {
			p.setProperty(GEO_CLUSTER_SIZE, getGeoClusterSize());
		}
		if (geoMarkerMargin != null) {
			p.setProperty(GEO_MARKER_MARGIN, getGeoMarkerMargin());
		}
		if (geoMaxZoom != null) {
			p.setProperty(GEO_MAX_ZOOM, getGeoMaxZoom());
		}
		if (geoMapDefault != null) {
			p.setProperty(GEO_MAP_DEFAULT, getGeoMapDefault());
		}
		if (geoMapKeyThunderforest != null) {
			p.setProperty(GEO_MAP_KEY_THUNDERFOREST, getGeoMapKeyThunderforest());
		}

		if (serverExternalAddressForSharedLinks != null) {
			p.setProperty(SERVER_EXTERNAL_ADDRESS_FOR_SHARED_LINKS, getServerExternalAddressForSharedLinks());
		}

		if (serverMaxConcurrentSharesPerSession != null) {
			p.setProperty(SERVER_MAX_CONCURRENT_SHARES_PER_SESSION, getServerMaxConcurrentSharesPerSession());
		}
		if (clientViewerMaxzoom != null) {
			p.setProperty(CLIENT_VIEWER_MAXZOOM, getClientViewerMaxzoom());
		}
		if (clientViewerSnapview != null) {
			p.setProperty(CLIENT_VIEWER_SNAPVIEW, getClientViewerSnapview());
		}
		if (clientLoadOriginalWithGesture != null) {
			p.setProperty(CLIENT_LOADORIGINAL_WITH_GESTURE, getClientLoadOriginalWithGesture());
		}

		p.setProperty(GUI_ENABLED, isGuiEnabled());
		p.setProperty(GUI_HIDEINTRAY, isGuiHideInTray());

		//RootDirs
		int i = 0;
		// Roots are written in id order and renumbered from 0, so indices in the file can change
		// after a save; e.g. ids "a" and "b" become robot.root.0 and robot.root.1 whatever indices
		// they had before.
		for (RootFolder r : rootFolders.values()) {
			p.setProperty(ROBOT_ROOT + "." + i + "." + ID, r.getId());
			p.setProperty(ROBOT_ROOT + "." + i + "." + PATH, PicApportUtil.getAbsolutePath(r.getFolder()));
			// The isuploadroot flag is written only for the root whose absolute path equals
			// uploadRoot, so reloading picks the same upload root.
			if (PicApportUtil.getAbsolutePath(r.getFolder()).equals(uploadRoot)) {
				p.setProperty(ROBOT_ROOT + "." + i + "." + ISUPLOADROOT, "true");
			}
			if (r.hasAlias()) {
				p.setProperty(ROBOT_ROOT + "." + i + "." + ALIAS, r.getAlias());
			}
			if (r.hasWebdavmount()) {
				p.setProperty(ROBOT_ROOT + "." + i + "." + WEBDAVMOUNT, r.getWebdavmount());
			}

			i++;
		}
		i = 0;
		// WebDAV definitions are written from the stored raw pairs, not from the built mount
		// points.
		for (WebDavMountDefinition wd : webDavMountDevinitions) {
			p.setProperty(WEBDAV + "." + i + "." + WEBDAVMOUNT, wd.mountId);
			p.setProperty(WEBDAV + "." + i + "." + WEBDAVPATH, wd.pathToWebdavRoot);
			i++;
		}

		p.setProperty(SERVER_DEMO_MODE, isDemoMode());
		if (allowOfflineMode != null) {
			p.setProperty(SERVER_ALLOW_OFFLINE_MODE, isAllowOfflineMode());
		}

		//robot.filter.path.0=Cap+T.+[0-9].jpg

		i = 0;
		// Raw filter strings, including any that failed to compile.
		for (String s : pathFilters) {
			p.setProperty(ROBOT_FILTER_PATH + "." + i, s);
			i++;
		}

		if (clientQuickBtnMaxAuto != null) {
			p.setProperty(CLIENT_QUICK_BTN_MAX_AUTO, getClientQuickBtnMaxAuto());
		}

		if (clientVideoTypesJson != null) {
			p.setProperty(CLIENT_VIDEO_TYPES_JSON, clientVideoTypesJson);
		}
		if (pan360RotationSpeed != null) {
			p.setProperty(PAN360_ROTATION_SPEED, getPan360RotationSpeed().intValue());
		}
		if (pan360SlideshowViewtimeSeconds != null) {
			p.setProperty(PAN360_SLIDESOW_VIEWTIME_SECONDS, getPan360SlideshowViewtimeSeconds().intValue());
		}
		if (pan360tags != null) {
			p.setProperty(PAN360_TAGS, getPan360Tags());
		}
		writeOptionalProperty(p, WEBAPI_ENABLED, webApiIsEnabled);
		writeOptionalProperty(p, WEBAPI_HAS_PUBLIC_CONTENT, webApiHasPublicContent);
		writeOptionalProperty(p, WEBAPI_PUBLIC_DIRALLOWED, webApiPublicContentDirAllowed);
		writeOptionalProperty(p, WEBAPI_TESTPAGEENABLED, webApiTestpageIsEnabled);
		writeOptionalProperty(p, WEBAPI_FUNCTIONS, webApiFunctions);
		writeOptionalProperty(p, WEBAPI_APIKEY, webApiKey);
		writeOptionalProperty(p, WEBAPI_DEFAULTUID, webApiDefaultUid);
		writeOptionalProperty(p, WEBAPI_MAXSESSIONPERIP, webApiMaxSessionsPerIp);

		if (null != webApiSessionTimeoutInMillis) {
			// Converts back to seconds: 1,800,000 ms is written as 1800.
			writeOptionalProperty(p, WEBAPI_SESSIONTIMEOUT_SECONDS, webApiSessionTimeoutInMillis / 1000);
		}
		// Writes one of two fixed texts, so reloading reproduces the same Boolean.
		if (null != webApiDisablePwEnc) {
			writeOptionalProperty(p, WEBAPI_DISABLEPWENC,
					webApiDisablePwEnc ? "NoPwEncryptionForWebApi" : "PwEncryptionForWebApiIsEnabled");
		}
		writeOptionalProperty(p, FUZZYSEARCH_PHONETIC_ENCODER, phoneticEncoderClassname);

		// Unknown codes take the default branch and write THESAURUS_ONLY.
		if (null != fuzzySearchMode) {
			String fs = "THESAURUS_ONLY";
			switch (fuzzySearchMode) {
				case 1:
					fs = "NOT_FUZZY";
					break;
				case 2:
					fs = "FUZZY";
					break;
				default:
					break;
			}
			p.setProperty(FUZZYSEARCH_MODE, fs);
		}
		for (int k = 0; k < remoteCommandsFromProps.length; k++) {
			p.setProperty(SERVER_REMOTE_COMMANDS + "." + k, remoteCommandsFromProps[k]);
		}
		for (int k = 0; k < serverRestartCmdPrefix.length; k++) {
			p.setProperty(SERVER_RESTARTPREFIX + "." + k, serverRestartCmdPrefix[k]);
		}

		if (clientSortRandomSmartGrpSize != null) {
			p.setProperty(CLIENT_SORT_RANDOM_SMART_GRPSIZE, getClientSortRandomSmartGrpSize());
		}
		writeOptionalProperty(p, UPLOAD_ALLOW_VIDEO, uploadAllowVideo);

		writeOptionalProperty(p, CLIENT_THEME_COLOR, clientThemeColor);
		writeOptionalProperty(p, CLIENT_THEME_DARKTHEME, clientThemeIsDarkTheme);
		return p;
	}

	/**
	 * Uses toString, so Boolean and Integer values become "true" or "42"; null values are skipped.
	 */
	private void writeOptionalProperty(Properties p, String key, Object value) {
		if (null != value) {
			p.put(key, value.toString());
		}
	}

	/**
	 * Lade die Root-Ordner.
	 *
	 */
	private void loadRootDirs() {
		// Scans robot.root.N.path from N = 0 until GAP consecutive indices have no path key.
		int notFound = 0;
		for (int idx = 0; idx < Integer.MAX_VALUE; idx++) {
			String folderName = props.getOptionalString(ROBOT_ROOT + "." + idx + "." + PATH, null);
			if (folderName != null) {
				// An empty path still counts as present and resets the gap counter, but creates no
				// root.
				if (folderName.length() > 0) {
					// A missing id defaults to "id" plus the index, e.g. "id3" for robot.root.3.
					String id = props.getOptionalString(ROBOT_ROOT + "." + idx + "." + ID, "id" + idx);
					RootFolder rf = new RootFolder(id, new File(folderName)
							, props.getOptionalString(ROBOT_ROOT + "." + idx + "." + ALIAS, null)
							, props.getOptionalString(ROBOT_ROOT + "." + idx + "." + WEBDAVMOUNT, null)
					);
					// Aliases are registered only for valid roots, while invalid roots are still
					// added to both maps.
					if (rf.isValid() && rf.hasAlias()) {
						addRootAlias(rf.getAlias(), rf.getFolder());
					}
					// A duplicate id in the file replaces the earlier root in rootFolders, while
					// both paths stay in rootFoldersPath.
					rootFolders.put(rf.getId(), rf);
					rootFoldersPath.put(rf.getNormalizedPath(), rf);
					//Upload-Root gesetzt ?
					if (uploadRoot == null || props.getOptionalBoolean(ROBOT_ROOT + "." + idx + "." + ISUPLOADROOT, false)) {
						// The first root becomes the upload root, and each later root with
						// isuploadroot=true overrides it, so the last flagged root wins.
						uploadRoot = PicApportUtil.getAbsolutePath(rf.getFolder());
					}
				}
				// Any present key, even an empty one, restarts the gap count.
				notFound = 0;
			} else {
				notFound++;
				if (notFound >= GAP) {
					break;
				}
			}
		}
		// Having no roots is only a warning, logged at trace level 2 or above.
		if (rootFolders.size() < 1) {
			if (GenLog.isTracelevel(2)) {
				GenLog.dumpWarningMessage("PicApportProperties.loadRootDirs: Root-Folder(s) not defined.");
			}
		}
		// Definitions must be loaded before the mount points are built from them.
		loadWebDavDefs();
		updateWebDavMountPoints();
	}

	//webdav.0.webdavmount=/freigaben
	//webdav.0.path=cifs/Freigaben
	private void loadWebDavDefs() {
		int notFound = 0;
		// Cleared first so the list mirrors the current props.
		webDavMountDevinitions.clear();
		for (int idx = 0; idx < Integer.MAX_VALUE; idx++) {
			String webdavmount = props.getOptionalString(WEBDAV + "." + idx + "." + WEBDAVMOUNT, null);
			String path = props.getOptionalString(WEBDAV + "." + idx + "." + WEBDAVPATH, null);
			// An index counts as present only when both keys exist; one key without the other adds
			// to the gap.
			if (webdavmount != null && path != null) {
				// Empty strings are skipped but still reset the gap counter.
				if (webdavmount.length() > 0 && path.length() > 0) {
					webDavMountDevinitions.add(new WebDavMountDefinition(webdavmount, path));
				}
				notFound = 0;
			} else {
				notFound++;
				if (notFound >= GAP) {
					return;
				}
			}
		}
	}

	/**
	 * Adds alias to rootfolder
	 *
	 * @param alias the Alias of the Rootfolder
	 * @param rootFolder the Rootdirectory as java.io.File
	 */
	public final void addRootAlias(final String alias, final File rootFolder) {
		// Stores the folder's absolute path string as the alias target.
		addRootAlias(alias, PicApportUtil.getAbsolutePath(rootFolder));
	}

	/**
	 * Adds alias to rootfolder
	 *
	 * @param alias
	 * @param rootFolder
	 */
	public final void addRootAlias(final String alias, final String rootFolder) {
		// The alias is lower-cased so lookups ignore case; a second root with the same alias
		// overwrites the first mapping.
		aliasMap.put(alias.toLowerCase(), rootFolder);
	}

	/**
	 * Returns the rootfoldername for alias
	 *
	 * @param alias
	 * @return
	 */
	public final String getRootForAlias(final String alias) {
		// Case-insensitive lookup; a null or unknown alias gives null.
		if (null != alias) {
			return aliasMap.get(alias.toLowerCase());
		}
		return null;
	}

	/**
	 * Logs initial parameters
	 */
	public void printInitialValues() {
		GenLog.dumpFormattedMessage("Init: picApportHome=" + PicApportUtil.getAbsolutePath(getPicApportHome()));
		// Prints the same key set a save would write, in sorted key order.
		Properties p = loadToSortedProperties();
		Enumeration e = p.keys();
		while (e.hasMoreElements()) {
			String s = (String) e.nextElement();
			// Values of keys matched by isSecretKey are masked; "@NA" appears only for a key
			// without a value.
			GenLog.dumpFormattedMessage("Init: " + s + "=" + (isSecretKey(s) ? "****" : p.getProperty(s, "@NA")));
		}
		for (PicApportWebdavMountpoint wdmp : webDavMountPoints) {
			GenLog.dumpFormattedMessage(wdmp.toString());
		}
	}

	/**
	 * Returns serverPort
	 *
	 * @return
	 */
	public int getServerPort() {
		return serverPort;
	}

	/**
	 * Sets the server port 1 - 65535
	 *
	 * @param newServerPort
	 */
	public void setServerPort(final int newServerPort) {
		// Accepts 1 to 65535 and throws otherwise; the file is not saved here.
		if (newServerPort >= 1 && newServerPort <= 65535) {
			serverPort = newServerPort;
		} else {
			throw new IllegalArgumentException("Invalid port:" + newServerPort);
		}
	}

	/**
	 * Returns "http" or "https"
	 *
	 * @return
	 */
	public String getServerProtocol() {
		// Derived from the SSL flag alone.
		return getServerSSL() ? "https" : "http";
	}

	/**
	 * Returns use server.ssl
	 *
	 * @return
	 */
	public boolean getServerSSL() {
		return serverSSL;
	}

	/**
	 * Sets SSL
	 *
	 * @param newSSL
	 */
	public void setServerSSL(final boolean newSSL) {
		serverSSL = newSSL;
	}

	/**
	 * Getdefault theme or null;
	 *
	 * @return
	 */
	public String getDefaultTheme() {
		return defaultTheme != null ? defaultTheme : "a";
	}

	/**
	 * Returns server.photobuffer
	 *
	 * @return
	 */
	public int getPhotoBuffer() {
		return photoBuffer != null ? photoBuffer : 3;
	}

	/**
	 * Returns server.max.concurrent.imageio
	 *
	 * @return
	 */
	public int getMaxConcurrentImageIO() {
		return maxConcurrentImageIO != null ? maxConcurrentImageIO : 3;
	}

	/**
	 * Returns server.autoupdate.photobuffer
	 *
	 * @return
	 */
	public int getAutoUpdatePhotoBuffer() {
		return autoUpdatePhotoBuffer != null ? autoUpdatePhotoBuffer : 100;
	}

	/**
	 * Returns maxPhotosPerQuery
	 *
	 * @return
	 */
	public int getMaxPhotosPerQuery() {
		return maxPhotosPerQuery != null ? maxPhotosPerQuery : 2000;
	}

	/**
	 * Returns max updates before reopen
	 *
	 * @return
	 */
	public int getMaxUpdatesBeforeReopen() {
		return maxUpdatesBeforeReopen != null ? maxUpdatesBeforeReopen : 5000;
	}

	/**
	 * Returns get thumbHeight
	 *
	 * @return
	 */
	public int getThumbHeight() {
		return thumbHeight != null ? thumbHeight : 160;
	}

	/**
	 * Returns get thumbMode
	 *
	 * @return
	 */
	public int getThumbMode() {
		return thumbMode != null ? thumbMode : 0;
	}

	/**
	 * Returns get thumb titles are set
	 *
	 * @return
	 */
	public boolean hasThumbTitle() {
		// Both "hidden" and "normal" map to code 0, so either makes this false.
		return getThumbTitleType() != THUMB_TITLE_HIDDEN;
	}

	/**
	 * Returns the type of the title
	 *
	 * @return
	 */
	public int getThumbTitleType() {
		// An unset or unknown client.thumb.title means hidden titles.
		return thumbTitleType != null ? thumbTitleType : THUMB_TITLE_HIDDEN;
	}

	/**
	 * Returns the type of the title
	 *
	 * @param val
	 * @return
	 */
	public int getThumbTitleType(final String val) {
		if (null != val) {
			// Per-call override: the value is trimmed, lower-cased and matched with the same
			// minus-one offset, e.g. " Year " gives index 8 and code 7; null or unknown input
			// falls back to the configured type.
			String lcstr = val.trim().toLowerCase();
			for (int k = 0; k < THUMB_TITLE_TYPES.length; k++) {
				if (THUMB_TITLE_TYPES[k].equals(lcstr)) {
					return Math.max(0, k - 1);
				}
			}

		}
		return getThumbTitleType();
	}

	/**
	 * Returns numThumbsBeforePause
	 *
	 * @return
	 */
	public int getNumThumbsBeforePause() {
		return numThumbsBeforePause != null ? numThumbsBeforePause : 250;
	}

	/**
	 * Returns Rescan Interval in minutes
	 *
	 * @return
	 */
	public int getRobotRescanInMinutes() {
		// An explicit robot.rescan.minutes wins; when it is unset and the filesystem monitor is on
		// (its default), the large fixed interval applies, otherwise 5 minutes.
		return robotRescanInMinutes != null
				? robotRescanInMinutes
				: shouldRunCrawlerAtMidnight() ? 5256000 : 5;
	}

	/**
	 * Returns Mail Rescan Interval in minutes
	 *
	 * @return
	 */
	public int getMailRescanInMinutes() {
		return mailRescanInMinutes != null ? mailRescanInMinutes : 9;
	}

	/**
	 * Returns mail.check.fingerprint
	 *
	 * @return
	 */
	public boolean getMailCheckFingerprint() {
		return mailCheckFingerprint != null ? mailCheckFingerprint : true;
	}

	/**
	 *
	 * @return Returns default or configured Timeout in millis for short time
	 * actions
	 */
	public int getClientTimeoutShortMillis() {
		return clientTimeoutShortMillis != null ? clientTimeoutShortMillis : 3000;
	}

	/**
	 *
	 * @return Timeout in millis for long actions
	 */
	public int getClientTimeoutLongMillis() {
		return clientTimeoutLongMillis != null ? clientTimeoutLongMillis : 15000;
	}

	/**
	 *
	 * @return Default view time of one photo in millis
	 */
	public int getClientDefaultViewTimeMillis() {
		return clientDefaultViewTimeMillis != null ? clientDefaultViewTimeMillis : 7000;
	}

	/**
	 *
	 * @return Default/configured CSS THumb Height in pixel
	 */
	public int getClientCssThumbHeight() {
		return clientCssThumbHeight != null ? clientCssThumbHeight : 160;
	}

	/**
	 *
	 * @return Likes tag prefix
	 */
	public String getLikesTagPrefix() {
		return likesTagPrefix != null ? likesTagPrefix : "PicApport/";
	}

	/**
	 *
	 * @return Likes tag group name
	 */
	public String getLikesTagGroup() {
		return likesTagGroup != null ? likesTagGroup : "$likes";
	}

	/**
	 *
	 * @return Likes tag userprefix
	 */
	public String getLikesTagUseridprefix() {
		return likesTagUseridprefix != null ? likesTagUseridprefix : "likedby@";
	}

	/**
	 *
	 * @return UploadTagPrefix
	 */
	public String getUploadTagPrefix() {
		return uploadTagPrefix != null ? uploadTagPrefix : "$PicApport/";

	}

	/**
	 *
	 * @return UploadTag
	 */

	public String getUploadTag() {
		return uploadTag != null ? uploadTag : "$upload";
	}

	/**
	 *
	 * @return UploadTagUseridprefix
	 */

	public String getUploadTagUseridprefix() {
		return uploadTagUseridprefix != null ? uploadTagUseridprefix : "@";
	}

	/**
	 *
	 * @return UploadMaxFilesizeMb
	 */
	public int getUploadMaxFilesizeMB() {
		return uploadMaxFilesizeMB != null ? uploadMaxFilesizeMB : 100;
	}

	/**
	 *
	 * @return UploadMaxFilesizeB
	 */
	public long getUploadMaxFilesizeBytes() {
		// Decimal megabytes: the default 100 gives 100 * 1000 * 1000 = 100,000,000 bytes; the
		// 1000L makes the product long, so large settings do not overflow int.
		return getUploadMaxFilesizeMB() * 1000L * 1000;
	}

	/**
	 *
	 * @return UploadMaxRequestsize
	 */
	public int getUploadMaxRequestsize() {
		return uploadMaxRequestsize != null ? uploadMaxRequestsize : -1;
	}

	/**
	 *
	 * @return UploadMaxMemorysize
	 */
	public int getUploadMaxMemorysize() {
		return uploadMaxMemorysize != null ? uploadMaxMemorysize : 102400;
	}

	/**
	 *
	 * @return max parallele uploads
	 */
	public int getUploadMaxParallelUploads() {
		return uploadMaxParallelUploads != null ? uploadMaxParallelUploads : 3;
	}

	/**
	 *
	 * @return uploadPath
	 */
	public String getUploadPath() {
		return uploadPath != null ? uploadPath : "uploads/@$UID$/$YYYY$/$MM$-$TITLE$";
	}

	/**
	 *
	 * @return the UploadUserTag
	 */
	public String getUploadUserTag() {
		return uploadUserTag != null ? uploadUserTag : "check";
	}

	/**
	 *
	 * @return true, when upload.user.tag is not "false"
	 */
	public boolean hasUploadUserTag() {
		// Only the exact lower-case text "false" disables the tag; "False" is treated as a tag
		// name.
		return !"false".equals(getUploadUserTag());
	}

	/**
	 * Defaults to true when upload.allow.video is absent.
	 */
	public boolean uploadAllowVideo() {
		return uploadAllowVideo != null ? uploadAllowVideo : true;
	}

	public boolean getVideoUploadIsPossible() {
		// Also requires a video plugin from PluginManager, so the setting alone does not enable
		// video uploads.
		return uploadAllowVideo() && PluginManager.getInstance().hasVideoPlugin();
	}

	public int getServerCookieTimeout() {
		// Seconds: the default is 100 * 24 * 60 * 60 = 8,640,000, i.e. 100 days.
		return serverCookieTimeout != null ? serverCookieTimeout : 100 * 24 * 60 * 60;
	}

	public int getServerSessionTimeout() {
		// Seconds: the default is 30 * 60 = 1800.
		return serverSessionTimeout != null ? serverSessionTimeout : 30 * 60;
	}

	public float getFotoJpgQuality() {
		return fotoJpgQuality != null ? fotoJpgQuality : 0.75f;
	}

	public String getFotoJpgScaleMethod() {
		return fotoJpgScaleMethod != null ? fotoJpgScaleMethod : "AUTOMATIC";
	}

	public int getFotoJpgUseCache() {
		return fotoJpgUseCache != null ? fotoJpgUseCache : 0;
	}

	public int getFotoJpgCacheHeight() {
		return fotoJpgCacheHeight != null ? fotoJpgCacheHeight : 1080;
	}

	public int getFotoJpgCacheWidth() {
		return fotoJpgCacheWidth != null ? fotoJpgCacheWidth : 1920;
	}

	public int getFotoJpgCacheFreeSpacePercentage() {
		return fotoJpgCacheFreeSpacePercentage != null ? fotoJpgCacheFreeSpacePercentage : 20;
	}

	public float getFotoThumbQuality() {
		return fotoThumbQuality != null ? fotoThumbQuality : 0.75f;
	}

	public String getFotoJpgCachePath() {
		// The default is the "cache" folder in the home directory, resolved through the singleton.
		return fotoJpgCachePath != null ? fotoJpgCachePath : PicApportUtil.getAbsolutePath(PicApportProperties.getInstance().getFileInPicApportHome("cache"));
	}

	/**
	 * Get robot.always.create.id Parameter.
	 *
	 * @return true, if an id should always be created
	 */
	public boolean getRobotAlwaysCreateId() {
		return robotAlwaysCreateId != null ? robotAlwaysCreateId : false;
	}

	/**
	 * @return true, when the filesystem monitor is active and no rescan
	 * interval.
	 */
	public boolean shouldRunCrawlerAtMidnight() {
		// True only when the monitor is on and robot.rescan.minutes is unset;
		// getRobotRescanInMinutes uses this to pick its default.
		return hasFilesystemMonitor() && null == robotRescanInMinutes;
	}

	/**
	 * @return true, when the filesystem monitor active
	 */
	public boolean hasFilesystemMonitor() {
		return getRobotUseFilesystemMonitor();
	}

	public boolean getRobotUseFilesystemMonitor() {
		return robotUseFilesystemMonitor != null ? robotUseFilesystemMonitor : true;
	}

	public boolean checkRootBeforeDBremove() {
		return getRobotCheckRootBeforeDbRemove();
	}

	public boolean getRobotCheckRootBeforeDbRemove() {
		return robotCheckRootBeforeDbRemove != null ? robotCheckRootBeforeDbRemove : false;
	}

	/**
	 * Get user.encryption.iterations Parameter.
	 *
	 * @return (if not set) 1701
	 */
	public int getUserEncryptionIterations() {
		return userEncryptionIterations != null ? userEncryptionIterations : 1701;
	}

	/**
	 * Get user.password.min Parameter.
	 *
	 * @return (if not set) 1
	 */
	public int getUserPasswordMin() {
		return userPasswordMin != null ? userPasswordMin : 1;
	}

	/**
	 * Get user.password.max Parameter.
	 *
	 * @return (if not set) 75
	 */
	public int getUserPasswordMax() {
		return userPasswordMax != null ? userPasswordMax : 75;
	}

	/**
	 * Get user.log.access Parameter
	 *
	 * @return true - log access, false - don't log access
	 */
	public boolean getUserLogAccess() {
		return userLogAccess != null ? userLogAccess : false;
	}

	/**
	 * Get user.log.webdav Parameter
	 *
	 * @return true - enabled, fasle - disabled
	 */
	public boolean getUserLogWebDavAccess() {
		return userLogWebDav != null ? userLogWebDav : false;
	}

	/**
	 * Get user.keypaircache.size Parameter
	 *
	 * @return the keypair cache size
	 */
	public int getUserKeypaircacheSize() {
		return userKeypairCacheSize != null ? userKeypairCacheSize : 5;
	}

	/**
	 * Prüft, ob plugin.shadow.path gesetzt ist
	 *
	 * @return
	 */
	public boolean hasPluginShadowPath() {
		return pluginShadowPath != null;
	}

	/**
	 * Gets the plugin.shadow.path
	 *
	 * @return
	 */
	public String getPluginShadowPath() {
		return pluginShadowPath;
	}

	/**
	 *
	 * @return the Classname of the PhoneticEncoder
	 */
	public String getPhoneticEncoderClassname() {
		if (null != phoneticEncoderClassname) {
			// "none" in any case disables the encoder; any other value is appended to a fixed
			// class-name prefix, e.g. "DoubleMetaphone" gives ...PaPhonDoubleMetaphone.
			if ("none".equalsIgnoreCase(phoneticEncoderClassname)) {
				return null;
			} else {
				return "de.elbevia.picapport.fuzzysearch.PaPhon" + phoneticEncoderClassname;
			}
		}
		//Automatic deutsch oder english
		String lang = Locale.getDefault().getLanguage();
		// Without configuration, the JVM default locale picks the encoder: German or English, and
		// none for other languages.
		if (lang.equals(Locale.GERMAN.getLanguage())) {
			return "de.elbevia.picapport.fuzzysearch.PaPhonColognePhonetic";
		} else if (lang.equals(Locale.ENGLISH.getLanguage())) {
			return "de.elbevia.picapport.fuzzysearch.PaPhonDoubleMetaphone";
		}
		return null;
	}

	/**
	 *
	 * @return 0 THESAURUS_ONLY 1 NOT_FUZZY 2 FUZZY
	 */
	public int getFuzzySearchMode() {
		return fuzzySearchMode != null ? fuzzySearchMode : 0;
	}

	/**
	 * Prüft, ob plugin.shadow.path korrekt gesetzt ist und gibt ggf einen
	 * CcFileMapper zurück.
	 *
	 * @return
	 */
	public ICcFileMapper getPluginShadowMapper() {
		// Without plugin.shadow.path the field stays null and null is returned.
		if (hasPluginShadowPath()) {
			try {
				// Built on the first successful call and reused afterwards.
				if (pluginShadowMapper == null) {
					pluginShadowMapper = new CcFileMapper();
					pluginShadowMapper.init(new File(getPluginShadowPath()));
				}
			} catch (Exception ex) {
				// A failed init discards the mapper, so the next call tries again.
				pluginShadowMapper = null;
				if (GenLog.isTracelevel(4)) {
					GenLog.dumpException(ex);
				} else {
					GenLog.dumpExceptionError("PicApportProperties.getPluginShadowMapper", ex);
				}
			}
		}
		return pluginShadowMapper;
	}

	/**
	 * Get geo.distance.km.default Parameter
	 *
	 * @return the distance in km
	 */
	public int getGeoDistanceKmDefault() {
		return geoDistanceKmDefault != null ? geoDistanceKmDefault : 50;
	}

	/**
	 * Get geo.max.markers Parameter
	 *
	 * @return max markers that may be displayed
	 */
	public int getGeoMaxMarkers() {
		return geoMaxMarkers != null ? geoMaxMarkers : 20000;
	}

	/**
	 * Get geo.cluster.size Parameter
	 *
	 * @return Cluster size
	 */
	public int getGeoClusterSize() {
		return geoClusterSize != null ? geoClusterSize : 120;
	}

	/**
	 * Get geo.marker.margin Parameter
	 *
	 * @return Marker margin
	 */
	public int getGeoMarkerMargin() {
		return geoMarkerMargin != null ? geoMarkerMargin : 20;
	}

	/**
	 * Get geo.max.zoom Parameter
	 *
	 * @return max zoom
	 */
	public int getGeoMaxZoom() {
		return geoMaxZoom != null ? geoMaxZoom : 18;
	}

	/**
	 * Get geo.map.default
	 *
	 * @return
	 */
	public int getGeoMapDefault() {
		return geoMapDefault != null ? geoMapDefault : 0;
	}

	/**
	 *
	 * @return the geo.map.key.thunderforest api key
	 */
	public String getGeoMapKeyThunderforest() {
		return geoMapKeyThunderforest;
	}

	/**
	 * Gets the parameter server.external.address.for.shared.links
	 *
	 * @return
	 */
	public String getServerExternalAddressForSharedLinks() {
		return serverExternalAddressForSharedLinks;
	}

	/**
	 *
	 * Set server.external.address.for.shared.links
	 *
	 * @param shareUrl
	 * @throws Exception
	 */
	public void setServerExternalAddressForSharedLinks(final String shareUrl) throws Exception {
		serverExternalAddressForSharedLinks = shareUrl;
		// Persists at once, unlike setServerPort and setServerSSL, which only change memory.
		savePropFile();
	}

	public int getServerMaxConcurrentSharesPerSession() {
		return serverMaxConcurrentSharesPerSession != null ? serverMaxConcurrentSharesPerSession : 3;
	}

	public int getClientViewerMaxzoom() {
		return clientViewerMaxzoom != null ? clientViewerMaxzoom : 1000;
	}

	public boolean getClientViewerSnapview() {
		return clientViewerSnapview != null ? clientViewerSnapview : true;
	}

	public boolean getClientLoadOriginalWithGesture() {
		return clientLoadOriginalWithGesture != null ? clientLoadOriginalWithGesture : true;
	}

	/**
	 *
	 * @return the parameter client.quick.btn.max.auto
	 */
	public int getClientQuickBtnMaxAuto() {
		return clientQuickBtnMaxAuto != null ? clientQuickBtnMaxAuto : 10;
	}

	/**
	 *
	 * @return the parameter client.sort.random.smart.grpsize
	 */
	public int getClientSortRandomSmartGrpSize() {
		return clientSortRandomSmartGrpSize != null ? clientSortRandomSmartGrpSize : 3;
	}

	/**
	 *
	 * @param ext
	 * @return Returns mime-type for every extension
	 */
	public String getVideoTypeForExtension(final String ext) {
		// The lookup is trimmed and lower-cased; keys carry their dot, so ".MP4" finds "video/mp4"
		// but "mp4" finds nothing.
		return videoTypes.get(ext.trim().toLowerCase());
	}

	public Integer getPan360RotationSpeed() {
		return pan360RotationSpeed != null ? pan360RotationSpeed : -4;
	}

	public Integer getPan360SlideshowViewtimeSeconds() {
		return pan360SlideshowViewtimeSeconds != null ? pan360SlideshowViewtimeSeconds : 90;
	}

	public String getPan360Tags() {
		return pan360tags != null ? pan360tags : "pan360";
	}

	/**
	 * Gets the comparator that should be applied to file-list for folders for
	 * sorting the folders.
	 *
	 * @return null if there is no comparator
	 */
	public Comparator<File> getClientFolderComparator() {
		return clientFolderComparator;
	}

	/**
	 * Liefert die fuer path-filter compilierten Pattern
	 *
	 * @return the pathFiltersPatterns
	 */
	public List<Pattern> getPathFiltersPatterns() {
		return pathFiltersPatterns;
	}

	/**
	 * true, wenn mindestens ein PathFilter angegeben wurde
	 *
	 * @return
	 */
	public boolean hasPathFilters() {
		return pathFiltersPatterns.size() > 0;
	}

	/**
	 * Prüft theme auf Gültigkeit.
	 *
	 * @param theme
	 * @return null, wenn ungültig
	 */
	public static String parseTheme(final String theme) {
		// Only the first character matters: " Cool" trims and lower-cases to "cool" and returns
		// "c"; a first letter outside a to e returns null.
		if (theme != null && theme.trim().length() > 0) {
			String t = theme.trim().toLowerCase();
			if (t.charAt(0) >= 'a' && t.charAt(0) <= 'e') {
				char[] c = {t.charAt(0)};
				return new String(c);
			}
		}
		return null;
	}

	//@server.bind=localhost
	public String[] getServerBinds() {
		return serverBinds;
	}

	private String[] getRemoteCommandsFromProps() {
		return remoteCommandsFromProps;
	}

	public String[] getServerRestartCmdPrefix() {
		return serverRestartCmdPrefix;
	}

	public boolean isGuiEnabled() {
		return guiEnabled;
	}

	public boolean isDemoMode() {
		return demoMode;
	}

	public boolean isAllowOfflineMode() {
		return allowOfflineMode != null ? allowOfflineMode : true;
	}

	public boolean isClientPWA() {
		return clientIsPWA != null ? clientIsPWA : true;
	}

	public boolean isGuiHideInTray() {
		return guiHideInTray;
	}

	public boolean isWebApiEnabled() {
		return webApiIsEnabled != null ? webApiIsEnabled : false;
	}

	public void setWebApiEnabled(final boolean webApiEnabled) {
		// A null state counts as disabled for the change check.
		if (null == webApiIsEnabled) {
			webApiIsEnabled = false;
		}
		boolean oldwebApiIsEnabled = webApiIsEnabled;
		webApiIsEnabled = webApiEnabled;
		// The app cache version is bumped only on an actual change; the new state is not saved to
		// the file here.
		if (oldwebApiIsEnabled != webApiEnabled) {
			//neue AppCacheVersion
			PicApportStatus.getInstance().updateAppCacheVersion();
		}
	}

	public boolean hasWebApiPublicContent() {
		return webApiHasPublicContent != null ? webApiHasPublicContent : false;
	}

	public boolean isWebApiPublicContentDirAllowed() {
		return webApiPublicContentDirAllowed != null ? webApiPublicContentDirAllowed : true;
	}

	public boolean isWebApiTestEnabled() {
		// Without webapi.testpageenabled the test page follows the Web-API enabled state.
		return webApiTestpageIsEnabled != null ? webApiTestpageIsEnabled : isWebApiEnabled();
	}

	public boolean isWebApiPasswordEncryptionEnabled() {
		// Encryption stays on unless the disable flag was set through the exact text.
		return webApiDisablePwEnc != null ? !webApiDisablePwEnc : true;
	}

	public int getWebApiMaxConnectionsPerIP() {
		return webApiMaxSessionsPerIp != null ? webApiMaxSessionsPerIp : 20;
	}

	public long getWebApiSessionTimeoutInMillis() {
		// The default is 1000 * 60 * 30 = 1,800,000 ms.
		return webApiSessionTimeoutInMillis != null ? webApiSessionTimeoutInMillis : 1000 * 60 * 30;
	}

	public boolean isWebApiFuncAllowed(final String func) {
		// Exact, case-sensitive membership in the trimmed set; with no list configured, every
		// function is allowed.
		return webApiFunctionSet != null ? webApiFunctionSet.contains(func) : true;
	}

	/**
	 * Check, if string is valid api-key
	 *
	 * @param apiKey
	 * @return
	 */
	public boolean isApiKeyValid(final String apiKey) {
		//Kein Api-Key gesetzt: keine Prüfung
		return webApiKey != null ? webApiKey.equals(apiKey) : true;
	}

	/**
	 * Get the UID that sud be used when uid is missing in api call
	 *
	 * @return
	 */
	public String getApiDefaultUid() {
		return webApiDefaultUid != null ? webApiDefaultUid : null;
	}

	/**
	 * PicApport home directory
	 *
	 * @return
	 */
	public File getPicApportHome() {
		return picApportHome;
	}

	/**
	 * Globaler int - counter.
	 *
	 * @return the next value
	 */
	public int getNewGlobalVid() {
		// Pre-increment, so the first call returns 1.
		return ++globalVid;
	}

	/**
	 * Is it allowed to create geo-json
	 *
	 * @return
	 */
	public boolean isGeoJsonActivated() {
		return true;
	}

	/**
	 * Returns robot.days.keep.deleted.photos number of days, to keep deleted
	 * pohotos in db
	 *
	 * @return
	 */
	public int getRobotDaysKeepDeletedPhotos() {
		return robotDaysKeepDeletedPhotos != null ? robotDaysKeepDeletedPhotos : 30;
	}

	/**
	 * Get File with filename in PicApportHome
	 *
	 * @param fileName
	 * @return
	 */
	public File getFileInPicApportHome(final String fileName) {
		// Concatenates the home's absolute path, the separator and the name, e.g. home /opt/pa and
		// "cache" give /opt/pa/cache.
		return new File(PicApportUtil.getAbsolutePath(picApportHome) + File.separator + fileName);
	}

	/**
	 * Add a new RootFolder
	 *
	 * @param newRootFolder
	 * @throws Exception
	 */
	public void addRoot(final RootFolder newRootFolder) throws Exception {
		// Null is rejected with an explicit exception before any state changes.
		if (newRootFolder == null) {
			throw new NullPointerException("rootFolder");
		}
		// Ids must be unique; a duplicate is rejected before anything changes.
		if (rootFolders.containsKey(newRootFolder.getId())) {
			throw new RuntimeException(res.getString("MsgErrDuplicateRootId"));
		}
		// Both lookup maps are updated together.
		rootFolders.put(newRootFolder.getId(), newRootFolder);
		rootFoldersPath.put(newRootFolder.getNormalizedPath(), newRootFolder);
		// As loadRootDirs: the first root becomes the upload root unless one is set.
		if (uploadRoot == null) {
			uploadRoot = PicApportUtil.getAbsolutePath(newRootFolder.getFolder());
		}
		// The file is written before signalrootadded is queued; if saving throws, no signal is
		// sent.
		savePropFile();
		PicApportCmdQueue.executeCommand("signalrootadded " + newRootFolder.asCmdPar());
	}

	/**
	 * Remove a Rootfolder
	 *
	 * @param rootId
	 * @throws Exception
	 */
	public void removeRoot(final String rootId) throws Exception {
		if (!rootFolders.containsKey(rootId)) {
			throw new RuntimeException(res.getString("MsgErrRootIdDoesNotExist"));
		}
		// Fetched before removal because its alias and path are still needed.
		RootFolder rf = rootFolders.get(rootId);
		if (rf.hasAlias()) {
			//Alias entfernen
			aliasMap.remove(rf.getAlias().toLowerCase());
		}
		rootFolders.remove(rootId);
		rootFoldersPath.remove(rf.getNormalizedPath());
		// As loadRootDirs: the first remaining root becomes the upload root if the removed one was it.
		if (PicApportUtil.getAbsolutePath(rf.getFolder()).equals(uploadRoot)) {
			// firstKey is the smallest id in sort order; e.g. with ids "a", "b" and "c", removing
			// upload root "a" moves the upload root to "b".
			uploadRoot = rootFolders.isEmpty() ? null : PicApportUtil.getAbsolutePath(rootFolders.get(rootFolders.firstKey()).getFolder());
		}
		// Mount points are rebuilt so that a mount of the removed root is gone before saving.
		updateWebDavMountPoints();
		// Saved before signalrootremoved is queued; if saving throws, no signal is sent.
		savePropFile();
		PicApportCmdQueue.executeCommand("signalrootremoved " + rootId);
	}

	/**
	 * Get an array of the RootFolder objects
	 *
	 * @return
	 */
	public final RootFolder[] getRoots() {
		// Snapshot array in id order; later changes to the map do not affect it.
		RootFolder[] rfs = new RootFolder[rootFolders.size()];
		return rootFolders.values().toArray(rfs);
	}

	/**
	 * Get Map with normalized path (key) and RootFolder (value)
	 *
	 * @return Map of rootfolders, key: normalized path
	 */
	public final Map<String, RootFolder> getRootFoldersPathMap() {
		// Returns the live synchronized map, not a copy.
		return rootFoldersPath;
	}

	/**
	 * Get an array of the RootFolder names
	 *
	 * @return
	 */
	public String[] getRootFileNames() {
		RootFolder[] rootFiles = getRoots();
		String[] roots = new String[rootFiles.length];
		for (int i = 0; i < rootFiles.length; i++) {
			roots[i] = PicApportUtil.getAbsolutePath(rootFiles[i].getFolder());
			// Each name ends with the separator, e.g. /photos becomes /photos/.
			if (!roots[i].endsWith(File.separator)) {
				roots[i] = roots[i] + File.separator;
			}
		}
		return roots;
	}

	/**
	 * Get Map of the RootFolder objects
	 *
	 * @return
	 */
	public SortedMap<String, RootFolder> getRootMap() {
		return rootFolders;
	}

	/**
	 * Returns server.contextPath
	 *
	 * @return
	 */
	public final String getServerContextPath() {
		// A null context path becomes "".
		return serverContextPath != null ? serverContextPath : "";
	}

	/**
	 * Get the domain name of configure if there is one
	 *
	 * @return
	 */
	public final String getServerDomainName() {
		return serverDomainName != null ? serverDomainName : "";
	}

	/**
	 *
	 * @return LetsEncrypt Challenge Port
	 */
	public final int getServerLetsEncryptPort() {
		return serverLetsEncryptPort != null ? serverLetsEncryptPort : 80;
	}

	/**
	 * get base url with serverContextPath
	 *
	 * @param append
	 * @return
	 */
	public final String getUrlWithContext(final String append) {
		// Uses the raw field, so no context gives append unchanged, e.g. context "/pa" and "/api"
		// give "/pa/api".
		return null == serverContextPath ? append : serverContextPath + append;
	}

	/**
	 * Returns server.ssl.provider
	 *
	 * @return
	 */
	public String getServerSSLProvider() {
		return serverSSLProvider != null ? serverSSLProvider : "picapport";
	}

	/**
	 * Returns server.ssl.keystore
	 *
	 * @return
	 */
	public String getServerSSLKeystore() {
		// The default is picapport.ks in the home directory, the same path that loadInitialValues
		// checks and creates.
		return serverSSLKeystore != null ? serverSSLKeystore : new File(picApportHome, DEFAULT_KEYSTORE_NAME).getPath();
	}

	/**
	 * Returns server.ssl.password
	 *
	 * @return
	 */
	public char[] getServerSSLPassword() {
		// End of the fallback chain: the key and trust password getters fall back to this, and
		// this falls back to DP.
		return serverSSLPassword != null ? serverSSLPassword : DP;
	}

	/**
	 * Returns server.ssl.keypassword
	 *
	 * @return
	 */
	public char[] getServerSSLKeyPassword() {
		return serverSSLKeyPassword != null ? serverSSLKeyPassword : getServerSSLPassword();
	}

	/**
	 * Returns server.ssl.truststore
	 *
	 * @return
	 */
	public String getServerSSLTruststore() {
		// The truststore defaults to whichever keystore is in use.
		return serverSSLTruststore != null ? serverSSLTruststore : getServerSSLKeystore();
	}

	/**
	 * Returns server.ssl.trustpassword
	 *
	 * @return
	 */
	public char[] getServerSSLTrustPassword() {
		return serverSSLTrustPassword != null ? serverSSLTrustPassword : getServerSSLPassword();
	}

	/**
	 * Ist ein Pem-schluesselpaar definiert ?
	 *
	 * @return
	 */
	public boolean hasPemConfiguration() {
		// Both files are needed; one alone counts as no PEM setup.
		if ((null != serverSSLPemCertificatefile) && (null != serverSSLPemPrivatekeyfile)) {
			return true;
		}
		return false;
	}


	/**
	 * pfad zur pem-datei des zertifikats
	 * @return
	 */
	public String getServerSSLPemCertificatefile() {
		return this.serverSSLPemCertificatefile;
	}

	/**
	 * pfade zum privaten schluesselpaar
	 * @return
	 */
	public String getServerSSLPemPrivatekeyfile() {
		return this.serverSSLPemPrivatekeyfile;
	}

	/*
	 ######################################################################
	 # Hilfsklassen
	 ######################################################################
	 */
	/**
	 * Hilfsklasse: gespeicherte Informationen ueber ein WebDav-Mount
	 */
	private class WebDavMountDefinition {

		/**
		 * Holder for one webdav.N pair: mountId comes from the .webdavmount key, pathToWebdavRoot
		 * from the .path key.
		 */
		protected String mountId;
		protected String pathToWebdavRoot;

		protected WebDavMountDefinition(String mId, String pathToRoot) {
			this.mountId = mId;
			this.pathToWebdavRoot = pathToRoot;
		}
	}

	public File getConfigFile() {
		return configFile;
	}

	/**
	 * Returns remoteCommands
	 *
	 * @return
	 */
	public Map<String, String> getRemoteCommands() {
		return remoteCommands;
	}

	/**
	 * Get the UploadRoot
	 *
	 * @return
	 */
	public String getUploadRoot() {
		return uploadRoot;
	}

	/**
	 *
	 * @return the barcode-config as json-object
	 */
	public JSONObject getBarcodeConfig() {
		JSONObject jo = null;
		// The barcode config is served only when the cc properties are ready; otherwise null.
		if (isReady()) {
			jo = barcodeConfig.getJson();
		}
		return jo;
	}

	/**
	 *
	 * @return the color for the theme in client
	 */
	public String getDefaultThemeColor() {
		return clientThemeColor != null ? clientThemeColor : "#039be5";
	}

	/**
	 *
	 * @return dark-theme or light-theme ?
	 */
	public boolean isDarkTheme() {
		return clientThemeIsDarkTheme != null ? clientThemeIsDarkTheme : false;
	}

	/**
	 * Adds alle "getXXX" to KeyValueList
	 *
	 * @param kvl
	 */
	public void addToKeyValueList(final KeyValueList kvl) {
		// Exposes the configuration by reflection rather than by a fixed list: each declared
		// zero-argument, non-static method whose name starts with get, is or has is invoked, and
		// its result is added under "config." plus the name without the prefix.
		int prefixLength = 0;
		final Class pclass = this.getClass();
		// getDeclaredMethods has no defined order, so the entry order in kvl can vary; private
		// methods such as getRemoteCommandsFromProps are included.
		for (Method m : pclass.getDeclaredMethods()) {
			int k = 0;
			String sufix = "";
			// Methods with parameters, such as getThumbTitleType(String), are skipped.
			if (m.getParameterTypes().length == 0) {
				if (!Modifier.isStatic(m.getModifiers())) {
					prefixLength = 0;
					String mname = m.getName();
					//Diese Getter nicht ausgeben
					if (mname.startsWith("getServerSSLKeyPassword") || mname.startsWith("getServerSSLPassword")
							|| mname.startsWith("getServerSSLTrustPassword")
							|| mname.startsWith("getRootMap")
							|| mname.startsWith("getPluginShadowMapper")
							|| mname.startsWith("getMaxPhotosPerQuery")) {
						// A prefix match, so any longer name starting with one of these is
						// excluded too.
						continue;
					}

					// "is" adds the suffix "(is)", e.g. isDemoMode gives "config.DemoMode(is)" =
					// "false"; names without one of the three prefixes, such as
					// clientHideEmptyFolders or testCu, are skipped.
					if (m.getName().startsWith("get")) {
						prefixLength = 3;
					}
					if (m.getName().startsWith("is")) {
						prefixLength = 2;
						sufix = "(is)";
					}
					if (m.getName().startsWith("has")) {
						prefixLength = 3;
						sufix = "(has)";
					}
					if (prefixLength > 0) {
						Object retObj = "error";
						try {
							// Getters with side effects run too: getNewGlobalVid advances the
							// counter on each listing; an exception leaves "error" as the value.
							retObj = m.invoke(this);
						} catch (Exception e) { }
						// A String[] becomes a list directly; other arrays, such as the
						// RootFolder[] from getRoots, are turned into strings with "-" for null
						// elements.
						if (retObj instanceof String[]) {
							retObj = new ArrayList(Arrays.asList((String[]) retObj));
						}
						if (retObj instanceof Object[]) {
							Object[] retObjArr = (Object[]) retObj;
							List converted = new ArrayList();
							for (Object o : retObjArr) {
								converted.add(o != null ? o.toString() : "-");
							}
							retObj = converted;
						}
						// Lists become a size entry plus indexed entries, e.g. two binds give
						// config.ServerBinds.size=2, config.ServerBinds[0] and
						// config.ServerBinds[1].
						if (retObj instanceof List) {
							List listObj = (List) retObj;
							kvl.add("config." + m.getName().substring(prefixLength) + ".size", Integer.valueOf(listObj.size()));
							for (k = 0; k < listObj.size(); k++) {
								kvl.add("config." + m.getName().substring(prefixLength) + "[" + k + "]", listObj.get(k) != null ? listObj.get(k).toString() : "-");
							}
						} else {
							// A null result is shown as "-".
							kvl.add("config." + m.getName().substring(prefixLength) + sufix, retObj != null ? retObj.toString() : "-");
						}
					}
				}
			}
		}
	}

	/**
	 * Update WebDav / PicApportWebdavMountpoint List
	 */
	private void updateWebDavMountPoints() {
		// Rebuilt fully on each call; root-level mounts come first, then the webdav.N definitions.
		webDavMountPoints.clear();
		for (RootFolder r : rootFolders.values()) {
			if (r.hasWebdavmount()) {
				webDavMountPoints.add(new PicApportWebdavMountpoint(r, r.getWebdavmount()));
			}
		}
		RootFolder[] rfs = getRoots();
		for (WebDavMountDefinition w : webDavMountDevinitions) {
			try {
				// A definition whose mount point constructor throws is logged and skipped; the
				// remaining ones are still built.
				webDavMountPoints.add(new PicApportWebdavMountpoint(rfs, w.mountId, w.pathToWebdavRoot));
			} catch (Exception ex) {
				GenLog.dumpErrorMessage("WebDAV mountpoint " + w.mountId + " could not be ceated for " + w.pathToWebdavRoot + " Reason: " + ex.getLocalizedMessage());
				if (GenLog.isTracelevel(4)) {
					GenLog.dumpException(ex);
				}
			}
		}
	}

	/**
	 * Returns list of all mountpoints
	 *
	 * @return the webDavMountPoints
	 */
	public List<PicApportWebdavMountpoint> getAllWebDavMountPoints() {
		return webDavMountPoints;
	}

	/**
	 * @return ist webdav konfiguriert ?
	 */
	public boolean isWebDAVconfigured() {
		return webDavMountPoints.size() > 0;
	}

	/**
	 * Generates all webdav-URLs for user
	 *
	 * @param req
	 * @param username
	 *
	 *
	 * @return Liste der WebDAV-URLs
	 */
	public List<String> getMountpointsForUser(HttpServletRequest req, String username) {
		List<String> mountpoints = new ArrayList<String>();
		// Filters mount points by role: the user must be a member of the mount point's role, and
		// that role must be active.
		CcUser2Manager ccum = UserManager.getInstance().getCcum();
		for (PicApportWebdavMountpoint p : webDavMountPoints) {
			//ist user mitglied ?
			if (ccum.isMemberOf(username, p.getRoleIdForMountPoint())) {
				//ist gruppe aktiv
				try {
					// Any failure in the role lookup or URL building silently skips that mount
					// point.
					if (ccum.getRole(p.getRoleIdForMountPoint()).isActive()) {
						mountpoints.add(p.getURL(req));
					}
				} catch (Exception runex) {
				}
			}
		}
		return mountpoints;
	}

	public boolean clientHideEmptyFolders(final String accessKey) {
		if (null != accessKey) {
			// Per-request override: "hidden" forces true and "visible" forces false (trimmed, any
			// case); anything else uses client.hideemptyfolders, default false.
			String key = accessKey.trim().toLowerCase();
			if ("hidden".equals(key)) {
				return true;
			} else if ("visible".equals(key)) {
				return false;
			}
		}
		return clientHideEmptyFolders();
	}

	public boolean clientHideEmptyFolders() {
		return clientHideEmptyFolders != null ? clientHideEmptyFolders : false;
	}

	/**
	 *
	 * @return true if the ccProperties were loaded and init. ok
	 */
	public boolean isReady() {
		boolean rb = false;
		// Ready only after loadCcProps created the manager and it reports both existing and valid.
		if (null != ccPM) {
			rb = ccPM.exists() && ccPM.isValid();
		}
		return rb;
	}

	/**
	 * Read ccProperty
	 *
	 * @param key
	 * @return default @NA or value from ccproperties
	 */
	public String getVal(final String key) {
		// Returns "@NA" both when not ready and when the key is missing.
		if (isReady()) {
			return ccPM.getOptionalString(key, "@NA");
		}
		return "@NA";
	}

	/**
	 * Laden der Lizenz-Properties
	 */
	private void loadCcProps() {
		try {
			// Assembles the file name from pieces and opens that file in the home directory with
			// CcPropertiesManager.
			StringBuffer sb = new StringBuffer("p");
			sb.append("al");
			sb.append('i');
			sb.append("cen");
			sb.append("se");
			sb.append('.').append('p');
			sb.append("rop");
			sb.append("er");
			sb.append("ties");
			File f = getFileInPicApportHome(sb.toString());
			ccPM = new CcPropertiesManager("PicApport", -1, -1, f);
			ccPM.init();
			// Diagnostic output appears only when the JVM system property PicApportLogLM is set.
			if (System.getProperty("PicApportLogLM") != null) {
				GenLog.dumpInfoMessage(f.getAbsolutePath() + " exists(): " + ccPM.exists());
				GenLog.dumpInfoMessage("isValid(): " + ccPM.isValid());
				GenLog.dumpInfoMessage("isKeyValid(): " + ccPM.isKeyValid());
				GenLog.dumpInfoMessage("isVersionValid(): " + ccPM.isVersionValid());
				GenLog.dumpInfoMessage("isProductValid(): " + ccPM.isProductValid());
				GenLog.dumpInfoMessage("isHardwareValid(): " + ccPM.isHardwareValid());
			}
		} catch (Exception ex) {
			// Any failure leaves the manager null, so isReady stays false and init does not fail.
			ccPM = null;
			if (System.getProperty("PicApportLogLM") != null) {
				GenLog.dumpException(ex);
			}
		}
	}

	/**
	 * Wirft eine RuntimeException, wenn getUc() den konfigurierten Grenzwert erreicht
	 */
	public void testCu() {
		// Without ready cc properties the check is skipped entirely.
		if (isReady()) {
			// Reads the limit from the cc properties through getVal and StringUtil.string2int;
			// when the counter from PicApportStatus reaches it, a RuntimeException with a
			// localized text is thrown.
			int limit = StringUtil.string2int(getVal("MqayxjUdsoeerbsm"));
			if (PicApportStatus.getInstance().getUc() >= limit) {
				throw new RuntimeException(PicApportUtil.getLt("Lfiscweunbsfec xPormobbglfedmz yMqa\u00fcxjUgsnefrdsb"));
			}
		}
	}

	/**
	 * Properties subclass that returns keys and entries in sorted key order, so whichever of keys
	 * or entrySet Properties.store relies on, the file is written alphabetically.
	 */
	private class SortedProps extends Properties {

		/**
		 * The typed overloads all funnel into the String version.
		 */
		public synchronized Object setProperty(String key, int value) {
			return setProperty(key, Integer.toString(value));
		}

		public synchronized Object setProperty(String key, boolean value) {
			return setProperty(key, Boolean.toString(value));
		}

		public synchronized Object setProperty(String key, float value) {
			// Two decimals with a dot in any locale: 0.75 becomes "0.75" even where %.2f gives
			// "0,75", and 0.333 is rounded to "0.33".
			return setProperty(key, String.format("%.2f", value).replace(",", "."));
		}

		@Override
		public synchronized Object setProperty(String key, String value) {
			return super.setProperty(key, value);
		}

		@Override
		public Set<Object> keySet() {
			// Sorted copy wrapped read-only; changes made through it cannot reach the properties.
			return Collections.unmodifiableSet(new TreeSet<>(super.keySet()));
		}

		@Override
		public Set<Map.Entry<Object, Object>> entrySet() {
			// Entries are sorted by the string form of their keys and kept in a LinkedHashSet to
			// preserve that order.
			Set<Map.Entry<Object, Object>> set = super.entrySet();
			Set<Map.Entry<Object, Object>> sortedSet = new LinkedHashSet<Map.Entry<Object, Object>>(set.size());
			for (Iterator iterator = set.stream().
					sorted(new Comparator<Map.Entry<Object, Object>>() {

						public int compare(Map.Entry<Object, Object> o1, Map.Entry<Object, Object> o2) {
							return o1.getKey().toString().compareTo(o2.getKey().toString());
						}
					}).iterator(); iterator.hasNext();) {
				sortedSet.add((Map.Entry) iterator.next());
			}
			return sortedSet;
		}

		@Override
		public synchronized Enumeration<Object> keys() {
			// Sorted snapshot of the keys, as printInitialValues enumerates them.
			return Collections.enumeration(new TreeSet<Object>(super.keySet()));
		}

		@Override
		public synchronized boolean equals(Object arg0) {
			// Delegates to Properties, so equality stays based on the stored content.
			return super.equals(arg0);
		}

		@Override
		public synchronized int hashCode() {
			return super.hashCode();
		}

	}
}
