/*
 * Starts and runs the photo server process. main builds the single PicApport instance, and init
 * then runs a fixed sequence: home and log directories, properties, restart handling, a file lock
 * that lets one instance run per home, the global managers, the database, directory crawling, mail
 * fetching, the optional Swing GUI and the server, the console reader and a shutdown hook. The
 * public doCmd_ methods form the command set, which doCmd_help lists by reflection. shutdown stops
 * the parts roughly in reverse order and runs only once.
 */
package de.elbevia.picapport;

import de.elbevia.base.CcShutdownEnabled;
import de.elbevia.base.CcShutdownHook;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;
import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.cache.PicApportFilePhotoCache;
import de.elbevia.picapport.cache.PicApportPhotoCache;
import de.elbevia.picapport.db.DbWorker;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.PicApportDBService;
import de.elbevia.picapport.db.RoleFilterManager;
import de.elbevia.picapport.directoryservices.FileSystemMonitor;
import de.elbevia.picapport.directoryservices.RootFolder;
import de.elbevia.picapport.directoryservices.SimpleDirectoryServer;
import de.elbevia.picapport.fuzzysearch.FuzzySearchManager;
import de.elbevia.picapport.groovy.AddonAutoExecutionManager;
import de.elbevia.picapport.groovy.GroovyManager;
import de.elbevia.picapport.gui.PanelDbOpenAnimation;
import de.elbevia.picapport.gui.PicApportGui;
import de.elbevia.picapport.mail.FetchmailService;
import de.elbevia.picapport.mail.MailAccountDefinition;
import de.elbevia.picapport.mail.MailAccountDefinitionTemplate;
import de.elbevia.picapport.plugins.PluginManager;
import de.elbevia.picapport.plugins.geojson.MapManager;
import de.elbevia.picapport.security.utils.CertificateUtils;
import de.elbevia.picapport.security.utils.LetsEncryptService;
import de.elbevia.picapport.selectionprocessors.PhotoProcessor;
import de.elbevia.picapport.server.PicApportScreenManager;
import de.elbevia.picapport.server.PicApportServer;
import de.elbevia.picapport.server.PicApportWebApiSessionManager;
import de.elbevia.picapport.server.servlet.PicApportUploadServlet;
import de.elbevia.picapport.userservices.UserManager;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import net.brarara.util.FileUtil;
import net.brarara.util.GenImage;
import net.brarara.util.GenLog;
import net.brarara.util.GenLogFileManager;
import net.brarara.util.StringUtil;
import net.brarara.util.Version;

import org.apache.commons.io.FileUtils;


/**
 * Implements CcShutdownEnabled through shutdown, and GenImage.IconLoader through loadIcon, which
 * init registers with GenImage.setExternalIconLoader(this).
 */
