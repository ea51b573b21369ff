/*
 * Checks commands sent between two JVMs. A receiver thread in this JVM listens on a free local
 * port, and GenCommandSender is started as a separate java process pointed at that port with a
 * command and one argument. The handler puts the command and its first token into a queue, and the
 * test polls that queue. The receiver is set up through system properties, and System.in is
 * swapped while it runs and restored in finally.
 */
package net.brarara.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class GenCommandReceiverTest
{
	/** Class path of this JVM, also when the test runner loads the classes with its own loader. */
	private static String classPath()
	{
		// Starts from java.class.path and appends the URLs of the loader when it is a
		// URLClassLoader, so the child JVM finds the same classes.
		StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
		ClassLoader loader = GenCommandReceiverTest.class.getClassLoader();
		if(loader instanceof URLClassLoader)
		{
			for(URL url : ((URLClassLoader)loader).getURLs())
			{
				cp.append(File.pathSeparator).append(url.getPath());
			}
		}
		return cp.toString();
	}

	/** GenCommandSender (own JVM, it ends with System.exit) sends a command that the receiver hands to its handler. */
	@Test
	void senderReachesHandler() throws Exception
	{
		int port;
		// The socket is closed right away, so the port is free when read, although another process
		// could take it before the receiver binds.
		try(ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		System.setProperty("BindAddress", "127.0.0.1");
		System.setProperty("DefaultCommandThreadPort", Integer.toString(port));
		System.setProperty("GenCommandReceiver.runCommandHandler.ActivateThreadForPort", "true");
		LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
		GenCommandReceiver receiver = new GenCommandReceiver().setCommandHandler((String command, StringTokenizer tok) -> {
			received.add(command+" "+tok.nextToken());
			return true;
		});
		InputStream console = System.in;
		// The receiver gets an empty input stream in place of the console during the test.
		System.setIn(new ByteArrayInputStream(new byte[0]));
		Thread runner = new Thread(receiver::runCommandHandler);
		// As a daemon, the thread cannot keep the JVM alive if shutdown does not stop it.
		runner.setDaemon(true);
		runner.start();
		try
		{
			String command = null;
			// Up to five sender processes are launched, because the receiver may not be listening
			// yet when the first one runs. Each try waits up to 60 seconds for the process and 5
			// seconds for the queue.
			for(int attempt=0;attempt<5 && command==null;attempt++)
			{
				Process sender = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
						"-cp", classPath(), "-Dcc.rmi.host=127.0.0.1", "-DDefaultCommandThreadPort="+port,
						GenCommandSender.class.getName(), "H2TESTCMD", "arg1").inheritIO().start();
				sender.waitFor(60, TimeUnit.SECONDS);
				command = received.poll(5, TimeUnit.SECONDS);
			}
			assertNotNull(command);
			assertEquals("H2TESTCMD arg1", command);
		}
		finally
		{
			receiver.shutdown();
			System.setIn(console);
		}
	}
}
