/*
 * Serves the image currently shown on the screen server bound to the requesting session. A
 * prepared screen resource is sent as is. If there is none, the server's view session renders the
 * image at the server's current index, using the cx/cy request values. If neither exists, a
 * placeholder thumbnail is written. The response is always marked uncacheable, and exceptions are
 * only logged, never passed to the container.
 */
package de.elbevia.picapport.server.servlet;

import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.server.IPicApportViewSession;
import de.elbevia.picapport.server.PicApportScreenManager;
import de.elbevia.picapport.server.PicApportScreenServer;
import de.elbevia.picapport.server.PicApportSession;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

public class PicApportLSServlet extends PicApportResourceServlet
{

    public static final String SERVLET_PATH = "/ls";



    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        try
        {
            boolean isNotFound = true;
            
            // Both request values are converted with StringUtil.string2int and passed unchanged to
            // the view session as the horizontal and vertical position.
            int pos = StringUtil.string2int(request.getParameter("cx"));
            int posV = StringUtil.string2int(request.getParameter("cy"));

            //===> Get PicApportSession
            PicApportSession papSession = PicApportSession.getInstance(request);
            // The screen server is looked up for this session; without one, nothing is rendered
            // and the placeholder is sent.
            PicApportScreenServer scrServer = PicApportScreenManager.getInstance().getCurrentServer(papSession);
            if (null != scrServer)
            {
                PicApportScreenServer.ScreenResource screen = scrServer.getCurrentScreen();
                PicApportProperties.getInstance().getFotoThumbQuality();

                //===> Prevent client cacheing
                response.setHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
                response.setHeader("Pragma", "no-cache");
                // A ready screen resource takes precedence over rendering from the view session,
                // and it carries its own content type.
                if (null != screen)
                {
                    response.setContentType(screen.getContentType());
                    response.getOutputStream().write(screen.getContent());
                    isNotFound = false;
                }
                else
                {
                    //===> Try to get current photo from ViewSession
                    IPicApportViewSession viewSession = scrServer.getViewSession();
                    if (viewSession != null)
                    {
                        viewSession.writeImageToStream(response.getOutputStream(),
                                                       scrServer.getIndex(),
                                                       pos,
                                                       posV,
                                                       0, false);
                        isNotFound = false;
                    }
                }
            }
            // Still true when there is no screen server, or when the server has neither a screen
            // resource nor a view session.
            if (isNotFound)
            {
                response.getOutputStream().write(PicApportUtil.getDummyThumb());
            }

            //===> Close request
            response.getOutputStream().close();
        }
        catch (Exception e)
        {
            if (GenLog.isTracelevel(4))
            {
                GenLog.dumpException(e);
            }
            else
            {
                // Below trace level 4 only an error line is logged; the client may then receive a
                // partial or empty body.
                GenLog.dumpExceptionError("PicApportLSPServlet.doGet", e);
            }
        }
    }



}
