/*
 * Runs one embedded OrientDB database kept in the db directory of the PicApport home.
 * startDatabase sets global OrientDB settings and removes a database left by an aborted start or
 * an older version. It then reopens or creates the versioned database, adds Groovy addon photo
 * fields and starts a thread pool for thumbnail prefetch tasks. A marker file exists while startup
 * runs, so a crash mid-start is noticed on the next start and the directory is wiped. Sessions
 * come from a lazily built pool through getPooledDbInstance or getDbWrapper, and metadata lives in
 * the dictionary entry "picapport"; startDatabase must run before sessions are requested.
 */
package de.elbevia.picapport.db;

import com.orientechnologies.orient.core.config.OGlobalConfiguration;
import com.orientechnologies.orient.core.db.ODatabasePool;
import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.db.ODatabaseType;
import com.orientechnologies.orient.core.db.OrientDB;
import com.orientechnologies.orient.core.db.OrientDBConfig;
import com.orientechnologies.orient.core.db.OrientDBConfigBuilder;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;

import de.elbevia.picapport.PicApport;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.fuzzysearch.FuzzySearchManager;
import de.elbevia.picapport.groovy.DatabasePhotoField;
import de.elbevia.picapport.groovy.GroovyConfigLogger;
import de.elbevia.picapport.groovy.GroovyManager;
import de.elbevia.picapport.lucene.PicApportFulltextAnalyserIgnoreCase;
import de.elbevia.picapport.lucene.PicApportKeywordListAnalyser;
import de.elbevia.picapport.lucene.PicApportSearchTermAnalyserUnderscore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.brarara.util.FileUtil;
import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

/**
 * Start, initialize and control access to OrientDB database.
 */
public class PicApportDBService {
    
    public static final boolean DB_THREAD_DEBUG = false; 

    /**
     * Serves both as the database name suffix (db_3_0_39) and as the value stored in metadata, so
     * changing it makes the old database file missing and forces deletion and recreation on the
     * next start.
     */
    private static final String DB_VERSION         = "3_0_39";
    public static final String DB_DIRNAME          = "db";
    private static final String DB_STORAGE_TYPE    = "embedded:";

    //    Database settings following
    private static final String DB_CONFIG_DUMP     = "dbconfig.txt";
    /**
     * Pool credentials used for every session; the password is the same string as the user name.
     */
    private static final String USER_DEFAULT       = "admin";
    private static final String PASSWORD_DEFAULT   = USER_DEFAULT;

    /**
     * Set by startDatabase and read later by dumpDbConfig and createDbConfig, so it must be
     * assigned before either runs.
     */
    private PicApportProperties props;

    private boolean isInitialized = false;

    private ExecutorService thumbPrefetchExecutor = null;

    /**
     * True only between schema creation on a fresh database and setFirstDirScanCompleted; volatile
     * so other threads calling isInFirstDirScan see the change.
     */
    private volatile boolean dbHasBeenCreated = false;

    /**
     * Created lazily by getDbPool and set back to null by closeDbPool, so after a close the next
     * acquire builds a fresh pool.
     */
    private volatile ODatabasePool           dbPool;
    private volatile OrientDBConfig          orientDBConfig;
    private volatile OrientDB                orientDB;
    /**
     * Derived from DB_VERSION, giving one database directory per schema version inside the db
     * directory.
     */
    private final String                     databaseName    = "db_" + DB_VERSION;
    private volatile File                    dbDirFile;
    private volatile File                    dbFile;
    private volatile File                    dbProblemIndicatorFile;
    private volatile String                  orientDBurl;    

    
    /**
     * Process-wide singleton; the constructor refuses a second instance until
     * stopAndDeleteDatabase resets this to null.
     */
    private static PicApportDBService instance;
    public static PicApportDBService getInstance() { return PicApportDBService.instance; }
    private static void setGlobalInstance( PicApportDBService picApportDBService ) {
        PicApportDBService.instance = picApportDBService;
    }


