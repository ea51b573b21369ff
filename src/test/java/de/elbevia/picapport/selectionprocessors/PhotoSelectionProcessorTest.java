/*
 * Tests the photo selection processors end to end, checking each change both in the JPEG file and
 * in the database. The static setup writes nine JPEGs into one folder per test into a temporary
 * photo home, starts it, and logs on the admin once. Each test picks its photos by a keyword or
 * title query through SelectionRun.photoPaths, runs a processor with a JSON request through
 * SelectionRun.run, and checks the returned status. It then reads the metadata back from disk and
 * queries the database on a fresh DbWrapper connection. The home and the admin session are shared,
 * so each test keeps to the keyword and folder of its own photos.
 */
package de.elbevia.picapport.selectionprocessors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.imageutils.CcImageMetaDataExtractor;
import de.elbevia.picapport.TestPhotoHome;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.Photo;
import de.elbevia.picapport.db.QueryResult;
import de.elbevia.picapport.db.Usertags;
import de.elbevia.picapport.userservices.NotAuthorisedException;
import de.elbevia.picapport.userservices.UserManager;
import de.elbevia.picapport.userservices.UserSession;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The selection processors change the selected photos: in the JPEG file and in the database.
 * Each test works on photos of its own folder.
 */
class PhotoSelectionProcessorTest {

	/**
	 * JUnit creates this one directory for the whole class because the field is static, and
	 * deletes it after the last test.
	 */
	@TempDir
	static File tempDir;

	/**
	 * The home is started once in startDatabase and closed once in stopDatabase, so all tests see
	 * each other's changes to the database.
	 */
	private static TestPhotoHome home;
	private static UserSession admin;

	@BeforeAll
	static void startDatabase() throws Exception {
		// The arguments are path, title, date, latitude, longitude and keywords. Only geo/g2.jpg
		// gets a position, which the geotagger test needs. The meta and geo keywords each select
		// two photos, and every other keyword selects one.
		home = new TestPhotoHome(tempDir);
		home.writePhoto("meta/m1.jpg", "Lake", LocalDate.of(2020, 6, 1), null, null, "water");
		home.writePhoto("meta/m2.jpg", "River", LocalDate.of(2020, 6, 2), null, null, "water");
		home.writePhoto("tags/t1.jpg", "Party", LocalDate.of(2021, 1, 1), null, null, "friends");
		home.writePhoto("like/l1.jpg", "Cat", LocalDate.of(2021, 2, 1), null, null, "pets");
		home.writePhoto("geo/g1.jpg", "Hill", LocalDate.of(2021, 3, 1), null, null, "walk");
		home.writePhoto("geo/g2.jpg", "Tower", LocalDate.of(2021, 3, 2), 48.85, 2.29, "walk");
		home.writePhoto("details/d1.jpg", "Garden", LocalDate.of(2021, 4, 1), null, null, "flowers");
		home.writePhoto("remove/r1.jpg", "Blurred", LocalDate.of(2021, 5, 1), null, null, "junk");
		home.writePhoto("retitle/h1.jpg", "Harbor", LocalDate.of(2021, 6, 1), null, null, "boats");
		// All photos are written before start, so the crawl of the home indexes them.
		home.start();
		// The default users have their user id as password (see SelectionRun.logon).
		admin = SelectionRun.logon("admin");
	}

	@AfterAll
	static void stopDatabase() throws Exception {
		home.close();
	}

	/**
	 * Builds the request that PaProcUpdateMetadataHandler reads, e.g. ("set-rating",
	 * "pa-editmeta-rating", "4") gives proc, action set-rating, id pa-editmeta-rating, value "4"
	 * and fromBtn false.
	 */
	private static JSONObject metadataRequest(String action, String id, String value) {
		return new JSONObject().put("proc", "PaProcUpdateMetadataHandler").put("action", action).put("id", id)
				.put("value", value).put("fromBtn", false);
	}

	/**
	 * Each call opens and closes its own connection, so it reads the state left by the processors.
	 * Hits are turned from record id to document to Photo in result order, and an empty result
	 * gives an empty list.
	 */
	private static List<Photo> photos(String query) {
		try (DbWrapper db = home.openDb()) {
			QueryResult qr = db.executeQuery(query);
			List<Photo> photos = new ArrayList<Photo>();
			for (int i = 0; i < qr.getNumPhotosFound(); i++) {
				photos.add(db.getPhoto(db.getPhotoDocument(qr.getRecId(i))));
			}
			return photos;
		}
	}

	/**
	 * Fails with the query as message unless exactly one photo matches.
	 */
	private static Photo photo(String query) {
		List<Photo> photos = photos(query);
		assertEquals(1, photos.size(), query);
		return photos.get(0);
	}

	/**
	 * Reads only the first hit, so the query must find the photo.
	 */
	private static Usertags usertagsOfAdmin(String query) {
		try (DbWrapper db = home.openDb()) {
			QueryResult qr = db.executeQuery(query);
			return db.getUserTagsForPhoto(db.getPhotoDocument(qr.getRecId(0)), "admin");
		}
	}

