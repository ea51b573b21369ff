/*
 * Holds the results of one photo query for a viewing session and serves photos, thumbnails and
 * scaled images from them by index. The constructor runs the query, plus any subqueries merged
 * into the main result, and most later calls delegate to that QueryResult. getPhoto re-runs the
 * query when the result is flagged for slideshow auto-update and the database changed since the
 * last refresh. writeImageToStream chooses between the unscaled file, a cached or scaled image and
 * a thumbnail. The thumbnail comes from a background prefetch of the next index, the database or
 * fresh creation, and several failure paths fall back to a dummy image shared by all sessions.
 */
package de.elbevia.picapport.server;

import com.orientechnologies.orient.core.db.ODatabaseSession;

import de.elbevia.imageutils.CcImageMetaDataExtractor;
import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.imageutils.IccImageMetaData;
import de.elbevia.picapport.PicApportFotoList;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportStatus;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.cache.PicApportPhotoCache;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.Photo;
import de.elbevia.picapport.db.PicApportDBService;
import de.elbevia.picapport.db.QueryResult;
import de.elbevia.picapport.db.SelectedMetadata;
import de.elbevia.picapport.db.SubQueryProcessor;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;
import de.elbevia.picapport.directoryservices.RelativeFolder;
import de.elbevia.picapport.geo.GeoRect;
import de.elbevia.picapport.server.servlet.PicApportUrlParameter;
import de.elbevia.picapport.userservices.UserSession;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import net.brarara.util.GenImage;
import net.brarara.util.GenLog;

public class PicApportViewSession implements IPicApportViewSession
{
    //prefetch next thumb
    private Object prefetchSem = new Object();
    /**
     * Starts at -1 so getPreparedThumb returns nothing until the background task has stored a
     * thumb together with its index.
     */
    private volatile int prefetchedIndex = -1;
    /**
     * Written together with prefetchedIndex while holding prefetchSem, so the pair always refers
     * to the same photo.
     */
    private volatile byte[] prefetchedThumb = null;

    //static dummy image
    private static Object dummySem = new Object();
    /**
     * Static, so one dummy image is built lazily by getDummyImage and reused by every session.
     */
    private static volatile BufferedImage dummyImage = null;

    private PicApportDBService dbService = PicApportDBService.getInstance();

    private volatile int vid;
    private String query;
    /**
     * Assigned by loadPhotosFromQuery; a slideshow refresh updates this object in place rather
     * than replacing it.
     */
    private volatile QueryResult result;
    private volatile long timestampLastUsage;
    private volatile long timestampCreated = System.currentTimeMillis();
    /**
     * Starts at the creation time, so only database changes made after the session was created
     * trigger a slideshow refresh.
     */
    private volatile long timestampLastUpdateSlideshow = timestampCreated;
    private UserSession userSession = null;
    //Set to true if the subquery processor found read only operators.
    private volatile boolean isReadOnly = false;

    /**
     * Private so a session cannot exist without a query.
     */
    private PicApportViewSession()
    {
        //No default constructor.
    }

    public PicApportViewSession( int vid, String query, UserSession userSession )
    {
        // Rejected here because hashCode, toString and getUrlParameter dereference or export query
        // unchecked.
        if ( query == null )
        {
            throw new NullPointerException( "query" );
        }
        this.vid = vid;
        this.query = query;
        this.userSession = userSession;
        // The query runs during construction, so result is assigned before any other method can
        // use it.
        loadPhotosFromQuery( query );
    }

    /**
     * The query field is built from the folder path on this path, so hashCode, toString and a
     * slideshow refresh work for folder sessions.
     */
    public PicApportViewSession( int vid, RelativeFolder folder, UserSession userSession )
    {
        if ( folder == null )
        {
            throw new NullPointerException( "relativeFolder" );
        }
        this.vid = vid;
        // The folder becomes a query string and goes through the same SubQueryProcessor path as a
        // typed query.
        this.query = "dir:" + PicApportUtil.getAbsolutePath( folder.getAbsolutFolder() );
        this.userSession = userSession;
        loadPhotosFromQuery( this.query );
    }

