/*
 * Watches the configured root folders and their subfolders with a java.nio WatchService and turns
 * file creates, changes and deletes into folder rescans through
 * directoryServices.rescanDirectoryAfterUpdate. Two background threads work together:
 * WatchServiceEventProcessor takes keys from the watch service, finds each key's folder in
 * keyPathMap, drops temporary and temporarily ignored files, and passes the affected folder to
 * DirectoryEventDispatcher.addDir. The dispatcher collects canonical folder paths in a sorted set,
 * waits until five seconds pass with no new folder, then rescans the queued folders and skips
 * those inside a folder it already rescanned. The constructor builds the watch service when the
 * monitor is enabled, start() launches both threads, and stop() ends them and closes the service.
 */
package de.elbevia.picapport.directoryservices;

import de.elbevia.picapport.IPicApportDirectoryServices;
import de.elbevia.picapport.PicApportProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import net.brarara.util.GenLog;

public final class FileSystemMonitor {

    private final static boolean DEBUG_DETAILS = false;
    /**
     * How long a file passed to temporaryIgnoreFile stays ignored; the dispatcher also uses it as
     * its wake interval while ignore entries remain.
     */
    private final static long TIME_TO_IGNORE_IN_MILLIS = 10000L;

    /**
     * Maps a file to the absolute time in millis when its ignore entry expires.
     * shouldFileBeIgnored reads it without a lock; writes and the expiry scan hold its monitor.
     */
    private final Map<File, Long>  filesToIgnore = new ConcurrentHashMap();
    /**
     * Maps each watch key to the folder it was registered for, so an event's relative name can be
     * resolved to a full path.
     */
    private final Map<WatchKey, Path> keyPathMap = new HashMap();

    private final IPicApportDirectoryServices directoryServices;
    private WatchService watchService = null;
    private DirectoryEventDispatcher directoryEventDispatcher = null;
    private WatchServiceEventProcessor watchServiceEventProcessor = null;

    /**
     * Counts root folders whose registration threw an IOException; only dumpStatus reports it.
     */
    private int numErrorsDuringRegister = 0;

    /**
     * Set from outside through setGlobalInstance; getInstance returns null until that happens.
     */
    private static FileSystemMonitor instance = null;

    public static FileSystemMonitor getInstance() {
	return instance;
    }

    public static void setGlobalInstance(FileSystemMonitor instance) {
	FileSystemMonitor.instance = instance;
    }

    /**
     * Builds the watch service only when the properties enable the monitor. A failure is logged
     * and leaves watchService null, so isActive is false and start() tries again. No thread is
     * started here.
     */
    public FileSystemMonitor(IPicApportDirectoryServices directoryServices) {
	super();

	this.directoryServices = directoryServices;

	//----Filesystemmonitor einschalten -----------------------------------------

	if (PicApportProperties.getInstance().hasFilesystemMonitor()) {
	    try {
                createMonitor();

		GenLog.dumpFormattedMessage(getClass().getSimpleName()
			+ " is active.");
	    } catch (Exception ex) {
		if (GenLog.isTracelevel(4)) {
		    GenLog.dumpException(ex);
		} else {
		    GenLog.dumpExceptionError(getClass().getSimpleName(), ex);
		}
	    }
	} else {
	    GenLog.dumpFormattedMessage(getClass().getSimpleName()
		    + " not active.");
	}
    }

    public boolean isActive() {
	return (null != watchService);
    }

    //------- Ordnerüberwachung starten-------------------------------------------------
    private final void createMonitor() throws IOException {
	// Each root is registered in its own try block, so one root that fails is counted and logged
	// while the remaining roots are still watched.
	watchService = FileSystems.getDefault().newWatchService();

	final RootFolder[] roots = PicApportProperties.getInstance().getRoots();
	for (RootFolder folder : roots) {
	    Path path = folder.getFolder().toPath();

	    try {
		this.registerDir(path, this.watchService);
	    } catch (IOException ex) {
		++this.numErrorsDuringRegister;
		if (GenLog.isTracelevel(4)) {
		    GenLog.dumpException(ex);
		} else {
		    GenLog.dumpExceptionError(
			    "FileSystemMonitor.createMonitor", ex);
		}
	    }
	}
    }

