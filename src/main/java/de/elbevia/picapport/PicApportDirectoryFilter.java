package de.elbevia.picapport;

import de.elbevia.picapport.directoryservices.RootFolder;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.io.FilenameUtils;

/**
 * The folders a user may see, built from the photos the user may see. A folder is in the list when
 * it holds such a photo or is an ancestor of one; the photos are counted for the folder that holds
 * them directly. Paths are compared in the form the database stores
 * ({@link PicApportUtil#getAbsolutePath(File)}).
 */
public class PicApportDirectoryFilter {

	private final Set<String> dirsInList = new HashSet<String>();
	private final Map<String, Integer> fileCount = new HashMap<String, Integer>();
	private final long timeCreated = System.currentTimeMillis();

	public PicApportDirectoryFilter() {
	}

	/**
	 * Counts a photo for its folder and puts the folder and all its ancestors into the list.
	 *
	 * @param photoPathFromDb file name of the photo as stored in the database
	 */
	public synchronized void addDirFromFotoFileName(String photoPathFromDb) {
		// A name with no folder part gives an empty string, so it is neither counted nor listed.
		// For "/a/b/c.jpg" the folder is "/a/b".
		String dir = FilenameUtils.getFullPathNoEndSeparator(photoPathFromDb);
		if (dir == null || dir.isEmpty()) {
			return;
		}
		Integer count = fileCount.get(dir);
		fileCount.put(dir, count == null ? 1 : count + 1);
		// Ancestors already in the list have had theirs added before.
		while (dir != null && !dir.isEmpty() && dirsInList.add(dir)) {
			String parent = FilenameUtils.getFullPathNoEndSeparator(dir);
			// At a root the parent equals the folder itself, which ends the walk. Example: "/a/b"
			// gives "/a", then "/", then stops.
			dir = parent.equals(dir) ? null : parent;
		}
	}

	public synchronized boolean isDirInList(String dir) {
		return dirsInList.contains(dir);
	}

	/**
	 * Turns the File into the path form used as keys by addDirFromFotoFileName, so both overloads
	 * find the same entries.
	 */
	public boolean isDirInList(File dir) {
		return isDirInList(PicApportUtil.getAbsolutePath(dir));
	}

	/**
	 * @return number of visible photos directly in the folder
	 */
	public synchronized int getFileCount(String dir) {
		Integer count = fileCount.get(dir);
		return count == null ? 0 : count;
	}

	public int getFileCount(File dir) {
		return getFileCount(PicApportUtil.getAbsolutePath(dir));
	}

	/**
	 * @return the roots whose folder is in the list
	 */
	public SortedMap<String, RootFolder> filterRoots(SortedMap<String, RootFolder> roots) {
		// The result keeps the comparator of roots, so it sorts the same way.
		SortedMap<String, RootFolder> result = new TreeMap<String, RootFolder>(roots.comparator());
		// Iterates under the monitor of roots, so writers that lock the same map wait. isDirInList
		// takes this filter's lock inside it.
		synchronized (roots) {
			for (Map.Entry<String, RootFolder> e : roots.entrySet()) {
				if (isDirInList(e.getValue().getFolder())) {
					result.put(e.getKey(), e.getValue());
				}
			}
		}
		return result;
	}

	/**
	 * @return time in milliseconds when the filter was built
	 */
	public long getTimeCreated() {
		return timeCreated;
	}
}
