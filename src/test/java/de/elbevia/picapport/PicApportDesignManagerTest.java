/*
 * Checks that the design manager, built by PicApport's own init step once the properties are
 * loaded, lists only the CSS files of the home's designs folder, in name order, and changes the
 * status value lastUpdateDesigns. The test builds the properties itself instead of using
 * TestPhotoHome, so the singletons it creates are cleared after each test.
 */
package de.elbevia.picapport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The designs directory of the home folder, read when PicApport starts.
 */
class PicApportDesignManagerTest {

	@TempDir
	File home;

	@AfterEach
	void clearSingletons() throws Exception {
		// Properties, status and list cache refuse a second instance, so without this reset the
		// next test could not build its own.
		TestPhotoHome.clearSingletons(PicApportProperties.class, PicApportStatus.class, PicApportFotoListCache.class);
	}

	@Test
	void designsInTheDesignsFolderAreListedAfterStart() throws Exception {
		PicApportProperties props = new PicApportProperties();
		props.init(home, new File(home, "picapport.properties"), new String[] { "-pgui.enabled=false" });
		File dir = props.getFileInPicApportHome(PicApportDesignManager.DIRECTORY_DESIGNS);
		dir.mkdirs();
		Files.write(new File(dir, "night.css").toPath(), "body{background:#000}".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "autumn.css").toPath(), "body{background:#a52}".getBytes(StandardCharsets.UTF_8));
		// The text file and the images subfolder are distractors: the expected length of 2 holds
		// only if the manager takes the .css files alone.
		Files.write(new File(dir, "readme.txt").toPath(), "no design".getBytes(StandardCharsets.UTF_8));
		new File(dir, "images").mkdir();

		PicApport picApport = new PicApport();
		PicApportStatus status = PicApportStatus.getInstance();
		// Read before the init step, so the last assertion shows that the step itself changed the
		// value.
		String before = lastUpdateDesigns(status);
		TestPhotoHome.runInitStep(picApport, "initDesignManager");
		PicApportDesignManager manager = PicApportDesignManager.getInstance();

		// The expected order, autumn before night, is the reverse of the write order, so the list
		// comes out sorted by name and not in creation order.
		JSONArray designs = manager.getDesignsAsJSON("");
		assertEquals(2, designs.length());
		assertEquals("autumn", designs.getJSONObject(0).getString("id"));
		assertEquals("night", designs.getJSONObject(1).getString("id"));
		// PicApportResourceServlet serves "/designs/<file>" from this folder.
		assertEquals(new File(manager.getDesignDirectrory(), "night.css"),
				new File(dir.getParentFile(), designs.getJSONObject(1).getString("url")));
		assertNotEquals(before, lastUpdateDesigns(status));
	}

	/**
	 * Fills a KeyValueList from the status, writes it into a JSON object under "serverState" and
	 * scans those rows for the designs key; the test fails if no such row exists.
	 */
	private static String lastUpdateDesigns(PicApportStatus status) {
		KeyValueList kvl = new KeyValueList();
		status.addToKeyValueList(kvl);
		JSONObject json = new JSONObject();
		kvl.addToJson(json, "serverState");
		JSONArray rows = json.getJSONArray("serverState");
		for (int i = 0; i < rows.length(); i++) {
			if ("dbservice.lastUpdateDesigns".equals(rows.getJSONObject(i).optString("key"))) {
				return rows.getJSONObject(i).getString("value");
			}
		}
		throw new AssertionError("no lastUpdateDesigns row");
	}
}
