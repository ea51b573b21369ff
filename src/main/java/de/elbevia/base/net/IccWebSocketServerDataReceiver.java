/*
 * Extends the data receiver with a callback for newly connected channels.
 */
package de.elbevia.base.net;

public interface IccWebSocketServerDataReceiver extends IccWebSocketDataReceiver {

	public void clientConnected(IccWebSocketChannel channel);

}
