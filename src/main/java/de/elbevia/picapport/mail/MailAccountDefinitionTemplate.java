package de.elbevia.picapport.mail;

import de.elbevia.picapport.PicApportProperties;

import java.io.File;

/**
 * Presets for new mail accounts (server, port, SSL of a provider), kept in the mail templates
 * directory of the home directory.
 */
public class MailAccountDefinitionTemplate {

	private static final String MAIL_TEMPLATES_DIRECTORY = "mail" + File.separator + "templates";

	/**
	 * Only static members; not meant to be instantiated.
	 */
	private MailAccountDefinitionTemplate() {
	}

	public static File getMailTemplatesDirectory() {
		return PicApportProperties.getInstance().getFileInPicApportHome(MAIL_TEMPLATES_DIRECTORY);
	}

	public static void createMailTemplatesDirectory() {
		// Also creates the parent "mail" directory; the result is not checked.
		getMailTemplatesDirectory().mkdirs();
	}
}
