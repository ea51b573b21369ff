package net.brarara.util;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

/**
 * Starts file logging of {@link GenLog} in the folder named by the system property
 * <code>ccLogDirectory</code> (default: the current folder).
 * Each start writes a new file <code>&lt;prefix&gt;_yyyy-MM-dd_HH-mm-ss.log</code>; of the older files
 * with this prefix only the newest <code>keepFiles</code> are kept.
 */
public final class GenLogFileManager {

	public static final String LOG_DIRECTORY_PROPERTY = "ccLogDirectory";

	private static final DateTimeFormatter FILE_STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

	private GenLogFileManager() {
	}

	public static synchronized void init(String filePrefix, int keepFiles) {
		File dir = new File(System.getProperty(LOG_DIRECTORY_PROPERTY, "."));
		dir.mkdirs();
		final String namePrefix = filePrefix + "_";
		File newFile = new File(dir, namePrefix + LocalDateTime.now().format(FILE_STAMP) + ".log");

		// Excluding the new name keeps a file from the same second out of the old ones, so it is
		// never deleted here.
		File[] old = dir.listFiles(f -> f.isFile() && f.getName().startsWith(namePrefix) && f.getName().endsWith(".log")
				&& !f.getName().equals(newFile.getName()));
		// listFiles gives null when the folder cannot be read; then nothing is deleted.
		if (old != null && old.length > keepFiles) {
			// the time stamp in the name sorts oldest first
			Arrays.sort(old, (a, b) -> a.getName().compareTo(b.getName()));
			// A negative keepFiles counts as 0, so every old file goes. Example: 5 old files and
			// keepFiles 2 delete indices 0 to 2, and the two newest stay.
			for (int i = 0; i < old.length - Math.max(0, keepFiles); i++) {
				if (!old[i].delete()) {
					GenLog.dumpWarningMessage("GenLogFileManager.init: cannot delete old log file " + old[i]);
				}
			}
		}
		GenLog.setLogFile(newFile.getPath());
	}
}
