/*
 * Holds the program-wide runtime status as a single registered instance, which other code reaches
 * through getInstance. Crawler and database-service callers report progress through the start/stop
 * and add methods, and the update methods move per-area change timestamps forward. toJSON turns
 * the state into the client status object, and addToKeyValueList feeds the system details page.
 * The app cache version and the server ETag are built from the program version, an MD5 hash of
 * client-relevant settings and theme file metadata, and a timestamp.
 */
package de.elbevia.picapport;

import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.PicApportDBService;
import de.elbevia.picapport.plugins.geojson.MapManager;
import de.elbevia.picapport.server.PicApportSession;
import de.elbevia.picapport.userservices.UserManager;

import java.io.File;
import java.time.LocalDate;
import java.util.ResourceBundle;

import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PicApportStatus
 *
 * Singleton that stores the picApport status
 */
public class PicApportStatus {

  /**
   * Localized message bundle used for the not-initialised error and the initial-build status text.
   */
  private final static transient ResourceBundle res         = ResourceBundle.getBundle( "de.elbevia.picapport.Res" );
  private volatile String                       userMsg     = null;

  private volatile boolean                      userTagsInitialized
                                                            = false;
  private volatile boolean                      isInInitialDbBuild
                                                            = false;

  private volatile boolean                      crawlerIsRunning
                                                            = false;
  /**
   * Epoch milliseconds; nextCrawl stays 0 until a crawler stop asks for the next run to be
   * scheduled.
   */
  private volatile long                         lastCrawl   = 0;
  private volatile long                         nextCrawl   = 0;
  private volatile int                          newPhotosFound
                                                            = 0;

  private volatile boolean                      dbServiceIsRunning = false;
  private volatile long                         lastDbService = 0;
  private volatile int                          photosRemoved = 0;
  private volatile int                          photosChecked = 0;

  /**
   * Each of these only moves forward through its update method, so two successive updates never
   * give the same value.
   */
  private volatile long                         lastInsertFoto =0;
  private volatile long                         lastUpdateFoto =0;
  private volatile long                         lastUpdateFilter =0;
  private volatile long                         lastUpdateQueries =0;
  private volatile long                         lastUpdateRootDirs =0;
  private volatile long                         lastUpdateDesigns =0;
  private final long                            picApportStartTime =System.currentTimeMillis();
  /**
   * serverETag stays null until getServerETag or updateAppCacheVersion builds it.
   */
  private volatile long                         appCacheTimeStamp = System.currentTimeMillis();
  private volatile String                       appCacheVersion = PicApport.getVersionStringLong();
  private volatile String                       serverETag = null;
  /**
   * 0 means the count has not been loaded yet, and addLimitNotice then fetches it from
   * UserManager.
   */
  private volatile Integer                      userCount = 0;
  /**
   * limitSem guards limitChecked and limitMessage; once limitChecked is true the cached message is
   * reused until clearSlii resets it.
   */
  private volatile Object                       limitSem = new Object();
  private volatile boolean                      limitChecked = false;
  private volatile String                       limitMessage = null;



  private static PicApportStatus instance;

  /**
   * @return the instance
   */
  public static PicApportStatus getInstance() {
    // Returns null until the constructor has run once.
    return instance;
  }

  /**
   * @param instance the instance to set
   */
  private static void setGlobalInstance( PicApportStatus instance ) {
    PicApportStatus.instance = instance;
  }

  /**
  * Constructor.
  */
  public PicApportStatus() {
    // A second construction throws, so the first instance stays the global one for the rest of the
    // process.
    if (getInstance() != null) {
      throw new RuntimeException( "Only one instance of PicApportStatus allowed." );
    }
    setGlobalInstance(this);
  }

  /**
   * @return the isInInitialDbBuild
   */
  public boolean isInInitialDbBuild() {
    return isInInitialDbBuild;
  }

  /**
   * @param isInInitialDbBuild the isInInitialDbBuild to set
   */
  public void setInInitialDbBuild( boolean isInInitialDbBuild ) {
    this.isInInitialDbBuild = isInInitialDbBuild;
  }

  /**
   * @return the userTagsInitialized
   */
  public boolean isUserTagsInitialized() {
    return userTagsInitialized;
  }

  /**
   * @param userTagsInitialized the userTagsInitialized to set
   */
  public void setUserTagsInitialized( boolean userTagsInitialized ) {
    this.userTagsInitialized = userTagsInitialized;
  }

