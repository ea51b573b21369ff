/*
 * Serves the web client's static files over HTTP GET and provides shared request and output
 * helpers for servlets that extend it. A request path is first checked against the web API test
 * page switch. It is then resolved in a fixed order: theme images, design files, files under the
 * home directory, language-specific help pages, and finally bundled classpath resources. The
 * stream found is copied to the response with no-cache headers, a server-wide ETag and a content
 * type chosen from the file suffix. Static helpers read optional typed parameters, build absolute
 * link URLs and escape text for HTML, JavaScript and URLs.
 */
package de.elbevia.picapport.server.servlet;

import de.elbevia.picapport.PicApportDesignManager;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportStatus;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.ImageIcon;

import net.brarara.util.GenImage;
import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

/**
 * Delivers all html/js files for the web based PicApport
 * 
 *
 */
public class PicApportResourceServlet extends HttpServlet
{
    protected static final String PICAPPORT_URL="picapport";
    protected static final String PICAPPORT_FOLDER_URL="picapport_folder";
    protected static final String PICAPPORT_FOLDER_THUMB_URL="dt";


    /**
     * Public request parameter names; this class itself reads none of them.
     */
    public static final String VID="vid";
    public static final String ROOTID="rootid";
    public static final String FOLDER="folder";
    public static final String QUERY="query";
    public static final String SORT="sort";
    public static final String VIEW="view";
    public static final String INDEX="index";
    public static final String CX="cx";
    public static final String CY="cy";
    public static final String QID="qid";
    public static final String TMID="tmid";
    public static final String SQ="sq";
    /** Largest square size a thumbnail request gets, the largest thumbs.height a setting allows */
    public static final int SQ_MAX=1024;
    public static final String MRID="mrid";
    public static final String SEL="sel";
    public static final String SID="sid";
    public static final String ISMAX="ismax";
    public static final String ATU="atu";

    public static final String APIKEY="apikey"; // api key
    public static final String APISID="apisid"; // api session id
    public static final String APIPW="pw"; // password
    public static final String APIUID="uid"; // user

    public static final String PHOTOID="photoid";
    public static final String PERMID="permid";

    /**
     * Parallel tables for escapeHtml: the string at index i is replaced by the value at the same
     * index, so both arrays must keep the same length and order.
     */
    private static String[] ESC_CHARS_HTML={"<",">","&","\"","'","ä","ö","ü","Ä","Ö","Ü"};
    private static String[] ESC_VALS_HTML={"&lt;","&gt;","&amp;","&quot;","&#39;","&auml;","&ouml;","&uuml;","&Auml;","&Ouml;","&Uuml;"};

    /**
     * Parallel tables for escapeJavaScriptString, paired by index like the HTML tables.
     */
    private static String[] ESC_CHARS_JS_STRING={"'","\"","\\"};
    private static String[] ESC_VALS_JS_STRING={"\\x27","\\x22","\\\\"};

    /**
     * Parallel tables for escapeEntitiesForVars, paired by index.
     */
    private static String[] ESC_ENTITY_FOR_VARS_S={"'","\""};
    private static String[] ESC_ENTITY_FOR_VARS_T={"&apos;","&quot;"};


    // Servlet path
    public static final String SERVLET_PATH="/";

    // Resource path
    private static final String RESOURCE_ROOT="de/elbevia/picapport/server/web";

    /**
     * Lock guarding the one-time creation of noAccessImage.
     */
    private static Object noAccessSem=new Object();

    /**
     * Shared by all servlet instances; created lazily on the first call to getNoAccessImage.
     */
    private static volatile BufferedImage noAccessImage=null;

    /**
     * HTTP date format for the Date header. SimpleDateFormat is not thread-safe, so doGet formats
     * inside a synchronized block on this instance.
     */
    private static final DateFormat IFM_DF=new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'",Locale.US);

