/*
 * Abstract base for RMI server objects that export themselves through the project's socket
 * factories and register with CcRmiUtils. The constructors differ in how the port and socket
 * factories are chosen. Those taking a binding name also publish the object in the RMI registry
 * through init. shutdown and stillAlive let remote callers end the server process and check that
 * it answers.
 */
package de.elbevia.base.net;

import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

import net.brarara.util.GenLog;
import net.brarara.util.GenMsg;
import net.brarara.util.RmiUtilLoader;

public abstract class CcRmiServerImpl extends UnicastRemoteObject
    implements CcRmiServer {

  public CcRmiServerImpl() throws Exception {
    super(CcRmiUtils.getNextPortNumberForRmiServer(),
          CcSocket.getRMIClientSocketFactory("CcRmiServerImpl"),
          CcServerSocket.getRMIServerSocketFactory("CcRmiServerImpl"));
    CcRmiUtils.addRmiServerImpl(this);
  }

  /**
   * Uses the given port as is, skipping CcRmiUtils port allocation.
   */
  protected CcRmiServerImpl(int port) throws RemoteException {
    super(port,
    CcSocket.getRMIClientSocketFactory("CcRmiServerImpl-"+port),
    CcServerSocket.getRMIServerSocketFactory("CcRmiServerImpl-"+port));
    CcRmiUtils.addRmiServerImpl(this);

  }


  public CcRmiServerImpl(String bindingName) throws Exception {
    super(CcRmiUtils.getNextPortNumberForRmiServer(),
          CcSocket.getRMIClientSocketFactory("CcRmiServerImpl-" + bindingName),
          CcServerSocket.getRMIServerSocketFactory("CcRmiServerImpl-" + bindingName));
    CcRmiUtils.addRmiServerImpl(this);
    init(bindingName);
  }

  public CcRmiServerImpl(RMIClientSocketFactory clientSocketFactory,
                         RMIServerSocketFactory serverSocketFactory) throws Exception {
    super(CcRmiUtils.getNextPortNumberForRmiServer(), clientSocketFactory,
          serverSocketFactory);
    CcRmiUtils.addRmiServerImpl(this);
  }

  public CcRmiServerImpl(int port,
                         RMIClientSocketFactory clientSocketFactory,
                         RMIServerSocketFactory serverSocketFactory) throws Exception {
    super(port, clientSocketFactory, serverSocketFactory);
    CcRmiUtils.addRmiServerImpl(this);
  }

  public CcRmiServerImpl(String bindingName,
                         RMIClientSocketFactory clientSocketFactory,
                         RMIServerSocketFactory serverSocketFactory) throws Exception {
    super(CcRmiUtils.getNextPortNumberForRmiServer(), clientSocketFactory,
          serverSocketFactory);
    CcRmiUtils.addRmiServerImpl(this);
    init(bindingName);
  }

  /**
   * Tries the registry URL that RmiUtilLoader derives from the binding name first and, if that
   * lookup or rebind fails, rebinds under the bare binding name; if the fallback also fails, a
   * message is shown and the exception is rethrown, so a constructor calling this fails too.
   */
  protected void init(String bindingName) throws Exception {
    boolean bindingFound = false;
    try {
      try {
        GenLog.dumpDebugMessage("GenRmiServerImpl: ermittle RMI-Url ...");
        String url = RmiUtilLoader.getRmiUrl(bindingName);
        GenLog.dumpDebugMessage("GenRmiServerImpl: RMI-Url ermittelt Url=" + url);
        RmiUtilLoader.rebind(url, this);
        GenLog.dumpDebugMessage("GenRmiServerImpl: rebind ok.");
        bindingFound = true;
      }
      catch (Exception ex) {
        GenLog.dumpException(ex);
      }
      if (bindingFound == false) {
        GenLog.dumpDebugMessage("GenRmiServerImpl: rebind mit Url=" + bindingName);
        RmiUtilLoader.rebind(bindingName, this);
        GenLog.dumpDebugMessage("GenRmiServerImpl: rebind ok.");
      }
    }
    catch (Exception ex) {
      GenLog.dumpException(ex);
      try {
        // Errors from showing the message are ignored so the original exception is still the one
        // thrown.
        GenMsg.getDefaultInstance().show(2, "RMI_REGISTRY_NOT_STARTED_0");
      }
      catch (Exception ex1) {}
      throw ex;
    }
  }

  public void finalize() {
    GenLog.dumpDebugMessage("GenRmiServerImpl finalized");
  }

  /**
   * System.exit runs on its own thread, so this call returns to the remote caller without waiting
   * for the exit.
   */
  public void shutdown(final int localExitCode) throws Exception {
    GenLog.dumpInfoMessage("shutdown has been invoked");
    Thread t = new Thread("ThreadCcRmiServerImpl.shutdown") {
      public void run() {
        System.exit(localExitCode);
      }
    };
    t.start();
  }

  /**
   * Has no body; a call that completes is itself the sign that the server is reachable.
   */
  public void stillAlive() throws Exception {
  }

}