  public void checkUsertagsInitialized(){
    if (!this.userTagsInitialized){
      // Callers that need user tags call this first and get an IllegalStateException with the
      // localized message until setUserTagsInitialized(true) has been called.
      throw new IllegalStateException(res.getString("MsgDatabaseNotInitialised"));
    }
  }

  /**
   * @return the dbServiceIsRunning
   */
  public boolean isDbServiceIsRunning() {
    return dbServiceIsRunning;
  }

  /**
   * @param dbServiceIsRunning the dbServiceIsRunning to set
   */
  private void setDbServiceIsRunning( boolean dbServiceIsRunning ) {
    this.dbServiceIsRunning = dbServiceIsRunning;
    // Ending a database-service run also ends the initial build, so getInitialBuildMessage returns
    // an empty string from then on.
    if (!dbServiceIsRunning){
      setInInitialDbBuild( false );
    }
  }

  /**
   * @return the userMsg
   */
  public String getUserMsg() {
    return userMsg;
  }

  /**
   * @param userMsg the userMsg to set
   */
  public void setUserMsg( String userMsg ) {
    this.userMsg = userMsg;
  }

  public boolean hasUserMsg() {
    return userMsg != null;
  }

  public void startDbService() {
    setDbServiceIsRunning( true);

    // Counters restart for each run; lastDbService holds the start time until stopDbService
    // overwrites it with the end time.
    photosRemoved = 0;
    photosChecked = 0;
    lastDbService = System.currentTimeMillis();
  }

  public void stopDbService() {
    setDbServiceIsRunning( false );
    lastDbService = System.currentTimeMillis();
  }

  public String getInitialBuildMessage(){
    if (this.isInInitialDbBuild()){
      // Example: with 120 new photos found and 80 checked, both counts are formatted into the
      // bundle text; outside the initial build the result is "".
      return StringUtil.getFormattedString( res, "Status.InitialBuildRunning", Integer.toString( newPhotosFound ), Integer.toString( photosChecked ) );
    }
    return "";
  }

  public void setCrawlerStarted() {
    crawlerIsRunning = true;
    // newPhotosFound counts only the current crawl, and addPhotosCrawled adds to it.
    newPhotosFound = 0;
    lastCrawl = System.currentTimeMillis();
  }

  public void setCrawlerStopped( boolean scheduleNext ) {
    crawlerIsRunning = false;
    lastCrawl = System.currentTimeMillis();
    if (scheduleNext){
      // The long literals keep the multiplication in long arithmetic; with a rescan interval of 60
      // minutes, 3,600,000 ms are added to the stop time.
      nextCrawl = lastCrawl + PicApportProperties.getInstance().getRobotRescanInMinutes()*60l * 1000l;
    }
  }

  public void addPhotosCrawled( int i ) {
    newPhotosFound+=i;
  }

  public void addPhotosChecked( int i ) {
    photosChecked+=i;
  }

  public void addPhotosRemoved( int i ) {
    photosRemoved+=i;
  }

  public long getLatestUpdateOrInsertTimestamp() {
    // Combines only the photo insert, photo update and filter timestamps; the query, root
    // directory and design timestamps are not part of the result.
    long lastDbStatus = lastInsertFoto;
    lastDbStatus = Math.max( lastDbStatus, lastUpdateFoto);
    lastDbStatus = Math.max( lastDbStatus, lastUpdateFilter);
    return lastDbStatus;
  }

  public void updateInsertFotos() {
    long now = System.currentTimeMillis();
    // If the clock has not advanced past the stored value (for example both are 1000), the value
    // becomes 1001 instead, so every call yields a strictly larger timestamp.
    lastInsertFoto = now > lastInsertFoto ? now : lastInsertFoto + 1l;
  }

  public void updateUpdateFotos() {
    long now = System.currentTimeMillis();
    lastUpdateFoto = now > lastUpdateFoto ? now : lastUpdateFoto + 1l;
  }

  public void updateFilterUpdate() {
    long now = System.currentTimeMillis();
    lastUpdateFilter = now > lastUpdateFilter ? now : lastUpdateFilter + 1l;
  }

  public void updateQueries() {
    long now = System.currentTimeMillis();
    lastUpdateQueries = now > lastUpdateQueries ? now : lastUpdateQueries + 1l;
  }

  public void updateRootDirs() {
    long now = System.currentTimeMillis();
    lastUpdateRootDirs = now > lastUpdateRootDirs ? now : lastUpdateRootDirs + 1l;
  }

