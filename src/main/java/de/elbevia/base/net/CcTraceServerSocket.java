/*
 * Wraps an existing ServerSocket so that creating the wrapper, each accepted connection and each
 * close add a line to the info log. The setters, getters and state queries have no logic of their
 * own. Code written against ServerSocket can therefore bind, set options and accept through the
 * wrapper and still get the wrapped socket's behaviour.
 */
package de.elbevia.base.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

import net.brarara.util.GenLog;

/**
 * Server socket that logs the connections of the server socket it wraps. Switched on by the system
 * property CcSocket.activateTrace. Its own ServerSocket state stays unbound: every call goes to the
 * wrapped server socket.
 */
public class CcTraceServerSocket extends ServerSocket
{
	private final ServerSocket serverSocket;

	public CcTraceServerSocket(ServerSocket serverSocket) throws IOException
	{
		// Creates the base ServerSocket unbound; the no-argument ServerSocket constructor can
		// throw IOException, which is why this constructor declares it.
		super();
		this.serverSocket = serverSocket;
		GenLog.dumpInfoMessage("CcTraceServerSocket: "+serverSocket);
	}

	@Override
	public Socket accept() throws IOException
	{
		Socket socket = serverSocket.accept();
		// The accepted socket is returned unchanged, not wrapped in a CcTraceSocket, so only the
		// accept itself is logged here.
		GenLog.dumpInfoMessage("CcTraceServerSocket "+serverSocket+": accepted "+socket);
		return socket;
	}

	@Override
	public void bind(SocketAddress endpoint) throws IOException
	{
		serverSocket.bind(endpoint);
	}

	@Override
	public void bind(SocketAddress endpoint, int backlog) throws IOException
	{
		serverSocket.bind(endpoint, backlog);
	}

	@Override
	public InetAddress getInetAddress()
	{
		return serverSocket.getInetAddress();
	}

	@Override
	public int getLocalPort()
	{
		return serverSocket.getLocalPort();
	}

	@Override
	public SocketAddress getLocalSocketAddress()
	{
		return serverSocket.getLocalSocketAddress();
	}

	@Override
	public void setSoTimeout(int timeout) throws SocketException
	{
		serverSocket.setSoTimeout(timeout);
	}

	@Override
	public int getSoTimeout() throws IOException
	{
		return serverSocket.getSoTimeout();
	}

	@Override
	public void setReuseAddress(boolean on) throws SocketException
	{
		serverSocket.setReuseAddress(on);
	}

	@Override
	public boolean getReuseAddress() throws SocketException
	{
		return serverSocket.getReuseAddress();
	}

	@Override
	public void setReceiveBufferSize(int size) throws SocketException
	{
		serverSocket.setReceiveBufferSize(size);
	}

	@Override
	public int getReceiveBufferSize() throws SocketException
	{
		return serverSocket.getReceiveBufferSize();
	}

	@Override
	public boolean isBound()
	{
		// State comes from the wrapped socket because the base ServerSocket is never bound and
		// would report false.
		return serverSocket.isBound();
	}

	@Override
	public boolean isClosed()
	{
		return serverSocket.isClosed();
	}

	@Override
	public void close() throws IOException
	{
		GenLog.dumpInfoMessage("CcTraceServerSocket "+serverSocket+": close");
		try
		{
			// The finally block closes the base ServerSocket even when closing the wrapped one
			// throws. The log line is written before both, so the close attempt is logged even if
			// it fails.
			serverSocket.close();
		}
		finally
		{
			super.close();
		}
	}

	@Override
	public String toString()
	{
		return "CcTraceServerSocket["+serverSocket+"]";
	}
}
