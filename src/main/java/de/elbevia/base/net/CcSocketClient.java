package de.elbevia.base.net;

/**
 * Client side of a CcSocketServer request: sends one block of data and returns the answer.
 */
public interface CcSocketClient
{
	/**
	 * One call per request; the returned bytes are the answer to exactly this block.
	 */
	byte[] sendAndReceiveData(byte[] dataToSend) throws Exception;
}
