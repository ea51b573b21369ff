package de.elbevia.picapport.server.servlet;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * One name/value pair of the URL that rebuilds a view session in the browser client.
 */
public class PicApportUrlParameter
{
    private final String name;
    private final String value;

    public PicApportUrlParameter(String name, String value)
    {
        this.name=name;
        this.value=value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * Returns "name=value" with both parts URL-encoded as UTF-8; a null value gives "name=".
     */
    public String toUrlString()
    {
        try
        {
            // UTF-8 is always supported by the JVM, so the catch only satisfies the checked
            // exception. Spaces become "+": name "a b" with value "x&y" gives "a+b=x%26y".
            return URLEncoder.encode(name,"UTF-8")+"="+(value!=null ? URLEncoder.encode(value,"UTF-8") : "");
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new IllegalStateException(ex);
        }
    }
}
