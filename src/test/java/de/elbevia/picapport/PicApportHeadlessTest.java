package de.elbevia.picapport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.picapport.server.TestWebServer;

import java.io.File;
import java.io.PrintWriter;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program as its README does, PicApportHeadless.main in a JVM of its own with a home
 * directory and a port of the test, and types console commands into it.
 */
class PicApportHeadlessTest {

	@TempDir
	File dir;

	private File out;
	private PrintWriter console;
	/** Output length when the last command was typed: its answer comes after it. */
	private int mark;

	@Test
	void startsAndAnswersConsoleCommandsUntilExit() throws Exception {
		TestPhotoHome photos = new TestPhotoHome(dir);
		photos.writePhoto("beach.jpg", "Beach", LocalDate.of(2020, 7, 1), null, null, "sea");
		photos.writePhoto("sub/harbour.jpg", "Harbour", LocalDate.of(2021, 5, 2), null, null, "sea");
		int port;
		// Port 0 lets the system pick a free port; the socket is closed again so the program can
		// bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		out = new File(dir, "out.log");
		// The same Java and class path as the test. user.home decides where the program puts its
		// .picapport folder.
		ProcessBuilder start = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + photos.getHome(), "-cp", System.getProperty("java.class.path"),
				PicApportHeadless.class.getName(), "-pserver.port=" + port, "-pserver.contextpath=/pa")
				.redirectErrorStream(true);
		// Output goes to a file so the test can read it while it grows.
		Process p = start.redirectOutput(out).start();
		try {
			console = new PrintWriter(p.getOutputStream(), true);
			HttpClient http = HttpClient.newHttpClient();
			HttpRequest index = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/pa/index.html")).build();
			long up = System.currentTimeMillis() + 120_000;
			int status = 0;
			// Polls every 500 ms for up to two minutes; an IOException only means nothing is
			// listening yet.
			while (status != 200 && System.currentTimeMillis() < up) {
				Thread.sleep(500);
				try {
					status = http.send(index, HttpResponse.BodyHandlers.ofString()).statusCode();
				} catch (java.io.IOException notYetListening) {
				}
			}
			assertEquals(200, status, "the program answers HTTP on its port");

			// A second start on the same home finds the lock, has the running one restore itself and ends.
			File second = new File(dir, "second.log");
			// The same builder, so the same port and home. The second process must end by itself
			// with exit code 1.
			Process again = start.redirectOutput(second).start();
			assertTrue(again.waitFor(60, TimeUnit.SECONDS));
			assertEquals(1, again.exitValue());
			assertTrue(read(second).contains("restored from Tray"), read(second));

			type("addroot photos," + photos.getRoot().getAbsolutePath());
			// The command runs asynchronously; the root is in use once the properties file records
			// it.
			awaitFileContains(new File(photos.getHome(), ".picapport/picapport.properties"), "robot.root.0.path");
			// The first root added becomes the upload root.
			assertEquals(200, upload("http://127.0.0.1:" + port + "/pa/", "lake.jpg"));
			assertTrue(new File(photos.getRoot(), "uploads").isDirectory());
			type("startcrawler");
			awaitOutput("Crawler terminated");
			type("dbstatus");
			// Three photos: the two written by the fixture and lake.jpg from the upload.
			awaitOutput("DB-Info Num-Photos: 3");

			File meta = new File(photos.getHome(), ".picapport/PicApportMeta.xml");
			// Deleted first, so the wait below can only succeed on a file written by
			// exportmetadata.
			meta.delete();
			type("exportmetadata");
			awaitFileContains(meta, "Harbour");
			assertTrue(read(meta).contains("Beach"));

			type("reloadqueries");
			awaitOutput("0 queries loaded");

			// Removing the upload root makes the root that is left the upload root.
			File more = new File(dir, "more");
			more.mkdirs();
			type("addroot more," + more.getAbsolutePath());
			type("removeroot photos");
			type("dbstatus");
			// Waiting for the answer to dbstatus gives the addroot and removeroot typed before it
			// time to take effect before the upload.
			awaitOutput("DB-Info");
			assertEquals(200, upload("http://127.0.0.1:" + port + "/pa/", "river.jpg"));
			assertTrue(new File(more, "uploads").isDirectory());

			type("restart server");
			awaitOutput("Init: picApportHome");
			assertEquals(200, http.send(index, HttpResponse.BodyHandlers.ofString()).statusCode());

			type("exit");
			assertTrue(p.waitFor(60, TimeUnit.SECONDS), "program ends on exit");
			assertEquals(0, p.exitValue());
		} finally {
			// Also ends the program if an assertion failed before exit.
			p.destroyForcibly();
		}
	}

	/**
	 * Sends a JPEG as the upload form does, in a new browser session of the default user.
	 *
	 * @return the HTTP status
	 */
	private static int upload(String baseUrl, String fileName) throws Exception {
		// A cookie store of its own keeps the session from the GetStatus call for the upload,
		// apart from other clients.
		HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		http.send(HttpRequest.newBuilder(URI.create(baseUrl + "picapport_json")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("cmd=GetStatus")).build(), HttpResponse.BodyHandlers.ofString());
		return http.send(HttpRequest.newBuilder(URI.create(baseUrl + "upload"))
				.header("Content-Type", "multipart/form-data; boundary=" + TestWebServer.UPLOAD_BOUNDARY)
				.POST(HttpRequest.BodyPublishers.ofByteArray(TestWebServer.uploadForm("Lake", fileName))).build(),
				HttpResponse.BodyHandlers.ofString()).statusCode();
	}

	/**
	 * Waits up to a minute until the file exists and holds the text.
	 */
	private static void awaitFileContains(File f, String text) throws Exception {
		// Returns on timeout without failing; the caller's next check fails instead.
		long end = System.currentTimeMillis() + 60_000;
		while (!(f.isFile() && read(f).contains(text)) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
	}

	private void type(String line) throws Exception {
		// The length is taken before the line is sent, so awaitOutput searches only the output
		// that follows it.
		mark = read(out).length();
		console.println(line);
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private void awaitOutput(String text) throws Exception {
		long end = System.currentTimeMillis() + 120_000;
		while (System.currentTimeMillis() < end) {
			if (read(out).indexOf(text, mark) >= 0) {
				return;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("no \"" + text + "\" in the output");
	}
}
