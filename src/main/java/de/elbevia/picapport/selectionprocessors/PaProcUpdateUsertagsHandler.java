package de.elbevia.picapport.selectionprocessors;

import com.orientechnologies.orient.core.record.impl.ODocument;

import de.elbevia.picapport.TagList;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.SelectedMetaHashtag;
import de.elbevia.picapport.db.Usertags;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;
import de.elbevia.picapport.userservices.UserManager;

import java.util.ResourceBundle;

import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

import org.json.JSONObject;

/**
 * This Handler processes the selected photos to add or remove usertags.<br>
 * The new Usertags may be used to populate the autocomplete structure.
 */
public class PaProcUpdateUsertagsHandler implements IPicApportPhotoProcessorPlugin
{
	/** The Res. */
	final static protected transient ResourceBundle res = ResourceBundle.getBundle( "de.elbevia.picapport.Res");

	ProcessorPluginResultGenerator pprg = new ProcessorPluginResultGenerator( "PicApport update usertags");

	private boolean dbWasUpdated = false;
	private int numSuccessful = 0;

	private TagList tags;
	private SelectedMetaHashtag mtUsertags = new SelectedMetaHashtag( "usertags");
	private boolean addTags = false;
	private int photoCount = 0;

	private final String[] USERTAG_NORMALIZE_IN = {"+", "&", "|", "!", "(", ")", "{", "}", "[", "]", "^", "\"", "~", ":", "\\", "/", "*", ",", ";", "'", "_", "#", "="};
	private final String[] USERTAG_NORMALIZE_OUT = {" ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " "};

	public PaProcUpdateUsertagsHandler() {}

	/**
	 * Sets the parameters after the controller injection, before processing.
	 *
	 * @param rs the request status holding the json input
	 */
	@Override
	public void init( RequestStatus rs)
	{
		JSONObject d = rs.getJsonDataIn();
		String tagstring = d.getString( "value");
		if( "add-usertags".equals( d.getString( "action")))
		{
			this.addTags = true;
			// Remove reserved chars from usertags:
			tagstring = StringUtil.substString( tagstring, USERTAG_NORMALIZE_IN, USERTAG_NORMALIZE_OUT);
		} else {
			// When removing, the autocomplete list is cleared so it is rebuilt from the tags
			// collected per photo.
			rs.getUserSession().clearAutocomplete( "usertags");
		}
		this.tags = new TagList( tagstring, true, true);
		if( this.addTags) {
			rs.getUserSession().addAutocomplete( "usertags", this.tags);
		}
	}// init()

	/**
	 * Do global handling like checking results.
	 * @param userTagPrefix the usertag prefix
	 * @param rs the request status object
	 * @throws Exception the exception
	 */
	@Override
	public void terminate( String userTagPrefix, RequestStatus rs) throws Exception
	{
		if( this.dbWasUpdated) {
			// The export runs only if at least one photo actually changed.
			UserManager.getInstance().exportUserTags( userTagPrefix);
		}
	}// terminate()

	/**
	 * Process and update Usertags in database.
	 * We currently do not modify metadata in original photos.
	 * The number of successfully processed photos is counted.
	 */
	public boolean processPhoto( String userTagPrefix, DbWrapper dbw, RequestStatus rs, int index, int sindex, PhotoInFileSystem photo) throws Exception
	{
		boolean photoUpdated = false;
		try
		{
			this.photoCount++;

			ODocument doc = dbw.getPhotoDocument( index);
			Usertags ut = dbw.getUserTagsForPhoto( doc, userTagPrefix);
			TagList alreadyTags = new TagList( ut.getTags(), true, true); // normalize usertags.

			if( this.addTags) {
				// photoUpdated is true only when the tag list changed, so adding an existing tag
				// or removing a missing one writes nothing.
				photoUpdated = alreadyTags.addTags( this.tags);
			} else {
				photoUpdated = alreadyTags.removeTags( this.tags, true);
			}



			if( photoUpdated)  {
				ut.setTags( alreadyTags.toString());
				dbw.updateUserTags( ut, false);
				this.dbWasUpdated = true;
			}

			// to update autocomplete we collect the tags even if they were not changed.
			this.mtUsertags.addTags( alreadyTags.toStringList());
			this.numSuccessful++;
		}
		catch( Exception ex)
		{
			if( GenLog.isTracelevel( 4)) {
				GenLog.dumpException( ex);
			} else {
				GenLog.dumpExceptionError( "PaProcUpdateUsertagsHandler.processPhoto", ex);
			}
			rs.incrementProblems();
			this.pprg.addPhoto( ex, rs, index, sindex, photo);
		}

		return photoUpdated;
	}// processPhoto()

	
	@Override
	public ProcessorPluginResult getProcessorPluginResult() {
		return this.pprg.getProcessorPluginResult();
	}
	
	@Override
	public JSONObject getOptionalJsonResult( boolean likesResult)
	{
		JSONObject jso = null;
		if( likesResult)
		{
			JSONObject tgUsertags = new JSONObject();
			this.mtUsertags.addTo( tgUsertags, true);
			jso =  tgUsertags;
		}
		return jso;
	}

}
