/*
 * Tests the web API under /picapportapi/1.0/ on a server started with the API enabled, an API key
 * and password encryption on. A session is created with the key, the password is RSA-encrypted
 * with the public key the session sends back, and the authorised session then runs a query,
 * fetches a scaled photo and is closed. Refusals are checked for a wrong key, a wrong password, a
 * closed session and a missing right, and one test calls the session manager directly with a proxy
 * request to see which client address it records.
 */
package de.elbevia.picapport.server.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.picapport.TestPhotoHome;
import de.elbevia.picapport.server.PicApportWebApiSession;
import de.elbevia.picapport.server.PicApportWebApiSessionManager;
import de.elbevia.picapport.server.TestWebServer;
import de.elbevia.picapport.userservices.UserManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.time.LocalDate;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web API /picapportapi/1.0/ with an API key and encrypted passwords.
 */
class PicApportWebApiServletTest {

	/**
	 * Prefix of every API function path.
	 */
	private static final String API = "/picapportapi/1.0/";

	@TempDir
	static File tempDir;

	private static TestWebServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = new TestWebServer(tempDir);
		TestPhotoHome home = server.getHome();
		home.writePhoto("a/p1.jpg", "Beach", LocalDate.of(2019, 7, 14), 54.32, 10.14, "sea", "summer");
		home.writePhoto("b/p2.jpg", "Harbour", LocalDate.of(2021, 5, 20), 53.55, 9.99, "ships", "summer");
		home.writePhoto("b/p3.jpg", "Forest", LocalDate.of(2020, 9, 10), null, null, "trees");
		// the value the program saves while encryption stays on
		server.start("-pwebapi.enabled=true", "-pwebapi.apikey=key-123",
				"-pwebapi.DISABLE.PASSWORD.ENCRYPTION=PwEncryptionForWebApiIsEnabled");
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.close();
	}

	/**
	 * Posts the form and requires status 200, with the function name and the body in the failure
	 * message, before parsing the body as JSON.
	 */
	private static JSONObject call(HttpClient client, String function, String... nameValues) throws Exception {
		HttpResponse<String> r = server.postForm(client, API + function, nameValues);
		assertEquals(200, r.statusCode(), function + ": " + r.body());
		return new JSONObject(r.body());
	}

	/**
	 * Rebuilds the RSA public key from the session's hex modulus and exponent, encrypts the UTF-8
	 * password with PKCS#1 v1.5 padding and sends the cipher text as hex.
	 */
	private static String encrypt(JSONObject session, String password) throws Exception {
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
				new BigInteger(session.getString("modulus"), 16), new BigInteger(session.getString("exponent"), 16)));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, key);
		return HexFormat.of().formatHex(rsa.doFinal(password.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void sessionRunsQueryAndSendsPhoto() throws Exception {
		HttpClient client = server.newBrowser();
		JSONObject session = call(client, "createWebApiSession", "apikey", "key-123");
		String apisid = session.getString("apisid");
		// A new session starts unauthorised and names RSA as its algorithm.
		assertFalse(session.getBoolean("authorised"));
		assertEquals("RSA", session.getString("algorithm"));

		JSONObject auth = call(client, "authorizeWebApiSession", "apisid", apisid, "uid", "admin", "pw", encrypt(session, "admin"));
		assertTrue(auth.getBoolean("authorised"));

		JSONObject query = call(client, "runQuery", "apisid", apisid, "query", "key:summer");
		// Both "summer" photos are counted.
		assertEquals(2, query.getInt("count"));

		// getPhoto is a GET whose parameters sit in the query string; a width and height of 100
		// give a 100 by 100 image.
		HttpResponse<byte[]> photo = client.send(server.request(API + "getPhoto?" + TestWebServer.form("apisid", apisid, "vid",
				"" + query.getInt("vid"), "index", "0", "width", "100", "height", "100")).GET().build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, photo.statusCode());
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(photo.body()));
		assertEquals(100, img.getWidth());
		assertEquals(100, img.getHeight());

		assertEquals(apisid, call(client, "closeWebApiSession", "apisid", apisid).getString("apisid"));
		// After the session is closed, its id is refused with 403.
		assertEquals(403, server.postForm(client, API + "runQuery", "apisid", apisid, "query", "key:summer").statusCode());
	}

	@Test
	void wrongApiKeyAndWrongPasswordAreRefused() throws Exception {
		HttpClient client = server.newBrowser();
		// An unknown API key is refused with 403 before any session exists.
		assertEquals(403, server.postForm(client, API + "createWebApiSession", "apikey", "other").statusCode());

		JSONObject session = call(client, "createWebApiSession", "apikey", "key-123");
		JSONObject auth = call(client, "authorizeWebApiSession", "apisid", session.getString("apisid"), "uid", "admin", "pw",
				encrypt(session, "wrong"));
		// A wrong password still gets status 200, but the session stays unauthorised.
		assertFalse(auth.getBoolean("authorised"));
		// the shared galleries with their access tokens are listed only for a manager of shares
		UserManager.getInstance().createSharedLinksGroup();
		// An unauthorised session, which is no manager of shares, gets 403 for the list of shared
		// galleries.
		assertEquals(403, server.postForm(client, API + "getSharedGallerys", "apisid", session.getString("apisid")).statusCode());
	}

	@Test
	void forwardingHeaderOfAClientOnAnotherMachineIsNotTakenForItsAddress() throws Exception {
		// a client (documentation address) that names another address in X-Forwarded-For
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> "getRemoteAddr".equals(method.getName())
						? "192.0.2.7" : "getHeader".equals(method.getName()) && "X-Forwarded-For".equals(args[0]) ? "198.51.100.1" : null);
		PicApportWebApiSession session = PicApportWebApiSessionManager.getInstance().createWebApiSession(request, null);
		assertEquals("192.0.2.7", session.getRemoteAddress());
	}
}
