/*
 * Tests how the crawler fills the database from the root folder and keeps it in step with that
 * folder. Each test writes JPEG photos with title, date, optional position and keywords into a
 * fresh home and then starts it. The later tests add or delete a file after the start. They then
 * trigger a crawl, the file system monitor or a dbservice, and check the result through a
 * DbWrapper connection or findTitles.
 */
package de.elbevia.picapport.directoryservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.TestPhotoHome;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.Photo;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The crawler fills the database from the root folder and keeps it in step with the folder.
 */
class PhotoCrawlerTest {

	@TempDir
	File tempDir;

	@Test
	void crawlPutsEveryPhotoWithItsMetadataIntoTheDatabase() throws Exception {
		try (TestPhotoHome home = new TestPhotoHome(tempDir)) {
			// The photos sit in two subfolders and the root, so the count of 3 shows the crawl
			// goes into subfolders.
			File beach = home.writePhoto("2019/p1.jpg", "Beach", LocalDate.of(2019, 7, 14), 54.32, 10.14, "sea", "summer");
			home.writePhoto("2020/p2.jpg", "Mountain", LocalDate.of(2020, 2, 3), 48.14, 11.58, "alps");
			home.writePhoto("p3.jpg", "Forest", LocalDate.of(2020, 9, 10), null, null, "trees");
			home.start();

			try (DbWrapper db = home.openDb()) {
				assertEquals(3, db.getPhotoCount());
				// The photo record is looked up by the same absolute path form the crawler stores.
				Photo p = db.getPhoto(db.getPhotoDocumentByFileName(PicApportUtil.getAbsolutePath(beach)));
				assertEquals("Beach", p.getTitle());
				assertTrue(p.getKeywordsAsList().containsAll(Arrays.asList("sea", "summer")), p.getKeywords());
				// The stored date is turned into a local date in the system zone, so only the day
				// is compared, not the time.
				assertEquals(LocalDate.of(2019, 7, 14), p.getCreationDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
				// Coordinates are compared within 0.0001 degrees, allowing for rounding when they
				// are stored.
				assertEquals(54.32, p.getLatitude(), 0.0001);
				assertEquals(10.14, p.getLongitude(), 0.0001);
				assertEquals(640, p.getWidth().intValue());
				// The crawl also stores a thumbnail for the photo.
				assertNotNull(p.getThumb());
			}
		}
	}

	@Test
	void photoAddedLaterIsFoundByTheNextCrawl() throws Exception {
		try (TestPhotoHome home = new TestPhotoHome(tempDir)) {
			home.writePhoto("p1.jpg", "Beach", LocalDate.of(2019, 7, 14), null, null, "sea");
			home.start();
			home.writePhoto("sub/p2.jpg", "Harbour", LocalDate.of(2021, 5, 20), null, null, "ships");
			// Writing the file alone does not put it into the database; it is found only after the
			// crawl below.
			assertEquals(Arrays.asList(), home.findTitles("ships"));

			home.crawl();

			assertEquals(Arrays.asList("Harbour"), home.findTitles("ships"));
		}
	}

	@Test
	void photoAddedLaterIsFoundByTheFileSystemMonitor() throws Exception {
		try (TestPhotoHome home = new TestPhotoHome(tempDir)) {
			home.writePhoto("p1.jpg", "Beach", LocalDate.of(2019, 7, 14), null, null, "sea");
			// Turns the file system monitor on through a start argument; the assertion below
			// checks it really runs.
			home.start("-probot.use.filesystem.monitor=true");
			assertTrue(home.getFileSystemMonitor().isActive());
			// The run count is taken before the new photo is written, so the wait below is for a
			// run that the change causes.
			int runs = home.getDbserviceRuns();

			home.writePhoto("p2.jpg", "Harbour", LocalDate.of(2021, 5, 20), null, null, "ships");
			// The monitor rescans the folder 5 seconds after the last change; the crawl ends with a
			// dbservice.
			home.awaitDbserviceRuns(runs + 1);

			assertEquals(Arrays.asList("Harbour"), home.findTitles("ships"));
		}
	}

	@Test
	void removedPhotoLeavesTheDatabaseAfterDbservice() throws Exception {
		try (TestPhotoHome home = new TestPhotoHome(tempDir)) {
			File gone = home.writePhoto("p1.jpg", "Beach", LocalDate.of(2019, 7, 14), null, null, "sea");
			home.writePhoto("p2.jpg", "Harbour", LocalDate.of(2021, 5, 20), null, null, "ships");
			home.start();
			// The file is deleted only on disk; nothing is crawled before the dbservice.
			assertTrue(gone.delete());

			// dbservice removes photo records whose files no longer exist.
			home.dbservice();

			try (DbWrapper db = home.openDb()) {
				assertEquals(1, db.getPhotoCount());
				assertNull(db.getPhotoDocumentByFileName(PicApportUtil.getAbsolutePath(gone)));
			}
			// The deleted photo is gone from the "@ll" search as well.
			assertEquals(Arrays.asList("Harbour"), home.findTitles("@ll"));
		}
	}
}
