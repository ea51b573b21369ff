/*
 * Tests the servlets that deliver photos, thumbnails, downloads, media ranges and uploads, against
 * one server on a home with two photos. In BeforeAll, a client that never logs on runs the query
 * "key:sea" as the default user; the resulting vid, which holds one photo at index 0, is shared by
 * every test. Requests are sent with that same client's browser so that they fall into the session
 * the query ran in, and the tests check status codes, content types, image sizes and bytes.
 */
package de.elbevia.picapport.server.servlet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.ccuser2.CcUser2Manager;
import de.elbevia.picapport.Base58;
import de.elbevia.picapport.PicApportQueryManager;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.TestPhotoHome;
import de.elbevia.picapport.db.RoleFilterManager;
import de.elbevia.picapport.server.TestClient;
import de.elbevia.picapport.server.TestWebServer;
import de.elbevia.picapport.userservices.Permission;
import de.elbevia.picapport.userservices.UserManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Photos, thumbnails, downloads and uploads for a session of the default user.
 */
class PicApportPhotoServletsTest {

	@TempDir
	static File tempDir;

	private static TestWebServer server;
	private static TestClient client;
	/**
	 * The view id of the one-photo query result, set once in BeforeAll and read by every test.
	 */
	private static int vid;
	/**
	 * The beach photo's file, kept to compare downloads and ranges with its exact bytes.
	 */
	private static File beach;

	@BeforeAll
	static void startServer() throws Exception {
		server = new TestWebServer(tempDir);
		TestPhotoHome home = server.getHome();
		beach = home.writePhoto("a/p1.jpg", "Beach", LocalDate.of(2019, 7, 14), 54.32, 10.14, "sea", "summer");
		home.writePhoto("b/p2.jpg", "Forest", LocalDate.of(2020, 9, 10), null, null, "trees");
		server.start();

		client = new TestClient(server);
		JSONObject r = client.cmd("RunQuery", "query", "key:sea");
		assertEquals(1, r.getInt("numPhotos"));
		vid = r.getInt("vid");
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.close();
	}

	/**
	 * Sends a GET with the browser of the client that ran the query, so the vid is looked up in
	 * that session.
	 */
	private static HttpResponse<byte[]> get(String path) throws Exception {
		return server.getBytes(client.getBrowser(), path);
	}

	/**
	 * Checks the status and the JPEG content type before decoding, so a failure shows up as a
	 * wrong status rather than as a null image.
	 */
	private static BufferedImage image(HttpResponse<byte[]> r) throws Exception {
		assertEquals(200, r.statusCode());
		assertEquals("image/jpeg", r.headers().firstValue("Content-Type").get());
		return ImageIO.read(new ByteArrayInputStream(r.body()));
	}

	@Test
	void largePhotoIsScaled() throws Exception {
		// With cx and cy, the photo is scaled to exactly 320 by 240.
		BufferedImage img = image(get("/lp?vid=" + vid + "&index=0&cx=320&cy=240"));
		assertEquals(320, img.getWidth());
		assertEquals(240, img.getHeight());
		// a square thumbnail is at most as large as the largest thumbnail height
		assertEquals(1024, image(get("/lp?vid=" + vid + "&index=0&sq=5000")).getWidth());
	}

	@Test
	void originalIsDownloaded() throws Exception {
		HttpResponse<byte[]> r = get("/of?vid=" + vid + "&index=0");
		assertEquals(200, r.statusCode());
		// The original download must be byte for byte the file on disk, with no re-encoding.
		assertArrayEquals(Files.readAllBytes(beach.toPath()), r.body());
	}

