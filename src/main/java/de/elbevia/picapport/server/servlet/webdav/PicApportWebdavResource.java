/*
 * Wraps one java.io.File together with its path below the web application as a WebResource. Every
 * query reads the file system at call time, so nothing is cached between calls. Missing files give
 * false, zero or an empty listing rather than exceptions.
 */
package de.elbevia.picapport.server.servlet.webdav;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;

import net.brarara.util.GenLog;

/**
 * WebResource over a file of the file system.
 */
public class PicApportWebdavResource implements WebResource {

	/**
	 * Shared empty array handed out instead of null, so callers can sort and loop over a listing
	 * without a null check.
	 */
	private static final String[] NO_ENTRIES = new String[0];

	private final File file;
	private final String webappPath;

	public PicApportWebdavResource(File file, String webappPath) {
		this.file = file;
		this.webappPath = webappPath;
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public String getWebappPath() {
		return webappPath;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public boolean exists() {
		return file.exists();
	}

	@Override
	public boolean isDirectory() {
		return file.isDirectory();
	}

	@Override
	public boolean isFile() {
		return file.isFile();
	}

	@Override
	public String[] list() {
		// File.list() gives null both for a non-directory and on an I/O error, and both cases
		// become the empty array.
		String[] entries = file.isDirectory() ? file.list() : null;
		return entries != null ? entries : NO_ENTRIES;
	}

	@Override
	public long getContentLength() {
		// Folders and missing files report 0, whatever the platform would give for them.
		return file.isFile() ? file.length() : 0L;
	}

	@Override
	public long getLastModified() {
		return file.lastModified();
	}

	@Override
	public long getCreation() {
		// When the attributes cannot be read, the result falls back to the modification time,
		// which is 0 for a missing file.
		try {
			return Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis();
		} catch (IOException e) {
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(e);
			}
			return file.lastModified();
		}
	}

	@Override
	public String getETag() {
		// Weak tag built from length and modification time, e.g. a 1024-byte file changed at 5000
		// ms gives W/"1024-5000".
		return "W/\"" + getContentLength() + "-" + getLastModified() + "\"";
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}

	@Override
	public boolean delete() {
		return file.delete();
	}

	@Override
	public String toString() {
		return webappPath + " -> " + file.getAbsolutePath();
	}
}