  public void updateDesigns() {
    long now = System.currentTimeMillis();
    lastUpdateDesigns = now > lastUpdateDesigns ? now : lastUpdateDesigns + 1l;
  }

  public void updateAppCacheVersion() {
    appCacheTimeStamp = System.currentTimeMillis();
    // Example: with a long version string V and timestamp 5000 the value becomes "V 5000"; the
    // ETag gets the same timestamp.
    appCacheVersion = PicApport.getVersionStringLong()+ " " + appCacheTimeStamp;
    updateServerETag(""+appCacheTimeStamp);
  }

  private void updateServerETag(String etagTs) {
    // Produces a quoted string "<about-version> <settings hash>;<ts>", and leaves out the ";<ts>"
    // part when etagTs is null.
    serverETag = "\""+PicApport.getVersionStringForAbout()+" "+getUserThemeHash()
        +(null!=etagTs?(";" + etagTs):"")+"\"";
  }

  public void updateUc() {
    synchronized( userCount ) {
      // Refreshes the cached user count from UserManager; getUc and the user limit check read this
      // cached value.
      userCount = UserManager.getInstance().getUc();
    }
  }

  public int getUc() {
    return userCount;
  }

  private String getUserThemeHash() {
    // Every setting is appended followed by ";" and the whole string is MD5-hashed, so a change to
    // any of these values, the JVM language or a theme file changes the hash and with it the ETag.
    StringBuilder sb = new StringBuilder();
    PicApportProperties props = PicApportSession.getProperties();
    sb.append( props.getClientTimeoutShortMillis() + ";" );
    sb.append( props.getClientTimeoutLongMillis() + ";" );
    sb.append( props.getNumThumbsBeforePause()+ ";" );
    sb.append( props.getThumbHeight() + ";" );
    sb.append( props.getClientCssThumbHeight() + ";" );
    sb.append( props.getClientDefaultViewTimeMillis() + ";" );
    sb.append( props.getGeoMaxMarkers() + ";" );
    sb.append( props.getGeoClusterSize() + ";" );
    sb.append( props.getGeoMarkerMargin() + ";" );
    sb.append( props.getGeoMaxZoom() + ";" );
    sb.append( props.getGeoMapDefault() + ";" );
    sb.append( props.getGeoMapKeyThunderforest() + ";" );
    sb.append( PicApport.getVersionAsValue() + ";" );
    sb.append( props.getClientViewerMaxzoom() + ";" );
    sb.append( props.getClientViewerSnapview() + ";" );
    sb.append( props.getClientLoadOriginalWithGesture() + ";" );
    sb.append( props.getVal( "N.a.m.e." ) + ";" );
    sb.append( props.isWebApiEnabled() + ";" );
    sb.append( props.isWebApiTestEnabled() + ";" );
    // String hash ändern, wenn die Crypto Library geändert wurde.
    sb.append( UserManager.getInstance().getCcum().getCryptJSVersion() + ";" );
    // JVM default language property; its textual value (including "null") enters the hash.
    sb.append( System.getProperty( "user.language" ) + ";" );
    try {
      // Theme files are only included once properties are ready; subdirectories and hidden files
      // are skipped, and each remaining file contributes its name, modification time and length.
      if (props.isReady()){
        File themesDir = props.getFileInPicApportHome( "themes" );
        if (themesDir.isDirectory()) {
          sb.append( "Themes:" );
          for (File f : themesDir.listFiles()) {
            if (f.isDirectory()|| f.isHidden()) {
              continue;
            }
            sb.append( f.getName() );
            sb.append( ":" );
            sb.append( f.lastModified() );
            sb.append( ":" );
            sb.append( f.length() );
            sb.append( ";" );
          }
        } else {
          sb.append( "Theme directory does not exist" );
        }
      }
    } catch ( Exception e ) {
      // Any failure while reading themes still yields a hash, with this marker text in place of
      // the theme data.
      sb.append( "Theme Error occured" );
      if (GenLog.isTracelevel( 4 )){
        GenLog.dumpException( e );
      } else {
        GenLog.dumpExceptionError( "PicApportGlobalServlet.parseUserThemeHash", e);
      }
    }
    // The unhashed input is logged only at trace level 4.
    if (GenLog.isTracelevel( 4 )){
      GenLog.dumpDebugMessage( "PicApportStatus UserThemeHash:"+sb.toString() );
    }
    return DigestUtils.md5Hex( sb.toString() );
  }

  public String getAppCacheVersion() {
    return appCacheVersion;
  }

