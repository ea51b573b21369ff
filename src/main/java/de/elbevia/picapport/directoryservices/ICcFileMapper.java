package de.elbevia.picapport.directoryservices;

import java.io.File;
import java.io.IOException;

/**
 * Maps a file to a file in a shadow folder.
 * 
 */
public interface ICcFileMapper
	{
	/**
	 * @param targetPath the folder the mapped files are placed in
	 */
	public void init(File targetPath) throws IOException;

	/**
	 * @return the file in the target folder that belongs to f
	 */
	public File mapFile(File f) throws IOException;

	/**
	 * Removes the mapping of f.
	 */
	public String remove(File f);
	}