    private void loadPhotosFromQuery( String query )
    {
        // One wrapper serves the main query and all subqueries and is closed after the last merge.
        try ( DbWrapper wrapper = dbService.getDbWrapper() )
        {

            // getQuery yields the main part, which is executed first to produce the result the
            // subqueries are merged into.
            SubQueryProcessor subqueryProcessor = new SubQueryProcessor( query );
            this.result = wrapper.executeQuery( subqueryProcessor.getQuery(), userSession );

            if ( subqueryProcessor.hasSubquerys() )
            {
                // Only set when subqueries exist; a query without them leaves the session
                // writable.
                isReadOnly = subqueryProcessor.readOnlyOperatorsFound();
                if ( GenLog.isTracelevel( 3 ) )
                {
                    GenLog.dumpInfoMessage( "PicApportViewSession.loadPhotosFromQuery.processSubquerys: " + subqueryProcessor.getNumSubQuerys() );
                }
                // Subquery results are merged in order, and merge receives the subquery object
                // alongside its result.
                for ( int iQ = 0; iQ < subqueryProcessor.getNumSubQuerys(); iQ++ )
                {
                    QueryResult subqueryResult = wrapper.executeQuery( subqueryProcessor.getSubQuery( iQ ).getQuery(), userSession );
                    this.result.merge( subqueryResult, subqueryProcessor.getSubQuery( iQ ) );
                }
            }
        }
    }

    /**
     * Based on query text alone, so sessions with the same query hash alike whatever their vid or
     * user.
     */
    @Override
    public int hashCode()
    {
        return query.hashCode();
    }

    @Override
    public String toString()
    {
        return query;
    }

    @Override
    public List<PicApportUrlParameter> getUrlParameter()
    {
        // Only the query text is exported as a URL parameter; vid and user session are not
        // included.
        ArrayList<PicApportUrlParameter> listOut = new ArrayList<>();
        listOut.add( new PicApportUrlParameter( "query", query ) );
        return listOut;
    }

    /**
     * Stores a freshly created thumb; failures are logged and swallowed, so the image already
     * written to the caller is unaffected.
     */
    private void updateThumb( Photo photo, byte[] thumb )
    {
        try ( DbWrapper wrapper = dbService.getDbWrapper() )
        {
            wrapper.updateThumb( photo, thumb );
        }
        catch ( Exception ex )
        {
            GenLog.dumpException( ex );
        }
    }

    @Override
    public int getVid()
    {
        return vid;
    }

    @Override
    public String getQuery()
    {
        return query;
    }

    @Override
    public int getNumPhotos()
    {
        return result.getNumPhotosFound();
    }

    @Override
    public void updateRating( int index, String ratingString )
    {
        result.updateRating( index, ratingString );
    }

    @Override
    public String getRatingString( int index, String ratingString )
    {
        return result.getRatingString( index, ratingString );
    }

    @Override
    public PicApportFotoList getFilteredFileList( String filter, boolean markedOnly )
    {
        ArrayList<String> listOut = new ArrayList<>();
        result.addToFileArray( listOut, filter, markedOnly );
        return new PicApportFotoList( listOut );
    }

    @Override
    public SelectedMetadata getMetadataForSelection( String filter, boolean onlyIptc, boolean onlyExif, String benutzer )
    {
        SelectedMetadata metadataMap = new SelectedMetadata();
        result.addToSelectedMetadata( metadataMap, filter, onlyIptc, onlyExif, benutzer );
        return metadataMap;
    }

