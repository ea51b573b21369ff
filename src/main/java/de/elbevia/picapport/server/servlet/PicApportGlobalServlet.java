/*
 * Builds HTML and script text fragments: each public parse method takes the current request and
 * returns a string. Values come from the request's own parameters, from the session and global
 * properties objects, and from application-wide status and version holders. Two ordered arrays of
 * stylesheet and script paths feed both the HTML include block and the plain URL lists used for
 * offline caching, so a file added to an array appears in all three outputs. The favicon block,
 * the include block and both URL lists are built on first use and then kept in static fields for
 * all later calls.
 */
package de.elbevia.picapport.server.servlet;

import de.elbevia.picapport.PicApport;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportStatus;
import de.elbevia.picapport.db.SelectedMetadata;
import de.elbevia.picapport.directoryservices.RelativeFolder;
import de.elbevia.picapport.server.PicApportSession;
import de.elbevia.picapport.userservices.UserManager;

import java.io.File;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;

import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

import org.apache.commons.io.FileUtils;

public class PicApportGlobalServlet extends PicApportServerPageServlet {

	
	/**
	 * Loaded once when the class initialises; if the bundle cannot be found, class initialisation
	 * fails and no method here can run. parseHash reads its texts from it.
	 */
	protected static final transient java.util.ResourceBundle res = java.util.ResourceBundle
			.getBundle("de.elbevia.picapport.Res");
	
	/**
	 * Lazily built caches, null until their first parse call. Once set they are never rebuilt, so
	 * their URLs reflect the context path in effect at that first call.
	 */
	private static String FAVICON_SECTION = null;
	private static String INCLUDE_SECTION = null;
	private static String APPCACHE_ALLSCRIPTS_AND_CSS = null;
	private static String APPCACHE_ALLSCRIPTS_AND_CSS_PWA = null;
	
	/**
	 * Fixed, versioned third-party file paths. The paths below that append
	 * PicApport.getBuildTypeForFiles() get their suffix when the class initialises, so one build
	 * type applies to every such path.
	 */
	private static final String PA_JQM_THEME = "/css/picapport_theme.min.css";
	private static final String PA_JQM_THEME_ICONS = "/css/jquery.mobile.icons.min.css";
	private static final String PA_JQM_THEME_STRUCT = "/css/jquery.mobile.structure-1.4.5.min.css";
	
	
	private static final String JQ_JS = "/js/jquery-2.1.4.min.js";
	private static final String JQM_JS = "/js/jquery.mobile-1.4.5.min.js";
	private static final String BIGSCREEN_JS = "/js/bigscreen-2-0-5-min.js";
	private static final String ROWGRID_JS = "/js/jquery.row-grid.min.js";
	private static final String ICON_PACK_CSS = "/css/icon-pack-custom.css";;
	
	private static final String LEAFLET_JS = "/js/leaflet.min.js";
	private static final String LEAFLET_CSS = "/css/leaflet.css";
	private static final String GEOCODER_JS = "/js/Control.Geocoder-"+PicApport.getBuildTypeForFiles()+".js";
	private static final String GEOCODER_CSS = "/css/Control.Geocoder.css";
	private static final String LF_EASYBUTTON_JS = "/js/easy-button-"+PicApport.getBuildTypeForFiles()+".js";
	private static final String LF_EASYBUTTON_CSS = "/css/easy-button-"+PicApport.getBuildTypeForFiles()+".css";
	private static final String LF_PRUNE_CSS = "/css/LeafletStyleSheet.css";
	private static final String LF_PRUNE_JS = "/js/PruneCluster-"+PicApport.getBuildTypeForFiles()+".js";;

	private static final String PANNELLUM_JS = "/js/pannellum-2.4.0-min.js";
	private static final String PANNELLUM_CSS = "/css/pannellum-2.4.0-min.css";;

	public static final String JS_DROPZONE = "/js/dropzone-"+PicApport.getBuildTypeForFiles()+".js";
	public static final String JS_QRCODE_JQ = "/js/jquery.qrcode-"+PicApport.getBuildTypeForFiles()+".js";
	public static final String JS_QRCODE = "/js/qrcode-"+PicApport.getBuildTypeForFiles()+".js";
	public static final String JS_AUTOCOMPLETE = "/js/jquery.autocomplete-"+PicApport.getBuildTypeForFiles()+".js";
	public static final String IMAGEVIEWER_CSS = "/css/imageviewer-"+PicApport.getBuildTypeForFiles()+".css";
	public static final String IMAGEVIEWER_JS = "/js/imageviewer-"+PicApport.getBuildTypeForFiles()+".js";
	public static final String JS_TASKBAR = "/js/taskbar-"+PicApport.getBuildTypeForFiles()+".js";

