package de.elbevia.picapport.selectionprocessors;

import com.adobe.internal.xmp.XMPException;
import com.drew.imaging.ImageProcessingException;
import com.orientechnologies.orient.core.record.impl.ODocument;

import de.elbevia.imageutils.CcImageMetaDataExtractor;
import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.TagList;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.Field;
import de.elbevia.picapport.db.Photo;
import de.elbevia.picapport.db.RoleFilter;
import de.elbevia.picapport.db.SelectedMetadata;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;
import de.elbevia.picapport.groovy.GroovyManager;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

import net.brarara.util.GenDate;
import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

/**
 * This Handler processes the current selection.<br>
 * It does the following:<br>
 * <ul><li>
 * set metatags like rating, title, date, time, description, keywords, persons and the file name.
 * It can add or remove keywords and persons. </li>
 * </ul>
 * The results will be reported to the user.
 *
 */
public class PaProcUpdateMetadataHandler implements IPicApportPhotoProcessorPlugin
{
	/** The Res. */
	final static protected transient ResourceBundle res = ResourceBundle.getBundle( "de.elbevia.picapport.Res");

	ProcessorPluginResultGenerator pprg = new ProcessorPluginResultGenerator( "PicApport update metadata");
	private int numSuccessful = 0;

	private String id;
	private String action;
	private String valueString;
	private GenDate parsedDate;
	private GenDate parsedTime;
	private int rating = 0;
	private boolean fromBtn;
	
	private Photo photo;
	private RoleFilter roleFilter = null;

	public PaProcUpdateMetadataHandler() {}

	/**
	 * Sets the parameters after the controller injection, before processing.
	 *
	 * @param rs the request status holding the json input
	 */
	@Override
	public void init( RequestStatus rs)
	{
		JSONObject d = rs.getJsonDataIn();
		this.id       = d.getString( "id");
		this.action   = d.getString( "action");
		this.valueString = d.getString( "value"); // pls consider: value may be a string like "4" !!!
		this.fromBtn  = d.getBoolean( "fromBtn");

		switch( this.action)
		{
			case "set-rating":
				// The value arrives as a string and is clamped to 0..5, so "7" becomes 5 and "-1"
				// becomes 0; a non-numeric string is whatever string2int yields, then clamped.
				this.rating = Math.max( 0, Math.min( 5, StringUtil.string2int( this.valueString)));
				break;
			case "set-title":
			case "set-description":
			case "remove-tag":
				break;
			case "add-keywords":
				rs.getUserSession().clearAutocomplete( "keywords");
				break;
			case "add-persons":
				rs.getUserSession().clearAutocomplete( "persons");
				break;
			case "set-time":
				try {
					// The long time format is tried first and the short one only on failure; the
					// error message lists both patterns so the user sees what is accepted.
					this.parsedTime = new GenDate( ((SimpleDateFormat)SelectedMetadata.META_EDIT_TIME_FORMAT).parse( this.valueString));
				} catch( ParseException ex) {
					try {
						this.parsedTime = new GenDate( ((SimpleDateFormat)SelectedMetadata.META_EDIT_TIME_FORMAT_SHORT).parse( this.valueString));
					} catch( ParseException ex1) {
						throw new RuntimeException( StringUtil.getFormattedString( res, "SbMsgInvalidDateTime", this.valueString, 
								((SimpleDateFormat)SelectedMetadata.META_EDIT_TIME_FORMAT).toPattern() + " (" + ((SimpleDateFormat)SelectedMetadata.META_EDIT_TIME_FORMAT_SHORT).toPattern() + ")"));
					}
				}
				break;
			case "set-date":
				try {
					this.parsedDate = new GenDate( ((SimpleDateFormat)SelectedMetadata.META_EDIT_DATE_FORMAT).parse( this.valueString));
				} catch( ParseException ex) {
					if( GenLog.isTracelevel( 4)) {
						GenLog.dumpException( ex);
					}
					throw new RuntimeException( StringUtil.getFormattedString( res, "SbMsgInvalidDateTime", this.valueString, 
																					((SimpleDateFormat)SelectedMetadata.META_EDIT_DATE_FORMAT).toPattern()));
				}
				break;
			case "set-filename":
				// Renaming is only allowed for a single selected photo, because every photo would
				// otherwise get the same new file name.
				if( rs.getNumSelectedItems() != 1) 
				{
					throw new RuntimeException( "PaProcUpdateMetadataHandler: invalid number of selected photos for:" + this.action);
				}
				break;
			// An unknown action fails in init, so processPhoto never has to handle it and its
			// switch has no default.
			default:
				throw new RuntimeException( "PaProcUpdateMetadataHandler: invalid action:" + this.action + " for id:" + this.id);
		}
	} // init()

