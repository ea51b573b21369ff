/*
 * Checks TLS peer certificates in two stages: the chain goes first to the platform's default X509
 * trust manager, taken from CcServerSocket.getDefaultTrustManagers(), and the leaf certificate's
 * subject must then equal one of the configured subject strings. Client and server checks run the
 * same steps, and a failure surfaces as a CertificateException.
 */
package de.elbevia.base.net;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import net.brarara.util.GenLog;

/**
 * The X509TrustManager implementation to be used by the lower-level TLS implementation. Certificates are accepted if
 * the default trust store (javax.net.ssl.trustStore, else the JDK's) trusts their chain and their subject matches one
 * of the trusted subjects; without trusted subjects every certificate is accepted.
 */
public class CcX509TrustManager implements X509TrustManager {
	/**
	 * A null array skips all checks. An empty array rejects every non-empty chain once the default
	 * check has passed.
	 */
	private final String[] allTrustedSubjects;
	/**
	 * Initialised per instance, so construction fails with IllegalStateException when no default
	 * X509TrustManager exists.
	 */
	private final X509TrustManager defaultTrustManager = createDefaultTrustManager();

	/**
	 * Returns the first X509TrustManager among the default managers and ignores any later ones.
	 */
	private static X509TrustManager createDefaultTrustManager() {
		for (TrustManager tm : CcServerSocket.getDefaultTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				return (X509TrustManager) tm;
			}
		}
		throw new IllegalStateException("CcX509TrustManager: no default trust manager");
	}

	public CcX509TrustManager(String[] allTrustedSubjects) {
		this.allTrustedSubjects = allTrustedSubjects;
		if (GenLog.isTracelevel(4)) {
			GenLog.dumpDebugMessage("CcX509TrustManager: trustedSubjects" + (allTrustedSubjects != null ? allTrustedSubjects.length : "null"));
			if (allTrustedSubjects != null) {
				for (String subject : allTrustedSubjects) {
					GenLog.dumpDebugMessage("CcX509TrustManager: trustedSubject=" + subject);
				}
			}
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Advertises no accepted issuers; the checks below do not consult this list.
		return new X509Certificate[] {};
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Only the first certificate, the peer's own, is matched by subject; a null or empty chain
		// is accepted unchecked.
		X509Certificate cert = chain != null && chain.length > 0 ? chain[0] : null;
		if (GenLog.isTracelevel(4)) {
			GenLog.dumpDebugMessage("CcX509TrustManager.checkClientTrusted: cert=" + cert + " authType=" + authType);
		}
		if (cert != null && allTrustedSubjects != null) {
			// Runs before the subject match, so an untrusted chain fails even when its subject is
			// listed.
			defaultTrustManager.checkClientTrusted(chain, authType);
			X500Principal xopSubject = cert.getSubjectX500Principal();
			GenLog.dumpInfoMessage("CcX509TrustManager.checkClientTrusted: subject=" + xopSubject + " authType=" + authType);
			if (xopSubject != null) {
				// Matching uses X500Principal.toString() text, so an entry such as "CN=host,
				// O=Org" must have the same attribute order and separators, differing at most in
				// case.
				String subjectText = xopSubject.toString().trim();
				for (String subject : allTrustedSubjects) {
					if (subjectText.equalsIgnoreCase(subject)) {
						return;
					}
				}
				if (GenLog.isTracelevel(3)) {
					GenLog.dumpInfoMessage("CcX509TrustManager.checkClientTrusted: unknown X509Certificate: " + cert);
				}
				throw new CertificateException("CcX509TrustManager: unknown X509Certificate: " + cert);
			}
		}
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		X509Certificate cert = chain != null && chain.length > 0 ? chain[0] : null;
		if (GenLog.isTracelevel(4)) {
			GenLog.dumpDebugMessage("CcX509TrustManager.checkServerTrusted: cert=" + cert + " authType=" + authType);
		}
		if (cert != null && allTrustedSubjects != null) {
			// Same order as in checkClientTrusted: chain validation first, then subject matching.
			defaultTrustManager.checkServerTrusted(chain, authType);
			X500Principal xopSubject = cert.getSubjectX500Principal();
			GenLog.dumpInfoMessage("CcX509TrustManager.checkServerTrusted: subject=" + xopSubject + " authType=" + authType);
			if (xopSubject != null) {
				String subject = xopSubject.toString().trim();
				for (String s : allTrustedSubjects) {
					if (subject.equalsIgnoreCase(s)) {
						return;
					}
				}
				if (GenLog.isTracelevel(3)) {
					GenLog.dumpInfoMessage("CcX509TrustManager.checkServerTrusted: unknown X509Certificate: " + cert);
				}
				throw new CertificateException("CcX509TrustManager: unknown X509Certificate: " + cert);
			}
		}
	}

}
