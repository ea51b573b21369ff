/*
 * Tests two maintenance calls on a started photo home. initDB followed by a database restart
 * leaves no photos, and a crawl then brings both back. dumpStatistic reports photo and folder
 * counts through GenLog: the test hooks in an external logger that collects every line and polls
 * the list until the closing "DB-Info OK" line arrives or ten seconds pass. The logger is removed
 * in finally, so later tests do not write into this list.
 */
package de.elbevia.picapport.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.picapport.TestPhotoHome;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.brarara.util.GenLog;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * dbinit (DbWrapper.initDB) and dbstatus (DbWrapper.dumpStatistic), the two commands PicApport
 * runs on its own database connection.
 */
class DbWrapperMaintenanceTest {

	@TempDir
	File tempDir;

	@Test
	void dbinitRebuildsTheDatabase() throws Exception {
		try (TestPhotoHome home = new TestPhotoHome(tempDir)) {
			home.writePhoto("p1.jpg", "Beach", LocalDate.of(2019, 7, 14), null, null, "sea");
			home.writePhoto("p2.jpg", "Harbour", LocalDate.of(2021, 5, 20), null, null, "ships");
			home.start();

			// The connection is closed before restartDatabase runs.
			try (DbWrapper db = home.openDb()) {
				db.initDB();
			}
			// The rebuild takes place when the database is opened the next time.
			assertTrue(home.restartDatabase());
			try (DbWrapper db = home.openDb()) {
				// Zero photos shows the rebuild dropped what the start-up crawl stored.
				assertEquals(0, db.getPhotoCount());
			}
			home.crawl();

			// After the crawl, the query "@ll" must return both titles, in the order shown.
			assertEquals(Arrays.asList("Beach", "Harbour"), home.findTitles("@ll"));
		}
	}

	@Test
	void dbstatusPrintsTheStatistic() throws Exception {
		try (TestPhotoHome home = new TestPhotoHome(tempDir)) {
			home.writePhoto("p1.jpg", "Beach", LocalDate.of(2019, 7, 14), null, null, "sea");
			// The sub folder gives the database a second directory next to the root, which the
			// "Num-Directorys: 2" line checks.
			home.writePhoto("sub/p2.jpg", "Harbour", LocalDate.of(2021, 5, 20), null, null, "ships");
			home.start();
			// A synchronized list, because the logger adds lines from another thread while this
			// thread checks them.
			List<String> lines = Collections.synchronizedList(new ArrayList<String>());
			GenLog.setExternalLogger(new GenLog.ExternalLogger() {
				@Override
				public void log(String[] l) {
					lines.addAll(Arrays.asList(l));
				}

				@Override
				public void terminateLogging() {
				}
			});
			try (DbWrapper db = home.openDb()) {
				db.dumpStatistic();
				// The external logger gets its lines from a background thread.
				long end = System.currentTimeMillis() + 10_000;
				while (lines.stream().noneMatch(l -> l.endsWith("DB-Info OK")) && System.currentTimeMillis() < end) {
					Thread.sleep(50);
				}
			} finally {
				// In finally, so the logger is removed even when dumpStatistic throws.
				GenLog.removeExternalLogger();
			}

			// Lines are matched by their end, so any prefix the logger puts before a message does
			// not matter.
			assertTrue(lines.stream().anyMatch(l -> l.endsWith("DB-Info Num-Photos: 2")), lines.toString());
			assertTrue(lines.stream().anyMatch(l -> l.endsWith("DB-Info Num-Directorys: 2")), lines.toString());
			assertTrue(lines.stream().anyMatch(l -> l.endsWith("DB-Info OK")), lines.toString());
		}
	}
}
