/*
 * Runs one JSON command per request. doGet takes the command name from the cmd parameter or from a
 * JSON body and invokes the public doCmd<cmd> method by reflection, then writes the returned
 * JSONObject or JSONArray with caching disabled. Command methods read request parameters and
 * resolve the PicApportSession for the request, its UserSession and its view sessions, which are
 * addressed by vid. They check permissions through helpers that delegate to that UserSession, and
 * they work through singleton managers for queries, users, screens, status and the database. Many
 * commands catch their own exceptions and turn them, through handleExpectedException, into a JSON
 * object with status ERROR, message and messagetitle, so the client still receives an ordinary
 * JSON answer.
 */
package de.elbevia.picapport.server.servlet;

import com.orientechnologies.orient.core.record.impl.ODocument;

import de.elbevia.ccuser2.CcUser2Manager;
import de.elbevia.ccuser2.persistence.CcUser2RoleDAO;
import de.elbevia.ccuser2.persistence.CcUser2UserDAO;
import de.elbevia.picapport.KeyValueList;
import de.elbevia.picapport.PicApportCmdQueue;
import de.elbevia.picapport.PicApportDesignManager;
import de.elbevia.picapport.PicApportFotoList;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportQuery;
import de.elbevia.picapport.PicApportQueryManager;
import de.elbevia.picapport.PicApportStatus;
import de.elbevia.picapport.PicApportTheme;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.db.AutoCompleteHandlerUsertags;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.Field;
import de.elbevia.picapport.db.IAutoCompleteHandler;
import de.elbevia.picapport.db.KeywordTreeElement;
import de.elbevia.picapport.db.Photo;
import de.elbevia.picapport.db.PicApportDBService;
import de.elbevia.picapport.db.RoleFilterManager;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;
import de.elbevia.picapport.fuzzysearch.FuzzySearchManager;
import de.elbevia.picapport.groovy.GroovyManager;
import de.elbevia.picapport.plugins.PluginManager;
import de.elbevia.picapport.plugins.geojson.MapManager;
import de.elbevia.picapport.plugins.otherformats.OtherFormatsDescriptor;
import de.elbevia.picapport.security.utils.LetsEncryptService;
import de.elbevia.picapport.server.IPicApportViewSession;
import de.elbevia.picapport.server.PicApportScreenClient;
import de.elbevia.picapport.server.PicApportScreenManager;
import de.elbevia.picapport.server.PicApportSession;
import de.elbevia.picapport.userservices.NotAuthorisedException;
import de.elbevia.picapport.userservices.Permission;
import de.elbevia.picapport.userservices.QuickButtonManager;
import de.elbevia.picapport.userservices.UserManager;
import de.elbevia.picapport.userservices.UserSession;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brarara.util.GenDate;
import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class providing PicApport-functions and serves all request with path
 * picapport_json
 *
 * @see IPicApportViewSession
 */
@SuppressWarnings("serial")
public class PicApportJsonServlet extends PicApportResourceServlet {

    /**
     * Loaded once when the class is initialized and shared by every request. Error titles,
     * messages and labels below are read from it by key. A key that is absent makes getString
     * throw MissingResourceException at that call.
     */
    private static final transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

    /**
     * Mount path of this JSON endpoint, matching the picapport_json path named in the class
     * comment.
     */
    public static final String SERVLET_PATH = "/picapport_json";

    /**
     * POST and GET share one path. doGet chooses between form parameters and a JSON body by
     * content type, so a client may use either verb for any command.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    /**
     * runs a cmd method on this class (doCmdXXXX)
     *
     */
    @SuppressWarnings("hiding")
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // determine cmd
        String cmd = request.getParameter("cmd");
        // Holds what the invoked command returns. The writing step below expects a JSONObject or a
        // JSONArray, which are the return types declared by the doCmd methods in this class.
        Object result = null;
        // Stays null for parameter requests. Whether it is null decides below which method
        // signature is looked up, and so which commands can be reached.
        JSONObject jsonRequest = null;

        // cmd can be specified as json object in content-text
        if ("application/json".equals(request.getContentType())) {
            // Only an exact content type of application/json selects the body route. The body is
            // read whole as UTF-8 and must parse as a JSON object; a JSONException thrown here
            // leaves doGet before the dispatch try block and never becomes a JSON answer.
            String jsonAsString = IOUtils.toString(request.getInputStream(), "UTF-8");
            jsonRequest = new JSONObject(jsonAsString);
            // A cmd inside the body replaces any cmd query parameter. getString throws when the
            // key is absent.
            cmd = jsonRequest.getString("cmd");
        }