    static
    {
        // HTTP dates are expressed in GMT, whatever the server's own time zone is.
        IFM_DF.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Returns an open stream, which the caller must close, or null when the path is filtered or
     * nothing is found. If opening a file throws, the exception is logged and the lookup falls
     * through to the later branches, ending in the classpath.
     */
    protected InputStream getResource(HttpServletRequest req, HttpServletResponse resp, String resource)
    {
        if (filterPath(resource))
        {
            return null; // skip path, e.g. not enabled rest-api
        }

        // Theme images are looked up on disk only once the properties report ready. Before that,
        // /images/ paths resolve from the classpath only.
        if (PicApportProperties.getInstance().isReady() && resource.startsWith("/images/"))
        {
            try
            {
                // images are loaded from the themes directory in the PicApport home
                if (!resource.contains(".."))
                {
                    // substring(8) strips the eight characters of "/images/", so "/images/bg.png"
                    // becomes themes/bg.png in the home directory.
                    File file=PicApportProperties.getInstance().getFileInPicApportHome("themes"+File.separatorChar+resource.substring(8));
                    if (file.exists())
                    {
                        return new FileInputStream(file);
                    }
                }
            }
            catch (Exception ex)
            {
                if (GenLog.isTracelevel(4))
                {
                    GenLog.dumpException(ex);
                }
                else
                {
                    GenLog.dumpExceptionError("PicApportResourceServlet.getImageResource",ex);
                }

            }
        }

        if (resource.startsWith("/designs/"))
        {
            try
            {
                // skip invalid paths
                if (!resource.contains(".."))
                {
                    // substring(8) keeps the slash after "designs", so "/designs/dark/a.css"
                    // appends "/dark/a.css" to the design directory path.
                    File file=new File(PicApportDesignManager.getInstance().getDesignDirectrory().getAbsolutePath()+File.separator+resource.substring(8));
                    if (file.exists())
                    {
                        return new FileInputStream(file);
                    }
                }
            }
            catch (Exception ex)
            {
                if (GenLog.isTracelevel(4))
                {
                    GenLog.dumpException(ex);
                }
                else
                {
                    GenLog.dumpExceptionError("PicApportResourceServlet.getDesignResource",ex);
                }

            }
        }

        // These three subtrees map directly into the home directory. substring(1) drops the
        // leading slash, so "/logfiles/x.log" resolves to logfiles/x.log.
        if (resource.startsWith("/logfiles/") || resource.startsWith("/letsencrypt/") || resource.startsWith("/groovy/"))
        {
            try
            {
                // skip invalid paths
                if (!resource.contains(".."))
                {
                    File file=PicApportProperties.getInstance().getFileInPicApportHome(resource.substring(1));
                    if (file.exists())
                    {
                        return new FileInputStream(file);
                    }
                }
            }
            catch (Exception ex)
            {
                if (GenLog.isTracelevel(4))
                {
                    GenLog.dumpException(ex);
                }
                else
                {
                    GenLog.dumpExceptionError("PicApportResourceServlet.getLogfileResource",ex);
                }

            }
        }

        if (resource.startsWith("/nls/"))
        {
            return getNlsResource(req,resp,resource);
        }

        // Fallback for every other path and for misses above; RESOURCE_ROOT has no trailing slash,
        // so resource must start with "/".
        return PicApportResourceServlet.class.getClassLoader().getResourceAsStream(RESOURCE_ROOT+resource);
    }

    /**
     * Returns true to hide the web API test page unless both the web API and its test page are
     * enabled. The match is case-insensitive and ignores surrounding blanks.
     */
    protected boolean filterPath(String resource)
    {
        PicApportProperties props=PicApportProperties.getInstance();

        if ((!props.isWebApiEnabled() || !props.isWebApiTestEnabled()) && resource.toLowerCase().trim().endsWith("picapport-webapitest.html"))
        {
            return true;
        }

        return false;
    }

    /**
     * For .html pages, tries a variant named after the JVM default language, not the request's,
     * and falls back to the plain name. For example, "/nls/help.html" with language "de" is first
     * tried as "/nls/help_de.html".
     */
    protected InputStream getNlsResource(HttpServletRequest req, HttpServletResponse resp, String resource)
    {
        try
        {
            if (resource.endsWith(".html"))
            {
                // try the language specific variant first
                String nlsResource=resource.substring(0,resource.length()-".html".length())+"_"+Locale.getDefault().getLanguage()+".html";
                InputStream is=PicApportResourceServlet.class.getClassLoader().getResourceAsStream(RESOURCE_ROOT+nlsResource);
                if (is!=null)
                {
                    return is;
                }
            }
        }
        catch (Exception ex)
        {
        }
        return PicApportResourceServlet.class.getClassLoader().getResourceAsStream(RESOURCE_ROOT+resource);
    }

    /**
     * Maps the lowercased, trimmed path suffix to a MIME type. Unknown suffixes, including .json
     * files not named manifest.json, stay text/html.
     */
    protected String getContentType(HttpServletRequest req, HttpServletResponse resp, String resource)
    {
        String rslt="text/html; charset=utf-8";
        resource=resource.toLowerCase().trim();

        if (resource.endsWith(".css"))
        {
            rslt="text/css; charset=utf-8";
        }
        else if (resource.endsWith(".js"))
        {
            rslt="text/javascript; charset=utf-8";
        }
        else if (resource.endsWith(".html"))
        {
            rslt="text/html; charset=utf-8";
        }
        else if (resource.endsWith(".gif"))
        {
            rslt="image/gif";
        }
        else if (resource.endsWith(".png"))
        {
            rslt="image/png";
        }
        else if (resource.endsWith(".appcache"))
        {
            rslt="text/cache-manifest";
        }
        else if (resource.endsWith(".svg"))
        {
            rslt="image/svg+xml";
        }
        else if (resource.endsWith(".eot"))
        {
            rslt="application/vnd.ms-fontobject";
        }
        else if (resource.endsWith(".ttf"))
        {
            rslt="application/font-sfnt";
        }
        else if (resource.endsWith(".woff"))
        {
            rslt="application/font-woff";
        }

        else if (resource.endsWith("manifest.json"))
        {
            rslt="application/manifest+json";
        }
        else if (resource.endsWith(".geojson"))
        {
            rslt="application/geo+json";
        }

        // default=text/html
        if (GenLog.isTracelevel(4))
        {
            GenLog.dumpDebugMessage("PicApportResourceServlet.getContentType:"+resource+"="+rslt);
        }
        return rslt;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // The servlet path is the full resource path relative to the context, for example
        // "/js/app.js".
        String resource=req.getServletPath();

        // One ETag for the whole server. A client echoing it gets an early answer before any
        // lookup, so every resource counts as unchanged until the tag changes.
        String cacheTag=PicApportStatus.getInstance().getServerETag();
        if (cacheTag.equals(req.getHeader("If-None-Match")))
        {
            resp.sendError(304);
            return;

        }

        if (resource==null)
        {
            resp.sendError(404);
            return;
        }

        // The bare root redirects to index.html, with the context path added by getUrlWithContext.
        if (resource.equals(SERVLET_PATH) || resource.trim().equals("")) // index page
        {
            resp.sendRedirect(PicApportProperties.getInstance().getUrlWithContext("/index.html"));
            return;
        }
        else
        {
            // Clients must revalidate on each request. The ETag check above then decides between
            // re-sending the file and answering early.
            resp.setHeader("Cache-Control","no-cache, max-age=0, must-revalidate");
            resp.setHeader("Pragma","no-cache"); // HTTP 1.0.
        }


        resp.setHeader("ETag",cacheTag);

        resp.setCharacterEncoding("UTF-8");

        // A null stream is produced by a filtered path or a file missing in every location, and
        // both are answered with 404.
        InputStream in=getResource(req,resp,resource);

        if (in!=null)
        {
            OutputStream out=null;

            try
            {
                synchronized (IFM_DF)
                {
                    resp.setHeader("Date",IFM_DF.format(System.currentTimeMillis()));
                }

                resp.setHeader("Connection","keep-alive");

                String ct=getContentType(req,resp,resource);
                if (ct!=null)
                {
                    resp.setHeader("Content-Type",ct);
                }

                out=resp.getOutputStream();

                // Copies in 10 KB chunks until read returns -1, flushing each chunk so large files
                // stream out progressively.
                byte buf[]=new byte[10240];
                int cnt;
                while ((cnt=in.read(buf))>0)
                {
                    out.write(buf,0,cnt);
                    out.flush();
                }
                out.close();
            }
            finally
            {
                // The input is closed in finally so file handles are released even when the client
                // disconnects during the write.
                in.close();
                in=null;
            }
        }
        else
        {
            resp.sendError(404);
        }
    }

    /**
     * A missing parameter makes getParameter return null, and the NullPointerException from trim
     * yields dflt. A present value is returned trimmed, possibly empty.
     */
    protected String getOptionalStringFromParameter(HttpServletRequest req, String p, String dflt)
    {
        try
        {
            return req.getParameter(p).trim();
        }
        catch (Exception ex)
        {
            return dflt;
        }
    }

    /**
     * Missing or non-numeric values, for example "12a", throw inside parseInt and yield dflt.
     * Surrounding blanks are not trimmed, so " 12" also yields dflt.
     */
    protected int getOptionalIntFromParameter(HttpServletRequest req, String p, int dflt)
    {
        try
        {
            return Integer.parseInt(req.getParameter(p));
        }
        catch (Exception ex)
        {
            return dflt;
        }
    }

    /**
     * Boolean.parseBoolean does not throw. It returns true only for "true" in any letter case, so
     * a missing parameter reads as false.
     */
    protected boolean getOptionalBooleanFromParameter(HttpServletRequest req, String p, boolean dflt)
    {
        try
        {
            return Boolean.parseBoolean(req.getParameter(p));
        }
        catch (Exception ex)
        {
            return dflt;
        }
    }

    /**
     * parseFloat throws for null or malformed text, and either yields dflt. For example, "1.5"
     * gives 1.5f and "abc" gives dflt.
     */
    protected float getOptionalFloatFromParameter(HttpServletRequest req, String p, float dflt)
    {
        try
        {
            return Float.parseFloat(req.getParameter(p));
        }
        catch (Exception ex)
        {
            return dflt;
        }
    }

    /**
     * Draws the icon once into an RGB image held in a static field. Every caller receives that
     * same instance, so callers should not draw on it.
     */
    protected BufferedImage getNoAccessImage()
    {
        synchronized (noAccessSem)
        {
            if (PicApportResourceServlet.noAccessImage==null)
            {
                ImageIcon ii=GenImage.iconFactory("access-denied.jpg");
                PicApportResourceServlet.noAccessImage=new BufferedImage(ii.getIconWidth(),ii.getIconHeight(),BufferedImage.TYPE_INT_RGB);
                PicApportResourceServlet.noAccessImage.getGraphics().drawImage(ii.getImage(),0,0,null);
            }
            return PicApportResourceServlet.noAccessImage;
        }
    }

    /**
     * Builds an absolute URL for shared links. A configured external address takes precedence over
     * the request's own scheme, host and port. A null query adds nothing, while a query "a=1" adds
     * "?a=1" after path.
     */
    public static String createUrlStringForLink(HttpServletRequest req, String path, String query)
    {
        StringBuffer reqUrl=new StringBuffer();

        if (PicApportProperties.getInstance().getServerExternalAddressForSharedLinks()!=null)
        {
            reqUrl.append(PicApportProperties.getInstance().getServerExternalAddressForSharedLinks());
        }
        else
        {
            reqUrl.append(getServerPortAndProtocolFromReq(req));
        }
        reqUrl.append(path).append(query!=null ? "?"+query : "");

        return reqUrl.toString();
    }

    /**
     * The port is left out only for http on 80 or https on 443. For example, an http request on
     * port 8080 gives a prefix ending in ":8080".
     */
    public static String getServerPortAndProtocolFromReq(HttpServletRequest req)
    {
        StringBuffer reqUrl=new StringBuffer();
        reqUrl.append(req.getScheme()).append("://").append(req.getServerName()).append(
                "http".equals(req.getScheme())&&req.getServerPort()==80||"https".equals(req.getScheme())&&req.getServerPort()==443
                        ? ""
                        : ":"+req.getServerPort());
        return reqUrl.toString();
    }

    public static final String escapeJavaScriptString(String orgStr)
    {
        return StringUtil.substString(orgStr,ESC_CHARS_JS_STRING,ESC_VALS_JS_STRING);
    }

    public static final String escapeEntitiesForVars(String orgStr)
    {
        return StringUtil.substString(orgStr,ESC_ENTITY_FOR_VARS_S,ESC_ENTITY_FOR_VARS_T);
    }

    public static final String escapeHtml(String orgStr)
    {
        return StringUtil.substString(orgStr,ESC_CHARS_HTML,ESC_VALS_HTML);
    }

    /**
     * Encodes for query strings with UTF-8, so a space becomes "+". If encoding throws, for
     * instance on a null input, the original value is returned unchanged.
     */
    protected static final String escapeURL(String orgStr)
    {
        try
        {
            return URLEncoder.encode(orgStr,"UTF-8");
        }
        catch (Exception ex)
        {
            return orgStr;
        }

    }
}