	/**
	 * Do global handling like checking results.
	 * @param sb the user id
	 * @param rs the request status object
	 * @throws Exception the exception
	 */
	public void terminate( String sb, RequestStatus rs) throws Exception
	{
	} // terminate()

	@Override
	public boolean processPhoto(String userid, DbWrapper dbw, RequestStatus rs, int index, int sindex, PhotoInFileSystem photo) throws Exception
	{
		boolean dbWasUpdated = false;

		// Protect rw actions according to user's rw Filter criterion 
		if( null == this.roleFilter) {
			// The role filter is built lazily on the first photo and then reused for the whole
			// selection, since the user id is only passed in here.
			this.roleFilter = new RoleFilter( userid, dbw, "updatefilter");
		}
		
		try
		{
			// This runs before any change, so a photo outside the user's update filter throws and
			// is reported as a problem without touching the file or the document.
			this.roleFilter.checkAgainstFilter( index);

			ODocument doc = dbw.getPhotoDocument( index);
			Date crDate = null;
			switch( this.action)
			{
				case "set-rating":
					dbWasUpdated = this.setRating( doc, rs, sindex, photo);
					break;
				case "set-title":
					dbWasUpdated = this.setTitle( dbw, doc, rs, sindex, photo);
					break;
				case "set-date":
					// The creation date is read before setDate or setTime overwrites it, so the
					// timeline update can compare old and new dates.
					crDate = doc.<Date>field( Field.PHOTO_CREATION_DATE.getName());
					dbWasUpdated = this.setDate( dbw, doc, rs, sindex, photo);
					break;
				case "set-time":
					crDate = doc.<Date>field( Field.PHOTO_CREATION_DATE.getName());
					dbWasUpdated = this.setTime( dbw, doc, rs, sindex, photo);
					break;
				case "set-description":
					dbWasUpdated = this.setDescription( dbw, doc, rs, sindex, photo);
					break;
				case "add-keywords":
					dbWasUpdated = this.setKeywords( dbw, doc, rs, sindex, photo, true);
					break;
				case "add-persons":
					dbWasUpdated = this.setPersons( dbw, doc, rs, sindex, photo, true);
					break;
				case "remove-tag":
					// For remove-tag the id decides whether keywords or persons are removed; any
					// other id does nothing and still counts as successful.
					if( "pa-editmeta-keywords".equals( this.id)) {
						dbWasUpdated = this.setKeywords( dbw, doc, rs, sindex, photo, false);
					} else if( "pa-editmeta-persons".equals( this.id)) {
						dbWasUpdated = this.setPersons( dbw, doc, rs, sindex, photo, false);
					}
					break;
				case "set-filename":
					this.renameOriginalFile( userid, dbw, doc, rs, sindex, photo);
					dbWasUpdated = true;
					break;
			}

			if( dbWasUpdated)
			{
				// The setters already saved once with cleared search fields; this save stores the
				// recomputed search fields and the new values.
				doc.save(); // second save, after the search fields were set.
				if( null != crDate) {
					dbw.checkForTimelineUpdate( crDate, doc);
				} else if( "set-title".equals(this.action)) {
					dbw.checkForTimelineUpdate( doc);
				}
			}

			// Reached even when nothing was updated, so a no-op rename still counts as successful.
			this.numSuccessful++;
		}
		catch( Exception ex)
		{
			if( GenLog.isTracelevel( 4)) {
				GenLog.dumpException( ex);
			} else {
				GenLog.dumpExceptionError( "PaProcUpdateMetadataHandler.processPhoto", ex);
			}
			rs.incrementProblems();
			// Exceptions are caught per photo, so one failing photo does not stop the rest of the
			// selection.
			this.pprg.addPhoto( ex, rs, index, sindex, photo);
		}

		// Returns false for failed photos, and also for a same-name rename, which returns true
		// here because dbWasUpdated is set regardless.
		return dbWasUpdated;
	} // processPhoto()


