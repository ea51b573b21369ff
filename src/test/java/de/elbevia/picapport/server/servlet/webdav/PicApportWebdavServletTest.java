/*
 * Drives the WebDAV servlet end to end. One test web server runs over a temporary photo home with
 * photos in folders a and b, its root folder is mounted under the name share, and the admin user
 * is put in the group for that mount. Each test sends raw WebDAV requests through send, then
 * checks both the status codes and the files under root on disk. All tests share one server and
 * one folder tree, so each test works on its own paths (c, b/locked.txt, b/times.txt) or deletes
 * what it creates.
 */
package de.elbevia.picapport.server.servlet.webdav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.picapport.TestPhotoHome;
import de.elbevia.picapport.server.TestWebServer;
import de.elbevia.picapport.userservices.UserManager;

import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * WebDAV on the mount point "share" of the root folder; the admin is a member of its group.
 */
class PicApportWebdavServletTest {

	/**
	 * Every request path is appended to this prefix, so tests pass paths relative to the mount
	 * point.
	 */
	private static final String DAV = "/dav/share";

	@TempDir
	static File tempDir;

	/**
	 * Shared by all tests and set once in startServer.
	 */
	private static TestWebServer server;
	private static HttpClient client;
	private static File root;

	@BeforeAll
	static void startServer() throws Exception {
		server = new TestWebServer(tempDir);
		TestPhotoHome home = server.getHome();
		root = home.getRoot();
		// These two photos create the folders a and b that the PROPFIND listing expects; the
		// second photo has no coordinates.
		home.writePhoto("a/p1.jpg", "Beach", LocalDate.of(2019, 7, 14), 54.32, 10.14, "sea");
		home.writePhoto("b/p2.jpg", "Forest", LocalDate.of(2020, 9, 10), null, null, "trees");
		server.start("-probot.root.0.webdavmount=share");
		// Only admin is put into this group; userOutsideTheGroupIsRefused depends on guest not
		// being a member.
		UserManager.getInstance().getCcum().assignUser("admin", "webdav.share");
		client = server.newBrowser();
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.close();
	}

