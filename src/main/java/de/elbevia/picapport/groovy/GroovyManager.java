/*
 * Finds a Groovy runtime, first on this class's own class loader and otherwise by unpacking
 * apache-groovy-binary-*.zip archives from the groovy directory and loading the unpacked jar
 * through a new URLClassLoader. It binds groovy.util.Eval.me by reflection to evaluate
 * expressions. Once a runtime is present, it unpacks pag*.zip add-on archives into subdirectories,
 * compiles every .groovy script found one level below the directory, and files each resulting
 * object into one of three registries. The registries, the chosen class loader and the runtime
 * flag are shared state, reset together whenever loading fails. init must run first because it
 * creates the config logger that almost every other method writes to.
 */
package de.elbevia.picapport.groovy;

import de.elbevia.picapport.IPicApportDirectoryServices;
import de.elbevia.picapport.plugins.PluginManager;
import de.elbevia.picapport.userservices.UserSession;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.brarara.util.GenLog;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GroovyManager
{

    /* Directory name where Groovy Jar, scripts and plugins are stored */
    public static String DIRECTORY_GROOVY = "groovy";

    /*
     * Singleton
     */
    private static GroovyManager instance;

    /*
     * Access to Servlet
     */
    private IPicApportDirectoryServices directoryServices = null;

    /**
     * Set true only in tryToLoadGroovy, after Eval.me has been resolved. Every failure path resets
     * it to false. It gates evaluation, add-on loading and the has* queries.
     */
    private boolean groovyRuntimeInstalled = false;

    /**
     * Created in init, so calling any logging method before init throws a NullPointerException.
     */
    private GroovyConfigLogger groovyConfigLog = null;

    private File groovyDirectory;

    /**
     * The loader that resolved groovy.util.Eval: either this class's own loader or a
     * URLClassLoader over the unpacked runtime jar. It is also the parent of every
     * GroovyClassLoader created for add-ons.
     */
    private ClassLoader clGroovy;
    /**
     * The static method Eval.me(String), which is why it is invoked with a null receiver.
     */
    private Method groovyEvaluateMe;

    /**
     * This registry and the two below are cleared and refilled on every loadGroovyAddons pass.
     */
    private final PathFilterProcessor pathFilterProcessor = new PathFilterProcessor();

    private final PhotoFileProcessorManager photoFileProcessorManager = new PhotoFileProcessorManager();

    private final DatabasePhotoFieldManager databasePhotoFieldManager = new DatabasePhotoFieldManager();

    /**
     * Replaced with a fresh loader on every add-on load, so each reload compiles scripts against
     * new class definitions.
     */
    private GroovyClassLoader groovyClassLoader;

    public static GroovyManager getInstance()
    {
        return instance;
    }

    public static void setGlobalInstance( GroovyManager inst )
    {
        instance = inst;
    }

    /**
     * Init Groovy
     *
     */
    public void init( File aGroovyDirectory )
    {

        // The directory must be stored before the logger is created, because the logger is built
        // from getGroovyDirectory().
        groovyDirectory = aGroovyDirectory;

        /*
         * Check or create Groovy Directory
         */
        if ( !groovyDirectory.exists() ) {
            // mkdirs also creates missing parents, so a nested path works on first start.
            groovyDirectory.mkdirs();
        }

        /* Create and init Logfile after we have groovy directory*/
        createAndInitConfigLogfile();

        // A runtime on the classpath wins, and the zip scan runs only when that lookup fails.
        if ( !loadGroovyFromClasspath() ) {
            /* Search the groovy directory for a Groovy runtime */
            groovyConfigLog.addLogEntryInfo( "Search for Groovy runtime (" + "apache-groovy-binary-*.zip) in " + getGroovyDirectory().getAbsolutePath() );
            scanForGroovyZips( aGroovyDirectory );
        }

        // Either loading path sets the flag, so add-ons load no matter where the runtime came
        // from.
        if ( isGroovyRuntimeInstalled() ) {
            /* Search for groovy add-ons and load them */
            loadGroovyAddons( aGroovyDirectory );
        }
        else {
            groovyConfigLog.addLogEntryInfo( "No Groovy runtime found in " + getGroovyDirectory().getAbsolutePath() );
        }

        /* Ok, Modules loaded or we do nothing */
    }

    /**
     * - Create and init config log
     *
     */
    private final void createAndInitConfigLogfile()
    {
        /* init Log-File */
        groovyConfigLog = new GroovyConfigLogger( getGroovyDirectory() );
    }

    /**
     * @return the groovyConfigLog
     */
    public final GroovyConfigLogger getGroovyConfigLog()
    {
        return groovyConfigLog;
    }

    /**
     * Set the directory services used to rescan directories
     *
     * @param obj
     */
    public void setDirectoryServices( IPicApportDirectoryServices obj )
    {
        directoryServices = obj;
    }

    /**
     * Refresh directory in navigator.
     * Invoke correspondent function in servlet context so
     * this class does not need a Servlet API
     *
     * @param dir
     */
    public void rescanDirectoryAfterUpdate( File dir )
    {
        try
        {
            // With no directory services set, the rescan is silently skipped.
            if ( null != directoryServices ) {
                directoryServices.rescanDirectoryAfterUpdate( dir );
            }
        }
        catch ( Exception e )
        {
            // Failures are only logged, so an add-on that requests a rescan never sees an
            // exception.
            GenLog.dumpException( e );
        }
    }

    /*
     * Getter and Setter
     */
    private File getGroovyDirectory()
    {
        return groovyDirectory;
    }

    public boolean isGroovyRuntimeInstalled()
    {
        return groovyRuntimeInstalled;
    }

    /**
     * Evaluate some simple groovy expression
     *
     * @param expression
     * @return evaluated object or null if evaluation failed
     */
    public Object invokeEvaluateMe( String expression )
    {
        // Passes false for the installation check, so this returns null whenever no runtime is
        // installed.
        return invokeEvaluateMe( expression, false );
    }

    /**
     * Evaluate some simple Groovy expression to check installation
     *
     * @param expression
     * @param installationCheck check prior to install
     * @return evaluated object or null if evaluation failed
     */
    private Object invokeEvaluateMe( String expression, boolean installationCheck )
    {
        Object res = null;
        // A true installationCheck lets evaluation run before the runtime flag is set.
        if ( installationCheck || isGroovyRuntimeInstalled() ) {
            try
            {
                // The result is whatever the Groovy expression yields; for example,
                // "GroovySystem.version" yields the runtime's version string.
                res = groovyEvaluateMe.invoke( null, expression );
            }
            catch ( Exception th )
            {
                // Failures during an installation check are traced only at level 4, as a short
                // message. Other failures are dumped in full at level 4 and otherwise logged as an
                // error summary.
                if ( installationCheck ) {
                    if ( GenLog.isTracelevel( 4 ) ) {
                        GenLog.dumpDebugMessage( "GroovyManager.invokeEvaluateMe: installationCheck: " + th.getLocalizedMessage() );
                    }
                }
                else {
                    if ( GenLog.isTracelevel( 4 ) ) {
                        GenLog.dumpException( th );
                    }
                    else {
                        GenLog.dumpExceptionError( "GroovyManager.invokeEvaluateMe", th );
                    }
                }
            }
        }
        else {
            GenLog.dumpErrorMessage( "Groovy is not installed." );
        }
        // A null result can mean not installed, a failed evaluation, or an expression that
        // evaluated to null.
        return res;
    }

    /**
     * - Search for groovy Add-Ons in with filename pag*.* and install in sub-directory
     *
     * @param groovyDirectory
     */
    private void installGroovyAddons( final File groovyDirectory )
    {
        groovyConfigLog.addLogEntryInfo( "" );
        groovyConfigLog.addLogEntryInfo( "Search for new Add-ons (pag?AddonName-v.v.v.zip) in " + getGroovyDirectory().getAbsolutePath() );
        // Counts only the archives that were unpacked and moved without an exception.
        int change = 0;
        // The glob matches file names that start with "pag" and end in ".zip", directly in the
        // groovy directory.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(
                Paths.get( groovyDirectory.getAbsolutePath() ),
                "pag*.{zip}" );) {
            for ( Path p : ds ) {
                try {
                    String name = FilenameUtils.getBaseName( p.toFile().getAbsolutePath() );
                    // The add-on name is cut at the first dash. For example, "pagFoo-1.0.0.zip"
                    // has the base name "pagFoo-1.0.0", the dash is at index 6, and the name
                    // becomes "pagFoo". If there is no dash, or the dash is at index 0, the whole
                    // base name is kept.
                    int dash = name.indexOf( "-" );
                    if ( dash > 0 ) {
                        name = name.substring( 0, dash );
                    }
                    File f = new File( groovyDirectory.getAbsolutePath() + File.separator + name );
                    // mkdirs is harmless when the add-on directory already exists from an earlier
                    // install.
                    f.mkdirs();
                    groovyConfigLog.addLogEntryInfo( "Install Groovy Add-on  " + p + " in groovy directory " + name );
                    // Deletes the old .groovy scripts before unpacking, so scripts dropped from a
                    // new add-on version are not loaded again. Other files in the directory are
                    // left in place.
                    try (DirectoryStream<Path> dsGroovy = Files.newDirectoryStream(
                            Paths.get( f.getAbsolutePath() ),
                            "*.{groovy}" );) {
                        for ( Path pGroovy : dsGroovy ) {
                            groovyConfigLog.addLogEntryInfo( "               remove  " + pGroovy );
                            pGroovy.toFile().delete();
                        }
                    }
                    File addon = p.toFile();
                    PluginManager.unzip( addon, f, false );
                    Path source = addon.toPath();
                    Path copied = new File( f.getAbsolutePath() + File.separator + addon.getName() ).toPath();
                    // Moving the zip into its add-on directory takes it out of the top-level
                    // directory, so the next scan does not install it again. REPLACE_EXISTING
                    // overwrites the copy kept from the previous install.
                    Files.move( source, copied, StandardCopyOption.REPLACE_EXISTING );
                    groovyConfigLog.addLogEntryInfo( "               install OK" );
                    change++;
                }
                catch ( Exception ex ) {
                    // This per-archive catch means one broken zip does not stop the others from
                    // installing.
                    groovyConfigLog.addLogEntryError( "Failed to install " + p.toFile().getAbsolutePath() );
                    groovyConfigLog.addException( "GroovyManager.installGroovyAddons", ex );
                }
            }
        }
        catch ( Exception ex ) {
            // Reached when the directory itself cannot be listed. Such errors go to the general
            // log rather than the config log.
            if ( GenLog.isTracelevel( 4 ) ) {
                GenLog.dumpException( ex );
            }
            else {
                GenLog.dumpExceptionError( "GroovyManager.installGroovyAddons", ex );
            }
        }
        groovyConfigLog.addLogEntryInfo( "" + change + " Add-ons installed/updated" );
    }

    /**
     * Scan directory for groovy runtime zips and install one
     *
     * @param toBeScanned PicApport groovy directory
     */
    private void scanForGroovyZips( final File toBeScanned )
    {
        // The zip file name must start with this prefix, and the suffix that follows becomes part
        // of the installation folder name.
        final String startOfGroovyEdition = "apache-groovy-binary-";
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(
                Paths.get( toBeScanned.getAbsolutePath() ),
                startOfGroovyEdition + "*.{zip}" )
                ) {
            for ( Path p : ds ) {
                groovyConfigLog.addLogEntryInfo( "Load Groovy runtime " + p );
                final File zipfile = p.toFile();
                // For example, "apache-groovy-binary-N.zip" has the base name
                // "apache-groovy-binary-N", cutting off the prefix leaves "N", and the filename
                // becomes "groovy-N".
                String filename = "groovy-" + FilenameUtils.getBaseName(
                        zipfile.getAbsolutePath() ).substring( startOfGroovyEdition.length() );
                File installationPath = new File( toBeScanned.getAbsolutePath() + File.separator + filename );
                // An existing folder is reused without unpacking again, so a runtime unpacked at
                // an earlier start is loaded directly.
                if ( installationPath.exists() ) {
                    groovyConfigLog.addLogEntryInfo( "     Groovy directory " + installationPath + " exists" );
                }
                else {
                    groovyConfigLog.addLogEntryInfo( "     Groovy runtime will be installed in " + installationPath );
                    // Unpacks into the groovy directory itself. Loading then succeeds only if the
                    // archive's top-level folder is named like installationPath.
                    PluginManager.unzip( zipfile, toBeScanned, false );
                    PluginManager.hideFile( installationPath );
                }
                // The first zip whose jar loads ends the scan. DirectoryStream has no defined
                // order, so with several runtime zips the one that wins is not fixed.
                if ( loadGroovyJar( installationPath, filename ) ) {
                    return;
                }
            }
        }
        catch ( Exception ex ) {
            // Clears all three pieces of runtime state together, so no half-loaded runtime stays
            // visible.
            groovyRuntimeInstalled = false;
            clGroovy = null;
            groovyEvaluateMe = null;
            if ( GenLog.isTracelevel( 4 ) ) {
                GenLog.dumpException( ex );
            }
            else {
                GenLog.dumpExceptionError( "GroovyManager.scanForGroovyZips", ex );
            }
        }
    }

    /**
     * Try to load groovy runtime from classpath OR from groovy runtime
     *
     * @throws NoSuchMethodException
     * @throws ClassNotFoundException
     * @throws SecurityException
     */
    private void tryToLoadGroovy() throws NoSuchMethodException, SecurityException, ClassNotFoundException
    {
        // Throws ClassNotFoundException when clGroovy cannot see Groovy, and the caller treats
        // that as "not installed".
        Class evalClass = clGroovy.loadClass( "groovy.util.Eval" );
        groovyEvaluateMe = evalClass.getMethod( "me", String.class );
        // The flag is set only after both the class and the method have been resolved.
        groovyRuntimeInstalled = true;   // We are installed
    }

    /**
     * Try to load groovy runtime from classpath
     *
     * @return true if Groovy was found on the classpath
     */
    private boolean loadGroovyFromClasspath()
    {
        boolean res = false;
        try
        {
            /*
             * Check if Groovy is installed
             * 1) Check Groovy in current ClassLoader
             * 2) Check Groovy in groovy directory
             */
            /* 1) Check Groovy in classpath */
            clGroovy = this.getClass().getClassLoader();
            tryToLoadGroovy();
            // Evaluating the version through the freshly bound Eval.me also confirms that
            // evaluation works.
            groovyConfigLog.addLogEntryInfo( "Groovy runtime loaded from classpath " + invokeEvaluateMe( "GroovySystem.version" ) );
            res = true;
        }
        catch ( Exception e )
        {
            // Resets the state that tryToLoadGroovy may have partly set, before the directory
            // search begins.
            groovyRuntimeInstalled = false;
            clGroovy = null;
            groovyEvaluateMe = null;
            groovyConfigLog.addLogEntryInfo( "GroovyManager.loadGroovyFromClasspath: Groovy not found on classpath. "
                    + "Now try to load from " + getGroovyDirectory().getAbsolutePath() );
        }
        return res;
    }

    private boolean loadGroovyJar( final File groovyInstallationPath, final String filename )
    {
        final List<File> groovyJar = new ArrayList<>();
        // The jar is expected at lib/<filename>.jar; for example, the folder "groovy-N" must
        // contain lib/groovy-N.jar.
        String groovyPath = groovyInstallationPath.getAbsolutePath() + File.separator + "lib" + File.separator + filename + ".jar";
        final File f = new File( groovyPath );
        // When the jar is missing, the method returns false and scanForGroovyZips moves on to the
        // next zip.
        if ( f.exists() ) {
            try
            {
                groovyJar.add( f );
                final String[] neededJar;
                neededJar = new String[0];
                for ( String nj : neededJar ) {
                    groovyJar.add( new File( groovyInstallationPath.getAbsolutePath() + File.separator + "lib" + File.separator + nj + filename.substring( 6 ) + ".jar" ) );
                }
                // A new, separate loader over the jar list. Nothing is added to the system class
                // loader here.
                clGroovy = addJarFilesToClassPath( groovyJar );
                tryToLoadGroovy();
                groovyConfigLog.addLogEntryInfo( "Groovy runtime loaded from " + getGroovyDirectory().getAbsolutePath() + ": " + invokeEvaluateMe( "GroovySystem.version" ) );
                return true;
            }
            catch ( Exception e )
            {
                groovyRuntimeInstalled = false;
                clGroovy = null;
                groovyEvaluateMe = null;
                if ( GenLog.isTracelevel( 4 ) ) {
                    GenLog.dumpException( e );
                }
                else {
                    GenLog.dumpExceptionError( "GroovyManager.loadGroovyJar", e );
                }
            }
        }
        return false;
    }

    /**
     * Create new URL ClassLoader
     *
     * @param groovyJarFiles
     * @return
     * @throws Exception
     */
    private URLClassLoader addJarFilesToClassPath( final List<File> groovyJarFiles ) throws Exception
    {
        final URL[] urls = new URL[groovyJarFiles.size()];
        for ( int i = 0; i < urls.length; i++ ) {
            groovyConfigLog.addLogEntryInfo( "     Adding Groovy jar to new URLClassLoader" + groovyJarFiles.get( i ).getAbsolutePath() );
            // Each file is turned into a file: URL through its Path URI.
            urls[i] = Paths.get( groovyJarFiles.get( i ).getAbsolutePath() ).toUri().toURL();
        }
        // The single-argument constructor uses the system class loader as the parent.
        return new URLClassLoader( urls );
    }

    /**
     * Add a jar to the system class loader by invoking URLClassLoader.addURL via reflection
     *
     * @param groovy
     * @throws Exception
     */
    public void addJarToClasspath( final File groovy ) throws Exception
    {
        ClassLoader sysLoader;
        /* Get the System Classloader */
        sysLoader = ClassLoader.getSystemClassLoader();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The context class loader is fetched only to name its class in the log. The jar goes to
        // the system loader.
        groovyConfigLog.addLogEntryInfo( "     Adding Groovy jar " + groovy.getAbsolutePath() + " to " + loader.getClass().getName() );

        Class systemClass = sysLoader.getClass();

        Method method = URLClassLoader.class.getDeclaredMethod( "addURL", URL.class );
        // addURL is protected, so it must be made accessible before it can be invoked from here.
        method.setAccessible( true );
        method.invoke( sysLoader, groovy.toURI().toURL() );
    }

    /**
     * After we have updated Add-Ons while Jetty/PicApport is running
     *
     */
    public void reloadGroovyAddons()
    {
        // Without a runtime, no add-on can be compiled, so the reload only logs and does nothing
        // else.
        if ( isGroovyRuntimeInstalled() ) {
            /* Search for groovy add-ons and load them */
            loadGroovyAddons( groovyDirectory );
        }
        else {
            GenLog.dumpMessage( "GroovyManager.reloadGroovyAddons: Groovy-Runtime not installed in " + groovyDirectory.getAbsolutePath() );
        }
    }

    /**
     * Load groovy add ons
     *
     * @param groovyDirectory current home directory
     */
    private void loadGroovyAddons( final File groovyDirectory )
    {
        // New add-on zips are unpacked first, so add-ons dropped in while the server runs are
        // compiled in the same pass.
        installGroovyAddons( groovyDirectory );
        groovyConfigLog.addLogEntry( "" );
        groovyConfigLog.addLogEntryInfo( "Start (re)loading Groovy Addons: " + new Date().toString() );
        // Clearing all registries before compiling means deleted scripts disappear and a reload
        // does not register duplicates.
        pathFilterProcessor.clear();
        photoFileProcessorManager.clear();
        databasePhotoFieldManager.clear();
        try {
            // If this loader cannot be created, the method returns with every registry empty, so
            // no add-on stays active.
            groovyClassLoader = new GroovyClassLoader( clGroovy );
        }
        catch ( Exception e ) {
            if ( GenLog.isTracelevel( 4 ) ) {
                GenLog.dumpException( e );
            }
            else {
                GenLog.dumpExceptionError( "GroovyManager.loadGroovyAddons", e );
            }
            return;
        }
        /*
             * Search for groovy scripts and compile them if available
         */
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(
                Paths.get( groovyDirectory.getAbsolutePath() ) )) {
            // Only direct subdirectories are scanned. Files at the top level, and directories
            // nested deeper, are never compiled.
            for ( Path pGroovy : ds ) {
                File path = pGroovy.toFile();
                if ( path.isDirectory() ) {
                    // Putting the add-on directory on the classpath lets its scripts refer to one
                    // another.
                    groovyClassLoader.addClasspath( path );
                    try (DirectoryStream<Path> dsFileInPath = Files.newDirectoryStream(
                            Paths.get( path.getAbsolutePath() ) )) {
                        for ( Path pGroovyExtentions : dsFileInPath ) {
                            final File groovyScript = pGroovyExtentions.toFile();
                            if ( !groovyScript.isDirectory() ) {
                                String filename = groovyScript.getAbsolutePath().trim();
                                // Jar files inside add-on directories are only logged and skipped.
                                if ( filename.toLowerCase().endsWith( ".jar" ) ) {
                                    /* Jar files in add-on directories are not supported */
                                    groovyConfigLog.addLogEntryInfo( "Not Supported: GroovyManager.loadGroovyAddons: Add jar to classpath:" + filename );
                                    continue;
                                }
                                else {
                                    if ( filename.toLowerCase().endsWith( ".groovy" ) ) {
                                        String dirname = path.getName();
                                        filename = FilenameUtils.getBaseName( filename );
                                        // For example, the directory "pagFoo" with the script
                                        // "Bar.groovy" gives the addonId "pagFoo-Bar".
                                        String addonId = dirname + "-" + filename;
                                        String scriptFileName = groovyScript.getName() + ".groovy";
                                        try
                                        {
                                            IPicApportGroovyAddon addon;
                                            final File fi = groovyScript;
                                            Object o = groovyClassLoader.createInstance( fi );
                                            // Objects that do not implement the add-on interface
                                            // are only logged and are not registered anywhere.
                                            if ( o instanceof IPicApportGroovyAddon ) {
                                                addon = (IPicApportGroovyAddon) o;
                                                GroovyAddonInstanceHandler gi = new GroovyAddonInstanceHandler( fi, addon, groovyClassLoader );
                                                GroovyAddonContext context = new GroovyAddonContext( addonId, path, gi );
                                                boolean processed = false;
                                                // The order of checks matters: an object that
                                                // implements several of these interfaces is
                                                // registered only under the first one that matches,
                                                // PhotoFileProcessor first.
                                                if ( addon instanceof PhotoFileProcessor ) {
                                                    printLoadMsg( true, fi, gi.getVersion(), "PhotoFileProcessor", o );
                                                    processed = true;
                                                    PhotoFileProcessorDescriptor pfpd = new PhotoFileProcessorDescriptor( context );
                                                    photoFileProcessorManager.put( pfpd );
                                                }
                                                else if ( addon instanceof PathFilter ) {
                                                    printLoadMsg( true, fi, gi.getVersion(), "PathFilter", o );
                                                    processed = true;
                                                    pathFilterProcessor.add( context );
                                                }
                                                else if ( addon instanceof PhotoFieldProvider ) {
                                                    printLoadMsg( true, fi, gi.getVersion(), "PhotoFieldProvider", o );
                                                    processed = true;
                                                    // Field providers also get the logger and the
                                                    // handler's metadata.
                                                    databasePhotoFieldManager.add( groovyConfigLog, context, gi.getMetadata() );
                                                }
                                                if ( !processed ) {
                                                    printLoadMsg( false, fi, "@NA", "not an Addon", o );
                                                }
                                            }
                                            else {
                                                printLoadMsg( false, fi, "@NA", "not an Addon", o );
                                            }
                                        }
                                        catch ( Exception ex )
                                        {
                                            // This per-script catch keeps one failing script from
                                            // blocking the rest of its directory.
                                            groovyConfigLog.addLogEntryError( "Failed to load    " + groovyScript.getAbsolutePath() );
                                            groovyConfigLog.addException( "GroovyManager.loadGroovyAddons", ex );
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch ( Exception wex ) {
                        // Covers listing failures for a single add-on directory, so the other
                        // directories still load.
                        groovyConfigLog.addException( "GroovyManager.loadGroovyAddons1", wex );
                    }
                }
            }
        }
        catch ( Exception ee ) {
            // Covers the case where the groovy directory itself cannot be listed.
            groovyConfigLog.addException( "GroovyManager.loadGroovyAddons2", ee );
        }
    }

    private final void printLoadMsg(
            final boolean isAddon, final File fi, final String version, final String addontype, final Object o )
    {
        // The version is printed only for recognised add-ons, and "File" marks objects that were
        // rejected.
        groovyConfigLog.addLogEntryInfo(
                "Load Groovy " + (isAddon ? "Addon " : "File  ") + fi.getAbsolutePath()
                + (isAddon ? " Version:" + version : "") + " addontype:" + addontype + " of class:" + o.getClass().getName() );
    }

    /**
     * Are any PathFilter(s) installed?
     *
     * @return PathFilter(s) installed
     */
    public final boolean hasPathFilters()
    {
        // Both conditions must hold, so filters registered before a runtime reset do not count.
        return this.groovyRuntimeInstalled && pathFilterProcessor.hasAddons();
    }

    /**
     *
     * @return pathfilterprocessor
     */
    public final PathFilterProcessor getPathFilterProcesor()
    {
        return pathFilterProcessor;
    }

    /**
     * Are any DB Field 3xx addon(s) installed?
     *
     * @return DB-Field(s) installed
     */
    public final boolean hasDatabaseFields()
    {
        return this.groovyRuntimeInstalled && databasePhotoFieldManager.hasAddons();
    }

    /**
     * Does any DB Field 3xx addon(s) may be to remove keywords?
     *
     * @return
     */
    public final boolean maySupportKeywordRemoval()
    {
        // hasDatabaseFields already includes the runtime check, so this is false whenever no
        // runtime is installed.
        return hasDatabaseFields() && databasePhotoFieldManager.maySupportKeywordRemoval();
    }

    public DatabasePhotoFieldManager getDatabasePhotoFieldManager()
    {
        return this.databasePhotoFieldManager;
    }

    /**
     * Are any Addon(s) installed?
     *
     * @return Addon(s) installed
     */
    public final boolean hasAddons()
    {
        return this.groovyRuntimeInstalled && photoFileProcessorManager.hasProcessors();
    }

    /**
     * Add JSON object containing addon infos to JSON or do nothing if no addons
     * available
     *
     *
     * @param root Root to add addon(s) to
     * @param us Check permissions based on UserSession object
     */
    public final void addAddonsToJSON( final JSONObject root, final UserSession us )
    {
        // Nothing is added to root when there is no runtime or no PhotoFileProcessor, and root
        // keeps no "addons" key.
        if ( hasAddons() ) {
            boolean hasAddonsForThumbs = false;
            final JSONArray addonList = new JSONArray();
            for ( PhotoFileProcessorDescriptor pfpd : photoFileProcessorManager.getProcessorMap().values() ) {
                /*
                 * Update ProcessorDescriptor, Function-Descriptor and NLS-Lookup
                 */
                final PhotoFileProcessor pfp = pfpd.getPhotoFileProcessor( true );
                final FunctionDescriptor funcDescriptor = pfpd.getFunctionDescriptor();
                // Get a list of all functions defined in this addon
                for ( Function f : pfpd.getFunctionDescriptor().getFunctionList() ) {
                    // Check permission
                    boolean activateFunction = true;
                    // us is dereferenced only for functions that require a permission, so it must
                    // be non-null whenever any such function exists.
                    if ( f.isPermissionRequired() ) {
                        activateFunction = us.hasPermission( f.getPermission() );
                    }
                    if ( activateFunction ) {
                        // Labels are localised with the JVM default locale's language, not a
                        // per-user locale.
                        addonList.put( f.toJSON( Locale.getDefault().getLanguage(), funcDescriptor.getNlsLookup() ) );
                        /*
                         * Does addon add overlays to thumbnails?
                         */
                        hasAddonsForThumbs |= f.addToThumbs();
                    }
                }
            }
            // When the user is permitted no function, the "addons" key is left out entirely rather
            // than written as an empty list.
            if ( addonList.length() > 0 ) {
                final JSONObject addons = new JSONObject();
                addons
                        .put( "hasAddonsForThumbs", hasAddonsForThumbs )
                        .put( "addonList", addonList );
                root.put( "addons", addons );
            }
        }
    }

    /**
     * Get the PhotoFileProcessor Descriptor
     *
     * @param jatOptions options containing pars.addonId
     */
    public PhotoFileProcessorDescriptor getPhotoFileProcessorDescriptor( final JSONObject jatOptions )
    {
        /*
         * After we have called addAddonsToJSON the photoFileProcessorManager
         * has already instances of all PhotoFileProcessors
         */
        final JSONObject pars = jatOptions.getJSONObject( "pars" );
        // With org.json, getJSONObject and get throw JSONException when "pars" or "addonId" is
        // missing. The map lookup returns null when no processor is registered under that id.
        Object id = pars.get( "addonId" );
        PhotoFileProcessorDescriptor pfpd = photoFileProcessorManager.getProcessorMap().get( id );
        return pfpd;
    }

}