	/**
	 * The user requested a rename operation for a single photo. The original file will be renamed keeping
	 * the directory unchanged. The extension may only change between jpg and jpeg.
	 * @throws IOException 
	 * @throws InterruptedException 
	 */
	private void renameOriginalFile(String userid, DbWrapper dbw, ODocument doc, RequestStatus rs, int sindex, PhotoInFileSystem photo) throws IOException, InterruptedException
	{
		String oldName = photo.getOriginalFileName().trim();
		String oldExt = FilenameUtils.getExtension( oldName).toLowerCase();
		
		String newName = this.valueString.trim();
		String newExt = FilenameUtils.getExtension( newName).toLowerCase();
		
		// Check for identical names:
		if( newName.equals( oldName)) {
			return;
		}
		
		// check for valid extension:
		if( !newExt.equals( oldExt) && !( ("jpg".equals( oldExt) || "jpeg".equals( oldExt)) && ("jpg".equals( newExt) || "jpeg".equals( newExt)) ) )
		{
			throw new RuntimeException( "PaProcUpdateMetadataHandler: Cannot rename file extension from " + oldExt + " to " + newExt);
		}
		
		// check for invalid characters:
		PicApportUtil.checkValidFilename( newName);
		
		File oldFile = photo.getOriginalFile();
		File directory = new File( oldFile.getParent());
		File newPath = new File( FilenameUtils.concat( oldFile.getParent(), newName));
		// An existing target is never overwritten; the rename fails instead.
		if( newPath.exists()) {
			throw new RuntimeException( "PaProcUpdateMetadataHandler: File already exists: " + newPath.getAbsolutePath());
		}
		
		dbw.renamePhotoFile(doc, photo, newPath);
		// The directory is rescanned after the rename so the scripted directory handling sees the
		// new file name.
		GroovyManager.getInstance().rescanDirectoryAfterUpdate( directory);
	}

	/**
	 * @throws XMPException
	 * @throws IOException
	 */
	private boolean setRating( ODocument doc, RequestStatus rs, int index, PhotoInFileSystem photo) throws IOException, XMPException
	{
		// The file is written before the document, so if writing the file throws, the database
		// keeps the old rating.
		CcJpegUtils.setRating( photo, this.rating);
		doc.field( Field.PHOTO_RATING.getName(), this.rating);

		rs.addNotification( new JSONObject()
			.put( "type", "rating")
			.put( "index", index)
			.put( "r", this.rating)
		);

		return true;
	}// setRating()