    /**
     * Registers itself as the global instance; stopDatabase alone does not clear it, so a new
     * service can only be built after stopAndDeleteDatabase.
     */
    public PicApportDBService() {

        //Only one instance allowed
        if ( getInstance() != null ) {
            throw new RuntimeException( "Only one instance of PicApportDBService allowed." );
        }

        setGlobalInstance( this );
    }

    
    /**
     * Start embedded off (file) based ODB database 
     * @param props
     * @return true if database is first time created
     */
    public boolean startDatabase( PicApportProperties props ) {            
        // Delegates with forceDB false, so recreation happens only when the stored version differs
        // from DB_VERSION or no database exists.
        return startDatabase( props, false );        
    }

    /**
     * Start embedded off (file) based ODB database
     * @param props Picapport directories
     * @param forceDB Force recreation of DB independend of versionnumber
     * @return true if database is first time created
     */    
    public boolean startDatabase( PicApportProperties props, boolean forceDB ) {
        
        // Becomes true when no database file exists or when a version mismatch or forceDB causes
        // the old one to be dropped; returned to the caller.
        boolean isDbNew = false;


        //Init basics       
        this.props = props;
        // Must follow the props assignment because createDbConfig reads this.props to locate
        // orientdb.properties.
        this.orientDBConfig = createDbConfig();
        dbDirFile              = props.getFileInPicApportHome( DB_DIRNAME );
        // Full path of the versioned database, e.g. <home>/db/db_3_0_39; its existence decides
        // between reopening and creating.
        dbFile                 = new File( PicApportUtil.getAbsolutePath( dbDirFile ) + File.separator + databaseName );
        dbProblemIndicatorFile = new File( PicApportUtil.getAbsolutePath( dbDirFile ) + File.separator + "dbproblemindicator.txt" );
        // Create URL for embedded OrientDB
        orientDBurl            = DB_STORAGE_TYPE + PicApportUtil.getAbsolutePath( dbDirFile );
        //Convert for OrientDB on windows systems
        orientDBurl = StringUtil.substString( orientDBurl, "\\", "/" ) ;
        if( orientDBurl.endsWith( "/" ) ) orientDBurl += "/";  
        GenLog.dumpFormattedMessage( "PicApportDBService.startDatabase:" + orientDBurl + " (" + dbFile.getAbsolutePath() + ")" );
        // OrientDB is opened on the db directory, with backslashes already turned to slashes, e.g.
        // C:\pa\db becomes embedded:C:/pa/db; the database inside is addressed by databaseName in
        // create, drop and the pool.
        orientDB = new OrientDB( orientDBurl, orientDBConfig );
    
       
        //Check indicator problemfile for problems and remove.. Delete older db versions silently.
        if ( dbDirFile.exists() ) {                
            //Check for problems
            if ( dbProblemIndicatorFile.exists() ) {
                //Cleanup
                GenLog.dumpErrorMessage( "PicApportDBService.recoverProblem: Database aborted on last Server startup." );
                // A leftover marker means the previous startup never reached
                // removeDBproblemIndicatorFile, so the whole directory is discarded and the
                // database rebuilt below.
                FileUtil.deleteDir( dbDirFile );
            }

            //Remove old version if exists
            if ( !dbFile.exists() ) {
                GenLog.dumpFormattedMessage( "PicApportDBService.removeOldDatabaseVersion in: " + dbDirFile.getAbsolutePath() );
                // No file for the current version name means only older versions can be here; the
                // directory is wiped so they do not remain beside the new one.
                FileUtil.deleteDir( dbDirFile );
            }
        }
        
        //Create database directory
        if ( !dbDirFile.exists() ) {                
            GenLog.dumpFormattedMessage( "PicApportDBService.createDatabaseDirectory: " + dbDirFile.getAbsolutePath() );
            // Only the directory itself is created; the database inside it is created later by
            // orientDB.create.
            dbDirFile.mkdir();                
        }
        

        //Mark database as in use until startup has completed
        createDBproblemIndicatorFile();

        
        //First or new version? CREATE if new
        isDbNew = !dbFile.exists();
        // An existing database is opened once to compare its stored version with DB_VERSION.
        if ( !isDbNew ) {
            
            ODatabaseSession db = getPooledDbInstance();
            GenLog.dumpDebugMessage( "PicApportDBService.startDatabase.afterGetPooledDbInstance()" );
            
            //Check for changes 
            String dbVersion = getDatabaseVersion( db );
            // A missing version entry yields "unknown version", which never equals DB_VERSION, so
            // such a database is also recreated.
            if ( forceDB || !DB_VERSION.equals( dbVersion ) ) {
                GenLog.dumpWarningMessage( "PicApportDBService.startDatabase: Database version changed. Database will be recreated. DBV=" + dbVersion + ", PICV=" + DB_VERSION );
                //Change of DB version.. Delete full database
                db.close();
                // Pool is closed after the session so no pooled session stays open on the database
                // that deleteDatabase drops; getDbPool later builds a new pool for the recreated
                // one.
                closeDbPool(); //close pool connected to db
                deleteDatabase();
                isDbNew = true;
            } else {
                db.close();
                GenLog.dumpFormattedMessage( "PicApportDBService.startDatabase: Database version=" + dbVersion );
            }
        }


        if( isDbNew ) {           
            // Reached for a brand-new directory and after a drop; schema, metadata and the
            // first-scan flag are set up before the session is closed.
            orientDB.create( databaseName, ODatabaseType.PLOCAL );
            ODatabaseSession db =  getPooledDbInstance();
            createDBSchema( db );
            db.close();
            
            //Insert 2 elements in keywordTree on first startup
            try ( DbWrapper dbWrapper = getDbWrapper() ) {
                // Two root entries named persons and keywords are inserted through a wrapper that
                // try-with-resources closes.
                new KeywordTreeElement( -1, "persons" ).insert( dbWrapper );
                new KeywordTreeElement( -1, "keywords" ).insert( dbWrapper );
            }
        }
        
        
        //Check and update all new Photofields added by User addons (Groovy)
        if( GroovyManager.getInstance().hasDatabaseFields()  ) {
            // Addon field errors are logged and swallowed so a faulty Groovy addon does not stop
            // the database from starting; the session is closed in finally.
            ODatabaseSession db = null;
            try {
                db = getPooledDbInstance();
                GroovyManager.getInstance().getDatabasePhotoFieldManager().checkForNewAddonFields( db, this );                
            } catch( Exception ex ) {
                if( GenLog.isTracelevel( 4 )) {
                    GenLog.dumpException( ex );
                } else {
                    GenLog.dumpExceptionError( "PicApportDBService.startDatabase.LoadGroovyFields", ex );
                }                
            } finally {
                if( null != db ) db.close();
            }                        
        }
        
        
        //Clear indicator file after successful create/check
        removeDBproblemIndicatorFile();

        //Dump OrientDBConfig
        dumpDbConfig();

        //Prepare multithreaded qeue for thumbnail prefetch
        thumbPrefetchExecutor = Executors.newCachedThreadPool();

        // Set only after all steps, including marker removal, have completed.
        isInitialized = true;
        return isDbNew;
    }

