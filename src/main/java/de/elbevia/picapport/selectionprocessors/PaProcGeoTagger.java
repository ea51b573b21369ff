package de.elbevia.picapport.selectionprocessors;

import com.orientechnologies.orient.core.record.impl.ODocument;

import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.Field;
import de.elbevia.picapport.db.RoleFilter;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;

import java.util.ResourceBundle;

import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

import org.json.JSONObject;

/**
 * A selection processor for PicApport clients which adds geo coordinates to photos.
 *
 * @see IPicApportPhotoProcessorPlugin
 */
public class PaProcGeoTagger implements IPicApportPhotoProcessorPlugin {

	/** Resources needed everywhere. */
	protected final static transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

	/** Result of processing. */
	ProcessorPluginResultGenerator pprg = new ProcessorPluginResultGenerator("PicApport Geotagger");


	/**
	 * Per-request state: an instance holds init values and counters across all processPhoto calls
	 * of one request, so it is not meant to be reused for a second request.
	 */
	private boolean modeOverwrite = false;
	private double lat;
	private double lng;
	private int numRejected = 0;
	private int numSuccessful = 0;
    private RoleFilter roleFilter = null;


	/**
	 * @see de.elbevia.picapport.selectionprocessors.IPicApportPhotoProcessorPlugin#init(de.elbevia.picapport.selectionprocessors.RequestStatus)
	 */
	@Override
    public void init(RequestStatus request) {

        // Missing or non-numeric "lat" or "lng" make getDouble throw, so init fails before any
        // photo is touched.
        JSONObject jsonIn = request.getJsonDataIn();
    	lat = jsonIn.getDouble("lat");
    	lng = jsonIn.getDouble("lng");
    	// Any "mode" other than exactly "overwrite", including a missing one, keeps existing
    	// coordinates.
    	modeOverwrite = "overwrite".equals(jsonIn.opt("mode"));
	}


	/**
	 * @see de.elbevia.picapport.selectionprocessors.IPicApportPhotoProcessorPlugin#terminate(java.lang.String, de.elbevia.picapport.selectionprocessors.RequestStatus)
	 */
	@Override
    public void terminate(String sUserId, RequestStatus request) throws Exception {
	}


    @Override
	public boolean processPhoto(String sUserId, DbWrapper dbWrapper, RequestStatus request, int idPhoto, int photoNumber, PhotoInFileSystem photo) throws Exception {

		boolean fileWasChanged = false;

        // Created lazily on the first photo because user id and database are only passed to
        // processPhoto; the same filter then serves every later photo of the request.
        if (null == roleFilter) {
        	roleFilter = new RoleFilter(sUserId, dbWrapper, "updatefilter");
        }


        try {

        	// Abort processing if the user has no access to this photo.
        	roleFilter.checkAgainstFilter(idPhoto);

    		ODocument photoDocument = dbWrapper.getPhotoDocument(idPhoto);

    		// Do not change the metadata of the photo, if it contains
    		// metadata an is not changed in the mode "overwrite".
    		if (!modeOverwrite) {
        		// Only a photo with both latitude and longitude set is skipped; if either is null
        		// the new coordinates are written.
        		Double phlat = photoDocument.field(Field.PHOTO_LATITUDE.getName());
        		Double phlng = photoDocument.field(Field.PHOTO_LONGITUDE.getName());
        		if (null!=phlat && null!=phlng) {

        			// Log reject reason.
        	        if (GenLog.isTracelevel(4)) {
        	        	GenLog.dumpDebugMessage("PaProcGeoTagger.processPhoto."
        	        			          + "rejected: GPS coordinates exits for: "
        	        			          + photoDocument.field(Field.PHOTO_FILE_NAME.getName()));
        	        }
        	        numRejected++;
        	        String logText = StringUtil.getFormattedString (res,
        	    						"GPSnotOverwritten",
        	    						"lat=" + phlat
        	    						+ " lng=" + phlng);
        	        request.incrementInfos();
        	        pprg.addPhoto(logText, request, idPhoto, photoNumber, photo);

        			// A skipped photo counts as an info, not a problem, and is reported as
        			// unchanged.
        			return false;
        		}
    		}

    		// The file is written before the database, so if the save fails the file already
    		// carries the new coordinates while the record keeps the old ones. Note the argument
    		// order is longitude first.
    		CcJpegUtils.setGpsInDegrees(photo, lng, lat);  // Schreibt lon und lat ins original File

    		photoDocument.field(Field.PHOTO_LATITUDE.getName(), lat);
        	photoDocument.field(Field.PHOTO_LONGITUDE.getName(), lng);
        	photoDocument.save();

    		// Log successfully processed photo.
    		numSuccessful++;
    		fileWasChanged = true;

        } catch (Exception ex) {
        	// At trace level 4 the full exception is dumped; otherwise only a short error line is
        	// logged.
        	if (GenLog.isTracelevel(4)) {
        		GenLog.dumpException(ex);
        	} else {
        		GenLog.dumpExceptionError("PaProcGeoTagger.processPhoto", ex);
        	}

        	// Exceptions are swallowed so one failing photo does not stop the rest of the
        	// selection; the photo is then reported as unchanged.
        	request.incrementProblems();
        	pprg.addPhoto(ex, request, idPhoto, photoNumber, photo);
        }

        return fileWasChanged;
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
