/*
 * Runs a log manager, one log source and one monitor as RMI objects behind a registry on a free
 * loopback port, and checks that a line logged through GenLog reaches the monitor. The manager is
 * bound and looked up by URL through RmiUtilLoader, so the source and the monitor are registered
 * through the manager's remote stub. In finally, GenLog's external logger is removed and each
 * exported object and the registry are unexported, so later tests in the same JVM find none of
 * them.
 */
package de.elbevia.base.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.brarara.util.GenLog;
import net.brarara.util.RmiUtilLoader;

class CcRemoteLogTest
{
	/**
	 * Compares the string form of each buffered monitor entry; a substring match is enough. A
	 * false result makes the caller poll again.
	 */
	private static boolean received(CcRemoteLogMonitorSimple monitor, String text)
	{
		for(Iterator it = monitor.getIterator(); it.hasNext();)
		{
			if(String.valueOf(it.next()).contains(text))
			{
				return true;
			}
		}
		return false;
	}

	/** A source's log lines reach a monitor through the manager, which is found in a registry on loopback. */
	@Test
	void sourceLinesReachMonitor() throws Exception
	{
		int port;
		// Port 0 lets the system pick a free port, and closing the socket at once leaves that port
		// for the registry.
		try(ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		// The hostname property sets the host written into the exported stubs, so calls to the
		// source and the monitor also go to loopback.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		RmiUtilLoader.setRmiHost("127.0.0.1");
		RmiUtilLoader.setRmiPort(port);
		// The server socket factory binds every registry socket to the loopback address with a
		// backlog of 50.
		Registry registry = LocateRegistry.createRegistry(port, null, p -> new ServerSocket(p, 50, InetAddress.getLoopbackAddress()));
		// Every exported object is collected here, so finally can unexport it even when an
		// assertion or the timeout aborts the body.
		List<UnicastRemoteObject> exported = new ArrayList<>();
		try
		{
			// The body runs in another thread and is aborted after 30 seconds, which also bounds
			// the polling loop below.
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
				CcRemoteLogManagerImpl managerImpl = new CcRemoteLogManagerImpl();
				exported.add(managerImpl);
				String url = RmiUtilLoader.getRmiUrl("CcRemoteLogManager");
				RmiUtilLoader.rebind(url, managerImpl);
				CcRemoteLogManager manager = (CcRemoteLogManager)RmiUtilLoader.lookup(url);

				CcRemoteLogSourceImpl source = new CcRemoteLogSourceImpl("source-1", null);
				exported.add(source);
				manager.addRemoteLogSource("source-1", source);
				assertArrayEquals(new String[] { "source-1" }, manager.getRemoteLogSourceIdentifierList());

				CcRemoteLogMonitorSimple monitor = new CcRemoteLogMonitorSimple(100);
				exported.add(monitor);
				manager.addMonitorForSource("source-1", monitor);
				GenLog.dumpMessage("line for the remote monitor");
				// Delivery to the monitor is asynchronous, so the test polls every 20 ms until the
				// line shows up.
				while(!received(monitor, "line for the remote monitor"))
				{
					Thread.sleep(20);
				}

				manager.removeMonitorForSource("source-1", false);
				source.stopRemoteLogging(false);
			});
		}
		finally
		{
			GenLog.removeExternalLogger();
			for(UnicastRemoteObject o : exported)
			{
				// With force set to true the object is unexported even while calls on it are still
				// running.
				UnicastRemoteObject.unexportObject(o, true);
			}
			UnicastRemoteObject.unexportObject(registry, true);
		}
	}
}
