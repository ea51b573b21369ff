/*
 * Opens a desktop window that shows the log of one remote source chosen by the user and, when
 * commands are allowed, sends typed commands back through the manager. startRemoteLogMonitor
 * brings forward the window already open for an identifier, tracked in openMonitors, or builds a
 * new monitor. Its init creates the GenLogMonitor window and registers this object with the
 * manager, after which lines arrive through addLines. cleanup is the shared teardown reached on
 * errors, on the window's close notice and on termination from the manager; it closes the window
 * and detaches from the manager.
 */
package de.elbevia.base.net;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.swing.JOptionPane;

import net.brarara.util.GenLog;
import net.brarara.util.GenLogMonitor;
import net.brarara.util.GuiUtil;

public class CcRemoteLogMonitorImpl extends UnicastRemoteObject
    implements CcRemoteLogMonitor, GenLogMonitor.MonitorCommandHandler {

  /**
   * Maps source identifier to its open monitor; entries are added under this map's lock and
   * removed when the window reports windowClosed.
   */
  static final HashMap openMonitors = new HashMap();

  private volatile CcRemoteLogManager ccRemoteLogManager = null;
  private volatile String             sourceIdentifier   = null;
  private volatile boolean            allowCommands      = true;
  private volatile GenLogMonitor      genLogMonitor      = null;

  public static void startRemoteLogMonitor(CcRemoteLogManager logManager,
                                           boolean            allowCommands) {
    try {
      String[] identifiers = logManager.getRemoteLogSourceIdentifierList();
      if (identifiers == null || identifiers.length < 1) {
        // A null or empty list is reported through the catch below rather than opening an empty
        // selector.
        throw new RuntimeException("CcRemoteLog: No clients available.");
      }
      String selectedIdentifier = (String) JOptionPane.showInputDialog(
          GuiUtil.getAppRootFrame(),
          "CcRemoteMonitor Selector",
          "CcRemoteMonitor Selector",
          JOptionPane.QUESTION_MESSAGE,
          null,
          identifiers,
          identifiers[0]);

      // A null selection means the dialog was cancelled, so nothing is opened.
      if (selectedIdentifier != null) {
        synchronized (openMonitors) {
          CcRemoteLogMonitorImpl monitor =
              (CcRemoteLogMonitorImpl) openMonitors.get(selectedIdentifier);
          if (monitor != null) {
            monitor.requestFocus();
          }
          else {
            monitor = new CcRemoteLogMonitorImpl(logManager,
                                                 selectedIdentifier,
                                                 allowCommands);
            openMonitors.put(selectedIdentifier, monitor);
          }
        }
      }
    }
    catch (Exception ex) {
      GenLog.dumpException(ex, "", false, true);
    }
  }

  public CcRemoteLogMonitorImpl(CcRemoteLogManager ccRemoteLogManager,
                                String             sourceIdentifier,
                                boolean            allowCommands) throws
      Exception {
    super(
        CcRmiUtils.getNextPortNumberForRmiServer(),
        CcSocket.getRMIClientSocketFactory("CcRemoteLogMonitorImpl"),
        CcServerSocket.getRMIServerSocketFactory("CcRemoteLogMonitorImpl"));
    CcRmiUtils.addRmiServerImpl(this);
    this.ccRemoteLogManager = ccRemoteLogManager;
    this.sourceIdentifier = sourceIdentifier;
    this.allowCommands = allowCommands;
    init();
  }


  public void requestFocus() {
    if (genLogMonitor != null) {
      genLogMonitor.requestFocus();
    }
  }

  private void init() {
    try {
      genLogMonitor =
          new GenLogMonitor(sourceIdentifier, this, !allowCommands);
      // Registering with the manager displaces any monitor already attached to this source and
      // starts the source logging.
      ccRemoteLogManager.addMonitorForSource(sourceIdentifier, this);
      genLogMonitor.addWindowListener(new WindowAdapter() {
        public void windowClosed(WindowEvent e) {
          try {
            synchronized (openMonitors) {
              openMonitors.remove(sourceIdentifier);
            }
          }
          catch (Exception ex) {
            GenLog.dumpException(ex);
          }
        }
      });
    }
    catch (Exception ex) {
      cleanup(ex);
    }
  }

  public void handleCommand(String command) throws Exception {
    try {
      // Empty commands are dropped before any remote call.
      if (command == null || command.length() <= 0) {
        return;
      }
      if (ccRemoteLogManager != null) {
        ccRemoteLogManager.doCommandOnSource(sourceIdentifier, command);
      }
    }
    catch (Exception ex) {
      // A failed command tears this monitor down and detaches it from the manager.
      cleanup(ex);
    }
  }

  public void notifyGenLogMonitorClosed() throws Exception {
    // The window is already closing, so its field is cleared first and cleanup only detaches from
    // the manager.
    genLogMonitor = null;
    this.cleanup();
  }

  public void addLines(String[] lines) throws Exception {
    try {
      if (genLogMonitor != null) {
        genLogMonitor.log(lines);
      }
    }
    catch (Exception ex) {
      cleanup(ex);
    }
  }

  public void terminateMonitor() throws Exception {
    // The manager has already detached this monitor before calling here, so its reference is
    // dropped and cleanup only closes the window.
    ccRemoteLogManager = null;
    this.cleanup();
  }

  private void cleanup() {
    cleanup(null);
  }

  private void cleanup(Throwable th) {
    if (GenLog.isTracelevel(3)) {
      GenLog.dumpInfoMessage("CcRemoteLogMonitorImpl.cleanup:");
    }
    // Each reference is read into a local and its field cleared before use, so a repeated or
    // nested cleanup finds nothing left to release.
    GenLogMonitor monitor = genLogMonitor;
    if (monitor != null) {
      try {
        genLogMonitor = null;
        monitor.terminateLogging();
      }
      catch (Exception ex) {
        GenLog.dumpException(ex);
      }
    }
    CcRemoteLogManager manager = ccRemoteLogManager;
    if (manager != null) {
      try {
        ccRemoteLogManager = null;
        // notify false keeps the manager from calling terminateMonitor back on this monitor.
        manager.removeMonitorForSource(sourceIdentifier, false);

      }
      catch (Exception ex) {
        GenLog.dumpException(ex);
      }
    }
    if (th != null) {
      // The triggering error, if any, is logged last, after teardown.
      GenLog.dumpException(th, "", false, true);
    }
  }

}
