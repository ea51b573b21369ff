package de.elbevia.picapport.mail;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * File helpers of the mail module.
 */
public final class MailUtils {

	private MailUtils() {
	}

	/**
	 * Copies the file into the directory, which is created when missing. When the name is taken,
	 * "name(n).ext" with the first free n is used.
	 *
	 * @return the new file
	 */
	public static File copyFileToDirectoryUnique(File srcFile, File dir) throws Exception {
		FileUtils.forceMkdir(dir);
		File target = getUniqueFile(dir, srcFile.getName());
		FileUtils.copyFile(srcFile, target);
		return target;
	}

	/**
	 * A file in dir named name, or "name(n).ext" with the first n that does not exist.
	 */
	static File getUniqueFile(File dir, String name) {
		File f = new File(dir, name);
		if (f.exists()) {
			// dotpos > 0 means a name with only a leading dot has no extension, so ".profile"
			// becomes ".profile(1)".
			int dotpos = name.lastIndexOf('.');
			String ext = dotpos > 0 ? name.substring(dotpos) : "";
			String baseName = ext.length() == 0 ? name : name.substring(0, dotpos);
			// The loop counts up until a name is free. If "a.jpg" and "a(1).jpg" exist, "a(2).jpg"
			// is returned.
			for (int i = 1; (f = new File(dir, baseName + "(" + i + ")" + ext)).exists(); i++) {
			}
		}
		return f;
	}
}
