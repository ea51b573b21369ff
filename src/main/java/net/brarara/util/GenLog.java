package net.brarara.util;

import java.awt.GraphicsEnvironment;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPOutputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Central logging of the program. All members are static and thread-safe.
 * Every line goes to the console (stdout), to the current log file (see {@link #setLogFile(String)},
 * {@link GenLogFileManager}) and to an optional mirror ({@link ExternalLogger}).
 * <p>
 * Trace levels: 0 off, 1 error, 2 warning, 3 info (default), 4 debug. Debug, info, warning and
 * error messages and exceptions (level error) are only written when the current level is at least
 * their own level; messages, formatted messages and version messages are always written.
 */
public final class GenLog {

	/** A mirror of every logged line (a log monitor window, a remote log source). */
	public interface ExternalLogger {
		void log(String[] lines);

		void terminateLogging();
	}

	public static final int TRACE_OFF = 0;
	public static final int TRACE_ERROR = 1;
	public static final int TRACE_WARNING = 2;
	public static final int TRACE_INFO = 3;
	public static final int TRACE_DEBUG = 4;

	/**
	 * Indexed by trace level, so the order must stay TRACE_OFF to TRACE_DEBUG (0-4).
	 */
	private static final String[] LEVEL_NAMES = { "off", "error", "warning", "info", "debug" };

	private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	private static final Object lock = new Object();

	/**
	 * Volatile because every log call reads it without the lock.
	 */
	private static volatile int traceLevel = TRACE_INFO;
	private static volatile ExternalLogger externalLogger = null;

	/** Set while the current thread hands lines to the external logger (guards against re-entrance). */
	private static final ThreadLocal<Boolean> inExternalLogger = ThreadLocal.withInitial(() -> Boolean.FALSE);

	// guarded by lock
	private static Writer logWriter = null;
	private static GZIPOutputStream zipStream = null;
	private static String actLogFileName = null;

	private GenLog() {
	}

	// ------------------------------------------------------------------ trace level

	public static boolean isTracelevel(int level) {
		// At debug (4) every check passes; at off (0) only a check for level 0 passes.
		return traceLevel >= level;
	}

	/**
	 * Sets the trace level by name ("off", "error", "warning", "info", "debug") or by digit 0-4.
	 * An unknown value leaves the level unchanged and is reported as an error.
	 */
	public static void setTraceLevel(String level) {
		int newLevel = parseTraceLevel(level);
		if (newLevel < 0) {
			// Reported at error level, so this line is dropped while the level is off.
			dumpErrorMessage("GenLog.setTraceLevel: unknown trace level '" + level + "', allowed: off, error, warning, info, debug, 0-4");
			return;
		}
		// Only values from parseTraceLevel (0-4) are ever stored, which keeps
		// LEVEL_NAMES[traceLevel] in range.
		traceLevel = newLevel;
		dumpCurrentTracelevel();
	}

	private static int parseTraceLevel(String level) {
		if (level == null) {
			return -1;
		}
		String l = level.trim().toLowerCase(Locale.ROOT);
		// One digit maps directly; e.g. " 2 " gives warning after trimming.
		if (l.length() == 1 && l.charAt(0) >= '0' && l.charAt(0) <= '4') {
			return l.charAt(0) - '0';
		}
		// "warn" is accepted as an alias of "warning".
		if ("warn".equals(l)) {
			return TRACE_WARNING;
		}
		for (int i = 0; i < LEVEL_NAMES.length; i++) {
			if (LEVEL_NAMES[i].equals(l)) {
				return i;
			}
		}
		// -1 marks an unknown value, and the caller then keeps the current level.
		return -1;
	}

	public static String getCurrentTraceLevelAsString() {
		return LEVEL_NAMES[traceLevel];
	}

	public static void dumpCurrentTracelevel() {
		// Written as STATUS, so it appears even at level off.
		dumpFormattedMessage("Tracelevel is " + getCurrentTraceLevelAsString() + " (" + traceLevel + ")");
	}

	// ------------------------------------------------------------------ messages

	public static void dumpDebugMessage(String msg) {
		if (isTracelevel(TRACE_DEBUG)) {
			write(format("DEBUG", msg));
		}
	}

	public static void dumpInfoMessage(String msg) {
		if (isTracelevel(TRACE_INFO)) {
			write(format("INFO", msg));
		}
	}

	public static void dumpWarningMessage(String msg) {
		if (isTracelevel(TRACE_WARNING)) {
			write(format("WARNING", msg));
		}
	}

	public static void dumpErrorMessage(String msg) {
		if (isTracelevel(TRACE_ERROR)) {
			write(format("ERROR", msg));
		}
	}

	/** Console and command output: always written, without prefix. */
	public static void dumpMessage(String msg) {
		// String.valueOf turns null into "null", so write never gets a null line.
		write(new String[] { String.valueOf(msg) });
	}

	/** Important status lines: always written. */
	public static void dumpFormattedMessage(String msg) {
		write(format("STATUS", msg));
	}

	/** Start-up banner: always written. */
	public static void dumpVersionMessage(String msg) {
		write(format("VERSION", msg));
	}

	// ------------------------------------------------------------------ exceptions

	/** Writes the full stack trace; at level 1 and above. */
	public static void dumpException(Throwable e) {
		dumpException(e, null, false, false);
	}

	public static void dumpException(Throwable e, String comment) {
		dumpException(e, comment, false, false);
	}

	/**
	 * Writes the full stack trace, preceded by the comment if it is not empty.
	 *
	 * @param unused     not interpreted (all callers pass false)
	 * @param showToUser also show the exception in a message dialog when a display is present
	 */
	public static void dumpException(Throwable e, String comment, boolean unused, boolean showToUser) {
		// Checked first, so at level off the stack trace is not even rendered.
		if (!isTracelevel(TRACE_ERROR)) {
			return;
		}
		StringWriter sw = new StringWriter();
		// A null exception is logged as the word "null" instead of failing.
		if (e == null) {
			sw.write("null");
		} else {
			e.printStackTrace(new PrintWriter(sw));
		}
		ArrayList<String> lines = new ArrayList<String>();
		String head = timestamp() + " [EXCEPTION] [" + Thread.currentThread().getName() + "] ";
		// With a comment, the header prefixes the comment line and the trace lines follow bare.
		// Without one, the header prefixes the first trace line.
		if (comment != null && comment.length() > 0) {
			lines.add(head + comment);
			head = "";
		}
		// Splits on both \n and \r\n; write then ends each line with the platform separator.
		String[] trace = sw.toString().split("\\r?\\n");
		for (int i = 0; i < trace.length; i++) {
			lines.add(i == 0 ? head + trace[i] : trace[i]);
		}
		// One array, so the whole trace stays together in the file and reaches the external logger
		// in one batch.
		write(lines.toArray(new String[lines.size()]));
		if (showToUser && !GraphicsEnvironment.isHeadless()) {
			final String text = (comment != null && comment.length() > 0 ? comment + "\n" : "") + e;
			// invokeLater opens the dialog on the Swing event thread, and the logging thread does
			// not wait for it.
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, text, "Error", JOptionPane.ERROR_MESSAGE));
		}
	}

	/** One error line made of the context and the exception text; written at level 1 and above. */
	public static void dumpExceptionError(String context, Throwable e) {
		// Only e.toString() (class and message) is written, without a stack trace.
		if (isTracelevel(TRACE_ERROR)) {
			write(format("ERROR", context + ": " + e));
		}
	}

	/** Same output as {@link #dumpExceptionError(String, Throwable)}; there are no exception hooks. */
	public static void dumpExceptionErrorWithoutHookProcessing(String context, Throwable e) {
		dumpExceptionError(context, e);
	}

	// ------------------------------------------------------------------ system properties

	public static void dumpSystemProperties() {
		dumpSystemProperties(false);
	}

	/** Writes all system properties sorted by key; with withEnvironment also the environment variables. */
	public static void dumpSystemProperties(boolean withEnvironment) {
		ArrayList<String> lines = new ArrayList<String>();
		lines.add("System properties:");
		TreeMap<String, String> props = new TreeMap<String, String>();
		// stringPropertyNames skips non-String entries, and the TreeMap sorts by key.
		for (String key : System.getProperties().stringPropertyNames()) {
			props.put(key, System.getProperty(key));
		}
		for (Map.Entry<String, String> entry : props.entrySet()) {
			lines.add("  " + entry.getKey() + "=" + entry.getValue());
		}
		if (withEnvironment) {
			lines.add("Environment:");
			for (Map.Entry<String, String> entry : new TreeMap<String, String>(System.getenv()).entrySet()) {
				lines.add("  " + entry.getKey() + "=" + entry.getValue());
			}
		}
		write(lines.toArray(new String[lines.size()]));
	}

	// ------------------------------------------------------------------ log file

	/**
	 * Switches file logging to the given file (appending), or stops it when the name is null.
	 * A name ending in ".gz" is written gzip-compressed; {@link #flushZipStream()} flushes it.
	 */
	public static void setLogFile(String fileName) {
		String error = null;
		synchronized (lock) {
			// The old file is closed even if the new one fails to open; file logging then stops.
			closeLogFile();
			if (fileName != null) {
				try {
					File file = new File(fileName);
					File parent = file.getAbsoluteFile().getParentFile();
					if (parent != null) {
						parent.mkdirs();
					}
					// Appends: an existing log is continued, not truncated. For ".gz" this adds a
					// new gzip member after the old ones.
					OutputStream out = new FileOutputStream(file, true);
					if (fileName.toLowerCase(Locale.ROOT).endsWith(".gz")) {
						// syncFlush true, so a flush pushes out pending compressed data and the
						// file becomes readable up to that point.
						zipStream = new GZIPOutputStream(out, true);
						out = zipStream;
					}
					logWriter = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
					actLogFileName = file.getAbsolutePath();
				} catch (IOException e) {
					error = "GenLog.setLogFile: cannot open " + fileName + ": " + e;
				}
			}
		}
		if (error != null) {
			dumpErrorMessage(error);
		} else if (fileName != null) {
			// Written after the switch, so it is the first line in the new file. On an open error
			// the message only reaches the console.
			dumpFormattedMessage("Logging to file " + actLogFileName);
		}
	}

	/** Path of the current log file, or null when no file is written. */
	public static String getActLogFileName() {
		synchronized (lock) {
			return actLogFileName;
		}
	}

	/** Flushes a compressed log file so that everything written so far can be read. */
	public static void flushZipStream() {
		synchronized (lock) {
			if (logWriter != null) {
				try {
					logWriter.flush();
					if (zipStream != null) {
						zipStream.flush();
					}
				} catch (IOException e) {
					// Reported on System.err because logging it would go back to the same failing
					// writer.
					System.err.println("GenLog.flushZipStream: " + e);
				}
			}
		}
	}

	// guarded by lock
	private static void closeLogFile() {
		if (logWriter != null) {
			try {
				// Closing the writer also closes a gzip stream, which writes its trailer.
				logWriter.close();
			} catch (IOException e) {
				System.err.println("GenLog.closeLogFile: " + e);
			}
		}
		logWriter = null;
		zipStream = null;
		actLogFileName = null;
	}

	// ------------------------------------------------------------------ external logger

	/**
	 * Lines for the external logger, handed over by one background thread in the order they were
	 * written. The logger may block (a remote log source calls its manager, which may be waiting
	 * for the very call that logged the line), so it is never called by the logging thread.
	 */
	private static final LinkedBlockingQueue<String[]> externalQueue = new LinkedBlockingQueue<String[]>();
	/**
	 * Started once by setExternalLogger; later calls only swap the logger.
	 */
	private static Thread externalThread = null; // guarded by lock

	/** Sets the one mirror of all logged lines (replacing a previous one). */
	public static void setExternalLogger(ExternalLogger logger) {
		synchronized (lock) {
			// Volatile write; write() reads the field without the lock.
			externalLogger = logger;
			if (externalThread == null) {
				externalThread = new Thread(GenLog::deliverToExternalLogger, "GenLog.ExternalLogger");
				// A daemon thread, so it never keeps the JVM alive.
				externalThread.setDaemon(true);
				externalThread.start();
			}
		}
	}

	private static void deliverToExternalLogger() {
		// lines logged by the external logger itself are not mirrored again
		inExternalLogger.set(Boolean.TRUE);
		ArrayList<String> batch = new ArrayList<String>();
		while (true) {
			try {
				// Blocks until lines arrive, then drains everything queued, so one log() call
				// receives a batch.
				String[] first = externalQueue.take();
				batch.clear();
				// poll returns null once the queue is empty, which ends the batch.
				for (String[] lines = first; lines != null; lines = externalQueue.poll()) {
					for (String line : lines) {
						batch.add(line);
					}
				}
				// Read once because the logger may be swapped or removed meanwhile. Lines taken
				// while none is set are dropped.
				ExternalLogger ext = externalLogger;
				if (ext != null) {
					ext.log(batch.toArray(new String[batch.size()]));
				}
			} catch (InterruptedException e) {
				// An interrupt ends delivery.
				return;
			} catch (RuntimeException e) {
				// A failing logger loses this batch but delivery goes on.
				System.err.println("GenLog: external logger failed: " + e);
			}
		}
	}

	public static void removeExternalLogger() {
		removeExternalLogger(false);
	}

	/** Removes the mirror; with notify the removed logger is told by terminateLogging(). */
	public static void removeExternalLogger(boolean notify) {
		ExternalLogger removed;
		synchronized (lock) {
			// Read and cleared under the lock, so two concurrent removals cannot both notify the
			// same logger.
			removed = externalLogger;
			externalLogger = null;
		}
		if (notify && removed != null) {
			// Called after the lock is released, so the logger's own code never runs while log
			// writing is blocked.
			removed.terminateLogging();
		}
	}

	// ------------------------------------------------------------------ output

	private static String timestamp() {
		// Local time of the default zone.
		return LocalDateTime.now().format(TIMESTAMP);
	}

	private static String[] format(String level, String msg) {
		return new String[] { timestamp() + " [" + level + "] [" + Thread.currentThread().getName() + "] " + msg };
	}

	private static void write(String[] lines) {
		// One lock covers console, file and file switching. Lines of different threads never
		// interleave and never reach a closed writer.
		synchronized (lock) {
			for (String line : lines) {
				// The console always gets the lines, even when no file is set.
				System.out.println(line);
			}
			if (logWriter != null) {
				try {
					for (String line : lines) {
						logWriter.write(line);
						logWriter.write(System.lineSeparator());
					}
					// Plain files are flushed on every write. A gzip file is only flushed by
					// flushZipStream or on close, because a writer flush would also sync-flush the
					// gzip stream.
					if (zipStream == null) {
						logWriter.flush();
					}
				} catch (IOException e) {
					System.err.println("GenLog: writing to " + actLogFileName + " failed: " + e);
				}
			}
		}
		// Lines from the delivery thread are not queued again, and nothing is queued while no
		// logger is set.
		if (externalLogger != null && !inExternalLogger.get()) {
			// The queue is unbounded, so offer does not block the logging thread.
			externalQueue.offer(lines);
		}
	}
}
