package de.elbevia.picapport;

import de.elbevia.picapport.directoryservices.RelativeFolder;
import de.elbevia.picapport.directoryservices.RootFolder;

import java.io.File;
import java.util.SortedMap;

/**
 * The services that give access to the configured photo root folders and crawl them.
 * 
 */
public interface IPicApportDirectoryServices
	{
	/**
	 * Starts the services with the given configuration.
	 */
	public void start(PicApportProperties props);

	/**
	 * Stops the services.
	 */
	public void stop();

	/**
	 * Starts a crawl of all root folders.
	 * 
	 * @param automaticalCrawl true when started by the timer, false when started by a user or command
	 */
	public void startCrawl(boolean automaticalCrawl);

	/**
	 * Rescans the folder after files in it were changed.
	 */
	public void rescanDirectoryAfterUpdate(File f);

	/**
	 * @return all root folders by name
	 */
	public SortedMap<String, RootFolder> getAllRootFolders();

	/**
	 * @return the folder relativePath below the root rootname
	 */
	public RelativeFolder getFolder(String rootname, String relativePath);

	/**
	 * Adding or removing a root may throw any Exception; callers must handle it.
	 */
	public void addRoot(RootFolder root) throws Exception;

	public void removeRoot(String name) throws Exception;

	/**
	 * Tells whether a crawl started with startCrawl is still running.
	 */
	public boolean isCrawlerRunning();

	public void dumpStatus();
	}
