/*
 * Serves the thumbnail of a folder named by a Base58-encoded "folder" parameter, as stored in the
 * database. A bundled PNG placeholder is sent instead when there is no thumbnail, when the user
 * has neither required permission, or when the user's directory filter excludes the folder. The
 * placeholder is read from the class path on first use and shared by all requests.
 */
package de.elbevia.picapport.server.servlet;

import de.elbevia.picapport.Base58;
import de.elbevia.picapport.PicApportDirectoryFilter;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.PicApportDBService;
import de.elbevia.picapport.server.PicApportSession;
import de.elbevia.picapport.userservices.Permission;
import de.elbevia.picapport.userservices.UserSession;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brarara.util.GenLog;

public class PicApportDTServlet extends PicApportResourceServlet {

    public static final String SERVLET_PATH = "/dt";
    /**
     * The user needs at least one of these permissions.
     */
    private static final Permission[] permisionRequired = new Permission[]{Permission.PAP_FEATURE_DIRBROWSER, Permission.PAP_FEATURE_TIMELINE};

    /**
     * Monitor that serialises the lazy loading of the placeholder.
     */
    private static Object dummyFolderSem = new Object();
    /**
     * Stays null if loading fails, so the next request tries again.
     */
    private static volatile byte[] dummyFolderImage = null;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        PicApportProperties.getInstance().getFotoThumbQuality();

        try {
            String folder = req.getParameter("folder");
            // The decoded absolute path is both the database key and the value checked against the
            // directory filter.
            String absoluteFolderNameAsStr = Base58.decodeToString(folder);
            PicApportSession session = PicApportSession.getInstance(req);
            UserSession us = session.getUserSession();

            byte[] folderImage = null;

            try (DbWrapper dbWrapper = PicApportDBService.getInstance().getDbWrapper()) {
                folderImage = dbWrapper.getDirectoryThumb(absoluteFolderNameAsStr);
            }

            // A folder outside the folders the user may see gets the dummy image, as a missing thumbnail does.
            PicApportDirectoryFilter directoryFilter = us.getDirectoryFilter();
            // A null filter places no restriction on folders.
            if (null == folderImage || !us.hasOneOfThesePermissions(permisionRequired)
                    || (null != directoryFilter && !directoryFilter.isDirInList(absoluteFolderNameAsStr))) {
                resp.setContentType("image/png");
                // No-cache headers make the browser fetch the image again each time.
                resp.setHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
                resp.setHeader("Pragma", "no-cache");
                resp.getOutputStream().write(getDummyFolderImage());
            }
            else {
                resp.setContentType("image/jpeg");
                resp.setHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
                resp.setHeader("Pragma", "no-cache");
                resp.getOutputStream().write(folderImage);
                resp.getOutputStream().flush();
                resp.getOutputStream().close();
            }

            resp.getOutputStream().flush();
            resp.getOutputStream().close();
        }
        catch (Exception e) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);
            }
            else {
                GenLog.dumpExceptionError("PicApportDTServlet.getResource", e);
            }
        }

    }

    private byte[] getDummyFolderImage() {
        synchronized (dummyFolderSem) {
            if (dummyFolderImage == null) {
                // Loaded through the class loader, so the path is resolved from the class-path
                // root.
                try (InputStream dummyFolderIs = getClass().getClassLoader().getResourceAsStream("de/elbevia/picapport/server/web/images/if80g.png")) {
                    dummyFolderImage = PicApportUtil.copyInputStreamToByteArray(dummyFolderIs);
                }
                catch (Exception exc) {
                    GenLog.dumpException(exc);
                }
            }
            return dummyFolderImage;
        }
    }
}
