/*
 * Tracks one photo-processing run at a time and reports its state as JSON to polling clients.
 * initForStart resets all counters, stores the input JSON, photo list and optional index list, and
 * returns a time-based token. setProcessorInstance attaches the plugin and calls its init with
 * this object. The worker updates counters and reads the abort and termination flags, then ends
 * the run with signalNormalTermination, signalAborted or signalTerminatedByError; handleResult
 * then builds the summary message. toJson snapshots the state and hands out pending notifications,
 * and after termination it drops the plugin and input lists. Most members synchronize on the
 * instance because a worker and pollers share this state.
 */
package de.elbevia.picapport.selectionprocessors;

import de.elbevia.picapport.PicApportFotoList;
import de.elbevia.picapport.userservices.UserSession;

import java.util.ResourceBundle;

import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestStatus {


    /**
     * Localized texts for the keys "Of", "Problems" and the "ProcessorTerm..." messages used
     * below.
     */
    protected static final transient ResourceBundle res = ResourceBundle.getBundle( "de.elbevia.picapport.Res" );

    private UserSession userSession = null;
    private String processorID = "undefined";
    private IPicApportPhotoProcessorPlugin processorInstance = null;
    /**
     * Recomputed on every initForStart; it gates resultData, resultContent and notifications in
     * toJson.
     */
    private boolean runInGuiContext = true;
    private boolean hasResultContent = false;
    private boolean isReport = false;
    private int vid = 0;

    //Status Daten
    private boolean isTerminated = true;
    private int progress = 0;
    private int numProcessedItems = 0;
    private int numInfos = 0;
    private int numProblems = 0;
    private int numSelectedItems = 0;
    /**
     * Outcome code: 0 after normal termination, 1 after abort, -1 after an error; handleResult
     * treats 0 and 1 alike as non-errors.
     */
    private int result;
    private String resultMsg = "";

    //temp. Daten
    private String token = "";
    private JSONObject jsonDataIn = null;
    private PicApportFotoList fileList = null;
    private int[] indexList = null;
    private boolean requestAbort = false;
    private boolean requestNormalTermination = false;
    /**
     * Collects notifications between polls; toJson replaces it with an empty array once it has
     * sent them, so each notification is delivered at most once.
     */
    private JSONArray notifications = new JSONArray();
    private JSONObject resultData = null;
    private String terminationErrorMsg = null;
    private boolean notifySidebarUpdateRequired = false;

    public synchronized JSONObject toJson() {

        // Baue das Ergebnisobjekt
        JSONObject jsonResult = new JSONObject()
                .put( "isTerminated", isTerminated )
                .put( "progress", progress )
                .put( "progressMsg", getProgressMsg() )
                .put( "numInfos", numInfos )
                .put( "numProblems", numProblems )
                .put( "problemMsg", getProblemMsg() )
                .put( "result", result )
                .put( "resultMsg", resultMsg )
                .put( "token", token )
                .put( "isReport", isReport )
                .put( "updateSidebar", notifySidebarUpdateRequired );


        // resultData is set by signalNormalTermination, signalAborted or setResultData, and is
        // only reported to GUI-context runs.
        if ( isRunningInGuiContext() && hasResultData() ) {
            jsonResult.put( "resultData", resultData );
        }

        // Ergebnisdaten?
        if ( isRunningInGuiContext() && hasResultContent ) {
            // hasResultContent is only set by handleResult when the plugin has a result, so
            // processorInstance is non-null here.
            ProcessorPluginResult ppr = processorInstance.getProcessorPluginResult();
            jsonResult.put( "resultType", ppr.getReturnType() );
            jsonResult.put( "resultContent", ppr.getContent() );
        }

        // Terminiert - alle Daten zum Verarbeiten entfernen.
        if ( isTerminated ) {
            // Releases the plugin and the input lists after the snapshot is built, so the plugin's
            // result content is sent in the first terminated poll only.
            processorInstance = null;
            hasResultContent = false;
            fileList = null;
            indexList = null;
        }

        if ( isRunningInGuiContext() && (notifications.length() > 0) ) {
            jsonResult.put( "notifications", notifications );
            notifications = new JSONArray();
        }

        return jsonResult;
    }

    private boolean hasResultData() {
        return null != resultData;
    }

    public String getProgressMsg() {
        // E.g. 3 processed of 10 selected gives "3 <Of-text> 10".
        return "" + numProcessedItems + " " + res.getString( "Of" ) + " " + numSelectedItems;
    }

    private String getProblemMsg() {
        return StringUtil.getFormattedString( res, "Problems", "" + numInfos, "" + numProblems );
    }

    public synchronized void checkIfTerminated() {
        if ( !isTerminated ) {
            throw new IllegalStateException( "Process: " + this.processorID + " is still running" );
        }
    }

    /**
     * The token must match the one returned by initForStart; equals on the stored token means a
     * null argument fails the check rather than throwing a NullPointerException.
     */
    public synchronized void checkVaildToken( String tokenCheck ) {
        if ( !this.token.equals( tokenCheck ) ) {
            throw new IllegalStateException( "Process: " + this.processorID + " invalid token: " + tokenCheck + "(expected=" + this.token + ")" );
        }
    }

    public synchronized String initForStart( UserSession _userSession, String _processorId, JSONObject _jsonDataIn,
                                             PicApportFotoList _fileList, int[] _indexList, int _vid ) {
        // A new run may only start once the previous one has terminated; otherwise this throws
        // before any state is touched.
        checkIfTerminated();
        // GUI-Kontext nur mit Indexliste und gueltiger View-ID (-1 = keine View)
        this.runInGuiContext = ((null != _indexList) && (_vid != -1));
        this.userSession = _userSession;
        this.processorID = _processorId;
        this.vid = _vid;
        this.processorInstance = null;
        this.hasResultContent = false;
        this.isReport = false;
        this.isTerminated = false;
        this.progress = 0;
        this.numProcessedItems = 0;
        this.numInfos = 0;
        this.numProblems = 0;
        // The file list must be non-null; its size is the denominator for progress and for the
        // not-processed count.
        this.numSelectedItems = _fileList.size();
        this.result = 0;
        this.resultMsg = "";
        this.jsonDataIn = _jsonDataIn;
        this.fileList = _fileList;
        this.indexList = _indexList;
        this.requestAbort = false;
        this.requestNormalTermination = false;
        // Millisecond timestamp as text; two starts within the same millisecond would share a
        // token.
        this.token = "" + System.currentTimeMillis();
        this.notifications = new JSONArray();
        this.resultData = null;
        this.terminationErrorMsg = null;


        // In GUI context each selected photo needs exactly one index entry.
        if ( isRunningInGuiContext() && (indexList.length != numSelectedItems) ) {
            throw new IllegalStateException( "Indexlist differs from numSelected Items." );
        }

        return token;
    }

    public synchronized void signalTerminatedByError( Throwable ex ) {
        if ( GenLog.isTracelevel( 4 ) ) {
            GenLog.dumpException( ex );
        } else {
            GenLog.dumpExceptionError( "RequestStatus.setTerminatedByError", ex );
        }
        // Keeps the error text for handleResult, which uses it because result -1 with no infos
        // takes the error branch.
        this.terminationErrorMsg = "Termination Error: " + ex.getLocalizedMessage();
        this.isTerminated = true;
        this.progress = 100;
        this.result = -1;
        this.resultMsg = ex.getLocalizedMessage();
        jsonDataIn = null;
        indexList = null;
        fileList = null;
    }

    public synchronized void signalNormalTermination() {
        this.result = 0;
        this.progress = 100;
        this.isTerminated = true;
        // processorInstance must have been set by setProcessorInstance before this is called; true
        // asks the plugin for its result after normal completion.
        this.resultData = processorInstance.getOptionalJsonResult( true );
    }

    public synchronized void signalAborted() {
        this.result = 1;
        this.isTerminated = true;
        // Unlike normal termination, progress is left at its last value and the plugin is asked
        // with false.
        this.resultData = processorInstance.getOptionalJsonResult( false );
    }

    public JSONObject getJsonDataIn() {
        return jsonDataIn;
    }

    public PicApportFotoList getFileList() {
        return fileList;
    }

    public int[] getIndexList() {
        return indexList;
    }

    public UserSession getUserSession() {
        return userSession;
    }

    public String getProcessor() {
        return processorID;
    }

    public IPicApportPhotoProcessorPlugin getProcessorInstance() {
        return processorInstance;
    }

    /**
     * The field is assigned before init runs, so if init throws, the instance stays attached; this
     * method is not synchronized.
     */
    public void setProcessorInstance( IPicApportPhotoProcessorPlugin _processorInstance ) throws Exception {
        this.processorInstance = _processorInstance;
        this.processorInstance.init( this );
    }


    public synchronized int getNumSelectedItems() {
        return numSelectedItems;
    }

    public synchronized int getNumProcessedItems() {
        return numProcessedItems;
    }

    public synchronized void setNumProcessedItems( int _numProcessedItems ) {
        this.numProcessedItems = _numProcessedItems;
        // Integer percentage rounded down, e.g. 7 of 9 gives 700 / 9 = 77; zero selected items
        // yields 0 instead of dividing by zero.
        this.progress = ( this.numSelectedItems == 0 ) ? 0 : (this.numProcessedItems * 100) / this.numSelectedItems;
    }

    public synchronized void setReport( boolean _isReport ) {
        this.isReport = _isReport;
    }

    /**
     * Only records the request; the running processor must poll isAbortRequested to act on it.
     */
    public synchronized void requestAbort() {
        requestAbort = true;
    }

    public synchronized void requestNormalTermination() {
        requestNormalTermination = true;
    }

    public synchronized boolean isAbortRequested() {
        return requestAbort;
    }

    public synchronized boolean isNormalTerminationRequested() {
        return requestNormalTermination;
    }

    public synchronized void incrementInfos() {
        numInfos += 1;
    }

    public synchronized void incrementProblems() {
        numProblems += 1;
    }

    public boolean isRunningInGuiContext() {
        return runInGuiContext;
    }

    public int getVid() {
        return vid;
    }

    public synchronized void handleResult() {
        if ( isTerminated ) {
            // Aborted (1) and normal (0) runs, or failed runs with infos, get a count summary;
            // e.g. 10 selected, 7 processed, 2 problems appends the problem count 2 and the
            // not-processed count 3.
            if ( (result >= 0) || (numInfos > 0) ) {
                StringBuilder sb = new StringBuilder( StringUtil.getFormattedString( res, "ProcessorTerminated", "" + numProcessedItems ) );
                if ( numInfos > 0 ) {
                    sb.append( ", " + StringUtil.getFormattedString( res, "ProcessorTermInfo", "" + numInfos ) );
                }
                if ( numProblems > 0 ) {
                    sb.append( ", " + StringUtil.getFormattedString( res, "ProcessorTermProblems", "" + numProblems ) );
                }
                int numNc = numSelectedItems - numProcessedItems;
                if ( numNc > 0 ) {
                    sb.append( ", " + StringUtil.getFormattedString( res, "ProcessorTermNotProcessed", "" + numNc ) );
                }
                resultMsg = sb.toString();
            } else {
                // Error runs without infos report the stored termination error, or "OK" if none
                // was recorded.
                this.resultMsg = (null != terminationErrorMsg) ? terminationErrorMsg : "OK";
            }

            // Marks that toJson should add the plugin's result type and content on the next poll.
            if ( (processorInstance != null) && (processorInstance.getProcessorPluginResult() != null) ) {
                hasResultContent = true;
            }
        }
    }

    public synchronized void addNotification( JSONObject pNotification ) {
        this.notifications.put( pNotification );
    }

    public synchronized void setResultData( JSONObject pResultData ) {
        this.resultData = pResultData;
    }

    /**
     * Not synchronized; the flag is reported as "updateSidebar" in every later toJson.
     */
    public void notifySidebarUpdateRequired() {
        notifySidebarUpdateRequired = true;
    }

    public boolean isTerminated() {
        return isTerminated;
    }
}
