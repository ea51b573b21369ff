package de.elbevia.base.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import net.brarara.util.GenLog;

public abstract class CcSimpleSocketServerListener implements CcSocketServerListener
{
	// Max. 32 MB Groesse
	private int maxLen = 32 * 1024 * 1024;

	public void setMaxLen(int maxLen)
	{
		this.maxLen = maxLen;
	}

	/**
	 * Reads data from socket, automatic checks if data are in a valid range
	 *
	 * @param socket
	 *            Socket to read from
	 * @return Received <code>data</code> as byte array
	 * @throws Exception
	 *             On error
	 */
	public byte[] readData(Socket socket) throws Exception
	{
		try
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// First 4 data bytes as data length
			int dataLen = in.readInt();
			if(GenLog.isTracelevel(4))
			{
				GenLog.dumpDebugMessage(CcSimpleSocketServerListener.class.getSimpleName()+".readData: len="+dataLen);
			}
			// A negative length is not caught here and fails in the array allocation below.
			if(dataLen > maxLen)
			{
				// Read a few of the following bytes to show them in the error message
				String storedText="";
				int timeout = socket.getSoTimeout();
				try
				{
					// Store the existing timeout, use at most 1s while reading; it is reset in finally
					if(timeout>1000 || timeout<=0)
					{
						socket.setSoTimeout(1000);
					}
					// Number of following bytes shown in the error message, default 32.
					int size=Integer.parseInt(System.getProperty(CcSimpleSocketServerListener.class.getName()+".readData.dataBufferLen","32"));
					byte[] ret0 = new byte[size];
					int size2=ret0.length;
					for(int i=0;i<size2;i++)
					{
						ret0[i]=' ';//unread bytes stay blank
					}
					for(int i=0;i<size2;i++)
					{
						final int ln1=in.read(ret0, i, 1);
						if(ln1<0)
						{
							if(i>0)
							{
								storedText=new String(ret0);
							}
							throw new IOException("no more data at index "+i);
						}
					}
					storedText=new String(ret0);
				}
				catch(Exception ex)
				{
					GenLog.dumpExceptionError(CcSimpleSocketServerListener.class.getSimpleName()+".readData", ex);
				}
				finally
				{
					// An original timeout of 0 is not restored, so the socket keeps the 1000 ms
					// timeout afterwards.
					if(timeout>0)
					{
						socket.setSoTimeout(timeout);
					}
				}
				throw new Exception("dataLen > this.maxLen! dataLen="+dataLen+"  maxLen="+this.maxLen+" s="+socket+" data="+storedText);
			}
			byte[] actData = new byte[dataLen];

			// Daten lesen
			int todo=actData.length;
			int offset=0;
			// On end of stream or interrupt before all bytes arrived an IOException is thrown.
			while(!Thread.currentThread().isInterrupted() && todo>0)
			{
				int done = in.read(actData, offset, todo);
				if(done<0)
				{
					break;//end of stream!
				}
				offset+=done;
				todo-=done;
			}
			if(todo>0)
			{
				throw new IOException("incomplete data: read "+offset+" of "+dataLen+" bytes");
			}
			return (actData);
		}
		catch(InterruptedException ex)
		{
			throw ex;
		}
		catch(Exception ex)
		{
			if(GenLog.isTracelevel(4))
			{
				GenLog.dumpException(ex);
			}
			else
			{
				GenLog.dumpExceptionError(CcRpcSocketServer.class.getSimpleName()+".workWithConnection", ex);
			}
			throw ex;
		}
	}

	/**
	 * Writes data to socket
	 *
	 * @param socket
	 *            Socket to write to
	 * @param datas
	 *            Data to write
	 * @throws Exception
	 *             On error
	 */
	public void writeData(Socket socket, byte[] datas) throws Exception
	{
		// Daten in Byte[] gewandelt, jetzt alles senden

		// in der DataOutputStream vorbereiten
		if(datas==null)
		{
			throw new NullPointerException("datas is null");
		}
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		// Frame is a 4-byte big-endian length followed by the data, matching readData; e.g. 3
		// bytes go out as 00 00 00 03 plus the 3 bytes.
		out.writeInt(datas.length);
		out.write(datas);
		out.flush();
	}
}
