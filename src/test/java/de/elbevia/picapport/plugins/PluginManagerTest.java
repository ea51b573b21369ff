/*
 * Tests the "plugins" console command against the internal GeoJSON plug-in. The test writes a
 * GeoJSON file with metadata, starts a test photo home and wires its directory server into
 * PicApport. It then checks three things: a crawl keeps a substitute newer than its original,
 * "updatesubstitutes" renews it in a database service run, and "status" logs the loaded plug-in.
 * The log lines are caught through a GenLog external logger.
 */
package de.elbevia.picapport.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.picapport.PicApport;
import de.elbevia.picapport.TestPhotoHome;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.brarara.util.GenLog;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console command "plugins" (PicApport.doCmd_plugins) on the plug-ins the PluginManager loaded:
 * the internal GeoJSON plug-in.
 */
class PluginManagerTest {

	@TempDir
	File tempDir;

	/**
	 * The fixture starts the directory services itself; the console commands reach them through
	 * PicApport, as after PicApport.startDirectoryServices.
	 */
	private static void connectConsole(TestPhotoHome home) throws Exception {
		// The field is private, so reflection sets it to the directory server the fixture already
		// started.
		Field f = PicApport.class.getDeclaredField("directoryServices");
		f.setAccessible(true);
		f.set(home.getPicApport(), home.getDirectoryServer());
	}

	@Test
	void updatesubstitutesRenewsTheSubstitutesAndStatusListsThePlugins() throws Exception {
		try (TestPhotoHome home = new TestPhotoHome(tempDir)) {
			File route = new File(home.getRoot(), "trip/route.geojson");
			route.getParentFile().mkdirs();
			Files.write(route.toPath(), ("{\"type\":\"FeatureCollection\",\"features\":[],"
					+ "\"picapport-metadata\":{\"title\":\"Ridge walk\",\"keywords\":\"hiking\"}}").getBytes(StandardCharsets.UTF_8));
			home.start();
			connectConsole(home);
			File substitute = PluginManager.getInstance().getPlugInDescriptor(route).getSubstituteFile(route);
			assertTrue(substitute.exists());

			// A substitute newer than its original is kept by a crawl.
			long now = System.currentTimeMillis() / 1000 * 1000;
			// The time is cut to whole seconds so the exact comparison below holds where file
			// times have only second precision.
			route.setLastModified(now - 2 * 86_400_000L);
			substitute.setLastModified(now - 86_400_000L);
			home.crawl();
			assertEquals(now - 86_400_000L, substitute.lastModified());

			// Counts runs before the command, so the wait below ends on the run the command
			// starts.
			int runs = home.getDbserviceRuns();
			home.getPicApport().doCmd_plugins("updatesubstitutes");
			home.awaitDbserviceRuns(runs + 1);
			// The renewed file's time lies within the last minute, unlike the one-day-old time set
			// above.
			assertTrue(substitute.lastModified() >= now - 60_000L, "substitute not renewed");
			// The force flag the command set is cleared again once the run is done.
			assertFalse(PluginManager.getInstance().isForceSustituteUpdate());
			assertEquals(Arrays.asList("Ridge walk"), home.findTitles("key:hiking"));

			// Synchronized, because the logger thread adds lines while the test thread reads them.
			List<String> lines = Collections.synchronizedList(new ArrayList<String>());
			GenLog.setExternalLogger(new GenLog.ExternalLogger() {
				@Override
				public void log(String[] logged) {
					lines.addAll(Arrays.asList(logged));
				}

				@Override
				public void terminateLogging() {
				}
			});
			// The plug-in lines are info messages.
			String traceLevel = GenLog.getCurrentTraceLevelAsString();
			// Restored in the finally block, together with removing the logger, so later tests
			// keep the previous level.
			GenLog.setTraceLevel("info");
			try {
				home.getPicApport().doCmd_plugins("status");
				// The external logger gets its lines from a background thread.
				long end = System.currentTimeMillis() + 10_000;
				// Waits up to 10 seconds for the first ".geojson" line before asserting.
				while (lines.stream().noneMatch(l -> l.contains(".geojson")) && System.currentTimeMillis() < end) {
					Thread.sleep(50);
				}
			} finally {
				GenLog.removeExternalLogger();
				GenLog.setTraceLevel(traceLevel);
			}
			// The internal GeoJSON plug-in is the only one loaded.
			assertTrue(lines.stream().anyMatch(l -> l.contains("1 plug-ins found")), lines.toString());
			assertTrue(lines.stream().anyMatch(l -> l.contains(".geojson") && l.contains("application/geo+json")), lines.toString());
		}
	}
}
