package de.elbevia.base.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import net.brarara.util.GenLog;

/**
 * Ein Server Socket pattern mit socket.accept() behandelt viele gleichzeitige Anfragen.<br/>
 * Der Server delegiert die eigentliche Behandlung der Anfrage an das WorkerObjekt welches
 * als Objekt vom Typ CcSocketServerListener dem SocketServer uebergeben wird.
 * <p>
 * Verwendung: -implementiere CcSocketServerListener -starte Server: <code>
 * CcSocketServer server = new CcSocketServer(port); server.setListener(new MyListener()); server.start();
 * </code>
 */
public class CcSocketServer implements Runnable
{
  private InetAddress bindAdr = null;
  private final int port;
  private CcSocketServerListener listener = null;
  private CcSocketServerListenerFactory listenerFactory = null;
  private Thread worker = null;
  private boolean traceTime = false;

  private int type = 0;
  private volatile String encoding = "UTF-8";

  /**
   * Nach dem erstmaligen Starten des ServerSocket in CcSocketServer.run wird hier die IP gehalten, unter der wir als
   * ServerSocket gebunden sind.
   */
  private volatile String boundIpAdr = null;

  /**
   * Damit wird die VerbindungSocked auch bei mehreren gleichzeitigen Anfragen dauerhaft aufrecht erhalten und nicht
   * nach einmal reagieren mit close geschlossen.
   */
  private volatile boolean reuseSocket = false;

  /**
   * Wenn <code>reuseSocket == true</code> wird der Socket in einem separaten Workerthread aufrecht erhalten, in dem
   * immer wieder per Polling Anfragen empfangen und beantwortet werden.<br/>
   * Wenn dann ein neuer Server-Accept stattfindet, wird der alte Thread gestoppt und fuer den neuen Socket ein neuer
   * Thread gestartet.
   */
  private volatile ReuseSocketWorkerThread reuseSocketWorkerThread = null;

  /**
   * Server auf dem angegebenen Port, ohne Bindung an eine bestimmte Adresse.
   *
   * @param portStart auf diesem Port wird gewartet
   */
  public CcSocketServer(final int portStart)
  {
    this(null, portStart);
  }

  /**
   * @param bindIp sockets are not bound to a local address by default, meaning that the address is automatically
   *               determined by the operating system. Use the bindIp address to use another address, e.g. localhost to
   *               avoid listening to an address exposed to the outer net.
   * @param port   auf diesem Port wird gewartet
   */
  public CcSocketServer(final String bindIp, final int port)
  {
    try
    {
      // An unknown host name is rejected rather than falling back to binding to every local address.
      this.bindAdr = bindIp != null ? InetAddress.getByName(bindIp) : null;
    }
    catch (UnknownHostException e)
    {
      throw new IllegalArgumentException("CcSocketServer: unknown bind address " + bindIp, e);
    }
    this.port = port;
    if (GenLog.isTracelevel(3))
    {
      GenLog.dumpInfoMessage("CcSocketServer: bindAdr=" + bindAdr + " , " + "port=" + this.port);
    }

    // Only the presence of the property counts; its value is ignored.
    if (System.getProperty("de.elbevia.base.net.CcSocketServer.TraceTime") != null)
    {
      this.traceTime = true;
    }
  }


  /**
   * sets the socket type
   *
   * @param type
   */
  public CcSocketServer setType(final int type)
  {
    this.type = type;
    return this;
  }

  /**
   * sets encoding
   *
   * @param encoding
   */
  public void setEncoding(final String encoding)
  {
    this.encoding = encoding;
  }

  /**
   * @return encoding
   */
  public String getEncoding()
  {
    return encoding;
  }


  /**
   * Setzt den Listener, der die Anfragen behandelt.
   *
   * @param listener
   */
  public void setListener(final CcSocketServerListener listener)
  {
    this.listener = listener;
  }

  /**
   * Setzt die Factory, die je Verbindung einen Listener erzeugt.
   *
   * @param listenerFactory
   */
  public void setListenerFactory(final CcSocketServerListenerFactory listenerFactory)
  {
    this.listenerFactory = listenerFactory;
  }


