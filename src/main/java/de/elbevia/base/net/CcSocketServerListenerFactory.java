package de.elbevia.base.net;

import java.net.Socket;

/**
 * Creates one listener per accepted connection of a CcSocketServer and takes it back when the
 * connection ends.
 */
public interface CcSocketServerListenerFactory
{
	CcSocketServerListener createListener(CcSocketServer socketServer, Socket socket);

	/**
	 * Called when the connection ends, with the same server and socket that were given to
	 * createListener.
	 */
	void removeListener(CcSocketServer socketServer, Socket socket) throws Exception;
}
