/*
 * Crawls photo directories breadth-first. Directories go into a blocking queue, and a single
 * background thread empties it. For each directory, the consumer lists its entries and queues the
 * subdirectories. It then updates JPEG files and plugin-format files in the database, holding a
 * per-path lock for each file. Finally it records the directory with its photo count and chosen
 * folder image. When the queue is empty after a directory, the crawl-stopped status is sent, a
 * "dbservice" command is queued and the first scan is marked complete. The crawl-start message is
 * sent only for the first directory of a run, tracked by directorysArePending. start() must run
 * before anything queued is consumed.
 */
package de.elbevia.picapport.directoryservices;

import de.elbevia.picapport.PicApportCmdQueue;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportStatus;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.cache.PicApportFilePhotoCache;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.PicApportDBService;
import de.elbevia.picapport.groovy.GroovyManager;
import de.elbevia.picapport.plugins.PluginManager;
import de.elbevia.picapport.plugins.otherformats.OtherFormatsDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.concurrent.LinkedBlockingQueue;

import net.brarara.util.GenLog;

public class PhotoCrawler {

	/**
	 * Bundle supplying the localized crawler start and stop status texts.
	 */
	private static final transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

	/**
	 * Set when the first directory of a run is consumed and cleared once the queue drains. While
	 * the last directory is being processed the queue is already empty, so isCrawling relies on
	 * this flag.
	 */
	private volatile boolean directorysArePending = false;
	private volatile boolean manuallyStarted = false;
	/**
	 * Cutoff in epoch milliseconds for purging removed-photo files; 0 disables the purge.
	 */
	private volatile long cleanDeletedOlderThen = 0;
	/**
	 * Unbounded FIFO, so put() does not block in practice. Queuing subdirectories at the tail
	 * gives breadth-first order.
	 */
	private LinkedBlockingQueue<File> directoryQueue = new LinkedBlockingQueue<File>();
	private DirectoryConsumer directoryConsumer = new DirectoryConsumer();

	public PhotoCrawler() {

	}

	public void start() {
		if (PicApportProperties.getInstance().getRobotDaysKeepDeletedPhotos() > 0) {
			// The 24L forces long arithmetic for any day count. For 30 days, 30 × 86,400,000 =
			// 2,592,000,000 ms is subtracted. The cutoff is fixed at start() and does not advance
			// while running.
			cleanDeletedOlderThen = System.currentTimeMillis() - (PicApportProperties.getInstance().getRobotDaysKeepDeletedPhotos() * 24L * 60 * 60 * 1000);
		}
		else {
			cleanDeletedOlderThen = 0;
		}
		// Starts the consumer thread only if none exists.
		directoryConsumer.start();
		if (GenLog.isTracelevel(3)) {
			GenLog.dumpInfoMessage("PhotoCrawler.init:");
		}
	}

	public void stop() {
		directoryConsumer.stop();
		if (GenLog.isTracelevel(3)) {
			GenLog.dumpInfoMessage("PhotoCrawler.stopped.");
		}
	}

	public void addCrawlDirectory(File directory) {
		addDirectory(directory);
	}

	public boolean isCrawling() {
		// True while directories wait in the queue or a run has not yet seen the queue drain.
		return !directoryQueue.isEmpty() || directorysArePending;
	}