  /**
   * Damit wird die VerbindungSocked auch bei mehreren gleichzeitigen Anfragen dauerhaft aufrecht erhalten und nicht
   * nach einmal reagieren mit close geschlossen.
   *
   * @param reuseSocket
   */
  public CcSocketServer reuseSocket(final boolean reuseSocket)
  {
    this.reuseSocket = reuseSocket;
    return this;
  }

  /**
   * Starte Server, also der Thread, der den socket.accept den Worker uebergibt
   */
  public void start()
  {
    // Calling start twice loses the reference to the first thread, and stop() then only interrupts
    // the second one.
    this.worker = new Thread(this, "CcSocketServer.Workerthread");
    worker.start();
  }

  /**
   * Stoppe Server. Wartet maximal 15 Sekunden auf das Ende des Threads.
   */
  public void stop()
  {
    if (this.worker != null)
    {
      try
      {
        worker.interrupt();
        // Waits at most 15 seconds; the accept timeout of one second normally ends the loop well
        // before that.
        worker.join(15000L);
        final ReuseSocketWorkerThread reuseThread = this.reuseSocketWorkerThread;
        if (reuseThread != null)
        {
          reuseThread.stopRunning();
          this.reuseSocketWorkerThread = null;
        }
      }
      catch (Exception ex)
      {
        GenLog.dumpException(ex);
      }
      finally
      {
        this.worker = null;
      }
    }
  }


  /**
   * Accept Socket am Port, und erzeuge Worker-Thread fuer den Socket.
   *
   */
  public void run()
  {
    ServerSocket serverSocket;
    //-------------------------------------------------------
    //  Workerthread bis Stop durchlaufen
    //-------------------------------------------------------
    while (!Thread.currentThread().isInterrupted())
    {
      serverSocket = null;
      try
      {
        if (GenLog.isTracelevel(3))
        {
          GenLog.dumpInfoMessage("CcSocketServer.run: " + "t=" + Thread.currentThread() + " port="
                                 + this.port + "  bind=" + this.bindAdr);
        }

        serverSocket = CcServerSocket.createCcServerSocket(this.port, 50, this.bindAdr, this.type);
        if (null != System.getProperty("CcSocket.activateTrace"))
        {
          serverSocket = new CcTraceServerSocket(serverSocket);
        }
        // The one-second accept timeout lets the inner loop wake regularly to check the interrupt
        // flag; without it stop() could wait on a blocked accept until the join times out.
        serverSocket.setSoTimeout(1000);

        final InetAddress inetAddress = serverSocket.getInetAddress();
        if (GenLog.isTracelevel(3))
        {
          final String canonicalHostName = inetAddress.getCanonicalHostName();
          final String hostAddress = inetAddress.getHostAddress();
          final String hostName = inetAddress.getHostName();
          GenLog.dumpInfoMessage("CcSocketServer.run: "
                                 + "canonicalHostName=" + canonicalHostName
                                 + " hostAddress=" + hostAddress
                                 + " hostName=" + hostName);
        }
        // Only the first successful bind sets the bound address; later rebinds keep the first
        // value, and setBoundIpAdr ignores null.
        if (this.boundIpAdr == null)
        {
          // setze BoundIpAdr
          setBoundIpAdr(inetAddress.getHostAddress());
        }

        Socket workerSocket = null;
        //-------------------------------------------------------
        //  Connect mit Port, Worker starten
        //-------------------------------------------------------
        while (!Thread.currentThread().isInterrupted())
        {
          try
          {
            //-------------------------------------------------------
            //  Hier kehren wir zurueck wenn connected oder nach Timeout
            //-------------------------------------------------------
            workerSocket = serverSocket.accept();
            if (null != System.getProperty("CcSocket.activateTrace"))
            {
              workerSocket = new CcTraceSocket(workerSocket);
            }
            if (GenLog.isTracelevel(4))
            {
              GenLog.dumpDebugMessage("CcSocketServer.run: verbunden mit " + workerSocket);
            }

            if ((this.listener != null) || (this.listenerFactory != null))
            {
              // In reuse mode only one connection is served at a time: each new accept first stops
              // the previous worker, waiting up to 10 seconds, and only then starts the new one.
              if (this.reuseSocket)
              {
                if (this.reuseSocketWorkerThread != null)
                {
                  this.reuseSocketWorkerThread.stopRunning();
                }
                this.reuseSocketWorkerThread = new ReuseSocketWorkerThread(this, workerSocket);
                this.reuseSocketWorkerThread.start();
              }
              else
              {
                new WorkerThread(this, workerSocket).start();
              }
            }
            else
            {
              // Thrown after accept, so the accepted socket is never closed here; the outer catch
              // logs it, sleeps 500 ms and rebinds the server socket.
              throw new NullPointerException("CcSocketServerListener/Factory is null");
            }
          }
          catch (SocketTimeoutException ste)
          {
            // do nothing
          }
        }
      }
      catch (Throwable tt)
      {
        if (GenLog.isTracelevel(4))
        {
          GenLog.dumpException(tt);
        }
        else
        {
          GenLog.dumpExceptionError("CcSocketServer.run", tt);
        }
        try
        {
          // The pause keeps a failure that repeats at once, such as a port already in use, from
          // spinning the CPU.
          Thread.sleep(500L);
        }
        catch (InterruptedException ie)
        {
          GenLog.dumpException(ie);
          // Interrupt-Status erhalten, damit die Schleife beendet wird
          Thread.currentThread().interrupt();
        }
      }
      finally
      {
        // Closing in finally releases the port before the next pass binds it again.
        try
        {
          if (null != serverSocket)
          {
            serverSocket.close();
          }
        }
        catch (Throwable tt)
        {
          GenLog.dumpExceptionError("serverSocket.close()", tt);
        }
      }
    }
  }

