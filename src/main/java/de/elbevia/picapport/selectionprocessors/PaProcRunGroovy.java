/*
 * Runs a Groovy add-on, chosen by the request, over each selected photo. init binds the request to
 * a shared execution context, looks up the add-on descriptor from the request JSON and passes the
 * "pars" parameters through a permission check. It then calls the add-on's start function.
 * processPhoto wraps each photo as a FileToProcess and calls processPhotoFile, and terminate calls
 * stop. After each of these calls the results are committed to the request and the report flag is
 * taken from the context. One details generator feeds both the context's result generator and
 * getProcessorPluginResult, so all the add-on writes ends up in the returned result.
 */
package de.elbevia.picapport.selectionprocessors;

import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;
import de.elbevia.picapport.groovy.AddonExecutionContext;
import de.elbevia.picapport.groovy.FileToProcess;
import de.elbevia.picapport.groovy.GroovyManager;
import de.elbevia.picapport.groovy.PhotoFileProcessorDescriptor;
import de.elbevia.picapport.groovy.PhotoFileProcessorResultGenerator;

import java.util.ResourceBundle;

import net.brarara.util.GenLog;

import org.json.JSONObject;

/**
 * A selection processor for PicApport clients executing groovy plugins.
 *
 * @see IPicApportPhotoProcessorPlugin
 */
public class PaProcRunGroovy implements IPicApportPhotoProcessorPlugin {

	/** Resources needed everywhere. */
	protected final static transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

	private boolean dbWasUpdated = false;
	private int numSuccessful = 0;
	/**
	 * Set only in init, so init must run before processPhoto or terminate.
	 */
	private PhotoFileProcessorDescriptor photoFileProcessorDescriptor = null;
	private final ProcessorPluginMetadataDetailsGenerator ppmdg = new ProcessorPluginMetadataDetailsGenerator();
	/**
	 * The result generator wraps ppmdg, so add-on output reaches the same object that
	 * getProcessorPluginResult reads.
	 */
	private final AddonExecutionContext pluginExecutionContext = new AddonExecutionContext(new PhotoFileProcessorResultGenerator(ppmdg));



	/**
	 * @see de.elbevia.picapport.selectionprocessors.IPicApportPhotoProcessorPlugin#init(de.elbevia.picapport.selectionprocessors.RequestStatus)
	 */
	@Override
	public void init(RequestStatus request) {
		// The request is attached before start runs, so anything the add-on reports during start
		// belongs to this request.
		pluginExecutionContext.setRequestStatus(request);
		photoFileProcessorDescriptor = GroovyManager.getInstance().getPhotoFileProcessorDescriptor (request.getJsonDataIn());
		// org.json's getJSONObject throws a JSONException if "pars" is absent or not an object,
		// which stops init.
		JSONObject jsonPluginParamsIn = request.getJsonDataIn().getJSONObject("pars");
		photoFileProcessorDescriptor.getFunctionDescriptor().putAddonParameterWithPermissionCheck(request.getUserSession(), pluginExecutionContext, jsonPluginParamsIn);

		if (GenLog.isTracelevel(4)) {
			GenLog.dumpDebugMessage("PaProcRunGroovy.init: Run Start for Plugin:" + photoFileProcessorDescriptor.getID() + " params:" + pluginExecutionContext);
		}

		// Execute the start function of the groovy plugin.
		photoFileProcessorDescriptor
			.getPhotoFileProcessor(true)
				.start(photoFileProcessorDescriptor.getGroovyAddonContext(), pluginExecutionContext);

		// Write results to the web application.
		pluginExecutionContext.getPhotoFileProcessorResultGenerator().commit(request);
		// Taken after start, so the add-on's own choice decides whether results are shown.
		request.setReport(pluginExecutionContext.getShowResults());
	}


	/**
	 * @see de.elbevia.picapport.selectionprocessors.IPicApportPhotoProcessorPlugin#terminate(String, de.elbevia.picapport.selectionprocessors.RequestStatus)
	 */
	@Override
	public void terminate(String userId, RequestStatus request) throws Exception {

		if (GenLog.isTracelevel(4)) {
			GenLog.dumpDebugMessage("PaProcRunGroovy.terminate: Run Stop for Plugin:" + photoFileProcessorDescriptor.getID());
		}

		// Execute the stop function of the groovy plugin.
		photoFileProcessorDescriptor
		.getPhotoFileProcessor(false)
			.stop(photoFileProcessorDescriptor.getGroovyAddonContext(), pluginExecutionContext);

		// Write results to the web application.
		pluginExecutionContext.getPhotoFileProcessorResultGenerator().commit(request);
		// Read again after stop, since stop may change the context's show-results setting.
		request.setReport(pluginExecutionContext.getShowResults());
	}


