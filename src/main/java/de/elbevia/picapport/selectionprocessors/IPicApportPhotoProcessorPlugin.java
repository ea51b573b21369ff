package de.elbevia.picapport.selectionprocessors;

import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;

import org.json.JSONObject;

/**
 * Interface to be implemented by classes processing photos selected by the
 * user.
 */
public interface IPicApportPhotoProcessorPlugin {

    /**
     * The processors shown here never use this enum; each reports its outcome through
     * getProcessorPluginResult and request notifications instead.
     */
    public static enum ReturnType {
        NOTHING,
        TEXT,
        HTML
    }

    /**
     * Init called once for a selection processor request.
     * @param request
     * @throws Exception
     */
    public void init(RequestStatus request) throws Exception;


    /**
     * Terminate called once for a selection processor request.
     * @param sUserId the user id
     * @throws Exception
     */
	public void terminate(String sUserId, RequestStatus request) throws Exception;


	/**
	 * Process a single photo.
     *
     *
     * @param sUserId
     * @param dbWrapper
     * @param request
     * @param idPhoto Id of selected photo to be processed.
     * @param photoNumber Counter, increase by one for every new photo to be processed.
     * @param photo Reference to the photo.
     *
     * @return True if the photo was changed.
	 * @throws Exception
	 */
	public boolean processPhoto(String sUserId, DbWrapper dbWrapper, RequestStatus request, int idPhoto, int photoNumber, PhotoInFileSystem photo) throws Exception;

	/**
	 * @return result of photo processing.
	 */
    public ProcessorPluginResult getProcessorPluginResult();

    /**
     * @param debug true if debug results are expected.
     * @return optional result data to be transfered to the caller as json data.
     */
	public JSONObject getOptionalJsonResult(boolean debug);
}
