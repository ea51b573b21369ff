/*
 * Holds one cached thread pool for processing photo selections, reachable through a static
 * instance that setGlobalInstance publishes. init creates the pool and getExecutor hands it out;
 * terminate detaches it and shuts it down, so init must run before either of them.
 */
package de.elbevia.picapport.selectionprocessors;

import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.brarara.util.GenLog;

public class PhotoProcessor
{
	private static final transient ResourceBundle res = ResourceBundle.getBundle( "de.elbevia.picapport.userservices.Res");

	private volatile Object executorSem = new Object();
	private volatile ExecutorService executor;

	/**
	 * Stays null until setGlobalInstance is called.
	 */
	private static PhotoProcessor instance; // so we have global access.

	public static PhotoProcessor getInstance()
	{
		return instance;
	}
	public static void setGlobalInstance( PhotoProcessor pp)
	{
		PhotoProcessor.instance = pp;
	}

	public PhotoProcessor()
	{
	}

	public void init()
	{
		this.executor = Executors.newCachedThreadPool();

	}// init()

	public ExecutorService getExecutor()
	{
		return this.executor;
	}
	
	public void terminate()
	{
		ExecutorService es;
		// Detaching the pool under the lock means getExecutor returns null once terminate has
		// started.
		synchronized ( this.executorSem)
		{
			es = this.executor;
			this.executor = null;
		}

		es.shutdown();
		try
		{
			// This waits up to 60 s for running tasks, then interrupts them and waits 60 s more,
			// so terminate can block for about two minutes.
			if( !es.awaitTermination( 60, TimeUnit.SECONDS))
			{
				es.shutdownNow();
				if( !es.awaitTermination( 60, TimeUnit.SECONDS))
				{
					GenLog.dumpErrorMessage( "PhotoSelectionProcessor did not terminate.");
				}
			}
		}
		catch( InterruptedException ie)
		{
			es.shutdownNow();
			// Restores the interrupt flag so the calling thread still sees the interruption.
			Thread.currentThread().interrupt();
		}

		if( GenLog.isTracelevel( 3))
		{
 		    GenLog.dumpInfoMessage( "PhotoProcessor.terminate: OK");
 		}

	}// terminate()

}
