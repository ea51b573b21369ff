package net.brarara.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.Permission;

/**
 * Security manager that permits everything and logs who calls System.exit, with the calling stack.
 * CommandHandler installs it when the system property CcActivateSystemExitTrace is set (on Java 18
 * and later only together with -Djava.security.manager=allow).
 */
public class GenSecurityManager extends SecurityManager
{
	public GenSecurityManager()
	{
		super();
	}

	/**
	 * With both checkPermission methods permitting everything, installing this manager changes
	 * nothing but checkExit.
	 */
	@Override
	public void checkPermission(Permission perm)
	{
		// everything is permitted
	}

	@Override
	public void checkPermission(Permission perm, Object context)
	{
		// everything is permitted
	}

	@Override
	public void checkExit(int status)
	{
		StringWriter stack = new StringWriter();
		// The Throwable only captures the stack and is never thrown, so the exit goes ahead.
		new Throwable("System.exit("+status+") called").printStackTrace(new PrintWriter(stack));
		GenLog.dumpFormattedMessage("GenSecurityManager.checkExit: "+stack);
	}
}
