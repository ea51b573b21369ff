package de.elbevia.picapport.server.servlet;

import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.server.PicApportSession;
import de.elbevia.picapport.userservices.Permission;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends one of the log files that the server admin data lists (palog?d=section&f=name) to a
 * user with the server admin permission.
 */
public class PicApportPaLogServlet extends PicApportResourceServlet
{
    public static final String SERVLET_PATH="/palog";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // Non-admins get 403 before any file lookup, so they cannot tell whether a log exists.
        if (!PicApportSession.getInstance(req).getUserSession().hasPermission(Permission.PAP_ADMIN_SERVER))
        {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        File logFile=getLogFile(req.getParameter("d"),req.getParameter("f"));
        // isFile turns away both directories and missing files.
        if (logFile==null || !logFile.isFile())
        {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        resp.setContentType("text/plain; charset=utf-8");
        resp.setHeader("Cache-Control","no-cache, no-store, max-age=0, must-revalidate");
        resp.setHeader("Pragma","no-cache");
        // The bytes are sent unchanged, while the header always declares UTF-8.
        Files.copy(logFile.toPath(),resp.getOutputStream());
        resp.getOutputStream().close();
    }

    /**
     * Maps the section to its directory in the home directory, as the admin data does, and
     * accepts only the names that it lists: plain file names ending in ".log" or starting with
     * "picapport". Anything else gives null.
     */
    private File getLogFile(String section, String fileName)
    {
        // A name with a path separator or ".." is refused, so the file is looked up only in the
        // section directory.
        if (fileName==null || fileName.contains("..") || fileName.contains("/") || fileName.contains("\\"))
        {
            return null;
        }
        String lcName=fileName.toLowerCase();
        // Either rule admits a name, compared in lower case: "x.LOG" and "picapport.txt" pass,
        // "a.txt" does not.
        if (!lcName.endsWith(".log") && !lcName.startsWith("picapport"))
        {
            return null;
        }

        String dir;
        // Only these three sections are known. A null or unknown section gives null.
        if ("logfiles".equals(section))
        {
            dir="logfiles";
        }
        else if ("letsencrypt".equals(section))
        {
            dir="letsencrypt"+File.separator+"logfiles";
        }
        else if ("groovyaddons".equals(section))
        {
            dir="groovy"+File.separator+"logfiles";
        }
        else
        {
            return null;
        }
        return new File(PicApportProperties.getInstance().getFileInPicApportHome(dir),fileName);
    }
}
