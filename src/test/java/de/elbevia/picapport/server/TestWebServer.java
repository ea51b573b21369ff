package de.elbevia.picapport.server;

import de.elbevia.picapport.TestPhotoHome;
import de.elbevia.picapport.server.servlet.PicApportUploadServlet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import net.brarara.util.GenImage;

/**
 * Test fixture: a {@link TestPhotoHome} with the web server started on a free loopback port, with
 * the managers that PicApport creates for it (screen and web-API session managers).
 *
 * <pre>
 * try (TestWebServer server = new TestWebServer(tempDir)) {
 *     server.getHome().writePhoto(...);
 *     server.start("-pwebapi.enabled=true");
 *     HttpClient browser = server.newBrowser();   // own cookies, i.e. own session
 *     server.get(browser, "/index.html");
 * }
 * </pre>
 */
public final class TestWebServer implements AutoCloseable {

	private final TestPhotoHome home;
	/**
	 * The port is set by start; before that, getBaseUrl holds port 0.
	 */
	private int port;
	private PicApportServer server;

	public TestWebServer(File baseDir) {
		home = new TestPhotoHome(baseDir);
	}

	public TestPhotoHome getHome() {
		return home;
	}

	/**
	 * Starts the photo home (database crawled), then the managers and the server as PicApport does.
	 *
	 * @param propertyArgs further settings "-pkey=value"
	 */
	public TestWebServer start(String... propertyArgs) throws Exception {
		// A socket bound to port 0 and closed at once yields a free port, which is then passed to
		// the server through the properties.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		List<String> args = new ArrayList<String>();
		args.add("-pserver.port=" + port);
		args.add("-pserver.bind.0=127.0.0.1");
		// The caller's settings are added after the port and bind settings.
		args.addAll(Arrays.asList(propertyArgs));
		home.start(args.toArray(new String[args.size()]));

		// as PicApport.init: icons, upload folder (its cached path belongs to the last home)
		GenImage.setExternalIconLoader(home.getPicApport());
		// The upload folder path is cached in a static field. It is reset so it is computed again
		// for this home.
		PicApportUploadServlet.uploadTempDirectory = null;
		PicApportUploadServlet.getUploadTempDirectory().mkdirs();
		// The managers are created and made global before startServer.
		PicApportScreenManager screenManager = new PicApportScreenManager();
		screenManager.init();
		PicApportScreenManager.setGlobalInstance(screenManager);
		PicApportWebApiSessionManager webApiSessionManager = new PicApportWebApiSessionManager();
		webApiSessionManager.init();
		PicApportWebApiSessionManager.setGlobalInstance(webApiSessionManager);

		server = new PicApportServer();
		server.startServer(home.getProperties(), home.getDirectoryServer());
		return this;
	}

	/**
	 * @return base URL with context path, e.g. "http://127.0.0.1:1234/ctx"
	 */
	public String getBaseUrl() {
		// The context path comes from the properties and is appended unchanged.
		return "http://127.0.0.1:" + port + home.getProperties().getServerContextPath();
	}

	/**
	 * @return an HTTP client with its own cookie store (one browser, one server session) that does
	 *         not follow redirects
	 */
	public HttpClient newBrowser() {
		// Redirects are not followed, so tests see the redirect status itself. Each browser has
		// its own CookieManager and therefore its own session.
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER)
				.connectTimeout(Duration.ofSeconds(10)).build();
	}

	public HttpRequest.Builder request(String pathAndQuery) {
		// 60 s per request, on top of the 10 s connect timeout.
		return HttpRequest.newBuilder(URI.create(getBaseUrl() + pathAndQuery)).timeout(Duration.ofSeconds(60));
	}

	public HttpResponse<String> get(HttpClient browser, String pathAndQuery) throws Exception {
		return browser.send(request(pathAndQuery).GET().build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	public HttpResponse<byte[]> getBytes(HttpClient browser, String pathAndQuery) throws Exception {
		return browser.send(request(pathAndQuery).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/**
	 * Posts a form (application/x-www-form-urlencoded).
	 *
	 * @param nameValues name, value, name, value ...
	 */
	public HttpResponse<String> postForm(HttpClient browser, String path, String... nameValues) throws Exception {
		return browser.send(request(path).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form(nameValues))).build(),
				HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	/** Boundary of the form that {@link #uploadForm} builds. */
	public static final String UPLOAD_BOUNDARY = "----pa-test-boundary";

	/**
	 * @return the body of the upload form (multipart/form-data, {@link #UPLOAD_BOUNDARY}) with a
	 *         title and a 200x100 JPEG named fileName
	 */
	public static byte[] uploadForm(String title, String fileName) throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A new TYPE_INT_RGB image is all zero, i.e. black; only the format and size matter.
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Multipart needs CRLF line ends, and every boundary line starts with "--".
		body.write(("--" + UPLOAD_BOUNDARY + "\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\n" + title + "\r\n"
				+ "--" + UPLOAD_BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(jpeg.toByteArray());
		// The CRLF before the closing boundary belongs to the delimiter, not to the JPEG. The
		// trailing "--" ends the form.
		body.write(("\r\n--" + UPLOAD_BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return body.toByteArray();
	}

	/**
	 * @param nameValues name, value, name, value ...
	 * @return URL-encoded "name=value&..."
	 */
	public static String form(String... nameValues) {
		StringBuilder sb = new StringBuilder();
		// nameValues must have an even length. An odd one throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < nameValues.length; i += 2) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// Names and values are UTF-8 URL-encoded, with spaces as '+'. E.g. "a b&c" becomes
			// "a+b%26c".
			sb.append(URLEncoder.encode(nameValues[i], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	/**
	 * Stops the server and the photo home.
	 */
	@Override
	public void close() throws Exception {
		// The home is closed even if stopping the server throws. server is null if start never got
		// that far.
		try {
			if (server != null) {
				server.terminateServer();
			}
		} finally {
			home.close();
		}
	}
}
