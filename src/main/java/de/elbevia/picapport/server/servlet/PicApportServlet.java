/*
 * Serves the web client's pages under the /picapport path, mapping each requested resource name to
 * a build-specific HTML file before the parent class loads it, and keeps a static servlet path
 * that can be prefixed with a context.
 */
package de.elbevia.picapport.server.servlet;

import de.elbevia.picapport.PicApport;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brarara.util.GenLog;

/**
 * Delivers all html/js files for the web based PicApport
 * 
 *
 */
public class PicApportServlet extends PicApportGlobalServlet
{
    private static final int DATAFILTER_AB=25;

    public static final String SERVLET_PATH="/picapport";

    /**
     * Stays plain SERVLET_PATH until initServletPathWithContext is called.
     */
    private static String servletPathWithContext=SERVLET_PATH;

    public static void initServletPathWithContext(String context)
    {
        // Each call replaces the stored path; context "/app" gives "/app/picapport".
        servletPathWithContext=context+SERVLET_PATH;
        if (GenLog.isTracelevel(3))
        {
            GenLog.dumpInfoMessage("PicApportServlet.initServletPathWithContext:"+getServletPath());
        }
    }

    public static String getServletPath()
    {
        return servletPathWithContext;
    }

    @Override
    protected InputStream getResource(HttpServletRequest req, HttpServletResponse resp, String resource)
    {
        // A resource "index" becomes "index-<build type>.html" before lookup.
        return super.getResource(req,resp,resource+"-"+PicApport.getBuildTypeForFiles()+".html");
    }
}