    /**
     * Returns true if at least one field from photoFieldHandlers was missing from the Photo class.
     * The flag is set before createAddonField, which swallows its own errors, so true also results
     * when creation of that field failed.
     */
    public final boolean checkForNewAddonPhotoFields( ODatabaseSession db, GroovyConfigLogger configLogger, Map<String,DatabasePhotoField> photoFieldHandlers ) {
        boolean newAddonPhotoFieldsAdded = false;

        // An empty entry is logged before the addon section as a line break in the config log.
        configLogger.addLogEntry( "" ); //Linefeed BEFORE DB-Addons
        if ( !photoFieldHandlers.isEmpty() ) {
            configLogger.addLogEntryInfo( "Check for new photofields." );

            OClass oc = db.getMetadata().getSchema().getClass( Photo.CLASSNAME_PHOTO );
            oc.properties();
            for ( String newField : photoFieldHandlers.keySet() ) {
                // Fields already present are left unchanged; only absent ones are created, so
                // repeated starts do not recreate properties or indexes.
                if ( oc.getProperty( newField ) != null ) {                        
                    configLogger.addLogEntryInfo( "Field " + newField + " already exists." );
                } else {
                    //New unknown field found
                    newAddonPhotoFieldsAdded = true;
                    createAddonField( db, configLogger, oc, photoFieldHandlers.get( newField ) );
                }
            }                
        } else {
            configLogger.addLogEntryInfo( "No photofields defined in Addons." );
        }

        return newAddonPhotoFieldsAdded;                    
    }

