package de.elbevia.picapport.fuzzysearch;

import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.brarara.util.GenLog;

/**
 * <h1>FuzzySearchManager</h1>
 * 
 * The FuzzySearchManager provides fuzzy search capabilities via a thesaurus map
 * or phonetic encoded search terms. It reads all files with suffix ".pathes"
 * from the thesaurus directory as one huge map.
 * 
 */
public final class FuzzySearchManager {

	/**
	 * mode for search via thesaurus only
	 */
	public final static int MODE_THESAURUS_ONLY = 0;

	/**
	 * mode for not fuzzy search
	 */
	public final static int MODE_NOT_FUZZY = 1;

	/**
	 * mode for fuzzy search
	 */
	public final static int MODE_FUZZY = 2;

	/**
	 * Prefix for special thesaurus terms.
	 */
	private final static String THESAURUS_PREFIX = "T$";

	/**
	 * Name of the directory for thesaurus files.
	 */
	public static String DIRECTORY_THESAURUS = "thesaurus";

	/**
	 * global singleton instance
	 */
	private static FuzzySearchManager instance = null;

	/**
	 * synchronization object for thesaurusMap
	 */
	private final Object THESAURUSMAP_SEM = new Object();

	/**
	 * Map containing all thesaurus files
	 */
	private volatile Map<String, String> thesaurusMap = null;

	/**
	 * The directory to load the thesaurus files from
	 */
	private File thesaurusDirectory;

	/**
	 * The object, that performs the phonetic encoding. Valid instance, or null,
	 * if not activated by configuration.
	 */
	private PicApportPhoneticEncoder phoneticEncoder;

	/**
	 * @return the global FuzzySearchManager
	 */
	public static FuzzySearchManager getInstance() {
		return instance;
	}

	/**
	 * Sets the global FuzzySearchManager instance
	 * 
	 * @param manager
	 *            The FuzzySearchManager instance to set
	 */
	public static void setGlobalInstance(FuzzySearchManager manager) {
		instance = manager;
	}

	/**
	 * Call to initialize FuzzySearchManager
	 * 
	 * @param thesaurusFile
	 *            Directory to read thesaurus data from.
	 */
	public void init(File thesaurusFile) {
		thesaurusDirectory = thesaurusFile;

		String phoneticEncodeClazz = PicApportProperties.getInstance()
				.getPhoneticEncoderClassname();
		if (null != phoneticEncodeClazz) {
			this.phoneticEncoder = PicApportPhoneticEncoder
					.createPhoneticEncoder(phoneticEncodeClazz);
		}
		GenLog.dumpFormattedMessage("FuzzySearchManager.init.phoneticEncoder: "
				+ (null == this.phoneticEncoder ? "not activated"
						: this.phoneticEncoder.getVersionString()));

		loadThesaurusFiles();
	}

	/**
	 * 
	 * @return the string representation of the fuzzy version
	 */
	public final String calculateFuzzyVersionString() {
		// The stamp combines the encoder version with name and modification time of every
		// ".pathes" file, so any change forces a reload.
		String ret = null == phoneticEncoder ? "noPhonetic" : phoneticEncoder
				.getVersionString();
		try {
			boolean valid = false;
			DirectoryStream<Path> ds = Files.newDirectoryStream(Paths
					.get(thesaurusDirectory.getAbsolutePath()), "*.{pathes}");

			try {
				for (Path f : ds) {
					ret += ";" + f.getFileName() + ";"
							+ f.toFile().lastModified();
					valid = true;
				}
				if (!valid) {
					// Marks an empty directory so it differs from an error stamp.
					ret += ";noThesaurus";
				}

			} finally {
				if (ds != null)
					ds.close();
			}

		} catch (Exception e) {
			ret += ";ErrorCalulateFuzzyVersionThesaurus";
			if (GenLog.isTracelevel(4)) {
				GenLog
						.dumpDebugMessage("FuzzySearchManager.calulateFuzzyVersion:");
			}
		}

		if (GenLog.isTracelevel(4)) {
			GenLog.dumpDebugMessage("FuzzySearchManager FuzzyVersion:" + ret);
		}
		return ret;
	}

	/**
	 * Perform an efficient check to know if the application is running in fuzzy
	 * mode. This means, a thesaurus has been loaded and/or phonetic encoding
	 * has been activated.
	 * 
	 * @return status, if fuzzy search is activated.
	 */
	final public boolean isActive() {
		return hasThesaurus() || hasPhoneticSearch();
	}

	/**
	 * @return Returns the thesaurusDirectory.
	 */
	private File getThesaurusDirectory() {
		return thesaurusDirectory;
	}

	/**
	 * Gets a file in the thesaurus directory.
	 * 
	 * @param thesaurusFileName
	 *            the file name without path
	 * @return the thesaurusFile
	 * 
	 */
	public File getThesaurusFile(String thesaurusFileName) {
		return new File(getThesaurusDirectory().getAbsolutePath()
				+ File.separatorChar + thesaurusFileName);
	}

