package net.brarara.httpserver;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;

/**
 * Result of a CcHttpClient call: the answer of the server, or the text of an error.
 */
public class CcHttpResultData
{
	private final String name;
	private final String contentType;
	private final Object originContent;
	private final boolean hasResult;
	/**
	 * The only mutable field; whoever evaluated the answer sets it after construction.
	 */
	private boolean error = false;

	/**
	 * Reads the body of the executed method at once, before its connection is released.
	 */
	public CcHttpResultData(String name, HttpMethod method, boolean hasResult) throws IOException
	{
		this.name = name;
		Header header = method.getResponseHeader("Content-Type");
		this.contentType = header!=null ? header.getValue() : null;
		// getResponseBody buffers the whole answer in memory and can return null for an answer
		// without a body.
		byte[] body = method.getResponseBody();
		// An empty array instead of null, so getParsedContent always has bytes to decode.
		this.originContent = body!=null ? body : new byte[0];
		this.hasResult = hasResult;
	}

	public CcHttpResultData(String name, String contentType, String content, boolean hasResult)
	{
		this.name = name;
		this.contentType = contentType;
		// Kept as a String, so getParsedContent returns it unchanged and ignores any charset.
		this.originContent = content;
		this.hasResult = hasResult;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * False when the server marked the answer as empty (header ccHasNoResult).
	 */
	public boolean hasResult()
	{
		return hasResult;
	}

	public boolean isError()
	{
		return error;
	}

	public void setError(boolean error)
	{
		this.error = error;
	}

	/**
	 * @return the body as byte[] for an answer of the server, the text as String otherwise
	 */
	public Object getOriginContent()
	{
		return originContent;
	}

	/**
	 * @param charsetName charset of the body; null for the charset of the Content-Type header,
	 *                    or UTF-8 if it names none
	 * @return the content as text
	 */
	public Object getParsedContent(String charsetName)
	{
		if(originContent instanceof byte[])
		{
			// Charset.forName throws for an unknown or illegal name, whether it comes from the
			// argument or from the header.
			Charset charset = charsetName!=null ? Charset.forName(charsetName) : getContentTypeCharset();
			return new String((byte[])originContent, charset);
		}
		return originContent;
	}

	private Charset getContentTypeCharset()
	{
		if(contentType!=null)
		{
			// For example "text/xml; charset=ISO-8859-1" gives ISO-8859-1. The first element that
			// has a charset parameter wins.
			for(HeaderElement element : HeaderElement.parseElements(contentType))
			{
				NameValuePair charset = element.getParameterByName("charset");
				if(charset!=null && charset.getValue()!=null)
				{
					// trim accepts header values with spaces, such as "charset= UTF-8 ".
					return Charset.forName(charset.getValue().trim());
				}
			}
		}
		return StandardCharsets.UTF_8;
	}
}
