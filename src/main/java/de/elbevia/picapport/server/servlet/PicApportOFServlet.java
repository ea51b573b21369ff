/*
 * Sends photos of a view session to the client as downloads. With a sel parameter, the filtered
 * selection is packed into a zip archive. Otherwise the single photo at index is sent. Users
 * lacking the download permission get a no-access JPEG instead. The metadata permission, or a
 * photo produced by a plugin, decides whether file bytes are copied unchanged or the JPEG is
 * re-encoded at the configured thumbnail quality. The output stream is closed in every case, and
 * exceptions are only logged.
 */
package de.elbevia.picapport.server.servlet;

import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.PicApportFotoList;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;
import de.elbevia.picapport.plugins.PluginManager;
import de.elbevia.picapport.plugins.otherformats.OtherFormatsDescriptor;
import de.elbevia.picapport.server.IPicApportViewSession;
import de.elbevia.picapport.server.PicApportSession;
import de.elbevia.picapport.userservices.Permission;
import de.elbevia.picapport.userservices.UserSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brarara.util.GenLog;

import org.apache.commons.io.IOUtils;

/**
 * Sends photo´s to the client for download, as single file or as zip file.
 * <p/>
 */
public class PicApportOFServlet extends PicApportResourceServlet
{

    public static final String SERVLET_PATH = "/of";

