/*
 * Forwards this process's GenLog output to a remote log manager and runs commands that arrive from
 * it. Once startRemoteLogging has run, this object is GenLog's external logger, so log receives
 * the lines and passes them to the manager's distributeLog under this identifier.
 * stopRemoteLogging and any forwarding failure undo that. Commands go to the CommandHandler given
 * at construction.
 */
package de.elbevia.base.net;

import java.rmi.server.UnicastRemoteObject;

import net.brarara.util.CommandHandler;
import net.brarara.util.GenLog;

public class CcRemoteLogSourceImpl extends UnicastRemoteObject
    implements CcRemoteLogSource, GenLog.ExternalLogger {

  private String             identifier    = null;
  private CcRemoteLogManager manager       = null;
  private CommandHandler     commandHandler = null;

  public CcRemoteLogSourceImpl(String             identifier,
                               CommandHandler     commandHandler) throws
      Exception {
    super(
        CcRmiUtils.getNextPortNumberForRmiServer(),
        CcSocket.getRMIClientSocketFactory("CcRemoteLogSourceImpl"),
        CcServerSocket.getRMIServerSocketFactory("CcRemoteLogSourceImpl"));
    CcRmiUtils.addRmiServerImpl(this);
    if (identifier == null) {
      throw new RuntimeException("CcRemoteLogSourceImpl null not allowed for " +
                                 identifier);
    }
    this.identifier = identifier;
    this.commandHandler = commandHandler;
  }

  public String getIdentifier() throws Exception {
    return identifier;
  }

  public void startRemoteLogging(CcRemoteLogManager manager) throws Exception {
    if (manager == null) {
      return;
    }
    // While manager is null, log forwards nothing, so lines written as the previous external
    // logger is removed are not sent anywhere.
    this.manager = null;
    GenLog.removeExternalLogger();
    this.manager = manager;
    GenLog.setExternalLogger(this);
    GenLog.dumpFormattedMessage("Remote logging started on " + identifier);
  }

  public void stopRemoteLogging(boolean notify) throws Exception {
    this.manager = null;
    GenLog.removeExternalLogger(notify);
    GenLog.dumpFormattedMessage("Remote logging stoped on " + identifier + " notify="+notify);
  }

  public void doCommand(String command) throws Exception {
    try {
      // Command failures are logged locally instead of being thrown to the remote caller.
      commandHandler.handleCommand(command);
    }
    catch (Throwable ex) {
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpException(ex);
      }
      else {
        GenLog.dumpErrorMessage(ex.getLocalizedMessage());
      }
    }
  }

  public void log(String[] lines) {
    if (this.manager != null && lines != null && lines.length > 0) {
      try {
        this.manager.distributeLog(this.identifier, lines);
      }
      catch (Exception ex) {
        // Unregister the remote logger after any failure
        try {
          // A forwarding failure removes this logger with notify set, so later log output stays
          // local.
          stopRemoteLogging(true);
        }
        catch (Exception lex) {
          GenLog.dumpException(ex);
        }
        GenLog.dumpException(ex);
      }
    }
  }

  public void terminateLogging() {
    if (this.manager != null) {
      try {
        // notify true makes the manager also tell its monitor to terminate.
        manager.removeMonitorForSource(this.identifier, true);
      }
      catch (Exception ex) {
        GenLog.dumpException(ex);
      }
      finally {
        // Cleared even when the remote call fails, so forwarding stops either way.
        this.manager = null;
      }
    }
  }

}
