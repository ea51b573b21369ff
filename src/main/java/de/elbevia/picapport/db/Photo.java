/*
 * Holds one photo record and moves it between an OrientDB document, the image file's metadata and
 * XML/JSON output. A photo is built either from a stored ODocument or from a PhotoInFileSystem.
 * The file path runs loadPluginInfo, presets the creation date from the file's modification time,
 * then loadMetadata fills the fields, the thumbnail and the add-on fields and finally derives
 * keywordSearch, textSearch and fuzzySearch. saveToDocument writes the fields back and is used by
 * insert for new records. addonFieldMap is shared state: the keyword string, the full-text string,
 * the report output and the document write all read it, so it must be filled before the search
 * strings are derived.
 */
package de.elbevia.picapport.db;

import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.record.impl.ODocument;

import de.elbevia.imageutils.CcImageMetaDataExtractor;
import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.imageutils.IccImageMetaData;
import de.elbevia.picapport.IPhotoMetaData;
import de.elbevia.picapport.IPhotoMetaDataFilter;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.TagList;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;
import de.elbevia.picapport.fuzzysearch.FuzzySearchManager;
import de.elbevia.picapport.groovy.AddonAutoExecutionManager;
import de.elbevia.picapport.groovy.DatabasePhotoField;
import de.elbevia.picapport.groovy.GroovyManager;
import de.elbevia.picapport.plugins.PluginManager;
import de.elbevia.picapport.plugins.otherformats.OtherFormatsDescriptor;
import de.elbevia.picapport.selectionprocessors.IProcessorPluginMetadataReportField;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import net.brarara.util.GenDate;
import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;
import net.brarara.util.XMLUtil;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per photo record; the IPhotoMetaData getters expose the stored fields, and
 * IPhotoMetaDataFilter lets callers set add-on field values.
 */
