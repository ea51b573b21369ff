/*
 * Runs one selection processor over a list of photos on an executor thread, with all request state
 * shared through a RequestStatus object. startProcessor prepares the status, gets a token, creates
 * the plugin through PhotoProcessorFactory, arms a one-shot latch and submits itself to the
 * executor. Callers then poll continueProcessor with that token; it waits at most 500 ms for the
 * latch and returns the status whether or not the run has finished. startProcessor must be called
 * before continueProcessor, because the latch is created there.
 */
package de.elbevia.picapport.selectionprocessors;

import de.elbevia.picapport.PicApportFotoList;
import de.elbevia.picapport.PicApportStatus;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.PicApportDBService;
import de.elbevia.picapport.directoryservices.FileSystemMonitor;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;
import de.elbevia.picapport.userservices.UserSession;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import net.brarara.util.GenLog;

import org.json.JSONObject;

/**
 * Executor for photoSelection processors.
 * The items/photos are processed within an extra thread.
 * If execution has been interrupted by timeout the executor allows to continue processing.
 * When an overall processing is finally terminated the executor provides a result object.    
 */
public class PhotoSelectionProcessor implements Runnable
{
  private volatile UserSession          userSession;
  private volatile ExecutorService      executor;
  private volatile RequestStatus        requestStatus;

  /**
   * Created anew by each start and counted down once at the end of run.
   */
  private CountDownLatch                signalTermination=null;

  public PhotoSelectionProcessor(UserSession session, ExecutorService executor)
  {
    this.userSession=session;
    this.executor=executor;
    requestStatus = new RequestStatus();
  }

  /**
   * Variant without an index list; -1 is passed as requestor.
   */
  public String startProcessor(String processorId, JSONObject paramsIn, PicApportFotoList fileList) throws Exception
  {
    return startProcessor(processorId, paramsIn, fileList, null, -1);
  }

  /**
   * @throws Exception
   *           e.g. NotAuthorisedException
   */
  public String startProcessor(String processorId, JSONObject paramsIn, PicApportFotoList fileList, int[] idList, int requestor)
      throws Exception
  {
    String tokenRetVal = null;
    // Locking requestStatus makes concurrent starts on this instance run one after another.
    synchronized (requestStatus)
    {
      try
      {
        tokenRetVal=requestStatus.initForStart(userSession, processorId, paramsIn, fileList, idList, requestor);

        IPicApportPhotoProcessorPlugin  paProc = PhotoProcessorFactory.createProcessorInstance(userSession, processorId);
        requestStatus.setProcessorInstance( paProc );
        // Created before execute so the countDown in run always reaches the latch this start
        // armed.
        signalTermination = new CountDownLatch(1);

        executor.execute(this);
      }
      catch (Exception e)
      {
        // The error is stored in the status and rethrown, so the caller gets no token.
        requestStatus.signalTerminatedByError( e );
        throw e;
      }
    }
    return tokenRetVal;
  }

  public RequestStatus continueProcessor(String token, JSONObject paramsIn, boolean withAbort)
  {
    // An abort is only requested here; run sees it before the next file, so the photo in progress
    // is finished first.
    try
    {
      // check token
      requestStatus.checkVaildToken(token);

      // request Abort if commanded
      if (withAbort)
        requestStatus.requestAbort();

      // try to wait for given time for termination
      // result will be returned even after timeout
      signalTermination.await(500, TimeUnit.MILLISECONDS);

    }
    catch (InterruptedException e)
    {
      // At trace level 4 the full exception is dumped, otherwise it is logged as an error.
      if (GenLog.isTracelevel( 4 ))
        GenLog.dumpException( e );
      else
        GenLog.dumpExceptionError( "PhotoSelectionProcessor.continueProcessor", e ); 
      requestStatus.signalTerminatedByError( e );
    }

    // Runs on every poll, including one that timed out before the run finished.
    requestStatus.handleResult();
    return requestStatus;
  }

  @Override
  public void run()
  {
    // Without a session, the plugin gets "SysPicApport" as user id.
    String userId = null!=userSession ? userSession.getUid() : "SysPicApport";

    try
    {
      PicApportFotoList fileList = requestStatus.getFileList();
      JSONObject paramsIn = requestStatus.getJsonDataIn();

      try (DbWrapper dbWrapper = PicApportDBService.getInstance().getDbWrapper();)
      {
        // photoIds[i] is taken to belong to fileList entry i.
        int photoIds[] = dbWrapper.loadPhotoIds( fileList );
        int indexList[] = requestStatus.getIndexList();
        // The optional index list must match photoIds in length; e.g. 3 photos with 2 indices
        // throws before any file is processed and ends as an error.
        if (null != indexList && indexList.length != photoIds.length)
        {
          throw new IllegalStateException( "indexList.length differs from photoIds.length" );
        }
        for(int i=0; i<fileList.size(); ++i)
        {
          if (GenLog.isTracelevel( 4 )) GenLog.dumpDebugMessage( "PhotoSelectionProcessor.processFile: Proc=" + requestStatus.getProcessor() + " file=" + fileList.get( i ) + " data=" + paramsIn.toString() );

          // Checked before each file; a normal-termination request takes precedence over an abort.
          if ( requestStatus.isNormalTerminationRequested() )
          {
            requestStatus.signalNormalTermination();
            // Returning still runs the outer finally, so terminate and the latch countdown happen.
            return;
          }

          if ( requestStatus.isAbortRequested() )
          {
            requestStatus.signalAborted();
            return;
          }

          PhotoInFileSystem file = new PhotoInFileSystem( fileList.get( i ));

          try
          {
            // The file is locked and hidden from the file-system monitor while the plugin works on
            // it; the finally unlocks it even if processPhoto throws.
            file.lockPhotoFile();     // lock file while it is processed
            FileSystemMonitor.getInstance().temporaryIgnoreFile(file);  // avoid signalling from changes of this file

            // -1 is passed when no index list was given.
            int indexList2 = (null!=indexList) ? indexList[i] : -1;
            // A true result means the file may have changed, so the photo update status is
            // refreshed.
            if (requestStatus.getProcessorInstance().processPhoto(userId, dbWrapper, requestStatus, photoIds[i], indexList2, file))
            {
              PicApportStatus.getInstance().updateUpdateFotos();     // file could have been modified inside    
            }
          }
          finally
          {
            file.unlockPhotoFile();
          }

          // Counts finished files, e.g. 1 after the first one.
          requestStatus.setNumProcessedItems( i + 1 );
        }

        // Reached only when every file was processed without a stop request.
        requestStatus.signalNormalTermination(); 
      }
    }
    catch (Throwable e)
    {
      // Catching Throwable records errors such as database failures in the status instead of
      // losing them on the executor thread.
      requestStatus.signalTerminatedByError(e); 
    }
    finally 
    {
      try
      {
        // terminate runs on every path, including after errors and early returns; a failure here
        // is also recorded.
        requestStatus.getProcessorInstance().terminate(userId, requestStatus);
      }
      catch (Throwable e)
      {
        GenLog.dumpException( e );
        requestStatus.signalTerminatedByError(e); 
      }
      // Counted down last, so a waiting continueProcessor wakes only after terminate has run.
      signalTermination.countDown();
    }

  }

}
