package de.elbevia.base.net;

import java.io.File;

/**
 * Hook for a certificate manager that is told the password hint file of a truststore before the
 * truststore is loaded. The file is the truststore path plus ".pwi".
 */
public interface CcCertificateManagerEnabled
{
	/**
	 * pwiFile is the truststore path plus ".pwi", for example trust.jks.pwi.
	 */
	void setTruststorePw(File pwiFile) throws Exception;
}
