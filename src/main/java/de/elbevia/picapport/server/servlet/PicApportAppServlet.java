package de.elbevia.picapport.server.servlet;

import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.server.PicApportSession;
import de.elbevia.picapport.userservices.UserSession;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Entry for app clients: logs on with the access token that the app registered at its first
 * logon (parameters appDevId and appDevToken, as for cmd=Logon) and goes on to the main page.
 * An unknown token is answered with 403.
 */
public class PicApportAppServlet extends PicApportResourceServlet
{
    public static final String SERVLET_PATH="/app";

    public static final String APP_DEV_ID="appDevId";
    public static final String APP_DEV_TOKEN="appDevToken";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        PicApportSession session=PicApportSession.getInstance(req);
        UserSession us=session.getUserSession();
        // The view sessions are dropped before the logon, so a failed logon loses them too.
        session.removeAllViewSessions();

        boolean logAccess=PicApportProperties.getInstance().getUserLogAccess();
        if (!us.doLogonWithAccessToken(req.getParameter(APP_DEV_ID),req.getParameter(APP_DEV_TOKEN)))
        {
            if (logAccess)
            {
                // Only the device id the client claimed is logged, because no user is known.
                UserSession.dumpLogon("***INVALID*** app",req.getParameter(APP_DEV_ID),req.getRemoteAddr(),null);
            }
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        if (logAccess)
        {
            UserSession.dumpLogon("app",us.getUid(),req.getRemoteAddr(),null);
        }
        // Keeps the redirect from being cached, so each app start goes through the token logon.
        resp.setHeader("Cache-Control","no-cache, no-store, max-age=0, must-revalidate");
        resp.sendRedirect(PicApportServlet.getServletPath());
    }
}
