/*
 * Builds a detailed metadata report for each selected photo without changing the photo. init
 * switches the request to report mode. processPhoto loads the photo's database document, the
 * current user's tags on it and the users who like it, and hands them with the photo to one shared
 * details generator. A failure is logged, counted on the request and recorded in that same
 * generator as an error entry. getProcessorPluginResult returns what the generator has gathered so
 * far.
 */
package de.elbevia.picapport.selectionprocessors;

import com.orientechnologies.orient.core.record.impl.ODocument;

import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.Usertags;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;

import java.util.ResourceBundle;

import net.brarara.util.GenLog;

import org.json.JSONObject;

/**
 * A selection processor for PicApport clients detailed metadata on photos.
 *
 *
 * @see IPicApportPhotoProcessorPlugin
 */
public class PaProcMetaDetails implements IPicApportPhotoProcessorPlugin {

	/** Resources needed everywhere. */
	protected final static transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

	/** Result of processing. */
	ProcessorPluginMetadataDetailsGenerator ppmdg = new ProcessorPluginMetadataDetailsGenerator();


	/**
	 * Starts false and no method in this class sets it, so processPhoto returns false for every
	 * photo.
	 */
	private boolean dbWasUpdated = false;
	private int numSuccessful = 0;


	/**
	 * @see de.elbevia.picapport.selectionprocessors.IPicApportPhotoProcessorPlugin#init(de.elbevia.picapport.selectionprocessors.RequestStatus)
	 */
	@Override
    public void init(RequestStatus request) {
        // Turns on report mode for the request, since every photo handled here adds a report entry
        // rather than a change.
        request.setReport(true);
	}


    /**
     * @see de.elbevia.picapport.selectionprocessors.IPicApportPhotoProcessorPlugin#terminate(String, de.elbevia.picapport.selectionprocessors.RequestStatus)
     */
    @Override
    public void terminate(String userId, RequestStatus request) throws Exception {
	}


    @Override
	public boolean processPhoto(String sUserId, DbWrapper dbWrapper, RequestStatus request, int idPhoto, int photoNumber, PhotoInFileSystem photo) throws Exception {

		try {
			// The document is fetched once and reused both for the user tags and for getPhoto, so
			// both read the same record.
			ODocument photoDocument = dbWrapper.getPhotoDocument(idPhoto);
			Usertags usertags = dbWrapper.getUserTagsForPhoto(photoDocument, sUserId);
			String[] userLikes = dbWrapper.getAllUsersThatLikeThePhoto(idPhoto);

			// Everything collected for this photo goes into ppmdg under its photo number.
			ppmdg.addPhoto(request, idPhoto, photoNumber, photo, dbWrapper.getPhoto(photoDocument), usertags, userLikes);

			// Log successfully processed photo.
			numSuccessful++;

        } catch (Exception ex) {
        	// At trace level 4 the full exception is dumped, otherwise a shorter error line tagged
        	// with the method name.
        	if (GenLog.isTracelevel(4)) {
        		GenLog.dumpException(ex);
        	} else {
        		GenLog.dumpExceptionError("PaProcMetaDetails.processPhoto", ex);
        	}

        	request.incrementProblems();
        	// The failed photo still gets an entry in the report, and the exception is swallowed
        	// so the caller goes on with the next photo.
        	ppmdg.addPhotoError(request, idPhoto, photoNumber, photo, ex);
        }

        return dbWasUpdated;
	}


    /**
	 * Simulate photo processing by pretending to take some time.
	 *
	 * @param photoNumber Number of the photo being "processed".
	 * @return false, if the photo was NOT changed.
	 *
	 * @throws InterruptedException
	 */
	private boolean simulateProcessor(int photoNumber) throws InterruptedException {
        // A worked case: photo numbers 4, 9 and 14 give 5, 10 and 15 after adding one, so those
        // throw.
        if ((photoNumber + 1) % 5 == 0) {
            throw new RuntimeException("Simulator Error occured");
        }

        // Numbers below 50 sleep 100 ms; from 50 on they sleep 10 ms.
        Thread.sleep((photoNumber < 50) ? 100 : 10);
        return false;
	}


	@Override
	public ProcessorPluginResult getProcessorPluginResult() {
		return ppmdg.getProcessorPluginResult();
	}


	@Override
    public JSONObject getOptionalJsonResult(boolean debug) {
		return null;
	}
}