	public static final String PA_JS_MOBILE_INIT = "/js/picapport-mobileinit-"+PicApport.getBuildTypeForFiles()+".js";
	private static final String PA_JS_UTILS = "/js/picapport-utils-"+PicApport.getBuildTypeForFiles()+".js";
	private static final String PA_JS_GLOBAL = "/js/picapport-global-"+PicApport.getBuildTypeForFiles()+".js";
	private static final String PA_JS_HOME = "/js/picapport-page-start-"+PicApport.getBuildTypeForFiles()+".js";
	private static final String PA_JS_DB = "/js/picapport-db-"+PicApport.getBuildTypeForFiles()+".js";
	private static final String PA_JS_PAGE_HOME = "/js/picapport-page-home-"+PicApport.getBuildTypeForFiles()+".js";
	public static final String PA_JS_PAGE_USER_MGMT = "/js/picapport-page-usermanagement-"+PicApport.getBuildTypeForFiles()+".js";
	private static final String PA_JS_PAGE_THUMBS = "/js/picapport-page-thumbs-"+PicApport.getBuildTypeForFiles()+".js";
	private static final String PA_JS_PAGE_SLIDESHOW = "/js/picapport-page-slideshow-"+PicApport.getBuildTypeForFiles()+".js";
	private static final String PA_JS_PAGE_MAP = "/js/picapport-page-map-"+PicApport.getBuildTypeForFiles()+".js";

	private static final String PA_JS_QUAGGA = "/js/quagga-"+PicApport.getBuildTypeForFiles()+".js";
	private static final String PA_CSS_BARCODE_SCANNER = "/css/picapport-barcode-scanner-"+PicApport.getBuildTypeForFiles()+".css";
	private static final String PA_JS_BARCODE_SCANNER = "/js/picapport-barcode-scanner-"+PicApport.getBuildTypeForFiles()+".js";
	public static final String PA_CSS = "/css/picapport-"+PicApport.getBuildTypeForFiles()+".css";
	public static final String PA_CSS_FONT = "/css/picapport-font-"+PicApport.getBuildTypeForFiles()+".css";
	public static final String PA_JS_SW = "/picapport-sw-"+PicApport.getBuildTypeForFiles()+".js";
	
	/**
	 * Order matters: parseIncludes and parseAllScriptsAndCSSinternal emit entries in array order,
	 * so the theme and structure sheets come before the application and plugin sheets.
	 */
	private static final String[]	ALL_CSS_FILES = {PA_JQM_THEME, PA_JQM_THEME_ICONS, PA_JQM_THEME_STRUCT, PA_CSS, PA_CSS_FONT, 
												 ICON_PACK_CSS,
												 IMAGEVIEWER_CSS,
												 LEAFLET_CSS, GEOCODER_CSS, LF_EASYBUTTON_CSS, LF_PRUNE_CSS,
												 PANNELLUM_CSS,
												 PA_CSS_BARCODE_SCANNER};
	
	/**
	 * jQuery loads first, then PA_JS_MOBILE_INIT, then jQuery Mobile. A mobileinit handler only
	 * takes effect if it is registered after jQuery and before jQuery Mobile loads. The
	 * application scripts come after the libraries they use.
	 */
	private static final String[]	ALL_JS_FILES = {JQ_JS, PA_JS_MOBILE_INIT, JQM_JS, IMAGEVIEWER_JS, 
												BIGSCREEN_JS, ROWGRID_JS, 
												LEAFLET_JS, GEOCODER_JS, LF_EASYBUTTON_JS, LF_PRUNE_JS,
												PANNELLUM_JS, 
												JS_DROPZONE, JS_QRCODE_JQ, JS_QRCODE, JS_AUTOCOMPLETE,
												JS_TASKBAR,
												PA_JS_UTILS, PA_JS_DB,
												PA_JS_GLOBAL, PA_JS_PAGE_HOME, PA_JS_PAGE_USER_MGMT,
												PA_JS_PAGE_THUMBS, PA_JS_PAGE_SLIDESHOW, PA_JS_PAGE_MAP,
												PA_JS_QUAGGA,
												PA_JS_BARCODE_SCANNER};
	
	
	/**
	 * A valid theme parameter wins; when PicApportProperties.parseTheme returns null (parameter
	 * absent or not accepted), the session properties' default theme is used.
	 */
	public String parseDataTheme(HttpServletRequest req) {
		String theme = PicApportProperties.parseTheme(req.getParameter("theme"));
		return theme!=null ? theme : PicApportSession.getProperties().getDefaultTheme();
	}

