package net.brarara.util;

import org.jasypt.digest.StandardStringDigester;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;

/**
 * Salted, iterated one-way digest for passwords and tokens (SHA-256, hexadecimal output, so the
 * digests are safe in cookies and URLs). Each {@link #digest(String)} uses a new random salt, which
 * is stored in the digest; {@link #matches(String, String)} checks a text against such a digest.
 * A digest only matches with the same iterations and salt size it was made with.
 */
public class CryptUtil {

	public static final String ALGORITHM = "SHA-256";
	/**
	 * Changing either default stops existing stored digests from matching.
	 */
	public static final int DEFAULT_ITERATIONS = 1000;
	public static final int DEFAULT_SALT_SIZE_BYTES = 16;

	/**
	 * Volatile so every thread sees the digester that configure last built. A new instance is
	 * built each time instead of changing the shared one.
	 */
	private volatile StandardStringDigester digester;

	public CryptUtil() {
		configure(DEFAULT_ITERATIONS, DEFAULT_SALT_SIZE_BYTES);
	}

	public CryptUtil(int iterations, int saltSizeBytes) {
		configure(iterations, saltSizeBytes);
	}

	/**
	 * Sets the number of hash iterations and the size of the random salt; digests made afterwards
	 * use these values.
	 */
	protected final void configure(int iterations, int saltSizeBytes) {
		StandardStringDigester d = new StandardStringDigester();
		d.setAlgorithm(ALGORITHM);
		d.setIterations(iterations);
		d.setSaltSizeBytes(saltSizeBytes);
		d.setStringOutputType("hexadecimal");
		// The digester is fully set up before the field publishes it.
		d.initialize();
		this.digester = d;
	}

	/** The salted digest of the text (a new random salt on every call). */
	public String digest(String message) {
		return digester.digest(message);
	}

	/** true if the text yields the digest; false also for a digest that is not in this format. */
	public boolean matches(String message, String digest) {
		try {
			// Throws EncryptionOperationNotPossibleException for a digest it cannot read; that is
			// reported as a mismatch.
			return digester.matches(message, digest);
		} catch (EncryptionOperationNotPossibleException e) {
			GenLog.dumpExceptionError("CryptUtil.matches: invalid digest", e);
			return false;
		}
	}
}
