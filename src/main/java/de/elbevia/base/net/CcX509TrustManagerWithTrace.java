/*
 * Wraps another X509TrustManager and traces every trust check and issuer query through
 * RmiUtilLoader.GenLog before and after delegating to it. Certificates registered through the
 * static add method form one list shared by the whole process. When the leaf of a presented chain
 * equals one of them, the delegate is skipped and the chain is accepted. Trace goes to debug level
 * at trace level 4 unless the EnableFullTrace system property is set, in which case it goes to
 * info level at trace level 3. After a successful client check the leaf is also handed to
 * CcX509CertificateManager.put.
 */
package de.elbevia.base.net;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import net.brarara.util.RmiUtilLoader;

/**
 * A X509TrustManager implementation, that inserts additional trace output. If the System property
 * "de.elbevia.base.net.CcX509TrustManagerWithTrace.EnableFullTrace" is not set all trace is on debug level.
 */
public class CcX509TrustManagerWithTrace implements X509TrustManager {
	/**
	 * Delegate that makes the actual trust decisions; its CertificateException is logged and
	 * rethrown unchanged.
	 */
	private final X509TrustManager x509TrustManager;
	/**
	 * Only selects the SERVER or CLIENT label in trace lines; it does not change which check runs.
	 */
	private final boolean server;
	private final int sslType;
	private final String tsName;
	/**
	 * Shared by all instances and never cleared here; add appends to it under the list's own
	 * monitor.
	 */
	private static final List<X509Certificate> newCerts = new ArrayList<X509Certificate>();

	public CcX509TrustManagerWithTrace(boolean server, X509TrustManager x509TrustManager, int sslType, String name) {
		if (RmiUtilLoader.GenLog.isTracelevel(3)) {
			RmiUtilLoader.GenLog.dumpInfoMessage("CcX509TrustManagerWithTrace: server=" + server + " x509TrustManager=" + x509TrustManager + " sslType=" + sslType + " name=" + name);
		}
		this.server = server;
		this.x509TrustManager = x509TrustManager;
		this.sslType = sslType;
		tsName = name;
	}

	/**
	 * Registers a certificate so that a later chain with it as the leaf passes both checks without
	 * consulting the delegate; duplicates are kept.
	 */
	public static void add(X509Certificate cert) {
		synchronized (newCerts) {
			newCerts.add(cert);
		}
	}

