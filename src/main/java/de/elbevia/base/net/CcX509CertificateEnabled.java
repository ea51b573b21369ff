/*
 * Declares one lookup mapping a certificate to its trust-store alias.
 */
package de.elbevia.base.net;

import java.security.cert.Certificate;

public interface CcX509CertificateEnabled
{
  String getAliasFromTrustStore(Certificate myCert) throws CcCertificateException;

}
