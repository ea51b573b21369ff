package de.elbevia.base.net;

import java.net.Socket;

/**
 * Worker of a CcSocketServer: reads one request from the socket, computes the answer and writes
 * it back.
 */
public interface CcSocketServerListener
{
	byte[] readData(Socket socket) throws Exception;

	/**
	 * worker is the accepted socket the request came from; socketServer is the server that
	 * accepted it.
	 */
	byte[] computeData(byte[] inBytes, CcSocketServer socketServer, Socket worker) throws Exception;

	void writeData(Socket socket, byte[] datas) throws Exception;
}