    /**
     * Adds a non-mandatory STRING property named by the handler and, depending on its index type,
     * an index. Any error is logged and not thrown, so the remaining fields are still processed.
     */
    private void createAddonField( ODatabaseSession db, GroovyConfigLogger configLogger, OClass oc, DatabasePhotoField dbf ) {
        try {
            final OType ot = OType.STRING; //All Addon Fields are created as OType.STRING
            final String fieldName = dbf.getFieldName();
            configLogger.addLogEntryInfo( "Create Database property " + fieldName + " type=" + ot + " index Type=" + dbf.getIndexTypeText());
            oc.createProperty( fieldName, ot ).setMandatory( false );
            
            //Create index, if necessary
            String command = null;
            // Index type 1 gives a plain non-unique index, e.g. field Rating becomes "create index
            // idxRating on Photo (Rating) NOTUNIQUE"; 2 a Lucene full-text index ignoring case; 3
            // a Lucene index with keyword-list analysis and underscore search terms; any other
            // value creates no index.
            switch( dbf.getIndexType() ) {
            case 1: {
                command = "create index idx"+fieldName+" on Photo ("+fieldName+") NOTUNIQUE";
                break;
            }
            case 2: {
                command = Field.createLuceneFullTextIndex( "Photo", fieldName, PicApportFulltextAnalyserIgnoreCase.class, PicApportFulltextAnalyserIgnoreCase.class );
                break;
            }
            case 3: {
                command = Field.createLuceneFullTextIndex( "Photo", fieldName, PicApportKeywordListAnalyser.class, PicApportSearchTermAnalyserUnderscore.class );
                break;
            }
            }
            if ( null != command ) {
                configLogger.addLogEntryInfo( "       " + command );
                db.command( command );
            }
        } catch ( Exception ex ) {
            if ( GenLog.isTracelevel( 4 ) ) {
                GenLog.dumpException( ex );
            } else {
                GenLog.dumpExceptionError( "PicApportDBService.createAddonField", ex );
            }
        }
    }

    /**
     * Builds the marker path from the global properties instance rather than this.props.
     */
    private File getDbProblemIndicatorFile() {
        File pah = PicApportProperties.getInstance().getFileInPicApportHome( DB_DIRNAME );
        return new File( PicApportUtil.getAbsolutePath( pah ) + File.separator + "dbproblemindicator.txt" );
    }
        
    /**
     * The marker is written before the database is opened or created and stays until startup
     * succeeds; an IOException is only logged.
     */
    private void createDBproblemIndicatorFile() {
        try {
            getDbProblemIndicatorFile().createNewFile();
        } catch ( IOException ex ) {
            if ( GenLog.isTracelevel( 4 ) ) {
                GenLog.dumpException( ex );
            } else {
                GenLog.dumpExceptionError( "PicApportDBService.createDBproblemIndicatorFile", ex );
            }

        }        
    }