public class Photo implements IPhotoMetaData, IPhotoMetaDataFilter
	{
	@SuppressWarnings("unused")
	  private final static transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

	/**
	 * SimpleDateFormat is not thread-safe, so every use of this shared static instance is wrapped
	 * in synchronized (jsonDateformat); the pattern gives local time to the second with no zone
	 * and no milliseconds.
	 */
	private static SimpleDateFormat jsonDateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Used by insert as the OrientDB class name of new documents.
	 */
	public final static String CLASSNAME_PHOTO           = Photo.class.getSimpleName();

	private String             fileName;
	private Date               lastUpdate;
	private byte[]             thumb;
	private Date               creationDate;
	private Integer            creationYear;
	private String             title;
	private Integer            rating;
	private String             keywords;
	private String             persons;
	private String             software;
	private String             make;
	private String             model;
	private String             exposureTime;
	private String             isoSpeed;
	private String             focalLength;
	private String             apertureValue;
	private String             textSearch;
	private String             keywordSearch;
	private Integer            width;
	private Integer            height;
	private String             lens;
	private String             description;
	private String             fingerprint;
	private Date               importDate;
	private String             substitute;
	/**
	 * Never read from or written to the document; it exists only between loadPluginInfo and the
	 * full-text build during construction from a file.
	 */
	private transient String   pluginKeys       = null;
	private Integer            likes;
	private Double             latitude;
	private Double             longitude;
	private String             photoID;
	private String             projectionType;
	private String             fuzzySearch;
	/**
	 * Bit set turned into search tags by addMetadataFlagsKeywords (1 $nodate, 2 $notitle, 4
	 * $nodesc, 8 $nokeyword, 0x10 $noperson, 0x20 $nothumb); loadMetadata sets 0x20 itself when no
	 * thumbnail could be made.
	 */
	private int metaflags;
	private String             thumbTitle;
	private String             thumbTitleColor;
	private String             addonKeys;
	/**
	 * Keyed by field name; LinkedHashMap keeps insertion order, which is the order used for
	 * keywords, full text, reports and document writes. Null means no add-on values.
	 */
	private Map<String, AddonFieldValue> addonFieldMap;

	/******************************************************************************
  * CONVERSION: Make text searches a bit more robust.
  ******************************************************************************/
	private static final char[][] SEARCH_NORMALIZE_SRC  =
		{
		  {'/'},
		  {'\\'},
		  {'|'},
		  {';'},
		  {','},
		  {'.'},
		  {':'},
		  {'-'},
		  {'_'},
		  {'\''},
		  {'"'},
		  {'='},
		  {'%'},
		  {'&'},
		  {'('},
		  {')'},
		  {'{'},
		  {'}'},
		  {'['},
		  {']'}
		};

	/**
	 * Row i of this table replaces row i of SEARCH_NORMALIZE_SRC, so both must keep the same
	 * length (20) and order; every listed punctuation mark becomes a space, e.g. "IMG_0042.jpg"
	 * turns into "IMG 0042 jpg".
	 */
	private static final char[][] SEARCH_NORMALIZE_DEST =
		{
		  {' '},
		  {' '},
		  {' '},
		  {' '},
		  {' '},
		  {' '},
		  {' '},
		  {' '},
		  {' '},
		  {' '},
		  {' '},
		  {' '},
		  {' '},
		  {' '},
		  {' '},
		  {' '},
		  {' '},
		  {' '},
		  {' '},
		  {' '},

		};

	/**
	 * Loads a stored record; each value is cast to the field's declared type by OrientDB's generic
	 * field(), so a stored value of another type fails here.
	 */
	protected Photo(ODocument document)
		{
		fileName = document.field(Field.PHOTO_FILE_NAME.getName());
		lastUpdate = document.field(Field.PHOTO_LAST_UPDATE.getName());
		thumb = document.field(Field.PHOTO_THUMB.getName());
		creationDate = document.field(Field.PHOTO_CREATION_DATE.getName());
		creationYear = document.field(Field.PHOTO_CREATION_YEAR.getName());
		title = document.field(Field.PHOTO_TITLE.getName());
		rating = document.field(Field.PHOTO_RATING.getName());
		keywords = document.field(Field.PHOTO_KEYWORDS.getName());
		persons = document.field(Field.PHOTO_PERSONS.getName());
		software = document.field(Field.PHOTO_SOFTWARE.getName());
		make = document.field(Field.PHOTO_MAKE.getName());
		model = document.field(Field.PHOTO_MODEL.getName());
		exposureTime = document.field(Field.PHOTO_EXPOSURE_TIME.getName());
		isoSpeed = document.field(Field.PHOTO_ISO_SPEED.getName());
		focalLength = document.field(Field.PHOTO_FOCAL_LENGTH.getName());
		apertureValue = document.field(Field.PHOTO_APERTURE_VALUE.getName());
		textSearch = document.field(Field.PHOTO_TEXT_SEARCH.getName());
		keywordSearch = document.field(Field.PHOTO_KEYWORDS_SEARCH.getName());
		width = document.field(Field.PHOTO_WIDTH.getName());
		height = document.field(Field.PHOTO_HEIGHT.getName());
		lens = document.field(Field.PHOTO_LENS.getName());
		description = document.field(Field.PHOTO_DESCRIPTION.getName());
		fingerprint = document.field(Field.PHOTO_FINGERPRINT.getName());
		importDate = document.field(Field.PHOTO_IMPORTED_DATE.getName());
		substitute = document.field(Field.PHOTO_SUBSTITUTE.getName());
		likes = document.field(Field.PHOTO_LIKES.getName());
		latitude = document.field(Field.PHOTO_LATITUDE.getName());
		longitude = document.field(Field.PHOTO_LONGITUDE.getName());
		photoID = document.field(Field.PHOTO_ID.getName());
		projectionType = document.field(Field.PHOTO_PROJECTION_TYPE.getName());
		fuzzySearch = document.field(Field.PHOTO_FUZZY_SEARCH.getName());
		// metaflags is a primitive int, so the auto-unboxed value requires the document to contain
		// this field.
		metaflags = document.field(Field.PHOTO_METAFLAGS.getName());
		thumbTitle = document.field(Field.PHOTO_THUMB_TITLE.getName());
		thumbTitleColor =document.field(Field.PHOTO_THUMB_TITLE_COLOR.getName());
		addonKeys = document.field(Field.PHOTO_ADDON_KEYS.getName());
		// Add-on values are read last, from the same document, using the field definitions
		// currently known to GroovyManager.
		addonFieldMap = loadAddonFields(document);
		}

	/**
	 * Guard used before every loop over addonFieldMap, covering both the null and the empty case.
	 */
	public final boolean hasAddonFields()
		{
		return addonFieldMap != null && !addonFieldMap.isEmpty();
		}

	/**
	 * Returns true at the first add-on field flagged for reports, false when there are none.
	 */
	public final boolean hasFieldsForReport()
		{
		if (hasAddonFields())
			{
			for (AddonFieldValue field : addonFieldMap.values())
				{
				if (field.addToReport)
					{
					return true;
					}
				}
			}
		return false;
		}

	/**
	 * Passes name and value of each report-flagged add-on field in map order; does nothing when
	 * there are no add-on fields.
	 */
	public void appendAddonFieldsToReport(IProcessorPluginMetadataReportField report)
		{
		if (hasAddonFields())
			{
			for (AddonFieldValue field : addonFieldMap.values())
				{
				if (field.addToReport)
					{
					report.appendField(field.fieldName, field.fieldValue);
					}
				}
			}
		}

  /******************************************************************************
   * Load field values from database into map.
   ******************************************************************************/
	private Map<String, AddonFieldValue> loadAddonFields(ODocument document)
		{
		Map<String, AddonFieldValue> retval = null;
		GroovyManager groovyManager = GroovyManager.getInstance();
		// Without database fields defined in GroovyManager the result stays null.
		if (groovyManager.hasDatabaseFields())
			{
			retval = new LinkedHashMap<String, AddonFieldValue>();
			for (DatabasePhotoField field : GroovyManager.getInstance().getDatabasePhotoFieldManager().getAllFields())
				{
				// Fields defined but absent from this document are skipped; present values are
				// stored as their toString text, whatever their stored type.
				if (document.containsField(field.getFieldName()))
					{
					// load value from db
					AddonFieldValue value = new AddonFieldValue(field.getFieldName()
																									 , document.field(field.getFieldName()).toString()
																									 , field.shouldAddToGlobalFulltext()
																									 , field.shouldAddToGlobalKeywords()
																									 , field.shouldAddToReport());
					retval.put(field.getFieldName(), value);
					}
				}
			// An empty map is turned back into null so that "no add-on values" has one
			// representation; setAddonFieldValue creates the map lazily.
			if (retval.isEmpty())
				{
				retval = null;
				}
			}
		return retval;
		}

	/**
	 * Builds a new record from a file about to be imported; the object is not yet stored until
	 * insert is called.
	 */
	public Photo(PhotoInFileSystem fileToBeInserted)
		{
		this.fileName = fileToBeInserted.getPathNameForDB();
		// The file's modification time is the record's lastUpdate.
		this.lastUpdate = new Date(fileToBeInserted.getLastModified());

		// Must run before loadMetadata, because the full-text build at its end reads pluginKeys
		// and substitute.
		loadPluginInfo(fileToBeInserted);

		// Fallback creation date and year; loadMetadata replaces them only when the metadata
		// yields a non-null date, since setCreationDate ignores null.
		this.setCreationDate(this.lastUpdate);
		// Metadata comes from the JPEG image file of the entry, which for plugin-made photos is
		// not the original file.
		loadMetadata(fileToBeInserted.getFileWithJpgImage());
		}

	/**
	 * Only for files produced by a plugin: substitute receives the original file's extension, and
	 * pluginKeys receives the plugin's "keywords" property followed by " $plugin", or just
	 * "$plugin" when the plugin has no properties.
	 */
	public void loadPluginInfo(PhotoInFileSystem fileToBeInserted)
		{
		if (fileToBeInserted.isCreatedByPlugin())
			{
			substitute = PluginManager.getFileExtension(fileToBeInserted.getOriginalFile());
			if (substitute != null)
				{
				OtherFormatsDescriptor plugindesc = PluginManager.getInstance().getPlugInDescriptor(
					fileToBeInserted.getOriginalFile());
				if (plugindesc != null)
					{
					Properties props = plugindesc.getProps();
					if (props != null)
						{
						pluginKeys = props.getProperty("keywords") + " $plugin";
						}
					else
						{
						pluginKeys = "$plugin";
						}
					}
				}
			}
		}

	/**
	 * Creates a fresh document, saves it as an insert (so likes are written), and only afterwards
	 * reports the new path to AddonAutoExecutionManager.
	 */
	protected final void insert(ODatabaseSession db)
		{
		ODocument document = new ODocument(CLASSNAME_PHOTO);
		this.saveToDocument(db, document, true);

		AddonAutoExecutionManager.getInstance().photoInserted(getFilePathName());
		}

	/**
	 * Copies all fields into the document and saves it; for updates it may save twice, as
	 * described below.
	 */
	protected void saveToDocument(ODatabaseSession db, ODocument document, boolean isInsert)
		{
		String tempTextSearch=null;
		String tempFuzzySearch=null;
		// Set to 1 when a search value was stashed and blanked, which triggers the second save at
		// the end.
		int testcode=0;
			/*
			 * OrientDB-Workaround:
			 */
			if (!isInsert)
				{
				// Collects the names of the blanked fields for the trace message.
				StringBuffer sb = new StringBuffer();
				// On update, when the new text-search value and the stored one are both non-null
				// and differ, the first save writes "" instead; the new value is kept in
				// tempTextSearch and restored after that save.
				if (null != textSearch && null != document.field(Field.PHOTO_TEXT_SEARCH.getName()) && (!textSearch.equals(document.field(Field.PHOTO_TEXT_SEARCH.getName()))))
					{
					// textsearch must not be updated->store old value and restore it later!
					testcode = 1;
					tempTextSearch = textSearch;
					textSearch = "";
					sb.append(" PHOTO_TEXT_SEARCH");
					}
				// Same two-step treatment for the fuzzy-search field, independent of the
				// text-search check.
				if (null != fuzzySearch && null != document.field(Field.PHOTO_FUZZY_SEARCH.getName()) && (!fuzzySearch.equals(document.field(Field.PHOTO_FUZZY_SEARCH.getName()))))
					{
					// fuzzysearch must not be updated->store old value and restore it later!
					testcode = 1;
					tempFuzzySearch = fuzzySearch;
					fuzzySearch = "";
					sb.append(" PHOTO_FUZZY_SEARCH");
					}

				// The message is only built out when trace level 4 is active.
				if(testcode==1 && GenLog.isTracelevel(4)) {
					GenLog.dumpDebugMessage("Photo.saveToDocument: OrientDB-Workaround active for "+sb.toString());
				}

				}

		// Null fields are written as null, overwriting whatever the document held.
		document.field(Field.PHOTO_FILE_NAME.getName(), fileName);
		document.field(Field.PHOTO_LAST_UPDATE.getName(), lastUpdate);
		document.field(Field.PHOTO_THUMB.getName(), thumb);
		document.field(Field.PHOTO_CREATION_DATE.getName(), creationDate);
		document.field(Field.PHOTO_CREATION_YEAR.getName(), creationYear);
		document.field(Field.PHOTO_TITLE.getName(), title);
		document.field(Field.PHOTO_RATING.getName(), rating);
		document.field(Field.PHOTO_KEYWORDS.getName(), keywords);
		document.field(Field.PHOTO_PERSONS.getName(), persons);
		document.field(Field.PHOTO_SOFTWARE.getName(), software);
		document.field(Field.PHOTO_MAKE.getName(), make);
		document.field(Field.PHOTO_MODEL.getName(), model);
		document.field(Field.PHOTO_EXPOSURE_TIME.getName(), exposureTime);
		document.field(Field.PHOTO_ISO_SPEED.getName(), isoSpeed);
		document.field(Field.PHOTO_FOCAL_LENGTH.getName(), focalLength);
		document.field(Field.PHOTO_APERTURE_VALUE.getName(), apertureValue);
		document.field(Field.PHOTO_TEXT_SEARCH.getName(), textSearch);
		document.field(Field.PHOTO_KEYWORDS_SEARCH.getName(), keywordSearch);
		document.field(Field.PHOTO_WIDTH.getName(), width);
		document.field(Field.PHOTO_HEIGHT.getName(), height);
		document.field(Field.PHOTO_LENS.getName(), lens);
		document.field(Field.PHOTO_DESCRIPTION.getName(), description);
		document.field(Field.PHOTO_FINGERPRINT.getName(), fingerprint);
		document.field(Field.PHOTO_SUBSTITUTE.getName(), substitute);
		document.field(Field.PHOTO_FUZZY_SEARCH.getName(), fuzzySearch);
		document.field(Field.PHOTO_METAFLAGS.getName(), metaflags);

		/*
		 * Special handling for import date.
		 */
		if (document.field(Field.PHOTO_IMPORTED_DATE.getName()) == null)
			{
			/*
			 * Create import date
			 */
			if (PicApportDBService.getInstance().isInFirstDirScan())
				{
				// Fehlendes Datum wird identisch mit dem Erstelldatum geschrieben
				importDate = creationDate;
				}
			else
				{
				// Outside the first directory scan a newly seen record gets the current time;
				// during it, the creation date is used instead.
				importDate = new Date();
				}
			// This whole block runs only while the document has no import date, so updates never
			// change it once written.
			document.field(Field.PHOTO_IMPORTED_DATE.getName(), importDate);
			// Runs on the same first-write path, so it happens once per record with this photo's
			// fingerprint.
			FingerprintManager.getInstance().removeFingerprint(fingerprint);
			}

		// likes are written only on insert, so an update keeps the count stored in the database.
		if (isInsert)
			{
			document.field(Field.PHOTO_LIKES.getName(), likes);
			}
		document.field(Field.PHOTO_LATITUDE.getName(), latitude);
		document.field(Field.PHOTO_LONGITUDE.getName(), longitude);
		document.field(Field.PHOTO_ID.getName(), photoID);
		document.field(Field.PHOTO_PROJECTION_TYPE.getName(), projectionType);
		document.field(Field.PHOTO_THUMB_TITLE.getName(),thumbTitle);
		document.field(Field.PHOTO_THUMB_TITLE_COLOR.getName(),thumbTitleColor);
		document.field(Field.PHOTO_ADDON_KEYS.getName(),addonKeys);

		// Removing every defined add-on field first means a value no longer in addonFieldMap does
		// not survive in the document; then the current values are written.
		clearAddonFields(document);
		writeAddonFieldsToDocument(document);

		db.save(document);

		// Second phase of the update: the stashed values are put back into both the document and
		// this object and saved, so the record ends up with the new text, having passed through
		// "".
		if (testcode == 1)
			{
			if (null != tempTextSearch)
				{
				document.field(Field.PHOTO_TEXT_SEARCH.getName(), tempTextSearch);
				textSearch = tempTextSearch;
				if(GenLog.isTracelevel(4)) {
					GenLog.dumpDebugMessage("Photo.saveToDocument: OrientDB-Workaround PHOTO_TEXT_SEARCH: " + tempTextSearch);
					}
				}
			if (null != tempFuzzySearch)
				{
				document.field(Field.PHOTO_FUZZY_SEARCH.getName(), tempFuzzySearch);
				fuzzySearch = tempFuzzySearch;
				if(GenLog.isTracelevel(4)) {
					GenLog.dumpDebugMessage("Photo.saveToDocument: OrientDB-Workaround PHOTO_FUZZY_SEARCH: " + tempFuzzySearch);
					}
				}
			// Temporarily overwritten field will be reset with old value (textsearch or fuzzysearch)
			db.save(document);
			}

		}

	/**
	 * Any exception is logged and swallowed, so saveToDocument continues and writes the add-on
	 * values on top of whatever remains.
	 */
	private void clearAddonFields(ODocument document)
		{
		try
			{
			GroovyManager groovyManager = GroovyManager.getInstance();
				if (null != groovyManager && groovyManager.hasDatabaseFields())
					{
					for (DatabasePhotoField field : groovyManager.getDatabasePhotoFieldManager().getAllFields())
						{
						if (document.containsField(field.getFieldName()))
							{
							document.removeField(field.getFieldName());
							}
						}
					}
			}
		catch (Exception e)
			{
			GenLog.dumpException(e);
			}
		}

	/**
	 * Writes each add-on value as a string under its field name; nothing is written when there are
	 * none.
	 */
	public void writeAddonFieldsToDocument(ODocument document)
		{
		if (hasAddonFields())
			{
			for (AddonFieldValue field : addonFieldMap.values())
				{
				document.field(field.fieldName, field.fieldValue);
				}
			}
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getFilePathName()
	 */
	@Override
	public String getFilePathName()
		{
		return fileName;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getPhotoInFileSystem()
	 */
	@Override
	public PhotoInFileSystem getPhotoInFileSystem()
		{
		// Builds a new PhotoInFileSystem from the stored path on every call.
		return new PhotoInFileSystem(this.fileName);
		}

	public boolean isFolderIcon()
		{
		// Case-insensitive suffix test on the bare file name, so "Folder.JPG" and "myfolder.jpg"
		// both count.
		return getFileName().toLowerCase().endsWith("folder.jpg");
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getFileName()
	 */
	@Override
	public String getFileName()
		{
		// Splits on the running platform's separator; with no separator lastIndexOf is -1 and the
		// whole string is returned, e.g. "a.jpg" stays "a.jpg".
		int lastIndexOf = fileName.lastIndexOf(File.separatorChar);
		return fileName.substring(lastIndexOf + 1);
		}

	public String getOriginalFileName()
		{
		String retval = getFileName();
		// Strips the ".$.jpg" suffix, e.g. "scan.tif.$.jpg" becomes "scan.tif"; other names are
		// returned unchanged.
		if (retval.endsWith(".$.jpg"))
			{
			retval = retval.substring(0, retval.length() - ".$.jpg".length());
			}
		return retval;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getLastUpdateAsLong()
	 */
	@Override
	public long getLastUpdateAsLong()
		{
		return lastUpdate.getTime();
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getLastUpdate()
	 */
	@Override
	public Date getLastUpdate()
		{
		return lastUpdate;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getThumb()
	 */
	@Override
	public byte[] getThumb()
		{
		return thumb;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getCreationDate()
	 */
	@Override
	public Date getCreationDate()
		{
		return creationDate;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getCreationYear()
	 */
	@Override
	public Integer getCreationYear()
		{
		return creationYear;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getCreationDateAsString()
	 */
	@Override
	public String getCreationDateAsString()
		{
		// A new formatter per call uses the default locale with a medium date and short time.
		DateFormat formatter = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);
		return formatter.format(getCreationDate());
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getTitle()
	 */
	@Override
	public String getTitle()
		{
		return title;
		}

	public Integer getRating()
		{
		return rating;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getWidth()
	 */
	@Override
	public Integer getWidth()
		{
		return width;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getHeight()
	 */
	@Override
	public Integer getHeight()
		{
		return height;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getKeywords()
	 */
	@Override
	public String getKeywords()
		{
		return keywords;
		}

	@Override
	public List<String> getKeywordsAsList()
		{
		// Splits the raw keyword string on ';' or ',' (see toList).
		return toList(getKeywords());
		}

	/**
	 * Starts with the photo's own keywords and appends ";value" for each add-on field flagged for
	 * global keywords; with null keywords the result begins with ';', e.g. ";red", which toList
	 * later drops as an empty piece.
	 */
	public String getKeywordsAsStringWithAddons()
		{
		StringBuffer sb = new StringBuffer();
		if (null != getKeywords())
			{
			sb.append(getKeywords());
			}
		// Add Keywords of AddonFields (if active)
		if (hasAddonFields())
			{
			for (AddonFieldValue field : addonFieldMap.values())
				{
				if (field.addToGlobalKeywords)
					{
					sb.append(';').append(field.fieldValue);
					}
				}
			}
		return sb.toString();
		}

	/**
	 * Joins the sorted keyword list back into a tag string via TagList.
	 */
	public String getKeywordsSortedWithAddons()
		{
		return TagList.listToTagString(getKeywordsAsListWithAddons());
		}

	/**
	 * Reads the stored keywordSearch rather than recomputing it, so it reflects the last
	 * loadMetadata or updateTextAndFuzzySearch.
	 */
	public List<String> getKeywordsAsListWithAddons()
		{
		return toSortedList(getKeywordSearch());
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getTextSearch()
	 */
	@Override
	public String getTextSearch()
		{
		return textSearch;
		}

	public String getKeywordSearch()
		{
		return keywordSearch;
		}

	/**
	 * keywordSearch must be refreshed first; createTextAndFuzzySearch also replaces fuzzySearch as
	 * a side effect, so one call updates all three search strings.
	 */
	public String updateTextAndFuzzySearch()
		{
		keywordSearch = getKeywordsAsStringWithAddons();
		this.textSearch = createTextAndFuzzySearch();
		return this.textSearch;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getFuzzySearch()
	 */
	@Override
	public String getFuzzySearch()
		{
		return fuzzySearch;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getPersons()
	 */
	@Override
	public String getPersons()
		{
		return persons;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getPersonsAsList()
	 */
	@Override
	public List<String> getPersonsAsList()
		{
		return toList(getPersons());
		}

	public boolean hasAddonData()
		{
		// A blank or whitespace-only key string counts as no add-on data.
		return (null != addonKeys && addonKeys.trim().length() > 0);
		}

	public String getAddonKeys()
		{
		return addonKeys;
		}
	public List<String> getAddonKeysAsList()
		{
		return toList(getAddonKeys());
		}

	/**
	 * @param tag
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#hasAddonMetadata(java.lang.String)
	 */
	@Override
	public boolean hasAddonMetadata(String tag)
		{
		boolean retval = false;
		if (hasAddonData())
			{
			// Exact, case-sensitive match against the trimmed, split key list.
			retval = getAddonKeysAsList().contains(tag);
			}
		return retval;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getSoftware()
	 */
	@Override
	public String getSoftware()
		{
		return software;
		}

	public String getThumbTitle()
		{
		return thumbTitle;
		}

		public String getThumbTitleColor()
			{
			return thumbTitleColor;
			}

	@Override
	public void setThumbTitle(String thumbTitle)
		{
		this.thumbTitle = thumbTitle;
		}

		@Override
		public void setThumbTitleColor(String thumbTitleColor)
			{
			this.thumbTitleColor = thumbTitleColor;
			}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getMake()
	 */
	@Override
	public String getMake()
		{
		return make;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getModel()
	 */
	@Override
	public String getModel()
		{
		return model;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getExposureTime()
	 */
	@Override
	public String getExposureTime()
		{
		return exposureTime;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getIsoSpeed()
	 */
	@Override
	public String getIsoSpeed()
		{
		return isoSpeed;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getFocalLength()
	 */
	@Override
	public String getFocalLength()
		{
		return focalLength;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getApertureValue()
	 */
	@Override
	public String getApertureValue()
		{
		return apertureValue;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getLens()
	 */
	@Override
	public String getLens()
		{
		return lens;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#isSubstitute()
	 */
	@Override
	public boolean isSubstitute()
		{
		return substitute != null;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getSubstitute()
	 */
	@Override
	public String getSubstitute()
		{
		return substitute;
		}

	public void setSubstitute(String substitute)
		{
		this.substitute = substitute;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getDescription()
	 */
	@Override
	public String getDescription()
		{
		return description;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getFingerprint()
	 */
	@Override
	public String getFingerprint()
		{
		return fingerprint;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getPhotoID()
	 */
	@Override
	public String getPhotoID()
		{
		return photoID;
		}

	/**
	 * Only subclasses and this package can change the ID after loading.
	 */
	protected void setPhotoID(String photoID)
		{
		this.photoID = photoID;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getProjectionType()
	 */
	@Override
	public String getProjectionType()
		{
		return projectionType;
		}

	public void setProjectionType(String projectionType)
		{
		this.projectionType = projectionType;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getImportDate()
	 */
	@Override
	public Date getImportDate()
		{
		return importDate;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getImportedDateAsString()
	 */
	@Override
	public String getImportedDateAsString()
		{
		// Same formatter as getCreationDateAsString.
		DateFormat formatter = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);
		return formatter.format(getImportDate());
		}

	public Integer getLikes()
		{
		return likes;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#hasGeoCoordinates()
	 */
	@Override
	public boolean hasGeoCoordinates()
		{
		// Both coordinates must be present; one alone is treated as no position.
		return null != latitude && null != longitude;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getLatitude()
	 */
	@Override
	public Double getLatitude()
		{
		return latitude;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getLongitude()
	 */
	@Override
	public Double getLongitude()
		{
		return longitude;
		}

	/**
	 * Null is ignored so an earlier date and year remain; the year comes from a Calendar in the
	 * default time zone.
	 */
	private void setCreationDate(Date creationDate)
		{
		if (null != creationDate)
			{
			this.creationDate = creationDate;
			Calendar date = Calendar.getInstance();
			date.setTime(this.creationDate);
			this.creationYear = date.get(Calendar.YEAR);
			}
		}

	/**
	 * Splits on ';' or ',', trims and drops empty pieces, e.g. "a; b,,c " gives [a, b, c]; null
	 * gives an empty list.
	 */
	private List<String> toList(String string)
		{
		List<String> retval = new ArrayList<String>();
		if (null != string)
			{
			String[] split = string.split("[;,]");
			for (String s : split)
				{
				s = s.trim();
				if (s.length() > 0)
					{
					retval.add(s);
					}
				}
			}
		return retval;
		}

	/**
	 * Natural String order, which is case-sensitive: "Zoo" sorts before "apple".
	 */
	private List<String> toSortedList(String string)
		{
		List<String> retval = toList(string);
		Collections.sort(retval);
		return retval;
		}

	/**
	 * Every metadata field is overwritten; an exception anywhere stops the rest, leaving earlier
	 * fields set and the search strings unset, and is logged in full at trace level 4 or as a
	 * short error otherwise.
	 */
	private void loadMetadata(File photofile)
		{
		try
			{
			IccImageMetaData metaData = new CcImageMetaDataExtractor(photofile);
			setCreationDate(metaData.getCreationDate());
			title = metaData.getTitle();
			rating = metaData.getRating();
			keywords = metaData.getKeyWordsAsString();
			persons = metaData.getPersonsAsString();
			software = metaData.getSoftware();
			make = metaData.getMake();
			model = metaData.getModel();
			exposureTime = metaData.getExposureTime();
			isoSpeed = metaData.getIsoSpeed();
			focalLength = metaData.getFocalLength();
			apertureValue = metaData.getApertureValue();
			width = metaData.getWidth();
			height = metaData.getHeight();
			lens = metaData.getLensModel();
			description = metaData.getDescription();
			fingerprint = metaData.getFingerprint();
			photoID = metaData.getPicApportPhotoId();
			projectionType = metaData.getProjectionType();
			// A new photo starts with zero likes; saveToDocument writes this only on insert.
			likes = 0;
			latitude = metaData.getLatitude();
			longitude = metaData.getLongitude();
			metaflags = metaData.getMetaFlags();
			// Thumb title settings are not taken from file metadata and start empty.
			thumbTitle = null;
			thumbTitleColor = null;
			addonKeys = metaData.getPicApportXmpMetaDataExistTags();
			// loadThumb logs its own failures, so a missing thumbnail shows up here only as thumb
			// still being null.
			loadThumb(metaData);
			if (!hasThumb())
				{
				// flag for "no thumbnail"
				metaflags |= 0x20;
				}
			// Add-on fields are filled before the search strings below, so their values can join
			// the keyword and full-text strings.
			if (GroovyManager.getInstance().hasDatabaseFields())
				{
				GroovyManager.getInstance().getDatabasePhotoFieldManager().updateAddonFields(metaData, this);
				}
			// Order matters: keywordSearch first, then the full text, which also fills
			// fuzzySearch.
			keywordSearch = getKeywordsAsStringWithAddons();
			textSearch = createTextAndFuzzySearch();
			}
		catch (Exception e)
			{
			if (GenLog.isTracelevel(4))
				{
				GenLog.dumpException(e);
				}
			else
				{
				GenLog.dumpExceptionError("Photo.loadMetadata", e);
				}
			}
		}

	/**
	 * Returns four selectors for the creation date: month abbreviation plus two-digit day with the
	 * year, month with year, four-digit year, and a range one hour either side; e.g. day 7 is
	 * padded to "07".
	 */
	public String[] getRelativeDateSelectors()
		{
		String[] retval = new String[4];
		GenDate dt = new GenDate();
		dt.setTime(this.creationDate);
		String month = PicApportUtil.getMonth3(dt.get(Calendar.MONTH));
		String day = month + (StringUtil.createFixedLengthString(dt.get(Calendar.DAY_OF_MONTH) + "", 2, true, '0'));
		String year = StringUtil.createFixedLengthString(dt.get(Calendar.YEAR) + "", 4, true, '0');

		long timestamp = dt.getTimeInMillis();
		// 1000 * 60 * 60 = 3,600,000 ms, one hour, which still fits in an int.
		Date minus1hour = new Date(timestamp - 1000 * 60 * 60);
		Date plus1hour = new Date(timestamp + 1000 * 60 * 60);

		retval[0] = day + " " + year;
		retval[1] = month + " " + year;
		retval[2] = year;
		synchronized (jsonDateformat)
			{
			// The range is written as ">start <end" in the JSON date pattern.
			retval[3] = ">" + jsonDateformat.format(minus1hour) + " <" + jsonDateformat.format(plus1hour);
			}
		return retval;
		}

	/**
	 * Collects text from the fields into one string, normalizes punctuation to spaces, splits it
	 * into words and deduplicates them in a sorted TreeSet; words of two or more characters feed
	 * the fuzzy search, only words of three or more go into the returned text search.
	 */
	private String createTextAndFuzzySearch()
		{
		StringBuilder tmp = new StringBuilder();
		StringBuilder fuzzy = new StringBuilder();
		if (creationDate != null)
			{
			GenDate dt = new GenDate();
			dt.setTime(this.creationDate);
			String month = PicApportUtil.getMonth3(dt.get(Calendar.MONTH));
			// The month is written alone and again joined with the padded day, so with a month
			// abbreviation M and day 5 the text starts "M M05 ".
			tmp.append(month)
				.append(" ")
				.append(month)
				.append(StringUtil.createFixedLengthString(dt.get(Calendar.DAY_OF_MONTH) + "", 2, true, '0'))
				.append(" ");
			}
		// The full stored path is included; normalization later splits it into its folder and file
		// name parts.
		tmp.append(fileName);
		if (title != null)
			{
			tmp.append(' ').append(title);
			}
		if (keywords != null)
			{
			tmp.append(' ').append(keywords);
			}
		if (persons != null)
			{
			tmp.append(' ').append(persons);
			}
		if (software != null)
			{
			tmp.append(' ').append(software);
			}
		if (make != null)
			{
			tmp.append(' ').append(make);
			}
		if (model != null)
			{
			tmp.append(' ').append(model);
			}
		if (lens != null)
			{
			tmp.append(' ').append(lens);
			}
		if (description != null)
			{
			tmp.append(' ').append(description);
			}
		if (pluginKeys != null)
			{
			tmp.append(' ').append(pluginKeys);
			}
		if (projectionType != null)
			{
			// A non-null projection type adds the configured panorama tags, not the type value
			// itself.
			tmp.append(' ').append(PicApportProperties.getInstance().getPan360Tags());
			}
		// Orientation tag from the pixel size; equal width and height give "$square".
		tmp.append(' ').append((width > height
			? "$landscape"
			: (width < height ? "$portrait" : "$square")));

		if (hasAddonData())
			{
			tmp.append(' ').append("$hasaddondata");
			}
		if (hasAddonFields())
			{
			for (AddonFieldValue field : addonFieldMap.values())
				{
				if (field.addToGlobalFulltext)
					{
					tmp.append(' ').append(field.fieldValue);
					}
				}
			}

		addMetadataFlagsKeywords(tmp);

		// Splits on single whitespace characters, so runs of spaces yield empty strings, which the
		// length filter below drops.
		String[] normalized_tmp = StringUtil.substString(tmp.toString().toCharArray(), SEARCH_NORMALIZE_SRC, SEARCH_NORMALIZE_DEST, true).split(
			"\\s");
		TreeSet<String> fuzzyList = new TreeSet<>();

		if (substitute != null)
			{
			// Adds "$" plus substitute without its first character; photos that are not
			// substitutes get "$jpg".
			fuzzyList.add("$" + substitute.substring(1));
			}
		else
			{
			fuzzyList.add("$jpg");
			}
		for (int i = 0; i < normalized_tmp.length; i++)
			{
			// Single characters are dropped; two-letter words still reach the fuzzy search.
			if (normalized_tmp[i].length() > 1) // Ignorieren von einzelnen Buchstaben
				{
				fuzzyList.add(normalized_tmp[i]);
				}
			}
		// Fills the fuzzy buffer from the word set before the shorter words are filtered out
		// below.
		createFuzzySearch(fuzzy, fuzzyList);

		StringBuilder retval = new StringBuilder();
		boolean isFirst = true;
		for (String s : fuzzyList)
			{
			// Only words of three or more characters enter the text search, joined by single
			// spaces in sorted order; "Berlin" and "berlin" both survive because the set is
			// case-sensitive.
			if (s.length() > 2)   // Ignorieren von kurzen Wörtern<3
				{
				if (isFirst)
					{
					isFirst = false;
					}
				else
					{
					retval.append(" ");
					}
				retval.append(s);
				}
			}
		// The first character of the fuzzy buffer is dropped; a buffer of length 0 or 1 gives "".
		fuzzySearch = fuzzy.length() > 1 ? fuzzy.substring(1) : "";
		// The space-joined word list is passed through PicApportUtil.translateKeyForNls before
		// being returned.
		return PicApportUtil.translateKeyForNls(retval.toString(), true);
		}

	/**
	 * Appends one tag per set bit, e.g. metaflags 0x22 adds " $notitle $nothumb".
	 */
	private void addMetadataFlagsKeywords(StringBuilder tmp)
		{
		if ((this.metaflags & 1) != 0)
			{
			tmp.append(' ').append("$nodate");
			}
		if ((this.metaflags & 2) != 0)
			{
			tmp.append(' ').append("$notitle");
			}

		if ((this.metaflags & 4) != 0)
			{
			tmp.append(' ').append("$nodesc");
			}
		if ((this.metaflags & 8) != 0)
			{
			tmp.append(' ').append("$nokeyword");
			}
		if ((this.metaflags & 0x10) != 0)
			{
			tmp.append(' ').append("$noperson");
			}
		if ((this.metaflags & 0x20) != 0)
			{
			tmp.append(' ').append("$nothumb");
			}
		}

	/**
	 * Normalizes keywordSearch like the full text, keeps unique words of three or more characters
	 * in sorted order, e.g. "red;Blue sky" gives ["Blue","red","sky"]; a null keywordSearch gives
	 * an empty array.
	 */
	public JSONArray getKeywordsForSearch()
		{
		JSONArray retval = new JSONArray();
		if (null != this.keywordSearch)
			{
			String[] normalized_tmp = StringUtil.substString(getKeywordSearch().toString().toCharArray(),
																											 SEARCH_NORMALIZE_SRC,
																											 SEARCH_NORMALIZE_DEST,
																											 true).split("\\s");
			TreeSet<String> fuzzyList = new TreeSet<>();
			for (int i = 0; i < normalized_tmp.length; i++)
				{
				if (normalized_tmp[i].length() > 2) // Ignorieren von kurzen Wörtern<3
					{
					fuzzyList.add(normalized_tmp[i]);
					}
				}
			for (String s : fuzzyList)
				{
				retval.put(s);
				}
			}
		return retval;
		}

	/**
	 * Does nothing unless a thesaurus or phonetic search is enabled; otherwise each word is passed
	 * to the enabled services, which append their entries to fuzzy.
	 */
	private void createFuzzySearch(StringBuilder fuzzy, Set<String> fuzzyList)
		{
		FuzzySearchManager fsManager = FuzzySearchManager.getInstance();
		boolean hasThesaurus = fsManager.hasThesaurus();
		boolean hasPhoneticSearch = fsManager.hasPhoneticSearch();
		if (hasThesaurus || hasPhoneticSearch)
			{
			TreeSet<String> fuzzyAdditionalList = new TreeSet<>();
			for (String s : fuzzyList)
				{
				if (hasThesaurus)
					{
					fsManager.checkForThesaurusEntry(fuzzy, s, fuzzyAdditionalList);
					}
				if (hasPhoneticSearch)
					{
					fsManager.createPhoneticEntry(fuzzy, s, fuzzyAdditionalList);
					}
				}
			}
		}

	private final void addPhoneticWord(StringBuilder fuz, String s)
		{
		FuzzySearchManager fsManager = FuzzySearchManager.getInstance();
		if (fsManager.hasPhoneticSearch())
			{
			fsManager.createPhoneticEntry(fuz, s);
			}
		}

	/**
	 * Thumbnail size, mode, quality and scaling come from the application properties; on failure
	 * the exception is logged and thumb keeps its previous value.
	 */
	private void loadThumb(IccImageMetaData metaData)
		{
		try
			{
			PicApportProperties props = PicApportProperties.getInstance();
			this.thumb = CcJpegUtils.getInstance().getThumbImage(metaData,
																													 props.getThumbHeight(),
																													 props.getThumbMode(),
																													 props.getFotoThumbQuality(),
																													 props.getFotoJpgScaleMethod(),
																													 false,
																													 false);
			}
		catch (Exception e)
			{
			if (GenLog.isTracelevel(4))
				{
				GenLog.dumpException(e);
				}
			else
				{
				GenLog.dumpExceptionError("Photo.loadThumb", e);
				}
			}
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#hasThumb()
	 */
	@Override
	public boolean hasThumb()
		{
		return this.thumb != null;
		}

	/**
	 * Writes an opening Photo element with file name, thumbnail flag and both dates as attributes,
	 * then one child per non-null field, and the closing tag; coordinates appear only when both
	 * are set.
	 */
	@Override
	public void toXml(PrintWriter out) throws IllegalArgumentException, IOException
		{
		out.print("  ");
		XMLUtil.generateXMLTag(out,
													 "Photo",
													 new XMLUtil.Attribut[] {
													 new XMLUtil.Attribut("filename", getFilePathName())
													 , new XMLUtil.Attribut("has-thumb", hasThumb() ? "true"
																																	: "false")
													 , new XMLUtil.Attribut("date-created", getCreationDateAsString())
													 , new XMLUtil.Attribut("date-imported", getImportedDateAsString())}
													 , true);
		out.println();
		printXmlElement(out, "title", title);
		printXmlElement(out, "rating", this.rating != null ? this.rating.toString() : null);
		printXmlElement(out, "likes", this.likes != null ? this.likes.toString() : null);
		printXmlElement(out, "keywords", keywords);
		printXmlElement(out, "persons", persons);
		printXmlElement(out, "software", software);
		printXmlElement(out, "make", make);
		printXmlElement(out, "model", model);
		printXmlElement(out, "exposure-time", exposureTime);
		printXmlElement(out, "iso-speed", isoSpeed);
		printXmlElement(out, "focal-length", focalLength);
		printXmlElement(out, "aperture-value", apertureValue);
		printXmlElement(out, "width", width != null ? width.toString() : null);
		printXmlElement(out, "height", height != null ? height.toString() : null);
		printXmlElement(out, "text-search", textSearch);
		printXmlElement(out, "lens", lens);
		printXmlElement(out, "description", description);
		printXmlElement(out, "fingerprint", fingerprint);
		if (hasGeoCoordinates())
			{
			printXmlElement(out, "latitude", latitude.toString());
			printXmlElement(out, "longitude", longitude.toString());
			}
		printXmlElement(out, "photoID", photoID);
		printXmlElement(out, "substitute", substitute);
		printXmlElement(out, "projectionType", projectionType);
		printXmlElement(out, "fuzzy-search", fuzzySearch);
		printXmlElement(out, "thumb-title", thumbTitle);
		printXmlElement(out, "thumb-titleColor", thumbTitleColor);
		printXmlElement(out, "addon-keys", addonKeys);
		out.print("  ");
		XMLUtil.generateXMLTag(out, "Photo", false);
		out.println();
		}

	/**
	 * Null data produces no element at all, so absent fields are omitted rather than written
	 * empty.
	 */
	private void printXmlElement(PrintWriter out, String elementName, String data) throws IllegalArgumentException, IOException
		{
		if (data != null)
			{
			out.print("    ");
			XMLUtil.generateXML(out, elementName, data);
			out.println();
			}
		}

	/**
	 * Builds two to four display lines: "title (file) date", then camera settings joined with ", "
	 * ending in width x height (e.g. "ISO100, 4000x3000"), then persons and keywords when present.
	 */
	public List<String> getMetadataLines()
		{
		List<String> retval = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		if (title != null)
			{
			sb.append(title).append(" ");
			}
		sb.append("(");
		sb.append(this.getFileName());
		sb.append(")");
		sb.append(" ");
		sb.append(this.getCreationDateAsString());
		retval.add(sb.toString());
		sb = new StringBuffer();
		if (model != null)
			{
			sb.append(getModel());
			sb.append(", ");
			}
		if (focalLength != null)
			{
			sb.append(getFocalLength());
			sb.append(", ");
			}
		if (apertureValue != null)
			{
			sb.append(getApertureValue());
			sb.append(", ");
			}
		if (exposureTime != null)
			{
			sb.append(getExposureTime());
			sb.append(", ");
			}
		if (isoSpeed != null)
			{
			sb.append("ISO").append(getIsoSpeed());
			sb.append(", ");
			}
		sb.append(getWidth());
		sb.append('x');
		sb.append(getHeight());
		retval.add(sb.toString());
		if (persons != null)
			{
			retval.add(getPersons());
			}

		if (keywords != null)
			{
			retval.add(getKeywords());
			}
		return retval;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getNormalizedRating()
	 */
	@Override
	public int getNormalizedRating()
		{
		// Clamps the rating into 0..5, e.g. 7 becomes 5, -1 becomes 0, null becomes 0.
		return rating != null ? Math.max(0, Math.min(5, rating)) : 0;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getNormalizedLikes()
	 */
	@Override
	public int getNormalizedLikes()
		{
		// Negative or missing likes become 0; there is no upper limit.
		return likes != null ? Math.max(0, likes) : 0;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#toJSON(org.json.JSONObject)
	 */
	@Override
	public JSONObject toJSON(JSONObject retval) throws JSONException
		{
		addJSONAttrib(retval, "fileName", this.fileName);
		addJSONAttrib(retval, "lastUpdate", getJSONDate(lastUpdate));
		addJSONAttrib(retval, "creationDate", getJSONDate(creationDate));
		addJSONAttrib(retval, "creationYear", this.creationYear);
		addJSONAttrib(retval, "title", title);
		addJSONAttrib(retval, "rating", getNormalizedRating());
		addJSONList(retval, "tags", getKeywordsSortedWithAddons());
		addJSONList(retval, "persons", persons);
		addJSONAttrib(retval, "software", software);
		addJSONAttrib(retval, "make", make);
		addJSONAttrib(retval, "model", model);
		addJSONAttrib(retval, "exposureTime", exposureTime);
		addJSONAttrib(retval, "isoSpeed", isoSpeed);
		addJSONAttrib(retval, "focalLength", focalLength);
		addJSONAttrib(retval, "apertureValue", apertureValue);
		addJSONAttrib(retval, "textSearch", textSearch);
		addJSONAttrib(retval, "width", width);
		addJSONAttrib(retval, "height", height);
		addJSONAttrib(retval, "lens", lens);
		addJSONAttrib(retval, "description", description);
		addJSONAttrib(retval, "fingerprint", fingerprint);
		addJSONAttrib(retval, "photoID", photoID);
		addJSONAttrib(retval, "substitute", substitute);
		addJSONAttrib(retval, "projectionType", projectionType);
		addJSONAttrib(retval, "thumbTitle", thumbTitle);
		addJSONAttrib(retval, "thumbTitleColor", thumbTitleColor);
		addJSONList(retval, "addonKeys", addonKeys);
		addJSONAttrib(retval, "likes", getNormalizedLikes());
		if (hasGeoCoordinates())
			{
			addJSONAttrib(retval, "latitude", latitude.toString());
			addJSONAttrib(retval, "longitude", longitude.toString());
			}
		return retval;
		}

	/**
	 * Splits on ';' or ',' and trims each piece but keeps empty pieces, so "a;;b" gives
	 * ["a","","b"]; the key is omitted when the array ends up empty.
	 */
	private void addJSONList(JSONObject retval, String tag, String list) throws JSONException
		{
		JSONArray arr = new JSONArray();
		if (list != null)
			{
			list = list.trim();
			if (list.length() > 0)
				{
				String[] tags = list.split("[;,]");
				for (String value : tags)
					{
					arr.put(value.trim());
					}
				}
			}
		if (arr.length() > 0)
			{
			retval.put(tag, arr);
			}
		}

	/**
	 * Null or whitespace-only values leave the key out.
	 */
	private void addJSONAttrib(JSONObject retval, String tag, String value) throws JSONException
		{
		if (null != value && value.trim().length() > 0)
			{
			retval.put(tag, value);
			}
		}

	private void addJSONAttrib(JSONObject retval, String tag, Integer value) throws JSONException
		{
		if (null != value)
			{
			retval.put(tag, value);
			}
		}

	/**
	 * A null date returns null, which makes addJSONAttrib skip the key.
	 */
	private String getJSONDate(Date d)
		{
		String retval = null;
		if (null != d)
			{
			synchronized (jsonDateformat)
				{
				retval = jsonDateformat.format(d);
				}
			}
		return retval;
		}

	/**
	 * @return
	 * @see de.elbevia.picapport.IPhotoMetaData#getFullPathOfDirectory()
	 */
	@Override
	public String getFullPathOfDirectory()
		{
		// Directory part of the stored path without the trailing separator, e.g.
		// "/photos/trip/a.jpg" gives "/photos/trip".
		return FilenameUtils.getFullPathNoEndSeparator(getFilePathName());
		}


	/**
	 * @param fieldname
	 * @param value
	 * @throws NoSuchFieldException
	 * @see de.elbevia.picapport.IPhotoMetaDataFilter#setAddonFieldValue(java.lang.String, java.lang.String)
	 */
	@Override
	public void setAddonFieldValue(String fieldname, String value) throws NoSuchFieldException
		{
		// Changes only this object: the flags are copied from the field definition, an existing
		// value with the same name is replaced, and neither the search strings nor the document
		// change until updateTextAndFuzzySearch or saveToDocument run; unknown names throw
		// NoSuchFieldException.
		DatabasePhotoField field = GroovyManager.getInstance().getDatabasePhotoFieldManager().getDatabasePhotoField(fieldname);
		if (null != field)
			{
			AddonFieldValue efield = new AddonFieldValue(field.getFieldName(), value, field.shouldAddToGlobalFulltext(), field.shouldAddToGlobalKeywords(), field.shouldAddToReport());
			if (null == addonFieldMap)
				{
				addonFieldMap = new LinkedHashMap<>();
				}
			addonFieldMap.put(field.getFieldName(), efield);
			}
		else
			{
			throw new NoSuchFieldException("AddonField "+fieldname+" does not exist.");
			}

		}

	/**
	 * One add-on value plus the three usage flags copied from its DatabasePhotoField when the
	 * value was created.
	 */
	private class AddonFieldValue
		{
		private String fieldName;
		private String fieldValue;
		private boolean addToGlobalFulltext;
		private boolean addToGlobalKeywords;
		private boolean addToReport;

		/**************************************************************
		 * Class constructor.
		 **************************************************************/
		private AddonFieldValue(String fieldName, String fieldValue, boolean addToGlobalFulltext, boolean addToGlobalKeywords, boolean addToReport)
			{
			this.fieldName = fieldName;
			this.fieldValue = fieldValue;
			this.addToGlobalFulltext = addToGlobalFulltext;
			this.addToGlobalKeywords = addToGlobalKeywords;
			this.addToReport = addToReport;
			}

		@Override
		public String toString()
			{
			// Lists name, value in angle brackets and the three flags.
			return "AddonField " + fieldName + "=<" + fieldValue + "> addToFullText=" + addToGlobalFulltext + " addToKeywords=" + addToGlobalKeywords + " addToReport=" + addToReport;
			}

		}

	}
