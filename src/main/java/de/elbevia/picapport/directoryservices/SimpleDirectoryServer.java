/*
 * Implements the directory services on top of the root folders kept in the properties passed to
 * start, feeding directories to a background PhotoCrawler. start must run first: it stores props
 * and creates the crawler, and startCrawl, addRoot, isCrawlerRunning and dumpStatus use that
 * crawler without a null check. stop drops the crawler, after which rescanDirectoryAfterUpdate
 * ignores requests.
 */
package de.elbevia.picapport.directoryservices;

import de.elbevia.picapport.IPicApportDirectoryServices;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportStatus;

import java.io.File;
import java.util.SortedMap;

import net.brarara.util.GenLog;

/**
 * The default simple directory server, that will crawl the configured root
 * directories in a background thread
 * 
 */
public class SimpleDirectoryServer implements IPicApportDirectoryServices {

	private PicApportProperties props;
	private PhotoCrawler crawler;

	@SuppressWarnings("unused")
	private Object lastUpdateSem = new Object();

	/**
	 * Constructor
	 */
	public SimpleDirectoryServer() {

	}

	/**
	 * @see IPicApportDirectoryServices#start(PicApportProperties)
	 */
	public void start(PicApportProperties props) {
		PicApportStatus.getInstance().updateRootDirs();
		this.props = props;

		crawler = new PhotoCrawler();
		crawler.start();
	}

	/**
	 * @see IPicApportDirectoryServices#stop()
	 */
	public void stop() {
		if (crawler != null) {
			crawler.stop();
			// Clearing the reference lets rescanDirectoryAfterUpdate skip work after stop, and a
			// later start builds a fresh crawler.
			crawler = null;
		}
	}

	/**
	 * @see IPicApportDirectoryServices#startCrawl(boolean)
	 */
	public void startCrawl(boolean automaticalCrawl) {
		// Only non-automatic crawls are marked as manually started.
		if (!automaticalCrawl) {
			crawler.setManuallyStarted();
		}
		// Every configured root is queued, without checking its isValid flag here.
		for ( RootFolder rootFolder : getAllRootFolders().values()) {
			crawler.addCrawlDirectory(rootFolder.getFolder());
		}

	}

	/**
	 * @see IPicApportDirectoryServices#rescanDirectoryAfterUpdate(java.io.File)
	 */
	public void rescanDirectoryAfterUpdate(File f) {
		// Plain files and calls after stop are ignored.
		if (f.isDirectory() && null != crawler) {
			crawler.addCrawlDirectory(f);
		}
	}

	/**
	 * @see IPicApportDirectoryServices#getAllRootFolders()
	 */
	public SortedMap<String, RootFolder> getAllRootFolders() {
		return props.getRootMap();
	}

	/**
	 * @see IPicApportDirectoryServices#getFolder(String, String)
	 */
	public RelativeFolder getFolder(String rootname, String relativePath) {

		// Yields null for a null or unknown root name. The null filter makes RelativeFolder list
		// all subfolders and count photos itself via isValidPhoto.
		RelativeFolder ret = null;
		RootFolder root = null;
		if (rootname != null) {
			root = props.getRootMap().get(rootname);
		}
		if (root != null) {
			ret = new RelativeFolder(root, relativePath, null);
		}
		return ret;

	}

	/**
	 * @see IPicApportDirectoryServices#addRoot(RootFolder)
	 */
	public void addRoot(RootFolder root) throws Exception {
		// If props.addRoot throws, the status refresh and crawl queueing are skipped.
		props.addRoot(root);
		PicApportStatus.getInstance().updateRootDirs();
		crawler.addCrawlDirectory(root.getFolder());
	}

	/**
	 * @see IPicApportDirectoryServices#removeRoot(String)
	 */
	public void removeRoot(String name) throws Exception {
		// Only properties and status change; the crawler is not told about the removal.
		props.removeRoot(name);
		PicApportStatus.getInstance().updateRootDirs();
	}

	/**
	 * @see IPicApportDirectoryServices#isCrawlerRunning()
	 */
	public boolean isCrawlerRunning() {
		return crawler.isCrawling();
	}

	/**
	 * @see IPicApportDirectoryServices#dumpStatus()
	 */
	public void dumpStatus() {
		GenLog.dumpFormattedMessage("Directory crawler is "
				+ (isCrawlerRunning() ? "" : "not") + " running.");
	}

}
