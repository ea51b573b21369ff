/*
 * Checks that each photo file name added to the directory filter marks the photo's folder and
 * every ancestor folder as listed, while counting files only for the folder that holds them. Root
 * folders without any listed folder are dropped by filterRoots.
 */
package de.elbevia.picapport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.picapport.directoryservices.RootFolder;

import java.io.File;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PicApportDirectoryFilterTest {

	@TempDir
	File tempDir;

	@Test
	void photoPutsItsFolderAndAllAncestorsIntoTheListAndCountsOnlyForItsFolder() {
		File rootA = new File(tempDir, "a");
		File rootB = new File(tempDir, "b");
		// sub is a/x/y, two levels below rootA, so the ancestor marking has to climb more than one
		// level.
		File sub = new File(rootA, "x" + File.separator + "y");
		sub.mkdirs();
		rootB.mkdirs();
		PicApportDirectoryFilter filter = new PicApportDirectoryFilter();
		filter.addDirFromFotoFileName(PicApportUtil.getAbsolutePath(new File(sub, "p1.jpg")));
		filter.addDirFromFotoFileName(PicApportUtil.getAbsolutePath(new File(sub, "p2.jpg")));

		assertTrue(filter.isDirInList(sub.getParentFile()));
		assertTrue(filter.isDirInList(rootA));
		assertFalse(filter.isDirInList(rootB));
		assertEquals(2, filter.getFileCount(sub));
		// rootA has no photo of its own, so its count is 0 even though a folder below it holds
		// two.
		assertEquals(0, filter.getFileCount(rootA));

		SortedMap<String, RootFolder> roots = new TreeMap<String, RootFolder>();
		roots.put("a", new RootFolder("a", rootA));
		roots.put("b", new RootFolder("b", rootB));
		// rootB holds no photo, so of the two roots only "a" is kept.
		assertEquals(1, filter.filterRoots(roots).size());
		assertTrue(filter.filterRoots(roots).containsKey("a"));
	}
}
