/*
 * Read-only view of one media file's descriptive and technical metadata: title, dates, camera
 * settings, keywords, persons, rating, size, thumbnail, geolocation and app-specific XMP values. A
 * set of single-bit flags is declared alongside, with bit 0 the least significant.
 */
package de.elbevia.imageutils;

import java.io.File;
import java.util.Date;
import java.util.Set;

import org.json.JSONObject;

public interface IccImageMetaData
{

	// Bit 0 is LSB

	public static final int	METAFLAG_NODATE		= 0x01;
	/**
	 * Each flag is its own bit, so flags combine with OR; for example, NOTITLE and NOKEYWORDS
	 * together give 0x0A.
	 */
	public static final int	METAFLAG_NOTITLE	= 0x02;
	public static final int	METAFLAG_NODESC		= 0x04;
	public static final int	METAFLAG_NOKEYWORDS	= 0x08;
	public static final int	METAFLAG_NOPERSONS	= 0x10;
	public static final int	METAFLAG_NOTHUMB	= 0x20;

	public File getFile();

	public String getFileName();


	public String getTitle();

	public String getCreator();

	public String getDescription();

	public Date getCreationDate();

	public String getCreationDateAsString();

	public Date getCreationDateExt();

	public String getMake(); // Manufacturer

	public String getModel();

	public String getExposureTime();

	public String getIsoSpeed();

	public String getFocalLength();

	public String getApertureValue();



	public String getSoftware();

	public Set<String> getKeyWords();

	public String getKeyWordsAsString();

	public Set<String> getPersons();

	public String getPersonsAsString();

	public int getRating();

	public int getWidth();

	public int getHeight();

	public byte[] getThumbnaildata();

	public String getLensModel();

	public String getFingerprint();

	/**
	 * Latitude and longitude are boxed Double values, so they can be null.
	 */
	public boolean hasGeoLocation();

	public Double getLatitude();

	public Double getLongitude();

	public String getPicApportPhotoId();

	public String getProjectionType();

	public int getMetaFlags();

	public String getPicApportXmpMetaDataExistTags();

	/**
	 * @param pXmpSchemaAndPath
	 *            Example: "http://ns.example/ctype#/Avatar"
	 */
	public String getPicApportXmpMetaDataAsString(String pXmpSchemaAndPath);

	/**
	 * @param pXmpSchemaAndPath
	 *            Example: "http://ns.example/ctype#/Avatar"
	 */
	public JSONObject getPicApportXmpMetaDataAsJSON(String pXmpSchemaAndPath);

}
