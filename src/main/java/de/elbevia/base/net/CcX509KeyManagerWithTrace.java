/*
 * Wraps an existing X509KeyManager and passes each of its six calls straight to it, logging
 * arguments and results through the shared trace log. Alias choices are logged at trace level 3,
 * while alias listings, certificate chains and private key requests are logged at level 4. The
 * server flag, type number and keystore name only label those log lines. The delegate's return
 * values are handed back unchanged, so the wrapper does not alter which key or certificate the SSL
 * handshake uses.
 */
package de.elbevia.base.net;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509KeyManager;

import net.brarara.util.RmiUtilLoader;

/**
 * X509KeyManager, der alle Aufrufe an den originalen KeyManager weiterreicht und diese protokolliert.
 */

public class CcX509KeyManagerWithTrace implements X509KeyManager
{
  /**
   * Only picks the SERVER or CLIENT label through getType; it does not change which delegate
   * method is called.
   */
  private final boolean server;
  private final X509KeyManager originKeyManager;
  private final int sslType;
  private final String ksName;

  /**
   * Logs all four arguments at level 3 before storing them, so each wrapper created shows up once
   * in the trace.
   */
  public CcX509KeyManagerWithTrace(final boolean server, final X509KeyManager originKeyManager, final int sslType, final String ksName)
  {
    if (RmiUtilLoader.GenLog.isTracelevel(3))
    {
      RmiUtilLoader.GenLog.dumpInfoMessage("CcX509KeyManagerWithTrace: " +
                             "server=" + server + " X509KeyManager=" + originKeyManager + " sslType=" + sslType + " name=" + ksName);
    }
    this.server = server;
    this.originKeyManager = originKeyManager;
    this.sslType = sslType;
    this.ksName = ksName;
  }

  private String getType()
  {
    return server ? "SERVER" : "CLIENT";
  }


  public String[] getClientAliases(final String s, final Principal[] principals)
  {
    // Logged before delegating because the returned alias list itself is not written to the log.
    if (RmiUtilLoader.GenLog.isTracelevel(4))
    {
      RmiUtilLoader.GenLog.dumpDebugMessage("CcX509KeyManagerWithTrace.getClientAliases: " +
                             getType() + " keyType=" + s + " issuers=" + Arrays.toString(principals));
    }
    return originKeyManager.getClientAliases(s, principals);
  }

  public String chooseClientAlias(final String[] strings, final Principal[] principals, final Socket socket)
  {
    // The delegate is called first so the chosen alias, which may be null, can appear in the log
    // line.
    final String chooseClientAlias = originKeyManager.chooseClientAlias(strings, principals, socket);
    if (RmiUtilLoader.GenLog.isTracelevel(3))
    {
      RmiUtilLoader.GenLog.dumpInfoMessage("CcX509KeyManagerWithTrace.chooseClientAlias: " + getType() + " keyType=" +
                             Arrays.toString(strings) + " chooseClientAlias=" + chooseClientAlias +
                             " issuers=" + Arrays.toString(principals) + " socket=" + socket);
    }
    return chooseClientAlias;
  }

  public String[] getServerAliases(final String s, final Principal[] principals)
  {
    if (RmiUtilLoader.GenLog.isTracelevel(4))
    {
      RmiUtilLoader.GenLog.dumpDebugMessage("CcX509KeyManagerWithTrace.getServerAliases: " + getType() +
                             " keyType=" + s + " issuers=" + Arrays.toString(principals));
    }
    return originKeyManager.getServerAliases(s, principals);
  }

  public String chooseServerAlias(final String s, final Principal[] principals, final Socket socket)
  {
    // Same order as for the client side: choose first, then log the result together with key type,
    // issuers and socket.
    final String chooseServerAlias = originKeyManager.chooseServerAlias(s, principals, socket);
    if (RmiUtilLoader.GenLog.isTracelevel(3))
    {
      RmiUtilLoader.GenLog.dumpInfoMessage("CcX509KeyManagerWithTrace.chooseServerAlias: " + getType() +
                             " keyType=" + s + " chooseServerAlias=" + chooseServerAlias +
                             " issuers=" + Arrays.toString(principals) + " socket=" + socket);
    }
    return chooseServerAlias;
  }

  public X509Certificate[] getCertificateChain(final String alias)
  {
    // Fetched before logging so CcX509TraceUtils can render the whole chain as text; sslType and
    // name show which keystore supplied it.
    final X509Certificate[] certificateChain = originKeyManager.getCertificateChain(alias);
    if (RmiUtilLoader.GenLog.isTracelevel(4))
    {
      RmiUtilLoader.GenLog.dumpDebugMessage("CcX509KeyManagerWithTrace.getCertificateChain: " + getType() + " alias=" + alias +
                             " sslType=" + sslType + " name=" + ksName + " " +
                             CcX509TraceUtils.getCertificateChainAsText(certificateChain));
    }
    return certificateChain;
  }

  public PrivateKey getPrivateKey(final String alias)
  {
    // Only the alias, SSL type and keystore name are written here; the returned key is not
    // included in the log.
    if (RmiUtilLoader.GenLog.isTracelevel(4))
    {
      RmiUtilLoader.GenLog.dumpDebugMessage("CcX509KeyManagerWithTrace.getPrivateKey: " + getType() + " alias=" + alias +
                             " sslType=" + sslType + " name=" + ksName);
    }
    return originKeyManager.getPrivateKey(alias);
  }
}