	@Test
	void updateMetadataWritesRatingTitleAndKeywordsIntoFileAndDatabase() throws Exception {
		List<String> selection = SelectionRun.photoPaths(home, "key:water");
		assertEquals(2, selection.size());

		// The rating run sends one notification per photo, two here, and each carries the new
		// rating as "r".
		JSONObject status = SelectionRun.run(admin, metadataRequest("set-rating", "pa-editmeta-rating", "4"), selection);
		assertEquals(0, status.getInt("numProblems"), status.toString());
		assertEquals(2, status.getJSONArray("notifications").length());
		assertEquals(4, status.getJSONArray("notifications").getJSONObject(0).getInt("r"));
		// The title and keyword runs are not checked for problems; their effect is checked in the
		// files and the database below.
		SelectionRun.run(admin, metadataRequest("set-title", "pa-editmeta-title", "Shore"), selection);
		SelectionRun.run(admin, metadataRequest("add-keywords", "pa-editmeta-keywords", "evening"), selection);

		for (String name : new String[] { "m1.jpg", "m2.jpg" }) {
			CcImageMetaDataExtractor file = new CcImageMetaDataExtractor(new File(home.getRoot(), "meta/" + name));
			assertEquals(4, file.getRating());
			assertEquals("Shore", file.getTitle());
			// containsAll is used because add-keywords keeps the old keyword "water" next to
			// "evening".
			assertTrue(file.getKeyWords().containsAll(Arrays.asList("water", "evening")), file.getKeyWordsAsString());
		}
		assertEquals(Arrays.asList("Shore", "Shore"), home.findTitles("key:evening"));
		assertEquals(Arrays.asList("Shore", "Shore"), home.findTitles("key:water"));
		// The lower-case word finds the new title, and the old title "Lake" is no longer found.
		assertEquals(Arrays.asList("Shore", "Shore"), home.findTitles("shore"));
		assertEquals(Collections.emptyList(), home.findTitles("lake"));
		for (Photo p : photos("key:evening")) {
			assertEquals(Integer.valueOf(4), p.getRating());
		}
	}

	@Test
	void newTitleThatHoldsTheOldWordIsFoundByEachOfItsWords() throws Exception {
		// The new title "Big Harbor" still holds the old word, and each of its two words must find
		// it.
		SelectionRun.run(admin, metadataRequest("set-title", "pa-editmeta-title", "Big Harbor"),
				SelectionRun.photoPaths(home, "key:boats"));
		assertEquals(Arrays.asList("Big Harbor"), home.findTitles("title:harbor"));
		assertEquals(Arrays.asList("Big Harbor"), home.findTitles("title:big"));
	}

	@Test
	void updateMetadataNeedsThePermissionToEditPhotos() throws Exception {
		// The guest run must throw before anything is written, so both the file title and the
		// database title stay "Party".
		UserSession guest = SelectionRun.logon("guest");
		List<String> selection = SelectionRun.photoPaths(home, "key:friends");
		assertThrows(NotAuthorisedException.class,
				() -> SelectionRun.run(guest, metadataRequest("set-title", "pa-editmeta-title", "Hacked"), selection));
		assertEquals("Party", new CcImageMetaDataExtractor(new File(home.getRoot(), "tags/t1.jpg")).getTitle());
		assertEquals(Arrays.asList("Party"), home.findTitles("key:friends"));
	}

	@Test
	void usertagsAreStoredForTheUser() throws Exception {
		List<String> selection = SelectionRun.photoPaths(home, "key:friends");
		// The value "Birthday Cake" is split into the tags "birthday" and "cake", stored in lower
		// case for admin only.
		JSONObject request = new JSONObject().put("proc", "PaProcUpdateUsertagsHandler").put("action", "add-usertags")
				.put("value", "Birthday Cake");
		JSONObject status = SelectionRun.run(admin, request, selection);
		assertEquals(0, status.getInt("numProblems"), status.toString());

		Usertags tags = usertagsOfAdmin("key:friends");
		assertTrue(tags.getTagsAsList().containsAll(Arrays.asList("birthday", "cake")), tags.getTags());

		// The same request object is reused with another action, and removing "cake" leaves
		// exactly one tag.
		request.put("action", "remove-usertags").put("value", "cake");
		SelectionRun.run(admin, request, selection);
		assertEquals(Arrays.asList("birthday"), usertagsOfAdmin("key:friends").getTagsAsList());
	}

