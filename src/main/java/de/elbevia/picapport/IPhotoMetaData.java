/*
 * Declares only queries and writers over one stored photo record, with no setters: where the file
 * lies, its dates, thumbnail, size, text and search fields, camera data, position and ratings.
 * Each value can also be rendered whole, as XML to a PrintWriter or into a JSONObject.
 */
package de.elbevia.picapport;

import de.elbevia.picapport.directoryservices.PhotoInFileSystem;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read view of the metadata of one photo as stored in the database.
 * 
 */
public interface IPhotoMetaData
	{
	public String getFilePathName();

	public PhotoInFileSystem getPhotoInFileSystem();

	public String getFileName();

	public long getLastUpdateAsLong();

	public Date getLastUpdate();

	public byte[] getThumb();

	public Date getCreationDate();

	public Integer getCreationYear();

	public String getCreationDateAsString();

	public String getTitle();

	public Integer getWidth();

	public Integer getHeight();

	public String getKeywords();

	public List<String> getKeywordsAsList();

	public String getTextSearch();

	public String getFuzzySearch();

	public String getPersons();

	public List<String> getPersonsAsList();

	/**
	 * Answers only whether add-on metadata exists for the given tag, not what it holds.
	 */
	public boolean hasAddonMetadata(String tag);

	public String getSoftware();

	public String getMake();

	public String getModel();

	public String getExposureTime();

	public String getIsoSpeed();

	public String getFocalLength();

	public String getApertureValue();

	public String getLens();

	public boolean isSubstitute();

	public String getSubstitute();

	public String getDescription();

	public String getFingerprint();

	public String getPhotoID();

	public String getProjectionType();

	public Date getImportDate();

	public String getImportedDateAsString();

	public boolean hasGeoCoordinates();

	public Double getLatitude();

	public Double getLongitude();

	public boolean hasThumb();

	/**
	 * Declares both IOException and IllegalArgumentException, so a caller writing to a stream must
	 * be ready for either.
	 */
	public void toXml(PrintWriter out) throws IllegalArgumentException, IOException;

	public int getNormalizedRating();

	public int getNormalizedLikes();

	/**
	 * Receives the object to fill as retval, returns a JSONObject, and may throw JSONException.
	 */
	public JSONObject toJSON(JSONObject retval) throws JSONException;

	public String getFullPathOfDirectory();
	}
