package de.elbevia.base.net;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import net.brarara.util.GenLog;

/**
 * Ein Socket pattern um Daten von einem Server zu empfangen oder an einen Server zu senden.
 * <p>
 * Verwendung: -starte Request: <code>(new CcSocketServerClient("203.0.113.10",3150)).sendAndReceiveData(inData);</code>
 */
public class CcSocketServerClient extends CcSimpleSocketServerListener implements CcSocketClient
{
  private final String ipAdr;
  private final int port;
  private String ipAdrProxy = null;
  private int portProxy = -1;
  private int type = 0;
  private volatile boolean lastConnectSuccessful = false;
  private volatile CcAskForTraceable ccAskForTraceable = null;

  /**
   * Client fuer den Server unter ipAdr und port.
   *
   * @param ipAdr
   * @param port
   */
  public CcSocketServerClient(final String ipAdr, final int port)
  {
    this.ipAdr = ipAdr;
    this.port = port;
    if (GenLog.isTracelevel(3))
    {
      GenLog.dumpInfoMessage("CcSocketServerClient: " + "ipAdr=" + ipAdr + " , " + "port=" + port);
    }
    CcEnvironmentInfo.addInfo("CcSocketServerClient.Host", this.ipAdr);
    CcEnvironmentInfo.addInfo("CcSocketServerClient.Port", this.port);
  }


  /**
   * sets
   *
   * @param type
   */
  public CcSocketServerClient setType(final int type)
  {
    this.type = type;
    return this;
  }

  /**
   * sets
   *
   * @param ccAskForTraceable
   */
  public CcSocketServerClient setCcAskForTraceable(final CcAskForTraceable ccAskForTraceable)
  {
    this.ccAskForTraceable = ccAskForTraceable;
    return this;
  }

  /**
   * Soll getraced werden?
   *
   * @return
   */
  public boolean shouldTrace()
  {
    if (this.ccAskForTraceable != null)
    {
      return this.ccAskForTraceable.shouldTrace();
    }
    return true;
  }


  /**
   * Soll ueber einen SOCKS-Proxy verbunden werden, so ist dieser hier zu hinterlegen.
   *
   * @param ipAdrProxy
   * @param portProxy
   */
  public void setProxy(final String ipAdrProxy, final int portProxy)
  {
    this.ipAdrProxy = ipAdrProxy;
    this.portProxy = portProxy;
  }

  /**
   * Has this client a proxy setuped?
   *
   * @return
   */
  public boolean hasProxy()
  {
    // A proxy counts only with a non-blank host and a port of zero or more; the default port -1
    // disables it.
    final boolean res = (this.ipAdrProxy != null) && (this.ipAdrProxy.trim().length() > 0) && (this.portProxy > -1);
    return res;
  }

  /**
   * @return encoding
   */
  public String getEncoding()
  {
    //override for different encoding
    return "UTF-8";
  }

  /**
   * Get Client in pretty print form.
   */
  public String dump()
  {
    final StringBuffer sb = new StringBuffer(64);
    sb.append("CcSocketServerClient: ");
    sb.append("ipAdr=").append(this.ipAdr);
    sb.append(" , port=").append(this.port);
    return sb.toString();
  }

  /**
   * War der letzte Verbindungsaufbau erfolgreich?
   *
   * @return
   */
  public boolean getLastConnectSuccessful()
  {
    return this.lastConnectSuccessful;
  }