    /**
     * Registers a folder, then walks depth first into every entry of it. NOFOLLOW_LINKS means a
     * symbolic link to a folder is neither registered nor entered. Plain files return at once, so
     * every listFiles entry can be passed in. An IOException from any register call leaves this
     * method and ends the walk for the remaining siblings.
     */
    private final void registerDir(Path path, WatchService watchService) throws
	    IOException {

	// register given folder to watchService
	// also register all subfolders

	if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
	    return;
	}

	WatchKey key = path.register(
		watchService,
		StandardWatchEventKinds.ENTRY_CREATE,
		StandardWatchEventKinds.ENTRY_MODIFY,
		StandardWatchEventKinds.ENTRY_DELETE);

	// Registering a folder that is already registered yields the same key again, so this put only
	// overwrites the existing entry.
	this.keyPathMap.put(key, path);

	// listFiles returns null when the folder cannot be read; its subfolders are then skipped.
	File[] files = path.toFile().listFiles();
	if (files == null) {
	    return;
	}
	for (File file : files) {
	    this.registerDir(file.toPath(), watchService);
	}
    }

    /**
     * The dispatcher must exist before the processor thread runs, because the processor calls
     * directoryEventDispatcher.addDir. Any failure is logged and stop() tears down whatever was
     * already created.
     */
    public void start() {
	if (PicApportProperties.getInstance().hasFilesystemMonitor()) {
	    try {
                // A new WatchService is built and every root registered only when none exists
                // yet, for example after stop(); one created by the constructor is reused.
                if (null == this.watchService) {
                    createMonitor();
                }

                this.directoryEventDispatcher = new DirectoryEventDispatcher();
                this.directoryEventDispatcher.start();

                //----WatchServiceEventProcessor--------------------------------------------
                this.watchServiceEventProcessor = new WatchServiceEventProcessor();
                this.watchServiceEventProcessor.start();

	    } catch (Exception ex) {
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(ex);
                } else {
                    GenLog.dumpExceptionError(getClass().getSimpleName() + ".start", ex);
                }
		this.stop();
	    }
	}
    }

    public void stop() {
	try {
	    if (null != this.watchService) {
                // Interrupting the processor wakes it from watchService.take(), and it is joined
                // before the service is closed.
                this.watchServiceEventProcessor.stop();

		this.watchService.close();
		this.watchService = null;
                this.watchServiceEventProcessor = null;
		if (GenLog.isTracelevel(3)) {
		    GenLog.dumpInfoMessage(getClass().getSimpleName()
			    + ".WatchServiceEventProcessor.stop:");
		}
	    }
	} catch (Exception ex) {
	    if (GenLog.isTracelevel(4)) {
		GenLog.dumpException(ex);
	    } else {
		GenLog.dumpExceptionError(getClass().getSimpleName()
			+ ".WatchServiceEventProcessor.stop", ex);
	    }
	} finally {
	    // These finally blocks clear the fields even when a stop call throws, so a later start()
	    // builds new objects.
	    this.watchService = null;
            this.watchServiceEventProcessor = null;
	}

	try {
	    if (null != this.directoryEventDispatcher) {
		this.directoryEventDispatcher.stop();
                this.directoryEventDispatcher = null;
		if (GenLog.isTracelevel(3)) {
		    GenLog.dumpInfoMessage(getClass().getSimpleName()
			    + ".DirectoryEventDispatcher.stop:");
		}
	    }

	} catch (Exception ex) {
	    if (GenLog.isTracelevel(4)) {
		GenLog.dumpException(ex);
	    } else {
		GenLog.dumpExceptionError(getClass().getSimpleName()
			+ ".DirectoryEventDispatcher.stop", ex);
	    }
	} finally {
	    this.directoryEventDispatcher = null;
	}
    }

    //----- verwalte die Liste temporaer ignorierter Dateien ---------------------------------
    public final void temporaryIgnoreFile(PhotoInFileSystem photoInFileSystem) {
	temporaryIgnoreFile(photoInFileSystem.getOriginalFile());
    }

    /**
     * Does nothing while the monitor is inactive. Adding the same file again moves its expiry
     * forward. notifySem wakes the dispatcher, which may be waiting with no timeout, so that it
     * sets a 10 s wake interval and later removes the entry once it expires.
     */
    public final void temporaryIgnoreFile(File originalFile) {
	if (isActive()) {
	    synchronized (this.filesToIgnore) {
		this.filesToIgnore.put(
			originalFile,
			System.currentTimeMillis() + TIME_TO_IGNORE_IN_MILLIS);
	    }
	    this.directoryEventDispatcher.notifySem();
	}
    }

    //------ prueft, ob die Datei noch ignoriert werden soll -----------------------------------------
    private final boolean shouldFileBeIgnored(File file) {
	// An entry counts only until its expiry. For example, an entry stored at t=1000 expires at
	// 11000: an event at 10999 is ignored, one at 11000 is not. Lookup uses File.equals, so the
	// event's path form must match the stored one.
	Long l = this.filesToIgnore.get(file);
	return (null != l && l > System.currentTimeMillis());
    }

    private final boolean hasFilesToIgnore() {
	synchronized (this.filesToIgnore) {
	    return (this.filesToIgnore.size() > 0);
	}
    }

    //-----  abgelaufene Eintraege entfernen -------------------------------------------------------------
    private final void reorgIgnoredFiles() {
	// Removes entries whose expiry lies before now; ConcurrentHashMap allows removal while its key
	// set is iterated. An entry that expires exactly now is kept until the next pass.
	synchronized (this.filesToIgnore) {
	    int counter = 0;
	    long now = System.currentTimeMillis();
	    for (File file : this.filesToIgnore.keySet()) {
		if (this.filesToIgnore.get(file) < now) {
		    this.filesToIgnore.remove(file);
		    ++counter;
		}
	    }
	    if (counter > 0) {
		if (GenLog.isTracelevel(4)) {
		    GenLog.dumpDebugMessage("FileSystemMonitor.reorgIgnoredFiles"
			    + ": removed " + counter + " entrys.");
		}
	    }
	}
    }

    //----  Status ausgeben -----------------------------------------------------------
    public final void dumpStatus(boolean dumpDirectories) {
	if (dumpDirectories) {
	    GenLog.dumpMessage("-----------------------------------------------");
	    GenLog.dumpMessage(getClass().getSimpleName()
		    + ".Status: monitored directories");
	    GenLog.dumpMessage("-----------------------------------------------");
	    // A TreeSet is used so the monitored folders are listed in path order.
	    TreeSet<Path> treeSet = new TreeSet<Path>(this.keyPathMap.values());
	    for (Path p : treeSet) {
		GenLog.dumpMessage("       " + p);
	    }
	}
        PicApportProperties prop = PicApportProperties.getInstance();
	GenLog.dumpFormattedMessage(getClass().getSimpleName()
		+ ".Status: NumErrorsDuringRegister="
		+ this.numErrorsDuringRegister
		+ " NumEntrysInDirList="
		+ this.keyPathMap.size()
		+ " NumEntrysInLgnoreList="
		+ this.filesToIgnore.size()
		+ " ShouldRunCrawlerAtMidnight="
                + prop.shouldRunCrawlerAtMidnight()
		+ " RobotRescanInMinutes="
                + prop.getRobotRescanInMinutes());
    }
    //------- Dateiveraenderungen an picapport weitergeben  ------------------------------------------------

    private class DirectoryEventDispatcher implements Runnable {

	/**
	 * One thread per dispatcher; start() creates it only when it is null.
	 */
	private volatile Thread thread = null;
	private volatile boolean bMustTerminate = false;
	/**
	 * Time of the latest addDir. The batch is rescanned only after five seconds pass with no newer
	 * call.
	 */
	private volatile long lastUpdate = System.currentTimeMillis();
	/**
	 * Lock and wake-up signal for the run loop. Both addDir and run take signalSem before
	 * dirsForUpdate, always in that order.
	 */
	private final Object signalSem = new Object();
	private final static long TIME_TO_START_SCAN_IN_MILLIS = 5000L;
	private final static long SLEEP_INCREMENT_IN_MILLIS = 100L;
	/**
	 * Canonical folder paths that each end with the separator, kept sorted so that a folder's
	 * subfolders directly follow it. For example "/p/a/", "/p/a/b/", "/p/ab/" sort in that order,
	 * and the trailing separator keeps "/p/ab/" from matching the prefix "/p/a/".
	 */
	private final Set<String> dirsForUpdate = new TreeSet();

	private final boolean mustTerminate() {
	    return this.thread.isInterrupted() || this.bMustTerminate;
	}

	public void notifySem() {
	    synchronized (this.signalSem) {
		this.signalSem.notify();
	    }
	}

	/**
	 * Only existing directories are queued. Each call restarts the five second quiet period and
	 * wakes the run loop so that it measures the wait again.
	 */
	public void addDir(File file) {
	    //----Wenn eine Datei ein Verzeichnis ist ----------------------------------------------------
	    if (file.isDirectory()) {

		synchronized (this.signalSem) {
		    synchronized (dirsForUpdate) {
			this.lastUpdate = System.currentTimeMillis();
			try {
			    String s = file.getCanonicalPath();
			    // Adds the trailing separator that the prefix test in run depends on; a path that
			    // already ends with one, such as a file system root, is left as is.
			    if (!s.endsWith(File.separator)) {
				s = s + File.separator;
			    }
			    dirsForUpdate.add(s);
			} catch (IOException ioe) {
			    GenLog.dumpException(ioe);
			}
		    }
		    this.signalSem.notify();
		}
	    }
	}

	//-----schleife fuer die Behandlung von eintreffenden Aenderungen -----------------------------------------------------------------------------------------------
	public void run() {
	    GenLog.dumpInfoMessage("FileSystemMonitor.DirectoryEventDispatcher started.");
	    // A sleepTime of zero makes wait block until notify, which means nothing is pending.
	    long sleepTime = 0L;
	    while (!this.mustTerminate()) {
		try {
		    while (!this.mustTerminate()) {
			if (sleepTime == 0L) {
			    GenLog.dumpDebugMessage("FileSystemMonitor.DirectoryEventDispatcher.NothingToDo");
			}

			synchronized (this.signalSem) {
			    //---warte auf signal (Notify / notifySem) ------------------------------------------------------
			    this.signalSem.wait(sleepTime);
			    reorgIgnoredFiles();

			    synchronized (dirsForUpdate) {
				//--- warte ein wenig nachdem ...----------------------------------------------
				//--- ...die letzte Aenderung eingetroffen ist ---------------------------------
				long timeSingleUpdate = System.currentTimeMillis() - this.lastUpdate;
				// Debounce example: with the last addDir at t=0 and a wake-up at t=3000, the
				// elapsed time is 3000, so sleepTime is 5000-3000+100=2100 and the next check
				// lands just past the five second mark.
				if (timeSingleUpdate < TIME_TO_START_SCAN_IN_MILLIS) {
				    sleepTime =
					    TIME_TO_START_SCAN_IN_MILLIS - timeSingleUpdate + SLEEP_INCREMENT_IN_MILLIS;

				} else {
				    //----Unterverzeichnisse eines bereits gescannten Verzeichnisses ueberspringen -------
				    String lastDir = null;
				    // When the set is empty this loop does nothing; the set is still cleared and
				    // the wait time is reset.
				    for (String ds : dirsForUpdate) {
					if (!this.mustTerminate()) {

					    //---Unterverzeichnis von lastDir: ueberspringen ------------------------------------
					    if (null != lastDir && ds.startsWith(lastDir)) {
						if (GenLog.isTracelevel(4)) {
						    GenLog.dumpDebugMessage("FileSystemMonitor.DirectoryEventDispatcher.run" +
							    ".SkipDir---->" + ds);
						}

					    } else {
						//--Verzeichnis neu einlesen -------------------------------------------------
						lastDir = ds;
						if (GenLog.isTracelevel(4)) {
						    GenLog.dumpDebugMessage("FileSystemMonitor.DirectoryEventDispatcher.run" +
							    ".DirToCrawl->" + ds);
						}
						// The rescan runs while both locks are held, so addDir calls from the
						// processor thread wait until the batch is done.
						directoryServices.rescanDirectoryAfterUpdate(new File(ds));
					    }
					}
				    }
				    //---Daten loeschen ----------------------------------------------------------
				    dirsForUpdate.clear();
				    // While ignore entries remain, the loop wakes every 10 s so that
				    // reorgIgnoredFiles can expire them; otherwise it waits for the next notify.
				    sleepTime = (hasFilesToIgnore() ? TIME_TO_IGNORE_IN_MILLIS : 0L);
				}
			    }
			}
		    }
		} catch (InterruptedException ex) {
		    //---Unterbrechung: Thread beenden ------------------------------------------------------
		    break;
		} catch (Throwable th) {
		    // Any other error is logged and the outer loop resumes with the last sleepTime.
		    if (GenLog.isTracelevel(4)) {
			GenLog.dumpException(th);
		    } else {
			GenLog.dumpExceptionError("FileSystemMonitor.DirectoryEventDispatcher.run", th);
		    }
		}
	    }
	    GenLog.dumpInfoMessage("FileSystemMonitor.DirectoryEventDispatcher terminated.");
	}

	public void start() {
	    //----Wenn der Thread NULL ist ---------------------------------------------
	    if (this.thread == null) {
		//---Wird der Thread neu erstellt und gestartet --------------------------------
		this.thread = new Thread(this, "FileSystemMonitor.DirectoryEventDispatcher");
		this.thread.start();
	    }
	}

	/**
	 * The flag is set before the interrupt, so a thread that is not blocked in wait still sees the
	 * request at its next check. join waits at most 30 s, and thread is cleared afterwards so
	 * start() can create a new one.
	 */
	public void stop() {
	    try {
		//----Wenn Thread nicht null ist ------------------------------------------------
		if (this.thread != null) {
		    //---Dann Thread beenden ----------------------------------------------
		    this.bMustTerminate = true;
		    this.thread.interrupt();
		    this.thread.join(30000L);
		}
	    } catch (Exception ex) {
		if (GenLog.isTracelevel(4)) {
		    GenLog.dumpException(ex);
		} else {
		    GenLog.dumpExceptionError("FileSystemMonitor.DirectoryEventDispatcher.stop", ex);
		}
	    } finally {
		this.thread = null;
	    }
	}

	@Override
	protected void finalize() throws Throwable {
	    // Ends the thread if the object is collected while it is still running.
	    this.stop();
	    super.finalize();
	}
    }

    //------- Ereignisse des WatchService verarbeiten ------------------------------------
    private class WatchServiceEventProcessor implements Runnable {

	/**
	 * Set and cleared by start() and stop() in the same way as in DirectoryEventDispatcher.
	 */
	private volatile Thread thread = null;
	private volatile boolean bMustTerminate = false;

	private final boolean mustTerminate() {
	    return this.thread.isInterrupted() || this.bMustTerminate;
	}

	@Override
	public void run() {
	    GenLog.dumpInfoMessage("FileSystemMonitor.WatchServiceEventProcessor started.");

	    //----Schleife, warten auf Ereignis strom -----------------------------------------
	    while (!this.mustTerminate()) {
		try {
		    while (!this.mustTerminate()) {

			//----auf naechsten WatchKey warten------------------------------------
			WatchKey watchKey = watchService.take();

			//-----alle Ereignisse des Keys verarbeiten-----------------
			for (WatchEvent<?> event : watchKey.pollEvents()) {
			    WatchEvent.Kind<?> kind = event.kind();

			    //Wenn das Überwachungsereignis voll ist
			    if (kind == StandardWatchEventKinds.OVERFLOW) {
				// Overflow means events were lost; it is only logged and does not queue a rescan.
				if (GenLog.isTracelevel(4)) {
				    GenLog.dumpDebugMessage(
					    "FileSystemMonitor.WatchServiceEventProcessor"
					    + ".ENTRY_OVERFLOW");
				}

				continue;
			    }

			    try {
				@SuppressWarnings("unchecked")
				WatchEvent<Path> watchEvent = (WatchEvent<Path>) event;

				Path name = watchEvent.context();
				// The event context is a name relative to the watched folder, so it is resolved
				// against the folder stored for this key. A key that is missing from the map
				// throws here, is logged by the inner catch, and the next event is processed.
				Path child = keyPathMap.get(watchKey).resolve(name);
				File file = child.toFile();
				// temporaere und gerade bearbeitete Dateien ignorieren
				if (file.getName().endsWith(".tmp")
					|| file.getName().endsWith(".$.jpg")
					|| file.getName().endsWith("$pa$removed")
					|| shouldFileBeIgnored(file)) {

				    continue;
				}

				//--- wenn hier eine Datei erstellt wird   ---------------------------------------------------------
				if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
				    if (GenLog.isTracelevel(4)) {
					GenLog.dumpDebugMessage(
						"FileSystemMonitor.WatchServiceEventProcessor"
						+ ".ENTRY_CREATE:"
						+ file.getAbsolutePath());
				    }

				    // A new folder, including its existing subfolders, is registered recursively
				    // so that changes inside it are also reported, and is queued for a rescan.
				    // A new file only queues its parent folder.
				    if (file.isDirectory()) {
					registerDir(child, watchService);
					directoryEventDispatcher.addDir(file);
				    } else {
					directoryEventDispatcher.addDir(keyPathMap.get(watchKey).toFile());
				    }
				}
				//--- wenn hier eine Datei veraendert wird   ---------------------------------------------------------
				else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
				    if (GenLog.isTracelevel(4)) {
					GenLog.dumpDebugMessage(
						"FileSystemMonitor.WatchServiceEventProcessor"
						+ ".ENTRY_MODIFY:"
						+ file.getAbsolutePath());
				    }

				    // Changes reported for a folder entry itself are not queued; only changed
				    // files queue the folder that contains them.
				    if (!file.isDirectory()) {
					directoryEventDispatcher.addDir(keyPathMap.get(watchKey).toFile());
				    }
				}
				//--- wenn hier eine Datei geloescht wird   ---------------------------------------------------------
				else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
				    if (GenLog.isTracelevel(4)) {
					GenLog.dumpDebugMessage(
						"FileSystemMonitor.WatchServiceEventProcessor"
						+ ".ENTRY_DELETE:"
						+ file.getAbsolutePath()
						+ " isDirectory="
						+ file.isDirectory()
						+ " exists="
						+ file.exists());
				    }
				    //------naechstes noch existierendes Elternverzeichnis suchen --------------------------------
				    while (null != file && !file.exists()) {
					file = file.getParentFile();
				    }
				    directoryEventDispatcher.addDir(file);
				}
			    } catch (Exception ex) {
				if (GenLog.isTracelevel(4)) {
				    GenLog.dumpException(ex);
				} else {
				    GenLog.dumpExceptionError(
					    "FileSystemMonitor.WatchServiceEventProcessor"
					    + ".run", ex);
				}
			    }
			}
			// reset returns false once the key is invalid, for example after its folder is deleted
			// or becomes unreachable; the stale mapping is then dropped. The path is read before
			// removal so it can still be logged.
			if (!watchKey.reset()) {
			    String sDir = "";
			    if (GenLog.isTracelevel(4)) {
				sDir = keyPathMap.get(watchKey).toString();
			    }
			    boolean bWasRemoved = (null != FileSystemMonitor.this.keyPathMap.remove(watchKey));
			    if (GenLog.isTracelevel(4)) {
				GenLog.dumpDebugMessage(
					"FileSystemMonitor.WatchServiceEventProcessor"
					+ ".remove:"
					+ sDir
					+ " = "
					+ bWasRemoved);
			    }
			}
		    }
		} catch (InterruptedException ex) {
		    //---Unterbrechung: Thread beenden ------------------------------------------------------
		    break;
		} catch (Throwable th) {
		    // Other errors are logged and the outer loop starts taking keys again.
		    if (GenLog.isTracelevel(4)) {
			GenLog.dumpException(th);
		    } else {
			GenLog.dumpExceptionError(
				"FileSystemMonitor.WatchServiceEventProcessor"
				+ ".run", th);
		    }
		}
	    }

	    GenLog.dumpInfoMessage("FileSystemMonitor.WatchServiceEventProcessor terminated.");
	}

	public void start() {
	    if (this.thread == null) {
		this.thread = new Thread(this, "FileSystemMonitor.WatchServiceEventProcessor");
		this.thread.start();
	    }
	}

	public void stop() {
	    try {
		if (this.thread != null) {
		    this.bMustTerminate = true;
		    this.thread.interrupt();
		    // Waits at most 30 s for the thread to end; stop() in the outer class closes the watch
		    // service only after this returns.
		    this.thread.join(30000L);
		}
	    } catch (Exception ex) {
		if (GenLog.isTracelevel(4)) {
		    GenLog.dumpException(ex);
		} else {
		    GenLog.dumpExceptionError("FileSystemMonitor.WatchServiceEventProcessor.stop", ex);
		}
	    } finally {
		this.thread = null;
	    }
	}

	@Override
	protected void finalize() throws Throwable {
	    this.stop();
	    super.finalize();
	}
    }
}
