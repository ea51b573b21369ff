/*
 * Keeps the logon state and per-user caches of one client session. A logon method authenticates
 * through the user manager and hands the resulting permission checker to setAuthenticatedUser,
 * which loads the user record, new-photo marker, design, quick buttons and options; a failed logon
 * calls clear(). isValid() gates the user getters, every permission check and the JSON sent to the
 * client by toJSON. The directory filter, selection processor and autocomplete handlers are built
 * lazily and reused until invalidated, with separate lock objects guarding the filter and the
 * processor.
 */
package de.elbevia.picapport.userservices;

import de.elbevia.ccuser2.CcUser2Manager;
import de.elbevia.ccuser2.authorization.permission.CcUser2PermissionChecker;
import de.elbevia.ccuser2.clientcrypt.CcUser2ClientCryptKeyPair;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidEncryptionException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.exceptions.CcUser2PersistenceDataException;
import de.elbevia.ccuser2.persistence.CcUser2UserDAO;
import de.elbevia.picapport.PicApportDirectoryFilter;
import de.elbevia.picapport.PicApportFotoList;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportStatus;
import de.elbevia.picapport.PicApportTheme;
import de.elbevia.picapport.TagList;
import de.elbevia.picapport.db.AutoCompleteHandlerKeywords;
import de.elbevia.picapport.db.AutoCompleteHandlerUsertags;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.IAutoCompleteHandler;
import de.elbevia.picapport.db.PicApportDBService;
import de.elbevia.picapport.directoryservices.RootFolder;
import de.elbevia.picapport.selectionprocessors.PhotoProcessor;
import de.elbevia.picapport.selectionprocessors.PhotoSelectionProcessor;
import de.elbevia.picapport.selectionprocessors.RequestStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.SortedMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brarara.util.GenLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSession {

	/**
	 * Localized texts, used for the NotAuthorized exception message and the success title of
	 * option changes.
	 */
	private static final transient ResourceBundle res = ResourceBundle
			.getBundle("de.elbevia.picapport.Res");

	/**
	 * SimpleDateFormat is not thread-safe, so this shared instance is only used inside a block
	 * synchronized on it; it formats in the server's default time zone.
	 */
	private static final SimpleDateFormat newPhotosDateformat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");
	/**
	 * Timestamp prefix for logon log lines, synchronized on itself in dumpLogon for the same
	 * reason.
	 */
	private static final SimpleDateFormat logonDateFormat = new SimpleDateFormat(
			"HH:mm:ss.SSS yyyy-MM-dd");

	/**
	 * Holding any one of these permissions is enough to show the admin menu in
	 * getGUIConfiguration.
	 */
	public final Permission[] ADMIN_USER_PERMISSIONS = new Permission[] {
			Permission.PAP_ADMIN_USER,
			Permission.PAP_ADMIN_GROUP,
			Permission.PAP_ADMIN_CHANGEOWNPASSWORD,
			Permission.PAP_ADMIN_ASSIGNIPADRESS,
			Permission.PAP_ADMIN_SHARES };

	/**
	 * Holding any one of these permissions shows the home screen and sets its permission flag.
	 */
	public final Permission[] HOME_SCREEN_PERMISSIONS = new Permission[] {
			Permission.PAP_FEATURE_SEARCH,
			Permission.PAP_FEATURE_DYNCOL,
			Permission.PAP_FEATURE_OFFCOL,
			Permission.PAP_FEATURE_DIRBROWSER,
			Permission.PAP_ACCESS_UPLOADS };

	/**
	 * Holding any one of these permissions shows the dynamic query editor.
	 */
	public final Permission[] EDIT_DYNQUERY_PERMISSIONS = new Permission[] {
			Permission.PAP_FEATURE_DYNCOL_EDIT_GLOB,
			Permission.PAP_FEATURE_DYNCOL_EDIT_GROUP,
			Permission.PAP_FEATURE_DYNCOL_EDIT_USER };

	/**
	 * Name of the cookie carrying a logon token for remembered logins; createFromCookie reads it
	 * and getRemoveTokenCookie overwrites it.
	 */
	public static final String PA_TOKEN_COOKIE = "patoken";

	/**
	 * Set by doLogoff; nothing in this class resets it, so afterwards tryAutoLogonIfPossible only
	 * honours an explicit atu parameter.
	 */
	private boolean manualLogoffExecuted = false;

	/**
	 * Volatile fields so values written by one request thread are seen by others. numNewFotos is
	 * the count shown to the client, lastUpdateFotos the last status timestamp already checked,
	 * markerNewPhotos the epoch milliseconds since which photos count as new, and
	 * queryMarkerNewPhotos the query built from it.
	 */
	private volatile int numNewFotos = 0;
	private volatile long lastUpdateFotos = 0;
	private volatile long markerNewPhotos = 0;
	private volatile String queryMarkerNewPhotos = "";

	/**
	 * Token cookie waiting to be added to the next response; setCookieInResponse sends it once and
	 * then drops it.
	 */
	private Cookie cookie = null;
	/**
	 * One of "", "login", "sharedlink", "accesstoken", "ipaddress", "cookie" or "picapport",
	 * depending on how the session was authenticated.
	 */
	private String logonType = "";
	/**
	 * Taken from the user's defaultDesign attribute; when null no designId is sent to the client.
	 */
	private String currentDesign = null;
	/**
	 * Zero means thumbnails get no title, see hasThumbTitle.
	 */
	private int currentThumbTitleType = 0;
	private boolean hideEmptyFolders = false;
	private CcUser2PermissionChecker authenticatedUser;
	private CcUser2UserDAO user;
	/**
	 * Key pair created once per session; its public modulus and exponent are kept in crypt and
	 * sent to the client by toJSON(true).
	 */
	private CcUser2ClientCryptKeyPair rsa1024CryptKeyPair;
	private JSONObject crypt;

	/**
	 * If user was logged in with "Shared link", sid is set. Otherwise this
	 * value is null.
	 */
	private String sid = null;

	/**
	 * If user was logged in with "Access Token" atu is set. Otherwise this
	 * value is null.
	 */
	private String atu = null;

	/**
	 * Database ids of the photos a shared link exposes; null means no restriction.
	 */
	private int[] globalFilter = null;
	private MarkedPhotos markedPhotos = new MarkedPhotos();
	/**
	 * Lock guarding creation and invalidation of directoryFilter.
	 */
	private volatile Object SEM_DIR_FILTER = new Object();
	private volatile PicApportDirectoryFilter directoryFilter = null;
	/**
	 * Lock ensuring only one selection processor is created per session.
	 */
	private volatile Object SEM_PHOTO_PROCESSOR = new Object();
	private volatile PhotoSelectionProcessor selProc = null;
	private volatile QuickButtonManager quickBtnMgr = new QuickButtonManager();
	/**
	 * Autocomplete handlers cached by root name, built in getKeywordsAutocompleteHandler.
	 */
	private volatile Map<String, IAutoCompleteHandler> autocompleteHandlerMap = new HashMap<>();
	
	/**
	 * Kept across calls so toJSON can still report the last theme when the session is no longer
	 * valid.
	 */
	private PicApportTheme lastUsedTheme = new PicApportTheme();

	/**
	 * Starts from the cleared state, then creates the session key pair.
	 */
	public UserSession() {
		clear();
		setupRsaCrypt();
	}

	/**
	 * On failure crypt becomes an empty object, so toJSON can still add the "crypt" entry.
	 */
	private void setupRsaCrypt() {
		try {
			rsa1024CryptKeyPair = UserManager.getInstance().getCcum()
					.createCryptKeyPair();
			crypt = new JSONObject()
					.put("modulus", rsa1024CryptKeyPair.getPublicModulus())
					.put("exp", rsa1024CryptKeyPair.getPublicExponent());
		} catch (Exception e) {
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(e);
			} else {
				GenLog.dumpExceptionError("UserSession.setupRsaCrypt", e);
			}
			crypt = new JSONObject();
		}
	}

	public CcUser2ClientCryptKeyPair getRsa1024CryptKeyPair() {
		return rsa1024CryptKeyPair;
	}

	/**
	 * Resets everything tied to a logged-on user. The key pair, currentDesign,
	 * manualLogoffExecuted, selection processor, autocomplete cache and lastUsedTheme are not
	 * touched here.
	 */
	private void clear() {
		authenticatedUser = null;
		user = null;
		numNewFotos = 0;
		cookie = null;
		setMarkerNewPhotos(0);
		logonType = "";
		atu = null;
		clearSharedLinkInstance();
		markedPhotos.clear();
		clearDirectoryFilter();
		quickBtnMgr.clear();
		currentThumbTitleType = 0;
		hideEmptyFolders = false;
	}

	/**
	 * A session counts as logged on only when both the checker and the user record are set.
	 */
	public boolean isValid() {
		return (user != null) && (authenticatedUser != null);
	}

	/**
	 * Returns the user's file system name, which serves as the id for tokens, home directory and
	 * memberships; "" when not logged on.
	 */
	public String getUid() {
		String s = "";
		if (isValid()) {
			s = user.getFileSystemName();
		}
		return s;
	}

	public String getName() {
		String s = "";
		if (isValid()) {
			s = user.getName();
		}
		return s;
	}

	public String getLogonType() {
		return logonType;
	}

	/**
	 * Queries the database only when the global latest insert/update timestamp has grown past
	 * lastUpdateFotos. Example: after setMarkerNewPhotos lastUpdateFotos is 0, the status reports
	 * 1000, so the count is queried and 1000 stored; a second call still seeing 1000 skips the
	 * query and keeps the count.
	 */
	public void checkForNewPhotos() throws CcUser2IllegalArgumentException,
			CcUser2InvalidIdException {
		if (isValid()) {
			// User is valid
			if (authenticatedUser.hasPermission(Permission.PAP_FEATURE_MSG_NEWFOTOS
					.getId())) {
				long newFotoDetected = PicApportStatus.getInstance()
						.getLatestUpdateOrInsertTimestamp();
				if (newFotoDetected > lastUpdateFotos) {
					// Something has changed and the user has
					// permission
					// to be informed --> Check the database
					lastUpdateFotos = newFotoDetected;
					// The wrapper is closed by try-with-resources even if the count query throws.
					try (DbWrapper dbw = PicApportDBService.getInstance()
							.getDbWrapper()) {
						numNewFotos = dbw.getNumNewPhotosSince(
								getQueryMarkerNewPhotos(),
								this);
					}
				}
			} else {
				// User has no permission to be informed --> Delete
				// counter
				numNewFotos = 0;
			}
		} else {
			// No user --> Delete counter
			numNewFotos = 0;
		}
	}

	public MarkedPhotos getMarkedPhotos() {
		return markedPhotos;
	}

	/**
	 * Builds a query such as "imported>2020-05-01T10:00:00" from the marker and resets
	 * lastUpdateFotos to 0 so the next checkForNewPhotos recounts.
	 */
	public void setMarkerNewPhotos(long r) {
		markerNewPhotos = r;
		synchronized (newPhotosDateformat) {
			queryMarkerNewPhotos = "imported" + ">"
					+ newPhotosDateformat.format(new java.util.Date(r));
		}
		lastUpdateFotos = 0;
	}

	public void updateCurrentDesign(String newDesign) {
		currentDesign = newDesign;
	}

	/**
	 * Re-reads the user record from the checker; on failure the exception is logged and the
	 * previous record kept.
	 */
	public void updateUserDAO() {
		try {
			user = authenticatedUser.getUser();
		} catch (Exception e) {
			GenLog.dumpException(e);
		}
	}

	private void clearSharedLinkInstance() {
		sid = null;
		globalFilter = null;
	}

	/**
	 * Clears shared-link state and design before switching users, so callers must set sid,
	 * globalFilter or atu only after this returns. A null checker leaves the session invalid. The
	 * new-photo marker defaults to now, so a user without a stored marker starts with no new
	 * photos. Exceptions from loading the user propagate to the calling logon method.
	 */
	private void setAuthenticatedUser(CcUser2PermissionChecker authenticatedUser)
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
		clearSharedLinkInstance();
		user = null;
		currentDesign = null;

		this.authenticatedUser = authenticatedUser;
		if (this.authenticatedUser != null) {
			user = this.authenticatedUser.getUser();
			setMarkerNewPhotos(user.getOptionalLongAttribute("markerNewPhotos",
					System.currentTimeMillis()));
			checkForNewPhotos();

			updateCurrentDesign(user.getAttribute("defaultDesign"));
			quickBtnMgr.loadUser(user);
			updateUserOptions();
		}
	}

	/**
	 * Log line format: "LOGON@ <time> <msg>: id=<name> ip=<ip>" with extra appended directly,
	 * which is why callers start it with a space.
	 */
	private final void dumpLogon(String msg, String name, String ip) {
		dumpLogon(msg, name, ip, null);
	}

	public final static void dumpLogon(String msg, String name, String ip,
			String extra) {
		dumpLogon("LOGON@ ", msg, name, ip, extra);
	}

	public final static void dumpLogon(String head, String msg, String name,
			String ip, String extra) {
		String s;
		synchronized (logonDateFormat) {
			s = logonDateFormat.format(new java.util.Date());
		}
		s += " "
				+ msg
				+ ": id="
				+ name
				+ " ip="
				+ ip;
		if (extra != null) {
			s += extra;
		}
		GenLog.dumpMessage(head + s);
	}

	/**
	 * Passes the token first and the share name second to the authenticator. On failure it logs
	 * only at trace level 4 and returns false without calling clear().
	 */
	public boolean doLogonWithAccessToken(String shareName, String accesstoken) {
		try {
			setAuthenticatedUser(UserManager.getInstance().getCcum()
					.authenticateUserWithAccessToken(accesstoken, shareName));
			return true;
		} catch (Exception e) {
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(e);
			}
		}
		return false;
	}

	/**
	 * Short form without crypt key, IP or remember flag, so nothing is logged and the logon type
	 * stays unchanged.
	 */
	public boolean doLogon(String name, String password) {
		return doLogon(name, password, false, null, null, null, null);
	}

	/**
	 * An app login needs both appToken and appSecret. A successful remembered non-app logon queues
	 * a new token cookie; any other success drops a pending one. On failure without trace logging,
	 * attempts using a key pair are logged and delayed by 500 ms; every failure clears the
	 * session.
	 */
	public boolean doLogon(String name, String password, boolean rememberLogin,
			CcUser2ClientCryptKeyPair cryptKeyPair, String ipAddr,
			String appToken,
			String appSecret) {
		boolean isAppLogin = false;
		if ((appToken != null) && (appSecret != null)) {
			isAppLogin = true;
		}
		if (PicApportProperties.getInstance().getUserLogAccess() && (cryptKeyPair != null)) {
			dumpLogon("user", name, ipAddr, " isApp=" + isAppLogin);
		}
		try {
			setAuthenticatedUser(UserManager.getInstance().getCcum()
					.authenticateUser(name, password, cryptKeyPair));
			createAppTokenIfRequired(name, appToken, appSecret, cryptKeyPair);
			if (rememberLogin & !isAppLogin) {
				createTokenCookie();
			} else {
				cookie = null;
			}
			// Without cryptKeyPair the logon type is left unchanged
			if (cryptKeyPair != null) {
				logonType = "login";
			}
			return true;
		} catch (Exception e) {
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(e);
			} else {
				// Failed logon with a cryptKeyPair --> Log it and delay
				if (cryptKeyPair != null) {
					if (PicApportProperties.getInstance().getUserLogAccess()) {
						dumpLogon("***INVALID*** logon", name, ipAddr);
					}
					try {
						// Delay login request to slow down hacking tries
						Thread.sleep(500);
					} catch (Exception ee) {
					}
				}
			}
			// User login failed --> clear data
			clear();
		}
		return false;
	}

	/**
	 * Both values are decrypted with the same key pair used for the logon and stored as an access
	 * token for the user name given as source; nothing happens unless both are present.
	 */
	private void createAppTokenIfRequired(String source, String appToken,
			String appSecret, CcUser2ClientCryptKeyPair cryptKeyPair)
			throws CcUser2IllegalArgumentException, CcUser2InvalidIdException,
			CcUser2PersistenceDataException, CcUser2InvalidEncryptionException {
		if ((appToken != null) && (appSecret != null)) {
			String at = UserManager.getInstance().getCcum()
					.decrypt(appToken, cryptKeyPair);
			String as = UserManager.getInstance().getCcum()
					.decrypt(appSecret, cryptKeyPair);
			UserManager.getInstance().getCcum()
					.setAccessToken(source, at, as);
		}
	}

	/**
	 * Builds a new BitSet on each call, skipping negative ids; for example {3, -1, 7} sets bits 3
	 * and 7. Returns null when no shared link is active.
	 */
	public BitSet getGlobalFilter() {
		BitSet bs = null;
		if (globalFilter != null) {
			bs = new BitSet();
			for (int b : globalFilter) {
				if (b >= 0) {
					bs.set(b);
				}
			}
		}
		return bs;
	}

	/**
	 * The share name is used as the access token. globalFilter and sid are assigned after
	 * setAuthenticatedUser because that call clears them. Every failure is delayed by 500 ms and
	 * clears the session.
	 */
	public boolean doSharedLinkLogon(String shareName, String idsource,
			String ipAddr) {
		try {
			CcUser2Manager ccum = UserManager.getInstance().getCcum();
			setAuthenticatedUser(UserManager.getInstance().getCcum()
					.authenticateUserWithAccessToken(shareName, idsource));
			if (PicApportProperties.getInstance().getUserLogAccess()) {
				dumpLogon("sharedlink", shareName, ipAddr, " name="
						+ user.getId() + ": " + user.getName());
			}
			globalFilter = new PicApportFotoList(
					UserManager
							.getFilterFileNameForShare(
									ccum,
									user))
											.getDatabaseIds();
			cookie = null;
			logonType = "sharedlink";
			sid = shareName;
			return true;
		} catch (Exception e) {
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(e);
			} else {
				if (PicApportProperties.getInstance().getUserLogAccess()) {
					dumpLogon("***INVALID*** sharedlink", shareName, ipAddr);
				}
			}
			try {
				// Delay login request to slow down hacking tries
				Thread.sleep(500);
			} catch (Exception ee) {
			}
		}
		// User login failed --> clear data
		clear();
		return false;
	}

	/**
	 * Stores the token in the atu field only after setAuthenticatedUser succeeds; the parameter
	 * shadows the field, hence this.atu. Failures are delayed by 500 ms and clear the session.
	 */
	public boolean doAccessTokenLogon(String atu, String idsource, String ipAddr) {
		try {
			CcUser2Manager ccum = UserManager.getInstance().getCcum();
			setAuthenticatedUser(UserManager.getInstance().getCcum()
					.authenticateUserWithAccessToken(atu, idsource));
			if (PicApportProperties.getInstance().getUserLogAccess()) {
				dumpLogon("accesstoken", atu, ipAddr, " name="
						+ user.getId() + ": " + user.getName());
			}
			cookie = null;
			logonType = "accesstoken";
			this.atu = atu;
			return true;
		} catch (Exception e) {
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(e);
			} else {
				if (PicApportProperties.getInstance().getUserLogAccess()) {
					dumpLogon("***INVALID*** accesstoken", atu, ipAddr);
				}
			}
			try {
				// Delay login request to slow down hacking tries
				Thread.sleep(500);
			} catch (Exception ee) {
			}
		}
		// User login failed --> clear data
		clear();
		return false;
	}

	/**
	 * The uid is logged before clear() because clear() empties it.
	 */
	public void doLogoff(String ipaddr) {
		if (PicApportProperties.getInstance().getUserLogAccess()) {
			dumpLogon("logoff", getUid(), ipaddr);
		}

		clear();
		manualLogoffExecuted = true;
	}

	/**
	 * You may test whether user has logged out, before you decide to re-login
	 * automatically.
	 * 
	 * @return true if user has logged off manually.
	 */
	public boolean isManualLogoffExecuted() {
		return manualLogoffExecuted;
	}

	/**
	 * Inactive users are not applied. The result is whatever isValid() reports afterwards.
	 */
	private boolean createFromIPAddress(String ipAddr) {
		try {
			CcUser2PermissionChecker upc = UserManager.getInstance().getCcum()
					.getUserByIp(ipAddr);
			if (upc.isUserActive()) {
				setAuthenticatedUser(upc);
			}
		} catch (Exception e) {
			clear();
		}
		return isValid();
	}

	/**
	 * Tries, in order: atu parameter, shared link sid, IP address, token cookie, default user. The
	 * atu and sid steps return whether or not they succeed; the later steps return on the first
	 * success. If all fail the session stays invalid.
	 */
	public void tryAutoLogonIfPossible(HttpServletRequest request,
			Cookie[] cookies) {
		String ipAddr = request.getRemoteAddr();

		String atu = request.getParameter("atu");
		if (null != atu) {
			// --- 1. Try logon with atu
			doAccessTokenLogon(atu, "TOKEN_USER", ipAddr);
			return;
		}

		// If user has not logged off manually, try shared link, ip, cookie or default user
		if (isManualLogoffExecuted()) {
			return;
		}

		// Normal user login did not take place --> Look if shared link applies
		String sid = request.getParameter("sid");
		if (sid != null) {
			// --- 2. Try logon with shared link
			doSharedLinkLogon(sid, "TOKEN_SHARE", ipAddr);
			return;
		}

		// --- 3. Logon from ip adress w/o password
		if (createFromIPAddress(ipAddr)) {
			logonType = "ipaddress";
			if (PicApportProperties.getInstance().getUserLogAccess()) {
				dumpLogon("ip", getUid(), ipAddr);
			}
			return;
		}

		// --- 4. Try cookie from last session
		if (createFromCookie(cookies)) {
			logonType = "cookie";
			if (PicApportProperties.getInstance().getUserLogAccess()) {
				dumpLogon("cookie", getUid(), ipAddr);
			}
			return;
		}

		// --- 5. Logon as default user picapport
		if (createFromPicApportUser()) {
			logonType = "picapport";
			if (PicApportProperties.getInstance().getUserLogAccess()) {
				dumpLogon("PicApport", getUid(), ipAddr);
			}
			return;
		}

	}

	/**
	 * Each cookie with the token name is tried until one authenticates; failures are ignored. On
	 * success a fresh token cookie is queued, replacing the one just used.
	 */
	public boolean createFromCookie(Cookie[] cookies) {
		if (cookies != null) {
			for (Cookie c : cookies) {
				if (c.getName().equals(PA_TOKEN_COOKIE)) {
					try {
						String logonToken = c.getValue();
						setAuthenticatedUser(UserManager.getInstance().getCcum()
								.authenticateUser(logonToken));
						if (isValid()) {
							createTokenCookie();
							return true;
						}
					} catch (Exception e) {
					}
				}
			}
		}
		return false;
	}

	/**
	 * Logs on with the fixed name and password "picapport"; this succeeds only if such a user
	 * exists with that password.
	 */
	private boolean createFromPicApportUser() {
		try {
			setAuthenticatedUser(UserManager.getInstance().getCcum().authenticateUser("picapport",
					"picapport"));
		} catch (Exception e) {
			clear();
		}
		return isValid();
	}

	/**
	 * The token cookie's lifetime comes from the server cookie timeout.
	 */
	private void createTokenCookie() {
		if (isValid()) {
			// Session is valid --> create cookie with a new logon token
			Cookie c = new Cookie(PA_TOKEN_COOKIE, createLogonToken());
			c.setMaxAge(PicApportProperties.getInstance()
					.getServerCookieTimeout());
			cookie = c;
		}
	}

	/**
	 * A max age of 0 tells the browser to delete the cookie with this name.
	 */
	public Cookie getRemoveTokenCookie() {
		// --- Create a cookie that removes the current one
		Cookie c = new Cookie(PA_TOKEN_COOKIE, "removed");
		c.setMaxAge(0); // MaxAge == 0 --> Remove Cookie
		return c;
	}

	/**
	 * Sends the queued cookie at most once and only for a valid session.
	 */
	public void setCookieInResponse(HttpServletResponse resp) {
		if (isValid()) {
			if (cookie != null) {
				resp.addCookie(cookie);
				cookie = null;
			}
		}
	}

	/**
	 * Returns null when the user is not active or token creation fails.
	 */
	private String createLogonToken() {
		String token = null;
		if (isActive()) {
			try {
				token = UserManager.getInstance().getCcum()
						.createToken(getUid());
			} catch (Exception e) {
				if (GenLog.isTracelevel(4)) {
					GenLog.dumpException(e);
				} else {
					GenLog.dumpExceptionError("UserSession.createLogonToken", e);
				}
			}
		}
		return token;
	}

	/**
	 * A null permission means only that the user must be logged on and active.
	 */
	public void checkIfActive() throws NotAuthorisedException {
		checkPermission((Permission) null);
	}

	/**
	 * Throws with the localized NotAuthorized text whenever hasPermission(Permission) returns
	 * false.
	 */
	public void checkPermission(Permission permission)
			throws NotAuthorisedException {
		if (!hasPermission(permission)) {
			throw new NotAuthorisedException(res.getString("NotAuthorized"));
		}
	}

	/**
	 * Same check as above for a permission given by its id string.
	 */
	public void checkPermission(String permission)
			throws NotAuthorisedException {
		if (!hasPermission(permission)) {
			throw new NotAuthorisedException(res.getString("NotAuthorized"));
		}
	}

	public boolean isActive() {
		return hasPermission((Permission) null);
	}

	/**
	 * Returns on the first granted permission; an empty array always throws.
	 */
	public void checkHasOneOfThesePermissions(Permission[] permission)
			throws NotAuthorisedException {
		for (Permission p : permission) {
			if (hasPermission(p)) {
				// Having at least one of the permissions is sufficient
				return;
			}
		}
		throw new NotAuthorisedException(res.getString("NotAuthorized"));
	}

	/**
	 * An empty array yields false.
	 */
	public boolean hasOneOfThesePermissions(Permission[] permission) {
		for (Permission p : permission) {
			if (hasPermission(p)) {
				// Having at least one of the permissions is sufficient
				return true;
			}
		}
		return false;
	}

	/**
	 * Errors from the permission checker are treated as a denied permission.
	 */
	public boolean hasPermission(Permission permission) {
		if (!isValid()) {
			// User is not successfully authenticated --> permission is not granted
			return false;
		}
		if (permission == null) {
			// No specific permission requested --> granted if user is active
			return authenticatedUser.isUserActive();
		}
		try {
			return authenticatedUser.hasPermission(permission.getId());
		} catch (Exception e) {
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(e);
			}
			return false;
		}
	}

	/**
	 * Same rules as hasPermission(Permission), for a permission given by its id string.
	 */
	public boolean hasPermission(String permission) {
		if (!isValid()) {
			// User is not successfully authenticated --> permission is not granted
			return false;
		}
		if (permission == null) {
			// No specific permission requested --> granted if user is active
			return authenticatedUser.isUserActive();
		}
		try {
			return authenticatedUser.hasPermission(permission);
		} catch (Exception e) {
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(e);
			}
			return false;
		}
	}

	/**
	 * With an invalid session, "roles" is null and org.json drops that key. allRoles is added only
	 * for group admins, and useroptions only when the options are non-empty. The theme is rebuilt
	 * from the user when valid, otherwise the last one is reused.
	 */
	public JSONObject toJSON(boolean withCryptKey)
			throws JSONException, CcUser2InvalidIdException,
			CcUser2IllegalArgumentException {
		JSONObject rc = new JSONObject()
				.put("isValid", isValid())
				.put("uid", getUid())
				.put("name", getName())
				.put("guiConfig", getGUIConfiguration())
				.put("roles", getGroups())
				.put("numNewFotos", getNumNewFotos())
				.put("queryNewPhotos", getQueryMarkerNewPhotos())
				.put("logontype", getLogonType())
				.put("ct",
						PicApportProperties.getInstance().getServerCookieTimeout())
				.put("numMarked", markedPhotos.size())
				.put("quickButtons", quickBtnMgr.toJsonArray());
		if (withCryptKey) {
			rc.put("crypt", crypt);
		}

		if (hasPermission(Permission.PAP_ADMIN_GROUP)) {
			rc.put("allRoles", getAllRoles());
		}

		if (isValid()) {
			lastUsedTheme = new PicApportTheme(user);
		}
		rc.put("theme", lastUsedTheme.toJSON());

		JSONObject uo = getUserOptions();
		appendUserOptionsIfAvailable(rc, uo);

		return rc;
	}

	private JSONArray getAllRoles() throws JSONException,
			CcUser2InvalidIdException, CcUser2IllegalArgumentException {
		return UserManager.getInstance().getCcum().getAllRolesAsShortJSON()
				.getJSONArray("roles");
	}

	/**
	 * Returns the names of the user's group memberships, or null when no user is logged on.
	 */
	private JSONArray getGroups() throws JSONException,
			CcUser2InvalidIdException, CcUser2IllegalArgumentException {
		if (isValid()) {
			return UserManager.getInstance().getCcum()
					.getUserMembershipsShort(getUid())
					.getJSONArray("roles");
		} else {
			return null;
		}
	}

	/**
	 * Collects class names the client uses to show elements and flags for granted permissions.
	 * Besides the combined rules, each granted Permission adds its own class and flag. With an
	 * invalid session showClasses stays empty.
	 */
	private JSONObject getGUIConfiguration() throws JSONException {
		JSONObject jo = new JSONObject();
		JSONArray showClassesList = new JSONArray();

		// --- Show menu admin
		if (hasOneOfThesePermissions(ADMIN_USER_PERMISSIONS)) {
			showClassesList.put(getGuiVisibleClass("pap:admin"));
		}
		// --- Show home screen
		if (hasOneOfThesePermissions(HOME_SCREEN_PERMISSIONS)) {
			showClassesList.put(getGuiVisibleClass("pap:hashomescreen"));
			jo.put(getGuiPermissionFlag("pap:hashomescreen"), true);
		}
		// --- Edit dynquery
		if (hasOneOfThesePermissions(EDIT_DYNQUERY_PERMISSIONS)) {
			showClassesList.put(getGuiVisibleClass("pap:feature:dyncol:edit"));
		}

		// --- Show metadata toolbar
		if (hasPermission(Permission.PAP_EDITMETA_MYTAGS_LIKE)
				|| hasPermission(Permission.PAP_EDITMETA_MYTAGS_TAGS)
				|| hasPermission(Permission.PAP_ACCESS_METADATA)
				|| (hasPermission(Permission.PAP_EDITMETA_GEO_LOCATION)
						&& hasPermission(Permission.PAP_FEATURE_MAP))
				|| (hasPermission(Permission.PAP_EDITMETA_PHOTO)
						&& hasPermission(Permission.PAP_ACCESS_METADATA))
				|| (hasPermission(Permission.PAP_EDITMETA_MYTAGS_TAGS))) {
			showClassesList.put(getGuiVisibleClass("pap:editmeta:toolbar"));
		}

		// --- Edit metadata
		if ((hasPermission(Permission.PAP_EDITMETA_PHOTO)
				&& hasPermission(Permission.PAP_ACCESS_METADATA))
				|| (hasPermission(Permission.PAP_EDITMETA_MYTAGS_TAGS))) {
			showClassesList.put(getGuiVisibleClass("pap:editmeta:caneditmetadata"));
		}
		if (hasPermission(Permission.PAP_EDITMETA_PHOTO)
				&& hasPermission(Permission.PAP_ACCESS_METADATA)) {
			showClassesList.put(getGuiVisibleClass("pap:editmeta:caneditmetadataphoto"));
		}

		// --- Encode geo location
		if ((hasPermission(Permission.PAP_EDITMETA_GEO_LOCATION)
				&& hasPermission(Permission.PAP_FEATURE_MAP))) {
			showClassesList.put(getGuiVisibleClass("pap:editmeta:cangeoencode"));
		}

		for (Permission p : Permission.values()) {
			if (hasPermission(p)) {
				showClassesList.put(getGuiVisibleClass(p.getId()));
				jo.put(getGuiPermissionFlag(p.getId()), true);
			}
		}
		jo.put("showClasses", showClassesList);
		if (currentDesign != null) {
			jo.put("designId", currentDesign);
		}
		jo.put("hasThumbTitle", hasThumbTitle());
		
		JSONObject barcodeConfig = PicApportProperties.getInstance().getBarcodeConfig();
		if (null!=barcodeConfig) {
			jo.put("barcodeConfig", barcodeConfig);
		}

		return jo;
	}

	/**
	 * Example: "pap:admin" becomes "pa-perm-req-pap-admin".
	 */
	private String getGuiVisibleClass(String pname) throws JSONException {
		return "pa-perm-req-" + pname.replace(':', '-');
	}

	/**
	 * Example: "pap:hashomescreen" becomes "pap_hashomescreen".
	 */
	public static String getGuiPermissionFlag(String pname) {
		return pname.replace(':', '_');
	}

	public int getNumNewFotos() {
		return numNewFotos;
	}

	public String getQueryMarkerNewPhotos() {
		return queryMarkerNewPhotos;
	}

	public void setNumNewFotos(int numNewFotos) {
		this.numNewFotos = numNewFotos;
	}

	public String getSid() {
		return sid;
	}

	public boolean hasSid() {
		return (sid != null);
	}

	public String getAtu() {
		return atu;
	}

	public boolean hasAtu() {
		return (atu != null);
	}

	private void clearDirectoryFilter() {
		synchronized (SEM_DIR_FILTER) {
			directoryFilter = null;
		}
	}

	/**
	 * The cached filter is discarded once any photo is inserted or updated after it was created,
	 * then rebuilt from the database under the same lock.
	 */
	public PicApportDirectoryFilter getDirectoryFilter() {
		synchronized (SEM_DIR_FILTER) {
			if (directoryFilter != null) {
				if (PicApportStatus.getInstance().getLatestUpdateOrInsertTimestamp() > directoryFilter
						.getTimeCreated()) {
					directoryFilter = null;
				}
			}
			if (directoryFilter == null) {
				try (DbWrapper dbw = PicApportDBService.getInstance().getDbWrapper()) {
					directoryFilter = dbw.getDirectoryFilterForUser(this);
				}

			}
			return directoryFilter;
		}
	}

	/**
	 * Without a filter the roots are returned unchanged.
	 */
	public SortedMap<String, RootFolder> filterRoots(
			SortedMap<String, RootFolder> roots) {
		PicApportDirectoryFilter df = getDirectoryFilter();
		if (df != null) {
			return df.filterRoots(roots);
		}
		return roots;
	}

	/**
	 * Returns null when not logged on or when reading the file fails.
	 */
	public JSONObject getUserOptions() {
		JSONObject uo = null;
		// --- Retrieve and fill user options
		if (isValid()) {
			try {
				File optFile = getFileNameForUserOptions();
				uo = UserManager.getInstance().getOptionManager().readFromFile(optFile);
			} catch (Exception e) {
				GenLog.dumpException(e);
			}
		}
		return uo;
	}

	/**
	 * Reads, changes and writes the options file in that order; if changing throws, nothing is
	 * written. The new options take effect in this session immediately.
	 */
	public JSONObject setOptionFromCmdString(String optcmd, JSONObject rc)
			throws CcUser2IllegalArgumentException, CcUser2InvalidIdException,
			FileNotFoundException, IOException {
		UserOptionManager uom = UserManager.getInstance().getOptionManager();
		
		// --- Read user options from users home directory
		File optFile = getFileNameForUserOptions();
		JSONObject uo = uom.readFromFile(optFile);

		// --- Change user options, status is returned in message
		String msg = uom.setOptionFromCmdString(uo,
				optcmd);

		// --- Store changes to user options
		uom.writeToFile(optFile, uo);

		rc.put("message", msg);
		rc.put("messagetitle", res.getString("TitleActionSuccessful"));

		// --- Update currently used user options, they are immediately used (as
		// long as the User-Session is alive)
		updateUserOptions(uo);
		
		appendUserOptionsIfAvailable(rc, uo);

		return rc;
	}
	
	/**
	 * Starts from the server defaults, then applies the user's "thumbs.title" and
	 * "dirbrowser.emptyfolders" entries. An exception partway leaves the values already set.
	 */
	private void updateUserOptions(JSONObject uo) {
		try {
			PicApportProperties app = PicApportProperties.getInstance();
			currentThumbTitleType = app.getThumbTitleType();
			hideEmptyFolders = app.clientHideEmptyFolders();
			if (null!=uo) {
				if (uo.has("thumbs.title")) {
					currentThumbTitleType = app.getThumbTitleType(uo.getString("thumbs.title"));
				}
				if (uo.has("dirbrowser.emptyfolders")) {
					hideEmptyFolders = app.clientHideEmptyFolders(uo.getString("dirbrowser.emptyfolders"));
				}
			}
		} catch (Exception e) {
			GenLog.dumpException(e);
		}
	}
	
	private void updateUserOptions() {
		updateUserOptions(getUserOptions());
	}
	
	private void appendUserOptionsIfAvailable(JSONObject json, JSONObject uo) {
		if (uo!=null && uo.length()>0) {
			json.put("useroptions", uo);
		}
	}

	public int getCurrentThumbTitleType() {
		return currentThumbTitleType;
	}

	public boolean hasThumbTitle() {
		return currentThumbTitleType!=0;
	}

	public boolean shouldHideEmptyFolders() {
		return hideEmptyFolders;
	}
	
	/**
	 * Resolves to options.json in the user's home directory.
	 */
	public File getFileNameForUserOptions()
			throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
		return new File(UserManager.getInstance()
				.getCcum()
				.getUserHomeDirectory(getUid())
				.getAbsolutePath()
				+ File.separator + "options.json");
	}


	/**
	 * The processor is created on first use and reused for later selections of this session.
	 */
	public String createPhotoSelectionProcessor(
			String command,
			JSONObject parameters,
			PicApportFotoList fl,
			int[] origin,
			int selectionSize)
			throws Exception {
		synchronized (SEM_PHOTO_PROCESSOR) {
			if (null == selProc) {
				selProc = new PhotoSelectionProcessor(
						this,
						PhotoProcessor.getInstance().getExecutor());
			}
			return selProc.startProcessor(command, parameters, fl, origin,
					selectionSize);
		}
	}

	/**
	 * Requires an earlier createPhotoSelectionProcessor call, otherwise selProc is still null.
	 */
	public RequestStatus processSelection(
			String hrid,
			JSONObject parameters,
			boolean waitforfinish) {
		return selProc.continueProcessor(hrid, parameters, waitforfinish);
	}

	public QuickButtonManager getQuickButtonManager() {
		return quickBtnMgr;
	}

	/**
	 * Handlers are cached per root name. "usertags" gets a per-user handler, and any other root is
	 * resolved to its database id; dbw is used only when the cache misses.
	 */
	public IAutoCompleteHandler getKeywordsAutocompleteHandler(String rootName, DbWrapper dbw) {
		IAutoCompleteHandler handler = autocompleteHandlerMap.get(rootName);
		if (null == handler) {
			if ("usertags".equals(rootName)) {
				// --- Get tags of user
				handler = new AutoCompleteHandlerUsertags(
						this);
			} else {
				int rootId = dbw.getRootElement(rootName).getId();
				handler = new AutoCompleteHandlerKeywords(
						rootId,
						rootName);
			}
			if (null != handler) {
				autocompleteHandlerMap.put(
						rootName,
						handler);
			}
		}
		return handler;
	}
	
	/**
	 * Does nothing when no handler has been cached for that root.
	 */
	public void clearAutocomplete(String rootName) {
		IAutoCompleteHandler ach = autocompleteHandlerMap.get(rootName);
		if (null!=ach) {
			ach.clearCache();
		}
	}

	/**
	 * Only affects the "usertags" handler, and only if it has already been created.
	 */
	public void addAutocomplete(String rootName, TagList taglist) {
		if ("usertags".equals(rootName)) {
			// --- Get tags of user
			IAutoCompleteHandler ach = autocompleteHandlerMap.get(rootName);
			if (null != ach) {
				((AutoCompleteHandlerUsertags) ach).addTags(taglist);
			}
		}
	}

}
