/*
 * Checks the export commands and the round trip of user tags through export and import, each test
 * on a real photo home in a fresh temp folder. Each test writes a photo, starts the home and tags
 * the photo with tagPhoto. It then queues doCmd commands on the running PicApport and calls
 * awaitWorkers before looking at any file or tag. The helpers share the one user constant and each
 * opens its own DbWrapper in try-with-resources, so every connection is closed before the next
 * command runs.
 */
package de.elbevia.picapport.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.orientechnologies.orient.core.record.impl.ODocument;

import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.TestPhotoHome;
import de.elbevia.picapport.userservices.UserManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * exportmetadata, exportkeywords and exportusertags write their files; importusertags reads the
 * user tags back into a fresh database.
 */
class DbWrapperExportImportTest {

	/**
	 * Tags are stored, exported and imported for this single user; both the export file and the
	 * import file are looked up by this name.
	 */
	private static final String USER = "admin";

	/**
	 * JUnit hands each test method its own empty folder, so every test builds a separate home and
	 * database.
	 */
	@TempDir
	File tempDir;

	@Test
	void exportsWriteTheirFiles() throws Exception {
		// Try-with-resources closes the home even when an assertion inside fails.
		try (TestPhotoHome home = new TestPhotoHome(tempDir)) {
			// No position is given; the title Beach and the keyword sea are the values the
			// metadata and keyword exports are searched for below.
			File photo = home.writePhoto("p1.jpg", "Beach", LocalDate.of(2019, 7, 14), null, null, "sea");
			home.start();
			// The tag is stored before the export runs, so the user tag file has a tag and a photo
			// path to check.
			tagPhoto(home, photo, "holiday");

			home.getPicApport().doCmd_exportmetadata("");
			home.getPicApport().doCmd_exportkeywords("");
			home.getPicApport().doCmd_exportusertags("");
			// The three files are read only after this wait returns.
			home.awaitWorkers();

			String meta = read(home.getProperties().getFileInPicApportHome("PicApportMeta.xml"));
			assertTrue(meta.contains("Beach"), meta);
			// The keyword file is parsed as JSON, so an export that is not valid JSON fails here
			// before the keyword check.
			JSONObject keywords = new JSONObject(read(home.getProperties().getFileInPicApportHome("PicApportKeywords.json")));
			assertTrue(keywords.toString().contains("sea"), keywords.toString());
			// The tag file must hold both the tag and the photo's absolute path, the same path
			// form photoDoc uses for its lookup.
			String tags = read(UserManager.getInstance().getUserTagFile(USER));
			assertTrue(tags.contains("holiday") && tags.contains(PicApportUtil.getAbsolutePath(photo)), tags);
		}
	}

	@Test
	void importusertagsReadsUserTagsIntoAFreshDatabase() throws Exception {
		try (TestPhotoHome home = new TestPhotoHome(tempDir)) {
			File photo = home.writePhoto("p1.jpg", "Beach", LocalDate.of(2019, 7, 14), null, null, "sea");
			home.start();
			tagPhoto(home, photo, "holiday");
			home.getPicApport().doCmd_exportusertags("");
			home.awaitWorkers();
			// The exported file becomes the import file; the user's own file is gone.
			File exported = UserManager.getInstance().getUserTagFile(USER);
			// After the move there is no file at the export location, so the assertion at the end
			// can only pass if one is written again.
			File importFile = Usertags.getUtImportFile(USER, true);
			Files.move(exported.toPath(), importFile.toPath());

			// initDB is called on a connection that is closed before the restart; the crawl after
			// the restart refills the photos but not their user tags.
			try (DbWrapper db = home.openDb()) {
				db.initDB();
			}
			assertTrue(home.restartDatabase());
			home.crawl();
			// The photo is back in the database with no tags, which tagsOf reports as "".
			assertEquals("", tagsOf(home, photo));

			home.getPicApport().doCmd_importusertags(USER);
			home.awaitWorkers();

			assertEquals("holiday", tagsOf(home, photo));
			// The file moved away earlier has been written again at the user's export location.
			assertFalse(read(exported).isEmpty());
		}
	}

	/**
	 * Fetches the user's tag record for the photo, replaces its tag text and stores it, all on one
	 * connection that is closed before the caller goes on.
	 */
	private static void tagPhoto(TestPhotoHome home, File photo, String tags) {
		try (DbWrapper db = home.openDb()) {
			Usertags ut = db.getUserTagsForPhoto(photoDoc(db, photo), USER);
			ut.setTags(tags);
			db.updateUserTags(ut, true);
		}
	}

	/**
	 * A null tag text is returned as "", so an untagged photo compares equal to "".
	 */
	private static String tagsOf(TestPhotoHome home, File photo) {
		try (DbWrapper db = home.openDb()) {
			String tags = db.getUserTagsForPhoto(photoDoc(db, photo), USER).getTags();
			return tags == null ? "" : tags;
		}
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * The lookup is by absolute path; a photo the crawl did not store throws with its path in the
	 * message instead of passing null on.
	 */
	private static ODocument photoDoc(DbWrapper db, File photo) {
		ODocument doc = db.getPhotoDocumentByFileName(PicApportUtil.getAbsolutePath(photo));
		if (doc == null) {
			throw new IllegalStateException("Photo not in database: " + photo);
		}
		return doc;
	}
}
