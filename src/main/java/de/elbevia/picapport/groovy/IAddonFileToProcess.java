package de.elbevia.picapport.groovy;

import com.drew.metadata.Metadata;

import de.elbevia.picapport.IPhotoMetaData;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Interface for groovy scripts, used to access filedata
 *
 */
public interface IAddonFileToProcess
{

    /**
     * Get the userID
     *
     * @return
     */
    public String getUserId();

    /**
     * Return file to process, may point to original file or a temporary file
     * generated from the original
     *
     * @return
     */
    public File getOriginalFile();

    /**
     * Get the file or a File object pointing to an temporary file generated
     * from the original
     *
     * @return
     */
    public File getFileWithJpgImage();

    /**
     * If file is created by a previous plugin or PicApport
     *
     * @return
     */
    public boolean isCreatedByPlugin();

    /**
     * Get Metadata from MetadataExtractor
     *
     * @return
     */
    public Metadata getMetadata();

    /**
     * Get index of file in current list of files
     *
     * @return
     */
    public int getSequenceNumber();

    /**
     * Get the XMP part as serialized string
     *
     * @return
     */
    public String getXmpMetaAsXMLString() throws Exception;

    /**
     * Get the XMP part as serialized string always from source (original)
     *
     * @return
     */
    public String getXmpMetaAsXMLStringFromOriginalFile() throws Exception;

    /**
     * Returns IPhotoMetaData for this PhotoFileToProcess
     *
     * @return
     */
    public IPhotoMetaData getPhotoMetadata() throws Exception;

    /**
     * Retrieves the string value of the first occurrence of the specified tag.
     *
     * @param directoryClass
     * @param tagType
     * @return
     */
    public Object getFirstMetadataValue( String directoryClass, String tagType );

    /**
     * Write scaled img to outputstream (without any metadata)
     *
     * @param width
     * @param height
     * @param jpgQuality
     * @param outputStream
     */
    public void writeScaledJpgWithoutMetadata( OutputStream outputStream, int width, int height, float jpgQuality )
            throws IOException, Exception;

    /**
     * Relock the original file and one additional file until processing is
     * finished
     *
     * @param addAddonFile
     */
    public void lockExtraFile( File addAddonFile ) throws Exception;

    /**
     * Synchronize and Add AddonMetadata entry to AddonMetadata SQLite-Database
     *
     * @param context
     * @param addonId
     * @param jat
     */
    public void addAddonMetadata( IAddonContext context, String addonId, JSONObject jat ) throws Exception;

    /**
     * Synchronize and Add AddonMetadata entry to AddonMetadata SQLite-Database
     *
     * @param context
     * @param addonId
     * @param result
     */
    public void addAddonMetadata( IAddonContext context, String addonId, String result ) throws Exception;

    /**
     * Synchronize and remove AddonMetadata entries from AddonMetadata
     * SQLite-Database
     *
     * @param addonId
     */
    public void removeAddonMetadata( IAddonContext context, String addonId ) throws Exception;

    /**
     * Check if this file has metadata with AddonID
     *
     * @param addonId
     * @return addon has metadata for this file
     */
    public boolean hasAddonMetadata( String addonId ) throws Exception;

    /**
     * Check and get AddonMetadata entries from AddonMetadata SQLite-Database as
     * String
     *
     * @param addonId
     */
    public String getAddonMetadataAsString( String addonId ) throws Exception;

    /**
     * Check and get AddonMetadata entries from AddonMetadata SQLite-Database
     *
     * @param addonId
     */
    public JSONObject getAddonMetadataAsJSON( String addonId ) throws Exception;
}