	/**
	 * Headers are given as name/value pairs and read two at a time. A null user sends no
	 * Authorization header, and a null body sends a request without a body.
	 */
	private static HttpResponse<String> send(String user, String pw, String method, String path, String body, String... headers)
			throws Exception {
		HttpRequest.Builder b = server.request(DAV + path).method(method,
				body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (user != null) {
			b.header("Authorization",
					"Basic " + Base64.getEncoder().encodeToString((user + ":" + pw).getBytes(StandardCharsets.UTF_8)));
		}
		for (int i = 0; i < headers.length; i += 2) {
			b.header(headers[i], headers[i + 1]);
		}
		return client.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	private static HttpResponse<String> admin(String method, String path, String body, String... headers) throws Exception {
		return send("admin", "admin", method, path, body, headers);
	}

	@Test
	void folderIsListedAndFileIsStoredReadAndDeleted() throws Exception {
		// Depth 1 returns the collection itself and its direct children, which is why the hrefs
		// for the mount root, a/ and b/ all appear.
		HttpResponse<String> list = admin("PROPFIND", "/", null, "Depth", "1");
		assertEquals(207, list.statusCode());
		assertTrue(list.body().contains("<D:href>/dav/share/</D:href>"), list.body());
		assertTrue(list.body().contains("<D:href>/dav/share/a/</D:href>"));
		assertTrue(list.body().contains("<D:href>/dav/share/b/</D:href>"));
		assertTrue(list.body().contains("<D:collection/>"));

		// The space is percent-encoded in the URL but is a real space in the stored file name; 201
		// means the file did not exist before.
		assertEquals(201, admin("PUT", "/a/new%20note.txt", "hello dav").statusCode());
		assertEquals("hello dav", new String(Files.readAllBytes(new File(root, "a/new note.txt").toPath()), StandardCharsets.UTF_8));

		HttpResponse<String> get = admin("GET", "/a/new%20note.txt", null);
		assertEquals(200, get.statusCode());
		assertEquals("hello dav", get.body());

		HttpResponse<String> prop = admin("PROPFIND", "/a/new%20note.txt", "<?xml version=\"1.0\"?><D:propfind xmlns:D=\"DAV:\">"
				+ "<D:prop><D:getcontentlength/><D:foo/></D:prop></D:propfind>", "Depth", "0");
		assertEquals(207, prop.statusCode());
		assertTrue(prop.body().contains("<D:href>/dav/share/a/new%20note.txt</D:href>"), prop.body());
		// 9 is the byte length of "hello dav".
		assertTrue(prop.body().contains("<D:getcontentlength>9</D:getcontentlength>"));
		// The unknown property is reported in its own propstat with 404, while the known property
		// in the same request still succeeds.
		assertTrue(prop.body().contains("<D:foo/></D:prop><D:status>HTTP/1.1 404 Not Found</D:status>"));

		assertEquals(204, admin("DELETE", "/a/new%20note.txt", null).statusCode());
		assertFalse(new File(root, "a/new note.txt").exists());
		assertEquals(404, admin("GET", "/a/new%20note.txt", null).statusCode());
	}

	@Test
	void userOutsideTheGroupIsRefused() throws Exception {
		// guest logs in successfully but is not in the group, so the answer is 403, and the
		// refused PUT must leave no file behind.
		assertEquals(403, send("guest", "guest", "PROPFIND", "/", null, "Depth", "1").statusCode());
		assertEquals(403, send("guest", "guest", "PUT", "/a/x.txt", "x").statusCode());
		assertFalse(new File(root, "a/x.txt").exists());

		HttpResponse<String> anonymous = send(null, null, "PROPFIND", "/", null);
		// Without credentials the answer is 401 with a Basic challenge; a wrong password also
		// gives 401, not 403.
		assertEquals(401, anonymous.statusCode());
		assertTrue(anonymous.headers().firstValue("WWW-Authenticate").get().startsWith("Basic "));
		assertEquals(401, send("admin", "wrong", "GET", "/a/p1.jpg", null).statusCode());
	}

	@Test
	void folderIsCreatedAndFilesAreCopiedAndMoved() throws Exception {
		assertEquals(201, admin("MKCOL", "/c", null).statusCode());
		// A second MKCOL on an existing collection gives 405, and a missing parent collection
		// gives 409.
		assertEquals(405, admin("MKCOL", "/c", null).statusCode());
		assertEquals(409, admin("MKCOL", "/missing/c", null).statusCode());

		assertEquals(201, admin("PUT", "/c/one.txt", "1").statusCode());
		// Destination is accepted as a full URL with the server base here and as a plain path in
		// the MOVEs below.
		assertEquals(201, admin("COPY", "/c/one.txt", null, "Destination", server.getBaseUrl() + DAV + "/c/two.txt").statusCode());
		// With Overwrite F and an existing target the move fails with 412 and keeps the source.
		// Without that header the target is replaced, and because it existed the answer is 204.
		assertEquals(412, admin("MOVE", "/c/one.txt", null, "Destination", DAV + "/c/two.txt", "Overwrite", "F").statusCode());
		assertEquals(204, admin("MOVE", "/c/one.txt", null, "Destination", DAV + "/c/two.txt").statusCode());
		assertFalse(new File(root, "c/one.txt").exists());
		assertEquals("1", admin("GET", "/c/two.txt", null).body());

		// a destination outside this mount point is refused
		assertEquals(400, admin("MOVE", "/c/two.txt", null, "Destination", "/dav/other/two.txt").statusCode());
	}

	@Test
	void lockedFileIsWrittenOnlyWithItsToken() throws Exception {
		// The lock is taken on a file that does not yet exist, and the answer is 201. The
		// Lock-Token header value is passed back unchanged inside parentheses in the If header.
		HttpResponse<String> lock = admin("LOCK", "/b/locked.txt", "<?xml version=\"1.0\"?><D:lockinfo xmlns:D=\"DAV:\">"
				+ "<D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype>"
				+ "<D:owner><D:href>tester</D:href></D:owner></D:lockinfo>", "Timeout", "Second-60");
		assertEquals(201, lock.statusCode());
		String token = lock.headers().firstValue("Lock-Token").get();
		assertTrue(lock.body().contains("<D:owner>tester</D:owner>"), lock.body());

		// Without the token, writing and deleting the locked file both fail with 423.
		assertEquals(423, admin("PUT", "/b/locked.txt", "x").statusCode());
		assertEquals(423, admin("DELETE", "/b/locked.txt", null).statusCode());
		// With the token the PUT succeeds; the answer is 204 because the lock already created the
		// file.
		assertEquals(204, admin("PUT", "/b/locked.txt", "x", "If", "(" + token + ")").statusCode());

		// After UNLOCK a plain DELETE is allowed again.
		assertEquals(204, admin("UNLOCK", "/b/locked.txt", null, "Lock-Token", token).statusCode());
		assertEquals(204, admin("DELETE", "/b/locked.txt", null).statusCode());
	}

	@Test
	void propertiesOfWindowsClientsAreSet() throws Exception {
		assertEquals(201, admin("PUT", "/b/times.txt", "t").statusCode());
		// Sets a modification-time property from the client's own namespace together with an
		// unknown property of the same namespace.
		HttpResponse<String> r = admin("PROPPATCH", "/b/times.txt", "<?xml version=\"1.0\"?>"
				+ "<D:propertyupdate xmlns:D=\"DAV:\" xmlns:Z=\"urn:schemas-microsoft-com:\"><D:set><D:prop>"
				+ "<Z:Win32LastModifiedTime>Tue, 01 Jan 2019 10:00:00 GMT</Z:Win32LastModifiedTime>"
				+ "<Z:Unknown>1</Z:Unknown>"
				+ "</D:prop></D:set></D:propertyupdate>");
		assertEquals(207, r.statusCode());
		// The known property succeeds with 200 and the unknown one is refused with 403; the
		// response writes both with the prefix R.
		assertTrue(r.body().contains("<R:Win32LastModifiedTime xmlns:R=\"urn:schemas-microsoft-com:\"/></D:prop>"
				+ "<D:status>HTTP/1.1 200 OK</D:status>"), r.body());
		assertTrue(r.body().contains("<R:Unknown xmlns:R=\"urn:schemas-microsoft-com:\"/></D:prop>"
				+ "<D:status>HTTP/1.1 403 Forbidden</D:status>"));
		// The expected value is the time sent in the PROPPATCH, given in milliseconds since the
		// epoch, so the property really sets the file's modification time.
		assertEquals(1546336800000L, new File(root, "b/times.txt").lastModified());
	}

	@Test
	void linkOutOfTheMountPointIsRefused() throws Exception {
		// The link inside folder a points at the home directory, which holds picapport.properties.
		// The servlet neither serves files through the link (403) nor lists it in PROPFIND.
		Files.createSymbolicLink(new File(root, "a/outside").toPath(), server.getHome().getHome().toPath());
		assertEquals(403, admin("GET", "/a/outside/picapport.properties", null).statusCode());
		HttpResponse<String> list = admin("PROPFIND", "/a", null, "Depth", "1");
		assertEquals(207, list.statusCode());
		assertFalse(list.body().contains("outside"), list.body());
	}
}