    /**
     * Deleting the marker tells the next startup that this one finished; a missing file is not an
     * error here.
     */
    private void removeDBproblemIndicatorFile() {
        try {
            getDbProblemIndicatorFile().delete();
        } catch ( Exception ex ) {
            if ( GenLog.isTracelevel( 4 ) ) {
                GenLog.dumpException( ex );
            } else {
                GenLog.dumpExceptionError( "PicApportDBService.removeDBproblemIndicatorFile", ex );
            }
        }
    }

    /**
     * Writes the effective global OrientDB settings to dbconfig.txt in the db directory, replacing
     * the previous dump; errors are logged and the stream is closed in finally.
     */
    private void dumpDbConfig() {
        //DUMP Configuration to File
        PrintStream output = null;
        try {
            File configFile = new File( PicApportUtil.getAbsolutePath( props.getFileInPicApportHome( DB_DIRNAME ) ) + File.separator + DB_CONFIG_DUMP );
            output = new PrintStream( configFile );
            OGlobalConfiguration.dumpConfiguration( output );
        } catch ( Exception ex ) {
            GenLog.dumpException( ex );
        } finally {
            if ( null != output ) {
                output.close();                
            }
        }
    }    


    /**
     * Full shutdown that also closes the OrientDB instance.
     */
    public void stopDatabase() {
        stopDatabase(true);
    }
    
    /**
     * If the executor was never created, shutdownNow throws, the exception is logged, and closing
     * the pool and database still proceeds in the second try.
     */
    private void stopDatabase(boolean closeODatabaseInstance) {
        try {
            // shutdownNow interrupts running prefetch tasks and discards queued ones; later
            // execute calls are ignored because the field is null.
            thumbPrefetchExecutor.shutdownNow();
            thumbPrefetchExecutor = null;                    
        } catch ( Exception ex ) {
            if ( GenLog.isTracelevel( 4 ) ) {
                GenLog.dumpException( ex );
            } else {
                GenLog.dumpExceptionError( "PicApportDBService.stopDatabasePrefetchExecutor", ex );
            }
        }

        try {
            GenLog.dumpInfoMessage( "PicApportDBService.stopDatabase: closeOrientDB="+closeODatabaseInstance );
            this.isInitialized = false;

            // Pool is closed before the OrientDB instance so no pooled session outlives the
            // engine.
            closeDbPool(); //closing connection-pool and db
            if(closeODatabaseInstance) {
                closeOrientDb(); //Closes OrientDB Instance
            }

            GenLog.dumpInfoMessage( "PicApportDBService.stopDatabase: DB is closed" );
        } catch ( Exception ex ) {
            if ( GenLog.isTracelevel( 4 ) ) {
                GenLog.dumpException( ex );
            } else {
                GenLog.dumpExceptionError( "PicApportDBService.stopDatabase", ex );
            }            
        }
    }    
                        
        
    /**
     * After stopDatabase the OrientDB field is already null, so closeOrientDb does nothing here;
     * then the versioned database directory is deleted and the singleton slot is freed even if
     * deletion throws.
     */
    public void stopAndDeleteDatabase() {
        stopDatabase();
                
        try{
            closeOrientDb();    //Closes OrientDB Instance
            FileUtil.deleteDir( dbFile );
        } finally {
            setGlobalInstance(null);
        }
    }    

    private void deleteDatabase() {
        // Requires an open OrientDB instance and no open pool; startDatabase calls this only after
        // closeDbPool.
        orientDB.drop( databaseName );    
    }
    
    /**
     * True from creation of a fresh schema until setFirstDirScanCompleted; false whenever an
     * existing database was reopened.
     */
    public boolean isInFirstDirScan() {
        return dbHasBeenCreated;
    }
    
    public void setFirstDirScanCompleted() {
        this.setDbHasBeenCreated( false );
    }
       
    
    private void setDbHasBeenCreated( boolean dbHasBeenCreated ) {
        this.dbHasBeenCreated = dbHasBeenCreated;
    }   
    
    


    /**
     * Each call acquires a new pooled session; the wrapper is used with try-with-resources, as in
     * startDatabase.
     */
    public DbWrapper getDbWrapper() {
        return new DbWrapper( getPooledDbInstance() );
    }