	private String getType() {
		return server ? "SERVER" : "CLIENT";
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Built once and reused in the "try" and "ok" trace lines. A null chain makes this throw
		// NullPointerException before any check runs.
		String chainText = CcX509TraceUtils.getCertificateChainAsText(chain);
		// Any value of the property switches to info-level tracing; only its absence keeps the
		// trace at debug level.
		if (System.getProperty("de.elbevia.base.net.CcX509TrustManagerWithTrace.EnableFullTrace") == null) {
			if (RmiUtilLoader.GenLog.isTracelevel(4)) {
				RmiUtilLoader.GenLog.dumpDebugMessage("CcX509TrustManagerWithTrace.checkClientTrusted: " + getType() + " try chain=" + chainText + " authType=" + authType + " sslType="
						+ sslType + " name=" + tsName);
			}
		} else if (RmiUtilLoader.GenLog.isTracelevel(3)) {
			RmiUtilLoader.GenLog.dumpInfoMessage("CcX509TrustManagerWithTrace.checkClientTrusted: " + getType() + " try chain=" + chainText + " authType=" + authType + " sslType=" + sslType
					+ " name=" + tsName);
		}
		// The delegate is asked only when the leaf is not in the registered list. A failure is
		// logged as an error and rethrown, so the "ok" trace below is not reached.
		if (!searchAtNewCerts(chain)) {
			try {
				x509TrustManager.checkClientTrusted(chain, authType);
			} catch (CertificateException e) {
				RmiUtilLoader.GenLog.dumpExceptionError("CcX509TrustManagerWithTrace.checkClientTrusted", e);
				throw e;
			}
		}
		// Reached only for accepted chains, so only leaves that passed the check reach
		// CcX509CertificateManager; an empty chain is skipped.
		if (chain != null && chain.length > 0) {
			CcX509CertificateManager.put(chain[0]);
		}
		if (System.getProperty("de.elbevia.base.net.CcX509TrustManagerWithTrace.EnableFullTrace") == null) {
			if (RmiUtilLoader.GenLog.isTracelevel(4)) {
				RmiUtilLoader.GenLog.dumpDebugMessage("CcX509TrustManagerWithTrace.checkClientTrusted: " + getType() + " ok. chain=" + chainText + " authType=" + authType + " sslType=" + sslType
						+ " name=" + tsName);
			}
		} else if (RmiUtilLoader.GenLog.isTracelevel(3)) {
			RmiUtilLoader.GenLog.dumpInfoMessage("CcX509TrustManagerWithTrace.checkClientTrusted: " + getType() + " ok. chain=" + chainText + " authType=" + authType + " sslType=" + sslType
					+ " name=" + tsName);
		}
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		String chainText = CcX509TraceUtils.getCertificateChainAsText(chain);
		if (System.getProperty("de.elbevia.base.net.CcX509TrustManagerWithTrace.EnableFullTrace") == null) {
			if (RmiUtilLoader.GenLog.isTracelevel(4)) {
				RmiUtilLoader.GenLog.dumpDebugMessage("CcX509TrustManagerWithTrace.checkServerTrusted: " + getType() + " try chain=" + chainText + " authType=" + authType + " sslType="
						+ sslType + " name=" + tsName);
			}
		} else if (RmiUtilLoader.GenLog.isTracelevel(3)) {
			RmiUtilLoader.GenLog.dumpInfoMessage("CcX509TrustManagerWithTrace.checkServerTrusted: " + getType() + " try chain=" + chainText + " authType=" + authType + " sslType=" + sslType
					+ " name=" + tsName);
		}
		// Same bypass and error handling as in checkClientTrusted, but an accepted leaf is not
		// passed to CcX509CertificateManager.
		if (!searchAtNewCerts(chain)) {
			try {
				x509TrustManager.checkServerTrusted(chain, authType);
			} catch (CertificateException e) {
				RmiUtilLoader.GenLog.dumpExceptionError("CcX509TrustManagerWithTrace.checkServerTrusted", e);
				throw e;
			}
		}
		if (System.getProperty("de.elbevia.base.net.CcX509TrustManagerWithTrace.EnableFullTrace") == null) {
			if (RmiUtilLoader.GenLog.isTracelevel(4)) {
				RmiUtilLoader.GenLog.dumpDebugMessage("CcX509TrustManagerWithTrace.checkServerTrusted: " + getType() + " ok. chain=" + chainText + " authType=" + authType + " sslType=" + sslType
						+ " name=" + tsName);
			}
		} else if (RmiUtilLoader.GenLog.isTracelevel(3)) {
			RmiUtilLoader.GenLog.dumpInfoMessage("CcX509TrustManagerWithTrace.checkServerTrusted: " + getType() + " ok. chain=" + chainText + " authType=" + authType + " sslType=" + sslType
					+ " name=" + tsName);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Returns the delegate's array as is, after tracing its subjects and issuers.
		X509Certificate[] ret = x509TrustManager.getAcceptedIssuers();
		String retText = CcX509TraceUtils.getCertificateChainAsText(ret);
		if (System.getProperty("de.elbevia.base.net.CcX509TrustManagerWithTrace.EnableFullTrace") == null) {
			if (RmiUtilLoader.GenLog.isTracelevel(4)) {
				RmiUtilLoader.GenLog.dumpDebugMessage("CcX509TrustManagerWithTrace.getAcceptedIssuers: " + getType() + " sslType=" + sslType + " name=" + tsName + " " + retText);
			}
		} else if (RmiUtilLoader.GenLog.isTracelevel(3)) {
			RmiUtilLoader.GenLog.dumpInfoMessage("CcX509TrustManagerWithTrace.getAcceptedIssuers: " + getType() + " sslType=" + sslType + " name=" + tsName + " " + retText);
		}
		return ret;
	}

	/**
	 * Compares only supplied[0], the leaf, with equals against each registered certificate and
	 * skips null entries. A null or empty chain, or an empty list, gives false.
	 */
	private boolean searchAtNewCerts(X509Certificate[] supplied) {
		boolean ret = false;
		if (supplied != null && supplied.length > 0 && !newCerts.isEmpty()) {
			for (X509Certificate certfound : newCerts) {
				if (certfound != null && certfound.equals(supplied[0])) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

}