	/**
	 * Scan for thesaurus files in the thesaurus directory.
	 * 
	 * @param selectedOnly
	 *            not evaluated
	 * @return List of thesaurus file names (without path), preferably for GUI usage
	 */
	public List<String> getThesaurusFiles(boolean selectedOnly) {

		ArrayList<String> names = new ArrayList<String>();

		try {
			DirectoryStream<Path> ds = Files.newDirectoryStream(Paths
					.get(getThesaurusDirectory().getAbsolutePath()), "*.{pathes}");
			try {
				for (Path f : ds) {
					names.add(f.toFile().getName());
				}
			} finally {
				if (ds != null)
					ds.close();
			}

		} catch (Exception e) {
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(e);
			} else {
				GenLog.dumpExceptionError(
						"FuzzySearchManager.getThesaurusFiles", e);
			}
		}
		
		// An empty result still offers one default name for selection.
		if (names.isEmpty()) {
			names.add("default" + ".pathes");
		}
		return names;
	}

	/**
	 * Scan for thesaurus files in the thesaurus directory and load them.
	 * 
	 */
	private void loadThesaurusFiles() {
		// The whole reload happens under the lock, so lookups block until it is finished.
		synchronized (THESAURUSMAP_SEM) {

			Runtime runtime = Runtime.getRuntime();
			// A gc before and after gives a rough figure for memory used by the map.
			runtime.gc();
			long freeBeforeLoadThesaurus = runtime.freeMemory();

			if (thesaurusMap != null) {
				thesaurusMap.clear();
				thesaurusMap = null;
			}

			try {
				DirectoryStream<Path> ds = Files.newDirectoryStream(Paths
						.get(getThesaurusDirectory().getAbsolutePath()), "*.{pathes}");

				try {
					for (Path f : ds) {
						// The map is only created when at least one file exists, so hasThesaurus
						// stays false with none.
						if (null == thesaurusMap) {
							thesaurusMap = new HashMap<String, String>(1000);
						}
						GenLog.dumpInfoMessage("FuzzySearchManager loading Thesaurus "
										+ f);
						loadThesaurus(f.toFile());
					}
				} finally {
					if (ds != null)
						ds.close();
				}

			} catch (Exception e) {
				// Any failure while reading drops all thesauri, including files already loaded.
				thesaurusMap = null;

				if (GenLog.isTracelevel(4)) {
					GenLog
							.dumpDebugMessage(
									"FuzzySearchManager.scanForThesaurusFiles:");
				}
			}

			/**
			 * Finished, so check results (can be empty)
			 */

			if (hasThesaurus()) {
				runtime.gc();
				long usedMemoryAfterGc = freeBeforeLoadThesaurus - runtime.freeMemory();
				// Values up to 10000 bytes are reported as "less than 10000", as measurement is
				// coarse.
				String mem = (usedMemoryAfterGc > 10000) ? "~"
						+ usedMemoryAfterGc : "less than " + 10000;

				GenLog.dumpFormattedMessage("FuzzySearchManager Thesaurus with "
						+ thesaurusMap.size() + " map-entries loaded. Memory used: " + mem + " bytes.");
			} else {

				GenLog
						.dumpFormattedMessage("FuzzySearchManager No Thesaurus-Files (*.pathes) found in "
								+ thesaurusDirectory.getAbsolutePath());
			}
		}
	}

	/**
	 * Reads one thesaurus file into the thesaurus map.
	 * 
	 * @param thesaurusFile
	 *            the file to read
	 * @throws UnsupportedEncodingException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private void loadThesaurus(File thesaurusFile)
			throws UnsupportedEncodingException, FileNotFoundException,
			IOException {

		long start = System.currentTimeMillis();
		int lines = 0;
		try (BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(thesaurusFile), "UTF-8"))) {
			String line;
			while ((line = br.readLine()) != null) {
				lines++;
				parseThesaurusLine(line.trim());
			}
		}
		GenLog.dumpFormattedMessage("FuzzySearchManager Thesaurus " + thesaurusFile.getAbsolutePath()
						+ " loaded with " + lines + " lines in "
						+ (System.currentTimeMillis() - start) + " millis.");
	}

	/**
	 * Maps every term of a line to the thesaurus value of its first term.
	 * Lines starting with '#' are ignored.
	 * 
	 * @param line
	 *            the trimmed line
	 */
	private void parseThesaurusLine(String line) {
		String main = null;
		if (!line.startsWith("#")) {
			String[] tok = line.split("\\s+");
			// Single-term lines are ignored; every term, including the first, maps to the first
			// term's value.
			if (tok.length > 1) {
				main = getThesaurusValue(tok[0]);
				for (String s : tok) {
					thesaurusMap.put(PicApportUtil.translateKeyForNls(s, true),
							main);
				}
			}
		}
	}

	/**
	 * 
	 * @param thes
	 *            the main term
	 * @return the special thesaurus term for the main term
	 */
	final private String getThesaurusValue(String thes) {
		// Example: "Haus" becomes "T$haus$".
		return THESAURUS_PREFIX + thes.toLowerCase() + "$";
	}

	/**
	 * @return status, if at least one thesaurus file has been loaded.
	 */
	final public boolean hasThesaurus() {
		return null != thesaurusMap;
	}

	/**
	 * @return a value indication if phonetic search is activated.
	 */
	final public boolean hasPhoneticSearch() {
		return null != phoneticEncoder;
	}

	/**
	 * Extends the searchString by an existing thesaurus value found in the map
	 * for a given key.
	 * 
	 * @param search
	 *            the target search instance
	 * @param keyDir
	 *            the key to look up
	 * @param alreadySearched
	 *            the entries already appended
	 */
	final public void checkForThesaurusEntry(StringBuilder search,
			String keyDir, Set<String> alreadySearched) {
		String entry = null;
		synchronized (THESAURUSMAP_SEM) {
			if (hasThesaurus()) {
				entry = thesaurusMap.get(keyDir);
				// The raw key is tried first, then its NLS-translated form as used when loading.
				if (null == entry) {
					entry = thesaurusMap.get(PicApportUtil
							.translateKeyForNls(keyDir, true));
				}
			}
		}
		// alreadySearched prevents the same entry from being appended twice.
		if (null != entry && !alreadySearched.contains(entry)) {
			search.append(" ").append(entry);
			alreadySearched.add(entry);
		}
	}


	/**
	 * Extends the searchString by phonetic encoded term (if not null)
	 * 
	 * @param search
	 *            the target search instance
	 * @param term
	 *            the term to build phonetic encoding
	 */
	final public void createPhoneticEntry(StringBuilder search, String term) {
		// Throws when phonetic search is not active; callers must check hasPhoneticSearch.
		String phonetic = phoneticEncoder.encode(term);
		if (null != phonetic) {
			search.append(" ").append(phonetic);
		}
	}
	
	/**
	 * Extends the searchString by phonetic encoded term (if not null)
	 * 
	 * @param search
	 *            the target search instance
	 * @param term
	 *            the term to build phonetic encoding
	 * @param alreadySearched
	 *            the entries already appended
	 */
	final public void createPhoneticEntry(StringBuilder search, String term,
			Set<String> alreadySearched) {
		String phonetic = phoneticEncoder.encode(term);

		if (null != phonetic && !alreadySearched.contains(phonetic)) {
			search.append(" ").append(phonetic);
			alreadySearched.add(phonetic);
		}
	}

	/**
	 * Looks for the term in thesaurusMap, or calculates phoneticEncoding for the
	 * term.
	 * 
	 * @param term
	 *            the term to look up
	 * @param wildCardSetting
	 *            the wildcard setting of the search
	 * @param fuzzySettintgs
	 *            the fuzzy mode
	 * @return the thesaurus value, the phonetic encoding or null
	 */
	final public String lookupForFuzzySearch(String term, int wildCardSetting,
			int fuzzySettintgs) {

		String result = null;

		if (isActive()) {

			boolean maySearch = (fuzzySettintgs != MODE_NOT_FUZZY);

			switch (wildCardSetting) {
			case 1:
				// Wildcard setting 1 inverts the fuzzy decision, 2 disables thesaurus lookup, 3
				// forces it.
				maySearch = !maySearch;
				break;
			case 2:
				maySearch = false;
				break;
			case 3:
				maySearch = true;
				break;
			}

			synchronized (THESAURUSMAP_SEM) {
				if (maySearch && hasThesaurus()) {
					result = thesaurusMap.get(term);
				}
			}

			if (null == result) {
				// Setting 2 always falls back to phonetic encoding; setting 3 never does.
				if ((maySearch && fuzzySettintgs == MODE_FUZZY && wildCardSetting != 3) ||
					(maySearch && fuzzySettintgs == MODE_NOT_FUZZY && wildCardSetting == 1) || 
					(wildCardSetting == 2)) {
					result = getPhoneticString(term);
				}
			}
		}

		return result;
	}

	/**
	 * 
	 * @param term
	 *            the term to encode
	 * @return the phonetic encoding, or null if phonetic search is not active
	 */
	private String getPhoneticString(String term) {
		String result = null;
		if (hasPhoneticSearch()) {
			result = phoneticEncoder.encode(term);
		}
		return result;

	}

	/**
	 * Checks, if our thesaurus-map has to be reloaded
	 * 
	 * @param oldStamp
	 *            a String with the last fuzzyVersionStamp
	 * @return a new String for this fuzzyVersionStamp
	 */
	public String checkForFuzzyUpdate(String oldStamp) {
		String newStamp = calculateFuzzyVersionString();

		// A changed stamp reloads the thesauri; the caller must keep the returned stamp for the
		// next check.
		if (!newStamp.equals(oldStamp)) {
			GenLog
					.dumpFormattedMessage("FuzzySearchManager.checkForFuzzyUpdate: Update detected.");
			loadThesaurusFiles();
		} else if (GenLog.isTracelevel(4)) {
			GenLog
					.dumpDebugMessage("FuzzySearchManager.checkForFuzzyUpdate: Nothing to do.");
		}

		return newStamp;
	}
}
