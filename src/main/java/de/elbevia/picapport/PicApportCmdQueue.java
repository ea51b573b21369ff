package de.elbevia.picapport;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingQueue;

import net.brarara.util.GenLog;

/**
 * Asynchronous command queue. Console lines, the timer, the properties, the database, the remote
 * admin commands and the GUI hand command lines "verb[ argument]" to it; one thread runs them in
 * the order they came in by calling PicApport.doCmd_&lt;verb&gt;(argument).
 * <p>
 * Commands are taken before start, because status messages are sent before the queue is started.
 * After stopQueue commands are dropped until the queue is started again.
 */
public class PicApportCmdQueue
	{
	private static final String CMD_PREFIX = "doCmd_";

	/** Wakes the queue thread after stopQueue; never dispatched. */
	private static final String STOP_MARKER = new String("@stop");

	/**
	 * Static, so commands queued before start, or for the next instance, stay in the same queue.
	 */
	private static final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();

	/**
	 * Volatile because executeCommand and the queue thread read it without the lock.
	 */
	private static volatile boolean stopped = false;
	private static volatile PicApportCmdQueue instance = null;
	private static Thread lastThread = null;

	private PicApport target;
	private Thread thread;

	public PicApportCmdQueue()
		{
		super();
		}

	/**
	 * Starts the thread that runs the queued commands on target, beginning with those queued
	 * before.
	 */
	public void start(PicApport target)
		{
		synchronized (PicApportCmdQueue.class)
			{
			if (instance != null)
				{
				throw new RuntimeException("PicApportCmdQueue already started.");
				}
			// Waits while holding the class lock; the old thread never takes that lock, but
			// stopQueue and other callers of start block for up to 10 s.
			waitForLastThread();
			this.target = target;
			stopped = false;
			instance = this;
			thread = new Thread(new Runnable()
				{
				@Override
				public void run()
					{
					runQueue();
					}
				}, "PicApportCmdQueue");
			// Daemon, so the queue thread does not keep the JVM running.
			thread.setDaemon(true);
			lastThread = thread;
			thread.start();
			}
		}

	/**
	 * A queue stopped before must have ended, so that it takes no command of the new one.
	 */
	private static void waitForLastThread()
		{
		// Skips itself: a command running on the old queue thread may call start, and joining its
		// own thread would only stall until the timeout.
		if (lastThread != null && lastThread != Thread.currentThread())
			{
			try
				{
				lastThread.join(10000);
				}
			catch (InterruptedException e)
				{
				// Sets the interrupt flag again so the caller still sees the interruption.
				Thread.currentThread().interrupt();
				}
			}
		}

	/**
	 * Queues a command line "verb[ argument]".
	 */
	public static void executeCommand(String commandLine)
		{
		if (commandLine == null)
			{
			GenLog.dumpErrorMessage("PicApportCmdQueue.executeCommand: no command");
			return;
			}
		// stopped is false until stopQueue, so commands sent before start are queued.
		if (stopped)
			{
			if (GenLog.isTracelevel(3))
				{
				GenLog.dumpDebugMessage("PicApportCmdQueue stopped, command dropped: " + commandLine);
				}
			return;
			}
		queue.add(commandLine);
		}

	/**
	 * Queues "statusmessage message".
	 */
	public static void statusMessage(String message)
		{
		executeCommand("statusmessage " + message);
		}

	/**
	 * Queues "crawlermessage message".
	 */
	public static void crawlerMessage(String message)
		{
		executeCommand("crawlermessage " + message);
		}

	/**
	 * Stops the queue: pending and later commands are dropped. The command that is running goes
	 * on (it may be the one that called stopQueue).
	 */
	public static void stopQueue()
		{
		synchronized (PicApportCmdQueue.class)
			{
			stopped = true;
			// Pending commands are dropped first; the marker then wakes a thread blocked in take
			// so it can see stopped and end.
			queue.clear();
			if (instance != null)
				{
				queue.add(STOP_MARKER);
				// Cleared so the old thread ends even if start resets stopped before that thread
				// wakes.
				instance = null;
				}
			}
		}

	private void runQueue()
		{
		GenLog.dumpInfoMessage("PicApportCmdQueue started");
		while (true)
			{
			String commandLine;
			try
				{
				commandLine = queue.take();
				}
			catch (InterruptedException e)
				{
				break;
				}
			if (stopped || instance != this)
				{
				break;
				}
			// Compared by identity: new String makes the marker its own object, so a command line
			// with the text "@stop" is still dispatched.
			if (commandLine == STOP_MARKER)
				{
				continue;
				}
			dispatch(commandLine);
			// A command that called stopQueue, or stopQueue and then start, ends this thread once
			// it returns.
			if (instance != this)
				{
				break;
				}
			}
		GenLog.dumpInfoMessage("PicApportCmdQueue terminated");
		}

	/**
	 * Calls doCmd_&lt;verb&gt; of the target. The verb is matched in lower case; the argument keeps its
	 * case and is "" when the line has none.
	 */
	private void dispatch(String commandLine)
		{
		String line = commandLine.trim();
		if (line.isEmpty())
			{
			return;
			}
		String verb = line;
		String argument = "";
		int pos = indexOfWhitespace(line);
		// pos is never 0, because a trimmed line does not begin with whitespace. Example:
		// "StatusMessage  Hello World" gives verb "statusmessage" and argument "Hello World".
		if (pos > 0)
			{
			verb = line.substring(0, pos);
			argument = line.substring(pos + 1).trim();
			}
		verb = verb.toLowerCase();

		if (GenLog.isTracelevel(4))
			{
			GenLog.dumpDebugMessage("PicApportCmdQueue: " + verb + " [" + argument + "]");
			}

		Method method;
		try
			{
			// getMethod finds only public methods, inherited ones included, whose single parameter
			// is exactly String.
			method = target.getClass().getMethod(CMD_PREFIX + verb, String.class);
			}
		catch (NoSuchMethodException e)
			{
			GenLog.dumpErrorMessage("Unknown command: " + commandLine);
			return;
			}

		try
			{
			method.invoke(target, argument);
			}
		catch (InvocationTargetException e)
			{
			// Logs the cause, so the log shows the command's own exception rather than the
			// reflection wrapper.
			GenLog.dumpExceptionError("PicApportCmdQueue: " + commandLine, e.getCause() != null ? e.getCause() : e);
			}
		catch (Throwable t)
			{
			// Catching Throwable keeps the queue thread alive after any failure, errors included.
			GenLog.dumpExceptionError("PicApportCmdQueue: " + commandLine, t);
			}
		}

	private static int indexOfWhitespace(String s)
		{
		for (int i = 0; i < s.length(); i++)
			{
			// Any whitespace splits the line, so a tab works like a space.
			if (Character.isWhitespace(s.charAt(i)))
				{
				return i;
				}
			}
		return -1;
		}
	}
