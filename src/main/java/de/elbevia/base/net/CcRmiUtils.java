/*
 * Hands out ports for exporting RMI server objects, counting up from an optional base port, and
 * keeps each server object passed to addRmiServerImpl in a static set.
 */
package de.elbevia.base.net;

import java.rmi.server.UnicastRemoteObject;
import java.util.HashSet;
import java.util.Set;

import net.brarara.util.GenLog;
import net.brarara.util.RmiUtilLoader;

public class CcRmiUtils {

  /**
   * -1 means the base port property has not been read yet; 0 means no base port, so callers get
   * port 0 and RMI picks a port itself.
   */
  private static volatile int serverPort = -1;
  private static volatile int useCount = 0;
  private static final Set<UnicastRemoteObject> rmiServerImplementationSet = new HashSet<UnicastRemoteObject>();


  private CcRmiUtils() {
  }

  public static final synchronized void  addRmiServerImpl(UnicastRemoteObject theServer){
    rmiServerImplementationSet.add(theServer);
    RmiUtilLoader.GenLog.dumpInfoMessage("CcRmiUtils.addRmiServerImpl(UnicastRemoteObject: " + theServer);
  }


  /**
   * With base port 5000, the first call returns 5000 and publishes next free port 5001 and count
   * 1, and the second returns 5001; a missing or unparsable property gives 0 on every call, and a
   * negative one is read again on each call.
   */
  public static final synchronized int getNextPortNumberForRmiServer() {
    if (serverPort < 0) {
      try {
        serverPort = 0; //Default initialisieren
        String property = System.getProperty("cc.rmi.server.socket.base.port");
        if (property != null) {
          serverPort = Integer.parseInt(property);
          if (GenLog.isTracelevel(3)) {
            GenLog.dumpInfoMessage(
                "CcRmiUtils.getPortNumberForRmiServer: base port=" + serverPort);
          }
        }
      }
      catch (Throwable ex) {
        // Sicherheitshalber wieder zuruecksetzen. Wert vor Exception
        // kann Unsinn sein.
        serverPort = 0;
        GenLog.dumpException(ex);
      }
    }
    if (serverPort > 0) {
      int nextPort = serverPort + useCount;
      useCount++;
      try{
        System.setProperty("CC_RMI_SERVER_SOCKET_NEXT_FREE_PORT", Integer.toString(nextPort + 1));
        System.setProperty("CC_RMI_SERVER_SOCKET_COUNT_USED_PORTS", Integer.toString(useCount));
      }catch(Exception ex){
        GenLog.dumpException(ex);
      }
      if (GenLog.isTracelevel(3)) {
        GenLog.dumpInfoMessage("CcRmiUtils.getNextPortNumberForRmiServer: result port=" + nextPort);
      }
      return nextPort;
    }
    return 0;
  }




}