  public long getAppCacheTimeStamp() {
    return appCacheTimeStamp;
  }

  public String getServerETag() {
    if (null==serverETag){
      // Built lazily without a timestamp part when updateAppCacheVersion has not run yet.
      updateServerETag( null );
    }
    return serverETag;
  }

  public JSONObject toJSON()
      throws JSONException {
    // The database wrapper is closed by try-with-resources after the object is built; the photo
    // count is queried on every call.
    try (DbWrapper db = PicApportDBService.getInstance().getDbWrapper()){
      JSONObject json
        = new JSONObject()
        .put( "status", "OK" )
        .put( "isInInitialDbBuild", isInInitialDbBuild )
        .put( "crawlerIsRunning", crawlerIsRunning )
        .put( "lastCrawl", lastCrawl )
        .put( "newPhotosFound", newPhotosFound )
        .put( "dbServiceIsRunning", dbServiceIsRunning )
        .put( "lastDbService", lastDbService )
        .put( "photosRemoved", photosRemoved )
        .put( "photosChecked", photosChecked )
        .put( "lastUpdateQueries", lastUpdateQueries )
        .put( "lastUpdateRootDirs", lastUpdateRootDirs )
        .put( "lastUpdateDesigns", lastUpdateDesigns )
        .put( "appCacheVersion", appCacheVersion )
        .put( "photoCount", db.getPhotoCount() )
        .put( "hasUserMsg", hasUserMsg() )
        .put( "uploadMaxFilesizeMB", PicApportProperties.getInstance().getUploadMaxFilesizeMB() )
        .put( "uploadMaxParallelUploads", PicApportProperties.getInstance().getUploadMaxParallelUploads() )
        .put( "uploadVideos", PicApportProperties.getInstance().getVideoUploadIsPossible() )
        ;

      // Must run after photoCount has been put, because the limit check reads that key back from
      // the object.
      addLimitNotice( json);

      // Map status is added only when a marker map exists.
      if (MapManager.getInstance().hasMarkerMap()){
        MapManager.getInstance().updateStatus( json );
      }

      if (hasUserMsg()){
        // The message text is sent only when one is set; hasUserMsg tells the client either way.
        json.put( "userMsgText", getUserMsg() );
      }
      return json;
    }
  }

  private void addLimitNotice(JSONObject json) {
    // First, once per clearSlii cycle, compares property values against the program version and
    // the current year and month, caching any resulting message; a property value of "@NA" skips
    // that comparison. A cached message puts "l" and "t" and ends the method; otherwise the photo
    // and user counts are compared with their maximums.
    try {
      final PicApportProperties props = PicApportProperties.getInstance();
      synchronized( limitSem ) {
        if (!limitChecked){
          limitMessage = null;
          String majorVal = props.getVal( "VsefrsMnaSjqozrW" );
          String minorVal = props.getVal( "VDeCrSMciWnvoDrX" );
          if (!( "@NA".equals( majorVal ))){
            int maxMajor = StringUtil.string2int( majorVal.trim() );
            // Without a minor value only the major number can trigger the message.
            int maxMinor = 999999;
            if (!( "@NA".equals( minorVal ))){
              maxMinor = StringUtil.string2int( minorVal.trim() );
            }
            // Example: maxMajor 8 with program major 9 triggers; maxMajor 9, maxMinor 2 with
            // program version 9.3 also triggers, but 9.2 does not.
            if (  (maxMajor <PicApport.getVersionMajor())
                ||(maxMajor==PicApport.getVersionMajor() && maxMinor<PicApport.getVersionMinor()) )
            {
              limitMessage = PicApportUtil.getLt1( PicApportUtil.getLt( "LeitczePnSsFegphrjofbmlweqmS fVgehrAsGihouni XngohtQ mskuDpFpFoerdtaewdw:C >" ) );
            }
          }
          String yearVal = props.getVal( "YXYYYXYZ" );
          String monthVal = props.getVal( "MNMN" );
          if(!("@NA".equals( yearVal )||"@NA".equals( monthVal ) )){
            int limitYear = StringUtil.string2int( yearVal );
            int limitMonth = StringUtil.string2int( monthVal );
            LocalDate nowDate = LocalDate.now();
            int year = nowDate.getYear();
            int month = nowDate.getMonthValue();
            // A month later than limitMonth in limitYear, or any later year, triggers; this
            // message replaces one set by the version check.
            if (  (year >limitYear)
                ||(year ==limitYear && month>limitMonth) )
            {
              limitMessage = PicApportUtil.getLt1( PicApportUtil.getLt( "LDixcWeQnXsSeD Se xSp iWrdeSdc Y" )+ yearVal + "." + monthVal +": " );
            }
          }
          // Set even when no message results, so the property checks are not repeated until
          // clearSlii.
          limitChecked = true;
        }
        if (limitChecked && null!=limitMessage){
          json.put( "l", true );
          json.put( "t",limitMessage );
          return;
        }
      }
      // Loads the user count lazily when it has not been fetched yet.
      if (userCount <= 0){
        updateUc();
      }
      // Defaults are 200,000 photos and 25 users; a positive property value replaces each.
      int photoBase = 1000;
      int userBase = 5;
      int maxPhotos = photoBase * 200;
      int maxUsers = userBase * 5;
      if (props.isReady()){
        int n = StringUtil.string2int( props.getVal( "MqayxjUdsoeerbsm" ) );
        if (n>0){
          maxUsers=n;
        }
        n = StringUtil.string2int( props.getVal( "MfasxzPfhxoqtyotsi" ) );
        if (n>0){
          maxPhotos=n;
        }
      }
      // Builds the same key that toJSON stores the photo count under.
      String photoCountKey = new String(new char[]{'p','h','o','t','o','C','o','u','n','t'});
      // getLong throws JSONException when the key is missing, which the catch below logs.
      if (json.getLong( photoCountKey )>maxPhotos){
        json.put( "l", true );
        if (props.isReady()){
          json.put( "t",PicApportUtil.getLt1( PicApportUtil.getLt( "Lfiscxejnksbeypprhorbulneamu sNauymrPuhco+tdoxs+>#" )+ maxPhotos + ": "));
        }
      } else if (userCount>maxUsers) {
        json.put( "l", true );
        if (props.isReady()){
          json.put( "t",PicApportUtil.getLt1( PicApportUtil.getLt( "Lyiacsefngscevpbrjojbiliepmo lNruvmjUlswesrxsf>?" )+ maxUsers + ": " ));
        }
      }

    } catch ( JSONException e) {
      // On a JSON failure the object keeps whatever keys were already put.
      GenLog.dumpException( e  );
    }
  }

