package de.elbevia.base.net;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects connection settings that parts of the program register (for example the host and port
 * of a socket client) and writes them, together with the network configuration of this machine,
 * to a file.
 */
public final class CcEnvironmentInfo
{
	/**
	 * Insertion order is kept, so the file lists keys in the order they were first added. Access
	 * is guarded by locking on the map itself.
	 */
	private static final Map<String, String> infos = new LinkedHashMap<>();

	private CcEnvironmentInfo()
	{
	}

	/**
	 * Stores a value under the key; a later value for the same key replaces the earlier one.
	 */
	public static void addInfo(String key, Object value)
	{
		synchronized(infos)
		{
			// A null value is stored as the text "null".
			infos.put(key, String.valueOf(value));
		}
	}

	/**
	 * Writes the collected values and the network configuration to a new file
	 * baseName_yyyyMMdd_HHmmss.txt in dir.
	 *
	 * @return the file written
	 */
	public static File writeAllInfosToFile(File dir, String baseName) throws IOException
	{
		// The name has one-second resolution: two calls within the same second write the same
		// file, and the later one replaces the earlier.
		File file = new File(dir, baseName+"_"+new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())+".txt");
		try(PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8.name()))
		{
			out.println("# Environment infos "+new Date());
			synchronized(infos)
			{
				for(Map.Entry<String, String> entry : infos.entrySet())
				{
					out.println(entry.getKey()+"="+entry.getValue());
				}
			}
			out.println();
			out.println("# Network configuration");
			// A failing host lookup is written into the file instead of ending the dump.
			try
			{
				InetAddress local = InetAddress.getLocalHost();
				out.println("LocalHost="+local.getHostName()+" "+local.getHostAddress()+" canonical="+local.getCanonicalHostName());
			}
			catch(IOException ex)
			{
				out.println("LocalHost: "+ex);
			}
			for(NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				out.println("Interface "+ni.getName()+" ("+ni.getDisplayName()+")"
						+" up="+ni.isUp()+" loopback="+ni.isLoopback()+" virtual="+ni.isVirtual()
						+" mtu="+ni.getMTU()+" mac="+toHex(ni.getHardwareAddress()));
				for(InterfaceAddress address : ni.getInterfaceAddresses())
				{
					out.println("  address="+address.getAddress().getHostAddress()+"/"+address.getNetworkPrefixLength()
							+(address.getBroadcast()!=null ? " broadcast="+address.getBroadcast().getHostAddress() : ""));
				}
			}
		}
		return file;
	}

	private static String toHex(byte[] bytes)
	{
		// Interfaces without a hardware address give null and are shown as "-".
		if(bytes==null)
		{
			return "-";
		}
		StringBuilder sb = new StringBuilder();
		for(byte b : bytes)
		{
			if(sb.length()>0)
			{
				sb.append(':');
			}
			// Example: bytes 0, 26 and 171 give "00:1a:ab".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
