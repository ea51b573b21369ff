package de.elbevia.picapport.server.servlet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brarara.util.GenLog;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Serves page templates that the server fills before delivery.
 * <p/>
 * A template is loaded like any other resource and each placeholder in it is replaced:
 * <ul>
 * <li><code>[%Name%]</code> by the result of the servlet's public method
 * <code>parseName(HttpServletRequest)</code>, inserted as is;</li>
 * <li><code>[%html:Key%]</code>, <code>[%js:Key%]</code>, <code>[%json:Key%]</code> by the text
 * of the resource bundle key, escaped for HTML, for a JavaScript string or as a quoted JSON
 * string.</li>
 * </ul>
 * The brackets with a percent sign cannot be valid HTML, CSS, JavaScript, JSON or appcache text.
 * An unknown placeholder or a failing method gives an empty text.
 */
public class PicApportServerPageServlet extends PicApportResourceServlet
{
    private static final transient ResourceBundle pageRes=ResourceBundle.getBundle("de.elbevia.picapport.Res");

    /**
     * Group 1 is the optional kind and group 2 the name, limited to letters, digits, "_", "." and
     * "-". For example "[%js:Title%]" gives kind "js" and name "Title", and "[%Title%]" gives a
     * null kind.
     */
    private static final Pattern PLACEHOLDER=Pattern.compile("\\[%(?:(html|js|json):)?([A-Za-z0-9_.\\-]+)%\\]");

    @Override
    protected InputStream getResource(HttpServletRequest req, HttpServletResponse resp, String resource)
    {
        // A missing resource stays null, so the caller handles it like any other unknown resource.
        InputStream in=super.getResource(req,resp,resource);
        if (in==null)
        {
            return null;
        }
        // The original stream is closed here, even when filling fails. The whole template is held
        // in memory.
        try (InputStream templateIn=in)
        {
            String template=IOUtils.toString(templateIn,StandardCharsets.UTF_8);
            // The template is read and delivered as UTF-8. A resource in another encoding would be
            // misread.
            return new ByteArrayInputStream(fillTemplate(req,template).getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception ex)
        {
            if (GenLog.isTracelevel(4))
            {
                GenLog.dumpException(ex);
            }
            else
            {
                GenLog.dumpExceptionError("PicApportServerPageServlet.getResource "+resource,ex);
            }
            // Any failure makes the page count as missing instead of being delivered half filled.
            return null;
        }
    }

    /**
     * Each placeholder is replaced once. Inserted text is not scanned again, so a value that
     * contains "[%X%]" stays literal.
     */
    protected String fillTemplate(HttpServletRequest req, String template)
    {
        Matcher m=PLACEHOLDER.matcher(template);
        // Starts with 4096 characters of room for values that are longer than their placeholders.
        StringBuffer sb=new StringBuffer(template.length()+4096);
        while (m.find())
        {
            String kind=m.group(1);
            String name=m.group(2);
            String value=kind==null ? callParseMethod(req,name) : getText(kind,name);
            // quoteReplacement keeps "$" and "\" in a value literal instead of reading them as
            // group references.
            m.appendReplacement(sb,Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private String callParseMethod(HttpServletRequest req, String name)
    {
        try
        {
            // Only public methods are found, inherited ones included, on the runtime class. The
            // name is case sensitive: "[%Title%]" calls parseTitle.
            Method method=getClass().getMethod("parse"+name,HttpServletRequest.class);
            Object value=method.invoke(this,req);
            // A null result gives an empty text.
            return value!=null ? value.toString() : "";
        }
        catch (Exception ex)
        {
            if (GenLog.isTracelevel(4))
            {
                GenLog.dumpException(ex);
            }
            else
            {
                GenLog.dumpExceptionError("PicApportServerPageServlet.parse"+name,ex);
            }
            // A missing method and an exception thrown inside the method both end here.
            return "";
        }
    }

    private String getText(String kind, String key)
    {
        try
        {
            // An unknown key throws MissingResourceException, which is caught below and gives an
            // empty text.
            String text=pageRes.getString(key);
            if ("html".equals(kind))
            {
                return escapeHtml(text);
            }
            else if ("js".equals(kind))
            {
                return escapeJavaScriptString(text);
            }
            // The pattern allows only three kinds, so this is "json". quote adds the surrounding
            // double quotes, so the template must not add its own.
            return JSONObject.quote(text);
        }
        catch (Exception ex)
        {
            if (GenLog.isTracelevel(4))
            {
                GenLog.dumpException(ex);
            }
            else
            {
                GenLog.dumpExceptionError("PicApportServerPageServlet.getText "+key,ex);
            }
            return "";
        }
    }
}
