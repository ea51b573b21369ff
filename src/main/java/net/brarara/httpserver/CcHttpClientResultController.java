package net.brarara.httpserver;

import java.util.Map;

import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Evaluates the answer of a CcHttpClient.doXMLPost call.
 */
public interface CcHttpClientResultController
{
	/**
	 * @param post       the executed POST; its response can still be read
	 * @param statusCode HTTP status of the answer
	 * @return the result of the call, or null for the default result (the body under
	 *         CcHttpClient.KEY_XML_RESULT_DATA). An Integer under CcHttpClient.KEY_RESPONSE_CODE
	 *         replaces the HTTP status in the success check.
	 */
	Map computePostMethod(PostMethod post, int statusCode) throws Exception;
}