	@Override
	public boolean processPhoto(String sUserId, DbWrapper dbWrapper, RequestStatus request, int idPhoto, int photoNumber, PhotoInFileSystem photo) throws Exception {

		// Always false: changes made by the plugin are not reported to the caller.
		boolean rpgCalledScanIndexer = false;


		try {
			// Bundles user, database, photo, id and sequence number into the single object the
			// add-on receives.
			FileToProcess fileToProcess = new FileToProcess(sUserId, dbWrapper, photo, idPhoto, photoNumber);


			if (GenLog.isTracelevel(4)) {
				GenLog.dumpDebugMessage("PaProcRunGroovy.processPhoto["	+ fileToProcess.getSequenceNumber()
					                 + "]: uid=" + fileToProcess.getUserId()
					                 + " jpg="  + fileToProcess.getFileWithJpgImage().getAbsolutePath()
					                 + (fileToProcess.isCreatedByPlugin()
					                   ? " orig=" + fileToProcess.getOriginalFile().getAbsolutePath()
					                   : "") );
			}

			// The finally releases extra files even when the add-on throws; the exception still
			// reaches the outer catch.
			try {
				photoFileProcessorDescriptor
				.getPhotoFileProcessor(false)
					.processPhotoFile(photoFileProcessorDescriptor.getGroovyAddonContext(), pluginExecutionContext, fileToProcess);
			} finally {
				fileToProcess.unlockAllExtraFiles(); // Purge extra files in case the plugin did not handle this.
			}

			// Write results to the web application.
			pluginExecutionContext.getPhotoFileProcessorResultGenerator().commit(request, photoNumber);
			// Read per photo, because the add-on may change the setting while processing.
			request.setReport(pluginExecutionContext.getShowResults());
			rpgCalledScanIndexer = false;

			// Log successfully processed photo.
			numSuccessful++;

        } catch (Exception ex) {
        	// Logging has its own try because building the message calls into the descriptor and
        	// the photo file, which can throw; such a failure is only dumped and the problem is
        	// still counted below.
        	try {
        		GenLog.dumpExceptionError("PaProcRunGroovy.processPhoto error occured: id=" + photoFileProcessorDescriptor.getID() + " file=" + photo.getOriginalFile().getAbsolutePath(), ex);
            	if (GenLog.isTracelevel(4)) {
            		GenLog.dumpException(ex);
            	}
        	}catch (Exception dumpEx) {
        		GenLog.dumpException(dumpEx);
        	}

           	request.incrementProblems();
            // Find the groovy source location in the stack trace.
  	        String detailinfo = null;
  	        StackTraceElement[] ste = ex.getStackTrace();
  	        for (StackTraceElement stackTraceElement : ste) {
  	        	String fileName = stackTraceElement.getFileName();
  	        	if (null!=fileName && fileName.trim().toLowerCase().endsWith (".groovy")) {
  	        		detailinfo = "in " + fileName
      			      		   + " line " + stackTraceElement.getLineNumber();
  	        		break;
  	        	}
  	        }

  	        // The exception is added to the results under "Unexpected Error" and committed with
  	        // this photo's number, so it shows against that photo.
  	        pluginExecutionContext.getPhotoFileProcessorResultGenerator().addGroupData("Unexpected Error", ex);
  	        pluginExecutionContext.getPhotoFileProcessorResultGenerator().commit(request, photoNumber);
        }

        // False for every photo, whether or not the add-on succeeded.
        return rpgCalledScanIndexer;
	}


	@Override
	public ProcessorPluginResult getProcessorPluginResult() {
		// Returns whatever the add-on wrote through the shared generator during start, each photo
		// and stop.
		return ppmdg.getProcessorPluginResult();
	}


	@Override
    public JSONObject getOptionalJsonResult(boolean debug) {
		return null;
	}
}
