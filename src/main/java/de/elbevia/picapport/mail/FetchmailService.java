package de.elbevia.picapport.mail;

import de.elbevia.picapport.PicApportProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

import net.brarara.util.GenLog;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Fetches photos from the POP3 accounts of the mail definition directory.
 * <p>
 * {@link #startFetchMail()} starts one run on a background thread: for every account each mail is
 * read, its JPEG attachments are saved to the mail temp directory and the first rule that accepts
 * the sender processes them. The mail is then removed from the server when the rule says so, or,
 * when no rule accepts it, when the account says so. An account that cannot be read is logged and
 * the run goes on with the next one.
 */
public class FetchmailService {

	/**
	 * Connect and read timeout of the POP3 connection in milliseconds.
	 */
	private static final int TIMEOUT_MS = 60000;

	/**
	 * These flags are volatile because the fetch thread reads them while other threads write them.
	 */
	private volatile boolean started = false;
	private volatile boolean stopRequested = false;
	private volatile boolean fetching = false;
	/**
	 * Read and written only while holding the lock on this.
	 */
	private Thread fetchThread = null;

	public FetchmailService() {
	}

	public void start(PicApportProperties props) {
		// Clears an earlier stop request so that the service can be started again.
		stopRequested = false;
		started = true;
		if (GenLog.isTracelevel(3)) {
			GenLog.dumpInfoMessage("FetchmailService.start: accounts in " + MailAccountDefinition.getMailDefinitionDirectory().getAbsolutePath());
		}
	}

	/**
	 * Ends the service; a run going on stops after the current mail.
	 */
	public void stop() {
		Thread t;
		// The thread is taken under the lock but joined outside it. fetchAll's finally needs the
		// same lock to finish, so joining while holding it would always wait out the timeout.
		synchronized (this) {
			started = false;
			stopRequested = true;
			t = fetchThread;
		}
		if (t != null) {
			try {
				// Waits at most TIMEOUT_MS; a run blocked in a connection may outlast the wait.
				t.join(TIMEOUT_MS);
			} catch (InterruptedException e) {
				// The interrupt flag is set again for the caller.
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * True while a run goes on.
	 */
	public boolean isFetching() {
		return fetching;
	}

	/**
	 * Starts a run in the background and returns at once. Does nothing while a run goes on or when
	 * the service is not started.
	 *
	 * @throws IOException when the mail temp directory cannot be created
	 */
	public synchronized void startFetchMail() throws IOException {
		// Both flags are checked and fetching is set under the same lock, so two calls cannot
		// start two runs.
		if (!started || fetching) {
			if (GenLog.isTracelevel(3)) {
				GenLog.dumpInfoMessage("FetchmailService.startFetchMail: skipped (started=" + started + ", fetching=" + fetching + ")");
			}
			return;
		}
		// Created before the thread starts, so a failure reaches the caller instead of each mail.
		FileUtils.forceMkdir(MailAccountDefinition.getMailTempDirectory());
		fetching = true;
		fetchThread = new Thread(this::fetchAll, "FetchmailService");
		// A daemon thread does not keep the JVM alive when the program ends.
		fetchThread.setDaemon(true);
		fetchThread.start();
	}

	private void fetchAll() {
		try {
			List<MailAccountDefinition> accounts = MailAccountDefinition.loadAll();
			if (GenLog.isTracelevel(3)) {
				GenLog.dumpInfoMessage("FetchmailService: fetching " + accounts.size() + " account(s)");
			}
			for (MailAccountDefinition account : accounts) {
				if (stopRequested) {
					break;
				}
				try {
					fetchAccount(account);
				} catch (Exception e) {
					GenLog.dumpErrorMessage("FetchmailService: account " + account.getEmail() + ": " + e);
					MailLogger.logAccountError(account.getEmail(), e.toString());
				}
			}
		} catch (Throwable t) {
			// Any error ends the run after logging. The finally block always clears fetching, so
			// the next startFetchMail can start a run.
			GenLog.dumpExceptionError("FetchmailService.fetchAll", t);
		} finally {
			synchronized (this) {
				fetching = false;
				fetchThread = null;
			}
		}
	}

	private void fetchAccount(MailAccountDefinition account) throws MessagingException {
		String protocol = account.isSSL() ? "pop3s" : "pop3";
		Properties p = new Properties();
		// The property names depend on the protocol, for example "mail.pop3s.timeout" = "60000".
		p.setProperty("mail." + protocol + ".connectiontimeout", Integer.toString(TIMEOUT_MS));
		p.setProperty("mail." + protocol + ".timeout", Integer.toString(TIMEOUT_MS));
		// A new session for each account, so each one gets its own protocol properties.
		Session session = Session.getInstance(p);

		Store store = session.getStore(protocol);
		store.connect(account.getPop3Server(), account.getPop3Port(), account.getEmail(), account.getPassword());
		try {
			Folder inbox = store.getFolder("INBOX");
			// READ_WRITE is needed to mark mails as deleted.
			inbox.open(Folder.READ_WRITE);
			try {
				Message[] messages = inbox.getMessages();
				if (GenLog.isTracelevel(3)) {
					GenLog.dumpInfoMessage("FetchmailService: " + account.getEmail() + ": " + messages.length + " mail(s)");
				}
				for (Message msg : messages) {
					if (stopRequested) {
						break;
					}
					if (processMessage(account, msg)) {
						msg.setFlag(Flags.Flag.DELETED, true);
					}
				}
			} finally {
				// POP3 removes the mails marked as deleted when the folder is closed.
				inbox.close(true);
			}
		} finally {
			store.close();
		}
	}

	/**
	 * @return true when the mail is to be removed from the server
	 */
	private boolean processMessage(MailAccountDefinition account, Message msg) {
		File msgTempDir = null;
		try {
			String from = getSender(msg);
			ReceivedMailData mailData = new ReceivedMailData(account.getEmail(), from, msg.getSubject(), msg.getSentDate());

			// A sender without '@' cannot be handled by a rule.
			MailAcceptRule rule = from.indexOf('@') >= 0 ? account.findRule(mailData) : null;
			// A mail no rule accepts is kept or removed as the account says; its attachments are
			// never saved. An empty sender always ends here.
			if (rule == null) {
				if (GenLog.isTracelevel(3)) {
					GenLog.dumpInfoMessage("FetchmailService: no rule accepts " + from + " (" + account.getEmail() + ")");
				}
				return account.getRemoveUnmatchedMails();
			}

			// A fresh directory for each mail, so files of different mails cannot mix; the finally
			// block deletes it whatever the outcome.
			msgTempDir = createMessageTempDir();
			saveAttachments(msg, msgTempDir, mailData.getFiles());
			if (GenLog.isTracelevel(3)) {
				GenLog.dumpInfoMessage("FetchmailService: rule '" + rule.getName() + "' accepts " + from + " with " + mailData.getFiles().size() + " photo(s)");
			}
			rule.processMail(mailData);
			return rule.getRemoveFromServer();
		} catch (Exception e) {
			// The mail stays on the server and is read again in the next run.
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(e);
			} else {
				GenLog.dumpExceptionError("FetchmailService.processMessage", e);
			}
			return false;
		} finally {
			if (msgTempDir != null) {
				FileUtils.deleteQuietly(msgTempDir);
			}
		}
	}

	private static String getSender(Message msg) throws MessagingException {
		Address[] from = msg.getFrom();
		if (from != null && from.length > 0) {
			if (from[0] instanceof InternetAddress) {
				return ((InternetAddress) from[0]).getAddress().trim();
			}
			return from[0].toString().trim();
		}
		// With no From, the empty sender has no '@', so no rule can accept the mail.
		return "";
	}

	private static File createMessageTempDir() throws IOException {
		File dir = MailUtils.getUniqueFile(MailAccountDefinition.getMailTempDirectory(), "mail-" + System.currentTimeMillis());
		FileUtils.forceMkdir(dir);
		return dir;
	}

	/**
	 * Saves every JPEG part of the mail into dir.
	 */
	private static void saveAttachments(Part part, File dir, List<File> files) throws MessagingException, IOException {
		if (part.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) part.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				saveAttachments(mp.getBodyPart(i), dir, files);
			}
		} else if (part.isMimeType("message/rfc822")) {
			// An attached mail is searched too, so its photos are saved as well.
			saveAttachments((Part) part.getContent(), dir, files);
		} else if (isJpeg(part)) {
			// n counts the photos saved so far plus one; a third photo without a name becomes
			// "photo-3.jpg".
			String name = getFileName(part, files.size() + 1);
			File f = MailUtils.getUniqueFile(dir, name);
			try (InputStream in = part.getInputStream()) {
				FileUtils.copyInputStreamToFile(in, f);
			}
			files.add(f);
		}
	}

	private static boolean isJpeg(Part part) throws MessagingException {
		if (part.isMimeType("image/jpeg") || part.isMimeType("image/jpg") || part.isMimeType("image/pjpeg")) {
			return true;
		}
		String name = part.getFileName();
		if (name != null) {
			// Also catches JPEGs sent with another MIME type, such as application/octet-stream, by
			// their file extension.
			String ext = FilenameUtils.getExtension(name).toLowerCase();
			return ext.equals("jpg") || ext.equals("jpeg");
		}
		return false;
	}

	/**
	 * The decoded attachment name without any path, or "photo-n.jpg".
	 */
	private static String getFileName(Part part, int n) throws MessagingException {
		String name = part.getFileName();
		if (name != null) {
			try {
				name = MimeUtility.decodeText(name);
			} catch (Exception e) {
				// keep the raw name
			}
			// Backslashes are turned into '/' so that Windows paths are stripped as well:
			// "..\x\a.jpg" gives "a.jpg", keeping the file inside dir.
			name = FilenameUtils.getName(name.replace('\\', '/')).trim();
		}
		// "." and ".." would name the directory itself or its parent.
		if (name == null || name.length() == 0 || name.equals(".") || name.equals("..")) {
			name = "photo-" + n + ".jpg";
		}
		return name;
	}
}