    /**
     * Sets the global OrientDB configuration from hardcoded defaults and
     * an optional orientdb.properties file in the PicApport home directory.
     * 
     * @return a new OrientDBConfig
     */
    private OrientDBConfig createDbConfig() {
        // These values are written to the global OGlobalConfiguration and so affect every OrientDB
        // database in this JVM.
        Map<String, Object> defaultOrientDBconfig = new HashMap<>();
        //Set defaults for override
        defaultOrientDBconfig.put( "index.auto.rebuildAfterNotSoftClose", true );
        
        //Set useWAL default only if not given as system property
        if ( null == System.getProperty( "storage.useWAL" ) ) {
            // An explicit storage.useWAL system property takes precedence; otherwise write-ahead
            // logging is off by default.
            defaultOrientDBconfig.put( "storage.useWAL", false );
        }

        //Set some database defaults
        OGlobalConfiguration.setConfiguration( defaultOrientDBconfig );

        //Manual override with local properties (if any)
        FileInputStream fis = null;
        try {
            File orientdbPropertiesFile = new File( this.props.getPicApportHome().getAbsolutePath() + File.separator + "orientdb.properties" );
            if ( orientdbPropertiesFile.exists() ) {
                GenLog.dumpInfoMessage( "PicApportDBService.setDbConfig.setDbConfig:" + PicApportUtil.getAbsolutePath( orientdbPropertiesFile ) );
                final Properties orientDBProps = new Properties();
                fis = new FileInputStream( orientdbPropertiesFile );
                orientDBProps.load( fis );
                // Applied after the defaults, so entries in orientdb.properties override them;
                // property values arrive as strings.
                OGlobalConfiguration.setConfiguration( new HashMap<>( (Map)orientDBProps ) );
            }                    
        } catch ( Exception ex ) {
            // A broken properties file is logged and startup continues with the defaults already
            // set.
            GenLog.dumpException( ex );
        } finally {
            if(fis!=null) {
                try {
                    fis.close();
                } catch ( IOException e ) {

                }
            }
        }

        if( GenLog.isTracelevel( 4 ) ) {
            GenLog.dumpDebugMessage( "PicApportDBService.createDbConfig: ----- start dump db-configuration -----" );
            OGlobalConfiguration.dumpConfiguration( System.out );
            GenLog.dumpDebugMessage( "PicApportDBService.createDbConfig: ----- end dump db-configuration -----" );
        }

        // The builder supplies a default per-instance config; the effective settings are the
        // global ones set above.
        return new OrientDBConfigBuilder().build();
    }

    
    /**
     * Built on first use from orientDB and databaseName, so orientDB must be open and the database
     * must exist before the first acquire.
     */
    private ODatabasePool getDbPool() {
        if( dbPool == null ) {
            dbPool = new ODatabasePool( orientDB , databaseName, USER_DEFAULT, PASSWORD_DEFAULT);
        }
        return dbPool;
    }
        
    private void closeDbPool() {
        if ( dbPool != null ) {
            dbPool.close();   
            dbPool=null;
        }
    }
    
    private void closeOrientDb() {
        if ( orientDB != null ) {
            orientDB.close();   
            orientDB=null;
        }        
    }
    

    /**
     * Callers close the returned session, which hands it back to the pool.
     */
    public ODatabaseSession getPooledDbInstance() {
        return getDbPool().acquire();
    }


    private String getDatabaseVersion( ODatabaseSession db ) {
        try {
            // Reads field picapport-db-version from the record stored under dictionary key
            // "picapport"; a missing entry or field throws and yields "unknown version".
            Object dbVersion = ( (ODocument)db.getDictionary().get( "picapport" ).getRecord() ).field( "picapport-db-version" );
            return dbVersion.toString();
        } catch ( Exception ex ) {
            //No version found ?
            return "unknown version";
        }
    }


