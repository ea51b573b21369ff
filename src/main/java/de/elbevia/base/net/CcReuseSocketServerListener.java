package de.elbevia.base.net;

import java.net.Socket;

/**
 * Listener for a CcSocketServer in reuse mode; it is told about each newly accepted socket.
 */
public interface CcReuseSocketServerListener extends CcSocketServerListener
{
	/**
	 * Called for each accepted socket, so one listener may serve several connections in turn.
	 */
	void setNewSocket(Socket socket);
}