	/**
	 * Rebuilt on every call, unlike the cached sections; only the manifest link depends on the
	 * context path.
	 */
	public String parseMeta(HttpServletRequest req) {
		PicApportProperties prop = PicApportProperties.getInstance();
		return	"<link rel='manifest' href='"+ prop.getUrlWithContext("/picapport-manifest.json")+"' /> \n"+
				"<meta name='description' content='PicApport - a simple Photo-Viewer' /> \n"+
				"<meta name='author' content='Sample Vendor' /> \n"+
				"<meta name='keywords' content='PicApport, srvpa7minor, Fotoserver, photo server, private, privat, gallery' /> \n"+
				"<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no' /> \n"+
                "<meta name='apple-mobile-web-app-capable' content='yes' /> \n"+
                "<meta name='apple-mobile-web-app-status-bar-style' content='black-translucent' /> \n"+
                "<meta name='apple-mobile-web-app-title' content='PicApport' /> \n"+
                "<meta name='mobile-web-app-capable' content='yes' /> \n"+
                "<meta http-equiv='X-UA-Compatible' content='IE=Edge,chrome=1' /> \n"
				;
	}
	
	/**
	 * Built once from the global properties, then the same string is returned to every caller.
	 */
	public String parseFavico(HttpServletRequest req) {
		if (null==FAVICON_SECTION) {
			PicApportProperties prop = PicApportProperties.getInstance();
			
			FAVICON_SECTION = 
					"<link rel='shortcut icon' href='"+ prop.getUrlWithContext("/images/picapport_favicon.png") +"' type='image/png' /> \n"+
					"<link rel='icon' href='"+ prop.getUrlWithContext("/images/picapport_favicon.png' type='image/png") +"' /> \n"+
					"<link rel='apple-touch-icon' href='"+ prop.getUrlWithContext("/images/picapport_apple_touch_icon.png") +"' /> \n"+
					"<link rel='apple-touch-icon' sizes='57x57' href='"+ prop.getUrlWithContext("/images/picapport-apple-touch-icon-57x57.png") +"' /> \n"+
					"<link rel='apple-touch-icon' sizes='76x76' href='"+ prop.getUrlWithContext("/images/picapport_apple_touch_icon-ipad.png") +"' /> \n"+
					"<link rel='apple-touch-icon' sizes='114x114' href='"+ prop.getUrlWithContext("/images/picapport-apple-touch-icon-114x114.png") +"' /> \n"+
					"<link rel='apple-touch-icon' sizes='120x120' href='"+ prop.getUrlWithContext("/images/picapport_apple_touch_icon-iphone-retina.png") +"' /> \n"+
					"<link rel='apple-touch-icon' sizes='144x144' href='"+ prop.getUrlWithContext("/images/picapport-apple-touch-icon-144x144.png") +"' /> \n"+
					"<link rel='apple-touch-icon' sizes='152x152' href='"+ prop.getUrlWithContext("/images/picapport_apple_touch_icon-ipad-retina.png") +"' /> \n"+
					"<link rel='apple-touch-icon' href='"+ prop.getUrlWithContext("/images/picapport_apple_touch_icon.png") +"' /> \n"+
					"<link rel='apple-touch-startup-image' href='"+ prop.getUrlWithContext("/images/splash_320px_colour.png") +"' /> \n"+
					"<link rel='shortcut icon' sizes='196x196' href='"+ prop.getUrlWithContext("/images/picapport_196x196_icon.png") +"' /> \n"+
					"<link rel='shortcut icon' sizes='128x128' href='"+ prop.getUrlWithContext("/images/picapport_128x128_icon.png") +"' /> \n"+
					"<meta name='picapport-msapplication-square70x70logo' content='"+ prop.getUrlWithContext("/images/smalltile.png") +"' /> \n"+
					"<meta name='picapport-msapplication-square150x150logo' content='"+ prop.getUrlWithContext("/images/mediumtile.png") +"' /> \n"+
					"<meta name='picapport-msapplication-wide310x150logo' content='"+ prop.getUrlWithContext("/images/widetile.png") +"' /> \n"+
					"<meta name='picapport-msapplication-square310x310logo' content='"+ prop.getUrlWithContext("/images/largetile.png") +"' /> \n"
					;
					
		}
		return FAVICON_SECTION;
	}

