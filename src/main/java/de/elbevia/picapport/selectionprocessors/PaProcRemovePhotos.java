package de.elbevia.picapport.selectionprocessors;

import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.RoleFilter;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ResourceBundle;

import net.brarara.util.GenLog;

import org.json.JSONObject;

/**
 * A selection processor for PicApport clients removing photos in the file system.
 *
 * @see IPicApportPhotoProcessorPlugin
 */
public class PaProcRemovePhotos implements IPicApportPhotoProcessorPlugin {

	/** Resources needed everywhere. */
	protected final static transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

	/** Result of processing. */
	ProcessorPluginResultGenerator pprg = new ProcessorPluginResultGenerator("PicApport remove Photos");


	private boolean dbWasUpdated = false;
	private int numSuccessful = 0;
    private RoleFilter roleFilter = null;


	/**
	 * @see de.elbevia.picapport.selectionprocessors.IPicApportPhotoProcessorPlugin#init(de.elbevia.picapport.selectionprocessors.RequestStatus)
	 */
	@Override
    public void init(RequestStatus request) {
	}


    /**
     * @see de.elbevia.picapport.selectionprocessors.IPicApportPhotoProcessorPlugin#terminate(String, de.elbevia.picapport.selectionprocessors.RequestStatus)
     */
    @Override
    public void terminate(String userId, RequestStatus request) throws Exception {
	}


    @Override
	public boolean processPhoto(String sUserId, DbWrapper dbWrapper, RequestStatus request, int idPhoto, int photoNumber, PhotoInFileSystem photo) throws Exception {

		boolean fileWasChanged = false;

        // Built lazily on the first photo with the "deletefilter" role, then reused for the rest
        // of the request.
        if (null == roleFilter) {
        	roleFilter = new RoleFilter(sUserId, dbWrapper, "deletefilter");
        }

		try {

        	// Abort processing if the user has no access to this photo.
        	roleFilter.checkAgainstFilter(idPhoto);


			// Remove the photo.
			dbWrapper.removePhoto(idPhoto, photo, sUserId);

			// Remember, that data in the database have changed.
			dbWasUpdated = true;

			// Log successfully processed photo.
			numSuccessful++;

        } catch (Exception ex) {
        	if (GenLog.isTracelevel(4)) {
        		GenLog.dumpException(ex);
        	} else {
        		GenLog.dumpExceptionError("PaProcRemovePhotos.processPhoto", ex);
        	}

        	request.incrementProblems();
        	pprg.addPhoto(ex, request, idPhoto, photoNumber, photo);
        }

        // Always false, even after a successful removal; the only change marker is dbWasUpdated.
        return fileWasChanged;
	}


	/**
	 * Rename a file.
	 *
	 * @param photo
	 * @param extension
	 * @throws IOException
	 */
	private void deleteByRename(PhotoInFileSystem photo, String extension) throws IOException{
		// The canonical path plus the extension gives the new name, e.g. "a.jpg" with ".del"
		// becomes "a.jpg.del"; an existing file of that name is replaced.
		File f = new File ( photo.getOriginalFile().getCanonicalPath() + extension );
		Files.move(photo.getOriginalFile().toPath(), f.toPath() , StandardCopyOption.REPLACE_EXISTING);
	}


	/**
	 * Directly delete a photo.
	 *
	 * @param photo
	 * @throws IOException
	 */
	private void directDeletePhoto(PhotoInFileSystem photo) throws IOException{
		// File.delete reports failure only through its return value, so it is turned into an
		// exception here.
		if (!photo.getOriginalFile().delete()) {
			throw new IOException("Could not delete File: " + photo.getOriginalFile().getAbsolutePath());
		}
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
        // Every fifth photo fails, e.g. photoNumber 4, 9, 14, to exercise the error path.
        if ((photoNumber + 1) % 5 == 0) {
            throw new RuntimeException("Simulator Error occured");
        }

        Thread.sleep((photoNumber < 100) ? 10 : 100);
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