	@Test
	void likeIsToggledOnAndOff() throws Exception {
		List<String> selection = SelectionRun.photoPaths(home, "key:pets");
		// One like from admin on the single pets photo gives one notification with nLikes 1, sets
		// the user's like flag and counts one like on the photo.
		JSONObject status = SelectionRun.run(admin, new JSONObject().put("proc", "PaProcLikeHandler").put("like", true),
				selection);
		JSONArray notifications = status.getJSONArray("notifications");
		assertEquals(1, notifications.length());
		assertEquals(1, notifications.getJSONObject(0).getInt("nLikes"));
		assertTrue(usertagsOfAdmin("key:pets").isLiked());
		assertEquals(Integer.valueOf(1), photo("key:pets").getLikes());

		// Liking again changes nothing.
		status = SelectionRun.run(admin, new JSONObject().put("proc", "PaProcLikeHandler").put("like", true), selection);
		assertEquals(0, status.getJSONArray("notifications").length());

		// Unliking sends a notification again with nLikes 0 and clears both the flag and the
		// photo's count.
		status = SelectionRun.run(admin, new JSONObject().put("proc", "PaProcLikeHandler").put("like", false), selection);
		assertEquals(0, status.getInt("numProblems"), status.toString());
		assertEquals(0, status.getJSONArray("notifications").getJSONObject(0).getInt("nLikes"));
		assertFalse(usertagsOfAdmin("key:pets").isLiked());
		assertEquals(Integer.valueOf(0), photo("key:pets").getLikes());
	}

	@Test
	void geotaggerSetsThePositionButKeepsAnExistingOne() throws Exception {
		// Hill has no position, while Tower already holds 48.85, 2.29.
		List<String> selection = SelectionRun.photoPaths(home, "key:walk");
		assertEquals(2, selection.size());
		JSONObject status = SelectionRun.run(admin,
				new JSONObject().put("proc", "PaProcGeoTagger").put("lat", 47.42).put("lng", 10.98), selection);
		assertEquals(0, status.getInt("numProblems"), status.toString());
		assertEquals(1, status.getInt("numInfos"), status.toString());

		CcImageMetaDataExtractor hill = new CcImageMetaDataExtractor(new File(home.getRoot(), "geo/g1.jpg"));
		assertEquals(47.42, hill.getLatitude(), 0.0001);
		assertEquals(10.98, hill.getLongitude(), 0.0001);
		// The query "hill" matches the title word of g1.jpg.
		assertEquals(47.42, photo("hill").getLatitude(), 0.0001);
		assertEquals(10.98, photo("hill").getLongitude(), 0.0001);
		// Hill, now at 47.42, 10.98, lies within radius 10 of 47.4, 11.0, while Tower stays far
		// away.
		assertEquals(Arrays.asList("Hill"), home.findTitles("near:\"47.4,11.0,10\""));
		// Tower already had a position: without mode "overwrite" it stays.
		assertEquals(48.85, photo("tower").getLatitude(), 0.0001);
		assertEquals(48.85, new CcImageMetaDataExtractor(new File(home.getRoot(), "geo/g2.jpg")).getLatitude(), 0.0001);

		// With mode "overwrite" the existing position of Tower is replaced.
		SelectionRun.run(admin, new JSONObject().put("proc", "PaProcGeoTagger").put("lat", 47.42).put("lng", 10.98)
				.put("mode", "overwrite"), SelectionRun.photoPaths(home, "tower"));
		assertEquals(47.42, photo("tower").getLatitude(), 0.0001);
	}

	@Test
	void metadataDetailsAreReported() throws Exception {
		// PaProcMetaDetails changes nothing and answers with a report whose content holds the
		// title and the keywords of the photo.
		JSONObject status = SelectionRun.run(admin, new JSONObject().put("proc", "PaProcMetaDetails"),
				SelectionRun.photoPaths(home, "key:flowers"));
		assertEquals(0, status.getInt("numProblems"), status.toString());
		assertTrue(status.getBoolean("isReport"));
		String content = status.get("resultContent").toString();
		assertTrue(content.contains("Garden"), content);
		assertTrue(content.contains("flowers"), content);
	}

	@Test
	void removePhotosNeedsThePermissionThenTakesThePhotoOutOfFolderAndDatabase() throws Exception {
		List<String> selection = SelectionRun.photoPaths(home, "key:junk");
		JSONObject request = new JSONObject().put("proc", "PaProcRemovePhotos");
		// The default admins role does not hold pap:access:removephotos.
		assertThrows(NotAuthorisedException.class, () -> SelectionRun.run(admin, request, selection));
		assertTrue(new File(home.getRoot(), "remove/r1.jpg").exists());

		// The permission is added to the admins group for the rest of the class, and a new logon
		// is used for the run that follows.
		UserManager.getInstance().getCcum().addPermission("admins", "pap:access:removephotos");
		UserSession remover = SelectionRun.logon("admin");
		JSONObject status = SelectionRun.run(remover, request, selection);
		assertEquals(0, status.getInt("numProblems"), status.toString());

		File folder = new File(home.getRoot(), "remove");
		assertFalse(new File(folder, "r1.jpg").exists());
		// robot.days.keep.deleted.photos (30) keeps the file under a removal marker.
		String[] kept = folder.list((dir, name) -> name.startsWith("r1.jpg") && name.endsWith("$pa$removed"));
		assertEquals(1, kept.length);
		// The database no longer finds the photo by its keyword.
		assertEquals(Collections.emptyList(), home.findTitles("key:junk"));
	}
}
