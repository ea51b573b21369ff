/*
 * Maps the request's path info to a resource under /license and streams it to the client, with an
 * empty path or "/" falling back to /index.html. The path is checked before the lookup. The stream
 * from the inherited getResource is copied to the response and closed by the try block.
 */
package de.elbevia.picapport.server.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * Serves the licence texts kept in the "license" folder of the web resources, selected by path
 * info (license/NOTICE.txt); without a path the overview page license/index.html is sent.
 */
public class PicApportLicenseServlet extends PicApportResourceServlet
{
    public static final String SERVLET_PATH="/license";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        String path=req.getPathInfo();
        if (path==null || path.equals("/"))
        {
            path="/index.html";
        }
        // A path such as /../x or /a\b is answered with 404 before any resource is looked up.
        if (path.contains("..") || path.contains("\\"))
        {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        String resource=SERVLET_PATH+path;
        try (InputStream in=getResource(req,resp,resource))
        {
            if (in==null)
            {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // Names ending in .txt in any case are sent as UTF-8 plain text, and all others get
            // the type from the inherited getContentType.
            resp.setContentType(resource.toLowerCase().endsWith(".txt") ? "text/plain; charset=utf-8" : getContentType(req,resp,resource));
            OutputStream out=resp.getOutputStream();
            IOUtils.copy(in,out);
            out.close();
        }
    }
}
