/*
 * Read-only view of a channel: a communication object, its id and the remote address.
 */
package de.elbevia.base.net;

import java.net.InetAddress;

public interface IccWebSocketChannel {

	public Object getComObject();

	public Object getComId();

	public InetAddress getRemoteAddress();

}
