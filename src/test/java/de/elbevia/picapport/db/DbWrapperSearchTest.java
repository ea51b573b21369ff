/*
 * Runs each kind of search term against a single database built once for the whole class: five
 * photos in folders a and b, three of them with a position. @BeforeAll writes the photos and
 * starts the home, and @AfterAll closes it. The tests share that state, so each one only searches
 * and never changes the photos. Each test compares the titles in the order findTitles returns
 * them.
 */
package de.elbevia.picapport.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.elbevia.picapport.TestPhotoHome;

import java.io.File;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each kind of search returns exactly the photos that match.
 */
class DbWrapperSearchTest {

	/**
	 * Static, so the one home outlives every test method of the class.
	 */
	@TempDir
	static File tempDir;

	private static TestPhotoHome home;

	@BeforeAll
	static void startDatabase() throws Exception {
		home = new TestPhotoHome(tempDir);
		// Kiel, Munich, Hamburg and a photo without position
		home.writePhoto("a/p1.jpg", "Beach", LocalDate.of(2019, 7, 14), 54.32, 10.14, "sea", "summer");
		home.writePhoto("a/p2.jpg", "Mountain", LocalDate.of(2020, 2, 3), 48.14, 11.58, "alps", "snow");
		home.writePhoto("b/p3.jpg", "Harbour", LocalDate.of(2021, 5, 20), 53.55, 9.99, "ships", "summer");
		home.writePhoto("b/p4.jpg", "Forest", LocalDate.of(2020, 9, 10), null, null, "trees");
		home.writePhoto("b/zoo.jpg", "Zoo", LocalDate.of(2018, 4, 1), null, null, "animals");
		home.start();
	}

	@AfterAll
	static void stopDatabase() throws Exception {
		home.close();
	}

	@Test
	void keywordSearch() {
		// Beach and Harbour share the keyword summer; the other three photos have different
		// keywords.
		assertEquals(Arrays.asList("Beach", "Harbour"), home.findTitles("key:summer"));
	}

	@Test
	void fullTextWord() {
		// The lowercase word finds the title Mountain.
		assertEquals(Arrays.asList("Mountain"), home.findTitles("mountain"));
	}

	@Test
	void dateRange() {
		// Only Mountain (February 2020) and Forest (September 2020) fall in the range; Forest has
		// no position, so a date search does not need one.
		assertEquals(Arrays.asList("Forest", "Mountain"), home.findTitles(">=2020-01-01 <=2020-12-31"));
	}

	@Test
	void nearPositionWithRadius() {
		// With a 20 km radius around 54.3,10.1, Beach at 54.32,10.14 is a few km away, while
		// Hamburg and Munich are far outside.
		assertEquals(Arrays.asList("Beach"), home.findTitles("near:\"54.3,10.1,20\""));
	}

	@Test
	void nearPositionWithoutRadiusUsesTheDefaultDistance() {
		// geo.distance.km.default is 50 km: Hamburg is inside, Kiel (about 85 km away) is not.
		assertEquals(Arrays.asList("Harbour"), home.findTitles("near:\"53.6,10.0\""));
	}

	@Test
	void withinRectangle() {
		// Taking the four numbers as corners 53/9 and 55/11, the box holds Beach (54.32, 10.14)
		// and Harbour (53.55, 9.99) but not Mountain at 48.14.
		assertEquals(Arrays.asList("Beach", "Harbour"), home.findTitles("within:\"53,9,55,11\""));
	}

	@Test
	void folderSearchFindsEveryPhotoOfTheFolder() {
		// zoo.jpg sorts after the folder path plus "z", the bound the folder search once used
		assertEquals(Arrays.asList("Forest", "Harbour", "Zoo"),
				home.findTitles("dir:\"" + new File(home.getRoot(), "b").getAbsolutePath() + "\""));
	}

	@Test
	void searchWithoutMatchFindsNothing() {
		// "zebra" is in no title and no keyword, so the result is an empty list rather than null.
		assertEquals(Collections.emptyList(), home.findTitles("zebra"));
	}

	@Test
	void malformedNearTermIsRejected() {
		// A near term with a single number throws IllegalArgumentException instead of returning no
		// photos.
		assertThrows(IllegalArgumentException.class, () -> home.findTitles("near:\"54.3\""));
	}
}
