/*
 * Collects log lines pushed by a manager into a CcWrapAroundCollection sized by maxContent, for a
 * caller that polls isChanged, reads through getIterator and resets the flag with setChanged.
 */
package de.elbevia.base.net;

import de.elbevia.base.CcWrapAroundCollection;

import java.rmi.server.UnicastRemoteObject;
import java.util.Iterator;

public class CcRemoteLogMonitorSimple extends UnicastRemoteObject
    implements CcRemoteLogMonitor {

  private CcWrapAroundCollection buffer  = null;
  private volatile boolean       changed = false;

  public CcRemoteLogMonitorSimple(int maxContent) throws Exception {
    super(
        CcRmiUtils.getNextPortNumberForRmiServer(),
        CcSocket.getRMIClientSocketFactory("CcRemoteLogMonitorSimple"),
        CcServerSocket.getRMIServerSocketFactory("CcRemoteLogMonitorSimple"));
    CcRmiUtils.addRmiServerImpl(this);
    buffer = new CcWrapAroundCollection(maxContent);
  }

  public void terminateMonitor() throws Exception {
    // After termination getIterator returns null.
    buffer = null;
  }

  /**
   * Synchronized like setChanged and isChanged, so a reset cannot interleave with adding a batch.
   */
  public synchronized void addLines(String[] content) throws Exception {
    changed = true;
    for (int i = 0; i < content.length; i++) {
      buffer.add(content[i]);
    }
  }

  public Iterator getIterator() {
    return (buffer == null) ? null : buffer.iterator();
  }

  public synchronized void setChanged(boolean changed) {
    this.changed = changed;
  }

  public synchronized boolean isChanged() {
    return changed;
  }

  public void clear(){
    buffer.clear();
  }

}
