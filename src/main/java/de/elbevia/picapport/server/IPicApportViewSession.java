/*
 * Declares what a view session offers to its callers: index-based access to a list of photos
 * (database record, record id and file), rendering of an image section and of geo markers to
 * streams, creation and last-usage timestamps, ratings and marks per index, filtering of a
 * selection into a PicApportFotoList, metadata aggregation for a selection, and a read-only flag.
 * Photo indexes run against getNumPhotos, and mapIndex takes a second view session to translate an
 * index in relation to it.
 */
package de.elbevia.picapport.server;

import de.elbevia.picapport.PicApportFotoList;
import de.elbevia.picapport.db.Photo;
import de.elbevia.picapport.db.SelectedMetadata;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;
import de.elbevia.picapport.geo.GeoRect;
import de.elbevia.picapport.server.servlet.PicApportUrlParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.List;

public interface IPicApportViewSession {

    public int getVid();

    public List<PicApportUrlParameter> getUrlParameter();

    public int getNumPhotos();

    public String getQuery();

    public Photo getPhoto( int index );

    public int getPhotoRecId( int index );

    public PhotoInFileSystem getPhotoFile( int index );

    public void writeImageToStream( OutputStream outputStream, int width, int heigth, int x, int y, boolean debug ) throws Exception;

    public void setTimeStampLastUsage( long currentTimeMillis );

    public long getTimeStampLastUsage();

    public long getTimeStampCreated();

    public GeoRect getGeoRect();

    public void writeMarkerToStream( Writer writer, boolean compressed ) throws IOException;

    public void updateRating( int index, String pRating );

    public String getRatingString( int index, String pComponent );

    public PicApportFotoList getFilteredFileList( String selectArg, boolean selectAll );

    public int markPhotoByIndex( int _index, boolean mark, String reason );

    public boolean isPhotoMarked( int i );
    
    public int mapIndex( IPicApportViewSession pViewSession, int pIndex );
    
    public SelectedMetadata getMetadataForSelection( String pSelectArg, boolean includeKeywords, boolean includeExifData, String _language );

	public boolean isReadonly();

}
