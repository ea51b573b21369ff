/*
 * Server contract: set a receiver, start and stop, and send data to a given channel object with a
 * millisecond timeout, returning a result.
 */
package de.elbevia.base.net;

public interface IccWebSocketServer {

	public void setWebSocketDataReceiver(IccWebSocketServerDataReceiver webSocketDataReceiver);

	public void start() throws Exception;

	public void stop();

	public Object sendDataToClientWithResult(Object channel, Object data, long timeoutInMillis) throws Exception;

}
