/*
 * Callbacks for data arriving on a channel, which return a result object, and for a channel's
 * disconnection.
 */
package de.elbevia.base.net;

public interface IccWebSocketDataReceiver {

	public Object dataReceived(IccWebSocketChannel channel, Object data, boolean responseRequired) throws Exception;

	public void clientDisconnected(IccWebSocketChannel channel) throws Exception;

}