  /**
   * Sende Daten mit einem neuen Socket, empfange direkt Antwort von diesem Socket
   *
   * @param dataToSend
   * @return
   * @throws java.lang.Exception
   */
  @Override
  public byte[] sendAndReceiveData(final byte[] dataToSend) throws Exception
  {
    Socket mySocket = null;
    try
    {
      // Both timeouts are in milliseconds and default to 30 seconds; a value that is not a number
      // throws NumberFormatException, which is logged and rethrown like a connect failure.
      final int connectTimeout = Integer.parseInt(
          System.getProperty("CcSocketClient.sendAndReceiveData.ConnectTimeoutInMs",
                             "30000"));
      final int soTimeout = Integer.parseInt(
          System.getProperty("CcSocketClient.sendAndReceiveData.ReadTimeoutInMs",
                             "30000"));

      // Payload tracing also needs its own system property, not only the trace level, so request
      // data is not logged by default.
      if (GenLog.isTracelevel(3)
          && shouldTrace()
          && System.getProperty("CcSocketClient.sendAndReceiveData.EnableTrace") != null)
      {
        GenLog.dumpInfoMessage("CcSocketServerClient.sendAndReceiveData: " + "host=" + this.ipAdr + " port=" + this.port
                               + " connectTimeout=" + connectTimeout
                               + " readTimeout=" + soTimeout);
        // trace Data
        try
        {
          // Only the first 200 characters are logged; a failure here is logged and never stops the
          // send.
          final String data = new String(dataToSend, "UTF-8");
          final int maxTraceSize = 200;
          GenLog.dumpInfoMessage("CcSocketServerClient.sendAndReceiveData: " + "data="
                                 + data.substring(0, Math.min(data.length(), maxTraceSize)));
        }
        catch (Exception ex)
        {
          GenLog.dumpExceptionErrorWithoutHookProcessing("CcSocketClient.sendAndReceiveData.Trace",
                                                         ex);
        }
      }

      if (hasProxy())
      {
        if ((GenLog.isTracelevel(3)) && (shouldTrace()))
        {
          GenLog.dumpInfoMessage("CcSocketServerClient.sendAndReceiveData: use proxy at "
                                 + this.ipAdrProxy + ":" + this.portProxy);
        }
        // The SOCKS proxy is used only when hasProxy() holds, that is a non-blank host and a port
        // of zero or more.
        mySocket = CcSocket.createCcSocket(new Proxy(Proxy.Type.SOCKS,
                                                     new InetSocketAddress(this.ipAdrProxy, this.portProxy)),
                                           this.ipAdr,
                                           this.port,
                                           connectTimeout,
                                           this.type);
        if (null != System.getProperty("CcSocket.activateTrace"))
        {
          mySocket = new CcTraceSocket(mySocket);
        }

      }
      else
      {
        //*********************************************************************
        //  Keine Nutzung von InetSocketAddress() - CcSocket.createCcSocket macht intern
        //  den Connect - insbesondere koennen wir dann einen Timeout beim Connect direkt angeben!
        //*********************************************************************
        mySocket = CcSocket.createCcSocket(this.ipAdr, this.port, connectTimeout, this.type);
        if (null != System.getProperty("CcSocket.activateTrace"))
        {
          mySocket = new CcTraceSocket(mySocket);
        }
      }

      // Set once the connection is open, before sending; a later send or read failure resets it to
      // false in the catch.
      this.lastConnectSuccessful = true;
      // Nun Daten senden
      this.writeData(mySocket, dataToSend);

      // Nun auf Antwort warten
      mySocket.setSoTimeout(soTimeout);
      final byte[] data = readData(mySocket);

      return data;
    }
    catch (Exception e)
    {
      this.lastConnectSuccessful = false;
      GenLog.dumpExceptionError("CcSocketServerClient.sendAndReceiveData", e);
      throw e;
    }
    finally
    {
      // nur der sendAndReceive kann schliessen
      if (mySocket != null)
      {
        try
        {
          mySocket.close();
        }
        catch (Exception e)
        {
          GenLog.dumpExceptionError("sendAndReceiveData close socket", e);
        }
      }
    }
  }

  /**
   * Implementiere Methode von CcSimpleSocketServerListener
   *
   * @param inBytes
   * @param socketServer
   * @param worker
   * @return
   */
  @Override
  public byte[] computeData(final byte[] inBytes, final CcSocketServer socketServer, final Socket worker)
  {
    // This client only uses the read and write methods it inherits; it never serves requests
    // itself.
    throw new RuntimeException("not implemented");
  }

}
