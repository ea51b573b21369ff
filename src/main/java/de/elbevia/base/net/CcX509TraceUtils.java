/*
 * Renders a certificate chain as one line of text for trace output, giving each certificate's
 * subject and issuer in array order.
 */
package de.elbevia.base.net;

import java.security.cert.X509Certificate;

public class CcX509TraceUtils {

	public static final String getCertificateChainAsText(X509Certificate[] chain) {
		StringBuffer ret = new StringBuffer(256);
		// Each entry ends with "; ", so a two-certificate chain gives "subject: A issuer: B;
		// subject: B issuer: C; ". An empty array gives an empty string, and a null array throws
		// NullPointerException.
		for (X509Certificate x509Certificate : chain) {
			ret.append("subject: ").append(x509Certificate.getSubjectX500Principal()).append(" issuer: ")
					.append(x509Certificate.getIssuerX500Principal()).append("; ");
		}
		return ret.toString();
	}

}
