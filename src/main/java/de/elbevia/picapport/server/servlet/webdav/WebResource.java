package de.elbevia.picapport.server.servlet.webdav;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file or folder below a WebDAV mount point, addressed by its normalised path relative to the
 * mount point (starting with "/").
 */
public interface WebResource {

	/**
	 * The file system location of the resource named by getWebappPath().
	 */
	File getFile();

	/** Normalised path below the mount point, e.g. "/2024/a.jpg"; the mount root is "/". */
	String getWebappPath();

	String getName();

	boolean exists();

	boolean isDirectory();

	boolean isFile();

	/** Names of the entries of a folder; an empty array for a file or a missing folder. */
	String[] list();

	long getContentLength();

	long getLastModified();

	/** Creation time in milliseconds; the last modification time where the file system has none. */
	long getCreation();

	String getETag();

	InputStream getInputStream() throws IOException;

	boolean delete();
}
