/*
 * Builds the HTML fragments for a photo directory browser. The request-level parseFolders takes
 * the session's root folders, narrows them with the user's filter and decodes the Base58 rootid
 * and folder parameters. It then hands off to the static parseFolders, which checks permission and
 * picks one of four outputs: one folder's listing, an error message, the only root's listing, or a
 * list of all roots. listFolder writes a photos entry and one item per child directory. Leaf
 * children link to the viewer, and children with subfolders link back here through
 * createFolderUrl. That round trip relies on the Base58 encoding matching the decoding in
 * parseFolders.
 */
package de.elbevia.picapport.server.servlet;

import de.elbevia.picapport.Base58;
import de.elbevia.picapport.PicApportDirectoryFilter;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.PicApportDBService;
import de.elbevia.picapport.directoryservices.RelativeFolder;
import de.elbevia.picapport.directoryservices.RootFolder;
import de.elbevia.picapport.server.PicApportSession;
import de.elbevia.picapport.userservices.Permission;
import de.elbevia.picapport.userservices.UserSession;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.SortedMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brarara.util.GenLog;

import org.apache.commons.io.FilenameUtils;

public class PicApportFolderServlet extends PicApportGlobalServlet {

    /**
     * Localized strings for every message and label this servlet writes into the HTML.
     */
    protected static final transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");
    /**
     * Entry count above which startUlList gets useFilter true, e.g. 26 roots gives true and 25
     * gives false.
     */
    private static final int DATAFILTER_AB = 25;

    public static final String SERVLET_PATH = "/picapport_folder";

    @Override
    protected InputStream getResource(HttpServletRequest req, HttpServletResponse resp, String filename) {
        // Caching is turned off so every request rebuilds the listing and shows the current
        // directory state.
        resp.setHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
        resp.setHeader("Pragma", "no-cache");

        // ".html" is appended to the requested name before the superclass looks it up, so "x"
        // becomes "x.html".
        return super.getResource(req, resp, filename + ".html");
    }

