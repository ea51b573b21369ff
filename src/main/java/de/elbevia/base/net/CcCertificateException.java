package de.elbevia.base.net;

/**
 * Thrown when a certificate cannot be matched against the trust store.
 */
public class CcCertificateException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CcCertificateException(String message)
	{
		super(message);
	}

	/**
	 * Keeps the failure that prevented the match as the cause.
	 */
	public CcCertificateException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