  /**
   * Setze Bound Address
   *
   * @param ipAdr
   */
  public void setBoundIpAdr(final String ipAdr)
  {
    if (GenLog.isTracelevel(3))
    {
      GenLog.dumpInfoMessage("CcSocketServer.setBoundIpAdr=" + ipAdr);
    }
    if (ipAdr != null)
    {
      this.boundIpAdr = ipAdr;
    }
  }

  /**
   * Get current Bound ip address.
   *
   * @return
   */
  public String getBoundIpAdr()
  {
    return this.boundIpAdr;
  }

  private class WorkerThread extends Thread
  {
    private final CcSocketServer socketServer;
    private final Socket socket;
    private final CcSocketServerListener workerListener;

    public WorkerThread(final CcSocketServer workerSocketServer, final Socket workerSocket)
    {
      this.socketServer = workerSocketServer;
      this.socket = workerSocket;
      // With a factory each connection gets its own listener; otherwise every worker thread shares
      // the single listener, which must then handle concurrent calls.
      this.workerListener = (listenerFactory != null)
                            ? listenerFactory.createListener(workerSocketServer, workerSocket)
                            : listener;
    }

    public void run()
    {
      try
      {
        long startTime = 0;
        if (traceTime)
        {
          startTime = System.currentTimeMillis();
        }
        // One read, compute and write cycle per connection; the socket is always closed
        // afterwards.
        final byte[] inBytes = this.workerListener.readData(this.socket);
        if (GenLog.isTracelevel(4))
        {
          GenLog.dumpDebugMessage("CcSocketServer.WorkerThread.run: " + "empfangene Daten="
                                  + ((inBytes != null) ? new String(inBytes, getEncoding()) : "null"));
        }
        final byte[] outBytes = this.workerListener.computeData(inBytes, this.socketServer, this.socket);
        this.workerListener.writeData(this.socket, outBytes);

        if (traceTime)
        {
          long endTime = System.currentTimeMillis();
          endTime -= startTime;
          GenLog.dumpFormattedMessage("CcSocketServer compute time = " + endTime);
        }
      }
      catch (Exception ex)
      {
        GenLog.dumpException(ex);
      }
      finally
      {
        try
        {
          // Each listener the factory created is handed back after use, even when the request
          // failed.
          if (listenerFactory != null)
          {
            listenerFactory.removeListener(socketServer, socket);
          }
        }
        catch (Exception e)
        {
          GenLog.dumpException(e);
        }
        try
        {
          this.socket.close();
        }
        catch (IOException e)
        {
          GenLog.dumpException(e);
        }
      }
    }
  }

