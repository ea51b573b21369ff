/*
 * Keeps a process-wide map from alias to client certificate, filled by put with the help of the
 * alias resolver that setCertificateManager last registered. Until a resolver is set, put stores
 * nothing.
 */
package de.elbevia.base.net;

import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import net.brarara.util.GenLog;

public class CcX509CertificateManager
{
  /**
   * Keyed by alias, so a later certificate with the same alias replaces the earlier one; reads and
   * writes happen under the class lock.
   */
  private static final Map<String, Certificate> allClientCertificates = new HashMap<String, Certificate>();
  private static volatile CcX509CertificateEnabled ccX509CertificateEnabled = null;

  public final static void put(final Certificate cert)
  {
    synchronized (CcX509CertificateManager.class)
    {
      if (ccX509CertificateEnabled != null)
      {
        try
        {
          final String alias = ccX509CertificateEnabled.getAliasFromTrustStore(cert);
          // A null alias means the resolver found no match, and the certificate is dropped.
          if (alias != null)
          {
            if (GenLog.isTracelevel(3))
            {
              GenLog.dumpInfoMessage("CcX509CertificateManager.put: " + "alias=" + alias + " cert=" + cert);
            }
            allClientCertificates.put(alias, cert);
          }
        }
        catch (CcCertificateException e)
        {
          // The lookup failure is only logged, so put returns normally and the caller carries on.
          GenLog.dumpException(e, "CcX509CertificateManager.put", false, false);
        }
      }
    }
  }

  public static void setCertificateManager(final CcX509CertificateEnabled manager)
  {
    synchronized (CcX509CertificateManager.class)
    {
      ccX509CertificateEnabled = manager;

    }

  }
}