	/**
	 * One stylesheet link per entry of ALL_CSS_FILES, then one script tag per entry of
	 * ALL_JS_FILES, all prefixed with the context path. The result is cached in INCLUDE_SECTION.
	 */
	public String parseIncludes(HttpServletRequest req) {
		if (null==INCLUDE_SECTION) {
			PicApportProperties prop = PicApportProperties.getInstance();
			StringBuilder sb = new StringBuilder();
			for(String css : ALL_CSS_FILES) {
				sb.append("<link rel='stylesheet' type='text/css' href='"+ prop.getUrlWithContext(css) +"' /> \n");
			}
			for(String js : ALL_JS_FILES) {
				sb.append("<script type='text/javascript' src='"+ prop.getUrlWithContext(js) +"' ></script> \n");
			}
			INCLUDE_SECTION = sb.toString();
		}
		return INCLUDE_SECTION;
	}

	/**
	 * The raw server context path, unlike the URL helpers, which join a path onto it.
	 */
	public String parseSCP(HttpServletRequest req) {
		return PicApportProperties.getInstance().getServerContextPath();
	}

	/**
	 * Plain list with one context URL per line. The result is cached separately from the
	 * service-worker variant because the two use different wrappers.
	 */
	public String parseAllScriptsAndCSS(HttpServletRequest req) {
		if (null==APPCACHE_ALLSCRIPTS_AND_CSS) {
			APPCACHE_ALLSCRIPTS_AND_CSS = parseAllScriptsAndCSSinternal(req, "", "\n");
		}
		return APPCACHE_ALLSCRIPTS_AND_CSS;
	}

	/**
	 * Each URL is quoted and followed by a comma and newline. If getUrlWithContext gives
	 * /pa/js/a.js, the entry is '/pa/js/a.js', which fits into a JavaScript array literal.
	 */
	public String parseAllScriptsAndCSSsw(HttpServletRequest req) {
		if (null==APPCACHE_ALLSCRIPTS_AND_CSS_PWA) {
			APPCACHE_ALLSCRIPTS_AND_CSS_PWA = parseAllScriptsAndCSSinternal(req, "'", "',\n");
		}
		return APPCACHE_ALLSCRIPTS_AND_CSS_PWA;
	}

	/** Lists all CSS and JS files, each URL wrapped in prefix and postfix. **/
	final private String parseAllScriptsAndCSSinternal(HttpServletRequest req, String prefix, String postfix) {
		PicApportProperties prop = PicApportProperties.getInstance();
		// CSS entries come first, then JS, in array order, with no separator beyond the caller's
		// postfix. A trailing postfix follows the last entry too.
		StringBuilder sb = new StringBuilder();
		for(String css : ALL_CSS_FILES) {
			sb.append(prefix + prop.getUrlWithContext(css) + postfix);
		}
		for(String js : ALL_JS_FILES) {
			sb.append(prefix + prop.getUrlWithContext(js) + postfix);
		}
		return sb.toString();
	}
	
	public String parseVersion(HttpServletRequest req) {
		return PicApport.getVersionString();
	}

	public String parseVersionAbout(HttpServletRequest req) {
		return PicApport.getVersionStringForAbout();
	}

	public String parseCopyright(HttpServletRequest req) {
		return net.brarara.util.Version.getCopyrightString();
	}
	
	public String parseServletPath(HttpServletRequest req) {
		return PicApportServlet.getServletPath();
	}
	
	/**
	 * Only a SimpleDateFormat exposes a pattern string; any other DateFormat yields an empty
	 * string, so the client gets no pattern rather than an error.
	 */
	public String parseEditMetaDateFormat(HttpServletRequest req) {
		if (SelectedMetadata.META_EDIT_DATE_FORMAT instanceof SimpleDateFormat) 
			return ((SimpleDateFormat)SelectedMetadata.META_EDIT_DATE_FORMAT).toPattern();
		else 
			return "";
	}
	
	public String parseEditMetaTimeFormat(HttpServletRequest req) {
		if (SelectedMetadata.META_EDIT_TIME_FORMAT instanceof SimpleDateFormat) 
			return ((SimpleDateFormat)SelectedMetadata.META_EDIT_TIME_FORMAT).toPattern();
		else 
			return "";
	}
	
