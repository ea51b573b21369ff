package de.elbevia.picapport.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One mail received from an account: the sender, the subject and the image attachments saved in
 * the mail temp directory.
 */
public class ReceivedMailData {

	private final String account;
	private final String from;
	private final String subject;
	private final Date sentDate;
	private final Date receivedDate;
	private final MailMetaData mailMetaData;
	/**
	 * Starts empty and is filled only through getFiles.
	 */
	private final List<File> files = new ArrayList<File>();

	/**
	 * @param account the mail address of the account the mail came from
	 * @param from the bare sender address
	 * @param subject the decoded subject, may be null
	 * @param sentDate may be null
	 */
	public ReceivedMailData(String account, String from, String subject, Date sentDate) {
		this.account = account;
		this.from = from;
		this.subject = subject;
		this.sentDate = sentDate;
		// The time this object is built, not a date taken from the mail.
		this.receivedDate = new Date();
		// Parsed once here. A null subject gives metadata whose getters all return null.
		this.mailMetaData = new MailMetaData(subject);
	}

	public String getAccount() {
		return account;
	}

	public String getFrom() {
		return from;
	}

	public String getSubject() {
		return subject;
	}

	public Date getSentDate() {
		return sentDate;
	}

	public Date getReceivedDate() {
		return receivedDate;
	}

	public MailMetaData getMailMetaData() {
		return mailMetaData;
	}

	/**
	 * The saved image attachments; the list is live, the fetch run adds to it.
	 */
	public List<File> getFiles() {
		// This is the internal list itself, so adding to it changes this object.
		return files;
	}
}