	/*
	 * add directory to queue
	 */
	private void addDirectory(File directory) {
		try {
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpDebugMessage("PhotoCrawler.addDirectory: " + directory.getAbsolutePath());
			}
			// A rejected directory is not queued, so none of its subtree is crawled.
			if (PicApportUtil.shouldFotoFileRemoved(directory)) { return; }
			directoryQueue.put(directory);
			if (GenLog.isTracelevel(3)) {
				GenLog.dumpInfoMessage("PhotoCrawler.addDirectory.accepted: " + directory.getAbsolutePath());
			}
		}
		catch (InterruptedException e) {
			// On interruption the directory is dropped after logging.
			GenLog.dumpException(e);
		}
	}

	public void setManuallyStarted() {
		// Changes the start and stop log lines and the flag passed to setCrawlerStopped.
		// notifyStopCrawl clears it, so it applies to one run.
		manuallyStarted = true;
	}

	private void notifyStartCrawl() {
		if (GenLog.isTracelevel(3)) {
			GenLog.dumpInfoMessage("PhotoCrawler.notifyStartCrawl:");
		}
		PicApportCmdQueue.crawlerMessage(res.getString("Status.CrawlerStarted"));
		PicApportStatus.getInstance().setCrawlerStarted();
		if (manuallyStarted) {
			GenLog.dumpFormattedMessage("Crawler manually started...");
		}
	}

	private void notifyStopCrawl() {
		if (GenLog.isTracelevel(3)) {
			GenLog.dumpInfoMessage("PhotoCrawler.notifyStopCrawl:");
		}
		PicApportCmdQueue.statusMessage(res.getString("Status.CrawlerStopped"));
		// Passes true when the run was not started manually.
		PicApportStatus.getInstance().setCrawlerStopped(!manuallyStarted);
		if (manuallyStarted) {
			manuallyStarted = false;
			GenLog.dumpFormattedMessage("Crawler terminated...");
		}
	}

	/*
	 * take directories from queue and process them
	 */
	private class DirectoryConsumer implements Runnable {
		/**
		 * Null while no consumer thread is running; start() and stop() use it to decide whether to
		 * act.
		 */
		private volatile Thread thread = null;
		private volatile boolean bMustTerminate = false;
		/**
		 * True when the cache setting equals 2. It is switched off after the first run in which
		 * cache creation actually ran.
		 */
		private volatile boolean updateCache = (PicApportProperties.getInstance().getFotoJpgUseCache() == 2);
		private volatile boolean updateCacheExecuted = false;

		private final boolean mustTerminate() {
			// Checks both the interrupt flag and the explicit stop flag, since either can end the
			// loop.
			return (thread.isInterrupted() || bMustTerminate);
		}

		@Override
		public void run() {
			GenLog.dumpInfoMessage("PhotoCrawler.DirectoryConsumer started.");
			// The outer loop restarts consumption after any non-interrupt Throwable, so one
			// failing directory does not end the thread.
			while (!mustTerminate()) {
				try {
					while (!mustTerminate()) {
						// Blocks while the queue is empty. Interruption here breaks out and ends
						// the thread.
						File consumedDir = directoryQueue.take();
						consume(consumedDir);
					} // endwhile
				}
				catch (java.lang.InterruptedException e) {
					break;
				}
				catch (Throwable t) {
					if (GenLog.isTracelevel(4)) {
						GenLog.dumpException(t);
					}
					else {
						GenLog.dumpExceptionError("PhotoCrawler.DirectoryConsumer.run", t);
					}
				}
			} // end while
			GenLog.dumpInfoMessage("PhotoCrawler.DirectoryConsumer terminated.");
		}

		@SuppressWarnings("null")
		private void consume(File dirFS) throws InterruptedException, IOException {
			final boolean PLUGINSEXISTS = PluginManager.getInstance().hasPlugins();
			int photos = 0;
			boolean report = true;
			// The wrapper is closed after each directory, including on an early return when
			// terminating.
			try (final DbWrapper dbWrapper = PicApportDBService.getInstance().getDbWrapper())
			{ // try ressource
				dbWrapper.setMassiveInserts();
				if (dirFS.isDirectory()) {
					// Only the first directory of a run sends the start notification and reloads
					// path filters.
					if (!directorysArePending) {
						directorysArePending = true;
						notifyStartCrawl();
						if (GroovyManager.getInstance().hasPathFilters()) {
							GroovyManager.getInstance().getPathFilterProcesor().updatePathFilters();
						}
					}
					if (GroovyManager.getInstance().hasPathFilters()) {
						GroovyManager.getInstance().getPathFilterProcesor().beforeDirectoryScan(dirFS);
					}

					photos = 0;
					PhotoInFileSystem needUpdateOfFolderImage = null;
					DirectoryStatistic dirStatistic = new DirectoryStatistic(PicApportUtil.getAbsolutePath(dirFS));
					// listFiles may return null; the loop is then skipped and the directory is
					// still recorded with 0 photos.
					File[] subfilesFS = dirFS.listFiles();
					report = true;

					if (report) {
						if (PicApportStatus.getInstance().isInInitialDbBuild()) {
							PicApportCmdQueue.crawlerMessage(PicApportStatus.getInstance().getInitialBuildMessage());
						}
						else {
							PicApportCmdQueue.crawlerMessage(PicApportUtil.getAbsolutePath(dirFS));
						}
					}

					if (subfilesFS != null) {
						for (File fileFS : subfilesFS) {
							PhotoInFileSystem actualPhoto = null;
							// Returning here skips the directory update and the queue-drained
							// handling.
							if (mustTerminate()) { return; }
							if (fileFS.isDirectory()) {
								// new directory will be processed later
								addDirectory(fileFS);
							}
							else if (!PicApportUtil.shouldFotoFileRemovedByGroovy(fileFS)) {
								if (report) {
									if (PhotoInFileSystem.isValidPhotoFile(fileFS)) {
										// A plugin-made substitute JPEG is kept only while its
										// original exists. An orphaned substitute is deleted and
										// not counted.
										if (PLUGINSEXISTS && PluginManager.isFileSubstituteFile(fileFS)) {
											if (!fileFS.exists()) {
												continue;
											}
											if (PluginManager.getOriginalFileFromSubstitue(fileFS) == null) {
												deleteSubstituteFile(fileFS);
												continue;
											}
										}
										photos++;
										actualPhoto = new PhotoInFileSystem(fileFS);
										try {
											// The lock is keyed by the database path name and
											// released in finally even if the update throws.
											actualPhoto.lockPhotoFile(); // lock photos
											handlePhotoUpdate(dbWrapper, actualPhoto, dirStatistic);
											// Cache images are created only outside the initial
											// database build.
											if (updateCache && (!PicApportStatus.getInstance().isInInitialDbBuild())) {
												updateCacheExecuted = true;
												PicApportFilePhotoCache.getInstance().createCacheIfRequired(actualPhoto);
											}
										}
										finally {
											actualPhoto.unlockPhotoFile(); // unlock photos
										}
										PicApportStatus.getInstance().addPhotosCrawled(1);
									}
									else {
										OtherFormatsDescriptor descriptor = PluginManager.getInstance().getPlugInDescriptor(fileFS);
										// Null unless a format plugin handles this file, which
										// then falls through to the removed-file check.
										File subFS = getSubstituteFile(fileFS, descriptor);
										if (subFS != null) {
											actualPhoto = new PhotoInFileSystem(fileFS, subFS);
											try {
												actualPhoto.lockPhotoFile(); // lock photos
												// The substitute must exist before the database
												// update reads its image.
												createSubstituteIfReqired(actualPhoto, descriptor);
												photos++;
												handlePhotoUpdate(dbWrapper, actualPhoto, dirStatistic);
											}
											finally {
												actualPhoto.unlockPhotoFile(); // unlock photos
											}
											PicApportStatus.getInstance().addPhotosCrawled(1);
										}
										else {
											// handle deleted photos
											if ((cleanDeletedOlderThen > 0) && (fileFS.getAbsolutePath().endsWith("$pa$removed"))) {
												// The "$pa$removed" suffix marks a removed photo,
												// and the file is purged only when its embedded date
												// is older than the cutoff.
												checkToCleanDeletedFile(cleanDeletedOlderThen, fileFS);
											}
										}
									}
								}
							}
							// The first entry's result is taken while nothing is chosen yet, and
							// may be null for a directory. After that, only a "folder.jpg" photo
							// replaces it. For entries [sub/, a.jpg, b.jpg, folder.jpg] the choice
							// goes null, a, a, folder.
							if (null == needUpdateOfFolderImage) {
								needUpdateOfFolderImage = actualPhoto;
							}
							else if ((null != actualPhoto) && actualPhoto.getOriginalFile().getName().toLowerCase().endsWith("folder.jpg")) {
								needUpdateOfFolderImage = actualPhoto;
							}
						} // endfor
					}
					if (report) {
						// The count includes photos whose database update failed, because photos
						// is incremented before handlePhotoUpdate.
						handleDirectoryUpdate(dbWrapper, dirFS, photos, dirStatistic, needUpdateOfFolderImage);
					}

					// Subdirectories of this listing are already queued, so an empty queue means
					// this run has no more work.
					if (directoryQueue.isEmpty()) {
						// no more directories to crawl
						directorysArePending = false;
						if (updateCache && updateCacheExecuted) {
							updateCacheExecuted = false;
							updateCache = false; // don't do it more often
						}
						notifyStopCrawl();
						PicApportCmdQueue.executeCommand("dbservice");
						PicApportDBService.getInstance().setFirstDirScanCompleted();
						// Forced substitute rebuilds apply to one complete run only.
						PluginManager.getInstance().setForceSustituteUpdate(false); // Update completed
					}
				} // endif directories only

			} // END try ressource
		} // end method

		private void checkToCleanDeletedFile(long cleanDeletedOlderThen, File fileFS) {
			try {
				boolean delete = false;
				String dellFile = fileFS.getAbsolutePath();
				// the deletion date (yyyymmtt) directly precedes the $pa$removed suffix
				int datePos = dellFile.length() - "yyyymmtt$pa$removed".length();
				String delDateString = dellFile.substring(datePos, datePos + 8);
				Date deletedDate;
				// Parsing holds the shared format's monitor, serializing it with other code that
				// locks the same instance.
				synchronized (DbWrapper.EXTDATEFORMAT) {
					deletedDate = DbWrapper.EXTDATEFORMAT.parse(delDateString);
				}
				if (deletedDate.getTime() < cleanDeletedOlderThen) {
					delete = true;
				}
				if (GenLog.isTracelevel(4)) {
					GenLog.dumpDebugMessage("PhotoCrawler.DirectoryConsumer.checkToCleanDeletedFile: "
							+ dellFile + " result=" + (delete ? "DELETE":"keep anotherday"));
				}
				if (delete) {
					fileFS.delete();
				}
			}
			catch (Exception ex) {
				// Any failure, such as a name too short for the substring or an unparsable date,
				// keeps the file and is logged only at trace level 4.
				if (GenLog.isTracelevel(4)) {
					GenLog.dumpException(ex);
				}
			}
		}

		private final void deleteSubstituteFile(File fileFS) {
			try {
				fileFS.delete();
			}
			catch (Exception ex) {
				if (GenLog.isTracelevel(4)) {
					GenLog.dumpException(ex);
				}
				else {
					GenLog.dumpExceptionError("PhotoCrawler.DirectoryConsumer.deleteSubstituteFile", ex);
				}
			}
		}

		private final File getSubstituteFile(File fileFS, OtherFormatsDescriptor descriptor) {
			File subFS = null;
			// A missing descriptor, or one that is not a format plugin, yields null.
			if (descriptor != null && descriptor.isOtherFileFormatPlugin()) {
				subFS = descriptor.getSubstituteFile(fileFS);
			}
			return subFS;
		}

		/**
		 * Returns true only when a missing substitute was created. Rebuilding an existing one
		 * returns false.
		 */
		private final boolean createSubstituteIfReqired(PhotoInFileSystem actualPhoto, OtherFormatsDescriptor descriptor) {
			boolean thumbreated = false;
			try {
				if (!actualPhoto.getFileWithJpgImage().exists()) {
					descriptor.createSubstitute(actualPhoto.getFileWithJpgImage(), actualPhoto.getOriginalFile());
					thumbreated = true;
				}
				else {
					boolean rebuild = false;
					// A substitute older than its original is rebuilt, as is any substitute while
					// a forced update is pending.
					if (actualPhoto.getFileWithJpgImage().lastModified() < actualPhoto.getOriginalFile().lastModified()) {
						rebuild = true;
					}
					else if (PluginManager.getInstance().isForceSustituteUpdate()) {
						rebuild = true;
					}

					if (rebuild) {
						descriptor.createSubstitute(actualPhoto.getFileWithJpgImage(), actualPhoto.getOriginalFile());
					}
				}

			}
			catch (Throwable t) {
				// Errors are logged, not thrown, so the caller still runs the database update.
				GenLog.dumpExceptionError("PhotoCrawler.DirectoryConsumer.createSubstituteIfReqired:" + actualPhoto.getPathNameForDB(), t);
				if (GenLog.isTracelevel(4)) {
					GenLog.dumpException(t);
				}
			}
			return thumbreated;
		}

		private void handleDirectoryUpdate(
				final DbWrapper dbWrapper,
				File directory,
				int photos,
				DirectoryStatistic dirStatistic,
				PhotoInFileSystem needUpdateOfFolderImage) {
			try {
				dbWrapper.updateDirectory(directory, photos, dirStatistic, needUpdateOfFolderImage);
			}
			catch (Exception ex) {
				GenLog.dumpExceptionError("PhotoCrawler.DirectoryConsumer.handleDirectoryUpdate:" + directory.getAbsolutePath(), ex);
				if (GenLog.isTracelevel(4)) {
					GenLog.dumpException(ex);
				}
			}
		}

		private void handlePhotoUpdate(final DbWrapper dbWrapper, PhotoInFileSystem actualPhoto, DirectoryStatistic dirStatistic) {
			try {
				// The update runs only when the database reports a change. It passes true for the
				// second argument outside the initial build.
				if (dbWrapper.photoMustBeUpdated(actualPhoto)) {
					dbWrapper.updatePhoto(actualPhoto, !PicApportStatus.getInstance().isInInitialDbBuild(), dirStatistic);
					dbWrapper.testForReopenAfterUpdate();
				}
			}
			catch (Exception ex) {
				GenLog.dumpExceptionError("PhotoCrawler.DirectoryConsumer.handlePhotoUpdate:" + actualPhoto.getPathNameForDB(), ex);
				if (GenLog.isTracelevel(4)) {
					GenLog.dumpException(ex);
				}
			}
		}

		/**
		 * Tests directory for update.
		 *
		 * @param dbWrapper
		 * @param directory
		 * @return true, if it must be updated in the db
		 */
		private boolean testForDirectoryUpdate(final DbWrapper dbWrapper, File directory) {
			try {
				touchDirectory(directory);
				// touchDirectory runs first so the directory's modification time reflects its
				// newest file before the database compares it.
				return dbWrapper.directoryMustBeUpdated(directory);
			}
			catch (Exception e) {
				if (GenLog.isTracelevel(4)) {
					GenLog.dumpException(e);
				}
				else {
					GenLog.dumpExceptionError("PhotoCrawler.DirectoryConsumer.testForDirectoryUpdate", e);
				}

			}
			// Any failure counts as needing an update.
			return true;
		}

		/**
		 * touchDirectory
		 * 
		 * walk through all directory files and save the recent lastModified date in this dir.
		 * 
		 * @param directory
		 */
		private void touchDirectory(File directory) {
			if (directory.isDirectory()) {
				// Long.MIN_VALUE ensures no change when the directory has no visible regular
				// files.
				long newlastModified = Long.MIN_VALUE;
				File[] subfiles = directory.listFiles();
				if (subfiles != null) {
					for (File subfile : subfiles) {
						if (!subfile.isDirectory()) {
							if (!subfile.isHidden()) {
								if (subfile.lastModified() > newlastModified) {
									newlastModified = subfile.lastModified();
								}
							}
						}
					}
				}
				// The time only moves forward: files at 100 and 250 with the directory at 200 set
				// the directory to 250.
				if (newlastModified > directory.lastModified()) {
					directory.setLastModified(newlastModified);
					if (GenLog.isTracelevel(3)) {
						GenLog.dumpInfoMessage("PhotoCrawler.DirectoryConsumer.touchDirectory: Updated files found in: " + directory.getAbsolutePath());
					}
				}
			}
		}

		public void start() {
			// Repeated calls are ignored while a thread exists.
			if (thread == null) {
				bMustTerminate = false;
				thread = new Thread(this, "PhotoCrawler.DirectoryConsumer");
				thread.start();
			}
		}

		public void stop() {
			try {
				if (thread != null) {
					bMustTerminate = true;
					thread.interrupt();
					// Waits at most 30 seconds; the thread field is cleared in finally even if the
					// join times out.
					thread.join(30000);
				}
			}
			catch (Exception e) {
				if (GenLog.isTracelevel(4)) {
					GenLog.dumpException(e);
				}
				else {
					GenLog.dumpExceptionError("PhotoCrawler.DirectoryConsumer.stop", e);
				}
			}
			finally {
				thread = null;
			}
		}

		@Override
		protected void finalize() throws Throwable {
			stop();
			super.finalize();
		}
	} // end innerclass DirectoryConsumer

} // end class PhotoCrawler
