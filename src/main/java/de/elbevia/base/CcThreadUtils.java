/*
 * Turns a dump of all live threads from the platform ThreadMXBean into readable text, one string
 * per thread, in the order the dump returns them. getAllThreadInfos fetches the dump and passes
 * each ThreadInfo to toText, which writes a header line, the stack frames with the monitors held
 * at each frame, and then the held synchronizers.
 */
package de.elbevia.base;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;

/**
 * Thread dump helpers.
 */
public final class CcThreadUtils
{
	private CcThreadUtils()
	{
	}

	/**
	 * One entry per live thread: name, id, state, the lock it waits for and its full stack with the
	 * monitors it holds.
	 */
	public static String[] getAllThreadInfos()
	{
		// Both flags are true so that the dump includes the monitors and synchronizers each thread
		// holds, which toText prints under the frames.
		ThreadInfo[] threadInfos = ManagementFactory.getThreadMXBean().dumpAllThreads(true, true);
		String[] result = new String[threadInfos.length];
		for(int i=0;i<threadInfos.length;i++)
		{
			result[i] = toText(threadInfos[i]);
		}
		return result;
	}

	private static String toText(ThreadInfo info)
	{
		StringBuilder sb = new StringBuilder();
		sb.append('"').append(info.getThreadName()).append('"')
		  .append(info.isDaemon() ? " daemon" : "")
		  .append(" id=").append(info.getThreadId())
		  .append(" ").append(info.getThreadState());
		if(info.getLockName()!=null)
		{
			sb.append(" on ").append(info.getLockName());
		}
		if(info.getLockOwnerName()!=null)
		{
			sb.append(" owned by \"").append(info.getLockOwnerName()).append("\" id=").append(info.getLockOwnerId());
		}
		StackTraceElement[] stack = info.getStackTrace();
		MonitorInfo[] monitors = info.getLockedMonitors();
		for(int depth=0;depth<stack.length;depth++)
		{
			sb.append("\n\tat ").append(stack[depth]);
			// A monitor is printed under the frame whose index equals its locked stack depth, so
			// one locked at depth 2 follows the third "at" line.
			for(MonitorInfo monitor : monitors)
			{
				if(monitor.getLockedStackDepth()==depth)
				{
					sb.append("\n\t- locked ").append(monitor);
				}
			}
		}
		for(LockInfo lock : info.getLockedSynchronizers())
		{
			sb.append("\n\t- locked synchronizer ").append(lock);
		}
		return sb.toString();
	}
}