        // call cmd-method on this object
        String cmdMethodName = "doCmd" + cmd;
        // The command name is appended to doCmd, so cmd=GetStatus calls doCmdGetStatus and
        // cmd=getImageInfo calls doCmdgetImageInfo. The match is case-sensitive, and getMethod
        // finds only public methods, so the private helpers here cannot be dispatched to. A
        // missing cmd produces the name doCmdnull, which is not found and ends in the catch below.
        try {
            if (null == jsonRequest) {
                // Parameter requests need the two-argument form. A command that has only a
                // three-argument overload, such as doCmdEditFile, can therefore be reached only
                // with a JSON body.
                result = getClass().getMethod(cmdMethodName, new Class[]{HttpServletRequest.class, HttpServletResponse.class}).invoke(this, request, response);
            } else {
                // JSON-body requests need the three-argument form. A body naming a command that
                // has only the two-argument form, for example GetStatus, fails with
                // NoSuchMethodException. doCmdScreenServerUpdate exists in both forms and works
                // either way.
                result = getClass().getMethod(cmdMethodName, new Class[]{HttpServletRequest.class, HttpServletResponse.class, JSONObject.class}).invoke(this, request, response, jsonRequest);
            }
        } catch (Exception e) {
            // Exceptions thrown inside a command arrive wrapped in InvocationTargetException.
            // Commands that catch their own errors never reach this point, so this path sees
            // unknown names, wrong signatures and failures from commands without a catch. Trace
            // level 4 dumps the full stack; otherwise one error entry is logged.
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);
            } else {
                GenLog.dumpExceptionError("PicApportJsonServlet.doGet", e);
            }
            // Failures here are not turned into JSON. The client receives the container's error
            // response for a ServletException that carries the method name.
            throw new ServletException("Illegal picapport_json request:" + cmdMethodName, e);
        }

        // write json to response
        try {
            // Caching is forbidden because every answer depends on the current session and
            // database state.
            response.setHeader("Content-Type", "application/json; charset=utf-8");
            response.setHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
            response.setHeader("Pragma", "no-cache");
            // The encoding is set before getWriter is first called, because the servlet API fixes
            // the writer's charset at that point. UTF-8 matches the charset named in the
            // Content-Type header above.
            response.setCharacterEncoding("UTF-8");
            // JSONArray is the only other return type used by the commands (doCmdListQueries,
            // doCmdGetDesigns), so any result that is not a JSONObject is cast to it.
            if (result instanceof JSONObject) {
                ((JSONObject) result).write(response.getWriter());
            } else {
                ((JSONArray) result).write(response.getWriter());
            }
            // Flushing commits the status, headers and body before the writer is closed, which
            // completes the response.
            response.flushBuffer();
            response.getWriter().close();
        } catch (JSONException e) {
            // Only serialization errors are caught here. I/O errors from the writer propagate as
            // IOException.
            throw new ServletException("Unexpected JSON error", e);
        }
    }

    /**
     * Tests is user from request in picSession is logged in. If not the contect
     * PicApportSession is reset and new logon is tried with autologon
     * information.
     *
     * @param picSession PicApportSession
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     *
     * @return true if the request contains a sid differing from the session's sid
     */
    private boolean validateUserSessionWithImplicitLogon(PicApportSession picSession, HttpServletRequest request, HttpServletResponse response) {

        // The return value reports only whether the request's sid differs from the session's sid;
        // a changed atu also forces a new logon but is not reported. Example: the session holds
        // sid abc and the request carries sid=xyz, so the flag is true and the logon below runs.
        // doCmdGetStatus and doCmdRunQuery call this method and ignore the result.
        boolean explicitAuthRequired = false;
        UserSession userSession = picSession.getUserSession();

        String sid = request.getParameter("sid");
        if (sid != null) {
            // A sid parameter that is absent never forces a logon; only a present value that
            // differs does.
            explicitAuthRequired = !sid.equals(userSession.getSid());
        }

        boolean atuChanged = false;
        String atu = request.getParameter("atu");
        if (atu != null) {
            // The atu token follows the same rule and is compared only when the parameter is
            // present.
            atuChanged = !atu.equals(userSession.getAtu());
        }

        // A new logon happens when the session is not valid or when either credential in the
        // request differs. View sessions are removed first, so no vid created under the previous
        // identity stays usable after the switch. Auto-logon then reads the parameters and
        // cookies, and the cookie is written to the response whether or not the logon succeeded.
        if (!userSession.isValid() || explicitAuthRequired || atuChanged) {
            picSession.removeAllViewSessions();
            userSession.tryAutoLogonIfPossible(request, request.getCookies());
            userSession.setCookieInResponse(response);
        }
        return explicitAuthRequired;
    }

    /**
     * Query types: 1 is a private query owned by a user id, 2 is a group query owned by a role id,
     * and any other value counts as global. Each case first requires the matching DYNCOL edit
     * permission and then checks ownership. Admins only need the referenced user or role to exist;
     * others must own the query or belong to its group. Every refusal throws
     * NotAuthorisedException with the id appended to the localized text.
     */
    private void checkQueryPermissions(PicApportQuery query, HttpServletRequest request) throws NotAuthorisedException {
        switch (query.getType()) {
            case 1: // private query
                checkPermission(request, Permission.PAP_FEATURE_DYNCOL_EDIT_USER);
                // A user admin may edit another user's private query as long as that user still
                // exists.
                if (hasPermission(request, Permission.PAP_ADMIN_USER)) {
                    if (!UserManager.getInstance().getCcum().hasUser(query.getUserOrGroupId())) {
                        throw new NotAuthorisedException(res.getString("NotAuthorized") + " (id=" + query.getUserOrGroupId() + ")");
                    }
                } else if (!PicApportSession.getInstance(request).getUserSession().getUid().equals(query.getUserOrGroupId())) {
                    // A non-admin may only edit a private query whose owner id equals the session
                    // uid; equals here is exact and case-sensitive.
                    throw new NotAuthorisedException(res.getString("NotAuthorized") + " (id=" + query.getUserOrGroupId() + ")");
                }
                break;
            case 2: // group query
                checkPermission(request, Permission.PAP_FEATURE_DYNCOL_EDIT_GROUP);
                // A group admin may edit the query of any existing role.
                if (hasPermission(request, Permission.PAP_ADMIN_GROUP)) {
                    if (!UserManager.getInstance().getCcum().hasRole(query.getUserOrGroupId())) {
                        throw new NotAuthorisedException(res.getString("NotAuthorized") + " (id=" + query.getUserOrGroupId() + ")");
                    }
                } else if (!UserManager.getInstance().getCcum().isMemberOf(PicApportSession.getInstance(request).getUserSession().getUid(), query.getUserOrGroupId())) {
                    // Everyone else must be a member of the group that owns the query.
                    throw new NotAuthorisedException(res.getString("NotAuthorized") + " (id=" + query.getUserOrGroupId() + ")");
                }
                break;
            default:
                // Any type other than 1 or 2, including global queries, needs only the global edit
                // permission.
                checkPermission(request, Permission.PAP_FEATURE_DYNCOL_EDIT_GLOB);
                break;
        }
    }

    /**
     * Called from gwt-frontend in DEBUG modus to send debug messages from
     * frontend to server log file
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     *
     * @return JSONObject with "status"
     *
     * @throws Exception
     */
    public JSONObject doCmdUIDebug(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The answer is always status OK. The msg and data parameters reach the server log only at
        // trace level 4; at lower levels the call has no other effect.
        try {
            final JSONObject json = new JSONObject().put("status", "OK");
            if (GenLog.isTracelevel(4)) {
                String msg = request.getParameter("msg");
                String data = request.getParameter("data");
                GenLog.dumpDebugMessage("UIDebug: " + msg + " (data=" + data + ")");
            }

            return json;
        } catch (Exception e) {
            return handleExpectedException("PicApportJsonServlet.UIDebug", res.getString("Error"), e);
        }
    }

    /**
     * removes a query from queryManager
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     *
     * @return JSONObject "qid": the id of the removed query
     *
     * @throws Exception
     */
    public JSONObject doCmdRemoveQuery(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Permission is checked against the stored query before anything is removed, so that
        // query's type and owner decide what the caller needs. In demo mode nothing is removed,
        // yet the answer still carries status OK and the qid.
        try {
            JSONObject json = new JSONObject().put("status", "OK");
            String queryid = request.getParameter("qid");

            checkQueryPermissions(PicApportQueryManager.getInstance().getQuery(queryid), request);
            if (!PicApportProperties.getInstance().isDemoMode()) {
                PicApportQueryManager.getInstance().removeQuery(queryid);
            } else {
                if (GenLog.isTracelevel(2)) {
                    GenLog.dumpWarningMessage("PicApportJsonServlet.doCmdRemoveQuery not active in Demo-Mode");
                }
            }
            json.put("qid", queryid);
            return json;
        } catch (Exception e) {
            return handleExpectedException("PicApportJsonServlet.RemoveQuery", res.getString("Error"), e);
        }
    }

    /**
     * update a query in queryManager
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     *
     * @return JSONObject "query": the saved query
     *
     * @throws Exception
     */
    public JSONObject doCmdUpdateQuery(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Loads the stored query and checks the caller against its current type and owner. It then
        // overwrites name, query text and sort with the request parameters.
        try {
            JSONObject json = new JSONObject().put("status", "OK");
            String queryid = request.getParameter("qid");

            PicApportQuery query = PicApportQueryManager.getInstance().getQuery(queryid);
            checkQueryPermissions(query, request);

            if (!PicApportProperties.getInstance().isDemoMode()) {
                // The three fields are passed through as given; a parameter missing from the
                // request hands null to the setter.
                query.setName(request.getParameter("qName"));
                query.setQuery(request.getParameter("query"));
                query.setSort(request.getParameter("sort"));
                // The file is written before the manager's copy is replaced, so a write failure
                // leaves the manager unchanged and the answer becomes the error JSON.
                query.writeToFile();
                PicApportQueryManager.getInstance().putQuery(query);
            } else {
                // In demo mode the stored query is returned unchanged, still with status OK.
                if (GenLog.isTracelevel(2)) {
                    GenLog.dumpWarningMessage("PicApportJsonServlet.doCmdUpdateQuery not active in Demo-Mode");
                }
            }
            json.put("qid", queryid);
            // The answer uses toJSONwithoutContext, whereas doCmdSaveQuery uses toJSON with a
            // private-info flag.
            json.put("query", query.toJSONwithoutContext());
            return json;
        } catch (Exception e) {
            return handleExpectedException("PicApportJsonServlet.doCmdUpdateQuery", res.getString("Error"), e);
        }
    }

    /**
     * update a query icon in queryManager
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     *
     * @return JSONObject "qid": the id of the updated query
     *
     * @throws Exception
     */
    public JSONObject doCmdUpdateQueryIcon(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Same permission rule as the other query edits. The manager receives the caller's user
        // session for the icon update. Demo mode skips the update but still answers OK with the
        // qid.
        try {
            JSONObject json = new JSONObject().put("status", "OK");
            String queryid = request.getParameter("qid");

            checkQueryPermissions(PicApportQueryManager.getInstance().getQuery(queryid), request);

            if (!PicApportProperties.getInstance().isDemoMode()) {
                PicApportQueryManager.getInstance().updateQueryIcon(queryid, PicApportSession.getInstance(request).getUserSession());
            } else {
                if (GenLog.isTracelevel(2)) {
                    GenLog.dumpWarningMessage("PicApportJsonServlet.doCmdUpdateQueryIcon not active in Demo-Mode");
                }
            }
            json.put("qid", queryid);
            return json;
        } catch (Exception e) {
            return handleExpectedException("PicApportJsonServlet.UpdateQueryIcon", res.getString("Error"), e);
        }
    }

    /**
     * saves a query in queryManager
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     *
     * @return JSONObject "query": the saved query
     *
     * @throws Exception
     */
    public JSONObject doCmdSaveQuery(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Builds a new query from the request parameters, assigns its owner according to type,
        // checks permissions on the built query and only then persists it. The check must follow
        // the owner assignment, because checkQueryPermissions reads the query's type and owner id.
        try {
            PicApportQuery query;
            JSONObject json = new JSONObject().put("status", "OK");

            // The view time is clamped to at least 1: a parsed value of 0 or -3 becomes 1, while 8
            // stays 8.
            query = new PicApportQuery(request.getParameter("query"),
                    request.getParameter("qName"), request.getParameter("qDesc"),
                    request.getParameter("sort"), request.getParameter("view"),
                    Math.max(1, StringUtil.string2int(request.getParameter("viewtime"))));
            String type = request.getParameter("type");
            String grpid = request.getParameter("grpid");
            boolean returnPrivateInfo = false;
            // type decides ownership. group uses grpid, private uses the caller's own uid, and
            // global needs no owner. Any other value, including a missing type, throws and
            // produces the error JSON.
            if ("group".equals(type)) {
                query.setGroupId(grpid);
            } else if ("private".equals(type)) {
                query.setUserId(PicApportSession.getInstance(request).getUserSession().getUid());
                // Private information is returned only for a private query, which is always the
                // caller's own.
                returnPrivateInfo = true;
            } else if (!"global".equals(type)) {
                throw new RuntimeException("Invalid type:" + type);
            }
            checkQueryPermissions(query, request);

            // The file is written first and the manager updated second, as in doCmdUpdateQuery. In
            // demo mode the query exists only in this response.
            if (!PicApportProperties.getInstance().isDemoMode()) {
                query.writeToFile();
                PicApportQueryManager.getInstance().putQuery(query);
            } else {

                if (GenLog.isTracelevel(2)) {
                    GenLog.dumpWarningMessage("PicApportJsonServlet.doCmdSaveQuery not active in Demo-Mode");
                }
            }
            json.put("query", query.toJSON(returnPrivateInfo));
            return json;
        } catch (Exception e) {
            return handleExpectedException("PicApportJsonServlet.SaveQuery", res.getString("Error"), e);
        }
    }

    /**
     * lists all queries in queryManager
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     *
     * @return JSONArray of queries
     *
     * @throws Exception
     */
    public JSONArray doCmdListQueries(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The manager builds the list for the given user session, so it decides which queries are
        // visible. No permission is checked here and nothing is caught, so a failure reaches doGet
        // and becomes a ServletException.
        return PicApportQueryManager.getInstance().getQueriesAsJSON(PicApportSession.getInstance(request).getUserSession());
    }

    /**
     * lists all designs in designManager
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     *
     * @return JSONArray of designs
     *
     * @throws Exception
     */
    public JSONArray doCmdGetDesigns(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Designs are listed for the caller's uid. As in doCmdListQueries, the result is a bare
        // JSONArray without a status field.
        return PicApportDesignManager.getInstance().getDesignsAsJSON(PicApportSession.getInstance(request).getUserSession().getUid());
    }

    /**
     * called to signal client stopped using vid (closed browser window)
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     *
     * @return JSONObject
     */
    public JSONObject doCmdClearVid(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Answers OK whether or not the vid existed, so the client does not need to check before
        // clearing it.
        JSONObject json = new JSONObject().put("status", "OK");
        int vid = StringUtil.string2int(request.getParameter("vid"));
        if (GenLog.isTracelevel(4)) {
            GenLog.dumpDebugMessage("PicApportJsonServlet.doCmdClearVid:" + vid);
        }

        PicApportSession picSession = PicApportSession.getInstance(request);
        picSession.removeVid(vid);
        return json;
    }

    /**
     * Get important informations about a photo in the given view
     *
     * @param request HttpServletRequest (vid,index)
     * @param response HttpServletResponse
     *
     * @return JSONObject
     */
    public JSONObject doCmdgetImageInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject json = new JSONObject().put("status", "OK");
        int vid = StringUtil.string2int(request.getParameter("vid"));
        int index = StringUtil.string2int(request.getParameter("index"));
        // The command has three parts: an optional screen-sharing setup, the hc flag, and video
        // details for the photo at index. data.isVideo starts as false and is switched on only
        // when the photo has a substitute that maps to a video media type.
        boolean withScreenSharing = getOptionalBooleanFromParameter(request, "cscr", false);

        if (GenLog.isTracelevel(4)) {
            GenLog.dumpDebugMessage("PicApportJsonServlet.doCmdgetImageInfo:" + vid + "," + index);
        }
        PicApportSession picSession = PicApportSession.getInstance(request);

        IPicApportViewSession viewSession = picSession.getViewSession(vid);

        JSONObject data = new JSONObject();
        data.put("isVideo", false);
        json.put("data", data);

        boolean hasActiveScreenClient = false;
        // Screen sharing is attempted only when the client sends cscr=true and holds the
        // auto-receive permission. With no current client, and when this session is not itself a
        // screen server, a public screen client named after the user and sized by cx and cy is
        // created, and the manager's start result is returned under screenresult. With an existing
        // client, hc reports whether at least one server feeds it.
        if (withScreenSharing && hasPermission(request, Permission.PAP_FEATURE_SHARESCREEN_AUTORECEIVE)) {
            PicApportScreenClient screenClient = PicApportScreenManager.getInstance().getCurrentClient(picSession);
            if (null == screenClient) {
                if (!PicApportScreenManager.getInstance().isAScreenServer(picSession)) {
                    String uid = picSession.getUserSession().getUid();
                    String clientFingerActivation = PicApportUtil.getClientFingerprint(uid, request);

                    int cx = StringUtil.string2int(request.getParameter("cx"));
                    int cy = StringUtil.string2int(request.getParameter("cy"));
                    JSONObject jsonScreenClient = new JSONObject().put("ispublic", true).put("name", picSession.getUserSession().getName()).put("cx", cx).put("cy", cy);
                    JSONObject screeenStartClientInResult = new JSONObject();
                    PicApportScreenManager.getInstance().createScreenClient(picSession, clientFingerActivation, uid, jsonScreenClient, screeenStartClientInResult);
                    data.put("screenresult", screeenStartClientInResult);
                }
            } else {
                hasActiveScreenClient = screenClient.getServerCount() > 0;
            }
        }
        // hc stays false when screen sharing was not requested, was not permitted, or a client was
        // only just created in this call.
        data.put("hc", hasActiveScreenClient);

        if (viewSession != null) {
            // A failure while reading the photo record or its fields is logged only at trace level
            // 4. It sets the status to NORESULT, while data keeps whatever was already written.
            int photoRecNum = viewSession.getPhotoRecId(index);
            try (DbWrapper dbWrapper = PicApportDBService.getInstance().getDbWrapper();) {
                ODocument photoRecord = dbWrapper.getPhotoDocument(photoRecNum);
                String projectionType = (String) photoRecord.field(Field.PHOTO_PROJECTION_TYPE.getName());
                if (null != projectionType) {
                    data.put("projectionType", projectionType);
                }
                String photoSubstitute = (String) photoRecord.field(Field.PHOTO_SUBSTITUTE.getName());
                if (null != photoSubstitute) {
                    // The properties map the substitute name to a video media type. When none
                    // matches, isVideo stays false and no mediaType is sent.
                    String mediaType = PicApportProperties.getInstance().getVideoTypeForExtension(photoSubstitute);
                    if (null != mediaType) {
                        data.put("isVideo", true);
                        data.put("mediaType", mediaType);
                    }
                }
            } catch (Exception e) {
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(e);
                }
                json.put("status", "NORESULT");
            }
        } else {
            // An unknown or expired vid also gives NORESULT, but hc and any screenresult are still
            // returned.
            json.put("status", "NORESULT");
        }

        return json;
    }

    /**
     * creates timeline description in json
     *
     * @return JSONObject "timeline"
     */
    public JSONObject doCmdGetTimeline(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            // Requires the timeline permission, and the timeline is built for the caller's user
            // session. try-with-resources closes the DB wrapper before the answer is returned.
            checkPermission(request, Permission.PAP_FEATURE_TIMELINE);

            UserSession userSession = PicApportSession.getInstance(request).getUserSession();

            JSONObject json = new JSONObject().put("status", "OK");

            try (DbWrapper dbWrapper = PicApportDBService.getInstance().getDbWrapper();) {
                json.put("timeline", dbWrapper.createTimeline(userSession));
            }
            return json;
        } catch (Exception e) {
            return handleExpectedException("PicApportJsonServlet.GetTimeline", res.getString("Error"), e);
        }
    }

    /**
     * get all children of a keywordTreeElement in json format
     *
     * @param request idParent = id of the parent element (-100 for the user tags root)
     *
     * @return JSONObject "children" array of children of idParent
     *
     * @throws Exception
     */
    public JSONObject doCmdGetAllKeyWordChildren(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            checkPermission(request, Permission.PAP_FEATURE_KEYWORDTREE);

            // idParent selects one of three cases. -100 lists the caller's user tags. -1 lists the
            // top-level tree elements followed by an entry for the user-tag root. Any other id
            // lists the children of that element.
            int idParent = StringUtil.string2int(request.getParameter("idParent"));

            JSONObject json = new JSONObject().put("status", "OK");

            try (DbWrapper dbWrapper = PicApportDBService.getInstance().getDbWrapper();) {

                JSONArray children = new JSONArray();
                if (idParent == -100) {
                    UserSession userSession = PicApportSession.getInstance(request).getUserSession();
                    // The handler registered under usertags is cast to the user-tags type. When
                    // the session has no such handler, the array stays empty and the status is
                    // still OK.
                    AutoCompleteHandlerUsertags autoCompleteHandler = (AutoCompleteHandlerUsertags) userSession.getKeywordsAutocompleteHandler("usertags", dbWrapper);
                    if (null != autoCompleteHandler) {
                        autoCompleteHandler.addAllUserTagsForKeyWordTree(dbWrapper, userSession, children);
                    }
                } else {
                    List<KeywordTreeElement> elements = dbWrapper.getkeyWordTreeElements(idParent);
                    for (KeywordTreeElement element : elements) {
                        children.put(element.toJson(dbWrapper, false));
                    }
                    if (idParent == -1) {
                        // The user-tag root entry is added only at the top level and always comes
                        // after the database elements.
                        children.put(KeywordTreeElement.getMytagRootJson());
                    }
                }
                json.put("children", children);
            }
            return json;
        } catch (Exception e) {
            return handleExpectedException("PicApportJsonServlet.GetAllKeyWordChildren", res.getString("Error"), e);
        }
    }

    /**
     * creates list of suggestions for auto complete for the given query string
     * (request parameter query)
     *
     * @param request can contain "query" to specify query prefix
     *
     * @return JSONObject "suggestions" containing a json description object for
     * each suggestion
     */
    public JSONObject doCmdGetAutocompleteKeywords(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Unlike most commands here, errors are reported inside the suggestions array. The array
        // gets one entry whose value holds the localized error text, and the status becomes ERROR,
        // so the failure appears in the same list the client reads.
        long start = System.currentTimeMillis();
        JSONObject json = new JSONObject().put("status", "OK");

        JSONArray suggestions = new JSONArray();
        json.put("suggestions", suggestions);

        try {
            // A missing query parameter makes trim throw NullPointerException, which ends in the
            // error entry below.
            String query = request.getParameter("query").trim();
            String requestParameter = request.getParameter("keyRoot");

            // A lone + or - produces an empty suggestion list with status OK, and no handler is
            // consulted.
            if ("+".equals(query) || "-".equals(query)) {
                return json;
            }

            // Without metadata access the answer is also OK with an empty list. keyRoot selects
            // the handler, and a root without a handler returns nothing as well.
            if (hasPermission(request, Permission.PAP_ACCESS_METADATA)) {
                UserSession userSession = PicApportSession.getInstance(request).getUserSession();
                try (DbWrapper dbWrapper = PicApportDBService.getInstance().getDbWrapper();) {
                    IAutoCompleteHandler handler = userSession.getKeywordsAutocompleteHandler(requestParameter, dbWrapper);
                    if (null != handler) {
                        handler.processQuery(userSession, dbWrapper, suggestions, query);
                    }
                }
            }
            json.put("suggestions", suggestions);
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpDebugMessage("PicApportJsonServlet.doCmdGetAutocompleteKeywords: query " + query + " required " + (System.currentTimeMillis() - start) + "ms");
            }
        } catch (Exception e) {
            JSONObject error = new JSONObject().put("value", res.getString("Error") + ": " + e.getLocalizedMessage());
            json.put("status", "ERROR");
            suggestions.put(error);
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);
            } else {
                GenLog.dumpExceptionError("PicApportJsonServlet.doCmdGetAutocompleteKeywords", e);
            }
        }
        return json;
    }

    /**
     * Builds context-menu actions for one thumbnail. Only GeoJSON documents get actions, and only
     * for users with the map permission. Both actions carry vid and index; the second also carries
     * a dirall query for the file's directory, e.g. an original file /data/trips/route.geojson
     * yields dirall:"/data/trips".
     */
    public JSONObject doCmdGetThumbActions(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject json = new JSONObject().put("status", "OK");
        JSONArray actions = new JSONArray();

        int vid = StringUtil.string2int(request.getParameter("vid"));
        int index = StringUtil.string2int(request.getParameter("index"));

        PicApportSession picSession = PicApportSession.getInstance(request);

        IPicApportViewSession viewSession = picSession.getViewSession(vid);

        if (viewSession != null) {
            try (DbWrapper dbWrapper = PicApportDBService.getInstance().getDbWrapper();) {
                if (dbWrapper.isPhotoDocumentGeojson(viewSession.getPhotoRecId(index))) {
                    if (hasPermission(request, Permission.PAP_FEATURE_MAP)) {
                        // The canonical path is used, so symbolic links are resolved before the
                        // directory goes into the query. The directory has no trailing separator.
                        String path = FilenameUtils.getFullPathNoEndSeparator(viewSession.getPhotoFile(index).getOriginalFile().getCanonicalPath());

                        actions.put(new JSONObject().put("text", res.getString("ShowGeojsonOnMap")).put("data-icon", "globe").put("data-exec", new JSONObject().put("vid", vid).put("index", index)));
                        actions.put(new JSONObject().put("text", res.getString("ShowGeojsonOnMapWithPhotos")).put("data-icon", "globe").put("data-exec", new JSONObject().put("vid", vid).put("index", index).put("picapport-query", "dirall:\"" + (path) + "\"")));
                    }
                }
            } catch (Exception e) {
                // Any failure is logged only at trace level 4 and leaves the action list empty
                // with status OK.
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(e);
                }
            }
        }
        json.put("actions", actions);
        return json;
    }

    /**
     * creates an optional string (upper left on thumbnail)
     *
     * @param request
     *
     * @return JSONObject "title" containing data for the optional title
     *
     * @see UserSession.getCurrentThumbTitleType()
     */
    public JSONObject doCmdGetThumbData(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The status starts as NORESULT and becomes OK only after the photo record has been read
        // and a title chosen without error. A disabled thumb title, missing metadata access, an
        // unknown vid or a read failure all leave NORESULT.
        JSONObject json = new JSONObject().put("status", "NORESULT");

        int vid = StringUtil.string2int(request.getParameter("vid"));
        int index = StringUtil.string2int(request.getParameter("index"));

        PicApportSession picSession = PicApportSession.getInstance(request);

        IPicApportViewSession viewSession = picSession.getViewSession(vid);

        PicApportProperties.getInstance();

        if (picSession.getUserSession().hasThumbTitle()) {
            if (hasPermission(request, Permission.PAP_ACCESS_METADATA)) {
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpDebugMessage("PicApportJsonServlet.doCmdGetThumbData:" + vid + "," + index);
                }

                if (viewSession != null) {
                    int photoRecNum = viewSession.getPhotoRecId(index);
                    try (DbWrapper dbWrapper = PicApportDBService.getInstance().getDbWrapper();) {
                        ODocument photoRecord = dbWrapper.getPhotoDocument(photoRecNum);
                        String title = null;
                        Photo photo = dbWrapper.getPhoto(photoRecord);

                        // The user's title type selects the text. For an original file
                        // /pics/2021/beach.jpg, type 1 gives beach.jpg, type 2 gives beach and
                        // type 3 gives the canonical path. Types 4 and 5 are record fields, 6 and
                        // 8 format the creation date in the JVM's default locale, 7 is the year
                        // field as text, and 9 is the photo's own thumb title. Any other value
                        // leaves title null, so no title key is sent.
                        switch (picSession.getUserSession().getCurrentThumbTitleType()) {
                            case 1://Name
                                title = FilenameUtils.getName(new PhotoInFileSystem(photoRecord.field(Field.PHOTO_FILE_NAME.getName()).toString()).getOriginalFile().getAbsolutePath());
                                break;
                            case 2://Name without extension
                                title = FilenameUtils.getBaseName(new PhotoInFileSystem(photoRecord.field(Field.PHOTO_FILE_NAME.getName()).toString()).getOriginalFile().getAbsolutePath());
                                break;
                            case 3://Path
                                title = new PhotoInFileSystem(photoRecord.field(Field.PHOTO_FILE_NAME.getName()).toString()).getOriginalFile().getCanonicalPath();
                                break;
                            case 4://Title
                                title = photoRecord.field(Field.PHOTO_TITLE.getName());
                                break;
                            case 5://Id
                                title = photoRecord.field(Field.PHOTO_ID.getName());
                                break;
                            case 6://Date
                                // MEDIUM style gives a locale-dependent date without a time. Case
                                // 8 adds the time in SHORT style.
                                title = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(photoRecord.field(Field.PHOTO_CREATION_DATE.getName()));
                                break;
                            case 7://Year
                                title = photoRecord.field(Field.PHOTO_CREATION_YEAR.getName()).toString();
                                break;
                            case 8://DateTime
                                title = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT).format(photoRecord.field(Field.PHOTO_CREATION_DATE.getName()));
                                break;
                            case 9://Thumb title of the photo
                                title = photo.getThumbTitle();
                                break;
                            default:
                                //Nothing selected
                                break;
                        }
                        if (null != title) {
                            json.put("title", title);
                        }
                        // The title color comes from the photo and is sent even when no title text
                        // was produced.
                        String color = photo.getThumbTitleColor();
                        if (null != color) {
                            json.put("titleColor", color);
                        }
                        json.put("status", "OK");
                    } catch (Exception e) {
                        if (GenLog.isTracelevel(4)) {
                            GenLog.dumpException(e);
                        }
                    }
                }
            }
        }
        return json;

    }

    /**
     * finds the first geojson document in the given view
     *
     * @return JSONObject "vid:" and optional "index:" of first geojson in
     * current result list.
     */
    public JSONObject doCmdFindFirstGeojson(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject json = new JSONObject().put("status", "OK");
        int vid = StringUtil.string2int(request.getParameter("vid"));

        // Scans the view in order and stops at the first GeoJSON document, with one database check
        // per photo. foundIndex stays -1 when the view is unknown or holds no GeoJSON; index is
        // then left out of the answer, while vid is always echoed.
        int foundIndex = -1;
        IPicApportViewSession viewSession = PicApportSession.getInstance(request).getViewSession(vid);

        if (viewSession != null) {
            viewSession.getNumPhotos();
            try (DbWrapper dbWrapper = PicApportDBService.getInstance().getDbWrapper();) {
                for (int i = 0; i < viewSession.getNumPhotos(); i++) {
                    int photoRecNum = viewSession.getPhotoRecId(i);
                    if (dbWrapper.isPhotoDocumentGeojson(photoRecNum)) {
                        foundIndex = i;
                        break;
                    }
                }
            }
        }
        json.put("vid", vid);
        if (foundIndex >= 0) {
            json.put("index", foundIndex);
        }
        return json;
    }

    /**
     * creates meta information for a photo to be used in browser
     *
     * @param request HTTPServletRequest, with vid,index to specify photo
     *
     * @return JSONObject
     */
    public JSONObject doCmdGetMetaData(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Without metadata access the answer is ACCESSDENIED with a localized title and message.
        // With access, the photo fields and the caller's user tags are written into the same
        // top-level object. marked is added at the end whenever the view exists, even on the
        // denied path.
        JSONObject json = new JSONObject().put("status", "OK");
        int vid = StringUtil.string2int(request.getParameter("vid"));
        int index = StringUtil.string2int(request.getParameter("index"));

        boolean withOperations = getOptionalBooleanFromParameter(request, "withOps", false);

        PicApportSession picSession = PicApportSession.getInstance(request);
        IPicApportViewSession viewSession = picSession.getViewSession(vid);

        if (!hasPermission(request, Permission.PAP_ACCESS_METADATA)) {
            json.put("status", "ACCESSDENIED");
            json.put("title", res.getString("NotAuthorized"));
            json.put("messagetitle", "GetMetaData");
            json.put("message", res.getString("NotAuthorized"));
        } else {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpDebugMessage("PicApportJsonServlet.doCmdGetMetaData:" + vid + "," + index);
            }

            if (viewSession != null) {
                int photoRecId = viewSession.getPhotoRecId(index);
                try (DbWrapper dbWrapper = PicApportDBService.getInstance().getDbWrapper();) {
                    ODocument photoRecord = dbWrapper.getPhotoDocument(photoRecId);
                    Photo photo = dbWrapper.getPhoto(photoRecord);
                    photo.toJSON(json);
                    // User tags are read for the caller's uid only and merged into the answer next
                    // to the photo fields.
                    dbWrapper.getUserTagsForPhoto(photoRecord, picSession.getUserSession().getUid()).toJSON(json);
                    if (withOperations) {
                        // withOps adds ready-made search strings: relative date selectors, and for
                        // the file's directory both a dir query and a dirall query, e.g.
                        // dir:"/pics/2021" and dirall:"/pics/2021", plus the plain directory and
                        // the parsed keywords.
                        json.put("dateSelector", new JSONArray(photo.getRelativeDateSelectors()));
                        String absDirPath = FilenameUtils.getFullPathNoEndSeparator(PicApportUtil.getAbsolutePath(photo.getPhotoInFileSystem().getOriginalFile()));
                        json.put("dirSelector", new JSONArray(new String[]{"dir:\"" + absDirPath + "\"", "dirall:\"" + absDirPath + "\""}));
                        json.put("directory", absDirPath);

                        json.put("parsedTags", photo.getKeywordsForSearch());
                    }
                } catch (Exception e) {
                    // Any read failure keeps the fields already written and sets the status to
                    // NORESULT.
                    if (GenLog.isTracelevel(4)) {
                        GenLog.dumpException(e);
                    }
                    json.put("status", "NORESULT");
                }
            } else {
                json.put("status", "NORESULT");
            }
        }
        if (viewSession != null) {
            json.put("marked", viewSession.isPhotoMarked(index));
        }
        return json;
    }

    /**
     * runs a configured remote command on the server
     *
     * @param request contains "id" of the remote command
     *
     * @return JSONObject
     *
     * @throws Exception
     */
    public JSONObject doCmdExecCmd(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Admin only. id selects a configured command template. A template that starts with sort:
        // carries a sort key up to the first space, which is cut off before execution, so "sort:05
        // startcrawler" runs "startcrawler". On success the full admin data is returned, with
        // withActions read from this same request.
        JSONObject json = new JSONObject().put("status", "OK");

        try {
            checkPermission(request, Permission.PAP_ADMIN_SERVER);
            String id = request.getParameter("id");
            String cmdTemplate = (String) PicApportProperties.getInstance().getRemoteCommands().get(id);
            if (null != cmdTemplate && cmdTemplate.startsWith("sort:")) {
                cmdTemplate = cmdTemplate.substring(cmdTemplate.indexOf(" ") + 1);
            }
            PicApportCmdQueue.executeCommand(cmdTemplate);
            return doCmdGetServerAdminData(request, response);
        } catch (Exception e) {
            return handleExpectedException("PicApportJsonServlet.ExecCmd", res.getString("Error"), e);
        }
    }

    /**
     * edits a text file in PicApport-home directory
     *
     * @param jsonRequest contains "id" of the file, "action" (load or save)
     * and "content" for save
     *
     * @return JSONObject
     *
     * @throws Exception
     */
    public JSONObject doCmdEditFile(HttpServletRequest request, HttpServletResponse response, JSONObject jsonRequest) throws Exception {

        // Can only be reached with a JSON body, because only the three-argument signature exists.
        // Fields may be wrapped under data, which is unwrapped first. Two kinds of id map to
        // files: picapport.properties, read and written as ISO-8859-1 like a Java properties file,
        // and thesaurus/<name>.pathes, whose prefix and suffix are matched case-insensitively and
        // which does not match when it contains '..'.
        JSONObject json = new JSONObject().put("status", "OK");

        try {
            checkPermission(request, Permission.PAP_ADMIN_SERVER);
            if (jsonRequest.has("data")) {
                jsonRequest = jsonRequest.getJSONObject("data");
            }

            PicApportProperties properties = PicApportProperties.getInstance();

            String id = jsonRequest.getString("id");
            String action = jsonRequest.getString("action");
            json.put("id", id);
            json.put("action", action);

            File file = null;
            String encoding = "UTF-8";
            String initialValue = null;

            if ("picapport.properties".equals(id)) {
                file = properties.getConfigFile();
                encoding = "ISO-8859-1";
            } else if (!id.contains("..") && id.toLowerCase().startsWith("thesaurus/") && id.toLowerCase().endsWith(".pathes")) {
                // The thesaurus name is the id after the thesaurus/ prefix, so
                // thesaurus/animals.pathes asks for animals.pathes. A file that does not exist yet
                // loads as the localized default text, and FileUtils.writeStringToFile creates it
                // on save.
                file = FuzzySearchManager.getInstance().getThesaurusFile(id.substring("thesaurus/".length()));
                if (!file.exists()) {
                    //New file, create dummy content
                    initialValue = res.getString("thesaurusDefault");
                }
            }

            // load answers with the content. save writes the given content and answers with only
            // id and action. Any other action throws and produces the error JSON.
            if ("load".equals(action)) {
                json.put("content", initialValue != null ? initialValue : FileUtils.readFileToString(file, encoding));
            } else if ("save".equals(action)) {
                FileUtils.writeStringToFile(file, jsonRequest.getString("content"), encoding);
            } else {
                throw new RuntimeException("doCmdEditFile invalid action");
            }
            return json;
        } catch (Exception e) {
            return handleExpectedException("PicApportJsonServlet.EditFile", res.getString("Error"), e);
        }
    }

    /**
     * gets all admin information as json
     *
     * @return JSONObject
     */
    public JSONObject doCmdGetServerAdminData(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject json = new JSONObject().put("status", "OK");

        try {
            checkPermission(request, Permission.PAP_ADMIN_SERVER);
            // Collects server status lines, log file links and, when withActions=true, the
            // configuration, the runnable commands and the editable files. Each group is a
            // KeyValueList written into the answer by addToJson under a fixed key: serverState,
            // logfiles, letsencrypt, groovyaddons, serverConfig, cmds or editfile.
            boolean withRemoteCommands = getOptionalBooleanFromParameter(request, "withActions", false);
            PicApportProperties properties = PicApportProperties.getInstance();
            KeyValueList serverStatus = new KeyValueList();

            PicApportStatus picApportStatus = PicApportStatus.getInstance();
            picApportStatus.addToKeyValueList(serverStatus);
            // crawlerActive is true while either the crawler or the database service is running.
            json.put("crawlerActive", picApportStatus.isCrawlerOrDbServiceRunning());

            //LetsEncrypt
            LetsEncryptService letSlEncryptService = LetsEncryptService.getInstance();
            // The LetsEncrypt service may not exist; a placeholder status line is added instead of
            // failing.
            if (null == letSlEncryptService) {
                serverStatus.add("letsencrypt.status", "not initialized");
            } else {
                letSlEncryptService.addToKeyValueList(serverStatus);
            }

            //TraceLevel
            final String tl = GenLog.getCurrentTraceLevelAsString();
            String paClass = null;
            boolean debugActive = false;
            // Only the debug level, compared case-insensitively, is marked red and reported as
            // debugActive.
            if (tl.equalsIgnoreCase("debug")) {
                paClass = KeyValueList.PACLASS_RED;
                debugActive = true;
            }
            json.put("debugActive", debugActive);
            serverStatus.add("activities.tracelevel", tl).setPaClass(paClass);
            serverStatus.addToJson(json, "serverState");

            // Each call lists one directory below the PicApport home as its own section. Sections
            // other than the main one prefix their entries, see addLogfileToList.
            addLogfilesFromDir(json, properties, "logfiles", "logfiles");
            addLogfilesFromDir(json, properties, "letsencrypt" + File.separator + "logfiles", "letsencrypt");
            addLogfilesFromDir(json, properties, "groovy" + File.separator + "logfiles", "groovyaddons");

            if (withRemoteCommands) {
                //Server settings
                KeyValueList keyValueList = new KeyValueList();
                properties.addToKeyValueList(keyValueList);
                keyValueList.addToJson(json, "serverConfig");

                //Add list of action commands
                KeyValueList cmdList = new KeyValueList();
                Map<String, String> remoteCommands = properties.getRemoteCommands();
                for (String key : remoteCommands.keySet()) {
                    final String value = remoteCommands.get(key);
                    String cmdWithoutSort = value;
                    String cmdSortKey = null;
                    // Command values are parsed as in doCmdExecCmd: "sort:10 startcrawler" gives
                    // sort key 10 and command startcrawler. "sort:10" with no space makes
                    // substring throw, and the entry is shown as "Invalid:sort:10" instead of
                    // aborting the whole list.
                    try {
                        if (value.startsWith("sort:")) {
                            int indexOfFirstSpace = value.indexOf(" ");
                            cmdSortKey = value.substring("sort:".length(), indexOfFirstSpace);
                            cmdWithoutSort = value.substring(indexOfFirstSpace + 1);
                        }
                    } catch (Exception fale) {
                        cmdWithoutSort = "Invalid:" + value;
                    }

                    // The map key becomes the entry id, which doCmdExecCmd later receives as id.
                    // The three commands matched below, compared case-insensitively, also publish
                    // their key under crawlercmd, rs1 and rs2.
                    cmdList.add(cmdWithoutSort).setId(key).setSort(cmdSortKey);
                    if ("startcrawler".equalsIgnoreCase(cmdWithoutSort)) {
                        json.put("crawlercmd", key);
                    }
                    if ("restartpicapportserver".equalsIgnoreCase(cmdWithoutSort)) {
                        json.put("rs1", key);
                    }
                    if ("restartpicapportserver dbinit".equalsIgnoreCase(cmdWithoutSort)) {
                        json.put("rs2", key);
                    }

                }
                cmdList.addToJson(json, "cmds");

                //Define which file are editable
                KeyValueList editFileList = new KeyValueList();
                editFileList.add("picapport.properties");
                // getThesaurusFiles(true) supplies the names. Each is offered as thesaurus/<name>,
                // the id form that doCmdEditFile parses.
                for (String tName : FuzzySearchManager.getInstance().getThesaurusFiles(true)) {
                    editFileList.add("thesaurus" + "/" + tName);
                }
                editFileList.addToJson(json, "editfile");

            }
        } catch (Exception e) {
            return handleExpectedException("PicApportJsonServlet.GetServerAdminData", res.getString("Error"), e);
        }

        return json;

    }

    /**
     * Resolves the directory relative to the PicApport home, fills one section from its files and
     * writes it under key. key also serves as the section name used in link labels and palog URLs.
     */
    public void addLogfilesFromDir(JSONObject json, PicApportProperties properties, String relDirToPapHome, String key) {
        KeyValueList panelSection = new KeyValueList();
        addLogfilesFromDir(key, panelSection, properties.getFileInPicApportHome(relDirToPapHome).listFiles());
        panelSection.addToJson(json, key, true);

    }

    public void addLogfilesFromDir(final String section, KeyValueList logFileList, File[] listFiles) {
        // Only files whose names end in .log or start with picapport, both compared in lower case,
        // are listed; other files are skipped.
        for (File logFile : listFiles) {
            String logName = logFile.getName();
            if (logName.toLowerCase().endsWith(".log") || logName.toLowerCase().startsWith("picapport")) {
                addLogfileToList(section, logFileList, logFile);
            }
        }
    }

    public void addLogfileToList(final String section, KeyValueList logFileList, File logFile) {
        // Builds the label and link for one file. In section letsencrypt, a 5000-byte le.log
        // becomes "letsencrypt/le.log (<date> 4kb)" linked to palog?d=letsencrypt&f=le.log; in the
        // main logfiles section the prefix is left out. The size uses integer division, so files
        // under 1024 bytes show 0kb. The formatted modification date is the sort key, so entries
        // are ordered by that string.
        String dateStr = GenDate.getDateFormat(4).format(new Date(logFile.lastModified()));
        String logName = logFile.getName();
        logFileList.addLink((!"logfiles".equals(section) ? section + "/" : "") + logName + " (" + dateStr + " " + (logFile.length() / 1024) + "kb)", "palog?d=" + section + "&f=" + logName).setSort(dateStr);
    }

    public JSONObject doCmdTestIfVidNeedsUpdate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Reports false only when the view was created strictly after the latest database update
        // or insert. An unknown vid, or equal timestamps, report true.
        JSONObject json = new JSONObject().put("status", "OK");
        int vid = StringUtil.string2int(request.getParameter("vid"));

        boolean needsUpdate = true;
        IPicApportViewSession viewSession = PicApportSession.getInstance(request).getViewSession(vid);
        if (viewSession != null) {
            if (viewSession.getTimeStampCreated() > PicApportStatus.getInstance().getLatestUpdateOrInsertTimestamp()) {
                needsUpdate = false;
            }
        }
        json.put("vidNeedsUpdate", needsUpdate);
        return json;
    }

    /**
     * produces a text specifying action for the original format for this photo
     * (e.g. view metadata in 3d pdf)
     *
     * @param request HTTPServletRequest, with additional vid,index to choose
     * photo
     *
     * @return JSONObject contains "text" with description for action
     */
    public JSONObject doCmdGetViewOriginalText(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Stays NORESULT unless the photo's file was produced by a plugin and the plugin manager
        // has a descriptor for the original file. Then text is the descriptor's localized
        // menudownload.text, with the ShowInNewTab resource as fallback.
        JSONObject json = new JSONObject().put("status", "NORESULT");

        int vid = StringUtil.string2int(request.getParameter("vid"));
        int index = StringUtil.string2int(request.getParameter("index"));

        if (GenLog.isTracelevel(4)) {
            GenLog.dumpDebugMessage("PicApportJsonServlet.doCmdGetViewOriginalText:" + vid + "," + index);
        }

        PicApportSession picSession = PicApportSession.getInstance(request);

        IPicApportViewSession viewSession = picSession.getViewSession(vid);

        if (viewSession != null) {
            viewSession.getPhoto(index);
            PhotoInFileSystem fileData = viewSession.getPhotoFile(index);
            if (fileData.isCreatedByPlugin()) {
                PluginManager pluginManager = PluginManager.getInstance();
                OtherFormatsDescriptor descriptor = pluginManager.getPlugInDescriptor(fileData.getOriginalFile());
                if (descriptor != null) {
                    json.put("text", descriptor.getLocalisedText("menudownload.text", res.getString("ShowInNewTab")));
                    json.put("status", "OK");
                }
            }
        }
        return json;
    }

    /**
     * checks if PicApport is in update mode. Provides some important and global
     * server status information
     *
     * @param request HttpServletRequest with optional "clearNewPhotos" flag to
     * update user's last logoff time and photo count
     * @param response HttpServletResponse
     *
     * @return JSONObject
     */
    public JSONObject doCmdGetStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Starts from the global status object and then adds per-user data. The implicit logon
        // must run first, because only afterwards does the user session reflect a sid or atu
        // carried by this request.
        JSONObject json = PicApportStatus.getInstance().toJSON();

        boolean markerClearNewPhotos = Boolean.parseBoolean(request.getParameter("clearNewPhotos"));
        // getCrypt=true makes toJSON include the extra crypt data. parseBoolean treats any value
        // other than "true", ignoring case, as false.
        boolean withInitialPwAndRsaPw = Boolean.parseBoolean(request.getParameter("getCrypt"));

        // if there is no valid user session, try logon
        // this is done to make json request cmd=GetStatus start with sid setting work
        PicApportSession picSession = PicApportSession.getInstance(request);
        validateUserSessionWithImplicitLogon(picSession, request, response);
        UserSession userSession = picSession.getUserSession();

        // clearNewPhotos stores the current time both persistently through UserManager and in the
        // live session. This happens before checkForNewPhotos, so the new-photo count is computed
        // against the fresh marker.
        if (markerClearNewPhotos) {
            long now = System.currentTimeMillis();
            UserManager.getInstance().setUserMarker(userSession.getUid(), now);
            userSession.setMarkerNewPhotos(now);
        }

        // update result count for new photos
        userSession.checkForNewPhotos();

        // write userSession to json (+ optional crypt parameter)
        json.put("user", userSession.toJSON(withInitialPwAndRsaPw));

        // write "webDAVisConfigured" to json
        json.put("webDAVisConfigured", PicApportProperties.getInstance().isWebDAVconfigured());

        // If groovy addons are used, write names of available addons to json
        GroovyManager.getInstance().addAddonsToJSON(json, userSession);
        
        return json;
    }

    /**
     * keeps the session alive from client side.
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     *
     * @return JSONObject
     *
     * @throws Exception
     */
    public JSONObject doCmdStillAlive(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject json = new JSONObject().put("status", "OK");
        // update the session from client side.
        try {
            // Fetching the session instance is the whole effect. An exception from it is turned
            // into the error JSON.
            PicApportSession.getInstance(request);
        } catch (Exception e) {
            json = handleExpectedException("PicApportJsonServlet.doCmdStillAlive", res.getString("Error"), e);
        }
        return json;
    }

    /**
     * processes a PicApport processing request (real work is done in
     * PhotoSelectionProcessor classes)
     *
     * @param request HttpServletRequest, with additional "sel" for selection
     * and "data" JSONObject with "proc" identifying the job, taken by
     * Photoselectionprocessor
     * @param response HttpServletResponse
     *
     * @return JSONObject with "reqStatus": error or progression
     */
    public JSONObject doCmdProcessSelection(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Runs a batch job across several requests. The request with cnt=1 collects the files,
        // either one photo via index or the 0/1 string sel over the view, and creates a processor
        // that issues a token. Later requests send that token back. Every request advances the job
        // through processSelection and returns its status under reqstatus, and reqabort=true is
        // passed on to stop the job.
        JSONObject json = new JSONObject().put("status", "OK");
        String message = null;

        try {
            String sel = request.getParameter("sel");
            int vid = StringUtil.string2int(request.getParameter("vid"));
            int cnt = StringUtil.string2int(request.getParameter("cnt"));
            int singleIndex = -1;
            // A present index means a single-photo job; -1 marks its absence.
            if (null != request.getParameter("index")) {
                singleIndex = StringUtil.string2int(request.getParameter("index"));
            }

            boolean reqabort = getOptionalBooleanFromParameter(request, "reqabort", false);
            String token = request.getParameter("token");

            String data = request.getParameter("data");
            JSONObject jsonData = new JSONObject(data);
            String procId = jsonData.getString("proc");

            boolean updateRating = false;
            boolean processAll = false;
            // pars.processAll selects every photo of the view and makes the sel string irrelevant.
            if (null != jsonData && jsonData.has("pars")) {
                JSONObject pars = jsonData.getJSONObject("pars");
                if (pars.has("processAll")) {
                    processAll = pars.getBoolean("processAll");
                }
            }
            if (GenLog.isTracelevel(4)) {
                String info = " token=" + token + " ";
                GenLog.dumpDebugMessage("PicApportJsonServlet.doCmdProcessSelection:" + procId + info + ":" + cnt + " processAll=" + processAll + " " + data);
                if (cnt == 1) {
                    GenLog.dumpDebugMessage(singleIndex >= 0 ? "Process one photo index=" + singleIndex : sel);
                }
            }
            PicApportSession picSession = PicApportSession.getInstance(request);
            UserSession userSession = picSession.getUserSession();
            IPicApportViewSession viewSession = picSession.getViewSession(vid);
            if (cnt == 1) {
                //New request - create token and process first photo
                PicApportFotoList fotoNamesWithFullPath;
                int[] filterList;
                // A single-photo job needs no sel. It also honors updateRating, which refreshes
                // the rating at that index after processing.
                if (singleIndex >= 0) {
                    List<String> list = new ArrayList<>();
                    list.add(viewSession.getPhoto(singleIndex).getFilePathName());
                    fotoNamesWithFullPath = new PicApportFotoList(list);
                    filterList = new int[]{singleIndex};
                    updateRating = jsonData.has("updateRating");
                } else {
                    // A selection job needs the view to still exist; a missing vid throws and
                    // produces the error JSON.
                    if (null == viewSession) {
                        throw new Exception("ViewSession expired.");
                    }
                    fotoNamesWithFullPath = viewSession.getFilteredFileList(sel, processAll);
                    // The index list is built from the same sel and processAll as the file list so
                    // the two line up; a mismatch throws.
                    filterList = getIndexListFromFilter(fotoNamesWithFullPath, sel, processAll);
                }
                token = userSession.createPhotoSelectionProcessor(procId, jsonData, fotoNamesWithFullPath, filterList, vid);
            }

            JSONObject reqStatus = userSession.processSelection(token, jsonData, reqabort).toJson();
            json.put("reqstatus", reqStatus);
            // The rating is refreshed after processSelection, and only on the starting request of
            // a single-photo job, because updateRating is set only there.
            if (updateRating) {
                viewSession.updateRating(singleIndex, userSession.getUid());
            }

        } catch (Exception e) {
            json = handleExpectedException("PicApportJsonServlet.doCmdProcessSelection", res.getString("Error"), e);
        }

        return json;
    }

    /**
     * Converts sel into the view indexes of its '1' characters and checks that their count equals
     * the file list size. Example: sel "01101" with a list of 3 files gives [1, 2, 4]; with
     * processAll and 3 files it gives [0, 1, 2]. More '1's than files throws the -1 variant as
     * soon as the array is full, and fewer throws the -2 variant after the loop.
     */
    private int[] getIndexListFromFilter(PicApportFotoList fotoNamesWithFullPath, String sel, boolean processAll) {
        int[] filterList;
        filterList = new int[fotoNamesWithFullPath.size()];
        int indexRes = 0;
        // With processAll, the bound comes from the list size and sel is never read, so sel may
        // then be absent.
        for (int i = 0, imax = processAll ? fotoNamesWithFullPath.size() : sel.length(); i < imax; i++) {
            if (processAll || sel.charAt(i) == '1') {
                if (indexRes >= filterList.length) {
                    throw new IllegalStateException("Photofilter differs from IndexList-1. May be photos have been deleted by other users.");
                }
                filterList[indexRes] = i;
                indexRes++;
            }
        }
        if (indexRes != filterList.length) {
            throw new IllegalStateException("Photofilter differs from IndexList-2. May be photos have been deleted by other users.");
        }
        return filterList;
    }

    /**
     * updates a map marker
     *
     * @param request HttpServletRequest, with additional "data" JSONObject and
     * optional vid,index to select a photo
     * @param response HttpServletResponse
     *
     * @return JSONObject filled by MapManager.updateMapMarker or error messages
     */
    public JSONObject doCmdUpdateMapMarker(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject json = new JSONObject().put("status", "OK");

        try {
            // The marker update is tied to a photo only when both vid and index are present and
            // non-negative; otherwise MapManager receives a null photo. MapManager writes its
            // result into json directly, and the final answer, whether an error or not, is logged
            // at trace level 4.
            String data = request.getParameter("data");
            JSONObject jsonData = new JSONObject(data);
            PicApportSession picSession = PicApportSession.getInstance(request);

            Photo photo = null;
            if (null != request.getParameter("vid") && null != request.getParameter("index")) {
                int vid = StringUtil.string2int(request.getParameter("vid"));
                int index = StringUtil.string2int(request.getParameter("index"));
                if (vid >= 0 && index >= 0) {
                    IPicApportViewSession viewSession = picSession.getViewSession(vid);
                    photo = viewSession.getPhoto(index);
                }
            }
            MapManager.getInstance().updateMapMarker(photo, jsonData, json);

        } catch (Exception e) {
            json = handleExpectedException("PicApportJsonServlet.doCmdUpdateMapMarker", res.getString("Error"), e);
        }

        if (GenLog.isTracelevel(4)) {
            GenLog.dumpDebugMessage("PicApportJsonServlet.doCmdUpdateMapMarker.return:" + json.toString());
        }

        return json;
    }

    /**
     * checks for the first "numThumbs" photos of a view if they contain the
     * given tag
     *
     * @param request HttpServletRequest, with vid and "data" JSONObject
     * containing "numThumbs", "tag" and "id" of the tag type
     * @param response HttpServletResponse
     *
     * @return JSONObject with "sel": array of booleans, or error messages
     */
    public JSONObject doCmdSelectByTag(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject json = new JSONObject().put("status", "OK");

        try {

            // Checks the first numThumbs photos of the view with one database read per photo, and
            // answers sel as one boolean per position in view order. id picks the tag source: the
            // caller's user tags, the keywords or the persons; any other id throws. Matching uses
            // List.contains, so equality is exact and "Beach" does not match "beach".
            int vid = StringUtil.string2int(request.getParameter("vid"));
            String data = request.getParameter("data");
            JSONObject jsonData = new JSONObject(data);
            PicApportSession picSession = PicApportSession.getInstance(request);
            IPicApportViewSession viewSession = picSession.getViewSession(vid);

            JSONArray jsonArr = new JSONArray();
            int numThumbs = jsonData.getInt("numThumbs");
            String selectedTag = jsonData.getString("tag");
            List<String> tagList = null;
            String userId = picSession.getUserSession().getUid();
            try (DbWrapper dbWrapper = PicApportDBService.getInstance().getDbWrapper();) {
                for (int i = 0; i < numThumbs; ++i) {
                    ODocument photoRecord = dbWrapper.getPhotoDocument(viewSession.getPhotoRecId(i));
                    Photo photo = dbWrapper.getPhoto(photoRecord);
                    switch (jsonData.getString("id")) {
                        case "pa-editmeta-usertags":
                            tagList = dbWrapper.getUserTagsForPhoto(photoRecord, userId).getTagsAsList();
                            break;
                        case "pa-editmeta-keywords":
                        case "pa-editmeta-persons":
                            tagList = "pa-editmeta-keywords".equals(jsonData.getString("id")) ? photo.getKeywordsAsList() : photo.getPersonsAsList();
                            break;
                        default:
                            throw new RuntimeException("doCmdSelectByTag invalid id: " + jsonData.getString("id"));
                    }
                    jsonArr.put(tagList.contains(selectedTag));
                }
            }
            json.put("sel", jsonArr);

        } catch (Exception e) {
            json = handleExpectedException("PicApportJsonServlet.doCmdSelectByTag", res.getString("Error"), e);
        }

        if (GenLog.isTracelevel(4)) {
            GenLog.dumpDebugMessage("PicApportJsonServlet.doCmdSelectByTag.return:" + json.toString());
        }

        return json;
    }

    /**
     * logs on a user
     *
     * @param request HttpServletRequest, with "uid", "pw", "sp" and optional
     * "appDevId", "appDevToken"
     * @param response HttpServletResponse
     *
     * @return JSONObject with "status" and "user" on success
     */
    public JSONObject doCmdLogon(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The answer starts as NOTAUTHORIZED and becomes OK only when doLogon succeeds; then the
        // session cookie is set and the user is described without crypt data. The session's RSA
        // key pair and the client address are passed to doLogon, and sp is parsed as the savepw
        // flag.
        UserSession userSession = PicApportSession.getInstance(request).getUserSession();
        JSONObject returnJson = new JSONObject().put("status", "NOTAUTHORIZED");
        String uid = request.getParameter("uid");
        String pw = request.getParameter("pw");
        boolean savepw = Boolean.parseBoolean(request.getParameter("sp"));
        String appDevId = request.getParameter("appDevId");
        String appDevToken = request.getParameter("appDevToken");
        if (userSession.doLogon(uid, pw, savepw, userSession.getRsa1024CryptKeyPair(), request.getRemoteAddr(), appDevId, appDevToken)) {
            userSession.setCookieInResponse(response);
            returnJson.put("user", PicApportSession.getInstance(request).getUserSession().toJSON(false));
            returnJson.put("status", "OK");
        }
        return returnJson;
    }

    /**
     * logs off the current user
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     *
     * @return JSONObject with "status" and "user"
     */
    public JSONObject doCmdLogoff(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Logs off, drops every view session of this browser session and sends a cookie that
        // removes the token. The user returned is the session's state after the logoff.
        JSONObject json = new JSONObject().put("status", "OK");
        PicApportSession picSession = PicApportSession.getInstance(request);
        UserSession userSession = picSession.getUserSession();
        userSession.doLogoff(request.getRemoteAddr());
        picSession.removeAllViewSessions();
        response.addCookie(userSession.getRemoveTokenCookie());
        json.put("user", PicApportSession.getInstance(request).getUserSession().toJSON(false));
        return json;
    }

    public JSONObject doCmdGetDbInitMsg(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The message is fetched only during the initial database build; otherwise an empty string
        // is sent. It is escaped for HTML before it is sent.
        boolean isInitialBuild = PicApportStatus.getInstance().isInInitialDbBuild();
        String initialBuildMessage = "";
        if (isInitialBuild) {
            initialBuildMessage = PicApportStatus.getInstance().getInitialBuildMessage();
        }
        return new JSONObject().put("status", "OK").put("isInInitialBuild", isInitialBuild).put("initialBuildMessage", escapeHtml(initialBuildMessage));

    }

    /**
     * runs an query for a given picapport-query text, store result in a new
     * viewid. Doesn't store query in picapport-query-manager
     *
     * @param request HttpServletRequest "query","sort"
     * @param response HttpServletResponse
     *
     * @return JSONObject "vid", "mesage" for errors, "user". Contains
     * ("numPhotos","sort" or "numPhotos"=0, "numPhotos"=0 and "invalidSid"
     * message for converted sid parameter)
     */
    public JSONObject doCmdRunQuery(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Runs query and sort in a new view of this session without storing the query in the query
        // manager. The implicit logon runs first, so the view is created under the identity the
        // request names. With hits the answer has OK, vid, count, a localized message, the query
        // and the map rectangle; without hits it has NORESULT, vid and 0.
        String queryString = request.getParameter("query");
        String sort = request.getParameter("sort");

        // if there is no valid user session, try logon
        // this is done to make json request cmd=RunQuery start with sid setting work
        PicApportSession picSession = PicApportSession.getInstance(request);
        validateUserSessionWithImplicitLogon(picSession, request, response);
        UserSession userSession = picSession.getUserSession();

        IPicApportViewSession viewSession = picSession.createViewSessionQuery(queryString, sort);

        JSONObject json = new JSONObject();
        if (viewSession.getNumPhotos() > 0) {
            json.put("status", "OK").
                    put("vid", viewSession.getVid()).
                    put("numPhotos", viewSession.getNumPhotos()).
                    put("message", StringUtil.getFormattedString(res, "MsgNPhotosFoundForQuery", "" + viewSession.getNumPhotos())).
                    put("query", viewSession.getQuery()).
                    put("maprect", viewSession.getGeoRect().toJSON());

        } else {
            json.put("status", "NORESULT").
                    put("vid", viewSession.getVid()).
                    put("numPhotos", 0).
                    put("query", viewSession.getQuery());
            // invalidSid is added only when a sid was sent and the session is still not valid
            // after the logon attempt. It carries the ErrorSharedUrl text.
            if (!userSession.isValid() && request.getParameter("sid") != null) {
                json.put("invalidSid", res.getString("ErrorSharedUrl"));
            }
        }

        // write userSession to json
        json.put("user", userSession.toJSON(false));

        // if this is a SID then user is not logged in
        if (userSession.hasSid()) {
            // When the session came from a sid, its user name becomes the title.
            json.put("title", userSession.getName());
        }
        return json;
    }

    /**
     * compiles the ratings (likes from different users) to a string ready to
     * display on gui
     *
     * @param request vid, max: maximal number of user to display by name. If
     * there are more, the remaind count is displayed "Other"
     * @param response HttpServletResponse
     *
     * @return JSONObject "ratings" string array0=rating for index [and trailing
     * | for all indexes] +"," + maxRatings+ "," + combinded-usernames, e.g.
     * +,4,anna,ben,carl array1=tooltip for ratings, e.g.
     * "Rating 4: anna,ben,carl,Other"
     */
    public JSONObject doCmdGetRatingData(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // ratings is an empty string when the caller lacks metadata access or the vid is unknown.
        // Otherwise the view builds it, using max as the limit of names shown and the caller's
        // uid.
        String ratingString = "";
        if (hasPermission(request, Permission.PAP_ACCESS_METADATA)) {
            int vid = StringUtil.string2int(request.getParameter("vid"));
            int max = StringUtil.string2int(request.getParameter("max"));
            IPicApportViewSession viewSession = PicApportSession.getInstance(request).getViewSession(vid);
            if (viewSession != null) {
                ratingString = viewSession.getRatingString(max, PicApportSession.getInstance(request).getUserSession().getUid());
            }
        }

        JSONObject json = new JSONObject();
        json.put("status", "OK").
                put("ratings", ratingString);
        return json;
    }

    /**
     * updatfes the side menu for webDAV urls (redirect urls)
     *
     * @param request
     * @param response
     *
     * @return
     *
     * @throws Exception
     */
    public JSONObject doCmdGetWebDAVurls(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Mount points come from the properties, given this request and the caller's uid.
        List<String> webDAVurls
                = PicApportProperties.getInstance().getMountpointsForUser(request, PicApportSession.getInstance(request).getUserSession().getUid());

        JSONObject json = new JSONObject();
        json.put("status", "OK").
                put("webDAVurls", webDAVurls);
        return json;
    }

    /**
     * updates the left side folder panel with the active user config
     *
     * @param request
     * @param response
     *
     * @return
     *
     * @throws Exception
     */
    public JSONObject doCmdGetFoldersAsHtml(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The root folders of this session are filtered by the user session before rendering, so
        // the HTML contains only the roots that filter lets through.
        PicApportSession picSession = PicApportSession.getInstance(request);
        String html
                = PicApportFolderServlet.parseFolders(request, picSession.getUserSession().filterRoots(picSession.getRootFolders()), null, null);

        JSONObject json = new JSONObject();
        json.put("status", "OK").
                put("html", html);
        return json;
    }

    /**
     * Allows admin user or admin group member to change the external url to
     * current server url for shared links
     *
     * @param request
     * @param response
     *
     * @return
     *
     * @throws Exception
     */
    public JSONObject doCmdSetServerURLforLinks(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            // Either the group admin or the user admin permission is enough. The protocol, server
            // and port of the current request become the external address for shared links, so the
            // address stored is the one this request arrived through.
            Permission[] permissions = new Permission[]{Permission.PAP_ADMIN_GROUP, Permission.PAP_ADMIN_USER};
            checkHasOneOfThesePermissions(request, permissions);

            JSONObject json = new JSONObject().put("status", "OK");
            String serverPlusPort = PicApportResourceServlet.getServerPortAndProtocolFromReq(request);
            PicApportProperties.getInstance().setServerExternalAddressForSharedLinks(serverPlusPort);
            json.put("message", res.getString("CurrentURLForLinksChanged") + " " + serverPlusPort);
            return json;
        } catch (Exception e) {
            return handleExpectedException("PicApportJsonServlet.SetServerURLforLinks", res.getString("Error"), e);
        }
    }

    /**
     * creates a link for current search results to the specified client id
     *
     * @param request
     * @param response
     *
     * @return
     *
     * @throws Exception
     */
    public JSONObject doCmdSharePhotos(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            checkPermission(request, Permission.PAP_ACCESS_SHARE);
            UserManager userManager = UserManager.getInstance();
            JSONObject json = new JSONObject().put("status", "OK");

            //Getparameters
            PicApportSession picSession = PicApportSession.getInstance(request);
            int vid = StringUtil.string2int(request.getParameter("vid"));
            long validForMilliseconds = StringUtil.string2long(request.getParameter("valid"));
            // valid is a duration in milliseconds: 86400000 gives an expiry one day from now,
            // while 0 or a negative value gives 0, which is stored as never expiring.
            long expiresAt = validForMilliseconds > 0 ? System.currentTimeMillis() + validForMilliseconds : 0L; //0 = never expires
            int firstMarked = -1;
            String charFilter = request.getParameter("sel");
            String requestName = request.getParameter("name");
            String name = requestName == null ? "" : requestName.trim();

            IPicApportViewSession viewSession = PicApportSession.getInstance(request).getViewSession(vid);
            PicApportFotoList fotoList = viewSession.getFilteredFileList(charFilter, false);
            int markedIndexInShare = 0;

            // firstMarked is the position of the first marked photo within the shared subset, not
            // within the view. With sel "1011" and only view index 3 marked, the selected indexes
            // 0, 2 and 3 map to share positions 0, 1 and 2, so firstMarked is 2. Marked photos
            // outside the selection are ignored, and -1 means none.
            for (int i = 0; i < charFilter.length(); i++) {
                if (charFilter.charAt(i) == '1') {
                    if (viewSession.isPhotoMarked(i)) {
                        firstMarked = markedIndexInShare;
                        break;
                    }
                    markedIndexInShare++;
                }
            }

            if (GenLog.isTracelevel(4)) {
                GenLog.dumpDebugMessage("PicApportJsonServlet.doCmdSharePhotos fotos to share: marked=" + firstMarked);
                fotoList.dump();
            }

            //create user for share and create sid
            CcUser2UserDAO user = userManager.createUserForShare(name, expiresAt, fotoList);
            String sid = userManager.getCcum().createAccessToken(user.getId(), "TOKEN_SHARE", true);
            String serverAddress = PicApportResourceServlet.createUrlStringForLink(request, PicApportServlet.getServletPath(), null);
            String userDesc = "NumPhotos=" + fotoList.size() + "\nCreated=" + GenDate.getDateFormat(4).format(new Date()) + "\nExpires=" + (expiresAt > 0 ? GenDate.getDateFormat(4).format(new Date(expiresAt)) : "never");
            // The user is read again by id after the token is created. Then the description (photo
            // count, creation date, expiry or never) and firstMarkedIndex are set and written
            // through updateUser.
            user = UserManager.getInstance().getCcum().getUser(user.getId());
            user.setDescription(userDesc);
            if (firstMarked >= 0) {
                user.setAttribute("firstMarkedIndex", firstMarked);
            }
            UserManager.getInstance().getCcum().updateUser(user);

            json.put("baseUrl", serverAddress);
            json.put("sid", sid);

            return json;
        } catch (Exception e) {
            return handleExpectedException("PicApportJsonServlet.SharePhotos", res.getString("Error"), e);
        }
    }

    /**
     * creates metadata information for all photos on a view session, as
     * description in webcommon data format
     *
     * @param request sel and vid to select source view session and photos of
     * interest: selString consisting of 0 and 1, marking photos or not
     * @param response HttpServletResponse
     *
     * @return JSONObject with "metadata": - consolidated metadata for
     * tags,odering,rating
     */
    public JSONObject doCmdGetMetadataForSelection(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {

            Permission[] permissions = new Permission[]{Permission.PAP_ACCESS_METADATA, Permission.PAP_EDITMETA_MYTAGS_TAGS};
            // Either metadata access or the mytags tag-editing permission opens the command. Each
            // permission is then passed separately as a flag, together with the caller's uid, to
            // the view's consolidation.
            checkHasOneOfThesePermissions(request, permissions);

            JSONObject json = new JSONObject().put("status", "OK");

            //Getparameters
            PicApportSession picSession = PicApportSession.getInstance(request);
            int vid = StringUtil.string2int(request.getParameter("vid"));
            String charFilter = request.getParameter("sel");

            IPicApportViewSession viewSession = picSession.getViewSession(vid);
            if (viewSession == null) {
                throw new RuntimeException("Invalid vid:" + vid);
            }

            json.put("metadata", viewSession.getMetadataForSelection(charFilter, hasPermission(request, Permission.PAP_ACCESS_METADATA), hasPermission(request, Permission.PAP_EDITMETA_MYTAGS_TAGS), picSession.getUserSession().getUid()).toJson());
            return json;
        } catch (Exception e) {
            return handleExpectedException("PicApportJsonServlet.GetMetadataForSelection", res.getString("Error"), e);
        }
    }

    /**
     * view session records if photos were marked by user
     *
     * @param request
     * @param response
     *
     * @return
     * @throws java.lang.Exception
     */
    public JSONObject doCmdMarkPhotos(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            // remove greater than 0 unmarks and 0 or less marks. sel is the filter string of the
            // client's last photo list and is passed on with the index. numMarked is the count the
            // view reports after the change.
            checkPermission(request, Permission.PAP_FEATURE_THUMBS_CANSELECT);

            JSONObject json = new JSONObject().put("status", "OK");

            PicApportSession picSession = PicApportSession.getInstance(request);
            int vid = StringUtil.string2int(request.getParameter("vid"));
            int index = StringUtil.string2int(request.getParameter("index"));
            int remove = StringUtil.string2int(request.getParameter("remove"));
            String lastGetPhotosSelFilter = request.getParameter("sel");

            IPicApportViewSession viewSession = picSession.getViewSession(vid);
            if (viewSession != null) {
                int numMarked = viewSession.markPhotoByIndex(index, remove > 0, lastGetPhotosSelFilter);
                json.put("numMarked", numMarked);
            } else {
                json.put("status", "NORESULT");
            }
            return json;
        } catch (Exception e) {
            return handleExpectedException("PicApportJsonServlet.MarkPhotos", res.getString("Error"), e);
        }
    }

    /**
     * checks if photo at index in vid2 can be referenced by corresponding index
     * in vid1
     *
     * @param request
     * @param response
     *
     * @return
     * @throws java.lang.Exception
     */
    public JSONObject doCmdMapIndex(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject json = new JSONObject().put("status", "OK");

            PicApportSession picSession = PicApportSession.getInstance(request);
            int vid1 = StringUtil.string2int(request.getParameter("fromVid"));
            int vid2 = StringUtil.string2int(request.getParameter("toVid"));
            int index = StringUtil.string2int(request.getParameter("index"));

            IPicApportViewSession viewSession1 = picSession.getViewSession(vid1);
            IPicApportViewSession viewSession2 = picSession.getViewSession(vid2);
            int indexDest = -1;
            // Translates an index of fromVid into the matching index of toVid. The answer is
            // NORESULT when either view is unknown or the mapping returns a negative index.
            if (viewSession1 != null && viewSession2 != null) {
                indexDest = viewSession2.mapIndex(viewSession1, index);
            }

            if (indexDest >= 0) {
                json.put("index", indexDest);
            } else {
                json.put("status", "NORESULT");
            }
            return json;
        } catch (Exception e) {
            return handleExpectedException("PicApportJsonServlet.MapIndex", res.getString("Error"), e);
        }
    }

    /**
     * manages a user-option for the current user
     *
     * @param request opt with option string provide by gui, not generalized to
     * manage any useOption
     * @param response HttpServletResponse
     *
     * @return JSONObject
     */
    public JSONObject doCmdSetOption(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {

            // The option string is interpreted entirely by the user session, which receives json
            // and may add fields to the answer.
            checkPermission(request, Permission.PAP_ADMIN_USEROPTIONS);
            JSONObject json = new JSONObject().put("status", "OK");

            String opt = request.getParameter("opt");
            PicApportSession picSession = PicApportSession.getInstance(request);
            UserSession userSession = picSession.getUserSession();

            userSession.setOptionFromCmdString(opt, json);

            return json;
        } catch (Exception e) {
            return handleExpectedException("PicApportJsonServlet.SetOption", res.getString("Error"), e);
        }

    }

    /**
     * manages user quick buttons
     *
     * @param request tagId selects the user-TAG for configuration, ex. HASHTAGS,
     * KEYWORDS, PERSONS,... tagValue: value of the quickbutton to change in
     * configuration
     * @param response HttpServletResponse
     *
     * @return JSONObject with the quick buttons for tagId
     */
    public JSONObject doCmdUpdateQuickTagButtons(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {

            String tagId = request.getParameter("tagId");
            String userTagValue = request.getParameter("tagValue");

            // The answer is the quick-button JSON for tagId as built by the manager, not a status
            // object created here. Only errors get the usual status ERROR shape.
            QuickButtonManager quickButtonManager = (PicApportSession.getInstance(request).getUserSession()).getQuickButtonManager();
            quickButtonManager.updateQuickButtons(PicApportSession.getInstance(request).getUserSession().getUid(), tagId, userTagValue);
            return quickButtonManager.getQuickButtonsForIdAsJSON(tagId);
        } catch (Exception e) {
            return handleExpectedException("PicApportJsonServlet.UpdateQuickTagButtons", res.getString("Error"), e);
        }

    }

    /**
     * creates/deletes the mytag Like for the given photo for current user.
     * Request has vid,index to select photo
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     *
     * @return JSONObject index
     */
    public JSONObject doCmdToggleLike(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            // Refused in demo mode, before the permission check. After the database update, the
            // user's tags are exported and then the view's rating for the index is refreshed.
            // updateLike receives json and may add its own fields next to status and index.
            if (PicApportProperties.getInstance().isDemoMode()) {
                throw new RuntimeException("Function not available in Demo mode");
            }

            checkPermission(request, Permission.PAP_EDITMETA_MYTAGS_LIKE);

            int vid = StringUtil.string2int(request.getParameter("vid"));
            int index = StringUtil.string2int(request.getParameter("index"));
            JSONObject json = new JSONObject().put("status", "OK");
            json.put("index", index);

            // User tags must be initialized; this is checked before any session or database
            // access.
            PicApportStatus.getInstance().checkUsertagsInitialized();

            PicApportSession picSession = PicApportSession.getInstance(request);

            IPicApportViewSession viewSession = picSession.getViewSession(vid);
            int recId = viewSession.getPhotoRecId(index);
            String uid = picSession.getUserSession().getUid();
            try (DbWrapper dbWrapper = PicApportDBService.getInstance().getDbWrapper();) {
                dbWrapper.updateLike(uid, recId, json, 2);
            }
            UserManager.getInstance().exportUserTags(uid);

            viewSession.updateRating(index, uid);

            return json;
        } catch (Exception e) {
            return handleExpectedException("PicApportJsonServlet.ToggleLike", res.getString("Error"), e);
        }
    }

    /**
     * toggles photo mark for given photo (see doCmdMarkPhotos cmd)
     *
     * @param request
     * @param response
     *
     * @return
     * @throws java.lang.Exception
     */
    public JSONObject doCmdToggleMark(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            checkPermission(request, Permission.PAP_FEATURE_THUMBS_CANSELECT);

            int vid = StringUtil.string2int(request.getParameter("vid"));
            int index = StringUtil.string2int(request.getParameter("index"));
            JSONObject json = new JSONObject().put("status", "OK");
            json.put("index", index);

            PicApportSession picSession = PicApportSession.getInstance(request);
            IPicApportViewSession viewSession = picSession.getViewSession(vid);
            // The current mark state is passed as the remove flag, which flips it: a marked photo
            // is unmarked and an unmarked one marked. isMarked reports the new state as the
            // negation of the old one. Unlike doCmdMarkPhotos, no sel filter is passed.
            boolean inEdit = viewSession.isPhotoMarked(index);
            int numMarked = viewSession.markPhotoByIndex(index, inEdit, null);
            json.put("numMarked", numMarked);
            json.put("isMarked", !inEdit);

            viewSession.updateRating(index, picSession.getUserSession().getUid());

            return json;

        } catch (Exception e) {
            return handleExpectedException("PicApportJsonServlet.ToggleMark", res.getString("Error"), e);
        }
    }

    /**
     * handles "start remote screen" command management from picapport js client
     *
     * @param request
     * @param response
     *
     * @return
     * @throws java.lang.Exception
     */
    public JSONObject doCmdScreenManagerRemoteScreen(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject json = new JSONObject().put("status", "OK");

            PicApportSession picSession = PicApportSession.getInstance(request);
            String uid = PicApportSession.getInstance(request).getUserSession().getUid();
            String data = request.getParameter("data");
            JSONObject jsonData = new JSONObject(data);
            // data.cmd selects the action. getDlgInfoRemoteScreen needs the receive permission and
            // returns the caller's uid and name and the available screen servers.
            // startRemoteScreen and stopRemoteScreen accept either receive permission. Any other
            // cmd passes that same check and answers OK without doing anything.
            if ("getDlgInfoRemoteScreen".equals(jsonData.getString("cmd"))) {
                checkPermission(request, Permission.PAP_FEATURE_SHARESCREEN_RECEIVE);
                CcUser2UserDAO user = UserManager.getInstance().getCcum().getUser(uid);
                String name = user.getName();
                json.put("uid", uid).put("name", name);
                json.put("server", PicApportScreenManager.getInstance().getAvailableServersAsJson());
            } else {
                checkHasOneOfThesePermissions(request,
                        new Permission[]{Permission.PAP_FEATURE_SHARESCREEN_RECEIVE,
                            Permission.PAP_FEATURE_SHARESCREEN_AUTORECEIVE});
                if ("startRemoteScreen".equals(jsonData.getString("cmd"))) {
                    json.put("name", jsonData.getString("name"));
                    // The client fingerprint ties the new screen client to this uid and request,
                    // and the manager writes its start result into json.
                    String clientFingerActivation = PicApportUtil.getClientFingerprint(uid, request);
                    PicApportScreenManager.getInstance().createScreenClient(picSession, clientFingerActivation, uid, jsonData, json);
                } else if ("stopRemoteScreen".equals(jsonData.getString("cmd"))) {
                    PicApportScreenManager.getInstance().removeSession(picSession);
                }
            }
            return json;
        } catch (Exception e) {
            return handleExpectedException("PicApportJsonServlet.doCmdScreenManagerRemoteScreen", res.getString("Error"), e);
        }
    }

    /**
     * handles "start share screen" command management from picapport js client
     *
     * @param request
     * @param response
     *
     * @return
     * @throws java.lang.Exception
     */
    public JSONObject doCmdScreenManagerShare(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            PicApportSession picSession = PicApportSession.getInstance(request);
            UserSession userSession = picSession.getUserSession();
            JSONObject json = new JSONObject().put("status", "OK");
            String data = request.getParameter("data");
            JSONObject jsonData = new JSONObject(data);
            // data is parsed before the permission check, so malformed data is reported as a JSON
            // error regardless of the caller's rights. Every subcommand needs the send permission,
            // and an unknown cmd answers OK without doing anything.
            checkPermission(request, Permission.PAP_FEATURE_SHARESCREEN_SEND);
            if ("getDlgInfoShareScreen".equals(jsonData.getString("cmd"))) {
                CcUser2UserDAO user = UserManager.getInstance().getCcum().getUser(userSession.getUid());
                json.put("uid", userSession.getUid()).put("name", user.getName());
                json.put("screens", PicApportScreenManager.getInstance().getAvailableClientsAsJson());
            } else if ("startShareScreen".equals(jsonData.getString("cmd"))) {
                String clientFingerActivation = PicApportUtil.getClientFingerprint(userSession.getUid(), request);
                PicApportScreenManager.getInstance().createScreenServer(picSession, clientFingerActivation, jsonData, userSession.getUid());
            } else if ("stopShareScreen".equals(jsonData.getString("cmd"))) {
                PicApportScreenManager.getInstance().removeSession(picSession);
            }
            return json;
        } catch (Exception e) {
            return handleExpectedException("PicApportJsonServlet.doCmdScreenManager", res.getString("Error"), e);
        }
    }

    /**
     * collects and stores photo status information and sends to screen clients
     *
     * @param request
     * @param response
     *
     * @return
     * @throws java.lang.Exception
     */
    public JSONObject doCmdScreenServerUpdate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String data = request.getParameter("data");
        // Parameter form: the data parameter is parsed and passed to the JSON-body form, which
        // unwraps an inner data object if there is one.
        return doCmdScreenServerUpdate(request, response, new JSONObject(data));
    }

    /**
     * collects and stores photo status information and sends to screen clients
     *
     * @param request
     * @param response
     *
     * @return
     * @throws java.lang.Exception
     */
    public JSONObject doCmdScreenServerUpdate(HttpServletRequest request, HttpServletResponse response, JSONObject jsonRequest) throws Exception {
        try {
            JSONObject json = new JSONObject().put("status", "OK");
            // The session's PaSid identifies the sender when the screen manager distributes the
            // update.
            checkPermission(request, Permission.PAP_FEATURE_SHARESCREEN_SEND);
            if (jsonRequest.has("data")) {
                jsonRequest = jsonRequest.getJSONObject("data");
            }

            PicApportSession picSession = PicApportSession.getInstance(request);
            PicApportScreenManager.getInstance().fireScreenUpdate(picSession.getPaSid(), jsonRequest);
            return json;
        } catch (Exception e) {
            return handleExpectedException("PicApportJsonServlet.doCmdScreenServerUpdate", res.getString("Error"), e);
        }
    }

    /**
     * asks the server if an update is ready for this client
     *
     * @param request
     * @param response
     *
     * @return
     * @throws java.lang.Exception
     */
    public JSONObject doCmdScreenServerPollForUpdate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject json = new JSONObject().put("status", "OK");
            Permission[] permissions = new Permission[]{Permission.PAP_FEATURE_SHARESCREEN_RECEIVE, Permission.PAP_FEATURE_SHARESCREEN_AUTORECEIVE};
            checkHasOneOfThesePermissions(request, permissions);
            PicApportSession picSession = PicApportSession.getInstance(request);
            // Either receive permission is enough. The manager writes any pending update for this
            // session's PaSid into json.
            PicApportScreenManager.getInstance().doPollForUpdate(picSession.getPaSid(), json);
            return json;
        } catch (Exception e) {
            return handleExpectedException("PicApportJsonServlet.doCmdScreenServerUpdate", res.getString("Error"), e);
        }
    }

    private List<String> getStringListFromJsonArray(JSONArray array) throws JSONException {
        // Copies the array in order, reading each element with getString.
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /**
     * returns all groups for group or user admins. Users who can only manage
     * shares get the shared links group only
     *
     * @param request
     * @param response
     *
     * @return
     * @throws java.lang.Exception
     */
    public JSONObject doCmdUmGetAllGroups(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // There are three outcomes. Group or user admins get every role in short form. Users who
        // may only manage shares get just the $shared group, which is created first if needed.
        // Everyone else gets an empty roles array. The full permission catalog is attached in all
        // three cases.
        JSONObject data = new JSONObject();
        data.put("roles", new JSONArray());
        if (hasOneOfThesePermissions(request, new Permission[]{Permission.PAP_ADMIN_GROUP, Permission.PAP_ADMIN_USER})) {
            // The admin branch replaces data with the manager's object, whose roles entry is read
            // below.
            data = UserManager.getInstance().getCcum().getAllRolesAsShortJSON();
        } else if (hasPermission(request, Permission.PAP_ADMIN_SHARES)) {
            UserManager.getInstance().createSharedLinksGroup();
            JSONObject sharedGroup = UserManager.getInstance().getCcum().getRoleAsJSON("$shared");
            data.getJSONArray("roles").put(sharedGroup);
        }
        JSONObject json = new JSONObject();
        json.put("status", "OK").
                put("roles", data.get("roles")).
                put("permissions", Permission.getAllPermissionsAsJSON());
        return json;
    }

    /**
     * returns a copy of one role data with key "role". The group $shared may
     * also be read with PAP_ADMIN_SHARES
     *
     * @param request
     * @param response
     *
     * @return
     * @throws java.lang.Exception
     */
    public JSONObject doCmdUmGetGroup(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String grpId = request.getParameter("grpid");

        // $shared can also be read with the share-admin permission; any other group needs group or
        // user admin. There is no catch here, so a refused check propagates to doGet when the
        // command is called directly. doCmdUmUpdateGroup and doCmdUmCreateGroup call it inside
        // their own try blocks.
        if ("$shared".equals(grpId)) {
            checkHasOneOfThesePermissions(request, new Permission[]{Permission.PAP_ADMIN_GROUP, Permission.PAP_ADMIN_USER, Permission.PAP_ADMIN_SHARES});
        } else {
            checkHasOneOfThesePermissions(request, new Permission[]{Permission.PAP_ADMIN_GROUP, Permission.PAP_ADMIN_USER});
        }

        JSONObject data = UserManager.getInstance().getCcum().getRoleAsJSON(grpId);
        JSONObject json = new JSONObject();
        json.put("status", "OK").put("role", data);
        return json;
    }

    /**
     * updated data of one group (ccuser2 role_id)
     *
     * @param request contains mandatory "grpid and json formated in string
     * encoded role}
     *
     * @return JSONObject with the updated group
     * @throws java.lang.Exception
     */
    public JSONObject doCmdUmUpdateGroup(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Group admin only. The three filter attributes are stored as empty strings when the role
        // JSON omits them, so leaving a filter out of the JSON clears it. After the role is saved,
        // its stored photo filter is passed to RoleFilterManager, and the group is returned
        // through doCmdUmGetGroup, which reads grpid from the same request.
        try {
            checkPermission(request, Permission.PAP_ADMIN_GROUP);
            JSONObject jrole = new JSONObject();
            String id = request.getParameter("grpid");
            CcUser2RoleDAO role = UserManager.getInstance().getCcum().getRole(id);
            String roleStr = request.getParameter("role");
            jrole = new JSONObject(roleStr);
            JSONObject attributes = jrole.getJSONObject("attributes");
            //            Photofilter (as picapport-query)
            String photofilter = "";
            if (attributes.has("fotofilter")) {
                photofilter = attributes.getString("fotofilter");
            }
            //            Update filter (as picapport-query)
            String updfilter = "";
            if (attributes.has("updatefilter")) {
                updfilter = attributes.getString("updatefilter");
            }
            //            Delete filter (as picapport-query)
            String delfilter = "";
            if (attributes.has("deletefilter")) {
                delfilter = attributes.getString("deletefilter");
            }

            role.setName(jrole.getString("name"));
            role.setDescription(jrole.getString("description"));
            role.setActive(jrole.getBoolean("active"));
            // The permission list is replaced in full by the list from the JSON, in its order.
            role.setPermissions(getStringListFromJsonArray(jrole.getJSONArray("permissions")));
            // Photofilter
            role.setAttribute("fotofilter", photofilter);
            // Update filter
            role.setAttribute("updatefilter", updfilter);
            // Delete filter
            role.setAttribute("deletefilter", delfilter);

            CcUser2RoleDAO specifiedGroup = UserManager.getInstance().getCcum().updateRole(role);
            // Initialise filter in Filtermanager
            RoleFilterManager.getInstance().updateFilter(specifiedGroup.getId(), specifiedGroup.getAttribute("fotofilter"));

            return doCmdUmGetGroup(request, response);
        } catch (Exception e) {
            return handleUMExpectedException("PicApportJsonServlet.doCmdUmUpdateGroup", e);
        }

    }

    /**
     * deletes a group
     *
     * @param request
     * @param response
     *
     * @return
     * @throws java.lang.Exception
     */
    public JSONObject doCmdUmDeleteGroup(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            checkPermission(request, Permission.PAP_ADMIN_GROUP);
            JSONObject json = new JSONObject();
            String grpId = request.getParameter("grpid");
            // Deletion goes through UserManager, and the answer echoes the grpid.
            UserManager.getInstance().deleteRole(grpId);
            json.put("status", "OK").put("id", grpId);
            return json;
        } catch (Exception e) {
            return handleUMExpectedException("PicApportJsonServlet.doCmdUmDeleteGroup", e);
        }
    }

    /**
     * creates group with basic values. A subsequent update is needed for group
     * update
     *
     * @param request contains mandatory json formated in string encoded role
     *
     * @return JSONObject with the created group
     * @throws java.lang.Exception
     */
    public JSONObject doCmdUmCreateGroup(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            checkPermission(request, Permission.PAP_ADMIN_GROUP);
            String roleStr = request.getParameter("role");
            JSONObject jrole = new JSONObject(roleStr);
            // The role is created with the id, name, description and active flag from the JSON,
            // then given the default permissions and saved again. The answer comes from
            // doCmdUmGetGroup, which reads grpid, so the request needs a grpid equal to the new
            // role id to get the created group back.
            CcUser2RoleDAO dao = UserManager.getInstance().getCcum().createRole(jrole.getString("id"), jrole.getString("name"), jrole.getString("description"), jrole.getBoolean("active"));
            dao.setPermissions(Permission.getDefaultPermissions());
            UserManager.getInstance().getCcum().updateRole(dao);
            return doCmdUmGetGroup(request, response);
        } catch (Exception e) {
            return handleUMExpectedException("PicApportJsonServlet.doCmdUmCreateGroup", e);
        }
    }

    /**
     * creates user with basic values
     *
     * @param request contains mandatory "grpid and json formated in string
     * encoded user}
     *
     * @return JSONObject with the created user
     * @throws java.lang.Exception
     */
    public JSONObject doCmdUmCreateUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // needsLogging is false only while testCu runs, so a refusal from that check is reported
        // without a logged trace. Permission failures before it and errors after it are logged.
        boolean needsLogging = true;
        try {
            checkPermission(request, Permission.PAP_ADMIN_USER);
            needsLogging = false;
            PicApportProperties.getInstance().testCu();
            needsLogging = true;

            String userStr = request.getParameter("user");
            String id = request.getParameter("grpid");
            JSONObject juser = new JSONObject(userStr);
            CcUser2Manager ccum = UserManager.getInstance().getCcum();
            // The user is created in role grpid, with the password handled through the caller's
            // RSA key pair, and markerNewPhotos starts at the creation time. The theme is applied
            // and the user saved before the user count is updated. The answer comes from
            // doCmdUmGetUser, which reads userid, so the request needs a userid equal to the new
            // id.
            CcUser2UserDAO dao = ccum.createUser(id, juser.getString("id"), juser.getString("name"), juser.getString("description"), juser.getString("password"),
                    (PicApportSession.getInstance(request)).getUserSession().getRsa1024CryptKeyPair(), juser.getBoolean("active"));
            dao.setAttribute("markerNewPhotos", System.currentTimeMillis());
            themeFromJsonToUser(dao, juser);
            ccum.updateUser(dao);
            PicApportStatus.getInstance().updateUc();
            return doCmdUmGetUser(request, response);
        } catch (Exception e) {
            return handleUMExpectedException("PicApportJsonServlet.doCmdUmCreateUser", e, needsLogging);
        }
    }

    /**
     * updates a user with basic user information (name, description, active,
     * theme) and optionally the password
     *
     * @param request contains mandatory user id and json formated in string
     * encoded user} and mandstory updpw boolean to indicate if PW update should
     * be done
     *
     * @return JSONObject with the updated user
     * @throws java.lang.Exception
     */
    public JSONObject doCmdUmUpdateUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String id = request.getParameter("userid");
            JSONObject jrole = new JSONObject();
            String userStr = request.getParameter("user");
            // updpw must be present. Its value is trimmed and compared with true ignoring case,
            // and a missing updpw throws and produces the error JSON.
            boolean updpw = request.getParameter("updpw").trim().equalsIgnoreCase("true");
            JSONObject juser = new JSONObject(userStr);

            // check permission
            if (!PicApportSession.getInstance(request).getUserSession().hasPermission(Permission.PAP_ADMIN_USER) || updpw) {
                // is this a logon via sid?
                if (UserManager.getInstance().getCcum().getUser(id).getAttribute("hasExtUrl") != null) {
                    // logon via sid if permission PAP_ADMIN_SHARES
                    checkPermission(request, Permission.PAP_ADMIN_SHARES);
                } else {
                    // Checks apply unless the caller is a user admin who is not changing a
                    // password. A share user (hasExtUrl set) requires share-admin rights. A user
                    // editing their own account, with all three ids equal ignoring case, needs the
                    // change-own-password permission; if the JSON carries password or
                    // currentPassword, currentPassword must authenticate, and a missing
                    // currentPassword is tried as an empty string. Anyone else needs user admin.
                    if (id.equalsIgnoreCase(juser.getString("id")) && PicApportSession.getInstance(request).getUserSession().getUid().equalsIgnoreCase(id)) {
                        checkPermission(request, Permission.PAP_ADMIN_CHANGEOWNPASSWORD);
                        if (juser.has("currentPassword") || juser.has("password")) {
                            String pw = juser.has("currentPassword") ? juser.getString("currentPassword") : "";
                            UserManager.getInstance().getCcum().authenticateUser(id, pw, (PicApportSession.getInstance(request)).getUserSession().getRsa1024CryptKeyPair());
                        }
                    } else {
                        checkPermission(request, Permission.PAP_ADMIN_USER);
                    }
                }
            }

            // The password changes only when updpw is true and the JSON has a password. Name,
            // description, active flag and theme are overwritten on every successful call.
            if (updpw && juser.has("password")) {
                UserManager.getInstance().getCcum().updateUserPassword(id, juser.getString("password"), (PicApportSession.getInstance(request)).getUserSession().getRsa1024CryptKeyPair());
            }
            CcUser2UserDAO dao = UserManager.getInstance().getCcum().getUser(id);
            dao.setName(juser.getString("name"));
            dao.setDescription(juser.getString("description"));
            dao.setActive(juser.getBoolean("active"));
            themeFromJsonToUser(dao, juser);
            UserManager.getInstance().getCcum().updateUser(dao);
            return doCmdUmGetUser(request, response);
        } catch (Exception e) {
            return handleUMExpectedException("PicApportJsonServlet.doCmdUmUpdateUser", e);
        }
    }

    /**
     * A user JSON without theme leaves the stored theme untouched.
     */
    private void themeFromJsonToUser(CcUser2UserDAO dao, JSONObject juser) {
        if (juser.has("theme")) {
            PicApportTheme.themeFromJsonToUser(dao, juser.getJSONObject("theme"));
        }
    }

    private JSONObject themeFromUserToJson(CcUser2UserDAO dao) {
        return PicApportTheme.themeFromUserToJson(dao);
    }

    /**
     * get user with basic user information (id, name and description)
     *
     * @param request contains mandatory user id
     *
     * @return JSONObject with "user"
     * @throws java.lang.Exception
     */
    public JSONObject doCmdUmGetUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Uses the same permission rule as doCmdUmUpdateUser without the password branch. User
        // admins may read anyone, share users need share admin, and others may read only
        // themselves with the change-own-password permission. The answer adds hasAtu, the atu
        // itself when it exists, the theme, and for share users the baseUrl and sid of their share
        // link.
        try {
            JSONObject returnJson = new JSONObject();
            String id = request.getParameter("userid");
            CcUser2UserDAO dao = UserManager.getInstance().getCcum().getUser(id);
            JSONObject juser = UserManager.getInstance().getCcum().getUserAsJSON(id);

            // check permission
            if (!PicApportSession.getInstance(request).getUserSession().hasPermission(Permission.PAP_ADMIN_USER)) {
                // is this a logon via sid?
                if (dao.getAttribute("hasExtUrl") != null) {
                    // logon via sid if permission PAP_ADMIN_SHARES
                    checkPermission(request, Permission.PAP_ADMIN_SHARES);
                } else {
                    // logon as normal user
                    if (PicApportSession.getInstance(request).getUserSession().getUid().equalsIgnoreCase(id)) {
                        checkPermission(request, Permission.PAP_ADMIN_CHANGEOWNPASSWORD);
                    } else {
                        checkPermission(request, Permission.PAP_ADMIN_USER);
                    }
                }
            }

            final String accessToken = dao.getAccessToken("TOKEN_USER");
            juser.put("hasAtu", null != accessToken);
            if (null != accessToken) {
                juser.put("atu", accessToken);
            }
            juser.put("theme", themeFromUserToJson(dao));
            returnJson.put("user", juser);
            // When callers read their own user, the active theme is also sent at the top level and
            // the session's cached user data is refreshed, so changes saved by doCmdUmUpdateUser
            // apply to the current session.
            if (PicApportSession.getInstance(request).getUserSession().getUid().equalsIgnoreCase(dao.getId())) {
                returnJson.put("theme", new PicApportTheme(dao).toJSON());
                PicApportSession.getInstance(request).getUserSession().updateUserDAO();
            }

            // is this a logon via sid?
            if (dao.getAttribute("hasExtUrl") != null) {
                String sid = dao.getAccessToken("TOKEN_SHARE");
                if (sid != null) {
                    String serverAddress = PicApportResourceServlet.createUrlStringForLink(request, PicApportServlet.getServletPath(), null);
                    returnJson.put("baseUrl", serverAddress).put("sid", sid);
                }
            }
            returnJson.put("status", "OK");
            return returnJson;

        } catch (Exception e) {
            return handleUMExpectedException("PicApportJsonServlet.doCmdUmGetUser", e);
        }
    }

    /**
     * delete a user related to a group (role assignment)
     *
     * @param request contains mandatory grpid and userid
     *
     * @return JSONObject with "status"
     * @throws java.lang.Exception
     */
    public JSONObject doCmdUmRemoveUserFromGroup(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            checkPermission(request, Permission.PAP_ADMIN_USER);

            JSONObject json = new JSONObject();
            String grpId = request.getParameter("grpid");
            String userid = request.getParameter("userid");
            // Removes the assignment of userid to grpid through the user store.
            UserManager.getInstance().getCcum().unassignUser(userid, grpId);
            json.put("status", "OK");
            return json;
        } catch (Exception e) {
            return handleUMExpectedException("PicApportJsonServlet.doCmdUmRemoveUserFromGroup", e);
        }
    }

    /**
     * delete a user
     *
     * @param request contains mandatory userid
     *
     * @return JSONObject with "status"
     * @throws java.lang.Exception
     */
    public JSONObject doCmdUmDeleteUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            checkPermission(request, Permission.PAP_ADMIN_USER);

            JSONObject json = new JSONObject();
            String userid = request.getParameter("userid");
            // Deletion goes through UserManager rather than the user store directly.
            UserManager.getInstance().deleteUser(userid);
            json.put("status", "OK");
            return json;
        } catch (Exception e) {
            return handleUMExpectedException("PicApportJsonServlet.doCmdUmDeleteUser", e);
        }
    }

    /**
     * returns list of groups user is member of.
     *
     * @param request contains mandatory userid of member
     *
     * @return
     * @throws java.lang.Exception
     */
    public JSONObject doCmdUmGetGroupListForUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            checkPermission(request, Permission.PAP_ADMIN_USER);

            JSONObject json = new JSONObject();
            String userid = request.getParameter("userid");

            // Memberships arrive as one object, and its id, name and roles are copied into the
            // answer.
            JSONObject userMemberships = UserManager.getInstance().getCcum().getUserMemberships(userid);

            json.put("status", "OK").
                    put("id", userMemberships.getString("id")).
                    put("name", userMemberships.getString("name")).
                    put("roles", userMemberships.getJSONArray("roles"));
            return json;
        } catch (Exception e) {
            return handleUMExpectedException("PicApportJsonServlet.UmGetGroupListForUser", e);
        }
    }

    /**
     * creates access token for user id and returns it
     *
     * @param request contains mandatory userid of member
     *
     * @return
     * @throws java.lang.Exception
     */
    public JSONObject doCmdUmCreateAccessToken(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            checkPermission(request, Permission.PAP_ADMIN_USER);

            JSONObject json = new JSONObject();
            String userid = request.getParameter("userid");

            // A fresh unique id, Base64-encoded in URL form, becomes the user's TOKEN_USER token
            // as returned by the user store. The message shows the user id and the token, both
            // HTML-escaped and separated by a line-break tag.
            String token = UserManager.getInstance().getCcum().setAccessToken(userid, "TOKEN_USER", PicApportUtil.encodeBase64ForUrl(PicApportUtil.createUniqeID()));

            json.put("status", "OK").
                    put("atu", token).
                    put("message", "UserID: " + escapeHtml(userid) + "</br>AccessToken: " + escapeHtml(token));
            return json;
        } catch (Exception e) {
            return handleUMExpectedException("PicApportJsonServlet.UmGetGroupListForUser", e);
        }
    }

    /**
     * deletes ausers access token
     *
     * @param request contains mandatory userid of member
     *
     * @return
     * @throws java.lang.Exception
     */
    public JSONObject doCmdUmDeleteAccessToken(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            checkPermission(request, Permission.PAP_ADMIN_USER);

            JSONObject json = new JSONObject();
            String userid = request.getParameter("userid");

            // Only the TOKEN_USER token of that user is removed.
            UserManager.getInstance().getCcum().deleteAccessTokenWithUserId(userid, "TOKEN_USER");

            json.put("status", "OK");
            return json;
        } catch (Exception e) {
            return handleUMExpectedException("PicApportJsonServlet.UmGetGroupListForUser", e);
        }
    }

    /**
     * adds existing user to existing group.
     *
     * @param request
     * @param response
     *
     * @return
     * @throws java.lang.Exception
     */
    public JSONObject doCmdUmSetGroupListForUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            checkPermission(request, Permission.PAP_ADMIN_USER);
            JSONObject json = new JSONObject();

            String userid = request.getParameter("userid");
            String rolesStr = request.getParameter("roles");
            JSONObject jroles = new JSONObject(rolesStr);
            JSONArray roles = jroles.getJSONArray("roles");
            // updateFilterUpdate is called before the memberships change. Roles flagged isMember
            // are assigned in a first pass and the rest unassigned in a second, so every addition
            // happens before any removal. The answer echoes the roles array as received.
            PicApportStatus.getInstance().updateFilterUpdate();
            for (int i = 0; i < roles.length(); i++) {
                if (roles.getJSONObject(i).getBoolean("isMember")) {
                    UserManager.getInstance().getCcum().assignUser(userid, roles.getJSONObject(i).getString("id"), true);
                }
            }

            for (int i = 0; i < roles.length(); i++) {
                if (!roles.getJSONObject(i).getBoolean("isMember")) {
                    UserManager.getInstance().getCcum().unassignUser(userid, roles.getJSONObject(i).getString("id"), true);
                }
            }
            json.put("status", "OK").
                    put("id", userid).
                    put("roles", roles);
            return json;
        } catch (Exception e) {
            return handleUMExpectedException("PicApportJsonServlet.UmSetGroupListForUser", e);
        }
    }

    public JSONObject doCmdUmGetIpListForUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            checkPermission(request, Permission.PAP_ADMIN_ASSIGNIPADRESS);
            JSONObject json = new JSONObject();

            final String userid = request.getParameter("userid");

            // step I: get current user
            CcUser2UserDAO user = UserManager.getInstance().getCcum().getUser(userid);

            // step II: get current user's IP addresses
            int ownAdressFound = 0;
            int valcounter = 0;
            final String suffix = " (" + res.getString("IsOwnIpAddress") + ")";
            // The caller's address comes from getRemoteHost, which the servlet container reports
            // as the IP address unless host name lookups are enabled. It is compared as a plain
            // string with each stored entry.
            final String remoteAddr = request.getRemoteHost();
            JSONArray jsonArray = new JSONArray();

            List<String> ipAddresses = user.getIpAddresses();
            for (String ip : ipAddresses) {
                String suffix2 = "";
                if (ip.equals(remoteAddr)) {
                    ownAdressFound = 1;
                    suffix2 = suffix;
                }
                jsonArray.put(new JSONObject().put("id", "ip" + valcounter++).put("name", ip + suffix2).put("value", ip).put("isMember", true));
            }

            // step III: test if remote address is part of IP addresses
            if (ownAdressFound == 0) {
                jsonArray.put(new JSONObject().put("id", "ip" + valcounter++).put("name", remoteAddr + suffix).put("value", remoteAddr).put("isMember", false));

            }

            // step IV: return results
            json.put("status", "OK").put("id", user.getId()).put("name", user.getName()).put("ipaddresses", jsonArray);

            return json;
        } catch (Exception e) {
            return handleUMExpectedException("PicApportJsonServlet.UmGetGroupListForUser", e);
        }
    }

    public JSONObject doCmdUmSetIpListForUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            checkPermission(request, Permission.PAP_ADMIN_ASSIGNIPADRESS);
            JSONObject json = new JSONObject();
            final String userid = request.getParameter("userid");
            final String ipaddressesstr = request.getParameter("ipaddresses");

            // step I: parse json string
            JSONObject jip = new JSONObject(ipaddressesstr);

            // step II: get IP addresses
            JSONArray jsonarr;
            List<String> listIp = new ArrayList<>();

            // The parsed list replaces the stored addresses in full.
            jsonarr = jip.getJSONArray("ipaddresses");
            for (int i = 0; i < jsonarr.length(); i++) {
                listIp.add(jsonarr.getString(i));
            }

            // step III: get current user, update IPaddresses
            CcUser2UserDAO dao = UserManager.getInstance().getCcum().getUser(userid);
            dao.setIpAddresses(listIp);
            dao = UserManager.getInstance().getCcum().updateUser(dao);

            // step IV: return new status
            jsonarr = new JSONArray(dao.getIpAddresses());

            json.put("status", "OK").
                    put("id", userid).
                    put("ipaddresses", jsonarr);

            return json;
        } catch (Exception e) {
            return handleUMExpectedException("PicApportJsonServlet.UmSetGroupListForUser", e);
        }
    }

    public JSONObject doCmdUmSaveCurrentDesignForUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            // Stores the design for the caller's uid, then switches the live session to it so the
            // change applies without a new logon.
            checkPermission(request, Permission.PAP_FEATURE_DESIGN_CHANGEDEFAULT);

            JSONObject json = new JSONObject();

            String designid = request.getParameter("designid");
            final UserSession userSession = PicApportSession.getInstance(request).
                    getUserSession();

            UserManager.getInstance().
                    setUserDesign(userSession.
                            getUid(), designid);
            userSession.updateCurrentDesign(designid);
            json.put("status", "OK");
            return json;
        } catch (Exception e) {
            return handleUMExpectedException("PicApportJsonServlet.UmSaveCurrentDesignForUser", e);
        }
    }

    /**
     * Throws NotAuthorizedException if current user does not have permission.
     *
     * @param permission permission to check
     * @param request HttpServletRequest
     *
     * @see UserSession.checkPermission
     *
     * @exception NotAuthorisedException
     */
    public void checkPermission(HttpServletRequest request,
            final Permission permission) throws NotAuthorisedException
    {
        // All four permission helpers look up the user session of this request and delegate to it.
        // The check variants throw NotAuthorisedException, and the has variants return a boolean.
        PicApportSession.getInstance(request).
                getUserSession().
                checkPermission(permission);
    }

    /**
     * Throws NotAuthorizedException if current user doesn't have one of the
     * permissions.
     *
     * @param permissions permissions to check
     * @param request HttpServletRequest
     *
     * @see UserSession.checkHasOneOfThesePermissions
     *
     * @exception NotAuthorisedException
     */
    public void checkHasOneOfThesePermissions(HttpServletRequest request,
            final Permission[] permissions) throws NotAuthorisedException
    {
        PicApportSession.getInstance(request).
                getUserSession().
                checkHasOneOfThesePermissions(permissions);
    }

    /**
     * Checks if current user has one of these permissions.
     *
     * @param permissions permissions to check
     * @param request HttpServletRequest
     *
     * @see UserSession.hasOneOfThesePermissions
     *
     * @return boolean
     */
    public boolean hasOneOfThesePermissions(HttpServletRequest request,
            final Permission[] permissions)
    {
        return PicApportSession.getInstance(request).
                getUserSession().
                hasOneOfThesePermissions(permissions);
    }

    /**
     * Checks if current user has permission.
     *
     * @param permission permission to test
     * @param request HttpServletRequest
     *
     * @see UserSession.hasPermission
     *
     * @return boolean
     */
    public boolean hasPermission(HttpServletRequest request,
            final Permission permission)
    {
        return PicApportSession.getInstance(request).
                getUserSession().
                hasPermission(permission);
    }

    private JSONObject handleUMExpectedException(final String cmd,
            Throwable e) throws JSONException
    {
        // User-management errors carry the localized UserManagement title and are logged by
        // default.
        return handleUMExpectedException(cmd, e, true);
    }

    private JSONObject handleUMExpectedException(final String cmd,
            Throwable e, boolean writeTrace) throws JSONException
    {
        return handleExpectedException(cmd,
                res.getString("UserManagement"), e,
                writeTrace);
    }

    private JSONObject handleExpectedException(final String cmd,
            final String errttl, Throwable e) throws JSONException
    {
        return handleExpectedException(cmd, errttl, e, true);
    }

    private JSONObject handleExpectedException(final String cmd,
            final String errttl, Throwable e, boolean logException) throws JSONException
    {
        // Logging depends on the trace level: level 4 dumps the full exception, level 3 logs one
        // error line, and otherwise nothing is logged; logException=false suppresses both. When
        // the exception has no message, the class name is used, so a NullPointerException without
        // text reports java.lang.NullPointerException.
        JSONObject returnJson = new JSONObject();
        if (logException) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);
            } else {
                if (GenLog.isTracelevel(3)) {
                    GenLog.dumpExceptionError(cmd, e);
                }
            }
        }
        String errmsg = e.getLocalizedMessage();
        if (errmsg == null) {
            errmsg = e.getClass().getName();
        }
        returnJson.put("status", "ERROR").
                put("message", errmsg).
                put("messagetitle", errttl);
        return returnJson;
    }
}
