package de.elbevia.picapport.server.servlet;

import de.elbevia.picapport.server.IPicApportViewSession;
import de.elbevia.picapport.server.PicApportSession;
import de.elbevia.picapport.userservices.UserSession;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brarara.util.StringUtil;

/**
 * Opens the slideshow of a view session (picapport_viewer?vid=n) in the main page: redirects to
 * picapport#slideshow?&lt;url parameters of the view session&gt;, the form that the folder page
 * links to. A shared link session keeps its sid. An unknown vid leads to the main page.
 */
public class PicApportViewerServlet extends PicApportResourceServlet
{
    public static final String SERVLET_PATH="/picapport_viewer";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        PicApportSession session=PicApportSession.getInstance(req);
        IPicApportViewSession vs=session.getViewSession(StringUtil.string2int(req.getParameter(VID)));

        // An unknown vid leaves only the main page path.
        StringBuilder url=new StringBuilder(PicApportServlet.getServletPath());
        if (vs!=null)
        {
            // The parameters follow the fragment, which the browser never sends to the server, so
            // only the client script reads them.
            url.append("#slideshow");
            // The first parameter uses "?" and all later ones "&", for example
            // "#slideshow?a=1&b=2".
            char sep='?';
            for (PicApportUrlParameter p : vs.getUrlParameter())
            {
                url.append(sep).append(p.toUrlString());
                sep='&';
            }
            UserSession us=session.getUserSession();
            if (us.hasSid())
            {
                // The sid always comes last, after the view session's own parameters.
                url.append(sep).append(new PicApportUrlParameter(SID,us.getSid()).toUrlString());
            }
        }
        // The target depends on session state, so the redirect must not be reused from a cache.
        resp.setHeader("Cache-Control","no-cache, no-store, max-age=0, must-revalidate");
        resp.sendRedirect(url.toString());
    }
}
