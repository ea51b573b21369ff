package de.elbevia.picapport.selectionprocessors;

import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.Usertags;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;
import de.elbevia.picapport.userservices.UserManager;

import java.util.ResourceBundle;

import net.brarara.util.GenLog;

import org.json.JSONObject;

/**
 * A selection processor for a PicApport client handling likes for photos.
 *
 * @see IPicApportPhotoProcessorPlugin
 */
public class PaProcLikeHandler implements IPicApportPhotoProcessorPlugin {

	/** Resources needed everywhere. */
	protected final static transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

	/** Result of processing. */
	ProcessorPluginResultGenerator pprg = new ProcessorPluginResultGenerator("PicApport set likes");


	private boolean dbWasUpdated = false;
	private boolean like = false; // Like / Dislike photos
	private int numSuccessful = 0;


	/**
	 * @see de.elbevia.picapport.selectionprocessors.IPicApportPhotoProcessorPlugin#init(de.elbevia.picapport.selectionprocessors.RequestStatus)
	 */
	@Override
	public void init(RequestStatus status) {
		JSONObject jsonIn = status.getJsonDataIn();
		// A missing "like" key makes getBoolean throw, so init fails.
		boolean likeIn = jsonIn.getBoolean("like");
		this.like = likeIn;
	}


    /**
     * @see de.elbevia.picapport.selectionprocessors.IPicApportPhotoProcessorPlugin#terminate(String, de.elbevia.picapport.selectionprocessors.RequestStatus)
     */
    @Override
	public void terminate(String userId, RequestStatus status) throws Exception {

    	// User tags are exported only once per request and only if at least one like actually
    	// changed.
    	if (dbWasUpdated) {
    		// Export the user tags once, after all photos were processed.
    		UserManager.getInstance().exportUserTags(userId);
    	}
	}


    @Override
	public boolean processPhoto(String sUserId, DbWrapper dbWrapper, RequestStatus request, int idPhoto, int photoNumber, PhotoInFileSystem photo) throws Exception {

		try {
			Usertags usertags = dbWrapper.getUserTagsForPhoto(dbWrapper.getPhotoDocument(idPhoto), sUserId);
			// Toggles only when the stored state differs from the requested one, so repeating the
			// same request changes nothing and sends no notification.
			if ((usertags.isLiked() && !like) || (!usertags.isLiked() && like)) {
				usertags.toggleLike();
				int nLikes = dbWrapper.updateUserTags(usertags, true);

				// The client uses "index" (the photo number) to match the notification to the
				// photo, and nLikes to show the new count.
				request.addNotification(new JSONObject()
						.put("type", "like")
						.put("index", photoNumber)
						.put("like", like)
						.put("nLikes", nLikes));

				dbWasUpdated = true;
			}

			// Log successfully processed photo.
			numSuccessful++;

        } catch (Exception ex) {
        	if (GenLog.isTracelevel(4)) {
        		GenLog.dumpException(ex);
        	} else {
        		GenLog.dumpExceptionError("PaProcLikeHandler.processPhoto", ex);
        	}

        	request.incrementProblems();
        	pprg.addPhoto(ex, request, idPhoto, photoNumber, photo);
        }

        // This flag stays true for every later photo once any photo changed, so the result means
        // "something changed so far" rather than "this photo changed".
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
        if ((photoNumber + 1) % 5 == 0) {
            throw new RuntimeException("Simulator Error occured");
        }

        Thread.sleep((photoNumber < 50) ? 100 : 10);
        return false;
	}


	@Override
	public ProcessorPluginResult getProcessorPluginResult() {
		return pprg.getProcessorPluginResult();
	}


	@Override
    public JSONObject getOptionalJsonResult(boolean debug) {
		return null;
	}
}
