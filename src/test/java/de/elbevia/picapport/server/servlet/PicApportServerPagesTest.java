/*
 * Tests the pages and small servlets of the web server over real HTTP under the context path /pa.
 * The static setup writes three photos into folders a and b, plus a marker map, a public text file
 * and a log file into the home. It then starts the server and grants the admins group the
 * server-admin permission. Each test uses a fresh browser with its own cookie store, hence its own
 * server session. Anonymous requests go through get, and sessions that need commands or a logon
 * use a TestClient on /picapport_json. Pages are checked for status, headers, links that carry /pa
 * and the absence of unfilled "[%" placeholders.
 */
package de.elbevia.picapport.server.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.picapport.PicApport;
import de.elbevia.picapport.TestPhotoHome;
import de.elbevia.picapport.server.TestClient;
import de.elbevia.picapport.server.TestWebServer;
import de.elbevia.picapport.userservices.Permission;
import de.elbevia.picapport.userservices.UserManager;

import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The pages and small servlets of the web server, under the context path /pa.
 */
class PicApportServerPagesTest {

	/**
	 * Expected page texts come from the same resource bundle instead of being written out.
	 */
	private static final ResourceBundle RES = ResourceBundle.getBundle("de.elbevia.picapport.Res");

	@TempDir
	static File tempDir;

	private static TestWebServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = new TestWebServer(tempDir);
		TestPhotoHome home = server.getHome();
		// The two summer photos have positions and Forest has none. Folder a holds one photo and
		// folder b two, which the folder page counts.
		home.writePhoto("a/p1.jpg", "Beach", LocalDate.of(2019, 7, 14), 54.32, 10.14, "sea", "summer");
		home.writePhoto("b/p2.jpg", "Harbour", LocalDate.of(2021, 5, 20), 53.55, 9.99, "ships", "summer");
		home.writePhoto("b/p3.jpg", "Forest", LocalDate.of(2020, 9, 10), null, null, "trees");
		// One point feature titled Kiel, with GeoJSON coordinates in longitude, latitude order, is
		// what /gjm must send back.
		write(new File(home.getHome(), "maps/picapportmap/picapportmap.geojson"),
				"{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"picapport-id\":\"m1\",\"title\":\"Kiel\"},"
						+ "\"geometry\":{\"type\":\"Point\",\"coordinates\":[10.14,54.32]}}]}");
		write(new File(home.getHome(), "public/hello.txt"), "hello public");
		// This file lies in the logfiles section that /palog serves.
		write(new File(home.getHome(), "logfiles/server.log"), "log line 1");
		// The files are written before start so that the started home finds them.
		server.start("-pserver.contextpath=/pa", "-pwebapi.has.public.content=true");

