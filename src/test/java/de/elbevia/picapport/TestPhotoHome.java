package de.elbevia.picapport;

import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.db.DbWorker;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.PicApportDBService;
import de.elbevia.picapport.db.QueryResult;
import de.elbevia.picapport.directoryservices.FileSystemMonitor;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;
import de.elbevia.picapport.directoryservices.SimpleDirectoryServer;
import de.elbevia.picapport.groovy.AddonAutoExecutionManager;
import de.elbevia.picapport.groovy.GroovyManager;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Test fixture: a home folder and a root folder of JPEGs, with the database and the directory
 * services started the way {@link PicApport} starts them, without GUI, web server (and its screen
 * and web-API session managers), mail, lock, timer and console.
 *
 * <pre>
 * try (TestPhotoHome home = new TestPhotoHome(tempDir)) {
 *     home.writePhoto("beach.jpg", "Beach", LocalDate.of(2020, 7, 1), 54.1, 10.5, "sea", "summer");
 *     home.start();                      // starts everything and waits for the first crawl
 *     home.findTitles("sea");            // ["Beach"]
 * }
 * </pre>
 *
 * The folders are baseDir/home (the picapport home) and baseDir/root (the one root folder, id
 * "root"). {@link #start(String...)} takes property settings in the form of the command line,
 * "-pkey=value"; they override the fixture's defaults gui.enabled=false and
 * robot.use.filesystem.monitor=false. Only one fixture may run at a time in a JVM: the program
 * keeps its services in singletons. {@link #close()} stops everything, deletes the database and
 * clears those singletons, so the next fixture can start.
 */
public final class TestPhotoHome implements AutoCloseable {

	/**
	 * Upper limit for every wait of the fixture: two minutes.
	 */
	private static final long TIMEOUT_MILLIS = 120_000;

	/**
	 * The command queue target. It counts the dbservice commands, so a test can wait for the
	 * dbservice that follows every crawl.
	 */
	public static class TestPicApport extends PicApport {
		/**
		 * Incremented on the command queue's thread and read by the test thread, hence atomic.
		 */
		private final AtomicInteger dbserviceRuns = new AtomicInteger();

		@Override
		public void doCmd_dbservice(String command) {
			// Counted only after the command has returned, so a count means that run has finished.
			super.doCmd_dbservice(command);
			dbserviceRuns.incrementAndGet();
		}
	}

	private final File home;
	private final File root;
	private TestPicApport picApport;
	private PicApportProperties props;
	private PicApportDBService dbService;
	private SimpleDirectoryServer directoryServer;
	private FileSystemMonitor fileSystemMonitor;

	/**
	 * @param baseDir an empty folder, for example a JUnit @TempDir
	 */
	public TestPhotoHome(File baseDir) {
		home = new File(baseDir, "home");
		root = new File(baseDir, "root");
		home.mkdirs();
		root.mkdirs();
	}

	public File getHome() {
		return home;
	}

	public File getRoot() {
		return root;
	}

	/**
	 * Writes a 640x480 JPEG below the root folder, with its metadata written by the program's own
	 * writers (CcJpegUtils). Null values are left out.
	 *
	 * @param relativePath path below the root, folders are created
	 * @param title title (XMP and EXIF)
	 * @param created creation date (taken at 12:00 local time)
	 * @param latitude GPS latitude in degrees
	 * @param longitude GPS longitude in degrees
	 * @param keywords keywords (single words)
	 * @return the file
	 */
	public File writePhoto(String relativePath, String title, LocalDate created, Double latitude, Double longitude,
			String... keywords) throws Exception {
		File f = new File(root, relativePath);
		f.getParentFile().mkdirs();
		BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		// The colour comes from the path, so different paths give different pictures. The mask
		// keeps the low 24 bits, so the value is always a valid RGB colour.
		g.setColor(new Color(Math.abs(relativePath.hashCode()) & 0xFFFFFF));
		g.fillRect(0, 0, 640, 480);
		g.setColor(Color.WHITE);
		g.fillOval(200, 120, 240, 240);
		g.dispose();
		// ImageIO.write returns false when no writer for the format is installed.
		if (!ImageIO.write(img, "jpg", f)) {
			throw new IllegalStateException("No JPEG writer");
		}
		PhotoInFileSystem p = new PhotoInFileSystem(f);
		if (title != null) {
			CcJpegUtils.setTitle(p, title);
		}
		if (created != null) {
			// Noon in the system's default time zone, for example 2020-07-01 becomes 2020-07-01
			// 12:00 local time.
			CcJpegUtils.setCreationDate(p, Date.from(created.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()));
		}
		if (latitude != null && longitude != null) {
			// The argument order is longitude, then latitude. Coordinates are written only when
			// both are given.
			CcJpegUtils.setGpsInDegrees(p, longitude, latitude);
		}
		if (keywords.length > 0) {
			// The keywords are joined with spaces into one tag list, so a keyword containing a
			// space would become two.
			CcJpegUtils.setKeywords(p, new TagList(String.join(" ", keywords), false), true, true);
		}
		return f;
	}

	/**
	 * Starts properties, managers, command queue, database and directory services in the order of
	 * PicApport.init, then crawls the root folder (like "startcrawler silent" at start-up) and
	 * waits until the crawl and the dbservice after it have finished.
	 *
	 * @param propertyArgs settings "-pkey=value", as on the command line
	 */
	public TestPhotoHome start(String... propertyArgs) throws Exception {
		// As PicApport.createDirsAndLoadProps: defaults that OrientDB reads when it is loaded.
		setSystemPropertyIfNotSet("log.console.level", "WARNING");
		// Only set when absent, so a -D value given to the JVM wins. They must be set before
		// OrientDB is loaded.
		setSystemPropertyIfNotSet("storage.diskCache.bufferSize", "512");
		setSystemPropertyIfNotSet("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
		setSystemPropertyIfNotSet("log4j2.formatMsgNoLookups", "true");
		// The folder that the logging configuration writes the Let's Encrypt log into.
		System.setProperty("paLetsEncryptDirectory", new File(home, "letsencrypt").getAbsolutePath());
		// Left over by a test that did not clean up.
		clearSingletons();

		picApport = new TestPicApport();

		// The fixture's defaults come first and the caller's settings after them; the later
		// setting overrides.
		List<String> args = new ArrayList<String>();
		args.add("-pgui.enabled=false");
		args.add("-probot.use.filesystem.monitor=false");
		args.add("-probot.root.0.id=root");
		args.add("-probot.root.0.path=" + PicApportUtil.getAbsolutePath(root));
		args.addAll(Arrays.asList(propertyArgs));
		props = new PicApportProperties();
		props.init(home, new File(home, "picapport.properties"), args.toArray(new String[args.size()]));

		// The managers, through PicApport's own init steps, in the order of PicApport.init.
		Field propsField = PicApport.class.getDeclaredField("props");
		propsField.setAccessible(true);
		propsField.set(picApport, props);
		for (String step : new String[] { "initFuzzySearch", "initJpegUtils", "initMapManager", "initPhotoProcessor",
				"initPhotoCache", "initUserServices", "initPlugins", "initGroovy", "initQuerymanager", "initDesignManager",
				"initPhotoSyncManager" }) {
			runInitStep(picApport, step);
		}

		// The queue is started before the database, so the crawl's dbservice command can run.
		new PicApportCmdQueue().start(picApport);

		dbService = new PicApportDBService();
		boolean createNewDb = dbService.startDatabase(props);
		// Tells the status whether the database was created empty.
		PicApportStatus.getInstance().setInInitialDbBuild(createNewDb);

		directoryServer = new SimpleDirectoryServer();
		directoryServer.start(props);
		fileSystemMonitor = new FileSystemMonitor(directoryServer);
		fileSystemMonitor.start();
		// Cleared again in close, so no test sees another fixture's monitor.
		FileSystemMonitor.setGlobalInstance(fileSystemMonitor);
		GroovyManager.getInstance().setDirectoryServices(directoryServer);

		// Read before the crawl starts, so a dbservice run that finishes quickly is still counted.
		int runs = getDbserviceRuns();
		// true is the silent crawl, as at start-up; crawl() passes false.
		directoryServer.startCrawl(true);
		awaitDbserviceRuns(runs + 1);
		return this;
	}

	/**
	 * Runs one of PicApport's own init steps, for example "initQuerymanager", as PicApport.init
	 * does at start.
	 */
	public static void runInitStep(PicApport picApport, String step) throws Exception {
		Method init = PicApport.class.getDeclaredMethod(step);
		init.setAccessible(true);
		init.invoke(picApport);
	}

	/**
	 * Crawls all root folders (the "startcrawler" command) and waits until the crawl and the
	 * dbservice after it have finished.
	 */
	public void crawl() {
		int runs = getDbserviceRuns();
		directoryServer.startCrawl(false);
		awaitDbserviceRuns(runs + 1);
	}

	/**
	 * Runs the "dbservice" command and waits until it has finished.
	 */
	public void dbservice() {
		int runs = getDbserviceRuns();
		PicApportCmdQueue.executeCommand("dbservice");
		awaitDbserviceRuns(runs + 1);
	}

	/**
	 * @return number of dbservice commands run so far
	 */
	public int getDbserviceRuns() {
		return picApport.dbserviceRuns.get();
	}

	/**
	 * Waits until at least the given number of dbservice commands have run and no crawl and no
	 * database job is running any more.
	 */
	public void awaitDbserviceRuns(int runs) {
		// The run count alone is not enough: a crawl or a database job can still be running after
		// it.
		await(() -> getDbserviceRuns() >= runs && !directoryServer.isCrawlerRunning() && !DbWorker.hasRunningWorkers(),
				"dbservice run " + runs);
	}

	/**
	 * Waits until all database jobs (DbWorker) have finished.
	 */
	public void awaitWorkers() {
		await(() -> !DbWorker.hasRunningWorkers(), "database jobs");
	}

	/**
	 * Stops and starts the database, as a restart of the program does.
	 *
	 * @return true if the database was created anew
	 */
	public boolean restartDatabase() {
		// Database jobs are stopped before the database they work on.
		DbWorker.stopAllWorkers();
		dbService.stopDatabase();
		boolean createNewDb = dbService.startDatabase(props);
		PicApportStatus.getInstance().setInInitialDbBuild(createNewDb);
		return createNewDb;
	}

	/**
	 * @return a database connection; the caller closes it
	 */
	public DbWrapper openDb() {
		return PicApportDBService.getInstance().getDbWrapper();
	}

	/**
	 * Runs a search without a user session.
	 *
	 * @return the titles of the photos found, sorted
	 */
	public List<String> findTitles(String query) {
		// The connection is closed on leaving, also when the query throws.
		try (DbWrapper db = openDb()) {
			QueryResult qr = db.executeQuery(query);
			List<String> titles = new ArrayList<String>();
			for (int i = 0; i < qr.getNumPhotosFound(); i++) {
				titles.add(db.getPhoto(db.getPhotoDocument(qr.getRecId(i))).getTitle());
			}
			Collections.sort(titles);
			return titles;
		}
	}

	/**
	 * @return the PicApport object the command queue runs the commands on
	 */
	public TestPicApport getPicApport() {
		return picApport;
	}

	public PicApportProperties getProperties() {
		return props;
	}

	public SimpleDirectoryServer getDirectoryServer() {
		return directoryServer;
	}

	public FileSystemMonitor getFileSystemMonitor() {
		return fileSystemMonitor;
	}

	/**
	 * Stops everything as PicApport.shutdown does, deletes the database and clears the program's
	 * singletons.
	 */
	@Override
	public void close() throws Exception {
		// Stopped in order: file monitor, directory server, database jobs, command queue, add-ons,
		// database. The singletons are cleared even when a stop throws.
		try {
			if (fileSystemMonitor != null) {
				fileSystemMonitor.stop();
				FileSystemMonitor.setGlobalInstance(null);
			}
			if (directoryServer != null) {
				directoryServer.stop();
			}
			DbWorker.stopAllWorkers();
			PicApportCmdQueue.stopQueue();
			// The add-on manager may not have been created, for example when start was never
			// called.
			if (AddonAutoExecutionManager.getInstance() != null) {
				AddonAutoExecutionManager.getInstance().stop();
			}
			if (dbService != null) {
				dbService.stopAndDeleteDatabase();
			}
		} finally {
			clearSingletons();
		}
	}

	/**
	 * Clears the singletons that refuse a second instance and hold only state (no thread, no open
	 * file).
	 */
	private static void clearSingletons() throws Exception {
		clearSingletons(PicApportProperties.class);
		clearSingletons(PicApportStatus.class);
		clearSingletons(PicApportFotoListCache.class);
		clearSingletons(CcJpegUtils.class);
	}

	/**
	 * Clears the process-wide instance of each class, so a test can build the next one (the
	 * program refuses a second instance of its singletons).
	 */
	public static void clearSingletons(Class<?>... classes) throws Exception {
		for (Class<?> c : classes) {
			// Each class must declare a static field named "instance", otherwise
			// NoSuchFieldException is thrown.
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	private static void await(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
		while (!condition.getAsBoolean()) {
			// The condition is tested before the clock, so a condition that is met at the deadline
			// still passes.
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("Timeout waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Restores the interrupt flag before giving up.
				Thread.currentThread().interrupt();
				throw new IllegalStateException("Interrupted waiting for " + what);
			}
		}
	}

	private static void setSystemPropertyIfNotSet(String key, String value) {
		if (System.getProperty(key) == null) {
			System.setProperty(key, value);
		}
	}
}
