/*
 * Tests Groovy add-ons from script to photo file. stampAddon generates the source of an add-on
 * that writes a stamp into each photo it processes, writeScript places it under the home's groovy
 * folder, and the home is started or reloadaddons is run to load it. listedFunctions reads the
 * functions offered to a user from the JSON that GroovyManager builds, and runAddon runs one
 * add-on over a selection of photo paths through SelectionRun with the PaProcRunGroovy processor.
 * The results are checked both in the photo file's XMP data and with the addon: search.
 */
package de.elbevia.picapport.groovy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.imageutils.CcImageMetaDataExtractor;
import de.elbevia.picapport.TestPhotoHome;
import de.elbevia.picapport.selectionprocessors.SelectionRun;
import de.elbevia.picapport.userservices.UserSession;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Groovy add-ons in the groovy folder of the home folder, compiled by the Groovy runtime on the
 * classpath.
 */
class GroovyManagerTest {

	@TempDir
	File tempDir;

	/**
	 * An add-on that writes its stamp as add-on metadata into every photo it is run on.
	 */
	private static String stampAddon(String className, String functionName, String stamp, boolean autoexec) {
		// The generated class registers one function with id stamp under the given name and
		// optionally an empty autoexec configuration. It writes the stamp under the class name in
		// lowercase, so class Stamp writes key "stamp", the key that "addon:stamp" and
		// getPicApportXmpMetaDataAsString("stamp") read.
		return "import de.elbevia.picapport.groovy.*\n"
				+ "class " + className + " extends PhotoFileProcessor {\n"
				+ "  Map init(IAddonContext ctx) {\n"
				+ "    [version: '1.0', functions: [stamp: [name: '" + functionName + "']]]\n"
				+ "  }\n"
				+ (autoexec ? "  Map getAutoexecConfig(IAddonContext ctx) { [:] }\n" : "")
				+ "  void processPhotoFile(IAddonContext ctx, IAddonExecutionContext ec, IAddonFileToProcess file) {\n"
				+ "    file.addAddonMetadata(ctx, '" + className.toLowerCase() + "', '" + stamp + "')\n"
				+ "  }\n"
				+ "}\n";
	}

