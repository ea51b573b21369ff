package net.brarara.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * File helpers.
 */
public final class FileUtil {

	private FileUtil() {
	}

	/** Deletes a folder with all its contents. true when it is gone afterwards. */
	public static boolean deleteDir(File dir) {
		try {
			// An absent folder returns silently and so also gives true. An argument that is not a
			// folder ends in the catch and gives false.
			FileUtils.deleteDirectory(dir);
			return true;
		} catch (IOException | IllegalArgumentException e) {
			GenLog.dumpExceptionError("FileUtil.deleteDir " + dir, e);
			return false;
		}
	}

	/** Deletes a file (or an empty folder). true when it is gone afterwards. */
	public static boolean deleteFile(File file) {
		// null or a missing file counts as already deleted.
		if (file == null || !file.exists()) {
			return true;
		}
		if (!file.delete()) {
			GenLog.dumpErrorMessage("FileUtil.deleteFile: cannot delete " + file);
			return false;
		}
		return true;
	}

	/** Writes the bytes to the file, replacing its contents. */
	public static void writeBytesToFile(byte[] data, File file) throws IOException {
		// commons-io creates missing parent folders.
		FileUtils.writeByteArrayToFile(file, data);
	}

	/** The contents behind the URL (e.g. a class-path resource). */
	public static byte[] loadBytesFromUrl(URL url) throws IOException {
		if (url == null) {
			// A class-path lookup yields null for a missing resource; this turns that case into an
			// IOException.
			throw new FileNotFoundException("FileUtil.loadBytesFromUrl: no url (resource not found)");
		}
		return IOUtils.toByteArray(url);
	}

	/** Reads one serialized object from the file. */
	public static Object readObjectFromFile(File file) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			return in.readObject();
		}
	}

	/**
	 * Serializes the object into a temporary file beside the target and then moves it over the
	 * target, so the target never holds a half-written object.
	 */
	public static void writeObjectToFileSecured(File file, Serializable obj) throws IOException {
		File abs = file.getAbsoluteFile();
		File dir = abs.getParentFile();
		if (dir != null) {
			// The result of mkdirs is ignored. A folder that still does not exist shows up as the
			// exception from opening the temporary file.
			dir.mkdirs();
		}
		// The temporary file sits in the same folder, so the move stays on one file system; e.g.
		// "users.dat" is written first as "users.dat.tmp".
		File tmp = new File(dir, abs.getName() + ".tmp");
		// If serialization fails, the exception leaves the target untouched.
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
			out.writeObject(obj);
		}
		try {
			Files.move(tmp.toPath(), abs.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException e) {
			// Fallback for file systems that cannot move atomically; here the replacement is not
			// atomic.
			Files.move(tmp.toPath(), abs.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * The files in <code>dir</code> accepted by the filter; with recursive also those of all
	 * sub-folders. An absent folder gives an empty list.
	 */
	public static ArrayList<File> getFileList2(File dir, FileFilter filter, boolean recursive) throws IOException {
		ArrayList<File> result = new ArrayList<File>();
		addFiles(dir, filter, recursive, result);
		return result;
	}

	private static void addFiles(File dir, FileFilter filter, boolean recursive, ArrayList<File> result) {
		// listFiles gives null for a missing folder, for a plain file and on an I/O error; each of
		// these adds nothing.
		File[] entries = dir == null ? null : dir.listFiles();
		if (entries == null) {
			return;
		}
		for (File f : entries) {
			// Folders are never added to the result and never passed to the filter.
			if (f.isDirectory()) {
				if (recursive) {
					addFiles(f, filter, true, result);
				}
			} else if (filter == null || filter.accept(f)) {
				result.add(f);
			}
		}
	}
}