	/**
	 * @throws XMPException
	 * @throws IOException
	 * @throws ImageReadException 
	 * @throws ImageWriteException 
	 */
	private boolean setTitle( DbWrapper dbw, ODocument doc, RequestStatus rs, int index, PhotoInFileSystem photo) throws IOException, XMPException, ImageWriteException, ImageReadException
	{
		CcJpegUtils.setTitle( photo, this.valueString);

		// now start a turnaround to update "untold" fields:
		doc.field( Field.PHOTO_TEXT_SEARCH.getName(), "");
		doc.field( Field.PHOTO_FUZZY_SEARCH.getName(), "");

		// new: save doc to get valid intermediat data for "updateTextAndFuzzySearch":
		doc.save();

		// So set all changed  automatically affected fields in selection also:
		doc.field( Field.PHOTO_TITLE.getName(), this.valueString);
		// Bit 2 of the meta flags is set when the title is empty or blank and cleared otherwise.
		this.updateMetaFlags( doc, 2, this.valueString.trim().length() < 1); // title flag

		// Now set the complex fields:
		Photo pho = dbw.getPhoto( doc);
		doc.field( Field.PHOTO_TEXT_SEARCH.getName(), pho.updateTextAndFuzzySearch());
		doc.field( Field.PHOTO_FUZZY_SEARCH.getName(), pho.getFuzzySearch());

		return true;
	}// setTitle()

	/**
	 * @throws XMPException
	 * @throws IOException 
	 * @throws ImageReadException 
	 * @throws ImageWriteException 
	 */
	private boolean setDescription( DbWrapper dbw, ODocument doc, RequestStatus rs, int index, PhotoInFileSystem photo) throws IOException, XMPException, ImageWriteException, ImageReadException
	{
		CcJpegUtils.setDescription( photo, this.valueString);

		// now start a turnaround to update "untold" fields:
		doc.field( Field.PHOTO_TEXT_SEARCH.getName(), "");
		doc.field( Field.PHOTO_FUZZY_SEARCH.getName(), "");

		// new: save doc to get valid intermediat data for "updateTextAndFuzzySearch":
		doc.save();

		// So set all changed  automatically affected fields in selection also:
		doc.field( Field.PHOTO_DESCRIPTION.getName(), this.valueString);
		// Bit 4 is set when the description is empty or blank.
		this.updateMetaFlags( doc, 4, this.valueString.trim().length() < 1); // description flag

		// Now set the complex fields:
		Photo pho = dbw.getPhoto( doc);
		doc.field( Field.PHOTO_TEXT_SEARCH.getName(), pho.updateTextAndFuzzySearch());
		doc.field( Field.PHOTO_FUZZY_SEARCH.getName(), pho.getFuzzySearch());

		return true;
	}// setDescription()

	/**
	 * @throws XMPException
	 * @throws IOException 
	 * @throws ImageReadException 
	 * @throws ImageWriteException 
	 */
	private boolean setDate( DbWrapper dbw, ODocument doc, RequestStatus rs, int index, PhotoInFileSystem photo) throws IOException, XMPException, ImageWriteException, ImageReadException
	{
		GenDate gd = new GenDate( doc.<Date>field( Field.PHOTO_CREATION_DATE.getName()));
		// Only year, month and day are replaced; the time of day of the stored creation date is
		// kept.
		gd.set( this.parsedDate.get( Calendar.YEAR), this.parsedDate.get( Calendar.MONTH), this.parsedDate.get( Calendar.DATE));
		Date newDate = gd.getTime();


		CcJpegUtils.setCreationDate( photo, newDate);

		// now start a turnaround to update "untold" fields:
		doc.field( Field.PHOTO_TEXT_SEARCH.getName(), "");
		doc.field( Field.PHOTO_FUZZY_SEARCH.getName(), "");

		// new: save doc to get valid intermediat data for "updateTextAndFuzzySearch":
		doc.save();

		// So set all changed  automatically affected fields in selection also:
		doc.field( Field.PHOTO_CREATION_DATE.getName(), newDate);
		// The creation year is stored separately and must follow the date, otherwise year-based
		// queries would use the old year.
		doc.field( Field.PHOTO_CREATION_YEAR.getName(), this.parsedDate.get( Calendar.YEAR));
		// A date was just set, so the creation date flag (bit 1) is always cleared.
		this.updateMetaFlags( doc, 1, false); // creation date flag

		// Now set the complex fields:
		Photo pho = dbw.getPhoto( doc);
		doc.field( Field.PHOTO_TEXT_SEARCH.getName(), pho.updateTextAndFuzzySearch());
		doc.field( Field.PHOTO_FUZZY_SEARCH.getName(), pho.getFuzzySearch());

		return true;
	}// setDate()

