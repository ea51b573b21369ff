/*
 * Streams the original file of a photo from a view session, chosen by the vid and index
 * parameters, after a download permission check. A Range header of the form "bytes=start-end"
 * narrows the bytes sent and switches the status to 206. Without that header the whole file is
 * sent with status 200. The bytes are copied from a seekable channel through a fixed-size buffer.
 * Every failure is logged and rethrown as a ServletException.
 */
package de.elbevia.picapport.server.servlet;

import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.server.IPicApportViewSession;
import de.elbevia.picapport.server.PicApportSession;
import de.elbevia.picapport.userservices.Permission;
import de.elbevia.picapport.userservices.UserSession;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jetty.io.EofException;

/**
 * Streams video files to the client, supporting a single byte range per request.
 */
public class PicApportLVServlet extends PicApportResourceServlet
{

    /**
     * 0x4000 is 16384 bytes; the same size is used for the response buffer and the read buffer.
     */
    private static final int BUFFER_LENGTH = 0x4000;

    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, added to the current time for the
     * Expires header.
     */
    private static final long EXPIRE_TIME = 1000 * 60 * 60 * 24;

    /**
     * Matches only a single range, and either bound may be empty. A header with several ranges
     * does not match, so the whole file is sent.
     */
    private static final Pattern RANGE_PATTERN = Pattern.compile("bytes=(?<start>\\d*)-(?<end>\\d*)");

    public static final String SERVLET_PATH = "/lv";



    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        processRequest(request, response);
    }



    /**
     * Process the requested range (from GET).
     */
    private void processRequest(HttpServletRequest req, HttpServletResponse response)
        throws IOException, ServletException
    {
        try
        {
            // A missing or non-numeric vid makes parseInt throw, which ends up as a
            // ServletException.
            IPicApportViewSession vs = PicApportSession.getInstance(req).getViewSession(Integer.parseInt(req.getParameter("vid")));
            int pos = StringUtil.string2int(req.getParameter("index"));

            UserSession userSession = PicApportSession.getInstance(req).getUserSession();
            userSession.checkPermission(Permission.PAP_ACCESS_DOWNLOADS);
            File file = vs.getPhoto(pos).getPhotoInFileSystem().getOriginalFile();

            String fileName = file.getName();
            Path filePath = file.toPath();
            long length = Files.size(filePath);
            long start = 0;
            // The defaults cover the whole file: bytes 0 through length - 1.
            long end = length - 1;

            // Process Range header.
            String range = req.getHeader("Range");
            if (range != null)
            {
                // Range header should match format "bytes=n-n", otherwise the whole file is sent.
                Matcher matcher = RANGE_PATTERN.matcher(range);
                if (matcher.matches())
                {
                    String startGroup = matcher.group("start");
                    // An empty start keeps 0. Example: length 1000 and "bytes=200-" give start
                    // 200; the empty end keeps 999, so 800 bytes are sent.
                    start = startGroup.isEmpty() ? start : Long.parseLong(startGroup);
                    start = start < 0 ? 0 : start;

                    String endGroup = matcher.group("end");
                    end = endGroup.isEmpty() ? end : Long.parseLong(endGroup);
                    // An end beyond the file is clamped to the last byte. For example,
                    // "bytes=0-5000" on a 1000-byte file gives end 999.
                    end = end > length - 1 ? length - 1 : end;
                }
            }

            long contentLength = end - start + 1;
            String contentType = Files.probeContentType(filePath);
            if (null == contentType)
            {
                // The fallback looks up the MIME type by the file extension with a leading dot,
                // e.g. ".mp4".
                contentType = PicApportProperties.getInstance().getVideoTypeForExtension("." + FilenameUtils.getExtension(file.getName()));
            }
            if (GenLog.isTracelevel(4))
            {
                GenLog.dumpDebugMessage("PicApportLVServlet.processRequest: Range requested='" + range + "' start=" + start + " end=" + end + " length=" + length + " MimeTypeReturned=" + contentType);
            }

            // reset() discards any headers, status and buffered output set earlier, so only the
            // headers below reach the client.
            response.reset();
            response.setBufferSize(BUFFER_LENGTH);
            response.setHeader("Content-Disposition", String.format("inline;filename=\"%s\"", fileName));
            response.setHeader("Accept-Ranges", "bytes");
            response.setDateHeader("Last-Modified", Files.getLastModifiedTime(filePath).toMillis());
            response.setDateHeader("Expires", System.currentTimeMillis() + EXPIRE_TIME);

            // Initialize response.
            response.setContentType(contentType);

            // Send 206.
            response.setHeader("Content-Range", String.format("bytes %s-%s/%s", start, end, length));
            response.setHeader("Content-Length", String.format("%s", contentLength));
            if (range != null)
            {
                response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
            }

            // Prepare streams.
            long totalRead = contentLength;
            ByteBuffer byteBuffer = ByteBuffer.allocate(BUFFER_LENGTH);

            try (
                 SeekableByteChannel input = Files.newByteChannel(filePath, StandardOpenOption.READ);
                 OutputStream output = response.getOutputStream();)
            {

                // Write range.
                input.position(start);

                int bytesRead;
                // The read happens before the remaining count is checked, so each iteration reads
                // into the buffer first. The write is capped at totalRead. Example: 20000 bytes
                // requested: the first pass writes 16384, leaving 3616; the next read may return
                // 16384, but only 3616 are written, and totalRead drops below zero, ending the
                // loop.
                while ((bytesRead = input.read(byteBuffer)) != -1 && totalRead > 0)
                {
                    // clear() only resets position and limit, so the bytes just read stay in the
                    // backing array for the write below, and the next read fills from index 0
                    // again.
                    byteBuffer.clear();
                    output.write(byteBuffer.array(), 0, (int) (totalRead < bytesRead ? totalRead : bytesRead));
                    totalRead -= bytesRead;
                }
                output.flush();
            }
        }
        catch (EofException ee)
        {
            if (GenLog.isTracelevel(4))
            {
                GenLog.dumpException(ee);
            }
            throw new ServletException(ee);
        }
        catch (Exception e)
        {
            if (GenLog.isTracelevel(4))
            {
                GenLog.dumpException(e);
            }
            else
            {
                GenLog.dumpExceptionError("PicApportLVServlet.processRequest", e);
            }
            throw new ServletException(e);
        }
    }



}