    @Override
    public Photo getPhoto( int index )
    {
        // The pooled database session is held only for the result lookup and closed on return.
        try ( ODatabaseSession session = dbService.getPooledDbInstance() )
        {
            //For slideshow: Check if a photo in this session was updated or a new photo was inserted.
            //If so renew query to make changes instantly obvious.
            if ( result.isAutoUpdateSlideshow() )
            {
                long timestampLatestDbUpdate = PicApportStatus.getInstance().getLatestUpdateOrInsertTimestamp();
                // Example: session created at 1000, last database change at 1500 gives a refresh,
                // and the recorded time becomes 1500, so a later call sees no newer change and
                // skips it.
                if ( timestampLatestDbUpdate > timestampLastUpdateSlideshow )
                {
                    updateResultForSlideshow( index );
                    // Recorded even when the refresh failed, because updateResultForSlideshow
                    // swallows its exceptions.
                    timestampLastUpdateSlideshow = timestampLatestDbUpdate;
                }
            }
            return result.getPhoto( session, index );
        }
    }

    @Override
    public int getPhotoRecId( int index )
    {
        return result.getRecId( index );
    }

    @Override
    public GeoRect getGeoRect()
    {
        GeoRect geoRect = result.getGeoRect();
        return geoRect;
    }

    @Override
    public void writeMarkerToStream( Writer writer, boolean isSmallImage ) throws IOException
    {
        result.writeMarkerToStream( writer, isSmallImage );
    }

    /**
     * Re-runs the stored query string and lets the result adopt the new rows, shifted relative to
     * the index being viewed; on failure the old result stays in use.
     */
    private void updateResultForSlideshow( int index )
    {
        try
        {
            if ( GenLog.isTracelevel( 4 ) )
            {
                GenLog.dumpDebugMessage( "PicApportViewSession.updateResultForSlideshow: " + getQuery() );
            }
            try ( DbWrapper wrapper = dbService.getDbWrapper() )
            {
                QueryResult resultRefresh = wrapper.executeQuery( query, userSession );
                result.updateForSlideshowWithShift( resultRefresh, index );
            }
        }
        catch ( Exception ex )
        {
            // Full stack trace only at trace level 4, otherwise a one-line error.
            if ( GenLog.isTracelevel( 4 ) )
            {
                GenLog.dumpException( ex );
            }
            else
            {
                GenLog.dumpExceptionError( "PicApportViewSession.updateResultForSlideshow", ex );
            }
        }
    }

    @Override
    public PhotoInFileSystem getPhotoFile( int index )
    {
        // Goes through getPhoto, so asking for a file can also trigger a slideshow refresh.
        return getPhoto( index ).getPhotoInFileSystem();
    }