	@Test
	void queryThumbnailIsSentSquare() throws Exception {
		JSONObject saved = client.cmd("SaveQuery", "query", "key:sea", "qName", "Sea", "qDesc", "", "sort", "date", "view", "thumbs",
				"viewtime", "5", "type", "private");
		String qid = saved.getJSONObject("query").getString("id");
		// The query icons are built explicitly before /qt is asked for one.
		PicApportQueryManager.getInstance().createAllQueryIconsIfRequired();

		// sq=64 yields a 64 by 64 square; a side of 5000 is again capped at 1024.
		BufferedImage img = image(get("/qt?qid=" + qid + "&sq=64"));
		assertEquals(64, img.getWidth());
		assertEquals(64, img.getHeight());
		assertEquals(1024, image(get("/qt?qid=" + qid + "&sq=5000")).getWidth());
	}

	@Test
	void folderThumbnailIsSent() throws Exception {
		// The folder parameter is the folder's absolute path in Base58.
		String folder = Base58.encode(PicApportUtil.getAbsolutePath(beach.getParentFile()));
		HttpResponse<byte[]> r = get("/dt?folder=" + folder);
		assertEquals(200, r.statusCode());
		// a folder with photos has a JPEG thumbnail, otherwise the PNG folder icon is sent
		assertEquals("image/jpeg", r.headers().firstValue("Content-Type").get());
		assertTrue(ImageIO.read(new ByteArrayInputStream(r.body())) != null);

		// a user whose group sees only the trees gets the folder icon for the beach folder
		CcUser2Manager ccum = UserManager.getInstance().getCcum();
		// A new group may browse folders, and its filter "key:trees" hides the beach photo, so for
		// its user the beach folder has no visible photo.
		ccum.createRole("woods", "Woods", "", true);
		ccum.setPermissions("woods", new String[] { Permission.PAP_FEATURE_DIRBROWSER.getId() });
		ccum.createUser("woods", "wanda", "Wanda", "", "wanda-pw", true);
		RoleFilterManager.getInstance().updateFilter("woods", "key:trees");
		TestClient wanda = new TestClient(server);
		assertEquals("OK", wanda.logon("wanda", "wanda-pw").getString("status"));
		r = server.getBytes(wanda.getBrowser(), "/dt?folder=" + folder);
		assertEquals(200, r.statusCode());
		assertEquals("image/png", r.headers().firstValue("Content-Type").get());
	}

	@Test
	void mediaFileIsStreamedByRange() throws Exception {
		// without a video plugin no video is indexed; /lv streams the original file of any medium
		byte[] original = Files.readAllBytes(beach.toPath());
		// The range 100-199 is inclusive, which makes 100 bytes; the reply must be 206 with a
		// Content-Range that names the total length, and its body must equal bytes 100 through 199
		// of the file.
		HttpResponse<byte[]> r = client.getBrowser().send(
				server.request("/lv?vid=" + vid + "&index=0").header("Range", "bytes=100-199").GET().build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(206, r.statusCode());
		assertEquals("bytes 100-199/" + original.length, r.headers().firstValue("Content-Range").get());
		assertArrayEquals(Arrays.copyOfRange(original, 100, 200), r.body());
	}

	@Test
	void uploadedPhotoIsStoredAndFound() throws Exception {
		// A multipart form built by TestWebServer with the title "Uploaded Lake" and the file name
		// lake.jpg.
		HttpResponse<String> r = client.getBrowser().send(server.request("/upload")
				.header("Content-Type", "multipart/form-data; boundary=" + TestWebServer.UPLOAD_BOUNDARY)
				.POST(HttpRequest.BodyPublishers.ofByteArray(TestWebServer.uploadForm("Uploaded Lake", "lake.jpg"))).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, r.statusCode(), r.body());

		TestPhotoHome home = server.getHome();
		List<File> stored;
		// The whole photo home is searched, so the check does not depend on the folder the upload
		// is stored in; exactly one file with that name must exist.
		try (Stream<java.nio.file.Path> files = Files.walk(home.getRoot().toPath())) {
			stored = files.map(java.nio.file.Path::toFile).filter(f -> f.getName().equals("lake.jpg")).collect(Collectors.toList());
		}
		assertEquals(1, stored.size());

		// The upload is only found by title after a crawl of the home.
		home.crawl();
		assertEquals(Collections.singletonList("Uploaded Lake"), home.findTitles("Lake"));
	}
}
