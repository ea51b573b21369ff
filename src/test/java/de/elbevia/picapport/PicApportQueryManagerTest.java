/*
 * Saves three queries the way the JSON API does: a global one, one owned by the admin and one for
 * the guests group. Each is written to its file first and then registered with the manager. The
 * admin's list shows the global and the own query but not the group query. Running the init step
 * again builds a new manager that reloads the queries from the folder with their type and owner
 * intact. Removing a query deletes its entry, its file and its icon.
 */
package de.elbevia.picapport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.picapport.userservices.UserSession;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Saved searches as the JSON API stores, lists and removes them.
 */
class PicApportQueryManagerTest {

	@TempDir
	File tempDir;

	@Test
	void savedQueryIsStoredLoadedAtStartListedAndRemoved() throws Exception {
		// close stops the services, deletes the database and clears the singletons, so the next
		// test can start its own fixture.
		try (TestPhotoHome home = new TestPhotoHome(tempDir)) {
			home.writePhoto("beach.jpg", "Beach", LocalDate.of(2020, 7, 1), null, null, "sea");
			home.start();
			File queryDir = home.getProperties().getFileInPicApportHome(PicApportQueryManager.DIRECTORY_QUERIES);
			PicApportQueryManager manager = PicApportQueryManager.getInstance();

			UserSession admin = new UserSession();
			// The logon has to succeed because the user query is owned by this session's uid.
			assertTrue(admin.doLogon("admin", "admin"));

			// As PicApportJsonServlet.doCmdSaveQuery: a global, a private and a group query.
			PicApportQuery global = save(new PicApportQuery("sea", "Sea", "Photos of the sea", "datetimeascending", "slideshow", 5), manager);
			// The global query has no owner set; this one gets the admin's uid and the next one
			// gets a group id, which determines the type it reloads with.
			PicApportQuery mine = new PicApportQuery("beach", "Beach", "", "datetimeascending", "slideshow", 5);
			mine.setUserId(admin.getUid());
			save(mine, manager);
			PicApportQuery guests = new PicApportQuery("sea", "Guests", "", "datetimeascending", "slideshow", 5);
			guests.setGroupId("guests");
			save(guests, manager);

			assertTrue(manager.getQueryFile(mine).isFile());
			File icon = manager.getThumbFileForQID(global.getId());
			assertNotNull(icon, "icon made from the photo the query finds");
			assertNotNull(ImageIO.read(icon));

			// The admin is no member of the guests role.
			assertEquals(Arrays.asList("Beach", "Sea"), names(manager.getQueriesAsJSON(admin)));

			// The next start: PicApport.init creates the manager anew and hands it the folder.
			TestPhotoHome.runInitStep(home.getPicApport(), "initQuerymanager");
			PicApportQueryManager reloaded = PicApportQueryManager.getInstance();
			// A new instance means the assertions below read what the files hold, not objects left
			// in memory.
			assertNotSame(manager, reloaded);
			PicApportQuery mineReloaded = reloaded.getQuery(mine.getId());
			assertEquals("beach", mineReloaded.getQuery());
			assertEquals(PicApportQuery.TYPE_USER_QUERY, mineReloaded.getType());
			assertEquals(admin.getUid(), mineReloaded.getUserOrGroupId());
			assertEquals(PicApportQuery.TYPE_GROUP_QUERY, reloaded.getQuery(guests.getId()).getType());
			assertEquals(Arrays.asList("Beach", "Sea"), names(reloaded.getQueriesAsJSON(admin)));

			// Removing the global query must also delete its icon and its query file, which leaves
			// only the admin's own query in the list.
			reloaded.removeQuery(global.getId());
			assertNull(reloaded.getQuery(global.getId()));
			assertFalse(icon.exists());
			assertFalse(global.getQueryFile(queryDir).exists());
			assertEquals(Arrays.asList("Beach"), names(reloaded.getQueriesAsJSON(admin)));
		}
	}

	/**
	 * Writes the file before registering the query, so the reloaded manager can find it in the
	 * folder.
	 */
	private static PicApportQuery save(PicApportQuery query, PicApportQueryManager manager) throws Exception {
		query.writeToFile();
		manager.putQuery(query);
		return query;
	}

	/**
	 * Collects the "name" of each entry in array order, so the assertions check the order as well
	 * as the contents.
	 */
	private static List<String> names(JSONArray array) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			names.add(array.getJSONObject(i).getString("name"));
		}
		return names;
	}
}