    @Override
    public void writeImageToStream( OutputStream streamOut, int index, int targetWidth, int targetHeight, int targetSquareSize, boolean originalSizeOnly ) throws Exception
    {
        float jpgQuality = PicApportProperties.getInstance().getFotoThumbQuality();
        String jpgScaleMethod = PicApportProperties.getInstance().getFotoJpgScaleMethod();

        if ( originalSizeOnly )
        {
            IccImageMetaData metadata = new CcImageMetaDataExtractor( getPhotoFile( index ).getFileWithJpgImage() );
            // Example: an 800x600 original with targets 1024x768 zeroes all three targets, so the
            // unscaled file is sent instead of an upscaled copy.
            if ( metadata.getWidth() <= targetWidth && metadata.getHeight() <= targetHeight )
            {
                //Original image is smaller than scaled image => deliver the original image size
                targetWidth = 0;
                targetHeight = 0;
                targetSquareSize = 0;
            }
        }

        // Branch choice: all targets below 1 sends the original, a width of at least 1 with no
        // square size sends a scaled image, and anything else is handled as a thumbnail.
        if ( targetWidth < 1 && targetHeight < 1 && targetSquareSize < 1 ) //Full image with original size
        {
            try
            {
                // If the file cannot be read, a dummy square of the configured thumb height is
                // sent instead of a broken image.
                CcJpegUtils.getInstance().writeUnscaledImage( streamOut, getPhotoFile( index ).getFileWithJpgImage() );
            }
            catch ( Exception ex )
            {
                //Default size of thumb image.
                int defaultThumbHeight = PicApportProperties.getInstance().getThumbHeight();
                //Send a dummy thumb to prevent broken images
                CcJpegUtils.getInstance().writeScaledImage( streamOut, getDummyImage(), defaultThumbHeight, defaultThumbHeight, jpgQuality, jpgScaleMethod );
            }
        }
        else if ( targetWidth >= 1 && targetSquareSize <= 0 ) //Image with given width. Height according ratio.
        {
            try
            {
                // A value above 0 enables the photo cache; readCache receives only the photo, not
                // the target width and height.
                if ( PicApportProperties.getInstance().getFotoJpgUseCache() > 0 )
                {
                    long timestamp = 0l;
                    if ( GenLog.isTracelevel( 4 ) )
                    {
                        timestamp = System.currentTimeMillis();
                    }
                    PicApportPhotoCache.getInstance().readCache( getPhotoFile( index ), streamOut );
                    if ( GenLog.isTracelevel( 4 ) )
                    {
                        GenLog.dumpDebugMessage( "PicApportViewSession.writeImageToStream: Needed time to load photo: " + ( System.currentTimeMillis() - timestamp ) + "ms" );
                    }
                }
                else
                {
                    // Full-size scaling uses the photo JPEG quality, whereas thumbnails and
                    // dummies use the thumb quality.
                    CcJpegUtils.getInstance().writeScaledImage( streamOut, getPhotoFile( index ).getFileWithJpgImage(), targetWidth, targetHeight, PicApportProperties.getInstance().getFotoJpgQuality(), jpgScaleMethod );
                }
            }
            catch ( Exception ex )
            {
                if ( GenLog.isTracelevel( 4 ) )
                {
                    GenLog.dumpException( ex );
                }
                else
                {
                    // At lower trace levels only the exception class and message are logged before
                    // the dummy image is sent.
                    GenLog.dumpWarningMessage( "PicApportViewSession.writeImageToStream Exception: " + ex.getClass().getName() + ": " + ex.getLocalizedMessage() );
                }
                //Send a dummy thumb to prevent broken images
                CcJpegUtils.getInstance().writeScaledImage( streamOut, getDummyImage(), targetWidth, targetHeight );
            }
        }
        else //Thumb
        {
            //First check if we already have prefetched this thumb
            byte[] thumb = getPreparedThumb( index );
            // Reached for a square size of 1 or more, or for a width below 1, e.g. width 0, height
            // 200, square 0; a prefetch hit avoids the database lookup.
            if ( thumb != null )
            {
                writeThumb( streamOut, thumb, targetSquareSize );
            }
            else //Still no prefetched thumb look in DB
            {
                // No prefetch hit, so the stored thumb in the database is tried next.
                Photo photo = getPhoto( index );
                if ( photo.hasThumb() )
                {
                    writeThumb( streamOut, photo.getThumb(), targetSquareSize );
                }
                else
                {
                    //We still dont have a thumb for this image.
                    //==> create thumb image now
                    byte[] createdThumb = CcJpegUtils.getInstance().createThumbImage( getPhotoFile( index ).getFileWithJpgImage(), targetHeight, jpgQuality, jpgScaleMethod );
                    // A created thumb is written first and then persisted, so later requests find
                    // it through hasThumb.
                    if ( createdThumb != null )
                    {
                        writeThumb( streamOut, createdThumb, targetSquareSize );
                        updateThumb( photo, createdThumb );
                    }
                    else
                    { //Last possible solution
                        //Check if default thumb height was overwritten
                        int thumbHeight = PicApportProperties.getInstance().getThumbHeight();
                        // A requested square size overrides the configured thumb height for the
                        // dummy, e.g. square 150 gives a 150x150 dummy.
                        if ( targetSquareSize > 0 )
                        {
                            thumbHeight = targetSquareSize;
                        }
                        CcJpegUtils.getInstance().writeScaledImage( streamOut, getDummyImage(), thumbHeight, thumbHeight );
                    }
                }
            }
        }
    }