		// no default group may administer the server: give it to the admins
		List<String> perms = new ArrayList<String>(Arrays.asList(
				ResourceBundle.getBundle("de.elbevia.picapport.userservices.Res").getStringArray("admins")));
		perms.add(Permission.PAP_ADMIN_SERVER.getId());
		UserManager.getInstance().getCcum().setPermissions("admins", perms.toArray(new String[perms.size()]));
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.close();
	}

	/**
	 * Creates missing parent folders and writes the content as UTF-8.
	 */
	private static void write(File f, String content) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A new browser per call carries no cookies, so each request is anonymous.
	 */
	private static HttpResponse<String> get(String path) throws Exception {
		return server.get(server.newBrowser(), path);
	}

	/**
	 * Runs the query in the client's session and returns the view id that later requests in the
	 * same browser refer to.
	 */
	private static int runQuery(TestClient client, String query) throws Exception {
		JSONObject r = client.cmd("RunQuery", "query", query);
		assertEquals("OK", r.getString("status"), r.toString());
		return r.getInt("vid");
	}

	@Test
	void rootRedirectsToIndexPage() throws Exception {
		HttpResponse<String> r = get("/");
		// The browser does not follow redirects, so the 302 and its Location can be checked.
		assertEquals(302, r.statusCode());
		assertTrue(r.headers().firstValue("Location").get().endsWith("/pa/index.html"));
	}

	@Test
	void indexPageIsFilled() throws Exception {
		HttpResponse<String> r = get("/index.html");
		assertEquals(200, r.statusCode());
		assertTrue(r.headers().firstValue("Content-Type").get().startsWith("text/html"));
		String page = r.body();
		// "[%" would be a placeholder the page filler left unreplaced.
		assertFalse(page.contains("[%"), page);
		assertTrue(page.contains(PicApport.getVersionString()));
		// Script, manifest and page links must carry the context path /pa.
		assertTrue(page.contains("<script type='text/javascript' src='/pa/js/jquery-2.1.4.min.js' ></script>"));
		assertTrue(page.contains("<link rel='manifest' href='/pa/picapport-manifest.json' />"));
		assertTrue(page.contains("href=\"/pa/picapport\""));
		assertTrue(page.contains(RES.getString("public")), "licence notice");
	}

	@Test
	void mainPageIsFilled() throws Exception {
		HttpResponse<String> r = get("/picapport");
		assertEquals(200, r.statusCode());
		String page = r.body();
		assertFalse(page.contains("[%"), page);
		assertTrue(page.contains("data-scp=\"/pa\" data-servletpath=\"/pa/picapport\""));
		assertTrue(page.contains("<link rel='stylesheet' type='text/css' href='/pa/css/picapport-min.css' />"));
		assertTrue(page.contains(PicApport.getVersionString()));
	}

	@Test
	void generatedScriptsStylesAndManifestsAreFilled() throws Exception {
		// Each generated resource must answer 200 with every placeholder filled.
		String[] paths = {"/picapport.appcache", "/picapport-manifest.json", "/picapport-sw-min.js", "/css/picapport-min.css",
				"/js/picapport-mobileinit-min.js", "/js/picapport-page-usermanagement-min.js"};
		for (String path : paths) {
			HttpResponse<String> r = get(path);
			assertEquals(200, r.statusCode(), path);
			assertFalse(r.body().contains("[%"), path);
		}
		// The appcache lists each path on its own line with the context path.
		assertTrue(get("/picapport.appcache").body().contains("\n/pa/js/jquery-2.1.4.min.js\n"));

		HttpResponse<String> manifest = get("/picapport-manifest.json");
		assertTrue(manifest.headers().firstValue("Content-Type").get().startsWith("application/manifest+json"));
		JSONObject json = new JSONObject(manifest.body());
		assertEquals(RES.getString("TitlePWA"), json.getString("name"));
		assertEquals("/pa/picapport", json.getString("start_url"));

		String sw = get("/picapport-sw-min.js").body();
		assertTrue(sw.startsWith("/* "));
		assertTrue(sw.contains("'/pa/js/picapport-global-min.js',\n"));

		// The thumbnail height of the stylesheet comes from the server properties.
		assertTrue(get("/css/picapport-min.css").body().contains("height: "
				+ server.getHome().getProperties().getClientCssThumbHeight() + "px;"));

		String init = get("/js/picapport-mobileinit-min.js").body();
		assertTrue(init.contains("versionValue: " + PicApport.getVersionAsValue() + ","));
		assertTrue(init.contains("serviceWorker: \"/pa/picapport-sw-min.js\""));
		assertTrue(init.contains("ajaxError: '" + RES.getString("AjaxError") + "'"));

		String um = get("/js/picapport-page-usermanagement-min.js").body();
		// The user management script embeds the user manager's crypt script.
		assertTrue(um.contains(UserManager.getInstance().getCcum().getCryptJS().getJavascriptAsString()));
	}

	@Test
	void folderPageListsTheFoldersOfTheRoot() throws Exception {
		// the web client starts its session (logon of the default user) before it loads the page
		TestClient client = new TestClient(server);
		// GetStatus starts the session with a valid user before the folder page is loaded.
		assertTrue(client.cmd("GetStatus").getJSONObject("user").getBoolean("isValid"));
		HttpResponse<String> r = server.get(client.getBrowser(), "/picapport_folder");
		assertEquals(200, r.statusCode());
		assertTrue(r.headers().firstValue("Cache-Control").get().contains("no-store"));
		String page = r.body();
		assertFalse(page.contains("[%"), page);
		// The counts are the number of photos in each root folder: 1 in a, 2 in b.
		assertTrue(page.contains("<span class='ui-li-count'>1</span>a</a>"), page);
		assertTrue(page.contains("<span class='ui-li-count'>2</span>b</a>"), page);
	}

	@Test
	void logFileIsServedToServerAdminOnly() throws Exception {
		TestClient family = new TestClient(server);
		// A client that has not logged on gets 403 for the log file.
		assertEquals(403, server.get(family.getBrowser(), "/palog?d=logfiles&f=server.log").statusCode());

		TestClient admin = new TestClient(server);
		assertEquals("OK", admin.logon("admin", "admin").getString("status"));
		HttpResponse<String> r = server.get(admin.getBrowser(), "/palog?d=logfiles&f=server.log");
		assertEquals(200, r.statusCode());
		assertEquals("log line 1", r.body());
		assertTrue(r.headers().firstValue("Content-Type").get().startsWith("text/plain"));
	}

	@Test
	void serverAdminDataListsTheLogFilesOfANewHome() throws Exception {
		TestClient admin = new TestClient(server);
		admin.logon("admin", "admin");
		JSONObject data = admin.cmd("GetServerAdminData");
		assertEquals("OK", data.getString("status"), data.toString());
		// Log links point to /palog with the section as d and the file name as f.
		assertTrue(data.getJSONArray("logfiles").toString().contains("palog?d=logfiles&f=server.log"), data.toString());
		// The logging configuration creates the Let's Encrypt log when the service's logger starts.
		assertTrue(data.getJSONArray("letsencrypt").toString().contains("palog?d=letsencrypt&f=letsencrypt.log"),
				data.toString());
		assertEquals(200, server.get(admin.getBrowser(), "/palog?d=letsencrypt&f=letsencrypt.log").statusCode());
	}

	@Test
	void logFileOutsideTheListedSectionsIsNotServed() throws Exception {
		TestClient admin = new TestClient(server);
		admin.logon("admin", "admin");
		// A path leaving the section, a section that is not listed and a missing file each answer
		// 404.
		assertEquals(404, server.get(admin.getBrowser(), "/palog?d=logfiles&f=..%2Fpublic%2Fhello.txt").statusCode());
		assertEquals(404, server.get(admin.getBrowser(), "/palog?d=public&f=hello.txt").statusCode());
		assertEquals(404, server.get(admin.getBrowser(), "/palog?d=logfiles&f=missing.log").statusCode());
	}

	@Test
	void restoreFromTrayAnswersOk() throws Exception {
		HttpResponse<String> r = get("/restorefromtray");
		assertEquals(200, r.statusCode());
		// Only the first line of the answer is checked.
		assertEquals("OK", r.body().split("\n")[0]);
	}

	@Test
	void markerMapIsSentAsGeoJson() throws Exception {
		HttpResponse<String> r = get("/gjm");
		assertEquals(200, r.statusCode());
		assertTrue(r.headers().firstValue("Content-Type").get().startsWith("application/geo+json"));
		JSONObject map = new JSONObject(r.body());
		assertEquals("Kiel", map.getJSONArray("features").getJSONObject(0).getJSONObject("properties").getString("title"));
	}

	@Test
	void markersOfAViewAreSentAsJson() throws Exception {
		TestClient client = new TestClient(server);
		int vid = runQuery(client, "key:summer");
		HttpResponse<String> r = server.get(client.getBrowser(), "/ma?vid=" + vid + "&pos=true");
		assertEquals(200, r.statusCode());
		JSONObject markers = new JSONObject(r.body());
		assertEquals(2, markers.getInt("count"));
		assertEquals(2, markers.getJSONArray("marker").length());
		assertTrue(markers.has("maprect"));

		// A view id that this session does not have answers 205.
		assertEquals(205, server.get(client.getBrowser(), "/ma?vid=" + (vid + 1000)).statusCode());
	}

	@Test
	void viewerOpensTheSlideshowOfAView() throws Exception {
		TestClient client = new TestClient(server);
		int vid = runQuery(client, "key:summer");
		HttpResponse<String> r = server.get(client.getBrowser(), "/picapport_viewer?vid=" + vid);
		assertEquals(302, r.statusCode());
		// The viewer redirects to the slideshow with the view's query URL-encoded.
		assertTrue(r.headers().firstValue("Location").get().endsWith("/pa/picapport#slideshow?query=key%3Asummer"),
				r.headers().firstValue("Location").get());
	}

	@Test
	void appClientLogsOnWithItsAccessToken() throws Exception {
		TestClient admin = new TestClient(server);
		// The admin logon also registers a device id and token. A new browser that presents them
		// at /app is logged on as admin and redirected, while a wrong token gets 403.
		assertEquals("OK", admin.logon("admin", "admin", "appDevId", "phone1", "appDevToken", "secret-of-phone1").getString("status"));

		TestClient app = new TestClient(server);
		HttpResponse<String> r = server.get(app.getBrowser(), "/app?appDevId=phone1&appDevToken=secret-of-phone1");
		assertEquals(302, r.statusCode());
		assertTrue(r.headers().firstValue("Location").get().endsWith("/pa/picapport"));
		assertEquals("admin", app.cmd("GetStatus").getJSONObject("user").getString("uid"));

		HttpClient other = server.newBrowser();
		assertEquals(403, server.get(other, "/app?appDevId=phone1&appDevToken=wrong").statusCode());
	}

	@Test
	void licenceTextsAreServed() throws Exception {
		HttpResponse<String> index = get("/license/");
		assertEquals(200, index.statusCode());
		assertTrue(index.body().contains("NOTICE.txt"));
		HttpResponse<String> notice = get("/license/NOTICE.txt");
		assertEquals(200, notice.statusCode());
		assertTrue(notice.headers().firstValue("Content-Type").get().startsWith("text/plain"));
		assertTrue(notice.body().contains("Apache Software Foundation"));
		// A licence file that does not exist answers 404.
		assertEquals(404, get("/license/missing.txt").statusCode());
	}

	@Test
	void publicFolderIsServed() throws Exception {
		// The file written into the public folder is served as it is.
		HttpResponse<String> r = get("/public/hello.txt");
		assertEquals(200, r.statusCode());
		assertEquals("hello public", r.body());
	}
}