  public void clearSlii() {
    // Forces the next addLimitNotice call to re-evaluate the property and date checks.
    limitChecked=false;
  }

  public boolean isCrawlerOrDbServiceRunning(){
    // True while either background activity is running.
    return this.crawlerIsRunning || this.dbServiceIsRunning;
  }

  /*
   * Fill KeyValueList with all status info to be displayed in the system details page.
   */
  public void addToKeyValueList( KeyValueList kvlist){
    // Activities
      kvlist.add( "activities.crawlerState",crawlerIsRunning?"running":"paused" )
        .setPaClass( crawlerIsRunning?KeyValueList.PACLASS_GREEN:null );
      // nextCrawl is 0 when no further crawl has been scheduled.
      kvlist.addTimestamp( "activities.crawlerNextCrawl", nextCrawl );
      kvlist.add( "activities.dbServiceState",dbServiceIsRunning?"running":"paused" )
        .setPaClass( dbServiceIsRunning?KeyValueList.PACLASS_GREEN:null );
      kvlist.addTimestamp( "activities.picapportStartime", picApportStartTime );
    // Crawler
      kvlist.addTimestamp("dbservice.lastCrawl", this.lastCrawl);
      kvlist.add("dbservice.lastCrawl.newPhotosFound", this.newPhotosFound);

      kvlist.addTimestamp("dbservice.lastDbService", this.lastDbService);
      kvlist.add("dbservice.lastDbService.photosRemoved", this.photosRemoved);
      kvlist.add("dbservice.lastDbService.photosChecked", this.photosChecked);

      // Raw per-area change timestamps as kept by the update methods, shown without the max
      // combination of getLatestUpdateOrInsertTimestamp.
      kvlist.addTimestamp("dbservice.lastInsertFoto", this.lastInsertFoto);
      kvlist.addTimestamp("dbservice.lastUpdateFoto", this.lastUpdateFoto);
      kvlist.addTimestamp("dbservice.lastUpdateFilter", this.lastUpdateFilter);

      kvlist.addTimestamp("dbservice.lastUpdateQueries", this.lastUpdateQueries);
      kvlist.addTimestamp("dbservice.lastUpdateRootDirs", this.lastUpdateRootDirs);
      kvlist.addTimestamp("dbservice.lastUpdateDesigns", this.lastUpdateDesigns);
  }

}