public class PicApport implements CcShutdownEnabled,
		GenImage.IconLoader {

	protected static String PICAPPORT_MAIN_CLASS = "de.elbevia.picapport.PicApport";

	/**
	 * Localized texts for status messages, dialogs and the cmdhelp- entries that doCmd_help reads;
	 * a missing key makes getString throw.
	 */
	private static final transient ResourceBundle	res					= ResourceBundle
			.getBundle("de.elbevia.picapport.Res");


	private static final int						MAJOR_VERSION		= 10;
	private static final int						MINOR_VERSION		= 4;
	private static final int						MINOR_BUILD			= 0;
	private static final String						BUILD_TYPE			= "min";

	private static final String						DATE_VERSION		= "06.04.2022";

	/**
	 * Built on the first call to getVersion and reused afterwards; volatile so other threads see
	 * the built value.
	 */
	private static volatile Version					VERSION				= null;

	/**
	 * Set by main; stop and getRestartHandler reach the running instance through this field.
	 */
	private static PicApport						picApport			= null;

	/**
	 * Name of the home subdirectory; main may replace it from the picapport.directory system
	 * property before init builds any path from it.
	 */
	private static String							PICAPPORT_DIRECTORY	= ".picapport";

	private static final String						PROPERTY_FILENAME	= "picapport.properties";
	private static final String						CMD_SEPARATOR		= ",";

	/**
	 * The lock file and its open handle stay referenced for the whole run, so the lock taken on it
	 * in createLock stays held; updateLock rewrites the same handle.
	 */
	private File									lock				= null;
	private RandomAccessFile						lockFile			= null;
	private String									userHome;

	private String									picApportHome;
	private String									picApportLogfiles;
	private String									picApportLetsEncryptDir;
	/**
	 * Volatile because shutdown can be entered from the shutdown-hook thread as well as from a
	 * command thread; the first caller sets it and later calls do nothing.
	 */
	private volatile boolean						shutdownInitiated	= false;
	private CcShutdownHook							shutdownHook;

	private IPicApportServer						server;

	private IPicApportDirectoryServices				directoryServices;
	private FileSystemMonitor						fileSystemMonitor;
	private FetchmailService						fetchmailService;
	private PicApportProperties						props;
	private PicApportStatus							status				= new PicApportStatus();
	private ArrayList<String>						initErrors			= new ArrayList<String>();
	private PicApportGui							picApportGui;
	private PicApportDBService						picApportDB;
	private String[]								args;
	/**
	 * True only while the server is up; doCmd_restart and doCmd_toggleonlineoffline use it to
	 * decide whether terminateServer is needed.
	 */
	private boolean									serverStarted		= false;
	private PhotoProcessor							photoProcessor;
	private PicApportFotoListCache					fotoListCache		= new PicApportFotoListCache();
	private PicApportRestartHandler					picApportRestartHandler;
	private LetsEncryptService						letsEncryptService;
	private Thread									consoleCommandHandlerThread;
	private Certificate[]							allCertificates;
	private MapManager								mapManager;

	/**
	 * Lazily builds the Version from the localized program name, major and minor numbers and the
	 * release date; createDirsAndLoadProps calls it early so it exists before anything is logged.
	 */
	public static final Version getVersion() {
		if (VERSION == null) {
			VERSION = new Version(res.getString("Programmname"),
					MAJOR_VERSION, MINOR_VERSION, DATE_VERSION);
		}

		return VERSION;
	}

	public static final String getBuildTypeForFiles() {
		return BUILD_TYPE;
	}

	/**
	 * With the constants above this yields "10.4-min".
	 */
	public static final String getVersionForFiles() {
		return MAJOR_VERSION + "." + MINOR_VERSION + "-" + BUILD_TYPE;
	}

	/**
	 * With the constants above this yields "V10.4.0"; getVersionStringForAbout and
	 * getVersionStringLong add the release date to it.
	 */
	public static final String getVersionString() {

		return "V" + MAJOR_VERSION + "." + MINOR_VERSION + "." + MINOR_BUILD;
	}

	public static final String getVersionStringForAbout() {
		return getVersionString() + " " + DATE_VERSION;
	}

	public static final String getVersionStringLong() {
		StringBuilder sb = new StringBuilder();

		sb.append("de.elbevia.picapport.PicApport.Version=")
				.append(getVersionString()).append(" ").append(DATE_VERSION);

		return sb.toString();
	}

	public static final int getVersionMajor() {
		return MAJOR_VERSION;
	}

	public static final int getVersionMinor() {
		return MINOR_VERSION;
	}

	/**
	 * Encodes major and minor as one comparable number: 10 * 100 + 4 = 1004.
	 */
	public static final int getVersionAsValue() {
		return MAJOR_VERSION * 100 + MINOR_VERSION;
	}

	public PicApport() {
		super();
	}

	/**
	 * Order matters: the home path must exist before the properties load, the properties before
	 * the restart handler and the lock, the lock before any service starts, and the database
	 * before the directory services, which are told whether it was just created. The GUI starts
	 * before the server so handleException can report server errors in it.
	 */
	private void init(PicApportRestartHandler newPicApportRestartHandler,
			final String[] newArgs) throws Exception {
		picApportRestartHandler = newPicApportRestartHandler;
		this.args = newArgs;

		// Lets GenImage load icons through loadIcon from this class's resources.
		GenImage.setExternalIconLoader(this);

		createDirsAndLoadProps();


		loadProps(newArgs);
		initRestartHandler();

		createSubDirs();

		// A second instance stops here through System.exit in createLock, before it can open the
		// database or bind the server port.
		createLock();

		initLetsEncryptService();

		initFuzzySearch();
		initJpegUtils();
		initMapManager();
		initPhotoProcessor();
		initPhotoCache();

		initUserServices();

		initScreenManager();
		initWebApiSessionManager();
		initPlugins();
		initGroovy();
		initQuerymanager();
		initDesignManager();
		initPhotoSyncManager();

		startCmdQueue();
		// true means a new database was created, so the status and the directory services are told
		// that an initial build is running.
		boolean createNewDb = startDatabase();
		PicApportStatus.getInstance().setInInitialDbBuild(createNewDb);

		startDirectoryServices(createNewDb);
		startFetchmailServices();
		startGui();
		startServer();

		startConsoleComandHandler();
		startTimerService();
		shutdownHook = new CcShutdownHook(this);
		Runtime.getRuntime().addShutdownHook(shutdownHook);

		// These commands run directly on this thread once every service exists; the crawl is
		// started with "silent".
		doCmd_createqueryicons("");
		doCmd_startfetchmail("");
		doCmd_startcrawler("silent");
		this.statusMessage(res.getString("Status.Started"));

	}

	/**
	 * Must run after loadProps, because it reads props, and before startDatabase, because it may
	 * delete the db directory so that startDatabase creates a new one.
	 */
	public void initRestartHandler() {
		picApportRestartHandler.init();
		props.setupRemoteCommands(picApportRestartHandler.restartIsAvailabe());

		if (picApportRestartHandler.isDbInitRequired()) {
			File dbdir = props.getFileInPicApportHome("db");
			GenLog.dumpFormattedMessage("PicApport.init: Rebuild of databse requested: "
					+ dbdir.getAbsolutePath());
			FileUtil.deleteDir(dbdir);
		}
	}

	/**
	 * Writes the protocol and the zero-padded port, for example "https:08443", at offset 0 with
	 * writeUTF. writeUTF stores a 2-byte length first, so readUTF later returns just this string
	 * even if a longer one was written there before.
	 */
	private void updateLock() throws IOException {
		lockFile.seek(0);
		String lockString = String.format("%s:%05d", props.getServerProtocol(),
				props.getServerPort());
		lockFile.writeUTF(lockString);
	}

	/**
	 * Single-instance guard on PicApport.lck in the home directory. The instance that gets the
	 * lock writes its address into the file. A later instance that fails to get it reads that
	 * address, asks the running instance to restore from the tray, and exits with status 1 either
	 * way.
	 */
	private void createLock() throws IOException {
		lock = props.getFileInPicApportHome("PicApport.lck");
		lockFile = new RandomAccessFile(lock, "rw");


		try {
			// Only one byte at offset 22 is locked, which lies past a short address string such as
			// "https:08443" (2 + 11 = 13 bytes), so the second instance can still read the string
			// at offset 0. A null result (lock held elsewhere) and a failure of tryLock or of
			// updateLock all end in the catch below.
			if (lockFile.getChannel().tryLock(22, 1, false) == null) {
				throw new Exception(PicApportUtil.getAbsolutePath(lock)
						+ " is locked!");
			} else {
				updateLock();
			}
		} catch (Exception e) {
			// Another instance holds the lock: ask it to restore itself from the tray, then quit.
			try {
				lockFile.seek(0);
				String runningPicApportLocation = lockFile.readUTF();
				// Splits the stored string at the first colon: "https:08443" gives protocol
				// "https" and port Integer.parseInt("08443") = 8443.
				String response = getResponseFromPicApport(runningPicApportLocation.substring(0, runningPicApportLocation.indexOf(":")), Integer.parseInt(runningPicApportLocation.substring(runningPicApportLocation.indexOf(":")+1)));
				// Any response other than OK (any case) is thrown as an exception, so it takes the
				// same path as an unreachable instance: a warning, a dialog if the GUI is enabled,
				// then exit.
				if (!response.equalsIgnoreCase("OK")){
					throw new Exception(response);
				}else {
					GenLog.dumpInfoMessage("PicApport is already running on port " + runningPicApportLocation + " and restored from Tray.");
					System.exit(1);
				}
			}catch (Exception e2){
				// At trace level 4 the full exception is logged; otherwise only a short warning
				// that names the lock file.
				if (GenLog.isTracelevel(4)) {
					GenLog.dumpException(e2);
				} else {
					GenLog.dumpWarningMessage("PicApport is already running: "
							+ PicApportUtil.getAbsolutePath(lock)
							+ " is locked!");
				}

				if (props.isGuiEnabled()) {
					JOptionPane.showMessageDialog(null,
							res.getString("MsgAlreadyRunning"),
							res.getString("GUI-Title"),
							JOptionPane.ERROR_MESSAGE);
				}

			}
			System.exit(1);
		}
	}

	/**
	 * Despite its name, url holds the protocol. The request goes to localhost on the given port
	 * under the configured context path plus /restorefromtray, and the method returns the first
	 * line of the response, or null if the body is empty. A null return makes the caller's
	 * equalsIgnoreCase throw, which leads to the same error path.
	 */
	private String getResponseFromPicApport(String url, int port) throws Exception{
		InputStream in = null;
		// Trusts any certificate and host name for the request to the local instance below.
		TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return null;
			}
			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}
			public void checkServerTrusted(X509Certificate[] certs, String authType) {
			}
		}
		};

		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, trustAllCerts, new SecureRandom());

		HostnameVerifier allHostsValid = new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		};
		try {


			URL urlobject = new URL(url + "://localhost:" + port + props.getServerContextPath() + "/restorefromtray");
			URLConnection connection = urlobject.openConnection();
			// The custom socket factory and host name check are only installed for HTTPS; a plain
			// HTTP connection is used as opened.
			if (connection instanceof HttpsURLConnection) {
				HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
				httpsConnection.setSSLSocketFactory(sc.getSocketFactory());
				httpsConnection.setHostnameVerifier(allHostsValid);
			}
			in = connection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			return reader.readLine();
		} finally {
			if (in != null) {
				in.close();
			}
		}

	}

	public void statusMessage(String message) {
		PicApportCmdQueue.statusMessage(message);
	}

	/**
	 * JavaFX availability is found by probing for JFXPanel by name; if the class is missing, the
	 * flag stays false and the GUI is built without JavaFX.
	 */
	private void startGui() throws Exception {
		boolean newJavaFxIsAvailable = false;
		try {
			Class.forName("javafx.embed.swing.JFXPanel");
			newJavaFxIsAvailable = true;
		} catch (Exception e) {
		}

		GenLog.dumpFormattedMessage("PicApport.startGui.javaFxIsAvailable="
				+ newJavaFxIsAvailable + " isGuiEnabled="
				+ props.isGuiEnabled());
		if (props.isGuiEnabled()) {
			setDefaultLookAndFeel();
			picApportGui = new PicApportGui(this, props, newJavaFxIsAvailable);
			// The GUI is created only when the properties enable it, so picApportGui stays null in
			// headless runs; every doCmd_ method that uses it checks for null first.
			picApportGui.init(props.getRoots());
		}
	}

	private void setDefaultLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(e);
			} else {
				GenLog.dumpExceptionError("PicApport.setDefaultLookAndFeel", e);
			}
		}
	}

	private void startCmdQueue() {
		new PicApportCmdQueue().start(this);
	}

	private void startTimerService() {
		new PicApportTimerService().start(this);
	}

	/**
	 * Reads console lines until end of input or until shutdown interrupts the thread. The
	 * interrupt flag is only checked after a line has been handled. A failing command is logged
	 * only at trace level 4, and the loop continues.
	 */
	private void startConsoleComandHandler() {
		consoleCommandHandlerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String command;
				do {
					command = StringUtil.getLine(System.in);
					if (command == null) {
						break;
					}

					try {
						PicApportCmdQueue.executeCommand(command);
					} catch (Exception exc) {
						if (GenLog.isTracelevel(4)) {
							GenLog.dumpException(exc);
						}
					}
				} while (!Thread.currentThread().isInterrupted());

				GenLog.dumpInfoMessage("Thread ConsoleCommandHandler terminated");
				// Clearing the field means a later shutdown no longer tries to interrupt a thread
				// that has already ended.
				consoleCommandHandlerThread = null;
			}
		}, "ConsoleCommandHandler");
		consoleCommandHandlerThread.start();
	}

	/**
	 * A failure here does not abort init: it is reported through handleException, serverStarted
	 * stays false, and the serverconfig command is issued with ERROR.
	 */
	private void startServer() throws Exception {
		boolean terminate = true;

		try {
			this.statusMessage(res.getString("Status.StartServer"));
			server = new PicApportServer();
			server.startServer(props, directoryServices);
			terminate = false;
			serverStarted = true;
		} catch (Exception ex1) {
			handleException("(re)start server:", ex1);
		}

		if (terminate) {
			PicApportCmdQueue.executeCommand("serverconfig ERROR");
		}
	}

	/**
	 * Returns whether startDatabase created a new database. When the GUI is enabled an opening
	 * animation is shown, and the finally block removes it even if opening the database throws.
	 */
	private boolean startDatabase() {
		try {
			if (PicApportProperties.getInstance().isGuiEnabled()) {
				PanelDbOpenAnimation.createPanelAsync();
			}
			this.statusMessage(res.getString("Status.StartDatabase"));
			picApportDB = new PicApportDBService();
			boolean createNewDb = picApportDB.startDatabase(props);
			return createNewDb;
		} finally {
			if (PicApportProperties.getInstance().isGuiEnabled()) {
				PanelDbOpenAnimation.destroyPanelAsync();
			}
		}
	}

	/**
	 * The directory server must be started before the FileSystemMonitor and GroovyManager are
	 * handed to it; the FileSystemMonitor is also published globally for other code. newDatabase
	 * is not read in this method.
	 */
	private void startDirectoryServices(boolean newDatabase) {
		this.statusMessage(res.getString("Status.StartRobot"));
		
		SimpleDirectoryServer picApportSimpleDirectoryServices = new SimpleDirectoryServer();
		directoryServices = picApportSimpleDirectoryServices;
		picApportSimpleDirectoryServices.start(props);

		fileSystemMonitor = new FileSystemMonitor(directoryServices);
		fileSystemMonitor.start();
		FileSystemMonitor.setGlobalInstance(fileSystemMonitor);

		GroovyManager.getInstance().setDirectoryServices(directoryServices);


	}


	private void startFetchmailServices() {
		this.statusMessage(res.getString("Status.StartFetchmail"));
		fetchmailService = new FetchmailService();
		fetchmailService.start(props);
	}

	/**
	 * Chooses the home as <user.home>/<PICAPPORT_DIRECTORY>, and falls back to the picapport.home
	 * system property only when that directory does not exist yet. The log and Let's Encrypt
	 * directories default to subdirectories of the home, unless the ccLogDirectory or
	 * paLetsEncryptDirectory system property is already set.
	 */
	private void createDirsAndLoadProps() {
		this.userHome = PicApportUtil
				.getAbsolutePath(new File(System.getProperty("user.home")));
		this.picApportHome = this.userHome + File.separator
				+ PICAPPORT_DIRECTORY;
		if (!new File(picApportHome).exists()) {
			String systemDir = System.getProperty("picapport.home");
			if (systemDir != null) {
				this.userHome = PicApportUtil.getAbsolutePath(new File(
						systemDir));
				this.picApportHome = this.userHome + File.separator
						+ PICAPPORT_DIRECTORY;
			}
		}

		this.picApportLogfiles = System.getProperty("ccLogDirectory",
				this.picApportHome + File.separator + "logfiles");
		// Writes the chosen value back, so the default becomes visible to later readers of
		// ccLogDirectory as well.
		System.setProperty("ccLogDirectory", this.picApportLogfiles);

		this.picApportLetsEncryptDir = System.getProperty(
				"paLetsEncryptDirectory",
				this.picApportHome + File.separator + "letsencrypt");
		System.setProperty("paLetsEncryptDirectory", picApportLetsEncryptDir);


		// All three directories are created before GenLogFileManager.init, so logging has
		// somewhere to write.
		new File(picApportHome).mkdirs();
		new File(picApportLogfiles).mkdirs();
		new File(picApportLetsEncryptDir).mkdirs();

		GenLogFileManager.init("picapport", 10);
		getVersion();
		GenLog.dumpVersionMessage(getVersionStringLong());
		GenLog.dumpVersionMessage("java.runtime.version: "
				+ System.getProperty("java.runtime.version", "@NA"));
		GenLog.dumpVersionMessage("java.version: "
				+ System.getProperty("java.version", "@NA"));
		GenLog.dumpVersionMessage("java.vm.version: "
				+ System.getProperty("java.vm.version", "@NA"));
		GenLog.dumpVersionMessage("java.vm.vendor: "
				+ System.getProperty("java.vm.vendor", "@NA"));
		GenLog.dumpVersionMessage("java.vm.name: "
				+ System.getProperty("java.vm.name", "@NA"));
		GenLog.dumpVersionMessage("java.specification.version: "
				+ System.getProperty("java.specification.version", "@NA"));
		GenLog.dumpVersionMessage("java.vm.specification.version: "
				+ System.getProperty("java.vm.specification.version", "@NA"));
		GenLog.dumpVersionMessage("java.class.path: "
				+ System.getProperty("java.class.path", "@NA"));
		GenLog.dumpVersionMessage("os.name: "
				+ System.getProperty("os.name", "@NA"));
		GenLog.dumpVersionMessage("os.version: "
				+ System.getProperty("os.version", "@NA"));
		GenLog.dumpVersionMessage("os.arch: "
				+ System.getProperty("os.arch", "@NA"));
		GenLog.dumpVersionMessage("file.separator: "
				+ System.getProperty("file.separator", "@NA"));
		GenLog.dumpVersionMessage("path.separator: "
				+ System.getProperty("path.separator", "@NA"));

		GenLog.dumpVersionMessage("user.dir: "
				+ System.getProperty("user.dir", "@NA"));
		GenLog.dumpVersionMessage("user.home: "
				+ System.getProperty("user.home", "@NA"));
		GenLog.dumpVersionMessage("user.name: "
				+ System.getProperty("user.name", "@NA"));

		setDefautSystemPropertyIfNotSet("log.console.level", "WARNING",
				"OrientDB configuration");
		setDefautSystemPropertyIfNotSet("storage.diskCache.bufferSize", "512",
				"OrientDB configuration");

		setDefautSystemPropertyIfNotSet(
				"com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true",
				"JAXB Java 17 Support");

		setDefautSystemPropertyIfNotSet(
				"log4j2.formatMsgNoLookups",
				"true",
				"CVE-2021-44228: Apache Log4j2 JNDI features do not protect against attacker controlled LDAP and other JNDI related endpoints.");

		Runtime rt = Runtime.getRuntime();
		// Decimal megabytes here (bytes / 1,000,000), unlike dumpMemoryUsage, which divides by
		// 1024 * 1024.
		int div = 1000000;
		GenLog.dumpFormattedMessage("java.runtime totalMemory="
				+ (rt.totalMemory() / div) + "mb maxMemory="
				+ (rt.maxMemory() / div) + "mb freeMemory="
				+ (rt.freeMemory() / div) + "mb processors="
				+ rt.availableProcessors());
		printVmArgs();

		GenLog.dumpFormattedMessage("PicApport home=" + picApportHome);
		GenLog.dumpFormattedMessage("PicApport logging to " + picApportLogfiles);

		// Below trace level 4 Jetty logging is switched off through its system property.
		if (!GenLog.isTracelevel(4)) {
			GenLog.dumpFormattedMessage("org.eclipse.jetty.LEVEL set to OFF");
			System.setProperty("org.eclipse.jetty.LEVEL", "OFF");
		}

	}

	/**
	 * A value given on the command line with -D is kept; otherwise newDefaultValue is set.
	 * description only appears in the log line.
	 */
	private void setDefautSystemPropertyIfNotSet(String key, String newDefaultValue,
			String description) {
		try {
			if (null == System.getProperty(key)) {
				System.setProperty(key, newDefaultValue);
				GenLog.dumpFormattedMessage("SystemProperty: " + key
						+ " not set. PicApport sets default to:" + newDefaultValue + " ("
						+ description + ")");
			} else {
				GenLog.dumpFormattedMessage("SystemProperty: " + key
						+ " has been set with -Doption to:" + newDefaultValue + " (" + description + ")");
			}
		} catch (Exception e) {
			GenLog.dumpException(e);
		}
	}

	/**
	 * Logs each JVM argument. Throwable is caught so that a failing management bean cannot stop
	 * startup.
	 */
	private void printVmArgs() {
		try {
			for (String arg : ManagementFactory.getRuntimeMXBean()
					.getInputArguments()) {
				GenLog.dumpFormattedMessage("java.runtime.argument: " + arg);
			}
		} catch (Throwable t) {
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(t);
			} else {
				GenLog.dumpExceptionError("PicApport.printVmArgs", t);
			}
		}
	}

	/**
	 * Creates the mail and upload directories. It then empties the upload temp directory, so files
	 * left there by an earlier run are removed at each start. A failure to clean it is only
	 * logged.
	 */
	private void createSubDirs() {
		MailAccountDefinition.createMailDefinitionDirectory();
		MailAccountDefinition.createMailTempDirectory();
		MailAccountDefinitionTemplate.createMailTemplatesDirectory();

		PicApportUploadServlet.getUploadTempDirectory().mkdirs();

		try {
			FileUtils
					.cleanDirectory(PicApportUploadServlet.getUploadTempDirectory());
		} catch (IOException e) {
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(e);
			} else {
				GenLog.dumpExceptionError(
						"PicApport.createSubDirs.cleanUploadDir", e);
			}
		}
	}

	/**
	 * Returns the trimmed text after the first '=': "-configfile= /tmp/pa.properties" gives
	 * "/tmp/pa.properties". Without '=', indexOf returns -1, so the whole argument is returned; a
	 * null argument throws inside the try and yields "".
	 */
	public String getArgValue(String arg) {
		String rc = "";
		try {
			rc = arg.substring(arg.indexOf('=') + 1).trim();
		} catch (Exception ex) {
		}

		return rc;
	}

	/**
	 * The first argument that starts with -configfile (any case) selects the config file, and a
	 * missing file throws IllegalArgumentException, which ends startup through main. Without that
	 * argument the default picapport.properties in the home is used. All arguments are also passed
	 * to props.init.
	 */
	private void loadProps(String[] args) throws Exception {
		File configFile = null;
		String configArg = "";

		for (int i = 0; i < args.length; i++) {
			if (args[i].toLowerCase().startsWith("-configfile")) {
				configArg = args[i];
				configFile = new File(getArgValue(args[i]));
				break;
			}
		}

		if (configFile != null) {
			if (!configFile.exists()) {
				throw new IllegalArgumentException(configArg + " does not exist.");
			}
		} else {
			configFile = new File(this.picApportHome + File.separator
					+ PROPERTY_FILENAME);
		}

		if (configFile != null) {
			GenLog.dumpFormattedMessage("Loading config File: "
					+ PicApportUtil.getAbsolutePath(configFile));
		} else {
			GenLog.dumpFormattedMessage("No config file found.");
		}
		props = new PicApportProperties();
		props.init(new File(this.picApportHome), configFile, args);
	}

	/**
	 * Runs only when SSL is enabled, the SSL provider is letsencrypt (any case) and a non-blank
	 * domain name is set. Errors are logged, and startup continues without the service.
	 */
	private void initLetsEncryptService() {
		if (props == null || !props.getServerSSL()
				|| !"letsencrypt".equalsIgnoreCase(props.getServerSSLProvider())) {
			return;
		}

		try {
			File keystorefile = new File(props.getServerSSLKeystore());
			File directory = new File(this.picApportLetsEncryptDir);
			String myDomain = props.getServerDomainName();
			if (myDomain != null && myDomain.trim().length() > 0) {
				// The service configuration is loaded from service.properties in the Let's Encrypt
				// directory.
				LetsEncryptService.Config instance = (LetsEncryptService.Config) new LetsEncryptService.Config()
						.load(new File(directory, "service.properties"));
				letsEncryptService = new LetsEncryptService(
						directory,
						keystorefile,
						"JKS",
						props.getServerSSLTrustPassword(),
						myDomain,
						props.getServerLetsEncryptPort(),
						false,
						instance,
						new Runnable() {
							@Override
							public void run() {
								// This callback can run before startServer has created the server,
								// so a null server is skipped.
								if (server != null) {
									try {
										server.doRestartSSL();
									} catch (Exception e) {
										if (GenLog
												.isTracelevel(4)) {
											GenLog.dumpException(e);
										} else {
											GenLog.dumpExceptionError(
													"PicApport.initLetsEncryptService.letsEncryptService.doRestart",
													e);
										}
									}
								}
							}
						});

				letsEncryptService.start();
			}
		} catch (Exception e) {
			GenLog.dumpErrorMessage("LetsEncryptService can't be initilaized: "
					+ e.toString());
			GenLog.dumpException(e);
		}
	}

	/**
	 * The same pattern appears in several init methods: build the manager, resolve its directory
	 * under the home through PicApportProperties.getInstance(), publish it globally, then init it.
	 */
	private void initPlugins() {
		PluginManager pm = new PluginManager();
		File directory = new File(PicApportUtil
				.getAbsolutePath(PicApportProperties.getInstance()
						.getFileInPicApportHome(PluginManager.DIRECTORY_PLUGINS)));
		PluginManager.setGlobalInstance(pm);
		pm.init(directory);
	}

	private void initFuzzySearch() {
		FuzzySearchManager manager = new FuzzySearchManager();
		File directory = new File(
				PicApportUtil
						.getAbsolutePath(PicApportProperties.getInstance()
								.getFileInPicApportHome(
										FuzzySearchManager.DIRECTORY_THESAURUS)));
		FuzzySearchManager.setGlobalInstance(manager);
		manager.init(directory);
	}

	private void initMapManager() {
		MapManager m = new MapManager();
		File d = new File(PicApportUtil.getAbsolutePath(PicApportProperties.getInstance()
				.getFileInPicApportHome(MapManager.DIRECTORY_MAPS)));
		MapManager.setGlobalInstance(m);
		m.init(d);
	}

	/**
	 * The add-on auto-execution manager is started before the GroovyManager is created.
	 * startDirectoryServices later hands the directory services to the GroovyManager through
	 * getInstance.
	 */
	private void initGroovy() {
		AddonAutoExecutionManager aaem = new AddonAutoExecutionManager();
		AddonAutoExecutionManager.setGlobalInstance(aaem);
		aaem.start();

		GroovyManager gm = new GroovyManager();
		File directory = new File(PicApportUtil
				.getAbsolutePath(PicApportProperties.getInstance()
						.getFileInPicApportHome(GroovyManager.DIRECTORY_GROOVY)));
		GroovyManager.setGlobalInstance(gm);
		gm.init(directory);
	}

	private void initPhotoProcessor() {
		PhotoProcessor processor = new PhotoProcessor();
		processor.init();
		PhotoProcessor.setGlobalInstance(processor);
		photoProcessor = processor;
	}

	private void initPhotoCache() {
		PicApportPhotoCache fc = new PicApportFilePhotoCache();
		fc.init(new File(props.getFotoJpgCachePath()));
		PicApportPhotoCache.setGlobalInstance(fc);
	}

	private void initScreenManager() {
		PicApportScreenManager sm = new PicApportScreenManager();
		sm.init();
		PicApportScreenManager.setGlobalInstance(sm);
	}


	private void initWebApiSessionManager() {
		PicApportWebApiSessionManager sm = new PicApportWebApiSessionManager();
		sm.init();
		PicApportWebApiSessionManager.setGlobalInstance(sm);
	}

	/**
	 * CcUser2Exception from the user database is not caught, so it ends startup in main. The role
	 * filter manager needs the user manager's getCcum(), so it must be initialized after
	 * manager.init.
	 */
	private void initUserServices() throws CcUser2Exception {
		UserManager manager = new UserManager();
		File directory = new File(
				PicApportUtil.getAbsolutePath(PicApportProperties.getInstance()
						.getFileInPicApportHome(UserManager.DIRECTORY_USERS)));
		GenLog.dumpFormattedMessage("Initialize user database in "
				+ directory.getAbsolutePath());
		UserManager.setGlobalInstance(manager);
		manager.init(directory);
		RoleFilterManager filterManager = new RoleFilterManager();
		RoleFilterManager.setGlobalInstance(filterManager);
		filterManager.init(manager.getCcum());
	}

	private void initQuerymanager() {
		PicApportQueryManager manager = new PicApportQueryManager();
		File directory = PicApportProperties.getInstance()
				.getFileInPicApportHome(PicApportQueryManager.DIRECTORY_QUERIES);
		directory.mkdirs();
		manager.setQueryDirectrory(directory);
		PicApportQueryManager.setGlobalInstance(manager);
	}

	private void initDesignManager() {
		PicApportDesignManager manager = new PicApportDesignManager();
		File directory = PicApportProperties.getInstance()
				.getFileInPicApportHome(PicApportDesignManager.DIRECTORY_DESIGNS);
		directory.mkdirs();
		manager.setDesignDirectory(directory);

		PicApportDesignManager.setGlobalInstance(manager);
	}

	private void initPhotoSyncManager() {
		PicApportPhotoSyncManager manager = new PicApportPhotoSyncManager();
		File photoSyncDirectory = PicApportProperties.getInstance().getFileInPicApportHome(
				PicApportPhotoSyncManager.DIRECTORY_PHOTOSYNC);
		manager.setPhotoSyncDirectory(photoSyncDirectory);
		PicApportPhotoSyncManager.setGlobalInstance(manager);
	}

	/**
	 * The created CcJpegUtils is not kept here; dumpMemoryUsage later reaches it through
	 * CcJpegUtils.getInstance() to report free ImageIO permits, bounded by the configured maximum.
	 */
	private void initJpegUtils() {
		new CcJpegUtils(props.getMaxConcurrentImageIO());
	}

	/**
	 * Stops the components that feed new work first (console, timer, command queue, add-ons), then
	 * the server and the workers. Pending user-tag exports run while the database is still open,
	 * and the GUI goes last so it can show progress. Throwable is caught so that a failure in one
	 * step ends the sequence without propagating.
	 */
	@Override
	public void shutdown() {
		try {
			// doCmd_exit and the registered shutdown hook can both arrive here; only the first
			// call does any work.
			if (!shutdownInitiated) {
				shutdownInitiated = true;
				GenLog.dumpFormattedMessage("PicApport.shutdown initiated...");
				if (picApportGui != null) {
					picApportGui.statusMessage(res.getString("Status.ShutdownInProgress"), Color.RED);

				}

				if (consoleCommandHandlerThread != null) {
					consoleCommandHandlerThread.interrupt();
				}
				PicApportTimerService.stopTimer();
				PicApportCmdQueue.stopQueue();
				AddonAutoExecutionManager.getInstance().stop();

				if (server != null) {
					GenLog.dumpInfoMessage("PicApport.shutdown server...");
					server.terminateServer();
				}

				if (photoProcessor != null) {
					GenLog.dumpInfoMessage("PicApport.shutdown photoProcessor...");
					photoProcessor.terminate();
				}

				if (fetchmailService != null) {
					GenLog.dumpInfoMessage("PicApport.shutdown fetchmail services...");
					fetchmailService.stop();
				}
				if (fileSystemMonitor != null) {
					GenLog.dumpInfoMessage("PicApport.shutdown FileSystemMonitor...");
					fileSystemMonitor.stop();
				}

				if (directoryServices != null) {
					GenLog.dumpInfoMessage("PicApport.shutdown direcory services...");
					directoryServices.stop();
				}

				GenLog.dumpInfoMessage("PicApport.shutdown dbWorkers...");
				DbWorker.stopAllWorkers();
				// Must come after DbWorker.stopAllWorkers and before stopDatabase, because the
				// export needs an open database wrapper.
				checkForPendingExportsBeforeShutdown();


				if (picApportDB != null) {
					GenLog.dumpInfoMessage("PicApport.shutdown database...");
					picApportDB.stopDatabase();
				}

				if (picApportGui != null) {
					GenLog.dumpInfoMessage("PicApport.shutdown gui...");
					picApportGui.terminate();
				}

				GenLog.dumpFormattedMessage("PicApport.shutdown completed.");
			}
		} catch (Throwable t) {
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(t);
			} else {
				GenLog.dumpExceptionError("PicApport.shutdown", t);
			}
		}
	}

	private void checkForPendingExportsBeforeShutdown() {
		try {
			try (DbWrapper db = PicApportDBService.getInstance().getDbWrapper()) {
				db.exportUserTagsBeforShutdown();
			}
		} catch (Exception e) {
			GenLog.dumpException(e);
		}

	}

	/**
	 * Resolves the icon relative to this class's package, in server/web/images.
	 */
	@Override
	public ImageIcon loadIcon(String iconName) {
		return new ImageIcon(PicApport.class.getResource("server/web/images/"
				+ iconName));
	}

	/**
	 * Logs the full exception at trace level 4, otherwise a short error. With the GUI enabled the
	 * error is also shown there, which relies on startGui having set picApportGui.
	 */
	private void handleException(String theMethod, Exception ex) {
		if (GenLog.isTracelevel(4)) {
			GenLog.dumpException(ex);
		} else {
			GenLog.dumpExceptionError(theMethod, ex);
		}

		if (props.isGuiEnabled()) {
			picApportGui.statusMessageError(ex);
		}
	}

	public boolean isCrawlerRunning() {
		return directoryServices.isCrawlerRunning();
	}

	public boolean isFetchmailRunning() {
		return fetchmailService.isFetching();
	}

	/**
	 * Runs the garbage collector first, so the used and free figures reflect the heap after
	 * collection. Values are in MiB by integer division, so 268435456 bytes show as 256.
	 */
	public void dumpMemoryUsage() {
		int div = 1024 * 1024;
		Runtime rt = Runtime.getRuntime();
		rt.gc();

		GenLog.dumpMessage("----- Heap utilization statistics [MB] -----");
		GenLog.dumpMessage("      Used Memory:"
				+ (rt.totalMemory() - rt.freeMemory()) / div);
		GenLog.dumpMessage("      Free Memory:" + rt.freeMemory() / div);
		GenLog.dumpMessage("      Total Memory available:" + rt.totalMemory()
				/ div);
		GenLog.dumpMessage("      Max Memory available:" + rt.maxMemory() / div);
		GenLog.dumpMessage("      Availabe permits ImageIO:"
				+ CcJpegUtils.getInstance().getAvailablePermits());
		fotoListCache.dumpStatus();
	}

	public void dumpEnv() {
		GenLog.dumpSystemProperties(true);
		PicApportProperties.getInstance().printInitialValues();
	}

	/**
	 * Shuts down first and then exits with the code parsed from the command. When the JVM then
	 * runs the shutdown hook, shutdown finds shutdownInitiated set and returns at once.
	 */
	public void doCmd_exit(String command) {
		shutdown();
		int code = StringUtil.string2int(command);
		GenLog.dumpFormattedMessage("PicApport.exit: Exitcode=" + code);
		System.exit(code);
	}

	/**
	 * Available only when the restart handler reports support. The restart request passes true
	 * when the argument is dbinit (any case); afterwards this process exits with 0.
	 */
	public void doCmd_restartpicapportserver(String command) {
		if (picApportRestartHandler.restartIsAvailabe()) {
			shutdown();
			try {
				picApportRestartHandler.restartCurrentProcess("dbinit"
						.equalsIgnoreCase(command));
			} catch (Exception e) {
				GenLog.dumpException(e);
			}
			System.exit(0);
		} else {
			GenLog.dumpFormattedMessage("PicApport.restartpicapportserver is not available. At least a Java version 9 is required.");
		}
	}

	public void doCmd_restorefromtray(String command) {
		if (this.picApportGui != null) {
			picApportGui.restoreFromTray();
		}
	}

	public void doCmd_clearphotocache(String command) {
		try {
			GenLog.dumpInfoMessage("PicApport.doCmd_clearphotocache: Clearing cache: Available Cache: before "
					+ (PicApportPhotoCache.getInstance()
							.getAvailableSpaceForCache() / 1024) + "kb");
			PicApportPhotoCache.getInstance().clearCache();
			GenLog.dumpInfoMessage("PicApport.doCmd_clearphotocache: Clearing cache: Available Cache: after "
					+ (PicApportPhotoCache.getInstance()
							.getAvailableSpaceForCache() / 1024) + "kb");
		} catch (IOException e) {
			GenLog.dumpException(e);
		}
	}

	public void doCmd_hideintotray(String command) {
		if (this.picApportGui != null) {
			picApportGui.hideIntoTray();
		}
	}

	/**
	 * Any argument other than exactly "silent" starts a non-silent crawl.
	 */
	public void doCmd_startcrawler(String command) {
		if (this.directoryServices != null) {
			this.directoryServices.startCrawl("silent".equals(command));
		}
	}

	public void doCmd_startfetchmail(String command) {
		if (this.fetchmailService != null) {
			try {
				this.fetchmailService.startFetchMail();
			} catch (IOException e) {
			}
		}
	}

	public void doCmd_serverconfig(String command) {
		if (this.picApportGui != null) {
			this.picApportGui.serverConfig(command);
		}
	}

	/**
	 * Each database command hands an IdbFunction to DbWorker.start; getID returns the command's
	 * name, and doFunction receives the database wrapper and the worker that runs it.
	 */
	public void doCmd_dbservice(String command) {
		DbWorker.start(new DbWorker.IdbFunction() {

			@Override
			public void doFunction(DbWrapper db, DbWorker worker) throws Exception {
				db.dbservice(worker);
			}

			@Override
			public String getID() {
				return "dbservice";
			}
		});
	}

	public void doCmd_exportmetadata(String command) {
		DbWorker.start(new DbWorker.IdbFunction() {

			@Override
			public void doFunction(DbWrapper db, DbWorker worker) throws Exception {
				db.exportmetadata(worker);
			}

			@Override
			public String getID() {
				return "exportmetadata";
			}
		});
	}

	public void doCmd_exportkeywords(String command) {
		DbWorker.start(new DbWorker.IdbFunction() {

			@Override
			public void doFunction(DbWrapper db, DbWorker worker) throws Exception {
				db.exportkeywords(worker);
			}

			@Override
			public String getID() {
				return "exportkeywords";
			}
		});
	}

	public void doCmd_exportusertags(String command) {
		DbWorker.start(new DbWorker.IdbFunction() {

			@Override
			public void doFunction(DbWrapper db, DbWorker worker) throws Exception {
				db.exportusertags(worker);
			}

			@Override
			public String getID() {
				return "exportusertags";
			}
		});
	}

	/**
	 * The command text is passed unchanged to importusertags.
	 */
	public void doCmd_importusertags(String command) {
		DbWorker.start(new DbWorker.IdbFunction() {

			@Override
			public void doFunction(DbWrapper db, DbWorker worker) throws Exception {
				db.importusertags(worker, command);
			}

			@Override
			public String getID() {
				return "importusertags";
			}
		});
	}

	public void doCmd_stopdbworker(String command) {

		DbWorker.stopAllWorkers();

	}

	public void doCmd_statusmessage(String command) {
		if (this.picApportGui != null) {
			this.picApportGui.statusMessage(command);
		}
	}

	public void doCmd_crawlermessage(String command) {
		if (this.picApportGui != null) {
			this.picApportGui.statusMessageCrawler(command);
		}
	}

	/**
	 * After the root is removed, the dbservice command is issued; any failure is reported through
	 * handleException.
	 */
	public void doCmd_removeroot(String command) {
		try {
			this.directoryServices.removeRoot(command);
			PicApportCmdQueue.executeCommand("dbservice");
		} catch (Exception ex1) {
			handleException("removeroot:", ex1);
		}
	}

	/**
	 * Expects "name,path". The split is limited to 2, so the path may contain commas: "Trips,
	 * /photos/a,b" gives name "Trips" and path "/photos/a,b". Without a comma dirs[1] throws,
	 * which handleException reports.
	 */
	public void doCmd_addroot(String command) {
		try {
			String[] dirs = command.split(CMD_SEPARATOR, 2);
			directoryServices.addRoot(new RootFolder(dirs[0].trim(),
					new File(dirs[1].trim())));
		} catch (Exception ex1) {
			handleException("addroot:", ex1);
		}
	}

	public void doCmd_signalrootremoved(String command) {
		if (this.picApportGui != null) {
			this.picApportGui.removeRoot(command);
		}
	}

	public void doCmd_reloadqueries(String command) {
		try {
			PicApportQueryManager.getInstance().reloadMap();
		} catch (Exception ex) {
			handleException("reloadqueries:", ex);
		}
	}

	public void doCmd_reloaddesigns(String command) {
		try {
			PicApportDesignManager.getInstance().reloadMap();
		} catch (Exception ex) {
			handleException("reloaddesigns:", ex);
		}
	}

	public void doCmd_reloadaddons(String command) {
		try {
			GroovyManager gm = GroovyManager.getInstance();
			gm.reloadGroovyAddons();
		} catch (Exception ex) {
			handleException("reloadaddons:", ex);
		}
	}

	public void doCmd_createqueryicons(String command) {
		try {
			PicApportQueryManager.getInstance().createAllQueryIconsIfRequired();
		} catch (Exception ex) {
			handleException("createqueryicons:", ex);
		}
	}

	/**
	 * Same "name,path" format as addroot, but there is no catch here, so an argument without a
	 * comma throws to the caller.
	 */
	public void doCmd_signalrootadded(String command) {
		if (this.picApportGui != null) {
			String[] dirs = command.split(CMD_SEPARATOR, 2);
			this.picApportGui.addRoot(dirs[0].trim(), dirs[1].trim());
		}
	}

	/**
	 * try-with-resources closes the database wrapper even when dumpStatistic throws.
	 */
	public void doCmd_dbstatus(String p1) {
		try (DbWrapper db = picApportDB.getDbWrapper()) {
			db.dumpStatistic();
		}
	}

	/**
	 * Initializes the database, then stores the restart-required message as the user message,
	 * shows it as status, and logs a restart hint.
	 */
	public void doCmd_dbinit(String p1) {
		try (DbWrapper db = picApportDB.getDbWrapper()) {
			db.initDB();
			String msg = res.getString("MsgDbInitRestartServerRequired");
			PicApportStatus.getInstance().setUserMsg(msg);
			PicApportCmdQueue.statusMessage(msg);
			GenLog.dumpMessage(res.getString("MsgRestartServer"));
		}
	}

	public void doCmd_version(String p1) {
		GenLog.dumpVersionMessage(res.getString("Programmname") + " "
				+ getVersionStringForAbout() + " "
				+ Version.getCopyrightString());
	}

	public void doCmd_updateclientcache(String p1) {
		PicApportStatus.getInstance().updateAppCacheVersion();
	}

	public void doCmd_trace(String arg) {
		String[] args = arg.split(CMD_SEPARATOR, 2);
		if (args.length > 0) {
			GenLog.setTraceLevel(args[0]);
		} else {
			GenLog.dumpMessage(GenLog.getCurrentTraceLevelAsString());
		}
	}

	public void doCmd_help(String p1) {
		Method[] methods = this.getClass().getMethods();
		TreeMap<String, Method> methodMap = new TreeMap<String, Method>();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().startsWith("doCmd_")) {
				methodMap.put(methods[i].getName().substring(6), methods[i]);
			}
		}

		Iterator<String> iter = methodMap.keySet().iterator();
		while (iter.hasNext()) {
			String name = (String) iter.next();
			String desc = "";
			try {
				desc = res.getString("cmdhelp-" + name);
			} catch (Exception ex) {
				desc = res.getString("cmdhelp-notavailable");
			}

			if (!"@hide".equals(desc)) {
				GenLog.dumpMessage(name
						+ StringUtil.substString("\n" + desc, "\n", "\n  ")
						+ "\n");
			}
		}
	}

	/**
	 * Logs each interface's name once, and only if it has at least one address, followed by one
	 * URL per address. The URLs always use http and /picapport with the configured port; the URI
	 * constructor puts IPv6 literals in brackets.
	 */
	public void doCmd_networkstatus(String p1) {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				String name = "PicApport Network: " + intf.getDisplayName();
				boolean firstLine = true;
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					if (firstLine) {
						firstLine = false;
						GenLog.dumpFormattedMessage(name);
					}
					InetAddress intfAddress = enumIpAddr.nextElement();
					URI link = new URI("http", null,
							intfAddress.getHostAddress(),
							props.getServerPort(), "/picapport", null, null);
					GenLog.dumpFormattedMessage("              URL: "
							+ link.toString());
				}
			}

		} catch (Exception ex) {
			handleException("ipconfig:", ex);
		}
	}

	public void doCmd_serverstatus(String p1) {
		try {
			server.dumpStatus();
		} catch (Exception ex) {
			handleException("serverstatus:", ex);
		}
	}

	public void doCmd_fsmstatus(String arg) {
		try {
			if (null != fileSystemMonitor && fileSystemMonitor.isActive()) {
				fileSystemMonitor.dumpStatus(GenLog
						.isTracelevel(4) || "list".equalsIgnoreCase(arg));
			} else {
				GenLog.dumpFormattedMessage("FileSystemMonitor not active.");
			}
		} catch (Exception ex) {
			handleException("fsmstatus:", ex);
		}
	}

	/**
	 * Runs the status commands one after another. doCmd_dbstatus has no catch of its own, so an
	 * exception from it ends this sequence before the later reports.
	 */
	public void doCmd_status(String p1) {
		doCmd_env(p1);
		doCmd_heapstatus(p1);
		doCmd_networkstatus(p1);
		doCmd_serverstatus(p1);
		doCmd_webapiserverstatus(p1);
		doCmd_dbstatus(p1);
		doCmd_plugins("status");
		doCmd_sslcert(p1);
		doCmd_screenserverstatus(p1);
		doCmd_fsmstatus(p1);

		doCmd_crawlerstatus(p1);
	}

	public void doCmd_crawlerstatus(String p1) {
		if (this.directoryServices != null) {
			this.directoryServices.dumpStatus();
		}

	}

	public void doCmd_screenserverstatus(String p1) {
		PicApportScreenManager.getInstance().dumpStatus();
	}

	public void doCmd_webapiserverstatus(String p1) {
		PicApportWebApiSessionManager.getInstance().dumpStatus();
	}

	public void doCmd_heapstatus(String p1) {
		dumpMemoryUsage();
	}

	public void doCmd_env(String p1) {
		dumpEnv();
	}

	public void doCmd_clearvidcache(String p1) {
		GenLog.dumpMessage("FIX_ATTN clearvidcache not yet implemented.");
	}

	/**
	 * Does nothing unless both the server object and the start arguments exist. A running server
	 * is stopped; a stopped one is brought back through doCmd_restart("server").
	 */
	public void doCmd_toggleonlineoffline(String p1) {
		if (server != null && args != null) {
			if (serverStarted) {
				GenLog.dumpMessage("Stopping server...");
				server.terminateServer();
				serverStarted = false;
				GenLog.dumpMessage("Server stopped.");
			} else {
				doCmd_restart("server");
			}
		}
	}

	/**
	 * Only "server" is accepted. The properties are re-read from the same config file and
	 * arguments, so edited settings take effect. The lock is then rewritten, so that a later
	 * second instance contacts the possibly new protocol and port.
	 */
	public void doCmd_restart(String arg) {
		if (arg.equals("server")) {
			GenLog.dumpMessage("Restarting server...");

			if (server != null && args != null) {
				try {
					if (serverStarted) {
						server.terminateServer();
						serverStarted = false;
					}
					props.init(new File(this.picApportHome),
							props.getConfigFile(), args);
					startServer();
					updateLock();
					this.statusMessage(res.getString("Status.Started"));

					if (picApportGui != null) {
						picApportGui.updateProperties();
					}

				} catch (Exception e) {
					handleException("restart server:", e);
				}
			} else {
				GenLog.dumpMessage("Server was not started");
			}
		} else {
			GenLog.dumpMessage("Unknown command");
		}
	}

	/**
	 * updatesubstitutes sets the plugin manager's force flag and starts a silent crawl; status
	 * dumps the plugin status.
	 */
	public void doCmd_plugins(String param) {
		if (param.equals("updatesubstitutes")) {
			PluginManager.getInstance().setForceSustituteUpdate(true);
			this.doCmd_startcrawler("silent");
			GenLog.dumpMessage("Substitute files will be updated...");
		} else if (param.equals("status")) {
			PluginManager.getInstance().dumpStatus();
		} else {
			GenLog.dumpMessage("Unknown command");
		}
	}

	/**
	 * Lists every certificate in the configured keystore with issuer, subject, validity range in
	 * the default locale's date format, and SHA1 thumbprint. The local props hides the field of
	 * the same name. A non-X.509 entry would fail the cast and be reported through
	 * handleException.
	 */
	public void doCmd_sslcert(String p1) {
		PicApportProperties props = PicApportProperties.getInstance();
		try {
			for (Certificate c : CertificateUtils.loadAllCertificates(
					new File(props.getServerSSLKeystore()),
					props.getServerSSLPassword())) {
				String thumb = CertificateUtils
						.getThumbPrint((X509Certificate) c);
				X509Certificate x509 = (X509Certificate) c;
				String message = "Issuer:" + x509.getIssuerDN()
						+ "; Subject:" + x509.getSubjectDN() + "; valid:"
						+ DateFormat.getDateInstance().format(x509.getNotBefore())
						+ "-"
						+ DateFormat.getDateInstance().format(x509.getNotAfter())
						+ "; SHA1-Fingerprint:" + thumb;
				GenLog.dumpFormattedMessage("SSL certificate " + message);
			}
		} catch (Exception e) {
			handleException("sslcert:", e);
		}
	}

	/**
	 * status, check, update and startstop (any case) are accepted; after any of them the service
	 * state is logged. Any other argument logs Unknown command.
	 */
	public void doCmd_letsencrypt(String p1) {
		boolean dumpState = false;
		if (letsEncryptService == null) {
			GenLog.dumpFormattedMessage("Let's Encrypt service is not initialized");
		} else {
			if ("status".equalsIgnoreCase(p1)) {
				dumpState = true;
			} else if ("check".equalsIgnoreCase(p1)) {
				letsEncryptService.check();
				dumpState = true;
			} else if ("update".equalsIgnoreCase(p1)) {
				letsEncryptService.update();
				dumpState = true;
			} else if ("startstop".equalsIgnoreCase(p1)) {
				letsEncryptService.startstop();
				dumpState = true;
			} else {
				GenLog.dumpMessage("Unknown command");
			}

			if (dumpState) {
				GenLog.dumpFormattedMessage(letsEncryptService.getState()
						.toString());
			}
		}
	}


	static void start(final String[] args) {
		main(args);
	}

	/**
	 * Exits through doCmd_exit with an empty code, and only if main has created the instance.
	 */
	static void stop(final String args[]) {
		if (picApport != null) {
			picApport.doCmd_exit("");
		}
	}

	protected static PicApportRestartHandler getRestartHandler() {
		return picApport.picApportRestartHandler;
	}

	/**
	 * The directory-name override is read before init, because createDirsAndLoadProps builds the
	 * home path from it. Any Throwable from init is logged (in full at trace level 3) and ends the
	 * process with status 1.
	 */
	public static void main(final String[] args) {
		try {
			PicApportRestartHandler picApportRestartHandler = new PicApportRestartHandler(args);

			PICAPPORT_DIRECTORY = System.getProperty("picapport.directory", PICAPPORT_DIRECTORY);

			picApport = new PicApport();
			picApport.init(picApportRestartHandler, args);
		} catch (Throwable t) {
			if (GenLog.isTracelevel(3)) {
				GenLog.dumpException(t);
			} else {
				GenLog.dumpExceptionError("PicApport.main", t);
			}
			System.exit(1);
		}
	}
}