    /**
     * Same lookup as the database version, for the fuzzy search version string; failures yield
     * "unknown version".
     */
    protected String getFuzzySearchVersion( ODatabaseSession db ) {
        try {
            Object fsv = ( (ODocument)db.getDictionary().get( "picapport" ).getRecord() ).field( "picapport-fuzzy-search-version" );
            return fsv.toString();
        } catch ( Exception ex ) {
            //No version found ?
            return "unknown version";
        }
    }

    /**
     * Overwrites the stored fuzzy search version and saves the metadata record; errors are only
     * logged, so the old value may remain.
     */
    protected void updateFuzzySearchVersion( ODatabaseSession db, String fuzzySearchVersion ) {
        try {
            ODocument appObj = (ODocument)db.getDictionary().get( "picapport" ).getRecord();
            appObj.field( "picapport-fuzzy-search-version", fuzzySearchVersion );                
            appObj.save();
        } catch ( Exception ex ) {
            if ( GenLog.isTracelevel( 4 ) ) {
                GenLog.dumpException( ex );
            } else {
                GenLog.dumpExceptionError( "PicApportDBService.updateFuzzySearchVersion", ex );
            }
        }
    }

    /**
     * Sets picapport-import-required to false in the metadata record and saves it; errors are
     * logged, leaving the flag true.
     */
    protected void clearUsertagImportRequired( ODatabaseSession db ) {            
        try {
            ODocument appObj = (ODocument)db.getDictionary().get( "picapport" ).getRecord();
            appObj.field( "picapport-import-required", false );
            appObj.save();
        } catch ( Exception ex ) {
            if ( GenLog.isTracelevel( 4 ) ) {
                GenLog.dumpException( ex );
            } else {
                GenLog.dumpExceptionError( "PicApportDBService.clearUsertagImportRequired", ex );
            }            
        }        
    }

    /**
     * A missing record, or a missing field whose null cannot unbox to boolean, throws and falls
     * through to return true, so on any error the usertag import runs again.
     */
    protected boolean isUsertagImportRequired( ODatabaseSession db ) {
        try {
            ODocument appObj = (ODocument)db.getDictionary().get( "picapport" ).getRecord();
            Boolean importRequired = appObj.field( "picapport-import-required" );                
            return importRequired;
        } catch ( Exception ex ) {
            if ( GenLog.isTracelevel( 4 ) ) {
                GenLog.dumpException( ex );
            } else {
                GenLog.dumpExceptionError( "PicApportDBService.isUsertagImportrequired", ex );
            }
        }                

        //On Error import is important
        return true;
    }

    /**
     * Creates the metadata record of class PicApportMeta under dictionary key "picapport":
     * creation program version, DB_VERSION, import-required true and the current fuzzy search
     * version.
     */
    private void insertMetaData( ODatabaseSession db ) {
        //insert default values into "dictionary"
        ODocument coi = new ODocument( "PicApportMeta" );
        coi.field( "picapport-version-db-created", PicApport.getVersionString() );
        coi.field( "picapport-db-version", DB_VERSION );
        coi.field( "picapport-import-required", true );
        coi.field( "picapport-fuzzy-search-version", FuzzySearchManager.getInstance().calculateFuzzyVersionString() );
        db.getDictionary().put( "picapport", coi );
    }


    /**
     * Runs only for a newly created database: the schema first, then the metadata that later
     * starts read, then the first-scan flag.
     */
    private void createDBSchema( ODatabaseSession db ) {
        DbSchema.createSchema( db );
        insertMetaData( db );
        setDbHasBeenCreated( true );
    }
    
    /**
     * Queing runnable task in Thumbnail prefetch thread pool 
     * @param r  Runnable
     */
    public void execute(Runnable r) {
        // Tasks submitted before startDatabase or after stopDatabase are dropped without notice
        // because the executor is null then.
        if(this.thumbPrefetchExecutor!=null) {
            this.thumbPrefetchExecutor.execute( r );
        }
    }
}
