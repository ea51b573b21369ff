/*
 * Wraps a Socket and writes its lifecycle and the bytes that pass through its streams to the info
 * log. The constructor logs "open" and close logs "close". The stream wrappers returned by
 * getInputStream and getOutputStream call traceData for each successful read and for each write.
 * traceData logs the direction, the byte count and at most MAX_TRACE_BYTES printable characters.
 * The connection, option and state methods have no logic of their own.
 */
package de.elbevia.base.net;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketOption;
import java.nio.channels.SocketChannel;
import java.util.Set;

import net.brarara.util.GenLog;

/**
 * Socket that logs the traffic of the socket it wraps. Switched on by the system property
 * CcSocket.activateTrace. Its own Socket state stays unconnected: every call goes to the wrapped
 * socket.
 */
public class CcTraceSocket extends Socket
{
	/** Number of bytes of each read or write that are shown in the log. */
	private static final int MAX_TRACE_BYTES = 64;

	private final Socket socket;

	public CcTraceSocket(Socket socket)
	{
		// The base Socket is created without a target and is never connected; it only gives the
		// wrapper the Socket type.
		super();
		this.socket = socket;
		// "open" is logged when the wrapper is built, not when a connection is made; the connect
		// calls below add no log line.
		trace("open");
	}

	private void trace(String text)
	{
		GenLog.dumpInfoMessage("CcTraceSocket "+socket+": "+text);
	}