    public String parseFolders(HttpServletRequest req) {

        try {
            PicApportSession session = PicApportSession.getInstance(req);
            SortedMap<String, RootFolder> roots = session.getRootFolders();
            UserSession us = session.getUserSession();
            // Lookups by rootId further down only see the roots this filter returns.
            roots = us.filterRoots(roots);

            // Both parameters arrive Base58-encoded, as written by createFolderUrl.
            String rootId = Base58.decodeToString(req.getParameter("rootid"));
            String folderPath = Base58.decodeToString(req.getParameter("folder"));

            return parseFolders(req, roots, rootId, folderPath);

        }
        catch (Exception e) {
            // Any exception is dumped only at trace level 4 or higher; the caller always gets the
            // localized error text instead of a listing.
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);
            }
            return res.getString("ServerErrorDirectoryAccess");
        }
    }

    public static String parseFolders(HttpServletRequest req, SortedMap<String, RootFolder> roots,
                                      final String rootId, final String folderPath) {
        StringBuilder sb = new StringBuilder();

        UserSession us = PicApportSession.getInstance(req).getUserSession();
        String apiSession = req.getParameter("sid");

        // The permission check comes first, so an unauthorized user gets only this message,
        // whatever parameters were sent.
        if (!us.hasPermission(Permission.PAP_FEATURE_DIRBROWSER)) {
            sb.append("<p>").append(res.getString("NotAuthorized")).append("</p>");
        }
        else if (rootId != null) {
            RootFolder root = roots.get(rootId);
            if (root != null) {
                // With no folder parameter, File.separator is used as the relative path, which
                // lists the top of the chosen root.
                if (folderPath != null) {
                    listFolder(us, sb, root, new RelativeFolder(root, folderPath, us.getDirectoryFilter()), us.getDirectoryFilter(), apiSession);
                }
                else {
                    listFolder(us, sb, root, new RelativeFolder(root, File.separator, us.getDirectoryFilter()), us.getDirectoryFilter(), apiSession);
                }
            }
            else {
                // The unknown rootId is echoed through escapeHtml because it comes straight from
                // the request.
                sb.append("<p>").append(res.getString("InvalidRootFolder")).append(" ").append(escapeHtml(rootId)).append("</p>");
            }
        }
        else if (roots.size() == 0) {
            sb.append("<p>").append(res.getString("NoPhotoDirConfigured")).append("</p>");
        }
        else if (roots.size() == 1) {
            listFolder(us, sb, roots.get(roots.firstKey()), new RelativeFolder(roots.get(roots.firstKey()), File.separator, us.getDirectoryFilter()), us.getDirectoryFilter(), apiSession);
        }
        else {
            startUlList(sb, roots.size() > DATAFILTER_AB);
            // Each root gets a folder link carrying only rootid, which comes back through the
            // File.separator branch, plus a viewer link.
            for (Map.Entry<String, RootFolder> currEntry : roots.entrySet()) {
                String imgUrl = "images/if80.png";
                sb.append("<li><a  data-ajax='true' ")
                        .append(" href='").append(createFolderUrl(currEntry.getKey(), null)).append("'>");
                sb.append("<img src='").append(imgUrl).append("' />");
                sb.append(escapeHtml(currEntry.getValue().getName())).append("</a><a href='' data-iconpos='right'" + " data-icon='picture-o' class='ui-btn ui-btn-icon-notext ui-icon-bars'></a>");

                // The path passed is "" rather than null, so createViewerUrl still builds a dirall
                // query over the whole root.
                sb.append("<a href='").append(createViewerUrl(currEntry.getKey(), "", true, true, apiSession)).append("' data-iconpos='right'" + " data-icon='picture-o' class='ui-btn ui-btn-icon-notext ui-icon-bars'></a>");

                sb.append("</li>").append("\n");
            }
            endUlList(sb);
        }

        return sb.toString();
    }

    private static void listFolder(UserSession us, StringBuilder sb, RootFolder rootFolder, RelativeFolder currRelFolder, PicApportDirectoryFilter dirFilter,
                                   String apiSession) {

        // A null, invalid or removal-flagged folder produces the InvalidFolder message and no
        // list.
        if (currRelFolder == null || !currRelFolder.isValid()
                || PicApportUtil.shouldFotoFileRemoved(currRelFolder.getAbsolutFolder())) {
            sb.append("<p>").append(res.getString("InvalidFolder")).append(" " + escapeHtml("" + currRelFolder) + "</p>");
        }
        else {
            // A folder with neither photos nor child entries gets the EmptyFolder message instead
            // of a list.
            if (currRelFolder.getNumPhotos() > 0 || currRelFolder.getNumChilds() > 0) {

                sb.append("<h3>");
                sb.append(escapeHtml(currRelFolder.toString()) + "</h3>");

                startUlList(sb, currRelFolder.getNumChilds() > DATAFILTER_AB);
                // This folder's own photos link to the thumbs view with a dir: query, where child
                // folders with subfolders use dirall: for their extra button.
                if (currRelFolder.getNumPhotos() > 0) {
                    String imgUrl = createDirThumbUrl(currRelFolder.getAbsolutFolder());
                    sb.append("<li data-icon='picture-o'><a data-ajax='true' href='").append(createViewerUrl(currRelFolder.getRootId(), currRelFolder.getRelativePath(), true, false, apiSession));
                    sb.append("'>");
                    sb.append("<img src='").append(imgUrl).append("' />");
                    sb.append(res.getString("Photos")).append("<span class='ui-li-count'>").append(Integer.toString(currRelFolder.getNumPhotos())).append("</span></a>");
                    sb.append("</li>\n");
                }

                // The wrapper is closed when the loop ends. Only isFolderEmpty uses it, for
                // children that have subfolders.
                try (DbWrapper dbWrapper = PicApportDBService.getInstance().getDbWrapper()) {
                    List<File> udirs = currRelFolder.getChildDirectorys();
                    for (File currChildDir : udirs) {
                        // Children that have disappeared since listing, or that
                        // shouldFotoFileRemoved flags, are silently skipped.
                        if (currChildDir.exists() && !PicApportUtil.shouldFotoFileRemoved(currChildDir)) {

                            String currChildDirPath = currRelFolder.extractRelativePath(currChildDir);
                            boolean hasChildWithPhotos = false;
                            // A directory without subdirectories gets a viewer link with its photo
                            // count. Anything else gets a link back to this servlet.
                            if (currChildDir.isDirectory() && !hasChildFolders(currChildDir)) {

                                RelativeFolder rf = new RelativeFolder(rootFolder, currChildDirPath, dirFilter);
                                int numPhotos = rf.getNumPhotos();

                                // When the user hides empty folders, a leaf with 0 photos by the
                                // filesystem count is left out entirely.
                                if (us.shouldHideEmptyFolders() && numPhotos < 1) {
                                    if (GenLog.isTracelevel(4)) {
                                        GenLog.dumpDebugMessage("PicApportFolderServlet.listFolder1: skip empty folder: " + currChildDir.getAbsolutePath());
                                    }
                                    continue;
                                }

                                String imgUrl = createDirThumbUrl(currChildDir);
                                sb.append("<li data-icon='picture-o'><a data-ajax='true' ")
                                        .append("href='")
                                        .append(createViewerUrl(currRelFolder.getRootId(), currChildDirPath, true, false, apiSession))
                                        .append("'>");
                                sb.append("<img src='").append(imgUrl).append("' />");
                                sb.append("<span class='ui-li-count'>").append(Integer.toString(numPhotos)).append("</span>");
                            }
                            else {
                                // Emptiness here comes from a database dirall query scoped to the
                                // user, not from a filesystem count.
                                if (us.shouldHideEmptyFolders() && isFolderEmpty(us, dbWrapper, currChildDir)) {
                                    if (GenLog.isTracelevel(4)) {
                                        GenLog.dumpDebugMessage("PicApportFolderServlet.listFolder2: skip empty folder: " + currChildDir.getAbsolutePath());
                                    }
                                    continue;
                                }
                                // Setting this flag adds the extra viewer button after the link,
                                // so the whole subtree can be opened at once.
                                hasChildWithPhotos = true;
                                String imgUrl = "images/if80.png";
                                sb.append("<li><a  data-ajax='true' ")
                                        .append("href='").append(createFolderUrl(currRelFolder.getRootId(), currChildDirPath)).append("'>");
                                sb.append("<img src='").append(imgUrl).append("' />");
                            }
                            // Only the last path segment is shown, so "trips/summer" is labelled
                            // "summer".
                            sb.append(escapeHtml(FilenameUtils.getName(currChildDirPath)));

                            sb.append("</a>");

                            if (hasChildWithPhotos) {
                                sb.append("<a href='").append(createViewerUrl(currRelFolder.getRootId(), currChildDirPath, true, true, apiSession)).append("' data-iconpos='right'" + " data-icon='picture-o' class='ui-btn ui-btn-icon-notext ui-icon-bars'></a>");
                            }
                            sb.append("</li>\n");
                        }
                    }
                }

                endUlList(sb);
            }
            else {
                sb.append("<p>").append(res.getString("EmptyFolder")).append(" " + escapeHtml("" + currRelFolder) + "</p>");
            }
        }
    }

    private static boolean isFolderEmpty(UserSession us, DbWrapper dbWrapper, File currChildDir) {
        // The absolute path is quoted inside a dirall: query. Fewer than 1 photo found counts as
        // empty.
        return dbWrapper.executeQuery("dirall:\"" + PicApportUtil.getAbsolutePath(currChildDir) + "\"", us).getNumPhotosFound() < 1;
    }

    private static boolean hasChildFolders(File currChildDir) {

        // The method returns true at the first subdirectory found; plain files never count.
        File[] currFolders = currChildDir.listFiles();
        for (File currFolder : currFolders) {
            if (currFolder.isDirectory()) {
                return true;
            }
        }
        return false;
    }

    private static void startUlList(StringBuilder sb, boolean useFilter) {
    }

    private static void endUlList(StringBuilder sb) {
    }

    /**
     * Same as the String form, using the file's absolute path.
     */
    public static String createDirThumbUrl(File file) {
        return createDirThumbUrl(file.getAbsolutePath());
    }

    /**
     * Builds "dt?folder=" followed by the Base58 of the absolute path, relative to the current
     * page.
     */
    public static String createDirThumbUrl(String file) {
        StringBuilder url = new StringBuilder();
        url.append("dt");
        url.append("?folder=");
        url.append(Base58.encode(file));
        return url.toString();
    }

    /**
     * folderPath is added only together with a rootId; with a null rootId the result is the bare
     * "picapport_folder".
     */
    private static String createFolderUrl(String rootFolderId, String folderPath) {
        StringBuilder url = new StringBuilder();
        url.append("picapport_folder");
        if (rootFolderId != null) {
            url.append("?rootid=");
            url.append(Base58.encode(rootFolderId));
            if (folderPath != null) {
                url.append("&folder=");
                url.append(Base58.encode(folderPath));
            }
        }
        return url.toString();
    }

    /**
     * The query is appended after the "#thumbs" or "#slideshow" fragment, so it is part of the
     * fragment and is never sent to the server in the URL.
     */
    private static String createViewerUrl(String rootFolderId, String folderPath, boolean mediaListView, boolean useDirallSearch, String apiSession) {
        StringBuilder url = new StringBuilder();
        url.append("picapport");

        if (mediaListView) {
            url.append("#thumbs");
        }
        else {
            url.append("#slideshow");
        }
        // If either argument is null, the URL is only the view fragment with no query.
        if (rootFolderId != null && folderPath != null) {
            File absFolder = PicApportSession.getDirectoryServices().getFolder(rootFolderId, folderPath).getAbsolutFolder();
            String absPath = PicApportUtil.getAbsolutePath(absFolder);
            String aliasSearch = PicApportUtil.createAliasSearchForRootId(rootFolderId, absPath);
            // The trailing quote closes the one opened by dir:" or dirall:". The two halves are
            // URL-escaped separately and then joined.
            String query = aliasSearch + "\"";
            query = escapeURL(query);
            String dirQueryStr = (useDirallSearch) ? "dirall:\"" : "dir:\"";
            dirQueryStr = escapeURL(dirQueryStr);
            url.append("?query=").append(dirQueryStr).append(query);
            // sid is passed on only when the incoming request carried one.
            if (apiSession != null) {
                url.append("&sid=");
                url.append(escapeURL(apiSession));
            }
        }
        return url.toString();
    }

}