    private void writeThumb( OutputStream streamOut, byte[] thumb, int targetSquareSize ) throws Exception
    {
        // Below 1 the stored thumb bytes are copied unchanged; otherwise they are re-encoded as a
        // square at thumb quality.
        if ( targetSquareSize < 1 )
        {
            streamOut.write( thumb );
        }
        else
        {
            CcJpegUtils.getInstance().writeSquareImage( streamOut, thumb, targetSquareSize, PicApportProperties.getInstance().getFotoThumbQuality() );
        }
    }

    /**
     * Returns the prefetched thumb for the given index and starts prefetching the thumb of the next index.
     *
     * @param index index of the requested photo
     * @return the prepared thumb file or null if this was not prepared yet.
     */
    private byte[] getPreparedThumb( int index )
    {
        byte[] thumb = null;
        // The lock keeps the background task from replacing the prefetched pair while it is being
        // read.
        synchronized ( prefetchSem )
        {
            // A hit only when the last completed prefetch was for exactly this index.
            if ( prefetchedIndex == index )
            {
                thumb = prefetchedThumb;
            }
            //Now cache next thumb
            index++;
            // Wraps around: with 10 photos, a request for index 9 prefetches index 0.
            if ( index >= getNumPhotos() )
            {
                index = 0;
            }
            final int idx = index;
            // Runs on the database service's executor; the task locks prefetchSem as well, so it
            // stores its thumb only after this block has exited.
            dbService.execute( new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized ( prefetchSem )
                    {
                        Photo photo = getPhoto( idx );
                        // A photo without a stored thumb leaves the previous prefetch in place.
                        if ( photo.hasThumb() )
                        {
                            prefetchedIndex = idx;
                            prefetchedThumb = photo.getThumb();
                        }
                    }
                }
            } );
        }
        return thumb;
    }

    private BufferedImage getDummyImage()
    {
        synchronized ( dummySem )
        {
            if ( dummyImage == null )
            {
                // Draws the dummy.jpg icon into an RGB image once, which is then scaled for each
                // request.
                ImageIcon icon = GenImage.iconFactory( "dummy.jpg" );
                dummyImage = new BufferedImage( icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_RGB );
                dummyImage.getGraphics().drawImage( icon.getImage(), 0, 0, null );
            }
            return dummyImage;
        }
    }

    @Override
    public void setTimeStampLastUsage( long timestampLastUsage )
    {
        this.timestampLastUsage = timestampLastUsage;
    }

    @Override
    public long getTimeStampLastUsage()
    {
        return timestampLastUsage;
    }

    @Override
    public long getTimeStampCreated()
    {
        return timestampCreated;
    }

    @Override
    public int markPhotoByIndex( int photoIndex, boolean mark, String markerName )
    {
        // Marking is delegated to the result; the returned int comes from markPhotoByIndex
        // unchanged.
        return result.markPhotoByIndex( photoIndex, mark, markerName );
    }

    @Override
    public boolean isPhotoMarked( int photoIndex )
    {
        return result.isPhotoMarked( photoIndex );
    }

    @Override
    public int mapIndex( IPicApportViewSession oldSession, int oldIndex )
    {
        int newIndex = -1;
        try
        {
            PicApportViewSession oldViewSession = ( PicApportViewSession ) oldSession;
            // Maps through the record id: the old index gives a record id in the old result, which
            // is looked up in this result.
            newIndex = result.getIndexFromRecId( oldViewSession.result.getRecId( oldIndex ) );
        }
        catch ( Exception ex )
        {
            if ( GenLog.isTracelevel( 4 ) )
            {
                GenLog.dumpException( ex );
            }
            else
            {
                GenLog.dumpExceptionError( "PicApportViewSession.mapIndex", ex );
            }
        }
        // Stays -1 when anything fails, e.g. a ClassCastException when oldSession is of another
        // type.
        return newIndex;
    }

    @Override
    public boolean isReadonly()
    {
        // True only when the query had subqueries and the processor found read-only operators.
        return isReadOnly;
    }

}
