/*
 * Captures one file-system directory as a database record: its absolute path, modification time,
 * photo count, photo date range, title and a JPEG thumbnail. The constructor collects these values
 * from a DirectoryStatistic and a PhotoInFileSystem, and createThumbnail renders the thumbnail
 * bytes. save then copies all eight values into one document of the class named by
 * CLASSNAME_DIRECTORY. Each property name comes from the DIRECTORY_ constants of Field.
 */
package de.elbevia.picapport.db;

import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.record.impl.ODocument;

import de.elbevia.imageutils.CcImageMetaDataExtractor;
import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.directoryservices.DirectoryStatistic;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;

import java.io.File;
import java.util.Date;

import net.brarara.util.GenLog;

public class Directory
{
    /**
     * Evaluates to "Directory", the OrientDB class name that save gives to every written document.
     */
    public static final String CLASSNAME_DIRECTORY = Directory.class.getSimpleName();

    private String name = null;

    private Date lastUpdate = null;

    private int numPhotos = 0;

    private Date oldestPhotoDate = null;
    private Date newestPhotoDate = null;

    private String directoryTitle = null;

    private byte[] thumb = null;
    private String thumbFileName = null;

    /**
     * Count, statistics and thumbnail are only read when num is non-null. When num is null,
     * numPhotos stays 0 and the five optional fields stay null, even if ds or pas is passed. A
     * negative count is clamped, so -3 becomes 0.
     */
    public Directory(File dir, Integer num, DirectoryStatistic ds, PhotoInFileSystem pas)
    {
        if (!dir.isDirectory()) throw new RuntimeException("File must be directory");

        this.name = PicApportUtil.getAbsolutePath(dir);
        // File.lastModified yields 0 when the time cannot be read, which gives a date at the epoch
        // rather than an exception.
        this.lastUpdate = new Date(dir.lastModified());

        if (null != num)
        {
            this.numPhotos = Math.max(0, num);

            if (null != ds)
            {
                this.oldestPhotoDate = ds.getOldestPhotoDate();
                this.newestPhotoDate = ds.getNewestPhotoDate();
                this.directoryTitle = ds.getDirectoryTitle();
            }
            if (null != pas)
            {
                // createThumbnail returns null on any failure, so a directory can end up with a
                // thumbFileName but no thumb bytes.
                this.thumb = createThumbnail(pas);
                this.thumbFileName = pas.getOriginalFileName();
            }
        }
    }

    /**
     * Builds a metadata extractor on the photo's JPEG file and asks CcJpegUtils for a thumbnail.
     * The argument 80 is fixed; mode, quality and scale method come from the shared
     * PicApportProperties. Any exception is swallowed and null is returned. At trace level 4 the
     * full exception is dumped; otherwise an error entry tagged "Directory.createThumbnail" is
     * logged.
     */
    public static final byte[] createThumbnail(PhotoInFileSystem pas)
    {
        byte result[] = null;
        try
        {
            PicApportProperties cfg = PicApportProperties.getInstance();

            result = CcJpegUtils.getInstance()
                .getThumbImage(new CcImageMetaDataExtractor(pas.getFileWithJpgImage()), 80, //TODO: settings
                    cfg.getThumbMode(), cfg.getFotoThumbQuality(), cfg.getFotoJpgScaleMethod(), true, true //TODO: settings
                );
        }
        catch (Exception e)
        {
            if (GenLog.isTracelevel(4))
            {
                GenLog.dumpException(e);
            }
            else
            {
                GenLog.dumpExceptionError("Directory.createThumbnail", e);
            }

        }
        return result;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Milliseconds since the epoch; the constructor always sets lastUpdate, so this cannot see
     * null.
     */
    public long getLastUpdateAsLong()
    {
        return lastUpdate.getTime();
    }

    public Date getLastUpdate()
    {
        return lastUpdate;
    }

    public int getNumPhotos()
    {
        return numPhotos;
    }

    /**
     * Null values (for example the dates and thumb when the constructor got no count) are written
     * as they are, so every saved document carries all eight DIRECTORY_ property names.
     */
    protected void save(ODatabaseSession session)
    {
        ODocument doc = new ODocument(CLASSNAME_DIRECTORY);
        doc.field(Field.DIRECTORY_NAME.getName(), name);
        doc.field(Field.DIRECTORY_LAST_UPDATE.getName(), lastUpdate);
        doc.field(Field.DIRECTORY_NUM_PHOTOS.getName(), this.numPhotos);
        doc.field(Field.DIRECTORY_OLDEST_PHOTO.getName(), this.oldestPhotoDate);
        doc.field(Field.DIRECTORY_NEWEST_PHOTO.getName(), this.newestPhotoDate);
        doc.field(Field.DIRECTORY_TITLE.getName(), this.directoryTitle);
        doc.field(Field.DIRECTORY_THUMB.getName(), this.thumb);
        doc.field(Field.DIRECTORY_THUMB_FILE.getName(), this.thumbFileName);

        session.save(doc);
    }
}
