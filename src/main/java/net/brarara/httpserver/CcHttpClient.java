/*
 * Wraps Commons HttpClient for four kinds of outbound call: a GET or form POST packed into
 * CcHttpResultData, a SOAP POST that returns the body text, an XML POST whose result goes into a
 * Map through an optional controller, and a GET with credentials to a JSON web API. Setters store
 * settings in instance fields, and each call reads them while building its own HttpClient, then
 * releases the connection in a finally block. computeUrl, doSOAPCall and doXMLPost read only the
 * string URL, and doWebApiCall reads only the URI, so the constructor must match the method to be
 * called. computeUrl and doWebApiCall also register a process-wide https protocol backed by the
 * inner socket factory, and they shut down a connection manager created for that call.
 */
package net.brarara.httpserver;

import java.io.IOException;
import java.io.StringBufferInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CcHttpClient 
{	
	/**
	 * Label copied into every CcHttpResultData built here; error results use it with the prefix
	 * "error.".
	 */
	private final String urlName;
	/**
	 * Exactly one of url and uri is non-null, depending on which constructor ran.
	 */
	private final String url;
	private final URI uri;
	/**
	 * -1 means unset, and every call skips the setting. computeUrl and doWebApiCall apply it as
	 * the socket read timeout (SO_TIMEOUT), while doSOAPCall and doXMLPost apply it as the connect
	 * timeout. A value of 0 is still applied, and for sockets 0 means no limit.
	 */
	private int timeOutInMs = -1;
	private String soapAction = null;
	/**
	 * Keys are HttpClient parameter names. Each value is converted by getParamValue before use.
	 */
	private Map httpClientParams = null;
	/**
	 * Headers that doXMLPost sets before the headers passed in per call. A header passed per call
	 * with the same name replaces one from this map.
	 */
	private Map requestHeaders = null;
	/**
	 * Second status code that doXMLPost accepts besides 200. It defaults to 200, so by default
	 * only 200 passes.
	 */
	private int addCodeForRespOk = 200;
	private String userId = null;
	private String password = null;
	/**
	 * doWebApiCall truncates its command to this many characters before building the URL.
	 */
	private int maxLenUri = 4096;
		
	public CcHttpClient(String theName, String theUrl)
	{
		super();
		if (theUrl == null)
			throw new NullPointerException("theUrl");
		// A null name becomes "@NA", so the result labels built later never contain "null".
		this.urlName = theName != null ? theName : "@NA";
		this.url = theUrl;
		this.uri = null;
		
		if (GenLog.isTracelevel(4))
			GenLog.dumpDebugMessage("CcHttpClient url: <" + this.url + ">");
	}
	
	public CcHttpClient(String theName, URI theUri)
	{
		super();
		if (theUri == null)
			throw new NullPointerException("theUri");

		this.urlName = theName != null ? theName : "@NA";
		this.uri = theUri;
		this.url = null;
		
		if (GenLog.isTracelevel(4))
			GenLog.dumpDebugMessage("CcHttpClient uri: <" + this.uri + ">");
	}

	/**
	 * Key under which doXMLPost stores the response body when it builds the result map itself.
	 */
	public final static String KEY_XML_RESULT_DATA = "KeyXmlResultData";
	/**
	 * Key a CcHttpClientResultController can put in its returned map to replace the HTTP status
	 * that doXMLPost checks.
	 */
	public final static String KEY_RESPONSE_CODE = "KeyResponseCode";

	static{
		// Runs once when the class loads and points Commons Logging at its no-op logger, so the
		// library's own logging is silenced. Output from this class still goes through GenLog.
		try{
			// disable any standard logging
			System.setProperty( "org.apache.commons.logging.Log", 
			        "org.apache.commons.logging.impl.NoOpLog" );
		}catch(Exception e)
		{
			System.out.println("error set logging class! Exc=" + e);
		}
	}

	/**
	 * Returns this so it can be chained with the constructor and setCredentials.
	 */
	public CcHttpClient setHttpSocketTimeout(int val)
	{
		this.timeOutInMs = val;
		return this;
	}
	
	public void setSoapAction(String val) 
	{
		this.soapAction = val;
	}

	public void setHttpClientParams(Map httpClientParams) 
	{
		this.httpClientParams = httpClientParams;
	}

	public void setRequestHeaders(Map headers)
	{
		this.requestHeaders = headers;
	}
	
	public void setAddCodeForRespOk(int addCodeForRespOk) 
	{
		this.addCodeForRespOk = addCodeForRespOk;
	}
	
	public CcHttpClient setCredentials(String userId, String password)
	{
		this.userId = userId;
		this.password = password;
		return this;
	}
	
	/**
	 * Plain GET of the configured URL with no session id and no parameters.
	 */
	public CcHttpResultData computeUrl()
	{
		return computeUrl(null);
	}
	
	/**
	 * With non-null pairs this becomes a POST carrying them as the form body. With null it falls
	 * back to a plain GET.
	 */
	public CcHttpResultData computeUrl(NameValuePair[] nameValuePair)
	{
		return computeUrl(null,true,nameValuePair);
	}

	/**
	 * Inner (non-static) class, so each instance needs an enclosing CcHttpClient. Every socket it
	 * creates goes through verifyHostName before being returned.
	 */
	public class MySSLSocketFactory implements ProtocolSocketFactory
	{
		private  SSLContext sslcontext = SSLContext.getInstance("TLS");
		
        public MySSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException 
        {
                // uses the platform's default trust store to check server certificates
                sslcontext.init(null, null, null);
        }
        
        private Socket verifyHostName(Socket socket)
        {
                if (socket instanceof SSLSocket)
                {
                        SSLSocket sslSocket = (SSLSocket) socket;
                        SSLParameters sslParams = sslSocket.getSSLParameters();
                        // With the "HTTPS" identification algorithm set, the TLS handshake fails
                        // if the server certificate does not match the host name. The certificate
                        // chain alone is not enough.
                        sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                        sslSocket.setSSLParameters(sslParams);
                }
                return socket;
        }
        
        @Override
		public Socket createSocket(String host, int port) throws IOException, UnknownHostException
	    {
	        return verifyHostName(sslcontext.getSocketFactory().createSocket(host, port));
	    }

	    @Override
		public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort)
	                throws IOException, UnknownHostException {
	        return verifyHostName(sslcontext.getSocketFactory().createSocket(
	                host,
	                port,
	                clientHost,
	                clientPort));
	    }		

	    @Override
		public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort, HttpConnectionParams params) 
	    		throws IOException, UnknownHostException, ConnectTimeoutException
	    {
	        return verifyHostName(sslcontext.getSocketFactory().createSocket(host, port, clientHost, clientPort));
	    }
	}	

	/**
	 * Builds the request, executes it and wraps the result, never throwing. Any exception,
	 * including a non-200 status, is turned into an error CcHttpResultData whose content is the
	 * exception class, message and URL. A null pair array always gives a GET, and the post flag
	 * matters only when pairs are given.
	 */
	public CcHttpResultData computeUrl(String jsessionid, boolean post,NameValuePair[] nameValuePair)
	{
		CcHttpResultData retval = null;
		HttpMethod method = null;
		String currentUrl = this.url;
		MultiThreadedHttpConnectionManager connManager = null;
	    try { 
	       // Protocol.registerProtocol replaces the JVM-wide handler for "https", so this affects
	       // other HttpClient users in the same process from this point on.
	       Protocol authhttps = new Protocol("https", new MySSLSocketFactory(), 443); 
	       Protocol.registerProtocol("https", authhttps); 

	       connManager = new MultiThreadedHttpConnectionManager();
	       HttpClient httpClient = new HttpClient(connManager);
			if (this.timeOutInMs >= 0)
			{
				httpClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, new Integer(timeOutInMs));
				if (GenLog.isTracelevel(3))
					GenLog.dumpInfoMessage("CcHttpClient.computeUrl: set HttpConnectionParams.SO_TIMEOUT to " + timeOutInMs);
			}
			
			// The session id goes into the path before any query, e.g. ".../app" with id "X1"
			// becomes ".../app;jsessionid=X1".
			if (jsessionid != null)
				currentUrl += ";jsessionid=" + jsessionid;
			
		    if (nameValuePair != null)
		    {
		    	if (post)
		    	{
		    		method = new PostMethod(currentUrl);
		    	}else
		    	{
		    		// GET parameters are appended URL-encoded (UTF-8). For example, pairs a=1 and
		    		// b=2 give "...?a=1&b=2"; after a query already in the URL they follow with "&".
		    		StringBuffer strBuffer = new StringBuffer(currentUrl);
		    		for (int i = 0; i < nameValuePair.length; i++)
		    		{
		    			// Only the first pair gets "?", and only when the URL has no "?" yet. With
		    			// "u?x=0" and pairs a=1, b=2 this gives "u?x=0&a=1&b=2".
		    			if (i>0 || currentUrl.indexOf('?') >= 0)
		    				strBuffer.append("&");
		    			else
		    				strBuffer.append("?");
		    			strBuffer.append(EncodingUtil.formUrlEncode(new NameValuePair[] { nameValuePair[i] }, "UTF-8"));
		    		}
		    		
		    		currentUrl = strBuffer.toString();
		    		
		    		method = new GetMethod(currentUrl);
		    		method.setFollowRedirects(true);
		    	}
		    }else
		    {
	    		method = new GetMethod(currentUrl);
	    		method.setFollowRedirects(true);
		    }
		    
			if (GenLog.isTracelevel(4))
				GenLog.dumpDebugMessage("CcHttpClient.computeUrl.currentUrl: " + currentUrl);
	    	
			// Allows up to three retries on I/O failure. false means a request that was already
			// fully sent is not retried.
			method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
			                new DefaultHttpMethodRetryHandler(3, false));
		    

		      if (nameValuePair != null)
		      {
		    	  if (GenLog.isTracelevel(4))
		    	  {
		    		  for (int i = 0; i < nameValuePair.length; i++)
		    		  {
		    			  GenLog.dumpDebugMessage("CcHttpClient.computeUrl.setRequestBody:" + nameValuePair[i]);
		    		  }
		    	  }

		    	  // Only a POST carries the pairs as a body. For a GET they were already encoded
		    	  // into the URL above.
		    	  if (method instanceof PostMethod)
		    	  {
		    		  ((PostMethod)method).setRequestBody(nameValuePair);
		    	  }
		      }
		      // Execute the method.
	    	  
		      int statusCode = httpClient.executeMethod(method);

		      // Any status but 200, including redirects that were not followed, is thrown here and
		      // handled by the catch below as an error result.
		      if (statusCode != HttpStatus.SC_OK) 
		      {
		      	String errorMessage = "Method failed: url=" + currentUrl + " state=" + method.getStatusLine() + " text=" + HttpStatus.getStatusText(statusCode);
		        throw new RuntimeException(errorMessage);
		      }

		      if (GenLog.isTracelevel(4))
		      {
		    	  Header[] headers = method.getRequestHeaders();
		    	  if (headers!=null)
		    	  for (int i1=0;i1<headers.length;i1++)
		    	  {
		    		  Header hdr1 = headers[i1];
		    		  GenLog.dumpDebugMessage("CcHttpClient.getRequestHeaders: <" + (hdr1 != null ? hdr1.toString() : "null") + ">");
		    	  }
		    	  headers = method.getResponseHeaders();
		    	  if (headers!=null)
		    	  for (int i1=0;i1<headers.length;i1++)
		    	  {
		    		  Header hdr1 = headers[i1];
		    		  GenLog.dumpDebugMessage("CcHttpClient.getResponseHeaders: <" + (hdr1 != null ? hdr1.toString() : "null") + ">");
		    	  }
		    	  headers = method.getResponseFooters();
		    	  if (headers!=null)
		    	  for (int i1=0;i1<headers.length;i1++)
		    	  {
		    		  Header hdr1 = headers[i1];
		    		  GenLog.dumpDebugMessage("CcHttpClient.getResponseFooters: <" + (hdr1 != null ? hdr1.toString() : "null") + ">");
		    	  }
		      }
		      
		      // The presence of a header named ccHasNoResult, whatever its value, marks the
		      // response as having no result. A missing header means it has one.
		      final Header ccHasNoResult = method.getResponseHeader("ccHasNoResult");
		      final boolean hasResult = (ccHasNoResult == null);
		      
		      if (GenLog.isTracelevel(4))
		    	  GenLog.dumpDebugMessage("CcHttpClient.computeUrl: ccHasNoResult=" + !hasResult + " header=" + ccHasNoResult);
		      
		      // Built before the finally block releases the connection, so the method object still
		      // has its response when CcHttpResultData receives it.
		      retval = new CcHttpResultData(this.urlName, method, hasResult);
	    } catch (Exception e) 
	    {
	    	String errorMessage = new StringBuffer().append(e.getClass()).append(": ").append(e.getLocalizedMessage()).append("\nUrl: ").append(currentUrl).toString();
	    	if (GenLog.isTracelevel(4))
	    		GenLog.dumpException(e);
	    	else
		      	GenLog.dumpErrorMessage("CcHttpClient.computeUrl: " + errorMessage);

	    	// The error result uses content type text/plain with the message built above, and it
	    	// is also flagged through setError(true).
	    	retval = new CcHttpResultData("error." + this.urlName, "text/plain", errorMessage, true);
	    	retval.setError(true);
	    } finally 
	    {
	      // Release the connection.
	    	if (method != null)
	    		method.releaseConnection();
	    	// The manager belongs to this call only, so shutting it down closes its pooled
	    	// connections. A later call creates a new one.
	    	if (connManager != null)
	    		connManager.shutdown();
	    }
	    return retval;
	}

	/**
	 * Posts the envelope as text/xml in UTF-8 with the configured SOAPAction header and returns
	 * the response body as a string. Unlike computeUrl it throws: a non-200 status becomes an
	 * Exception with the code in its message.
	 */
	public String doSOAPCall(String xmlEnvelope) throws Exception
	{
				    PostMethod post = new PostMethod(url);
				    post.setRequestEntity(new StringRequestEntity(xmlEnvelope,"text/xml", "UTF-8"));
				    post.setRequestHeader("SOAPAction",this.soapAction);

				    HttpClient httpClient = new HttpClient();
					if (this.timeOutInMs >= 0)
					{
						httpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, timeOutInMs);
						if (GenLog.isTracelevel(3))
							GenLog.dumpInfoMessage("CcHttpClient.doSOAPCall: set connection timeout to " + timeOutInMs);
					}
				    
				    if (this.httpClientParams != null)
				    {
						Collection keyCol = this.httpClientParams.keySet();
						Iterator iter = keyCol.iterator();
						while(iter.hasNext())
						{
							String key = (String)iter.next();
							// Only keys starting with "http." are applied here, and others are
							// ignored. doXMLPost applies every non-null key.
							if (key!=null && key.startsWith("http."))
							{
								Object paramVal = getParamValue(this.httpClientParams.get(key));
								httpClient.getParams().setParameter(key, paramVal);
							}
					   }
				    }
				    
				    
				    try 
					{
				      int statusCode = httpClient.executeMethod(post);
				      if (statusCode != HttpStatus.SC_OK)
				      {
				    	throw new Exception("call failed with code " + statusCode);
				      }
			    final String responseBodyAsString = post.getResponseBodyAsString();
					return responseBodyAsString;
				    } catch (Exception e) 
				    {
				    			throw e;
				    } finally 
				    {
				      // Release the connection.
				      post.releaseConnection();
				    }
	 }
	
	/**
	 * Converts a configured parameter value into a typed object. The string "42" gives Integer 42,
	 * "TRUE" or "false" (any case) give a Boolean, other text stays a String, and null stays null.
	 * Integer parsing is tried first, so numeric text never becomes a Boolean.
	 */
	private Object getParamValue(Object val)
	{
		if (val != null)
		{
			String valStr = val.toString();
			try
			{
				return new Integer(valStr);
			}catch(Exception e)
			{
				// not a number
			}
			
			if ("true".equalsIgnoreCase(valStr) || "false".equalsIgnoreCase(valStr)) 
				return new Boolean(valStr); 
			
			return valStr;
		}else
			return val;
	}
	
	
	/**
	 * Posts the XML as text/xml in UTF-8 and returns a Map describing the response. With a
	 * handler, the handler's map is returned and may override the status through
	 * KEY_RESPONSE_CODE. Without a handler, or when it returns null, the body is stored under
	 * KEY_XML_RESULT_DATA. Statuses other than 200 and addCodeForRespOk throw
	 * CcHttpClientException carrying the code.
	 */
	public Map doXMLPost(String xmlEnvelope, Map headers, CcHttpClientResultController handler) throws Exception
	{
		if (GenLog.isTracelevel(4))
		{
			GenLog.dumpDebugMessage("CcHttpClient.doXMLPost: url=" + this.url);
			GenLog.dumpDebugMessage("CcHttpClient.doXMLPost: xml=\n" + xmlEnvelope);
		}

		PostMethod post = new PostMethod(url);
	    post.setRequestEntity(new StringRequestEntity(xmlEnvelope,"text/xml", "UTF-8"));
	    // Configured headers come first, so any header given in the per-call map with the same
	    // name replaces them.
	    if (this.requestHeaders != null)
	    {	    	
			Collection keyCol = this.requestHeaders.keySet();
			Iterator iter = keyCol.iterator();
			while(iter.hasNext())
			{
				String key = (String)iter.next();
	    		String value = this.requestHeaders.get(key).toString();
	    		if (GenLog.isTracelevel(4))
	    			GenLog.dumpDebugMessage("CcHttpClient.doXMLPost: header key=" + key + " value=" + value);
	    		post.setRequestHeader(key,value);
			}
	    }

	    if (headers != null)
	    {	    	
			Collection keyCol = headers.keySet();
			Iterator iter = keyCol.iterator();
			while(iter.hasNext())
			{
	    		String key = (String)iter.next();
	    		String value = headers.get(key).toString();
	    		if (GenLog.isTracelevel(4))
	    			GenLog.dumpDebugMessage("CcHttpClient.doXMLPost: header key=" + key + " value=" + value);
	    		post.setRequestHeader(key,value);
	    	}
	    }
	    
	    HttpClient httpClient = new HttpClient();
		if (this.timeOutInMs >= 0)
		{
			httpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, timeOutInMs);
			if (GenLog.isTracelevel(3))
				GenLog.dumpInfoMessage("CcHttpClient.doSOAPCall: set connection timeout to " + timeOutInMs);
		}		    
		
	    // Every non-null key is applied, not only "http." keys as in doSOAPCall, after
	    // getParamValue converts the value.
	    if (this.httpClientParams != null)
	    {
				Collection keyCol = this.httpClientParams.keySet();
				Iterator iter = keyCol.iterator();
				while(iter.hasNext())
				{
					String key = (String)iter.next();
					if (key != null)
					{
						Object val = this.httpClientParams.get(key);
						val = getParamValue(val);
						if (GenLog.isTracelevel(4))
							GenLog.dumpDebugMessage("CcHttpClient.doXMLPost: param key=" + key + " value=" + val);
						
						httpClient.getParams().setParameter(key, val);
					}
			   }
	    }
		    
	    
	    Map result = null;
	    
	    try 
		{
	      int statusCode = httpClient.executeMethod(post);
	      // The handler receives the executed method and the raw status before the status check.
	      // Its map is therefore produced even when the call is then rejected.
	      if (handler != null)
	      {
	    	  result = handler.computePostMethod(post,statusCode);
	    	  if (result != null)
	    	  {
	    		  if (result.containsKey(KEY_RESPONSE_CODE)) 
	    			  statusCode = ((Integer)result.get(KEY_RESPONSE_CODE)).intValue();
	    	  }
	    	  else
	    	  {
	    		  result = new HashMap();
	    		  result.put(KEY_XML_RESULT_DATA, post.getResponseBodyAsString());
	    	  }
	      }
	      else
	      {
	    	  result = new HashMap();
    		  result.put(KEY_XML_RESULT_DATA, post.getResponseBodyAsString());
	      }
	      
	      // Example: after setAddCodeForRespOk(202), a 202 passes while 500 throws with code 500.
	      // If a handler mapped 500 to 200 through KEY_RESPONSE_CODE, the call passes.
	      if (statusCode != HttpStatus.SC_OK && statusCode != this.addCodeForRespOk)
	      {
	    	  final CcHttpClientException ccEx = new CcHttpClientException("call failed with code " + statusCode, statusCode);
			throw ccEx;
	      }
	    } catch (Exception e) 
	    {
	    	throw e;
	    } finally 
	    {
	      // Release the connection.
	      post.releaseConnection();
	    }
	    return result;
	}

	/**
	 * Sends an authenticated GET to uri + "/" + command. It returns the JSON text when the
	 * response body is a byte array whose "success" field is true. Failures inside the request are
	 * wrapped, logged and then turned by the outer catch into error text that is returned instead
	 * of thrown. If the content is not a byte array, null is returned.
	 */
	public String doWebApiCall(String command) throws Exception
	{	    
		// Keeps the URL length bounded. With the default of 4096, a 5000-character command keeps
		// its first 4096 characters.
		if (command.length() > this.maxLenUri)
		{
			command = command.substring(0,this.maxLenUri);
		}
		
		int idx = command.indexOf("/");
		if (idx >= 0)
		{	
			String mCommand = command.substring(0,idx) + "/" + command.substring(idx+1);
			command = mCommand;
		}
		
		
		String retval = null;
		
		HttpMethod method = null;
		// The URI's string form is joined with a slash, so a URI that already ends in "/" gives a
		// double slash.
		String currentUrl = this.uri + "/" + command;
		MultiThreadedHttpConnectionManager connManager = null;
	    try 
		{ 
	       Protocol authhttps = new Protocol("https", new MySSLSocketFactory(), 443); 
	       Protocol.registerProtocol("https", authhttps); 

	       connManager = new MultiThreadedHttpConnectionManager();
	       HttpClient httpClient = new HttpClient(connManager);
	       HostConfiguration hostConfiguration = new HostConfiguration();
	       hostConfiguration.setHost(this.uri.getHost());
	       httpClient.setHostConfiguration(hostConfiguration);
	       
			if (this.timeOutInMs >= 0)
			{
				httpClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, new Integer(timeOutInMs));
				if (GenLog.isTracelevel(3))
					GenLog.dumpInfoMessage("CcHttpClient.doWebApiCall: set HttpConnectionParams.SO_TIMEOUT to " + timeOutInMs);
			}

		   // Sends the credentials with the first request rather than waiting for a 401 challenge.
		   // The scope limits them to the URI's host and port.
		   httpClient.getParams().setAuthenticationPreemptive(true);
		   UsernamePasswordCredentials creds = new UsernamePasswordCredentials(this.userId,this.password);
		   if (GenLog.isTracelevel(3))
			   GenLog.dumpInfoMessage("CcHttpClient.doWebApiCall: url=" + this.uri + " userid=" + this.userId);
		   httpClient.getState().setCredentials(new AuthScope(this.uri.getHost(),  
					this.uri.getPort(),
					AuthScope.ANY_REALM),
					creds); 

		    // Percent-encodes space, "[" and "]" so that GetMethod accepts the URL. Other
		    // characters pass through unchanged.
		    currentUrl = StringUtil.substString(currentUrl, new String[]{" ","[","]"},new String[]{"%20","%5b","%5d"});
			if (GenLog.isTracelevel(3))
				GenLog.dumpInfoMessage("CcHttpClient.doWebApiCall: GET currentUrl=" + currentUrl);
			
		    method = new GetMethod(currentUrl);
		    method.setFollowRedirects(true);
	    	
			method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
			                new DefaultHttpMethodRetryHandler(3, false));
		    
		    // Execute the method.
		    try{	    	  
			      int statusCode = httpClient.executeMethod(method);			    	  
			      if (statusCode != HttpStatus.SC_OK) 
			      {
			      	String errorMessage = "Method failed: url=" + currentUrl + " state=" + method.getStatusLine() + " text=" + HttpStatus.getStatusText(statusCode);
			        throw new RuntimeException(errorMessage);
			      }
	
			      if (GenLog.isTracelevel(4))
			      {
			    	  Header[] headers = method.getRequestHeaders();
			    	  if (headers!=null)
			    	  for (int i1=0;i1<headers.length;i1++)
			    	  {
			    		  Header hdr1 = headers[i1];
			    		  GenLog.dumpDebugMessage("CcHttpClient.doWebApiCall.getRequestHeaders: <" + (hdr1 != null ? hdr1.toString() : "null") + ">");
			    	  }
			    	  headers = method.getResponseHeaders();
			    	  if (headers!=null)
			    	  for (int i1=0;i1<headers.length;i1++)
			    	  {
			    		  Header hdr1 = headers[i1];
			    		  GenLog.dumpDebugMessage("CcHttpClient.doWebApiCall.getResponseHeaders: <" + (hdr1 != null ? hdr1.toString() : "null") + ">");
			    	  }
			    	  headers = method.getResponseFooters();
			    	  if (headers!=null)
			    	  for (int i1=0;i1<headers.length;i1++)
			    	  {
			    		  Header hdr1 = headers[i1];
			    		  GenLog.dumpDebugMessage("CcHttpClient.doWebApiCall.getResponseFooters: <" + (hdr1 != null ? hdr1.toString() : "null") + ">");
			    	  }
			      }
				      
			      // The response is wrapped as having a result, and its raw content is then
			      // inspected for a JSON body.
			      CcHttpResultData cc = new CcHttpResultData(this.urlName, method, true);
			              
			      Object object = cc.getOriginContent();
			      if (object instanceof byte[])
			      {
			          String json = new String((byte[])object,"UTF-8");
				      JSONObject jsonObject = new JSONObject(json);
				      // getBoolean throws when "success" is missing or not boolean, and the catch
				      // below wraps that like any other failure.
				      boolean success = jsonObject.getBoolean("success");
				      if (success)
				      {
				    	  retval = json;
							  if (GenLog.isTracelevel(3))
								GenLog.dumpInfoMessage("CcHttpClient.doWebApiCall: successful. Response=" + retval);
				      }else
				      {
				    	  throw new Exception("Web Api Response Error: " + json);
				      }
			      }
		    }catch(Exception e)
		    {
		    	 if (GenLog.isTracelevel(4))
		    		  GenLog.dumpException(e);
		    	 else
		    		 GenLog.dumpExceptionError("CcHttpClient.doWebApiCall",e);
		    	 // The wrapper uses code 0, and the outer catch in this method catches it again,
		    	 // so callers receive error text rather than this exception.
		    	 throw new CcHttpClientException(e.getLocalizedMessage(),0);
		    }
	    } catch (Exception e) 
	    {
	    	String errorMessage = new StringBuffer().append(e.getClass()).append(": ").append(e.getLocalizedMessage()).append("\nUrl: ").append(currentUrl).toString();
	    	if (GenLog.isTracelevel(4))
	    		GenLog.dumpException(e);
	    	else
		      	GenLog.dumpErrorMessage("CcHttpClient.computeUrl: " + errorMessage);

			CcHttpResultData retData = new CcHttpResultData("error." + this.urlName, "text/plain", errorMessage, true);
			retData.setError(true);
	    	// Returned as the method's result, so callers must recognise error text by its
	    	// content. No exception signals the failure.
	    	retval = retData.getOriginContent().toString();
	    } 
	    finally 
	    {
	      // Release the connection.
	    	try{
	    		if (method != null)
	    			method.releaseConnection();
	    	}catch(Throwable t)
	    	{
	    		GenLog.dumpException(t);
	    	}
	    	if (connManager != null)
	    		connManager.shutdown();
	    }
	    
	    return retval;
	}
	
	
	/**
	 * Manual check: it switches Commons Logging to SimpleLog with debug output for headers and the
	 * client, then posts an empty XML document through doXMLPost with a 1000 ms connect timeout.
	 * Exceptions are logged, not rethrown.
	 */
	public static void main(String[] args)
	{
		   try{
			      System.setProperty("org.apache.commons.logging.Log", 
			      "org.apache.commons.logging.impl.SimpleLog");
			      System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");
			      System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire.header", "debug");
			      System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient", "debug");
				CcHttpClient creHttpClient = new CcHttpClient("Test","http://10.66.77.103:2345/WsCashDeposit/test");
				creHttpClient.setHttpSocketTimeout(1000);
				creHttpClient.doXMLPost("<xml></xml>", null, null);
				long tim = System.currentTimeMillis();
				tim = System.currentTimeMillis() - tim;
				GenLog.dumpMessage("Time=" + tim);
				
		        if (false)
		        {
		        	String xml = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tem=\"http://tempuri.org/\">\r\n" + 
				      "  <soapenv:Header/>\r\n" + 
				      "  <soapenv:Body>\r\n" + 
				      "    <tem:CashDeposit>\r\n" + 
				      "      <tem:card>1234567890123456</tem:card>\r\n" + 
				      "      <tem:account>1234567890</tem:account>\r\n" + 
				      "      <tem:macnum>123</tem:macnum>\r\n" + 
				      "      <tem:seqnum>123456</tem:seqnum>\r\n" + 
				      "      <tem:transdate>2010-08-04T14:36:22.046875Z</tem:transdate>\r\n" + 
				      "      <tem:demonimation>001,000,003,000,000,000</tem:demonimation>\r\n" + 
				      "      </tem:CashDeposit>\r\n" + 
				      "  </soapenv:Body>\r\n" + 
				      "</soapenv:Envelope>\r\n" + 
				      "";
				      CcHttpClient creHttpClient2 = new CcHttpClient("Deposit","http://10.1.200.47/WsCashDeposit/service.asmx");
				      creHttpClient2.setSoapAction("http://tempuri.org/CashDeposit");
				      String responseStr = creHttpClient2.doSOAPCall(xml);
				      final String start = "<?xml";
				      int idx = responseStr.indexOf(start);
				      if (idx > -1)
				      {
				    	  String body = responseStr.substring(idx);
				    	  DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				    	  DocumentBuilder db = dbf.newDocumentBuilder();
				    	  Document doc = db.parse(new StringBufferInputStream(body));
				    	  NodeList nodeLst = doc.getChildNodes();
				    	  Node element = null;
				    	  // walk down along the first children to the innermost node
				    	  while(nodeLst.getLength() > 0)
				    	  {
				    		  element = nodeLst.item(0);
				    		  nodeLst = element.getChildNodes();
				    	  }
				    	  String name = element.getNodeName();
				    	  String value = element.getNodeValue();
				    	  GenLog.dumpFormattedMessage("main: value=" + value);
				    	  
				      }
				      
				      System.exit(0);
				      
		        }
		        
		        // test post
		        if (false){
		        	String testUrl = "http://203.0.113.6/paas-api/login.action?userId=USER_ID&sessionId=0&key=API_KEY&alias=ALIAS&siteId=SITE";
		        	CcHttpClient creHttpClient2 = new CcHttpClient("TestUrl",testUrl);
				     NameValuePair nameValuePair = new NameValuePair();
				     nameValuePair.setName("xml_in");
				     String xml_in = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><StatusMessage><Identification>" +
				     "        <Userid>upload@vendor.example</Userid>" +
				     "         <Password>PASSWORD</Password>" +
				     " </Identification>" +
				     "    <Scandata> <Scancode1>SEAL576543287654</Scancode1><Scancode2>PACK4327676543</Scancode2><Scandate>02-May-2006</Scandate><Scantime>19:34:05</Scantime><Machine_id>NIG10465</Machine_id><Ind_receipt>Y</Ind_receipt><Ind_rescan>N</Ind_rescan><Scanlocation>1</Scanlocation><Scantext>A brick was found !</Scantext><Vault_type>NIGHT</Vault_type><Status>12</Status>    </Scandata>" +
				     "    <Scandata><Scancode1>SEAL46464</Scancode1><Scancode2>PACK123456yyy</Scancode2><Scandate>02-May-2006</Scandate><Scantime>19:48:55</Scantime><Machine_id>NIG6593</Machine_id><Ind_receipt>Y</Ind_receipt><Ind_rescan>Y</Ind_rescan><Scanlocation>1</Scanlocation><Scantext></Scantext><Vault_type>DAY</Vault_type><Status></Status>    </Scandata>" +
				     "</StatusMessage>";
				     nameValuePair.setValue(xml_in);
				     
				     CcHttpResultData resultData = null;
    	
				     tim = System.currentTimeMillis();
					 resultData = creHttpClient2.computeUrl(new NameValuePair[]{nameValuePair});
					 tim = System.currentTimeMillis() - tim;
					GenLog.dumpMessage("Time=" + tim);
					 
					 tim = System.currentTimeMillis();
					 for(int i=0;i < 10;i++)
						 resultData = creHttpClient2.computeUrl(new NameValuePair[]{nameValuePair});
					 tim = System.currentTimeMillis() - tim;
					GenLog.dumpMessage("Time=" + tim);
					 
			        GenLog.dumpMessage(resultData.getParsedContent(null).toString());
		        }
			  }catch(Exception e)
			  {
			      GenLog.dumpException(e);
			  }	
	}
}
