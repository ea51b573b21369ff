/*
 * Streams a JPEG thumbnail for a query named by "qid", or for a map marker named by "tmid" when
 * qid is absent; each manager resolves its id to a file. If an sq parameter is present, a square
 * rendering clamped to 16..SQ_MAX is written; otherwise the file is written unscaled, and both use
 * the configured thumb quality. When no file resolves, a folder icon image, built once and shared
 * by all instances, is sent instead. Responses are marked not cacheable, and exceptions are only
 * logged.
 */
package de.elbevia.picapport.server.servlet;

import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportQueryManager;
import de.elbevia.picapport.plugins.geojson.MapManager;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.ImageIcon;

import net.brarara.util.GenImage;
import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

/**
 * Sends thumb´s for queries and map markers to the client.
 * <p/>
 */
public class PicApportQTServlet extends PicApportResourceServlet
{

    public static final String SERVLET_PATH = "/qt";

    /**
     * Lock object guarding the one-time creation of dummyFolderImage.
     */
    private static Object dummyFolderSem = new Object();
    /**
     * Stays null until the first request that finds no thumb file, then holds the same image for
     * every later request.
     */
    private static volatile BufferedImage dummyFolderImage = null;



    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // Read once before the try so all three write paths below use the same quality value.
        float fotoThumbQuality = PicApportProperties.getInstance().getFotoThumbQuality();
        try
        {
            //===> Send requested resource
            resp.setContentType("image/jpeg");
            resp.setHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
            resp.setHeader("Pragma", "no-cache");
            String qidParam = req.getParameter("qid");

            //===> now send jpg-File
            File fileToDisplay;
            // qid takes precedence: if both qid and tmid are sent, tmid is ignored.
            if (null != qidParam)
            {
                //===> Request for query
                fileToDisplay = PicApportQueryManager.getInstance().getThumbFileForQID(qidParam);
            }
            else
            {
                //===> Request for map marker
                fileToDisplay = MapManager.getInstance().getThumbFileForTMID(req.getParameter("tmid"));
            }

            if (fileToDisplay != null)
            {
                String sq = req.getParameter("sq");
                if (sq != null)
                {
                    //>>> scale foto to square format
                    int size = StringUtil.string2int(sq);
                    // Clamps the size to 16..SQ_MAX. For example, sq=8 becomes 16, and any value
                    // above SQ_MAX becomes SQ_MAX.
                    size = Math.min(SQ_MAX, Math.max(16, size));
                    CcJpegUtils.getInstance().writeSquareImage(resp.getOutputStream(),
                                                               fileToDisplay,
                                                               size,
                                                               fotoThumbQuality);
                }
                else
                {
                    //>>> return foto without scaling
                    CcJpegUtils.getInstance().writeUnscaledImage(resp.getOutputStream(),
                                                                 fileToDisplay,
                                                                 fotoThumbQuality);
                }
            }
            else
            {
                //===> No thumb file found: send dummy folder image
                CcJpegUtils.getInstance().writeImage(getDummyFolderImage(),
                                                     resp.getOutputStream(),
                                                     fotoThumbQuality);
            }

            //Close request
            resp.getOutputStream().close();
        }
        catch (Exception e)
        {
            // At trace level 4 the whole exception is dumped; otherwise it is logged with a short
            // context tag.
            if (GenLog.isTracelevel(4))
            {
                GenLog.dumpException(e);
            }
            else
            {
                GenLog.dumpExceptionError("PicApportQTServlet.getResource", e);
            }
        }
    }



    /*
     * Return a Dummy Image, if no thumb file is available.
     */
    private BufferedImage getDummyFolderImage()
    {
        // The null check and creation both sit inside the lock, so concurrent first requests build
        // the image only once.
        synchronized (dummyFolderSem)
        {
            if (null == dummyFolderImage)
            {
                ImageIcon folderIcon = GenImage.iconFactory("icon_folder_80.jpg");
                // The icon is copied into an RGB image without alpha, which matches JPEG having no
                // transparency.
                dummyFolderImage = new BufferedImage(folderIcon.getIconWidth(),
                                                     folderIcon.getIconHeight(),
                                                     BufferedImage.TYPE_INT_RGB);
                Graphics g = dummyFolderImage.getGraphics();
                // A null observer is passed; ImageIcon has already finished loading its image.
                g.drawImage(folderIcon.getImage(), 0, 0, null);
            }
        }
        // Read outside the lock; once set, the reference is never replaced, so every caller gets
        // the same instance.
        return dummyFolderImage;
    }



}