	/**
	 * Builds one log line: the direction, the full length len, then at most 64 of the bytes
	 * starting at off.
	 */
	private void traceData(String direction, byte[] data, int off, int len)
	{
		StringBuilder sb = new StringBuilder(direction).append(' ').append(len).append(" bytes: ");
		for(int i=0;i<len && i<MAX_TRACE_BYTES;i++)
		{
			// Masking with 0xff turns the signed byte into 0..255. Codes 32 to 126 are shown as
			// characters and all others as dots. Example: bytes 0x48 0x69 0x0A with len 3 give
			// "write 3 bytes: Hi.".
			char c = (char)(data[off+i] & 0xff);
			sb.append(c>=' ' && c<0x7f ? c : '.');
		}
		// A 100-byte block shows its first 64 characters followed by "..."; the count still says
		// 100.
		if(len>MAX_TRACE_BYTES)
		{
			sb.append("...");
		}
		trace(sb.toString());
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		// Each call returns a new filter over the wrapped socket's input stream.
		// FilterInputStream.read(byte[]) calls the three-argument read, so bulk reads are traced
		// as well.
		return new FilterInputStream(socket.getInputStream())
		{
			@Override
			public int read() throws IOException
			{
				int b = super.read();
				// A negative value is end of stream; it is returned without a log line.
				if(b>=0)
				{
					traceData("read", new byte[] { (byte)b }, 0, 1);
				}
				return b;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException
			{
				// Only the bytes actually read (n, not len) are logged; a result of 0 or -1 logs
				// nothing.
				int n = in.read(b, off, len);
				if(n>0)
				{
					traceData("read", b, off, n);
				}
				return n;
			}
		};
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		return new FilterOutputStream(socket.getOutputStream())
		{
			@Override
			public void write(int b) throws IOException
			{
				// The byte is logged before it is written, so a write that then fails still
				// appears in the log.
				traceData("write", new byte[] { (byte)b }, 0, 1);
				out.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException
			{
				// This override passes the whole block to the wrapped stream in one call, whereas
				// FilterOutputStream's own version would write it byte by byte.
				// FilterOutputStream.write(byte[]) also ends up here.
				traceData("write", b, off, len);
				out.write(b, off, len);
			}
		};
	}

	@Override
	public void connect(SocketAddress endpoint) throws IOException
	{
		socket.connect(endpoint);
	}

	@Override
	public void connect(SocketAddress endpoint, int timeout) throws IOException
	{
		socket.connect(endpoint, timeout);
	}

	@Override
	public void bind(SocketAddress bindpoint) throws IOException
	{
		socket.bind(bindpoint);
	}

	@Override
	public InetAddress getInetAddress()
	{
		return socket.getInetAddress();
	}

	@Override
	public InetAddress getLocalAddress()
	{
		return socket.getLocalAddress();
	}

	@Override
	public int getPort()
	{
		return socket.getPort();
	}

	@Override
	public int getLocalPort()
	{
		return socket.getLocalPort();
	}

	@Override
	public SocketAddress getRemoteSocketAddress()
	{
		return socket.getRemoteSocketAddress();
	}

	@Override
	public SocketAddress getLocalSocketAddress()
	{
		return socket.getLocalSocketAddress();
	}

	@Override
	public SocketChannel getChannel()
	{
		// Returns the wrapped socket's channel; data sent or received through that channel does
		// not pass the tracing streams and is not logged.
		return socket.getChannel();
	}

	@Override
	public void setTcpNoDelay(boolean on) throws SocketException
	{
		socket.setTcpNoDelay(on);
	}

	@Override
	public boolean getTcpNoDelay() throws SocketException
	{
		return socket.getTcpNoDelay();
	}

	@Override
	public void setSoLinger(boolean on, int linger) throws SocketException
	{
		socket.setSoLinger(on, linger);
	}

	@Override
	public int getSoLinger() throws SocketException
	{
		return socket.getSoLinger();
	}

	@Override
	public void sendUrgentData(int data) throws IOException
	{
		socket.sendUrgentData(data);
	}

	@Override
	public void setOOBInline(boolean on) throws SocketException
	{
		socket.setOOBInline(on);
	}

	@Override
	public boolean getOOBInline() throws SocketException
	{
		return socket.getOOBInline();
	}

	@Override
	public void setSoTimeout(int timeout) throws SocketException
	{
		socket.setSoTimeout(timeout);
	}

	@Override
	public int getSoTimeout() throws SocketException
	{
		return socket.getSoTimeout();
	}

	@Override
	public void setSendBufferSize(int size) throws SocketException
	{
		socket.setSendBufferSize(size);
	}

	@Override
	public int getSendBufferSize() throws SocketException
	{
		return socket.getSendBufferSize();
	}

	@Override
	public void setReceiveBufferSize(int size) throws SocketException
	{
		socket.setReceiveBufferSize(size);
	}

	@Override
	public int getReceiveBufferSize() throws SocketException
	{
		return socket.getReceiveBufferSize();
	}

	@Override
	public void setKeepAlive(boolean on) throws SocketException
	{
		socket.setKeepAlive(on);
	}

	@Override
	public boolean getKeepAlive() throws SocketException
	{
		return socket.getKeepAlive();
	}

	@Override
	public void setTrafficClass(int tc) throws SocketException
	{
		socket.setTrafficClass(tc);
	}

	@Override
	public int getTrafficClass() throws SocketException
	{
		return socket.getTrafficClass();
	}

	@Override
	public void setReuseAddress(boolean on) throws SocketException
	{
		socket.setReuseAddress(on);
	}

	@Override
	public boolean getReuseAddress() throws SocketException
	{
		return socket.getReuseAddress();
	}

	@Override
	public void setPerformancePreferences(int connectionTime, int latency, int bandwidth)
	{
		socket.setPerformancePreferences(connectionTime, latency, bandwidth);
	}

	@Override
	public <T> Socket setOption(SocketOption<T> name, T value) throws IOException
	{
		// Returns this wrapper rather than the wrapped socket, so chained calls keep going through
		// the wrapper.
		socket.setOption(name, value);
		return this;
	}

	@Override
	public <T> T getOption(SocketOption<T> name) throws IOException
	{
		return socket.getOption(name);
	}

	@Override
	public Set<SocketOption<?>> supportedOptions()
	{
		return socket.supportedOptions();
	}

	@Override
	public void shutdownInput() throws IOException
	{
		socket.shutdownInput();
	}

	@Override
	public void shutdownOutput() throws IOException
	{
		socket.shutdownOutput();
	}

	@Override
	public boolean isConnected()
	{
		// State comes from the wrapped socket because the base Socket never connects and would
		// report false.
		return socket.isConnected();
	}

	@Override
	public boolean isBound()
	{
		return socket.isBound();
	}

	@Override
	public boolean isClosed()
	{
		return socket.isClosed();
	}

	@Override
	public boolean isInputShutdown()
	{
		return socket.isInputShutdown();
	}

	@Override
	public boolean isOutputShutdown()
	{
		return socket.isOutputShutdown();
	}

	@Override
	public synchronized void close() throws IOException
	{
		// "close" is logged first. The finally block then closes the base Socket even when closing
		// the wrapped one throws.
		trace("close");
		try
		{
			socket.close();
		}
		finally
		{
			super.close();
		}
	}

	@Override
	public String toString()
	{
		return "CcTraceSocket["+socket+"]";
	}
}