  private class ReuseSocketWorkerThread extends Thread
  {
    private final CcSocketServer socketServer;
    private final Socket socket;
    private final CcSocketServerListener workerListener;

    public ReuseSocketWorkerThread(final CcSocketServer workerSocketServer, final Socket workerSocket)
    {
      this.socketServer = workerSocketServer;
      this.socket = workerSocket;
      this.workerListener = (listenerFactory != null)
                            ? listenerFactory.createListener(workerSocketServer, workerSocket)
                            : listener;
      // A reuse listener is told about the new socket so it can switch from the connection that
      // was replaced.
      if (this.workerListener instanceof CcReuseSocketServerListener)
      {
        ((CcReuseSocketServerListener) this.workerListener).setNewSocket(workerSocket);
      }
    }

    /**
     * Called from the accept thread; it blocks for up to 10 seconds so the old socket is closed
     * before the new worker starts.
     */
    public void stopRunning()
    {
      this.interrupt();
      try
      {
        this.join(10000L);
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
      }
    }

    public void run()
    {
      try
      {
        while (true)
        {
          if (Thread.currentThread().isInterrupted())
          {
            break;
          }
          try
          {
            // The 100 ms pause is the polling interval between reads; an interrupt during it ends
            // the loop through the InterruptedException branch.
            Thread.sleep(100L);
            long startTime = 0;
            if (traceTime)
            {
              startTime = System.currentTimeMillis();
            }
            // Locking the listener serializes use when one shared listener serves the current
            // reuse thread and the one being stopped.
            synchronized (this.workerListener)
            {
              final byte[] inBytes = this.workerListener.readData(this.socket);
              // A null read means no request arrived in this pass; nothing is computed or written.
              if (inBytes != null)
              {
                if (GenLog.isTracelevel(4))
                {
                  GenLog.dumpDebugMessage("CcSocketServer.ReuseSocketWorkerThread.run: " + "empfangene Daten="
                                          + ((inBytes != null) ? inBytes.length : "null"));
                }
                final byte[] outBytes = this.workerListener.computeData(inBytes, this.socketServer, this.socket);
                this.workerListener.writeData(this.socket, outBytes);

                if (traceTime)
                {
                  long endTime = System.currentTimeMillis();
                  endTime -= startTime;
                  GenLog.dumpFormattedMessage("CcSocketServer compute time = " + endTime);
                }
              }
            }
          }
          catch (CcSocketException ex)
          {
            GenLog.dumpExceptionError("CcSocketServer.ReuseSocketWorkerThread.run", ex);
            break;
          }
          catch (InterruptedException ex)
          {
            break;
          }
          catch (Exception ex)
          {
            GenLog.dumpException(ex);
            // If this sleep is interrupted, the exception goes to the outer catch and the thread
            // still closes the socket.
            Thread.sleep(1000L);
          }
        }
      }
      catch (Exception ex)
      {
        GenLog.dumpException(ex);
      }
      finally
      {
        try
        {
          if (listenerFactory != null)
          {
            listenerFactory.removeListener(socketServer, socket);
          }
        }
        catch (Exception e)
        {
          GenLog.dumpException(e);
        }
        try
        {
          if (GenLog.isTracelevel(3))
          {
            GenLog.dumpInfoMessage("CcSocketServer.ReuseSocketWorkerThread.run: close socket=" + this.socket);
          }
          this.socket.close();
        }
        catch (IOException e)
        {
          GenLog.dumpException(e);
        }
      }
    }
  }
}
