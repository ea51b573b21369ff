package de.elbevia.base.net;

/**
 * Signals that a socket connection can no longer be used. A reuse worker of CcSocketServer ends
 * when its listener throws it.
 */
public class CcSocketException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * When a listener throws this, the reuse worker of its connection ends.
	 */
	public CcSocketException(String message)
	{
		super(message);
	}

	public CcSocketException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
