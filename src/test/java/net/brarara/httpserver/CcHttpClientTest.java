/*
 * Tests CcHttpClient against a JDK HttpServer on a loopback port, started before and stopped after
 * each test. The single handler echoes the request method, raw query and body, so each test can
 * check exactly what the client sent. Only /echo returns 200; any other path returns 404 with the
 * same echo text. The tests cover GET parameters, a POST result handed to a callback, and error
 * reporting.
 */
package net.brarara.httpserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.NameValuePair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class CcHttpClientTest
{
	private HttpServer server;
	private String base;

	/** /echo answers "METHOD query body"; every other path answers 404. */
	@BeforeEach
	void startServer() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			boolean echo = exchange.getRequestURI().getPath().equals("/echo");
			// getRawQuery returns null when there is no query, so a POST without one echoes "POST
			// null body".
			byte[] answer = (exchange.getRequestMethod()+" "+exchange.getRequestURI().getRawQuery()+" "
					+new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(echo ? 200 : 404, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:"+server.getAddress().getPort();
	}

	@AfterEach
	void stopServer()
	{
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	void getWithParameters()
	{
		CcHttpResultData result = new CcHttpClient("echo", base+"/echo")
				.computeUrl(null, false, new NameValuePair[] { new NameValuePair("a", "1"), new NameValuePair("b", "2") });
		assertFalse(result.isError());
		// The trailing space is the empty GET body after the second separator.
		assertArrayEquals("GET a=1&b=2 ".getBytes(StandardCharsets.UTF_8), (byte[])result.getOriginContent());
		assertEquals("GET a=1&b=2 ", result.getParsedContent(null));

		// values are URL-encoded and follow a query already in the URL
		result = new CcHttpClient("echo", base+"/echo?x=0")
				.computeUrl(null, false, new NameValuePair[] { new NameValuePair("q", "a b&c=d") });
		assertFalse(result.isError(), result.getParsedContent(null).toString());
		// The space becomes + and & and = are percent-encoded, so the value stays one parameter
		// after the existing x=0.
		assertEquals("GET x=0&q=a+b%26c%3Dd ", result.getParsedContent(null));
	}

	@Test
	void postHandedToResultController() throws Exception
	{
		// The non-ASCII character checks that the body survives a UTF-8 round trip.
		Map result = new CcHttpClient("echo", base+"/echo").doXMLPost("<a>\u00e4</a>", null, (post, statusCode) -> {
			Map map = new HashMap();
			map.put("status", statusCode);
			map.put("body", post.getResponseBodyAsString());
			return map;
		});
		assertEquals(200, result.get("status"));
		assertEquals("POST null <a>\u00e4</a>", result.get("body"));
	}

	@Test
	void failedCallsReportError()
	{
		CcHttpResultData result = new CcHttpClient("missing", base+"/missing").computeUrl();
		assertTrue(result.isError());
		assertEquals("error.missing", result.getName());
		assertTrue(result.getOriginContent().toString().contains("404"));

		// With no callback given, the test expects the 404 to surface as an exception that carries
		// the status.
		CcHttpClientException ex = assertThrows(CcHttpClientException.class,
				() -> new CcHttpClient("missing", base+"/missing").doXMLPost("<a/>", null, null));
		assertEquals(404, ex.getHttpStatus());
	}
}
