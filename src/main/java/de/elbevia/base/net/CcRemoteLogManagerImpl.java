/*
 * Keeps a registry of remote log sources keyed by identifier and pairs each with at most one
 * monitor, all under a lock on sourceMap. Sources register through addRemoteLogSource. A monitor
 * attaching through addMonitorForSource displaces any earlier monitor, then makes the source start
 * logging to this manager. The source pushes lines through distributeLog, which relays them to the
 * attached monitor, while doCommandOnSource carries commands the other way. Failures talking to
 * either side are logged and, where a monitor exists, echoed to it as a marked log line.
 */
package de.elbevia.base.net;

import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import net.brarara.util.GenLog;

public class CcRemoteLogManagerImpl extends UnicastRemoteObject
    implements CcRemoteLogManager {

  /**
   * Maps identifier to SourceTarget; each public method does its map work while holding this map's
   * lock, so registration, relaying and monitor changes never interleave.
   */
  private HashMap sourceMap = new HashMap();

  public CcRemoteLogManagerImpl() throws Exception {
    // Exports on the port handed out by CcRmiUtils, which is 0 unless a base port is configured,
    // using the project's client and server socket factories.
    super(
        CcRmiUtils.getNextPortNumberForRmiServer(),
        CcSocket.getRMIClientSocketFactory("CcRemoteLogManagerImpl"),
        CcServerSocket.getRMIServerSocketFactory("CcRemoteLogManagerImpl"));
    CcRmiUtils.addRmiServerImpl(this);
  }

  public void addRemoteLogSource(String identifier, CcRemoteLogSource source)
      throws Exception {
    synchronized (sourceMap) {
      // A null source or identifier is ignored silently rather than stored.
      if (source == null || identifier == null) {
        return;
      }
      if (identifier != null) {
        getSourceTarget(identifier);
        // Re-registering an identifier first drops the old entry, which terminates its monitor
        // with notification, so the new source starts with no monitor attached.
        removeRemoteLogSource(identifier);
      }
      sourceMap.put(identifier, new SourceTarget(identifier, source));
      GenLog.dumpInfoMessage("addRemoteLogSource:" + identifier);
    }
  }

  public void removeRemoteLogSource(String identifier)
      throws Exception {
    synchronized (sourceMap) {
      if (identifier == null) {
        return;
      }
      SourceTarget target = getSourceTarget(identifier);
      if (target != null) {
        // The monitor is told to terminate on a separate thread, and the source reference is
        // cleared before the entry leaves the map.
        terminateMonitor(target, true);
        target.ccRemoteLogSource = null;
        sourceMap.remove(identifier);
        GenLog.dumpInfoMessage("removeRemoteLogSource:" + identifier);
      }
    }
  }

  public String[] getRemoteLogSourceIdentifierList()
      throws Exception {
    // An empty array, never null, is returned when no source is registered.
    String[] result = new String[0];
    synchronized (sourceMap) {
      int size = sourceMap.keySet().size();
      if (size > 0) {
        result = new String[size];
        // toArray fills the presized array, so identifiers come back in HashMap order, not
        // registration order.
        result = (String[]) (String[]) sourceMap.keySet().toArray(result);
      }
    }
    GenLog.dumpInfoMessage("Remote source list with "
        + ( (result == null) ? 0 : result.length) + " entrys created.");
    return result;
  }

  public void doCommandOnSource(String identifier, String command)
      throws Exception {
    synchronized (sourceMap) {
      if (identifier == null) {
        return;
      }
      // An unknown identifier yields null, which doCommand treats as a no-op.
      SourceTarget target = getSourceTarget(identifier);
      try {
        GenLog.dumpInfoMessage("Try to send command " + command + " to "
            + identifier);
        doCommand(target, command);
      }
      catch (Throwable ex) {
        handleSourceException(target, ex);
      }
    }
  }

  public void distributeLog(String identifier, String[] lines)
      throws Exception {
    synchronized (sourceMap) {
      if (identifier == null) {
        return;
      }
      SourceTarget target = getSourceTarget(identifier);
      try {
        // If no monitor is attached the dereference throws; the catch, like any delivery failure,
        // asks the source to stop remote logging with notify set, and a null target makes
        // stopLogging return at once.
        target.ccRemoteLogMonitor.addLines(lines);
      }
      catch (Throwable ex) {
        stopLogging(target, true);
      }
    }
  }

  public void addMonitorForSource(final String identifier,
                                  final CcRemoteLogMonitor ccRemoteLogMonitor) throws
      Exception {
    synchronized (sourceMap) {
      if (identifier == null) {
        return;
      }
      GenLog.dumpInfoMessage("Try to add monitor for " + identifier);
      // Any monitor already attached is detached and told to terminate before the new one replaces
      // it; an unknown identifier passes null here, which terminateMonitor ignores, and then fails
      // below.
      terminateMonitor(this.getSourceTarget(identifier), true);
      SourceTarget target = this.getSourceTarget(identifier);
      if (target == null) {
        throw new RuntimeException("SourceMonitor " + identifier + " not found.");
      }
      target.ccRemoteLogMonitor = ccRemoteLogMonitor;
      // startLogging first stops logging on the source without notification, then restarts it with
      // this manager as the target.
      this.startLogging(target);
    }
  }

  public void removeMonitorForSource(String identifier, boolean notify) throws
      Exception {
    synchronized (sourceMap) {
      GenLog.dumpInfoMessage("Try to remove monitor from " + identifier);
      // The caller chooses notify; a monitor removing itself passes false so it is not called back
      // to terminate.
      terminateMonitor(this.getSourceTarget(identifier), notify);
    }
  }

  private SourceTarget getSourceTarget(String identifier) {
    return (SourceTarget) sourceMap.get(identifier);
  }

  /**
   * Detaches the monitor at once and, only when notify is true, calls its terminateMonitor on a
   * new thread, so the caller holding the sourceMap lock does not wait on that remote call; final
   * locals are taken because the field is cleared first.
   */
  private void terminateMonitor(SourceTarget target, boolean notify) {
    if (target == null || target.ccRemoteLogMonitor == null) {
      return;
    }
    final CcRemoteLogMonitor ccRemoteLogMonitorTerm = target.ccRemoteLogMonitor;
    final String identifierTerm = target.identifier;
    target.ccRemoteLogMonitor = null;
    GenLog.dumpInfoMessage("Monitor for " + target.identifier
                           + " removed. Notify=" + notify);
    if (notify) {
      try {
        Thread t = new Thread(
            "ThreadCcRemoteLogManagerImpl.terminateMonitor") {
          public void run() {
            try {
              ccRemoteLogMonitorTerm.terminateMonitor();
              GenLog.dumpInfoMessage("Monitor for " + identifierTerm +
                                     " terminated.");
            }
            catch (Throwable th) {
              if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(th);
              }
              else {
                GenLog.dumpExceptionError(
                    "CcRemoteLogManagerImpl.terminateMonitor", th);
              }
            }
          }
        };
        t.start();
      }
      catch (Exception ex) {
        GenLog.dumpException(ex);
      }
    }
  }

  /**
   * A failing stop call is reported through handleSourceException instead of propagating.
   */
  private void stopLogging(SourceTarget target, boolean notify) throws Exception {
    if (target == null || target.ccRemoteLogSource == null) {
      return;
    }
    try {
      target.ccRemoteLogSource.stopRemoteLogging(notify);

    }
    catch (Exception ex) {
      handleSourceException(target, ex);
    }
  }

  private void startLogging(SourceTarget target) throws Exception {
    if (target == null || target.ccRemoteLogSource == null) {
      return;
    }
    try {
      // Stopping first without notify ends any earlier logging session on the source before it is
      // pointed at this manager.
      stopLogging(target, false);
      target.ccRemoteLogSource.startRemoteLogging(this);
    }
    catch (Exception ex) {
      handleSourceException(target, ex);
    }
  }

  /**
   * A failing command is logged and echoed to the monitor as a line starting with LOGEX@, and a
   * failure of that echo is only logged, so nothing caught here is thrown on.
   */
  private void doCommand(SourceTarget target, String command) throws Exception {
    if (target == null || target.ccRemoteLogSource == null) {
      return;
    }
    try {
      target.ccRemoteLogSource.doCommand(command);
    }
    catch (Throwable ex) {
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpException(ex);
      }
      else {
        GenLog.dumpExceptionError("CcRemoteLogManagerImpl.doCommand", ex);
      }
      if (target.ccRemoteLogMonitor != null) {
        try {
          target.ccRemoteLogMonitor.addLines(new String[] {
                                             "LOGEX@ CcRemoteLogManagerImpl.doCommand.Exception: " +
                                             ex.getLocalizedMessage()});
        }
        catch (Throwable th) {
          if (GenLog.isTracelevel(4)) {
            GenLog.dumpException(th);
          }
          else {
            GenLog.dumpExceptionError("CcRemoteLogManagerImpl.doCommand", th);
          }
        }
      }
    }
  }

  private void handleSourceException(SourceTarget target, Throwable ex) throws
      Exception {
    GenLog.dumpException(ex, "RemoteLogSourceException occured", false, false);
    try {
      if (target != null && target.ccRemoteLogMonitor != null) {
        target.ccRemoteLogMonitor.addLines(new String[] {
                                           "@LOGEX RemoteLogSourceException occured: " +
                                           ex.getLocalizedMessage()});
      }
    }
    catch (Exception ex1) {
      GenLog.dumpException(ex1);
    }
  }

  /**
   * Pairs a registered source with its current monitor; the monitor is null until
   * addMonitorForSource sets it and after terminateMonitor clears it.
   */
  private class SourceTarget {
    String identifier = null;
    CcRemoteLogSource ccRemoteLogSource = null;
    CcRemoteLogMonitor ccRemoteLogMonitor = null;

    public SourceTarget(String identifier, CcRemoteLogSource ccRemoteLogSource) {
      this.ccRemoteLogSource = ccRemoteLogSource;
      this.identifier = identifier;
    }
  }

}
