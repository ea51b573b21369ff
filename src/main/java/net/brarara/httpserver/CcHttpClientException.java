package net.brarara.httpserver;

/**
 * Failed HTTP call of CcHttpClient, with the HTTP status of the answer (0 if there was none).
 */
public class CcHttpClientException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int httpStatus;

	/**
	 * Callers pass 0 when no HTTP answer was received, so check for it before treating the value
	 * as a status.
	 */
	public CcHttpClientException(String message, int httpStatus)
	{
		super(message);
		this.httpStatus = httpStatus;
	}

	public int getHttpStatus()
	{
		return httpStatus;
	}
}
