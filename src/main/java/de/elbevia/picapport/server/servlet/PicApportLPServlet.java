/*
 * Returns one JPEG per request for the view session named by the "vid" parameter. The image is
 * either the part or size that session renders, or a placeholder when the user may not see it. The
 * cx, cy, sq and ismax parameters are read first and then set the caching headers. Next, access is
 * checked against the user session, and only then does the view session write to the response
 * stream. Any exception, including a non-numeric vid, is caught and only logged here.
 */
package de.elbevia.picapport.server.servlet;

import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.server.IPicApportViewSession;
import de.elbevia.picapport.server.PicApportSession;
import de.elbevia.picapport.userservices.Permission;
import de.elbevia.picapport.userservices.UserSession;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

/**
 * Sends resources to the client large resources like full-sized photo´s for the
 * large image view or large video frames for the video view.
 * <p/>
 */
public class PicApportLPServlet extends PicApportResourceServlet
{

    public static final String SERVLET_PATH = "/lp";



    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        try
        {
            //===> Get ViewSession
            IPicApportViewSession vs =
                PicApportSession.getInstance(req).getViewSession(Integer.parseInt(req.getParameter("vid")));
            // An unknown view session yields status 205 and no image body.
            if (vs != null)
            {
                //===> Send requested resource
                resp.setContentType("image/jpeg");
                int pos = StringUtil.string2int(req.getParameter("cx"));
                int posV = StringUtil.string2int(req.getParameter("cy"));
                // Only an upper cap from the parent's SQ_MAX is applied; zero or negative sizes
                // pass through unchanged and later count as no square size.
                int squareSize = Math.min(SQ_MAX, StringUtil.string2int(req.getParameter("sq")));
                boolean isMax = StringUtil.string2int(req.getParameter("ismax")) != 0;

                if (pos == 0 && posV == 0)
                {
                    //This is the first request from the client. Allow short client caching
                    resp.setHeader("Cache-Control", "public, max-age=300, must-revalidate");
                }
                else
                {
                    //For all other request from client prevent client caching
                    resp.setHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
                    resp.setHeader("Pragma", "no-cache");
                }

                // True only when all three values are below 1. For example, cx=0, cy=0, sq=0 asks
                // for the full-size file, while cx=0, cy=0, sq=200 does not.
                boolean fileRequested = pos < 1 && posV < 1 && squareSize < 1;
                boolean isAccessGranted = true;
                UserSession userSession = PicApportSession.getInstance(req).getUserSession();
                // Access starts as granted and is ANDed with each check, so one failed check
                // denies it; an inactive session is denied whatever its permissions.
                isAccessGranted &= userSession.isActive();
                //Only return full size fotos if allowed for user
                isAccessGranted &= !fileRequested || userSession.hasPermission(Permission.PAP_ACCESS_DOWNLOADS);
                if (isAccessGranted)
                {
                    // The index is parsed only here, so a missing or non-numeric index throws
                    // NumberFormatException after the headers are set, and the catch below only
                    // logs it.
                    vs.writeImageToStream(resp.getOutputStream(),
                                          Integer.parseInt(req.getParameter("index")),
                                          pos,
                                          posV,
                                          squareSize,
                                          isMax);
                }
                else
                {
                    float fotoThumbQuality = PicApportProperties.getInstance().getFotoThumbQuality();
                    // A denied full-file or maximized request gets the placeholder at its own
                    // size. Any other denied request gets it scaled with the thumb height passed
                    // as both width and height.
                    if (fileRequested || isMax)
                    {
                        CcJpegUtils.getInstance().writeImage(getNoAccessImage(),
                                                             resp.getOutputStream(),
                                                             fotoThumbQuality);
                    }
                    else
                    {
                        int size = PicApportProperties.getInstance().getThumbHeight();
                        CcJpegUtils.getInstance().writeScaledImage(resp.getOutputStream(),
                                                                   getNoAccessImage(),
                                                                   size,
                                                                   size,
                                                                   fotoThumbQuality,
                                                                   PicApportProperties.getInstance().getFotoJpgScaleMethod());

                    }
                }
            }
            else
            {
                resp.setStatus(205);
            }

            //===> Close request
            resp.getOutputStream().close();
        }
        catch (Exception e)
        {
            // When GenLog reports trace level 4, the exception goes through dumpException;
            // otherwise dumpExceptionError logs it tagged with this method's name.
            if (GenLog.isTracelevel(4))
            {
                GenLog.dumpException(e);
            }
            else
            {
                GenLog.dumpExceptionError("PicApportLPServlet.doGet", e);
            }
        }
    }
}
