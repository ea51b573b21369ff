/*
 * Serves a JSON web API under one servlet path, where the path segment after the servlet mapping
 * names the function to run. doGet checks that name against the configured allow-list, then uses
 * reflection to find a public method called "pawa_" plus the name, taking request and response,
 * and invokes it. When a method returns a JSONObject, doGet writes it as UTF-8 JSON with no-cache
 * headers; image and file methods write the response themselves and return null. A
 * PicApportWebApiException thrown by a method becomes an HTTP error with its own status, and any
 * other failure becomes a 500. Most functions work on the caller's web API session from the
 * session manager, while shared-gallery access authenticates a share access token passed as "sid".
 */
package de.elbevia.picapport.server.servlet;

import de.elbevia.ccuser2.authorization.permission.CcUser2PermissionChecker;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;
import de.elbevia.ccuser2.persistence.CcUser2UserDAO;
import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.PicApport;
import de.elbevia.picapport.PicApportFotoList;
import de.elbevia.picapport.PicApportFotoListCache;
import de.elbevia.picapport.PicApportPhotoSyncManager;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.Photo;
import de.elbevia.picapport.db.PicApportDBService;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;
import de.elbevia.picapport.plugins.PluginManager;
import de.elbevia.picapport.plugins.otherformats.OtherFormatsDescriptor;
import de.elbevia.picapport.server.IPicApportViewSession;
import de.elbevia.picapport.server.PicApportSession;
import de.elbevia.picapport.server.PicApportWebApiException;
import de.elbevia.picapport.server.PicApportWebApiSession;
import de.elbevia.picapport.server.PicApportWebApiSessionManager;
import de.elbevia.picapport.userservices.NotAuthorisedException;
import de.elbevia.picapport.userservices.Permission;
import de.elbevia.picapport.userservices.UserManager;
import de.elbevia.picapport.userservices.UserSession;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brarara.util.GenLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class PicApportWebApiServlet extends PicApportResourceServlet {

    private static final transient ResourceBundle res =
            ResourceBundle.getBundle("de.elbevia.picapport.Res");

    /**
     * The wildcard part of this mapping becomes getPathInfo in doGet, so a request to
     * /picapportapi/1.0/runQuery yields path info "/runQuery" and function "runQuery".
     */
    public static final String SERVLET_PATH = "/picapportapi/1.0/*";

    /**
     * Prepended to every error message that doGet sends back with sendError.
     */
    private static final String ERROR_MSG_PREFIX = "PicApport WebApi: ";

    // date format required for json
    private static SimpleDateFormat jsonDateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * A single upload handler shared by all requests this servlet serves; pawa_upload hands the
     * request and the session's user to it.
     */
    private PicApportUploadServlet uploadServlet = new PicApportUploadServlet();

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // POST is handled exactly like GET, so every API function accepts either method.
        this.doGet(request, response);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String pathInfo = request.getPathInfo();
        final String funcName;

        // A missing path or a lone "/" names no function, and this case surfaces as a
        // ServletException rather than an HTTP error sent by the servlet.
        if (null == pathInfo || pathInfo.length() < 2) {
            throw new ServletException("api Function not set.");
        }

        // Strips only the leading slash; any further slashes stay in the function name.
        funcName = pathInfo.substring(1);

        // At trace level 4 the request parameters are logged, with any "pw" parameter masked.
        if (GenLog.isTracelevel(4)) {
            this.dumpWebApiParameter(funcName, request);
        }

        // The allow-list check comes before reflection, so only configured names can reach a pawa_
        // method; a refused name gets 403 and nothing is invoked.
        if (!PicApportProperties.getInstance().isWebApiFuncAllowed(funcName)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN,
                ERROR_MSG_PREFIX + "Invalid function " + funcName);

            return;
        }

        // For example, function "getThumbnail" maps to method "pawa_getThumbnail".
        final String classPathAndMethod = "pawa_" + funcName;
        Object result = null;

        try {
            // getMethod finds only public methods, so the private helpers below can never be
            // called this way; an unknown name throws NoSuchMethodException and ends as a 500
            // below.
            Method method = this.getClass().getMethod(classPathAndMethod, new Class[] { HttpServletRequest.class, HttpServletResponse.class });
            // The return value is the JSON to send, or null when the method has already written
            // the response itself.
            result = method.invoke(this, new Object[] { request, response });

        } catch (Exception e) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);

            } else {
                GenLog.dumpExceptionError("PicApportWebApiServlet.doGet", e);
            }

            // Exceptions thrown inside the invoked method arrive wrapped in
            // InvocationTargetException; unwrapping them gives the method's own exception, while
            // reflection failures keep cause null.
            Throwable cause = null;

            if (e instanceof InvocationTargetException) {
                cause = ((InvocationTargetException) e).getCause();
            }

            // The status comes from the exception, for example 403 for a bad apikey or 404 for a
            // photo that cannot be resolved.
            if ((null != cause) && cause instanceof PicApportWebApiException) {
                response.sendError(((PicApportWebApiException) cause).status,
                    ERROR_MSG_PREFIX + "Method " + classPathAndMethod + " Reason: " +
                    cause.getLocalizedMessage());

            } else {
                // The message comes from the unwrapped cause when there is one, otherwise from the
                // reflection exception itself.
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    ERROR_MSG_PREFIX + "Unexpected Error in method " + classPathAndMethod + ": " +
                    ((null != cause) ? cause.getLocalizedMessage() : e.getLocalizedMessage()));
            }

            // Returning here stops the JSON writing step below from running after an error has
            // been sent.
            return;
        }

        try {
            if (GenLog.isTracelevel(4)) {
                this.dumpWebApiResult(result);
            }

            // A null result means the method streamed its own output, such as an image, so no JSON
            // headers are set and nothing more is written.
            if (null != result) {
                response.setHeader("Content-Type", "application/json; charset=utf-8");
                response.setHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
                response.setHeader("Pragma", "no-cache");
                response.setCharacterEncoding("UTF-8");

                // Any result that is not a JSONObject is cast to JSONArray; a result of another
                // type fails that cast and ends in the ServletException below.
                if (result instanceof JSONObject) {
                    ((JSONObject) result).write(response.getWriter());

                } else {
                    ((JSONArray) result).write(response.getWriter());
                }

                // Flushing commits headers and body before the writer is closed.
                response.flushBuffer();
                response.getWriter().close();
            }

        } catch (Exception e) {
            // Failures at this stage do not become an API error response; they reach the container
            // wrapped in a ServletException.
            throw new ServletException("Unexpected error", e);
        }
    }

    /** Utility method to display the parameters in PicApport WebApi.
     */
    @SuppressWarnings("unchecked")
    private void dumpWebApiParameter(String funcName, HttpServletRequest request) {
        // Logs the function name, then one line per value, so a parameter that occurs twice
        // produces two lines.
        GenLog.dumpDebugMessage("WebApi Request");
        GenLog.dumpMessage("       " + funcName);

        // getParameterNames returns a raw Enumeration, hence the unchecked cast of each element to
        // String.
        Enumeration en = request.getParameterNames();

        while (en.hasMoreElements()) {
            String paramName = (String) en.nextElement();
            String[] paramValues = request.getParameterValues(paramName);

            for (int i = 0; i < paramValues.length; i++) {
                // Matches "pw" in any letter case, so "PW=secret" is logged as "PW=**********".
                GenLog.dumpMessage("       " + paramName + "=" +
                    ("pw".equals(paramName.toLowerCase()) ? "**********" : paramValues[i]));
            }
        }
    }

    /** Utility method to display the result of a method in PicApport WebApi.
     */
    private void dumpWebApiResult(Object obj) {
        // Only JSONObject results are printed, with an indent of 2; for a JSONArray only the class
        // name is logged.
        if (null == obj) {
            GenLog.dumpMessage("       WebApi Result=null");

        } else {
            GenLog.dumpMessage("       WebApi Result class=" + obj.getClass().getName());

            if (obj instanceof JSONObject) {
                GenLog.dumpMessage(((JSONObject) obj).toString(2));
            }
        }
    }

    /**
     * Opens a new API session and returns its "apisid", which later calls use to resolve the same
     * session through getWebApiSession. If a default uid is configured, that user is logged on at
     * once; otherwise "authorised" is false until authorizeWebApiSession succeeds. The result also
     * carries either the session's password encryption data or algorithm "none".
     */
    public JSONObject pawa_createWebApiSession(HttpServletRequest request,
            HttpServletResponse response)
            throws PicApportWebApiException, Exception {

        JSONObject result = new JSONObject();

        PicApportProperties picapportProperties = PicApportProperties.getInstance();

        // check apikey
        String apikey = request.getParameter("apikey");

        // A key that fails the configured check gives 403, and the rejected key is echoed in the
        // message.
        if (!picapportProperties.isApiKeyValid(apikey)) {
            throw new PicApportWebApiException(HttpServletResponse.SC_FORBIDDEN,
                "invalid apikey: " + apikey);
        }

        PicApportWebApiSessionManager wasm = PicApportWebApiSessionManager.getInstance();
        // The session is created before any logon, because the logon below runs on that session's
        // user session.
        PicApportWebApiSession was = wasm.createWebApiSession(request, response);

        // log on the configured default user, if any
        boolean authorised = false;

        // Without a configured default uid the logon step is skipped and "authorised" stays false.
        String uid = picapportProperties.getApiDefaultUid();

        if (null != uid) {
            UserSession usrSess = was.getPicApportSession().getUserSession();
            authorised = usrSess.doLogon(uid, uid); // password==uid
        }

        result.put("apisid", was.getAPIsid());
        result.put("authorised", authorised);

        // The encryption handler adds its own fields to the result; clients use them to encrypt
        // "pw" for authorizeWebApiSession, which decrypts it with decryptPW when this same
        // property is on.
        if (PicApportProperties.getInstance().isWebApiPasswordEncryptionEnabled()) {
            was.createEncryptionHandlerForSession(result);

        } else {
            result.put("algorithm", "none");
        }

        return result;
    }

    /**
     * Closes the caller's API session and returns the id reported by the manager for the session
     * it closed.
     */
    public JSONObject pawa_closeWebApiSession(HttpServletRequest request,
            HttpServletResponse response)
            throws PicApportWebApiException {

        JSONObject result = new JSONObject();

        PicApportWebApiSessionManager wasm = PicApportWebApiSessionManager.getInstance();

        // close my session
        String closedApiSid = wasm.closeWebApiSession(request, response);

        result.put("apisid", closedApiSid);

        return result;
    }

    /**
     * Reports whether the session's user holds the permission named by "permid"; the result echoes
     * the id back alongside the boolean.
     */
    public JSONObject pawa_checkUserPermission(HttpServletRequest request,
            HttpServletResponse response)
            throws PicApportWebApiException {

        JSONObject result = new JSONObject();
        String permid = request.getParameter("permid");

        // A missing permid is answered with 403, not a bad-request status.
        if (null == permid) {
            throw new PicApportWebApiException(HttpServletResponse.SC_FORBIDDEN,
                "permid not defined.");
        }

        PicApportWebApiSessionManager wasm = PicApportWebApiSessionManager.getInstance();
        PicApportWebApiSession was = wasm.getWebApiSession(request, response);
        UserSession usrSess = was.getPicApportSession().getUserSession();

        boolean hasPermission = usrSess.hasPermission(permid);

        result.put("permid", permid);
        result.put("hasPermission", hasPermission);

        return result;
    }

    /**
     * Logs the session's user on with "uid" and "pw" and reports the outcome as "authorised". A
     * failed logon does not throw; it returns false with an ordinary JSON response. With
     * withatu=true and a successful logon, the user's "TOKEN_USER" access token is added as "atu".
     */
    public JSONObject pawa_authorizeWebApiSession(HttpServletRequest request,
            HttpServletResponse response)
            throws PicApportWebApiException {

        JSONObject result = new JSONObject();

        PicApportProperties picapportProperties = PicApportProperties.getInstance();

        PicApportWebApiSessionManager wasm = PicApportWebApiSessionManager.getInstance();
        PicApportWebApiSession was = wasm.getWebApiSession(request, response);

        String uid = request.getParameter("uid");
        String pw = request.getParameter("pw");
        // The withatu parameter is optional and defaults to false.
        boolean createAtu = this.getOptionalBooleanFromParameter(request, "withatu", false);

        // When encryption is enabled, "pw" must be encrypted with this session's handler; any
        // decryption failure gives 403 before a logon is tried.
        if (picapportProperties.isWebApiPasswordEncryptionEnabled()) {
            try {
                pw = was.decryptPW(pw);

            } catch (Exception e) {
                GenLog.dumpException(e);

                throw new PicApportWebApiException(HttpServletResponse.SC_FORBIDDEN,
                    "can't decrypt password");
            }
        }

        UserSession usrSess = was.getPicApportSession().getUserSession();
        // The logon runs on the user session held by this API session, so the result applies to
        // all later calls made with the same apisid.
        boolean authorized = usrSess.doLogon(uid, pw);

        // remove all views after logon
        was.getPicApportSession().removeAllViewSessions();

        // The view sessions are cleared before the result is built, whether or not the logon
        // succeeded.
        result.put("apisid", was.getAPIsid());
        result.put("uid", uid);
        result.put("authorised", authorized);

        // the access token is only handed out after a successful logon
        if (createAtu && authorized) {
            CcUser2UserDAO dao;

            try {
                // The user is looked up again by uid so its stored access token can be read.
                dao = UserManager.getInstance().getCcum().getUser(uid);

                String accessToken = dao.getAccessToken("TOKEN_USER");

                // A user with no TOKEN_USER token gets no "atu" key, and this is not treated as an
                // error.
                if (null != accessToken) {
                    result.put("atu", accessToken);
                }

            } catch (Exception e) {
                // Any failure while reading the token gives 403, even though the logon itself
                // already succeeded.
                GenLog.dumpException(e);

                throw new PicApportWebApiException(HttpServletResponse.SC_FORBIDDEN,
                    "problem atu access");
            }
        }

        return result;
    }

    /**
     * Creates a view session in the caller's session from the "query" text and returns its "vid"
     * and photo "count"; clients pass that vid with an "index" to getPhoto, getThumbnail and the
     * other photo functions.
     */
    public JSONObject pawa_runQuery(HttpServletRequest request, HttpServletResponse response)
            throws PicApportWebApiException {

        JSONObject result = new JSONObject();

        PicApportWebApiSessionManager wasm = PicApportWebApiSessionManager.getInstance();
        PicApportWebApiSession was = wasm.getWebApiSession(request, response);

        String query = request.getParameter("query");

        IPicApportViewSession vs = was.getPicApportSession().createViewSessionQuery(query, null);

        result.put("apisid", was.getAPIsid());
        result.put("vid", vs.getVid());
        result.put("count", vs.getNumPhotos());

        return result;
    }

    /**
     * Passes the upload to the shared upload handler along with the session's user and the result
     * object.
     */
    public JSONObject pawa_upload(HttpServletRequest request, HttpServletResponse response)
            throws PicApportWebApiException {

        JSONObject result = new JSONObject();

        PicApportWebApiSessionManager wasm = PicApportWebApiSessionManager.getInstance();
        PicApportWebApiSession was = wasm.getWebApiSession(request, response);
        PicApportSession pas = was.getPicApportSession();

        // apisid is put in first so the fields the upload handler adds end up in the same result
        // object.
        result.put("apisid", was.getAPIsid());

        try {
            this.uploadServlet.process(request, response, pas.getUserSession(), result);

        } catch (Exception e) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);

            } else {
                GenLog.dumpExceptionError("PicApportWebApiServlet.pawa_upload", e);
            }

            // Any upload failure is logged and reported as 500 with the exception's message.
            throw new PicApportWebApiException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                e.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Fills json with the public fields of one shared gallery, taken from its share user and the
     * gallery's photo list.
     */
    private void writeGallery(JSONObject json, CcUser2UserDAO dao, PicApportFotoList gallery) {
        // The stored marked index is clamped to the range from -1 to size-1; with 5 photos a
        // stored 9 becomes 4, a stored -7 becomes -1, and an empty gallery always gives -1.
        int markedIdx = Math.max(-1, Math.min(gallery.size() - 1,
                    dao.getOptionalIntAttribute("firstMarkedIndex", -1)));

        // "sid" is the share access token; an activeUntil of 0 is reported as "never", while other
        // values are formatted by toApiTimeStamp.
        json.put("sid", dao.getAccessToken("TOKEN_SHARE"))
            .put("uid", dao.getId())
            .put("name", dao.getName())
            .put("description", dao.getDescription())
            .put("count", gallery.size())
            .put("indexmarked", markedIdx)
            .put("created", this.toApiTimeStamp(dao.getCreated()))
            .put("expires",
                (0L == dao.getActiveUntil()) ? "never" : this.toApiTimeStamp(dao.getActiveUntil()));
    }

    /**
     * Lists every shared gallery with its fields, including its share token. The caller's session
     * must hold PAP_ADMIN_SHARES, otherwise the result is 403.
     */
    @SuppressWarnings("unchecked")
    public JSONObject pawa_getSharedGallerys(HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        JSONObject result = new JSONObject();
        JSONArray jsonGallerys = new JSONArray();

        // the list holds the access token of every gallery, so only a manager of shares gets it
        try {
            // checkPermission signals a missing permission with NotAuthorisedException, which is
            // turned into an API 403 here.
            PicApportWebApiSessionManager.getInstance().getWebApiSession(request, response)
                    .getPicApportSession().getUserSession().checkPermission(Permission.PAP_ADMIN_SHARES);

        } catch (NotAuthorisedException e) {
            throw new PicApportWebApiException(HttpServletResponse.SC_FORBIDDEN,
                "Permission required: " + Permission.PAP_ADMIN_SHARES.getId());
        }

        PicApportFotoListCache cache = PicApportFotoListCache.getInstance();

        // The users returned for "$shared" are the share users, and each one's id selects its
        // gallery in the cache.
        List<CcUser2UserDAO> userList = UserManager.getInstance().getCcum().getAllUsersAsList("$shared");

        int count = 0;

        // A gallery whose lookup or writing fails is logged and skipped, so "count" always equals
        // the length of the array and can be smaller than the user list.
        for (CcUser2UserDAO dao : userList) {
            try {
                JSONObject json = new JSONObject();
                PicApportFotoList gallery = cache.getGalleryForSharedUserID(dao.getId());
                this.writeGallery(json, dao, gallery);

                jsonGallerys.put(json);
                count++;

            } catch (Exception e) {
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(e);

                } else {
                    GenLog.dumpExceptionError("PicApportWebApiServlet.pawa_getSharedGallerys", e);
                }
            }
        }

        result.put("count", count);
        result.put("gallerys", jsonGallerys);

        return result;
    }

    /**
     * Returns one shared gallery, chosen by its share token "sid" instead of an API session. With
     * withmeta=true, and only when the share user holds PAP_ACCESS_METADATA, it also adds every
     * photo's metadata; without that permission the "photos" key is silently left out.
     */
    public JSONObject pawa_getGallery(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        JSONObject result = new JSONObject();
        String sid = request.getParameter("sid");
        boolean withmeta = this.getOptionalBooleanFromParameter(request, "withmeta", false);

        try {
            if (null != sid) {
                CcUser2PermissionChecker permissionChecker = UserManager.getInstance().getCcum()
                        .authenticateUserWithAccessToken(sid, "TOKEN_SHARE");

                CcUser2UserDAO dao = permissionChecker.getUser();

                PicApportFotoList gallery = PicApportFotoListCache.getInstance()
                        .getGalleryForSharedUserID(dao.getId());

                this.writeGallery(result, dao, gallery);

                if (withmeta) {
                    if (permissionChecker.hasPermission(Permission.PAP_ACCESS_METADATA.getId())) {

                        // Null entries become empty objects, so array positions keep matching the
                        // gallery indexes.
                        List<Photo> photos = (List<Photo>) gallery.loadPhotos();

                        JSONArray jsonPhotos = new JSONArray();

                        for (Photo p : photos) {
                            if (null != p) {
                                jsonPhotos.put(p.toJSON(new JSONObject()));

                            } else {
                                jsonPhotos.put(new JSONObject());
                            }
                        }

                        result.put("photos", jsonPhotos);
                    }
                }

                // Only a resolved gallery returns here; a null sid falls through to the 404 below.
                return result;
            }

        } catch (CcUser2Exception e) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);

            } else {
                GenLog.dumpExceptionError("PicApportWebApiServlet.pawa_getGallery", e);
            }
        }

        throw new PicApportWebApiException(HttpServletResponse.SC_NOT_FOUND,
            "Gallery not found for sid: " + sid);
    }

    /**
     * Resolves the photo through getPhotoFromRequest with PAP_ACCESS_METADATA required and returns
     * the photo's own JSON form.
     */
    public JSONObject pawa_getPhotoMetadata(HttpServletRequest request,
            HttpServletResponse response)
            throws PicApportWebApiException {

        JSONObject result = new JSONObject();

        Photo p = this.getPhotoFromRequest(request, response,
                Permission.PAP_ACCESS_METADATA.getId());
        p.toJSON(result);

        return result;
    }

    /**
     * Resolves a database record id through the session's view (never through a share sid, because
     * forPhoto is false), requires PAP_ACCESS_REMOVEPHOTOS, and removes the record on behalf of
     * the session's uid.
     */
    public JSONObject pawa_removePhoto(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        JSONObject result = new JSONObject();
        int photoRecId = this.getPhotoRecIdFromRequest(request, response,
                Permission.PAP_ACCESS_REMOVEPHOTOS.getId());

        PicApportWebApiSessionManager wasm = PicApportWebApiSessionManager.getInstance();
        PicApportWebApiSession was = wasm.getWebApiSession(request, response);
        PicApportSession pas = was.getPicApportSession();

        UserSession userSession = pas.getUserSession();
        String uid = userSession.getUid();

        // try-with-resources closes the wrapper even if removal throws; that exception reaches
        // doGet and becomes a 500.
        try (DbWrapper db = PicApportDBService.getInstance().getDbWrapper()) {
            db.removePhoto(photoRecId, null, uid);
        }

        result.put("removed", true);

        return result;
    }

    /**
     * Requires PAP_ACCESS_UPLOADS and reports whether a "photoid" is already in the database and
     * whether the sync manager already has it.
     */
    public JSONObject pawa_checkPhotoId(HttpServletRequest request, HttpServletResponse response)
            throws PicApportWebApiException {

        JSONObject result = new JSONObject();

        try {
            PicApportWebApiSessionManager wasm = PicApportWebApiSessionManager.getInstance();
            PicApportWebApiSession was = wasm.getWebApiSession(request, response);
            PicApportSession pas = was.getPicApportSession();
            pas.getUserSession().checkPermission(Permission.PAP_ACCESS_UPLOADS);

        } catch (NotAuthorisedException e) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);

            } else {
                GenLog.dumpExceptionError("PicApportWebApiServlet.pawa_checkPhotoId", e);
            }

            throw new PicApportWebApiException(HttpServletResponse.SC_FORBIDDEN,
                "download permission required.");
        }

        // A missing photoid becomes the empty string, and the checks still run with it.
        String photoID = this.getOptionalStringFromParameter(request, "photoid", "");

        // check in DB if photo exists
        boolean exists = false;

        try (DbWrapper db = PicApportDBService.getInstance().getDbWrapper()) {
            exists = db.doesPhotoIdExist(photoID);
        }

        // check in syncManager if photo is being synced
        boolean alreadySynced = PicApportPhotoSyncManager.getInstance().doesPhotoIdExist(photoID);

        result.put("photoID", photoID);
        result.put("exists", exists);
        result.put("alreadySynced", alreadySynced);

        return result;
    }

    /**
     * Reports version, readiness and the session user's identity and upload limits; it resolves
     * the caller's session but checks no permission.
     */
    public JSONObject pawa_getServerStatus(HttpServletRequest request,
            HttpServletResponse response)
            throws PicApportWebApiException {

        JSONObject result = new JSONObject();
        PicApportWebApiSessionManager wasm = PicApportWebApiSessionManager.getInstance();
        PicApportWebApiSession was = wasm.getWebApiSession(request, response);
        PicApportSession pas = was.getPicApportSession();

        UserSession userSession = pas.getUserSession();
        PicApportProperties picapportProperties = PicApportProperties.getInstance();

        result.put("versionMajor", PicApport.getVersionMajor());
        result.put("versionMinor", PicApport.getVersionMinor());
        result.put("version", PicApport.getVersionStringForAbout());
        result.put("versionReady", picapportProperties.isReady());
        result.put("isValid", userSession.isValid());
        result.put("uid", userSession.getUid());
        result.put("name", userSession.getName());
        result.put("canUpload", userSession.hasPermission(Permission.PAP_ACCESS_UPLOADS));
        result.put("uploadMaxFilesizeMB",
            PicApportProperties.getInstance().getUploadMaxFilesizeMB());
        result.put("supportedVideoTypes",
            PluginManager.getInstance().getSupportedVideoTypesAsJsonArray());

        return result;
    }

    /**
     * Sends the photo's file as a download attachment and requires
     * PAP_ACCESS_DOWNLOADS_WITHMETADATA.
     */
    public JSONObject pawa_getOriginalFile(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        Photo p = this.getPhotoFromRequest(request, response,
                Permission.PAP_ACCESS_DOWNLOADS_WITHMETADATA.getId());
        PhotoInFileSystem ph = p.getPhotoInFileSystem();

        // The JPEG image file is the default that gets sent.
        File foto = ph.getFileWithJpgImage();

        response.setHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
        response.setHeader("Pragma", "no-cache");

        String mimeType = "image/jpeg";

        PluginManager pluginManager = PluginManager.getInstance();
        // When a plugin describes the original file, the original is sent instead, using the
        // plugin's MIME type.
        OtherFormatsDescriptor d = pluginManager.getPlugInDescriptor(ph.getOriginalFile());

        if (null != d) {
            foto = ph.getOriginalFile();
            mimeType = d.getMimeType();
        }

        response.setContentType(mimeType);
        // The attachment name is the file name of whichever file was chosen above.
        response.addHeader("Content-Disposition", "attachment; filename=" + foto.getName());

        // The body is streamed straight from disk; returning null tells doGet to write nothing
        // more.
        Files.copy(foto.toPath(), response.getOutputStream());
        response.getOutputStream().close();

        return null;
    }

    /**
     * Sends the photo as JPEG, scaled according to optional width and height, and checks no
     * permission beyond resolving the photo.
     */
    public JSONObject pawa_getPhoto(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        Photo p = this.getPhotoFromRequest(request, response, null);

        // check scale parameter
        int width = this.getOptionalIntFromParameter(request, "width", 0);
        int height = this.getOptionalIntFromParameter(request, "height", 0);
        // Quality defaults to 0.7 when the parameter is missing.
        float quality = this.getOptionalFloatFromParameter(request, "quality", 0.7F);

        response.setContentType("image/jpeg");
        response.setHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
        response.setHeader("Pragma", "no-cache");

        // Widths and heights below 1 mean unset; when both are unset the image is written
        // unscaled, so 0,0 and -1,-1 both take this branch.
        if ((width < 1) && (height < 1)) {
            // no scale
            CcJpegUtils.getInstance().writeUnscaledImage(response.getOutputStream(),
                p.getPhotoInFileSystem().getFileWithJpgImage(),
                quality);

        } else if (width == height) {
            // Equal sizes reach here only when both are at least 1, so 200 by 200 gives a
            // 200-pixel square.
            CcJpegUtils.getInstance().writeSquareImage(response.getOutputStream(),
                p.getPhotoInFileSystem().getFileWithJpgImage(),
                width,
                quality);

        } else {
            // The last flag is true only when both sizes are given, so width 300 with height 0
            // passes false.
            CcJpegUtils.getInstance().writeScaledImage(response.getOutputStream(),
                p.getPhotoInFileSystem().getFileWithJpgImage(),
                width,
                height,
                quality,
                ((width > 0) && (height > 0)));
        }

        response.getOutputStream().close();

        return null;
    }

    /**
     * Sends a JPEG thumbnail and checks no permission beyond resolving the photo.
     */
    public JSONObject pawa_getThumbnail(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        Photo p = this.getPhotoFromRequest(request, response, null);

        response.setContentType("image/jpeg");
        response.setHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
        response.setHeader("Pragma", "no-cache");

        // A stored thumb is written byte for byte, with no rescaling or quality applied.
        if (p.hasThumb()) {
            // return saved thumb
            response.getOutputStream().write(p.getThumb());

        } else {
            PicApportProperties pp = PicApportProperties.getInstance();

            // Otherwise a thumb is scaled from the JPEG using width 0 and the configured thumb
            // height and quality.
            CcJpegUtils.getInstance().writeScaledImage(response.getOutputStream(),
                p.getPhotoInFileSystem().getFileWithJpgImage(),
                0,
                pp.getThumbHeight(),
                pp.getFotoJpgQuality(),
                false);
        }

        response.getOutputStream().close();

        return null;
    }

    /**
     * Photo variant of the resolver: it passes forPhoto true, so the share sid route is available
     * and the result is always a Photo.
     */
    private final Photo getPhotoFromRequest(HttpServletRequest request,
            HttpServletResponse response,
            String perm)
            throws PicApportWebApiException {

        return (Photo) this.getPhotoFromRequest(request, response, perm, true);
    }

    /**
     * Record-id variant: it passes forPhoto false, so only the session view route is used and the
     * returned Integer is unboxed.
     */
    private final int getPhotoRecIdFromRequest(HttpServletRequest request,
            HttpServletResponse response,
            String perm)
            throws PicApportWebApiException {

        return (Integer) this.getPhotoFromRequest(request, response, perm, false);
    }

    /**
     * Resolves a request to a photo or record id by one of three routes: a share "sid" with
     * "index", a view "vid" with "index", or a "photoid", which overrides vid and index. perm,
     * when not null, is the permission required. The method always either returns a non-null value
     * or throws: 403 for a failed permission or token, 404 otherwise.
     */
    private final Object getPhotoFromRequest(HttpServletRequest request,
            HttpServletResponse response,
            String perm,
            boolean forPhoto)
            throws PicApportWebApiException {

        Photo p = null;
        Integer dbRecId = null;

        // Option 1 - parameter sid and index (shared gallery)
        String sid = request.getParameter("sid");
        // A missing index defaults to -1.
        int idx = this.getOptionalIntFromParameter(request, "index", -1);

        // The share route is taken only for photos and only with a sid and an index of 0 or more;
        // any other case falls through to the session route, even when a sid is given.
        if (forPhoto && (null != sid) && (idx >= 0)) {
            try {
                CcUser2PermissionChecker permissionChecker = UserManager.getInstance().getCcum()
                        .authenticateUserWithAccessToken(sid, "TOKEN_SHARE");
                CcUser2UserDAO u = permissionChecker.getUser();

                // If the share user lacks perm, p stays null and the request ends in 404, not 403.
                if ((null == perm) ||
                        ((null != perm) && permissionChecker.hasPermission(perm))) {

                    PicApportFotoList gallery = PicApportFotoListCache.getInstance()
                            .getGalleryForSharedUserID(u.getId());

                    // An index past the end of the gallery also leaves p null and ends in 404.
                    if (idx < gallery.size()) {
                        p = gallery.loadPhoto(idx);
                    }
                }

            } catch (CcUser2Exception e) {
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(e);

                } else {
                    GenLog.dumpExceptionError("PicApportWebApiServlet.getPhotoFromRequest1", e);
                }

                // A failed token authentication is reported as 403.
                throw new PicApportWebApiException(HttpServletResponse.SC_FORBIDDEN,
                    "no permission for sid: " + sid);
            }

        } else {
            // Option 2 - parameter vid and index
            int vid = this.getOptionalIntFromParameter(request, "vid", -1);

            PicApportWebApiSessionManager wasm = PicApportWebApiSessionManager.getInstance();
            // This route requires an API session for the request.
            PicApportWebApiSession was = wasm.getWebApiSession(request, response);

            // Opt 3 - photoid
            String photoID = this.getOptionalStringFromParameter(request, "photoid", "");

            // On this route perm is checked against the session user, and a missing permission
            // gives 403.
            if (null != perm) {
                try {
                    PicApportSession pas = was.getPicApportSession();
                    pas.getUserSession().checkPermission(perm);

                } catch (NotAuthorisedException e) {
                    if (GenLog.isTracelevel(4)) {
                        GenLog.dumpException(e);

                    } else {
                        GenLog.dumpExceptionError("PicApportWebApiServlet.getPhotoFromRequest2", e);
                    }

                    throw new PicApportWebApiException(HttpServletResponse.SC_FORBIDDEN,
                        "Permission required: " + perm);
                }
            }

            // A photoid overrides any vid and index: "abc" builds the query photoid:"abc" in a new
            // view, then index 0 is read from it.
            if (photoID.length() > 0) {
                // create an hidden view with single photo
                String query = "photoid:\"" + photoID + "\"";
                IPicApportViewSession hiddenView =
                        was.getPicApportSession().createViewSessionQuery(query, null);
                // Each request with a photoid creates another view in the session.
                vid = hiddenView.getVid();
                idx = 0;
            }

            // Any failure in the view lookup is logged and swallowed, leaving the result null so
            // that it becomes the 404 below.
            try {
                if (forPhoto) {
                    p = was.getPicApportSession().getViewSession(vid).getPhoto(idx);

                } else {
                    dbRecId = was.getPicApportSession().getViewSession(vid).getPhotoRecId(idx);
                }

            } catch (Exception e) {
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(e);

                } else {
                    GenLog.dumpExceptionError("PicApportWebApiServlet.getPhotoFromRequest3", e);
                }
            }
        }

        if (forPhoto) {
            if (null != p) {
                return p;
            }

        } else {
            if (null != dbRecId) {
                return dbRecId;
            }
        }

        // The message carries the whole query string of the request.
        throw new PicApportWebApiException(HttpServletResponse.SC_NOT_FOUND,
            "photo not found: " + request.getQueryString());
    }

    // check permission by using the given sid.
    private boolean hasPermission(String sid, Permission permission) {
        // A null sid or any failure yields false; failures are logged only at trace level 4.
        try {
            if (null != sid) {
                CcUser2PermissionChecker permissionChecker = UserManager.getInstance().getCcum()
                        .authenticateUserWithAccessToken(sid, "TOKEN_SHARE");

                return permissionChecker.hasPermission(permission.getId());
            }

        } catch (Exception e) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpExceptionError("PicApportWebApiServlet.hasPermission", e);
            }
        }

        return false;
    }

    /**
     * Turns a false result from hasPermission into a 403 naming the permission id.
     */
    private void checkPermission(String sid, Permission permission)
            throws PicApportWebApiException {

        if (!this.hasPermission(sid, permission)) {
            throw new PicApportWebApiException(HttpServletResponse.SC_FORBIDDEN,
                "Permission required:" + permission.getId());
        }
    }

    /**
     * Formats millis to seconds precision with no zone suffix, using the default time zone of the
     * SimpleDateFormat.
     */
    private final String toApiTimeStamp(long millis) {
        // The formatter is one static instance shared by all requests, and SimpleDateFormat is not
        // thread-safe, so each use locks on it.
        synchronized (jsonDateformat) {
            return jsonDateformat.format(new Date(millis));
        }
    }
}
