/*
 * Runs configured addons automatically over photos that are inserted after startup.
 * setAutoExecConfig registers or removes an addon's parameters as a "PaProcRunGroovy" processor
 * config. photoInserted queues document ids only while the manager is started, at least one addon
 * is configured, and no initial database build is running. A background consumer thread gathers
 * ids into batches and flushes a batch when it holds 100 ids or when 10 seconds pass without a new
 * id. For each batch it runs every configured addon in turn, polling each addon once a second
 * until it ends.
 */
package de.elbevia.picapport.groovy;

import de.elbevia.picapport.PicApportFotoList;
import de.elbevia.picapport.PicApportStatus;
import de.elbevia.picapport.selectionprocessors.PhotoProcessor;
import de.elbevia.picapport.selectionprocessors.PhotoSelectionProcessor;
import de.elbevia.picapport.selectionprocessors.RequestStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.brarara.util.GenLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AddonAutoExecutionManager {

  /**
   * Stays null until setGlobalInstance is called, so getInstance returns null before then.
   */
  private static AddonAutoExecutionManager instance = null;
  
  public static final AddonAutoExecutionManager getInstance() {
    return instance;
  }
  
  public static final void setGlobalInstance( AddonAutoExecutionManager manager ){
    instance = manager;
  }
  
  
  
  /**
   * Maps an addon id to its processor config. It is guarded by synchronizing on the map itself,
   * and its size determines hasActiveAddons.
   */
  private final Map<String, JSONObject> autoexecMap = new HashMap<String, JSONObject>();
  /**
   * Volatile so photoInserted, called from other threads, sees the current value without taking
   * the map lock.
   */
  private volatile boolean hasActiveAddons = false;
  private boolean isStarted = false;
  private boolean isActive = false;

  private LinkedBlockingQueue<String> newPhotosQueue = new LinkedBlockingQueue<>();

  private NewPhotoConsumer newPhotoConsumer = new NewPhotoConsumer();

  /**
   * Non-null params replace the addon's config and null params remove it. The flag is recomputed
   * under the same lock. A conversion failure is logged and leaves the map and flag unchanged.
   */
  public final void setAutoExecConfig(String addonId, Map params) {
    try {
      synchronized (autoexecMap) {
        if (null != params) {
          JSONObject jsonRunConfig = convertToJSON(addonId, params);
          autoexecMap.put(addonId, jsonRunConfig);
          GenLog.dumpFormattedMessage("AddonAutoExecutionManager.setAutoExecConfig: " + addonId + " configuration: " + jsonRunConfig);
        }
        else {
          if (null != autoexecMap.remove(addonId)) {
            GenLog.dumpFormattedMessage("AddonAutoExecutionManager.setAutoExecConfig: " + addonId + " removed.");
          }
        }
        hasActiveAddons = autoexecMap.size() > 0;
      }
    }
    catch (Exception ex) {
      GenLog.dumpException(ex);
      return;
    }
  }

  /**
   * The params are copied after the defaults, so a params key named "addonId" or "processAll"
   * overrides them. Example: addonId "a" with {limit=5} gives
   * {"proc":"PaProcRunGroovy","pars":{"addonId":"a","processAll":true,"limit":5}}. A null key
   * throws here, and setAutoExecConfig catches it.
   */
  private final JSONObject convertToJSON(String addonId, Map<Object, Object> params) {

    JSONObject jsParams = new JSONObject().put("addonId", addonId) //
            .put("processAll", true);

    for (Map.Entry<Object, Object> entry : params.entrySet()) {
      jsParams.put(entry.getKey().toString(), entry.getValue());
    }

    JSONObject jsConfig = new JSONObject().put("proc", "PaProcRunGroovy") //
            .put("pars", jsParams);

    return jsConfig;
  }

  /**
   * The consumer thread is started before isStarted is set, so photoInserted accepts ids only once
   * a consumer exists.
   */
  public void start() {
    newPhotoConsumer.start();
    isStarted = true;
    if (GenLog.isTracelevel(4)) {
      GenLog.dumpDebugMessage("AddonAutoExecutionManager.started");
    }
  }

  /**
   * isStarted is cleared first so photoInserted stops queueing while the thread shuts down. Ids
   * already in the queue are not discarded.
   */
  public void stop() {
    try {
      isStarted = false;
      newPhotoConsumer.stop();
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpDebugMessage("AddonAutoExecutionManager.stopped.");
      }
    }
    catch (Exception ex) {
      GenLog.dumpException(ex);
    }
  }

  /**
   * The queue is unbounded, so put does not wait for the consumer.
   */
  public final void photoInserted(String docId) {
    try {
      if (!isStarted || !hasActiveAddons) {
        return;
      }
      //
      // Do not auto execute when in initial build mode
      //
      if (!PicApportStatus.getInstance().isInInitialDbBuild()) {
        if (GenLog.isTracelevel(4)) {
          GenLog.dumpDebugMessage("AddonAutoExecutionManager.photoInserted docID=" + docId);
        }
        newPhotosQueue.put(docId);
      }
    }
    catch (InterruptedException ex) {
      GenLog.dumpException(ex);
    }
  }

  private class NewPhotoConsumer implements Runnable {

    private volatile Thread thread = null;
    private volatile boolean bMustTerminate = false;
    /**
     * Holds the pending batch. Only the consumer thread touches it.
     */
    private volatile ArrayList<String> photoFiles = new ArrayList<>(100);

    private final boolean mustTerminate() {
      return thread.isInterrupted() || bMustTerminate;
    }

    @Override
    public void run() {
      GenLog.dumpInfoMessage("AddonAutoExecutionManager.NewPhotoConsumer started.");
      // The outer loop restarts the inner loop after any non-interrupt Throwable, so an error in
      // one batch is logged and the thread keeps running. An interrupt breaks out of both loops.
      while (!mustTerminate()) {
        try {
          while (!mustTerminate()) {
            // With an empty batch the thread blocks until an id arrives. Otherwise it waits at
            // most 10 seconds.
            if (photoFiles.isEmpty()) {
              consume(newPhotosQueue.take());
            }
            else {
              // A null result after the timeout flushes the pending photos
              consume(newPhotosQueue.poll(10, TimeUnit.SECONDS));
            }
          }
        }
        catch (InterruptedException ex) {
          break;
        }
        catch (Throwable ex) {
          if (GenLog.isTracelevel(4)) {
            GenLog.dumpException(ex);
          }
          else {
            GenLog.dumpExceptionError("AddonAutoExecutionManager.NewPhotoConsumerr.run", ex);
          }
        }
      }
      GenLog.dumpInfoMessage("AddonAutoExecutionManager.NewPhotoConsumer terminated.");
    }

    /**
     * take never returns null, and poll is used only with a non-empty batch, so a null id always
     * means there is something to flush. Example: three ids followed by 10 idle seconds run the
     * addons over those three. The 100th id triggers a run immediately.
     */
    private void consume(String docid) throws InterruptedException, IOException {
      if (mustTerminate()) {
        return;
      }
      if (null != docid) {
        photoFiles.add(docid);
      }
      if (null == docid || photoFiles.size() >= 100) {
        PicApportFotoList photoList = new PicApportFotoList(photoFiles);
        photoFiles.clear();
        runAddons(photoList);
      }
    }

    /**
     * The keys are copied under the lock so config changes made during a long run do not disturb
     * the iteration. An exception from one addon is logged and ends the loop for this batch.
     */
    private void runAddons(PicApportFotoList photoList) {
      try {
        Object[] addonKeys;
        synchronized (autoexecMap) {
          addonKeys = autoexecMap.keySet().toArray();
        }
        for (Object addonKeyObject : addonKeys) {
          String addonKey = addonKeyObject.toString();
          JSONObject jsConfig = autoexecMap.get(addonKey);
          if (GenLog.isTracelevel(4)) {
            GenLog.dumpDebugMessage("AddonAutoExecutionManager.NewPhotoConsumer.runAddon " + addonKey + " for " + photoList.size() + " photos.");
          }
          runAddon(addonKey, jsConfig, photoList);
        }
      }
      catch (Exception ex) {
        GenLog.dumpException(ex);
      }
    }

    /**
     * Starts the processor named by "proc" on the shared executor and then polls continueProcessor
     * once a second. It passes mustTerminate() so the processor learns about shutdown. It returns
     * once the status reports termination or the consumer must stop, and the final status is only
     * logged.
     */
    private void runAddon(String addonKey, JSONObject jsConfig, PicApportFotoList photoList) throws JSONException, Exception {

      PhotoSelectionProcessor psp = new PhotoSelectionProcessor(null //
              , PhotoProcessor.getInstance().getExecutor());

      String runUID = psp.startProcessor(jsConfig.getString("proc"), jsConfig, photoList);
      while (!mustTerminate()) {
        RequestStatus requestStatus = psp.continueProcessor(runUID, jsConfig, mustTerminate());
        if (!requestStatus.isTerminated()) {
          if (GenLog.isTracelevel(4)) {
            GenLog.dumpDebugMessage("AddonAutoExecutionManager.NewPhotoConsumer.runAddon " + addonKey + " running: " + requestStatus.getProgressMsg());
          }
          Thread.sleep(1000);
        }
        else {
          JSONObject jsStatus = requestStatus.toJson();
          if (GenLog.isTracelevel(4)) {
            GenLog.dumpDebugMessage("AddonAutoExecutionManager.NewPhotoConsumer.runAddon " + addonKey + " terminated. Result:" + jsStatus.toString());
          }
          break;
        }

      }

    }

    /**
     * Does nothing while a thread reference exists, so repeated calls do not start a second
     * consumer.
     */
    public void start() {
      if (thread == null) {
        thread = new Thread(this, "AddonAutoExecutionManager.NewPhotoConsumer");
        thread.start();
      }
    }

    /**
     * The flag and the interrupt together wake the thread from take, poll or sleep. join waits at
     * most 30 seconds, and the reference is cleared in every case.
     */
    public void stop() {
      try {
        if (thread != null) {
          bMustTerminate = true;
          thread.interrupt();
          thread.join(30000);
        }
      }
      catch (Exception ex) {
        if (GenLog.isTracelevel(4)) {
          GenLog.dumpException(ex);
        }
        else {
          GenLog.dumpExceptionError("AddonAutoExecutionManager.NewPhotoConsumer.stop", ex);
        }
      }
      finally {
        thread = null;
      }
    }

    @Override
    protected void finalize() throws Throwable {
      stop();
      super.finalize();
    }

  }

}