	/**
	 * Any failure while fetching the script, including a missing user manager or crypt component,
	 * is caught here and turns into an empty string, so the page still renders.
	 */
	public String parseCcUserManager2CryptCode(HttpServletRequest req) {
		try {
			return UserManager.getInstance().getCcum().getCryptJS().getJavascriptAsString();
		} catch (Exception ex) {
			// At trace level 4 the full exception is dumped; otherwise only an error entry tagged
			// with this method's name is logged.
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(ex);
			} else {
				GenLog.dumpExceptionError("PicApportGlobalServlet.parseCcUserManager2CryptCode",ex);
			}
			return "";
		}
	}
	
	/**
	 * Reports the JVM's default language, not the Accept-Language of the request, so every client
	 * gets the same value.
	 */
	public String parseUserLanguage(HttpServletRequest req) {
		return System.getProperty("user.language");
	}
	
	public String parseCcUserManager2CryptCodeVersion(HttpServletRequest req) {
		return UserManager.getInstance().getCcum().getCryptJSVersion();
	}
	
	public String parseAppcacheTimestamp(HttpServletRequest req) {
		return PicApportStatus.getInstance().getAppCacheVersion();
	}
	
	public String parseCurrentTimeInMillis(HttpServletRequest req) {
		return ""+System.currentTimeMillis();
	}
	
	/**
	 * Folder id built from the rootid and folder parameters, HTML-escaped because it is echoed
	 * into the page.
	 */
	public String parsePathFromReq(HttpServletRequest req) {
		return escapeHtml(RelativeFolder.createIdString(req.getParameter("rootid"), req.getParameter("folder")));
	}
	
	/**
	 * The PWA check comes first: with PWA enabled the appcache attribute is never emitted, even if
	 * offline mode is also allowed.
	 */
	public String parseCacheManifest(HttpServletRequest req) {
		PicApportProperties prop = PicApportProperties.getInstance();
		if (prop.isClientPWA())
			return "";

		// Returns the whole attribute text, e.g. manifest="/ctx/picapport.appcache" when the
		// context URL is /ctx/picapport.appcache.
		if (prop.isAllowOfflineMode())
			return "manifest=\""+ prop.getUrlWithContext("/picapport.appcache") +"\"";
		else
			return "";
	}
	
	public String parseParClientTimeoutShortMillis(HttpServletRequest req) {
		return ""+PicApportSession.getProperties().getClientTimeoutShortMillis();
	}

	public String parseParClientTimeoutLongMillis(HttpServletRequest req) {
		return ""+PicApportSession.getProperties().getClientTimeoutLongMillis();
	}
	
	public String parseParClientDefaultViewTimeMillis(HttpServletRequest req) {
		return ""+PicApportSession.getProperties().getClientDefaultViewTimeMillis();
	}

	/**
	 * Converts the millisecond setting to seconds by dividing by 1000. If the getter returns an
	 * integer type, any remainder is dropped, so 4500 becomes 4.
	 */
	public String parseParClientDefaultViewTimeSeconds(HttpServletRequest req) {
		return ""+PicApportSession.getProperties().getClientDefaultViewTimeMillis()/1000;
	}

	public String parseParClientNumThumbsBeforePause(HttpServletRequest req) {
		return ""+PicApportSession.getProperties().getNumThumbsBeforePause();
	}

	public String parseParClientPhysicalThumbHeight(HttpServletRequest req) {
		return ""+PicApportSession.getProperties().getThumbHeight();
	}

	public String parseParClientCssThumbHeight(HttpServletRequest req) {
		return ""+PicApportSession.getProperties().getClientCssThumbHeight();
	}


	public String parseParGeoMaxMarkers(HttpServletRequest req) {
		return ""+PicApportSession.getProperties().getGeoMaxMarkers();
	}

	public String parseParGeoClusterSize(HttpServletRequest req) {
		return ""+PicApportSession.getProperties().getGeoClusterSize();
	}

	public String parseParGeoMarkerMargin(HttpServletRequest req) {
		return ""+PicApportSession.getProperties().getGeoMarkerMargin();
	}

	public String parseParGeoMaxZoom(HttpServletRequest req) {
		return ""+PicApportSession.getProperties().getGeoMaxZoom();
	}
	
	public String parseParGeoMapDefault(HttpServletRequest req) {
		return ""+PicApportSession.getProperties().getGeoMapDefault();
	}
	
	/**
	 * Returns a quoted JavaScript string literal, not a bare value, so the caller can insert it
	 * directly into script code.
	 */
	public String parseParGeoMapKeyThunderforest(HttpServletRequest req) {
		String key = PicApportSession.getProperties().getGeoMapKeyThunderforest();
		// A null key gives the empty literal ''; a key abc gives '?apikey=abc', ready to append to
		// a tile URL.
		return key==null ? "''" : "'?apikey="+key+"'";
	}
	
	public String parseParVersionAsValue(HttpServletRequest req) {
		return ""+PicApport.getVersionAsValue();
	}
	
	public String parseParWebApiEnabled(HttpServletRequest req) {
		return ""+PicApportSession.getProperties().isWebApiEnabled();
	}
	public String parseParWebApiTestEnabled(HttpServletRequest req) {
		return ""+PicApportSession.getProperties().isWebApiTestEnabled();
	}
	/**
	 * Fixed path pattern; it does not read any properties.
	 */
	public String parseParWebApiServletPath(HttpServletRequest req) {
		return "/picapportapi/1.0/*";
	}

	public String parseParClientViewerMaxzoom(HttpServletRequest req) {
		return ""+PicApportSession.getProperties().getClientViewerMaxzoom();
	}

	public String parseParClientViewerSnapview(HttpServletRequest req) {
		return ""+PicApportSession.getProperties().getClientViewerSnapview();
	}
	
	public String parseParClientLoadOriginalWithGesture(HttpServletRequest req) {
		return ""+PicApportSession.getProperties().getClientLoadOriginalWithGesture();
	}

	public String parseParPan360RotationSpeed(HttpServletRequest req) {
		return ""+PicApportSession.getProperties().getPan360RotationSpeed();
	}

	/**
	 * Converts the stored seconds to milliseconds, e.g. 8 seconds gives 8000.
	 */
	public String parseParPan360ViewtimeMs(HttpServletRequest req) {
		return ""+PicApportSession.getProperties().getPan360SlideshowViewtimeSeconds()*1000;
	}
	
	public String parseParPWAenabled(HttpServletRequest req) {
		return ""+PicApportSession.getProperties().isClientPWA();
	}
	

	/**
	 * Path without the context prefix, unlike the entries emitted by parseIncludes.
	 */
	public String parseServiceWorkerName(HttpServletRequest req) {
		return PA_JS_SW;
	}

	/**
	 * Wrapped in a JavaScript comment so it can sit inside the service worker script without
	 * running. Browsers reinstall a service worker when its script bytes change, so a change to
	 * the cache version, crypt version, language, ETag or either web API flag changes this text
	 * and triggers a reinstall.
	 */
	public String parsePicapportSWfingerprint(HttpServletRequest req) {
		return		"/* "+
					parseAppcacheTimestamp(req)+
					" Crypt Version:"+parseCcUserManager2CryptCodeVersion(req)+
					" language:"+parseUserLanguage(req)+
					" ETag:"+PicApportStatus.getInstance().getServerETag()+
					" WebApi:"+parseParWebApiEnabled(req)+", "+parseParWebApiTestEnabled(req)+
					" */";
	}

	/**
	 * The keys are the trimmed strings "public" and "private". Before the properties are ready,
	 * only the fixed "public" text is returned, and no property values are read.
	 */
	public String parseHash(HttpServletRequest req) {
		if (! PicApportSession.getProperties().isReady()) {
			return res.getString(" public ".trim());
		} else {
			// The two property values fill the placeholders of the "private" text, in this order.
			String pia = PicApportSession.getProperties().getVal("Pia:Sane");
			String nia = PicApportSession.getProperties().getVal("Nia:mies");
			return StringUtil.getFormattedString(res, "  private ".trim(), pia, nia);
		}
	}
	
	public String parseUserThemeHash(HttpServletRequest req) {
		return PicApportStatus.getInstance().getServerETag();
	}
	
	/**
	 * Returns an empty string while the properties are not ready, so no file access happens before
	 * setup is done.
	 */
	public String parseUserThemeCss(HttpServletRequest req) {
		String content = "";
		if ( PicApportSession.getProperties().isReady() ) {
			try {
				// Reads themes/picapport.css under the PicApport home folder as UTF-8, using the
				// platform's separator between the folder and file name.
				content = FileUtils.readFileToString( 
								PicApportSession.getProperties().getFileInPicApportHome(
										"themes"+File.separatorChar+"picapport.css"), 
										"UTF8");
			} catch (Exception ex) {
				// A missing or unreadable file has the same effect as having no user theme: an
				// empty string.
				content = "";
			}
		}
		return content;
	}

}
