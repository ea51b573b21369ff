package de.elbevia.base;

import net.brarara.util.GenLog;

/**
 * A JVM shutdown hook (Runtime.addShutdownHook) that calls shutdown() of its target and logs any
 * failure.
 */
public class CcShutdownHook extends Thread
{
	private final CcShutdownEnabled target;

	public CcShutdownHook(CcShutdownEnabled target)
	{
		super("CcShutdownHook");
		this.target = target;
	}

	@Override
	public void run()
	{
		// Throwable is caught so that a failing target is logged instead of ending the hook thread
		// with an uncaught error.
		try
		{
			target.shutdown();
		}
		catch(Throwable ex)
		{
			GenLog.dumpExceptionError("CcShutdownHook.run", ex);
		}
	}
}
