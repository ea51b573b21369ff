package de.elbevia.picapport.mail;

import de.elbevia.picapport.PicApportProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.brarara.util.GenLog;

/**
 * The mail log: one tab-separated line per received attachment (and per account that could not be
 * read), in the file {@link #LOGFILE_NAME} of the log directory. The columns are those of the log
 * viewer: account, status, date, sender, attachment, file, backup file, title, rating, tags,
 * persons, has description.
 */
public final class MailLogger {

	public static final String LOGFILE_NAME = "mail.log";

	public static final String STATUS_SUCCESS = "SUCCESS";
	public static final String STATUS_DUPLICATE = "DUPLICATE";
	public static final String STATUS_ERROR = "ERROR";

	/**
	 * Written as the header of a new file. Every array given to writeLine must have these 12
	 * values in this order.
	 */
	private static final String[] COLUMNS =
	{ "Account", "Status", "Date", "From", "Attachment", "File", "BackupFile", "Title", "Rating", "Tags", "Persons", "HasDescription" };

	private MailLogger() {
	}

	/**
	 * The log directory that PicApport set up ("ccLogDirectory"), else "logfiles" in the home
	 * directory.
	 */
	public static File getLogFile() {
		// Read on every call, so a changed property applies to the next line.
		String logDir = System.getProperty("ccLogDirectory");
		File dir = logDir != null ? new File(logDir) : PicApportProperties.getInstance().getFileInPicApportHome("logfiles");
		return new File(dir, LOGFILE_NAME);
	}

	public static void logDuplicate(ReceivedMailData mailData, String fileName) {
		log(mailData, STATUS_DUPLICATE, fileName, null, null);
	}

	public static void logSuccess(ReceivedMailData mailData, String fileName, String dir1, String dir2) {
		log(mailData, STATUS_SUCCESS, fileName, dir1, dir2);
	}

	public static void logError(ReceivedMailData mailData, String fileName, String dir1, String dir2) {
		log(mailData, STATUS_ERROR, fileName, dir1, dir2);
	}

	/**
	 * An account that could not be read; the message goes into the file column.
	 */
	public static void logAccountError(String account, String message) {
		// Twelve values matching COLUMNS, with the message in the File column.
		writeLine(new String[] { account, STATUS_ERROR, formatDate(new Date()), null, null, message, null, null, null, null, null, null });
	}

	private static void log(ReceivedMailData mailData, String status, String fileName, String dir1, String dir2) {
		MailMetaData mmd = mailData.getMailMetaData();
		// dir1 and dir2 go into the File and BackupFile columns. HasDescription is "true" whenever
		// a description string exists, even an empty one.
		writeLine(new String[] { mailData.getAccount(), status, formatDate(mailData.getReceivedDate()), mailData.getFrom(), fileName, dir1, dir2,
			mmd.getTitleString(), mmd.getRatingString(), mmd.getTagsString(), mmd.getPersonsString(),
			Boolean.toString(mmd.getDescriptionString() != null) });
	}

	private static String formatDate(Date d) {
		// A new formatter per call because SimpleDateFormat is not thread-safe; the time is local,
		// without a zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	/**
	 * Synchronized, so lines from concurrent writers do not mix and the header is written only
	 * once.
	 */
	private static synchronized void writeLine(String[] values) {
		File logFile = getLogFile();
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				line.append('\t');
			}
			if (values[i] != null) {
				// Tabs and line breaks inside a value would split columns or lines, so they become
				// spaces. A null value leaves an empty column.
				line.append(values[i].replace('\t', ' ').replace('\r', ' ').replace('\n', ' '));
			}
		}

		if (GenLog.isTracelevel(3)) {
			GenLog.dumpInfoMessage("MailLogger: " + line);
		}

		try {
			logFile.getParentFile().mkdirs();
			// Checked before the stream is opened, because opening creates the file.
			boolean newFile = !logFile.exists();
			try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8))) {
				if (newFile) {
					pw.println("#" + String.join("\t", COLUMNS));
				}
				pw.println(line);
			}
		} catch (Exception e) {
			// A write failure is only logged; the mail processing goes on.
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(e);
			} else {
				GenLog.dumpExceptionError("MailLogger.writeLine", e);
			}
		}
	}
}
