/*
 * Checks that the session's user may use the map, looks up the view session by the vid parameter
 * and writes its markers wrapped in one JSON object. Missing permission gives 403, and an unknown
 * view session gives an empty 205 answer. Any exception is logged and rethrown as
 * ServletException.
 */
package de.elbevia.picapport.server.servlet;

import de.elbevia.picapport.server.IPicApportViewSession;
import de.elbevia.picapport.server.PicApportSession;
import de.elbevia.picapport.userservices.Permission;
import de.elbevia.picapport.userservices.UserSession;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

/**
 * Sends the map markers of a view session (ma?vid=n[&amp;pos=true]) as a JSON object. With
 * pos=true the object also holds the "maprect" around all markers.
 */
public class PicApportMAServlet extends PicApportResourceServlet
{
    public static final String SERVLET_PATH="/ma";

    public static final String POS="pos";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        try
        {
            PicApportSession session=PicApportSession.getInstance(req);
            UserSession userSession=session.getUserSession();
            // The permission check comes first, so a user without the map feature gets 403 even
            // for a valid vid.
            if (!userSession.hasPermission(Permission.PAP_FEATURE_MAP))
            {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            IPicApportViewSession vs=session.getViewSession(StringUtil.string2int(req.getParameter(VID)));
            if (vs==null)
            {
                resp.setStatus(205);
                return;
            }

            resp.setContentType("application/json; charset=utf-8");
            resp.setHeader("Cache-Control","no-cache, no-store, max-age=0, must-revalidate");
            resp.setHeader("Pragma","no-cache");
            Writer w=resp.getWriter();
            // Only the braces are written here, and writeMarkerToStream adds the members between
            // them, with maprect when pos is true.
            w.write("{");
            vs.writeMarkerToStream(w,getOptionalBooleanFromParameter(req,POS,false));
            w.write("}");
            w.close();
        }
        catch (Exception e)
        {
            // At trace level 4 the whole exception is dumped, otherwise only an error line naming
            // this method. Either way the request fails with ServletException, also for I/O errors
            // raised inside the try.
            if (GenLog.isTracelevel(4))
            {
                GenLog.dumpException(e);
            }
            else
            {
                GenLog.dumpExceptionError("PicApportMAServlet.doGet",e);
            }
            throw new ServletException(e);
        }
    }
}