	private static void writeScript(File home, String path, String text) throws Exception {
		// Parent folders are created so a path such as "pagTest/Stamp.groovy" lands in its own
		// subfolder of the groovy folder.
		File f = new File(home, GroovyManager.DIRECTORY_GROOVY + File.separator + path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return "addonId/functionId=name" of every function offered to the user
	 */
	private static List<String> listedFunctions(UserSession us) {
		JSONObject json = new JSONObject();
		GroovyManager.getInstance().addAddonsToJSON(json, us);
		List<String> functions = new ArrayList<String>();
		// Without an "addons" entry the result is an empty list, for example when no add-on has
		// been loaded.
		if (json.has("addons")) {
			JSONArray list = json.getJSONObject("addons").getJSONArray("addonList");
			for (int i = 0; i < list.length(); i++) {
				JSONObject f = list.getJSONObject(i);
				functions.add(f.getString("addonId") + "/" + f.getString("id") + "=" + f.getString("name"));
			}
		}
		// Sorted, so the comparisons do not depend on the order in which add-ons were loaded.
		Collections.sort(functions);
		return functions;
	}

	private static JSONObject runAddon(UserSession us, String addonId, List<String> photos) throws Exception {
		// proc picks the Groovy processor and pars.addonId the add-on to run; the returned JSON is
		// the run's status, which holds numProblems.
		return SelectionRun.run(us, new JSONObject().put("proc", "PaProcRunGroovy").put("pars", new JSONObject().put("addonId", addonId)),
				photos);
	}

	@Test
	void addonIsLoadedListedRunOnAPhotoAndReloaded() throws Exception {
		try (TestPhotoHome home = new TestPhotoHome(tempDir)) {
			File photo = home.writePhoto("p1.jpg", "Bridge", LocalDate.of(2022, 8, 1), null, null, "river");
			writeScript(home.getHome(), "pagTest/Stamp.groovy", stampAddon("Stamp", "Stamp photo", "v1", false));
			home.start();
			// The Groovy runtime on the classpath must be found, or no script could be compiled.
			assertTrue(GroovyManager.getInstance().isGroovyRuntimeInstalled());
			UserSession admin = SelectionRun.logon("admin");

			// The add-on id joins the subfolder and the class name, as in "pagTest-Stamp"; after
			// the slash come the function id from init and its name.
			assertEquals(Arrays.asList("pagTest-Stamp/stamp=Stamp photo"), listedFunctions(admin));
			// The keyword river picks out only the one photo.
			List<String> selection = SelectionRun.photoPaths(home, "key:river");
			JSONObject status = runAddon(admin, "pagTest-Stamp", selection);
			assertEquals(0, status.getInt("numProblems"), status.toString());
			// The stamp is read from the photo file itself, so the add-on wrote into the file and
			// not only into the database.
			assertEquals("v1", new CcImageMetaDataExtractor(photo).getPicApportXmpMetaDataAsString("stamp"));
			assertEquals(Arrays.asList("Bridge"), home.findTitles("addon:stamp"));

			// A changed script and a new one; the new one is loaded only by reloadaddons.
			writeScript(home.getHome(), "pagTest/Stamp.groovy", stampAddon("Stamp", "Stamp photo again", "v2", false));
			writeScript(home.getHome(), "pagMore/Marked.groovy", stampAddon("Marked", "Mark photo", "m", false));
			// Still one function: scripts written after the start are not picked up until the
			// reload below.
			assertEquals(1, listedFunctions(admin).size());
			home.getPicApport().doCmd_reloadaddons("");
			assertEquals(Arrays.asList("pagMore-Marked/stamp=Mark photo", "pagTest-Stamp/stamp=Stamp photo again"),
					listedFunctions(admin));
			runAddon(admin, "pagTest-Stamp", selection);
			// The second run of the changed script replaces the stamp v1 with v2.
			assertEquals("v2", new CcImageMetaDataExtractor(photo).getPicApportXmpMetaDataAsString("stamp"));
			// A second add-on on the same photo: it is found by both.
			runAddon(admin, "pagMore-Marked", selection);
			assertEquals(Arrays.asList("Bridge"), home.findTitles("addon:marked"));
			assertEquals(Arrays.asList("Bridge"), home.findTitles("addon:stamp"));
		}
	}

	@Test
	void autoexecAddonRunsOnPhotosTheCrawlerAddsAfterTheInitialBuild() throws Exception {
		try (TestPhotoHome home = new TestPhotoHome(tempDir)) {
			home.writePhoto("first.jpg", "First", LocalDate.of(2022, 8, 1), null, null, "birds");
			writeScript(home.getHome(), "pagAuto/Auto.groovy", stampAddon("Auto", "Auto stamp", "done", true));
			home.start();

			home.writePhoto("second.jpg", "Second", LocalDate.of(2022, 8, 2), null, null, "birds");
			home.crawl();
			// New photos are run in batches once no further photo arrives for 10 seconds.
			long end = System.currentTimeMillis() + 60_000;
			// Polls every 200 ms for at most 60 seconds, well beyond the 10 second wait before a
			// batch runs.
			while (home.findTitles("addon:auto").isEmpty() && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			// Only the photo the crawl added after the start carries the automatic stamp.
			assertEquals(Arrays.asList("Second"), home.findTitles("addon:auto"));
			assertEquals("done", new CcImageMetaDataExtractor(new File(home.getRoot(), "second.jpg"))
					.getPicApportXmpMetaDataAsString("auto"));
			// The photo of the initial database build is left alone.
			assertEquals(null, new CcImageMetaDataExtractor(new File(home.getRoot(), "first.jpg"))
					.getPicApportXmpMetaDataAsString("auto"));
		}
	}
}