	/**
	 * @throws XMPException
	 * @throws IOException 
	 * @throws ImageReadException 
	 * @throws ImageWriteException 
	 */
	private boolean setTime( DbWrapper dbw, ODocument doc, RequestStatus rs, int index, PhotoInFileSystem photo) throws IOException, XMPException, ImageWriteException, ImageReadException
	{
		GenDate gd = new GenDate( doc.<Date>field( Field.PHOTO_CREATION_DATE.getName()));
		// Only hour, minute and second are replaced; the date part stays. Milliseconds keep their
		// old value.
		gd.set( Calendar.HOUR_OF_DAY, this.parsedTime.get( Calendar.HOUR_OF_DAY));
		gd.set( Calendar.MINUTE,      this.parsedTime.get( Calendar.MINUTE));
		gd.set( Calendar.SECOND,      this.parsedTime.get( Calendar.SECOND));
		Date newDate = gd.getTime();


		CcJpegUtils.setCreationDate( photo, newDate);

		// now start a turnaround to update "untold" fields:
		doc.field( Field.PHOTO_TEXT_SEARCH.getName(), "");
		doc.field( Field.PHOTO_FUZZY_SEARCH.getName(), "");

		// new: save doc to get valid intermediat data for "updateTextAndFuzzySearch":
		doc.save();

		// So set all changed  automatically affected fields in selection also:
		doc.field( Field.PHOTO_CREATION_DATE.getName(), newDate);
		this.updateMetaFlags( doc, 1, false); // creation date flag

		// Now set the complex fields:
		Photo pho = dbw.getPhoto( doc);
		doc.field( Field.PHOTO_TEXT_SEARCH.getName(), pho.updateTextAndFuzzySearch());
		doc.field( Field.PHOTO_FUZZY_SEARCH.getName(), pho.getFuzzySearch());

		return true;
	}// setTime()

	/**
	 * @throws XMPException
	 * @throws IOException 
	 * @throws ImageReadException 
	 * @throws ImageWriteException 
	 */
	private boolean setKeywords( DbWrapper dbw, ODocument doc, RequestStatus rs, int index, PhotoInFileSystem photo, boolean addTag) throws IOException, XMPException, ImageWriteException, ImageReadException, ImageProcessingException
	{
		CcJpegUtils.setKeywords( photo, new TagList( this.valueString, false, false), addTag, false);

		// Keywords are read back from the written file rather than taken from the input, so the
		// document reflects the merged result of the add or remove.
		CcImageMetaDataExtractor ide = new CcImageMetaDataExtractor( photo.getFileWithJpgImage());

		// now start a turnaround to update "untold" fields:
		doc.field( Field.PHOTO_TEXT_SEARCH.getName(), "");
		doc.field( Field.PHOTO_FUZZY_SEARCH.getName(), "");

		// new: save doc to get valid intermediate data for "updateTextAndFuzzySearch":
		doc.save();


		// So set all changed  automatically affected fields in selection also:
		String old = doc.<String>field( Field.PHOTO_KEYWORDS_SEARCH.getName());
		String metaVal = ide.getKeyWordsAsString();
		doc.field( Field.PHOTO_KEYWORDS.getName(), metaVal);
		// Bit 8 is set when the file has no keywords left.
		this.updateMetaFlags( doc, 8, metaVal == null); // keyword flag

		// Now set the complex fields:
		Photo pho = dbw.getPhoto( doc); // reinits pho:
		// When removing keywords and the scripting layer may support removal, the Photo is rebuilt
		// from the file and its addon fields are written into the document.
		if( !addTag && GroovyManager.getInstance().maySupportKeywordRemoval())
		{ // backup also old keywords from pho:
			pho = new Photo( photo);
			pho.writeAddonFieldsToDocument( doc);
		}

		doc.field( Field.PHOTO_TEXT_SEARCH.getName(), pho.updateTextAndFuzzySearch());
		doc.field( Field.PHOTO_FUZZY_SEARCH.getName(), pho.getFuzzySearch());
		doc.field( Field.PHOTO_KEYWORDS_SEARCH.getName(), pho.getKeywordSearch());
		String nu = doc.<String>field( Field.PHOTO_KEYWORDS_SEARCH.getName());

		dbw.updateKeywordTree( "keywords", pho.getKeywordSearch());
		dbw.reorgKeywordTreeAfterUpdate( "keywords", old, nu);

		return true;
	} // setKeywords()

