/*
 * Tests the JSON command API against one web server that starts once for the class on a temporary
 * home holding three photos, two of them tagged "summer". Each test talks to that server through
 * its own TestClient, so every client has a separate session, which either logs on or runs as the
 * default user. The server and its user data are shared across tests, so users and queries created
 * in one test remain for the others; the tests use distinct ids to avoid clashing.
 */
package de.elbevia.picapport.server.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.picapport.TestPhotoHome;
import de.elbevia.picapport.server.TestClient;
import de.elbevia.picapport.server.TestWebServer;
import de.elbevia.picapport.userservices.UserManager;

import java.io.File;
import java.math.BigInteger;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JSON API /picapport_json as the web client uses it.
 */
class PicApportJsonServletTest {

	@TempDir
	static File tempDir;

	private static TestWebServer server;

	@BeforeAll
	static void startServer() throws Exception {
		// One server for all tests; it starts in BeforeAll and is closed in AfterAll, so the tests
		// depend on neither order nor a fresh state.
		server = new TestWebServer(tempDir);
		TestPhotoHome home = server.getHome();
		home.writePhoto("a/p1.jpg", "Beach", LocalDate.of(2019, 7, 14), 54.32, 10.14, "sea", "summer");
		home.writePhoto("b/p2.jpg", "Harbour", LocalDate.of(2021, 5, 20), 53.55, 9.99, "ships", "summer");
		// The third photo has no coordinates and only the "trees" tag, so it falls outside the
		// "summer" query.
		home.writePhoto("b/p3.jpg", "Forest", LocalDate.of(2020, 9, 10), null, null, "trees");
		// The thumbnail title is set to come from the photo title, which is why GetThumbData later
		// returns "Beach" and "Harbour".
		server.start("-pclient.thumb.title=phototitle");
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.close();
	}

	@Test
	void logonWithWrongPasswordIsRefused() throws Exception {
		TestClient client = new TestClient(server);
		// A refused logon sends no user object, and the same client can still log on right
		// afterwards with the correct password.
		JSONObject r = client.logon("admin", "wrong");
		assertEquals("NOTAUTHORIZED", r.getString("status"));
		assertFalse(r.has("user"));

		JSONObject ok = client.logon("admin", "admin");
		assertEquals("OK", ok.getString("status"));
		assertEquals("admin", ok.getJSONObject("user").getString("uid"));
	}

	@Test
	void statusReportsTheSessionUserAndItsKey() throws Exception {
		TestClient client = new TestClient(server);
		// getCrypt asks the status to include the session's key, whose modulus is checked below as
		// a hex string of a 2048-bit number.
		JSONObject status = client.cmd("GetStatus", "getCrypt", "true");
		JSONObject user = status.getJSONObject("user");
		// without logon the session runs as the default user
		assertTrue(user.getBoolean("isValid"));
		assertEquals("picapport", user.getString("uid"));
		assertTrue(user.getJSONObject("crypt").getString("modulus").length() > 100);
		assertEquals(2048, new BigInteger(user.getJSONObject("crypt").getString("modulus"), 16).bitLength());
		assertFalse(status.getBoolean("webDAVisConfigured"));
	}

	@Test
	void queryFindsPhotosWithTheirThumbDataAndMetadata() throws Exception {
		TestClient client = new TestClient(server);
		client.logon("picapport", "picapport");
		JSONObject r = client.cmd("RunQuery", "query", "key:summer");
		assertEquals("OK", r.getString("status"));
		// Two of the three photos match; vid names the result view, and its photos are read by
		// index 0 and 1.
		assertEquals(2, r.getInt("numPhotos"));
		int vid = r.getInt("vid");

		Set<String> titles = new HashSet<String>();
		// The order of the two thumbnails is not fixed, so their titles are compared as a set.
		for (int i = 0; i < 2; i++) {
			JSONObject thumb = client.cmd("GetThumbData", "vid", "" + vid, "index", "" + i);
			assertEquals("OK", thumb.getString("status"));
			titles.add(thumb.getString("title"));
		}
		assertEquals(new HashSet<String>(Arrays.asList("Beach", "Harbour")), titles);

		JSONObject meta = client.cmd("GetMetaData", "vid", "" + vid, "index", "0");
		assertEquals("OK", meta.getString("status"));
		assertTrue(meta.toString().contains("summer"), meta.toString());
	}

	@Test
	void savedQueryIsListed() throws Exception {
		TestClient client = new TestClient(server);
		client.logon("picapport", "picapport");
		// Saved as a private query, so it should appear only in the list of the user who saved it.
		JSONObject saved = client.cmd("SaveQuery", "query", "key:trees", "qName", "Woods", "qDesc", "all trees", "sort", "date",
				"view", "thumbs", "viewtime", "5", "type", "private");
		assertEquals("OK", saved.getString("status"), saved.toString());

		JSONArray list = client.cmdArray("ListQueries");
		assertTrue(list.toString().contains("\"Woods\""), list.toString());

		// a query of another user is not listed
		TestClient admin = new TestClient(server);
		admin.logon("admin", "admin");
		assertFalse(admin.cmdArray("ListQueries").toString().contains("\"Woods\""));
	}

	@Test
	void adminCreatesUser() throws Exception {
		TestClient admin = new TestClient(server);
		admin.logon("admin", "admin");
		JSONObject user = new JSONObject().put("id", "anna").put("name", "Anna").put("description", "test user")
				.put("password", "anna-pw-1").put("active", true);
		// The user's fields go in as a JSON string, and grpid picks the group the new user joins;
		// the new logon proves that the stored password works.
		JSONObject r = admin.cmd("UmCreateUser", "grpid", "family", "userid", "anna", "user", user.toString());
		assertEquals("OK", r.getString("status"), r.toString());

		TestClient anna = new TestClient(server);
		assertEquals("OK", anna.logon("anna", "anna-pw-1").getString("status"));
	}

	@Test
	void commandWithoutPermissionIsRefused() throws Exception {
		TestClient guest = new TestClient(server);
		assertEquals("OK", guest.logon("guest", "guest").getString("status"));
		JSONObject user = new JSONObject().put("id", "mallory").put("name", "M").put("description", "")
				.put("password", "mallory-pw").put("active", true);
		// The default guest group lacks the user administration right, so an error is expected.
		JSONObject r = guest.cmd("UmCreateUser", "grpid", "admins", "userid", "mallory", "user", user.toString());
		assertEquals("ERROR", r.getString("status"));
		// The user manager is checked directly, so an error status that still created the user
		// would not pass the test.
		assertFalse(UserManager.getInstance().getCcum().hasUser("mallory"));
	}

	@Test
	void logoffEndsTheSession() throws Exception {
		TestClient client = new TestClient(server);
		client.logon("admin", "admin");
		JSONObject r = client.cmd("Logoff");
		assertEquals("OK", r.getString("status"));
		// The Logoff answer already reports the user as invalid.
		assertFalse(r.getJSONObject("user").getBoolean("isValid"));
		// after a manual logoff the default user is not logged on again
		assertFalse(client.cmd("GetStatus").getJSONObject("user").getBoolean("isValid"));
	}
}