    /**
     * Shared by all requests; SimpleDateFormat is not thread-safe, so it is only used inside a
     * block synchronized on it.
     */
    private static SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd-HHmmss");



    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // POST is handled exactly like GET, so the parameters may come from either the query or a
        // form body.
        doGet(req, resp);
    }



    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        try
        {
            //===> get ViewSession
            IPicApportViewSession vs = PicApportSession.getInstance(req).getViewSession(Integer.parseInt(req.getParameter("vid")));
            UserSession userSession = PicApportSession.getInstance(req).getUserSession();
            // When vid names no view session, 205 (Reset Content) is returned with no body.
            if (vs != null)
            {
                //===> send requested resource
                resp.setHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
                resp.setHeader("Pragma", "no-cache");

                String selParam = req.getParameter("sel");
                if (selParam != null)
                {
                    // The selection is checked only against the plain download permission; the
                    // metadata permission only chooses how each zip entry is written.
                    if (userSession.hasPermission(Permission.PAP_ACCESS_DOWNLOADS))
                    {
                        downloadZipFile(req, resp, vs, selParam, userSession.hasPermission(Permission.PAP_ACCESS_DOWNLOADS_WITHMETADATA));
                    }
                    else
                    {
                        resp.setContentType("image/jpeg");
                        CcJpegUtils.getInstance().writeImage(getNoAccessImage(),
                                                             resp.getOutputStream(),
                                                             PicApportProperties.getInstance().getFotoThumbQuality());
                    }
                }
                else
                {
                    // This stays the content type unless a plugin descriptor supplies another one.
                    String contentType = "image/jpeg";

                    if (userSession.hasPermission(Permission.PAP_ACCESS_DOWNLOADS))
                    {
                        PhotoInFileSystem fileInfo = vs.getPhotoFile(Integer.parseInt(req.getParameter("index")));                    
                        File file = fileInfo.getFileWithJpgImage();
                        
                        // For plugin-created photos, or users with the metadata permission, the
                        // file is streamed byte-for-byte. If a plugin recognises the original
                        // file, that original and the plugin's MIME type replace the JPEG.
                        if (userSession.hasPermission(Permission.PAP_ACCESS_DOWNLOADS_WITHMETADATA) ||
                            fileInfo.isCreatedByPlugin())
                        {
                            OtherFormatsDescriptor descr = PluginManager.getInstance().getPlugInDescriptor(fileInfo.getOriginalFile());
                            if(null!=descr)
                            {
                                file = fileInfo.getOriginalFile();
                                contentType = descr.getMimeType();
                            }
                            resp.setContentType(contentType);
                            resp.addHeader("Content-Disposition", "attachment; filename=" + file.getName());

                            Files.copy(file.toPath(), resp.getOutputStream());
                        }
                        else
                        {
                            // Otherwise the JPEG is re-encoded through writeUnscaledImage at the
                            // thumbnail quality instead of being copied.
                            resp.setContentType(contentType);
                            resp.addHeader("Content-Disposition", "attachment; filename=" + file.getName());
                            CcJpegUtils.getInstance().writeUnscaledImage(resp.getOutputStream(),
                                                                         file,
                                                                         PicApportProperties.getInstance().getFotoThumbQuality());
                         }
                    }
                    else
                    {
                        CcJpegUtils.getInstance().writeImage(getNoAccessImage(),
                                                             resp.getOutputStream(),
                                                             PicApportProperties.getInstance().getFotoThumbQuality());
                    }
                }
            }
            else
            {
                resp.setStatus(205);
            }
        }
        catch (Exception e)
        {
            // Errors are swallowed here, so a response that has already been started is simply cut
            // short.
            if (GenLog.isTracelevel(4))
            {
                GenLog.dumpException(e);
            }
            else
            {
                GenLog.dumpWarningMessage("PicApportOFServlet.getResource Exception: "
                    + e.getClass().getName()
                    + ": "
                    + e.getLocalizedMessage());
            }
        }
        finally
        {
            // Runs after errors too, so the client's connection is ended in every path.
            resp.getOutputStream().close();
        }
    }



    /**
     * Builds the archive in a single pass straight into the response, so headers must be set
     * before the first entry is written. The archive is named after the current time in the
     * yyyyMMdd-HHmmss pattern.
     */
    private void downloadZipFile(HttpServletRequest req,
                                 HttpServletResponse resp,
                                 IPicApportViewSession vs,
                                 String selParam,
                                 boolean withMetadata) throws Exception
    {
        //===> send selected photos as zip file
        PicApportFotoList selFiles = vs.getFilteredFileList(selParam, false);
        if (GenLog.isTracelevel(4))
        {
            selFiles.dump();
        }
        resp.setContentType("application/zip");
        String curDate;
        synchronized (dateformat) {
            curDate = dateformat.format(new Date(System.currentTimeMillis()));
        }
        resp.addHeader("Content-Disposition", "attachment; filename=" + "PicApport-" + curDate + ".zip");

        // Read once and used for every re-encoded entry.
        float fotoThumbQuality = PicApportProperties.getInstance().getFotoThumbQuality();

        //===> write ZIP file
        HashSet<String> usedFilenames = new HashSet<>();
        // Closing the ZipOutputStream writes the archive's closing directory before the servlet
        // stream is closed; resources close in reverse order of declaration.
        try (ServletOutputStream os = resp.getOutputStream();
             ZipOutputStream out = new ZipOutputStream(os);)
        {
            for (int i = 0; i < selFiles.size(); i++)
            {
//>>--Obtain Photo with original file
                File fotoFile = new File(selFiles.get(i));
                // When the listed file stands in for a plugin-handled original, that original is
                // zipped, and always unchanged.
                File originalFile = PluginManager.getOriginalFileFromSubstitue(fotoFile);
                if (originalFile != null)
                {
                    fotoFile = originalFile;
                }

//>>--write ZIP entry
                out.putNextEntry(new ZipEntry(getUniqueFileName(usedFilenames, fotoFile.getName())));
                if (withMetadata ||
                    originalFile != null)
                {
                    writeZipEntryWithMetadata(out, fotoFile);
                }
                else
                {
                    CcJpegUtils.getInstance().writeUnscaledImage(out, fotoFile, fotoThumbQuality);
                }
                out.closeEntry();
                // Flushing after each entry pushes the data to the client progressively rather
                // than holding the whole archive.
                out.flush();
            }
        }
    }



    /*
     * Write file to zip output stream without any changes.
     */
    private void writeZipEntryWithMetadata(ZipOutputStream out, File fotoFile) throws IOException, FileNotFoundException
    {
        // Copies the raw file, so the entry is identical to the file on disk.
        try (FileInputStream fis = new FileInputStream(fotoFile))
        {
            IOUtils.copy(fis, out);
        }
    }



    /**
     * Returns name unchanged if unused; otherwise it inserts "(n)" before the extension with the
     * smallest free n. Example: with "a.jpg" and "a(1).jpg" taken, "a.jpg" becomes "a(2).jpg". A
     * name with no dot, or whose only dot is the first character, gets the suffix at the end:
     * "img" becomes "img(1)".
     */
    private String getUniqueFileName(HashSet<String> usedFilenames, String name)
    {
        if (usedFilenames.contains(name))
        {
            int dotpos = name.lastIndexOf('.');
            String ext = dotpos > 0 ? name.substring(dotpos) : "";
            String baseName = ext.length() == 0 ? name : name.substring(0, dotpos);

            // Append "(n)" with the first n that gives an unused name
            for (int i = 1; usedFilenames.contains(name = baseName + "(" + i + ")" + ext); i++)
            {
            }
        }
        // The returned name is recorded, so later duplicates skip it too.
        usedFilenames.add(name);
        return name;
    }



}