	/**
	 * @throws XMPException
	 * @throws IOException 
	 * @throws ImageReadException 
	 * @throws ImageWriteException 
	 */
	private boolean setPersons( DbWrapper dbw, ODocument doc, RequestStatus rs, int index, PhotoInFileSystem photo, boolean addTag) throws IOException, XMPException, ImageWriteException, ImageReadException, ImageProcessingException
	{
		CcJpegUtils.setPersons( photo, new TagList( this.valueString, false, false), addTag, false);

		CcImageMetaDataExtractor ide = new CcImageMetaDataExtractor( photo.getFileWithJpgImage());

		// now start a turnaround to update "untold" fields:
		doc.field( Field.PHOTO_TEXT_SEARCH.getName(), "");
		doc.field( Field.PHOTO_FUZZY_SEARCH.getName(), "");

		// new: save doc to get valid intermediate data for "updateTextAndFuzzySearch":
		doc.save();


		// So set all changed  automatically affected fields in selection also:
		String old = doc.<String>field( Field.PHOTO_PERSONS.getName());
		String metaVal = ide.getPersonsAsString();
		doc.field( Field.PHOTO_PERSONS.getName(), metaVal);
		String nu = doc.<String>field( Field.PHOTO_PERSONS.getName());
		// Bit 16 is set when the file has no persons left.
		this.updateMetaFlags( doc, 16, metaVal == null); // persons flag

		// Now set the complex fields:
		Photo pho = dbw.getPhoto( doc);

		doc.field( Field.PHOTO_TEXT_SEARCH.getName(), pho.updateTextAndFuzzySearch());
		doc.field( Field.PHOTO_FUZZY_SEARCH.getName(), pho.getFuzzySearch());


		dbw.updateKeywordTree( "persons", metaVal);
		dbw.reorgKeywordTreeAfterUpdate( "persons", old, nu);

		return true;
	} // setPersons()

	/**
	 * @param doc
	 * @param flag
	 * @param setFlag
	 *
	 * Updates the metaflags for the photo doc.
	 * If setFlag == true the flag is set, else the flag is cleared.
	 *
	 */
	private void updateMetaFlags( ODocument doc, int flag, boolean setFlag)
	{
		// Assumes the meta flags field is always present; a missing value would throw here.
		int mFlags = doc.<Integer>field( Field.PHOTO_METAFLAGS.getName()).intValue();
		if( setFlag)
		{
			mFlags = mFlags | flag;
		}
		else
		{
			mFlags = mFlags & (~flag);
		}

		doc.field( Field.PHOTO_METAFLAGS.getName(), mFlags);
	}// updateMetaFlags()

	/**
	 * Fails on every fifth index and sleeps otherwise; it is not called from this class.
	 */
	private boolean simulateProcessor( int index) throws InterruptedException
	{
		if ( (index + 1) % 5 == 0)
		{
			throw new RuntimeException( "Simulator Error occured");
		}

		Thread.sleep( index < 50 ? 100 : 10 );

		return false; // so no Dbwrapper updates...
	}

	@Override
	public ProcessorPluginResult getProcessorPluginResult()
	{
		return this.pprg.getProcessorPluginResult();
	}

	@Override
	public JSONObject getOptionalJsonResult( boolean likesResult)
	{
		// not needed:
		return null;
	}
}
