/*
 * Serves the folder of one mount point over WebDAV. For each request, service checks the Origin
 * header, authenticates Basic credentials, logs the request when that is enabled, and dispatches
 * by method name to a handler that works on the path below the mount point. Handlers resolve paths
 * through the mount point and report failures by throwing WebdavException, which service turns
 * into an error status. They build their XML replies as strings. Locks live only in this
 * instance's map, keyed by relative path, and are dropped lazily once expired. PUT, DELETE,
 * PROPPATCH, COPY, MOVE and LOCK honour them through isLocked and the If header.
 */
package de.elbevia.picapport.server.servlet.webdav;

import de.elbevia.ccuser2.CcUser2Manager;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.userservices.UserManager;
import de.elbevia.picapport.userservices.UserSession;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringEscapeUtils;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import net.brarara.util.GenLog;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * WebDAV (class 1 and 2) on the folder of one mount point, mapped at /dav/&lt;mountId&gt;/*.
 * <p/>
 * Clients log on with HTTP Basic authentication against the user store; only active members of
 * the mount point's group get access. Locks are kept in memory.
 */
public class PicApportWebdavServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Sent in the Allow header by OPTIONS and together with the 501 for any other method.
	 */
	private static final String METHODS_ALLOWED = "OPTIONS, GET, HEAD, PUT, DELETE, PROPFIND, PROPPATCH, MKCOL, COPY, MOVE, LOCK, UNLOCK";

	/**
	 * WebDAV status codes that HttpServletResponse has no constant for: 207 Multi-Status and 423
	 * Locked.
	 */
	private static final int SC_MULTI_STATUS = 207;
	private static final int SC_LOCKED = 423;

	/**
	 * Lock lifetimes in seconds: one hour when the client names none, capped at one week, which is
	 * 604800.
	 */
	private static final int DEFAULT_LOCK_TIMEOUT_SECONDS = 3600;
	private static final int MAX_LOCK_TIMEOUT_SECONDS = 7 * 24 * 3600;

	/**
	 * DAV: properties computed here; this order is also the order of allprop and propname output.
	 */
	private static final String[] LIVE_PROPERTIES = {"creationdate", "displayname", "getcontentlength", "getcontenttype",
			"getetag", "getlastmodified", "resourcetype", "supportedlock", "lockdiscovery"};

	/**
	 * Date format for getlastmodified, in GMT with English day and month names.
	 */
	private static final ConcurrentDateFormat HTTP_DATE_FORMAT = new ConcurrentDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",
			Locale.US, TimeZone.getTimeZone("GMT"));
	/**
	 * The literal Z is correct only because this formatter runs in GMT.
	 */
	private static final ConcurrentDateFormat CREATION_DATE_FORMAT = new ConcurrentDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
			Locale.US, TimeZone.getTimeZone("GMT"));

	/**
	 * Kinds of PROPFIND request: no body or allprop, propname, or an explicit prop list.
	 */
	private static final int FIND_ALL_PROP = 0;
	private static final int FIND_PROPERTY_NAMES = 1;
	private static final int FIND_BY_PROPERTY = 2;

	private final PicApportWebdavMountpoint mountpoint;

	/** Active locks by path below the mount point. */
	private final Map<String, LockInfo> locks = new ConcurrentHashMap<String, LockInfo>();

	/**
	 * Fails at once on a null mount point, since every request dereferences it.
	 */
	public PicApportWebdavServlet(PicApportWebdavMountpoint mountpoint) {
		if (mountpoint == null) {
			throw new NullPointerException("mountpoint");
		}
		this.mountpoint = mountpoint;
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Declared outside the try so the catch blocks can log them; path stays null until
		// authentication has passed.
		final String method = req.getMethod();
		String path = null;
		try {
			// An Origin header, when present, must pass both RequestUtil checks, or the request
			// gets 403; requests without the header skip this check.
			String origin = req.getHeader("Origin");
			if (origin != null && (!RequestUtil.isValidOrigin(origin) || !RequestUtil.isSameOrigin(req, origin))) {
				throw new WebdavException(HttpServletResponse.SC_FORBIDDEN);
			}
			// authenticate has already sent 401 or 403 when it returns null, so nothing more is
			// written.
			String user = authenticate(req, resp);
			if (user == null) {
				return;
			}
			path = getRelativePath(req);
			if (PicApportProperties.getInstance().getUserLogWebDavAccess()) {
				UserSession.dumpLogon("WEBDAV@ ", method + " " + mountpoint.getServletPath() + path, user, req.getRemoteAddr(), null);
			}

			// Dispatch is done here by hand because HttpServlet.service answers unknown verbs such
			// as PROPFIND or MKCOL with 501 itself.
			if ("OPTIONS".equals(method)) {
				doOptions(req, resp);
			} else if ("PROPFIND".equals(method)) {
				doPropfind(req, resp, path);
			} else if ("PROPPATCH".equals(method)) {
				doProppatch(req, resp, path);
			} else if ("GET".equals(method)) {
				doGetOrHead(req, resp, path, true);
			} else if ("HEAD".equals(method)) {
				doGetOrHead(req, resp, path, false);
			} else if ("PUT".equals(method)) {
				doPut(req, resp, path);
			} else if ("DELETE".equals(method)) {
				doDelete(req, resp, path);
			} else if ("MKCOL".equals(method)) {
				doMkcol(req, resp, path);
			} else if ("COPY".equals(method)) {
				doCopyOrMove(req, resp, path, false);
			} else if ("MOVE".equals(method)) {
				doCopyOrMove(req, resp, path, true);
			} else if ("LOCK".equals(method)) {
				doLock(req, resp, path);
			} else if ("UNLOCK".equals(method)) {
				doUnlock(req, resp, path);
			} else {
				resp.setHeader("Allow", METHODS_ALLOWED);
				resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
			}
		} catch (WebdavException e) {
			// Expected outcomes carry their own status and are logged only at trace level.
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpDebugMessage("PicApportWebdavServlet " + method + " " + path + " status=" + e.status);
			}
			resp.sendError(e.status);
		} catch (Exception e) {
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(e);
			} else {
				GenLog.dumpExceptionError("PicApportWebdavServlet." + method + " " + mountpoint.getServletPath() + path, e);
			}
			// Once the response is committed, sendError would throw IllegalStateException, so a
			// late failure leaves the partial response as it is.
			if (!resp.isCommitted()) {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}

	//-- Authentication ---------------------------------------------------------------------------

	/**
	 * Returns the id of a user who may use this mount point. Otherwise the response is sent
	 * (401 with a Basic challenge, or 403 for a user outside the group) and null is returned.
	 */
	private String authenticate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String id = null;
		String pw = null;
		String auth = req.getHeader("Authorization");
		// Only the Basic scheme is accepted, with the scheme name matched without regard to case.
		if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			try {
				// Decoded as UTF-8, matching the charset announced in the challenge; invalid
				// Base64 throws IllegalArgumentException and ends as missing credentials.
				String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
				int colon = decoded.indexOf(':');
				// colon > 0 requires a non-empty user id, and the password is everything after the
				// first colon, e.g. "u1:a:b" gives id "u1" and password "a:b".
				if (colon > 0) {
					id = decoded.substring(0, colon);
					pw = decoded.substring(colon + 1);
				}
			} catch (IllegalArgumentException e) {
				id = null;
			}
		}
		if (id == null) {
			sendChallenge(resp);
			return null;
		}

		CcUser2Manager ccum = UserManager.getInstance().getCcum();
		boolean authenticated;
		try {
			// A null result or any exception from the user store counts as a failed logon.
			authenticated = ccum.authenticateUser(id, pw) != null;
		} catch (Exception e) {
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(e);
			}
			authenticated = false;
		}
		// Wrong credentials get a fresh challenge, so the client can prompt the user again.
		if (!authenticated) {
			if (PicApportProperties.getInstance().getUserLogWebDavAccess()) {
				UserSession.dumpLogon("WEBDAV@ ", "***INVALID*** logon " + mountpoint.getServletPath(), id, req.getRemoteAddr(), null);
			}
			sendChallenge(resp);
			return null;
		}
		// Valid users outside the group get 403 rather than 401, since asking for credentials
		// again would not change the outcome.
		if (!isActiveMember(ccum, id)) {
			if (PicApportProperties.getInstance().getUserLogWebDavAccess()) {
				UserSession.dumpLogon("WEBDAV@ ", "***NOT AUTHORIZED*** " + mountpoint.getServletPath(), id, req.getRemoteAddr(), null);
			}
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return null;
		}
		return id;
	}

	private boolean isActiveMember(CcUser2Manager ccum, String id) {
		try {
			// Access needs both membership in the mount point's role and that role being active;
			// any exception denies access.
			return ccum.isMemberOf(id, mountpoint.getRoleIdForMountPoint())
					&& ccum.getRole(mountpoint.getRoleIdForMountPoint()).isActive();
		} catch (Exception e) {
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(e);
			}
			return false;
		}
	}

	private void sendChallenge(HttpServletResponse resp) throws IOException {
		// The realm shows the role name, and the charset parameter asks clients to send UTF-8
		// credentials, which matches the decoding above.
		resp.setHeader("WWW-Authenticate", "Basic realm=\"" + mountpoint.getRoleNameForMountPoint() + "\", charset=\"UTF-8\"");
		resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
	}

	//-- Methods ---------------------------------------------------------------------------------

	@Override
	protected void doOptions(HttpServletRequest req, HttpServletResponse resp) {
		// Class 2 advertises the locking methods handled below.
		resp.setHeader("DAV", "1,2");
		resp.setHeader("MS-Author-Via", "DAV");
		resp.setHeader("Allow", METHODS_ALLOWED);
		resp.setStatus(HttpServletResponse.SC_OK);
	}

	private void doPropfind(HttpServletRequest req, HttpServletResponse resp, String path) throws Exception {
		// No body means allprop; when the body holds both prop and propname, the one that comes
		// last in document order sets the type.
		int type = FIND_ALL_PROP;
		List<Element> requested = null;
		Document doc = parseBody(req);
		if (doc != null) {
			for (Element e : childElements(doc.getDocumentElement())) {
				if ("prop".equals(e.getLocalName())) {
					type = FIND_BY_PROPERTY;
					requested = childElements(e);
				} else if ("propname".equals(e.getLocalName())) {
					type = FIND_PROPERTY_NAMES;
				}
			}
		}
		// "infinity" (and no header) is answered like depth 1
		int depth = "0".equals(req.getHeader("Depth")) ? 0 : 1;

		// getResource has already turned invalid paths into 400 and paths outside the mount point
		// into 403.
		WebResource resource = getResource(path);
		if (!resource.exists()) {
			throw new WebdavException(HttpServletResponse.SC_NOT_FOUND);
		}

		StringBuilder xml = startMultistatus();
		appendPropfindResponse(xml, req, resource, type, requested);
		// Only direct children are listed, even for depth infinity, so deeper levels need further
		// requests.
		if (depth > 0 && resource.isDirectory()) {
			String[] names = resource.list();
			// File.list guarantees no order, so the sort makes listings come out in name order.
			Arrays.sort(names);
			for (String name : names) {
				try {
					appendPropfindResponse(xml, req, getResource(childPath(path, name)), type, requested);
				} catch (WebdavException e) {
					// an entry that leaves the mount point (link) is not listed
				}
			}
		}
		sendMultistatus(resp, xml);
	}

	private void doProppatch(HttpServletRequest req, HttpServletResponse resp, String path) throws Exception {
		WebResource resource = getResource(path);
		if (!resource.exists()) {
			throw new WebdavException(HttpServletResponse.SC_NOT_FOUND);
		}
		// A lock whose token the If header does not name blocks the change with 423.
		if (isLocked(path, req)) {
			throw new WebdavException(SC_LOCKED);
		}
		Document doc = parseBody(req);
		if (doc == null) {
			throw new WebdavException(HttpServletResponse.SC_BAD_REQUEST);
		}

		// all collects every property named under any action so that each one appears in the
		// response, while only the properties under set are handed to the processor.
		List<WebdavProperty> all = new ArrayList<WebdavProperty>();
		List<WebdavProperty> toSet = new ArrayList<WebdavProperty>();
		for (Element action : childElements(doc.getDocumentElement())) {
			for (Element prop : childElements(action)) {
				// Action children other than prop are ignored.
				if (!"prop".equals(prop.getLocalName())) {
					continue;
				}
				for (Element p : childElements(prop)) {
					WebdavProperty wp = new WebdavProperty(p);
					all.add(wp);
					if ("set".equals(action.getLocalName())) {
						toSet.add(wp);
					}
				}
			}
		}
		new WebdavPropertyProcessor(resource).process(toSet);

		StringBuilder xml = startMultistatus();
		xml.append("<D:response><D:href>").append(escapeXml(getHref(req, resource))).append("</D:href>");
		// Each property gets its own propstat block with the status that its WebdavProperty
		// reports.
		for (WebdavProperty p : all) {
			xml.append("<D:propstat><D:prop>");
			appendEmptyElement(xml, p.getNamespaceURI(), p.getLocalName());
			xml.append("</D:prop>");
			appendStatus(xml, p.getStatusCodeForResponse());
			xml.append("</D:propstat>");
		}
		xml.append("</D:response>");
		sendMultistatus(resp, xml);
	}

	private void doGetOrHead(HttpServletRequest req, HttpServletResponse resp, String path, boolean withContent) throws Exception {
		WebResource resource = getResource(path);
		if (!resource.exists()) {
			throw new WebdavException(HttpServletResponse.SC_NOT_FOUND);
		}
		// Folders have no content to download and get 403.
		if (!resource.isFile()) {
			throw new WebdavException(HttpServletResponse.SC_FORBIDDEN);
		}
		// HEAD sends the same headers as GET, only without the body.
		resp.setContentType(getMimeType(resource));
		resp.setContentLengthLong(resource.getContentLength());
		resp.setDateHeader("Last-Modified", resource.getLastModified());
		resp.setHeader("ETag", resource.getETag());
		if (withContent) {
			// Only the file stream is closed here; the servlet output stream belongs to the
			// container and is just flushed.
			try (InputStream in = resource.getInputStream()) {
				OutputStream out = resp.getOutputStream();
				IOUtils.copy(in, out);
				out.flush();
			}
		}
	}

	private void doPut(HttpServletRequest req, HttpServletResponse resp, String path) throws Exception {
		WebResource resource = getResource(path);
		// A PUT onto an existing folder gets 405.
		if (resource.isDirectory()) {
			throw new WebdavException(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		}
		// The parent folder must already exist, because PUT never creates folders on the way;
		// otherwise the answer is 409.
		if (!resource.getFile().getParentFile().isDirectory()) {
			throw new WebdavException(HttpServletResponse.SC_CONFLICT);
		}
		if (isLocked(path, req)) {
			throw new WebdavException(SC_LOCKED);
		}
		// Read before writing, because it decides between 204 for a replaced file and 201 for a
		// new one.
		boolean existed = resource.exists();
		try (InputStream in = req.getInputStream()) {
			Files.copy(in, resource.getFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		resp.setStatus(existed ? HttpServletResponse.SC_NO_CONTENT : HttpServletResponse.SC_CREATED);
	}

	private void doDelete(HttpServletRequest req, HttpServletResponse resp, String path) throws Exception {
		// The folder of the mount point itself can never be deleted.
		if ("/".equals(path)) {
			throw new WebdavException(HttpServletResponse.SC_FORBIDDEN);
		}
		WebResource resource = getResource(path);
		if (!resource.exists()) {
			throw new WebdavException(HttpServletResponse.SC_NOT_FOUND);
		}
		if (isLocked(path, req)) {
			throw new WebdavException(SC_LOCKED);
		}
		// Folders are removed with all their content; only the lock entry of this exact path is
		// then dropped from the map.
		deleteResource(resource);
		locks.remove(path);
		resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
	}

	private void doMkcol(HttpServletRequest req, HttpServletResponse resp, String path) throws Exception {
		// A MKCOL request with a body is answered with 415.
		if (req.getContentLengthLong() > 0) {
			throw new WebdavException(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
		}
		WebResource resource = getResource(path);
		// Any existing entry under the name, file or folder, gets 405.
		if (resource.exists()) {
			throw new WebdavException(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		}
		if (!resource.getFile().getParentFile().isDirectory()) {
			throw new WebdavException(HttpServletResponse.SC_CONFLICT);
		}
		// The folder is created through the mount point, and a false result becomes 500.
		if (!mountpoint.mkdir(path)) {
			throw new WebdavException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		resp.setStatus(HttpServletResponse.SC_CREATED);
	}

	private void doCopyOrMove(HttpServletRequest req, HttpServletResponse resp, String path, boolean move) throws Exception {
		// null stands for a missing header or a destination outside this mount point; both give
		// 400.
		String destPath = getDestinationPath(req);
		if (destPath == null) {
			throw new WebdavException(HttpServletResponse.SC_BAD_REQUEST);
		}
		WebResource source = getResource(path);
		if (!source.exists()) {
			throw new WebdavException(HttpServletResponse.SC_NOT_FOUND);
		}
		WebResource dest = getResource(destPath);
		// Forbidden cases are writing onto the root, onto the source itself, moving the root, and
		// putting a folder into its own subtree. The appended "/" keeps /a from matching /ab: a
		// destination "/ab/x" gives "/ab/x/", which does not start with "/a/".
		if ("/".equals(destPath) || destPath.equals(path) || (move && "/".equals(path))
				|| (source.isDirectory() && (destPath + "/").startsWith(path + "/"))) {
			throw new WebdavException(HttpServletResponse.SC_FORBIDDEN);
		}
		// A move also needs the source free of locks not named in the If header; both COPY and
		// MOVE need the destination free.
		if ((move && isLocked(path, req)) || isLocked(destPath, req)) {
			throw new WebdavException(SC_LOCKED);
		}
		boolean existed = dest.exists();
		// Overwrite: F refuses an existing target with 412, while a missing header or T replaces
		// it.
		if (existed && "F".equalsIgnoreCase(req.getHeader("Overwrite"))) {
			throw new WebdavException(HttpServletResponse.SC_PRECONDITION_FAILED);
		}
		if (!dest.getFile().getParentFile().isDirectory()) {
			throw new WebdavException(HttpServletResponse.SC_CONFLICT);
		}
		// The old target is removed first, so copying a folder never merges it into an existing
		// folder.
		if (existed) {
			deleteResource(dest);
		}

		File from = source.getFile();
		File to = dest.getFile();
		if (move) {
			if (from.isDirectory()) {
				FileUtils.moveDirectory(from, to);
			} else {
				FileUtils.moveFile(from, to);
			}
			// Only the lock entry of the source path is dropped, and the destination starts
			// without a lock.
			locks.remove(path);
		} else {
			if (from.isDirectory()) {
				FileUtils.copyDirectory(from, to);
			} else {
				FileUtils.copyFile(from, to);
			}
		}
		resp.setStatus(existed ? HttpServletResponse.SC_NO_CONTENT : HttpServletResponse.SC_CREATED);
	}

	private void doLock(HttpServletRequest req, HttpServletResponse resp, String path) throws Exception {
		WebResource resource = getResource(path);
		// The timeout is parsed before the body, since both branches below need it.
		int timeout = getLockTimeout(req.getHeader("Timeout"));
		Document doc = parseBody(req);
		LockInfo lock;
		boolean created = false;

		// An empty body is a refresh: this exact path must hold a live lock whose token appears in
		// the If header, or the answer is 412; only the expiry changes.
		if (doc == null) {
			// refresh of a lock named in the If header
			lock = getActiveLock(path);
			String ifHeader = req.getHeader("If");
			if (lock == null || ifHeader == null || !ifHeader.contains(lock.token)) {
				throw new WebdavException(HttpServletResponse.SC_PRECONDITION_FAILED);
			}
			// Expiry in milliseconds from now, e.g. the default 3600 s gives now + 3600000.
			lock.expires = System.currentTimeMillis() + timeout * 1000L;
		} else {
			// A new lock is refused with 423 when an applicable lock blocks, and also when this
			// path already holds a live lock, even if the If header names its token.
			if (isLocked(path, req) || getActiveLock(path) != null) {
				throw new WebdavException(SC_LOCKED);
			}
			lock = new LockInfo();
			lock.token = "opaquelocktoken:" + UUID.randomUUID();
			// A missing Depth header counts as infinity; only "0" limits the lock to the path
			// itself.
			lock.depthInfinity = !"0".equals(req.getHeader("Depth"));
			lock.expires = System.currentTimeMillis() + timeout * 1000L;
			for (Element e : childElements(doc.getDocumentElement())) {
				if ("lockscope".equals(e.getLocalName())) {
					// The last child of lockscope decides; anything other than shared means
					// exclusive, and no lockscope at all keeps the default exclusive.
					for (Element scope : childElements(e)) {
						lock.exclusive = !"shared".equals(scope.getLocalName());
					}
				} else if ("owner".equals(e.getLocalName())) {
					// Only the text content of owner is kept, so markup inside it, such as an href
					// element, is reduced to its text.
					lock.owner = e.getTextContent().trim();
				}
			}
			if (!resource.exists()) {
				// locking an unmapped URL creates an empty resource
				if (!resource.getFile().getParentFile().isDirectory()) {
					throw new WebdavException(HttpServletResponse.SC_CONFLICT);
				}
				// created makes the reply 201 instead of 200.
				Files.createFile(resource.getFile().toPath());
				created = true;
			}
			// The map holds one lock per path, so the check above refuses a second shared lock on
			// the same path.
			locks.put(path, lock);
		}

		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<D:prop xmlns:D=\"DAV:\"><D:lockdiscovery>");
		appendActiveLock(xml, lock, getHref(req, resource));
		xml.append("</D:lockdiscovery></D:prop>");

		// The Lock-Token header is sent on a refresh as well as on a new lock.
		resp.setHeader("Lock-Token", "<" + lock.token + ">");
		resp.setStatus(created ? HttpServletResponse.SC_CREATED : HttpServletResponse.SC_OK);
		sendXml(resp, xml);
	}

	private void doUnlock(HttpServletRequest req, HttpServletResponse resp, String path) throws Exception {
		// The header carries the token as <token>, and the brackets are removed before comparing.
		String token = req.getHeader("Lock-Token");
		if (token != null) {
			token = token.trim();
			if (token.startsWith("<") && token.endsWith(">")) {
				token = token.substring(1, token.length() - 1);
			}
		}
		LockInfo lock = getActiveLock(path);
		// A missing token, no live lock on this exact path, or a different token all give 409.
		if (lock == null || !lock.token.equals(token)) {
			throw new WebdavException(HttpServletResponse.SC_CONFLICT);
		}
		locks.remove(path);
		resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
	}

	//-- Helpers ---------------------------------------------------------------------------------

	/** Path below the mount point, starting with "/", without a trailing "/". */
	private String getRelativePath(HttpServletRequest req) {
		// No path info means the root. Trailing slashes are trimmed, e.g. "/a/b//" gives "/a/b",
		// but "/" stays, so lock keys and lookups see one form per folder.
		String path = req.getPathInfo();
		if (path == null || path.length() == 0) {
			return "/";
		}
		while (path.length() > 1 && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	private static String childPath(String parent, String name) {
		// Avoids a double slash under the root: ("/", "x") gives "/x", and ("/a", "x") gives
		// "/a/x".
		return "/".equals(parent) ? "/" + name : parent + "/" + name;
	}

	private WebResource getResource(String path) throws WebdavException {
		try {
			// An IllegalArgumentException from the mount point is answered with 400.
			return mountpoint.getResource(path);
		} catch (IllegalArgumentException e) {
			throw new WebdavException(HttpServletResponse.SC_BAD_REQUEST);
		} catch (IOException e) {
			// the path leaves the folder of the mount point
			throw new WebdavException(HttpServletResponse.SC_FORBIDDEN);
		}
	}

	/**
	 * The Destination header of COPY/MOVE as a path below this mount point, or null when it
	 * points elsewhere.
	 */
	private String getDestinationPath(HttpServletRequest req) {
		String dest = req.getHeader("Destination");
		if (dest == null) {
			return null;
		}
		int schemeEnd = dest.indexOf("://");
		if (schemeEnd > 0) {
			int slash = dest.indexOf('/', schemeEnd + 3);
			dest = slash < 0 ? "/" : dest.substring(slash);
		}
		// Decoded only after the host is cut off and before the comparison with the servlet base.
		dest = URLDecoder.URLDecode(dest, StandardCharsets.UTF_8);
		// The base is this request's own context and servlet path. Comparing against base + "/"
		// keeps "/dav/1" from matching "/dav/10/x", so destinations on another mount point are
		// rejected.
		String base = req.getContextPath() + req.getServletPath();
		if (!dest.equals(base) && !dest.startsWith(base + "/")) {
			return null;
		}
		dest = dest.substring(base.length());
		while (dest.length() > 1 && dest.endsWith("/")) {
			dest = dest.substring(0, dest.length() - 1);
		}
		// The base alone maps to the root "/".
		return dest.length() == 0 ? "/" : dest;
	}

	/**
	 * A failing single delete surfaces as an IOException, which service answers with 500.
	 */
	private void deleteResource(WebResource resource) throws IOException {
		if (resource.isDirectory()) {
			FileUtils.deleteDirectory(resource.getFile());
		} else if (!resource.delete()) {
			throw new IOException("Cannot delete " + resource);
		}
	}

	private String getMimeType(WebResource resource) {
		// The type comes from the servlet context's mapping of the file name, with octet-stream
		// when the name is unknown.
		String mimeType = getServletContext().getMimeType(resource.getName());
		return mimeType != null ? mimeType : "application/octet-stream";
	}

	/**
	 * Only the first comma-separated value counts. "Second-600" gives 600, "Infinite" gives the
	 * one-week cap, and anything else the one-hour default. The clamp to 1..604800 turns
	 * "Second-0" or "Second--5" into 1 and "Second-9999999" into 604800.
	 */
	private static int getLockTimeout(String header) {
		int timeout = DEFAULT_LOCK_TIMEOUT_SECONDS;
		if (header != null) {
			String first = header.split(",")[0].trim();
			if (first.regionMatches(true, 0, "Second-", 0, 7)) {
				try {
					timeout = Integer.parseInt(first.substring(7));
				} catch (NumberFormatException e) {
					timeout = DEFAULT_LOCK_TIMEOUT_SECONDS;
				}
			} else if ("Infinite".equalsIgnoreCase(first)) {
				timeout = MAX_LOCK_TIMEOUT_SECONDS;
			}
		}
		return Math.max(1, Math.min(timeout, MAX_LOCK_TIMEOUT_SECONDS));
	}

	/**
	 * Expired locks are dropped lazily on lookup. remove(path, lock) drops the entry only while it
	 * is still this same lock, so a lock that another request stored in the meantime stays.
	 */
	private LockInfo getActiveLock(String path) {
		LockInfo lock = locks.get(path);
		if (lock != null && lock.expires < System.currentTimeMillis()) {
			locks.remove(path, lock);
			return null;
		}
		return lock;
	}

	/**
	 * True when the path, or a folder above it with a depth infinity lock, is locked with a token
	 * that the If header of the request does not name.
	 */
	private boolean isLocked(String path, HttpServletRequest req) {
		// Walks from the path up to the root, e.g. for "/a/b" it checks "/a/b", "/a", then "/".
		// The path's own lock counts at any depth, and the locks of folders above count only with
		// depth infinity. A lock is passed when its token occurs anywhere in the If header.
		String ifHeader = req.getHeader("If");
		String p = path;
		boolean self = true;
		while (true) {
			LockInfo lock = getActiveLock(p);
			if (lock != null && (self || lock.depthInfinity) && (ifHeader == null || !ifHeader.contains(lock.token))) {
				return true;
			}
			if ("/".equals(p)) {
				return false;
			}
			int idx = p.lastIndexOf('/');
			// idx <= 0 once only the leading slash is left, so "/a" steps to "/".
			p = idx <= 0 ? "/" : p.substring(0, idx);
			self = false;
		}
	}

	/**
	 * The whole body is read into memory, and an empty body returns null, which callers treat as
	 * no XML.
	 */
	private static Document parseBody(HttpServletRequest req) throws IOException, WebdavException {
		byte[] body;
		try (InputStream in = req.getInputStream()) {
			body = IOUtils.toByteArray(in);
		}
		if (body.length == 0) {
			return null;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Refusing any DOCTYPE and not expanding entity references keeps external entities and
			// entity chains out of the parse.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		} catch (Exception e) {
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(e);
			}
			throw new WebdavException(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	private static List<Element> childElements(Node node) {
		List<Element> list = new ArrayList<Element>();
		// Only element children are kept; text and comments between elements are skipped.
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				list.add((Element) child);
			}
		}
		return list;
	}

	/** The URL path of a resource; folders end with "/". */
	private String getHref(HttpServletRequest req, WebResource resource) {
		// Folders get a trailing slash so that clients resolve child names relative to them.
		String path = resource.getWebappPath();
		if (resource.isDirectory() && !path.endsWith("/")) {
			path += "/";
		}
		return encodePath(req.getContextPath() + req.getServletPath() + path);
	}

	/**
	 * Percent-encodes the UTF-8 bytes, keeping letters, digits, "/", "-_.~", the sub-delimiters,
	 * ":" and "@". A space becomes %20 and "ä", bytes C3 A4, becomes %C3%A4; because of b & 0xff,
	 * every non-ASCII byte is above 127 and is always encoded.
	 */
	private static String encodePath(String path) {
		StringBuilder sb = new StringBuilder();
		for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "/-_.~!$&'()*+,;=:@".indexOf(c) >= 0) {
				sb.append(c);
			} else {
				// b >> 4 sign-extends a negative byte, and & 0xf keeps only the high nibble, so
				// (byte) 0xC3 gives C and then 3.
				sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
						.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
			}
		}
		return sb.toString();
	}

	private static String escapeXml(String s) {
		return StringEscapeUtils.escapeXml10(s);
	}

	private static StringBuilder startMultistatus() {
		// Binds the prefix D to DAV:, which every element below uses; sendMultistatus closes the
		// root element.
		return new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\">");
	}

	private static void sendMultistatus(HttpServletResponse resp, StringBuilder xml) throws IOException {
		xml.append("</D:multistatus>");
		resp.setStatus(SC_MULTI_STATUS);
		sendXml(resp, xml);
	}

	private static void sendXml(HttpServletResponse resp, StringBuilder xml) throws IOException {
		// The content type with its charset must be set before getWriter, or the writer would not
		// encode UTF-8.
		resp.setContentType("application/xml; charset=utf-8");
		Writer w = resp.getWriter();
		w.write(xml.toString());
		w.flush();
	}

	private static void appendStatus(StringBuilder xml, int status) {
		String text;
		// Only 200, 403 and 404 get a reason text; other codes are written with an empty one.
		switch (status) {
			case 200:
				text = "OK";
				break;
			case 403:
				text = "Forbidden";
				break;
			case 404:
				text = "Not Found";
				break;
			default:
				text = "";
		}
		xml.append("<D:status>HTTP/1.1 ").append(status).append(' ').append(text).append("</D:status>");
	}

	private static void appendEmptyElement(StringBuilder xml, String namespace, String localName) {
		// DAV: names use the D prefix, while other names declare their own namespace under the
		// prefix R, with an empty URI when none was given.
		if ("DAV:".equals(namespace)) {
			xml.append("<D:").append(localName).append("/>");
		} else {
			xml.append("<R:").append(localName).append(" xmlns:R=\"").append(escapeXml(namespace != null ? namespace : "")).append("\"/>");
		}
	}

	/**
	 * propname lists the live properties present on the resource, and allprop gives their values.
	 * A prop list is split into a 200 block and a 404 block, and an empty block is left out. Only
	 * DAV: names are looked up, so any other namespace is reported as 404.
	 */
	private void appendPropfindResponse(StringBuilder xml, HttpServletRequest req, WebResource resource, int type, List<Element> requested) {
		String href = getHref(req, resource);
		xml.append("<D:response><D:href>").append(escapeXml(href)).append("</D:href>");
		if (type == FIND_PROPERTY_NAMES) {
			xml.append("<D:propstat><D:prop>");
			for (String name : LIVE_PROPERTIES) {
				if (getPropertyValue(name, resource, href) != null) {
					xml.append("<D:").append(name).append("/>");
				}
			}
			xml.append("</D:prop>");
			appendStatus(xml, 200);
			xml.append("</D:propstat>");
		} else if (type == FIND_ALL_PROP) {
			xml.append("<D:propstat><D:prop>");
			for (String name : LIVE_PROPERTIES) {
				String value = getPropertyValue(name, resource, href);
				if (value != null) {
					xml.append(value);
				}
			}
			xml.append("</D:prop>");
			appendStatus(xml, 200);
			xml.append("</D:propstat>");
		} else {
			StringBuilder found = new StringBuilder();
			StringBuilder notFound = new StringBuilder();
			for (Element e : requested) {
				String value = "DAV:".equals(e.getNamespaceURI()) ? getPropertyValue(e.getLocalName(), resource, href) : null;
				if (value != null) {
					found.append(value);
				} else {
					appendEmptyElement(notFound, e.getNamespaceURI(), e.getLocalName());
				}
			}
			if (found.length() > 0) {
				xml.append("<D:propstat><D:prop>").append(found).append("</D:prop>");
				appendStatus(xml, 200);
				xml.append("</D:propstat>");
			}
			if (notFound.length() > 0) {
				xml.append("<D:propstat><D:prop>").append(notFound).append("</D:prop>");
				appendStatus(xml, 404);
				xml.append("</D:propstat>");
			}
		}
		xml.append("</D:response>");
	}

	/** The property element with its value, or null when the resource has no such property. */
	private String getPropertyValue(String name, WebResource resource, String href) {
		// getcontentlength and getcontenttype exist only for non-folders, and a name outside the
		// list gives null.
		boolean isFile = !resource.isDirectory();
		if ("creationdate".equals(name)) {
			return "<D:creationdate>" + CREATION_DATE_FORMAT.format(new Date(resource.getCreation())) + "</D:creationdate>";
		} else if ("displayname".equals(name)) {
			return "<D:displayname>" + escapeXml(resource.getName()) + "</D:displayname>";
		} else if ("getcontentlength".equals(name)) {
			return isFile ? "<D:getcontentlength>" + resource.getContentLength() + "</D:getcontentlength>" : null;
		} else if ("getcontenttype".equals(name)) {
			return isFile ? "<D:getcontenttype>" + escapeXml(getMimeType(resource)) + "</D:getcontenttype>" : null;
		} else if ("getetag".equals(name)) {
			return "<D:getetag>" + escapeXml(resource.getETag()) + "</D:getetag>";
		} else if ("getlastmodified".equals(name)) {
			return "<D:getlastmodified>" + HTTP_DATE_FORMAT.format(new Date(resource.getLastModified())) + "</D:getlastmodified>";
		} else if ("resourcetype".equals(name)) {
			return isFile ? "<D:resourcetype/>" : "<D:resourcetype><D:collection/></D:resourcetype>";
		} else if ("supportedlock".equals(name)) {
			return "<D:supportedlock>"
					+ "<D:lockentry><D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype></D:lockentry>"
					+ "<D:lockentry><D:lockscope><D:shared/></D:lockscope><D:locktype><D:write/></D:locktype></D:lockentry>"
					+ "</D:supportedlock>";
		} else if ("lockdiscovery".equals(name)) {
			LockInfo lock = getActiveLock(resource.getWebappPath());
			// Without a live lock the property is still present, only empty.
			if (lock == null) {
				return "<D:lockdiscovery/>";
			}
			StringBuilder sb = new StringBuilder("<D:lockdiscovery>");
			appendActiveLock(sb, lock, href);
			return sb.append("</D:lockdiscovery>").toString();
		}
		return null;
	}

	private static void appendActiveLock(StringBuilder xml, LockInfo lock, String href) {
		// The remaining time is rounded down and never negative, e.g. 90.5 s left gives Second-90.
		long seconds = Math.max(0, (lock.expires - System.currentTimeMillis()) / 1000L);
		xml.append("<D:activelock><D:locktype><D:write/></D:locktype><D:lockscope>")
				.append(lock.exclusive ? "<D:exclusive/>" : "<D:shared/>")
				.append("</D:lockscope><D:depth>").append(lock.depthInfinity ? "infinity" : "0").append("</D:depth>");
		if (lock.owner != null && lock.owner.length() > 0) {
			xml.append("<D:owner>").append(escapeXml(lock.owner)).append("</D:owner>");
		}
		xml.append("<D:timeout>Second-").append(seconds).append("</D:timeout>")
				.append("<D:locktoken><D:href>").append(lock.token).append("</D:href></D:locktoken>")
				.append("<D:lockroot><D:href>").append(escapeXml(href)).append("</D:href></D:lockroot>")
				.append("</D:activelock>");
	}

	/**
	 * Lock state shared between requests through the map. expires is volatile because a refresh
	 * changes it while other threads read it; the other fields are written before the lock is put
	 * into the map.
	 */
	private static final class LockInfo {
		String token;
		String owner;
		boolean exclusive = true;
		boolean depthInfinity;
		volatile long expires;
	}

	/**
	 * Carries an HTTP status out of any depth of request handling, and service sends it with
	 * sendError.
	 */
	private static final class WebdavException extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;

		WebdavException(int status) {
			super("HTTP " + status);
			this.status = status;
		}
	}
}
