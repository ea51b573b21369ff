package de.elbevia.picapport.mail;

import de.elbevia.picapport.PicApportProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import net.brarara.util.GenLog;

/**
 * One POP3 mail account, read from one XML file in the mail definition directory, with its
 * ordered accept rules. The first rule that matches the sender of a mail handles it.
 * <p>
 * Example file:
 *
 * <pre>
 * &lt;account xmlns="http://mailrules.example/2013/mail/1.0/"&gt;
 *   &lt;property name="account.email"&gt;photos@example.org&lt;/property&gt;
 *   &lt;property name="account.password"&gt;secret&lt;/property&gt;
 *   &lt;property name="account.pop3.server"&gt;pop.example.org&lt;/property&gt;
 *   &lt;property name="account.pop3.port"&gt;995&lt;/property&gt;
 *   &lt;property name="account.pop3.ssl"&gt;true&lt;/property&gt;
 *   &lt;property name="account.removeunmatched"&gt;true&lt;/property&gt;
 *   &lt;rule name="family"&gt;
 *     &lt;property name="accept.match"&gt;.*@family\.example&lt;/property&gt;
 *     &lt;property name="accept.directory"&gt;/photos/mail/$YYYY$/$mail.lokalpart$&lt;/property&gt;
 *     &lt;property name="accept.set.title"&gt;$subject$&lt;/property&gt;
 *   &lt;/rule&gt;
 * &lt;/account&gt;
 * </pre>
 *
 * The POP3 login name is the e-mail address. The port defaults to 995 with SSL and to 110
 * without; mails that no rule accepts are removed from the server unless
 * "account.removeunmatched" is false.
 */
@XmlRootElement(name = "account", namespace = MailAccountDefinition.NAMESPACE)
@XmlAccessorType(XmlAccessType.NONE)
public class MailAccountDefinition extends PropertyContainer {

	/**
	 * Every element of an account file must be in this namespace, or it is not read into the
	 * account.
	 */
	public static final String NAMESPACE = "http://mailrules.example/2013/mail/1.0/";

	public static final String KEY_EMAIL = "account.email";
	public static final String KEY_PASSWORD = "account.password";
	public static final String KEY_POP3_SERVER = "account.pop3.server";
	public static final String KEY_POP3_PORT = "account.pop3.port";
	public static final String KEY_POP3_SSL = "account.pop3.ssl";
	public static final String KEY_REMOVE_UNMATCHED = "account.removeunmatched";

	private static final String MAIL_DEFINITION_DIRECTORY = "mail" + File.separator + "accounts";
	private static final String MAIL_TEMP_DIRECTORY = "mail" + File.separator + "temp";

	/**
	 * Built once and shared. A JAXBContext may be shared between threads, but an unmarshaller may
	 * not, so load creates a new one per call.
	 */
	private static JAXBContext jaxbContext = null;

	@XmlElement(name = "property", namespace = NAMESPACE)
	private List<Property> properties = new ArrayList<Property>();

	@XmlElement(name = "rule", namespace = NAMESPACE)
	private List<MailAcceptRule> rules = new ArrayList<MailAcceptRule>();

	public MailAccountDefinition() {
		super();
	}

	@Override
	protected List<Property> getPropList() {
		return properties;
	}

	public String getEmail() {
		// A missing address gives "".
		return getProperties().getOptionalString(KEY_EMAIL, "").trim();
	}

	public String getPassword() {
		// Not trimmed, because spaces may be part of the password.
		return getProperties().getOptionalString(KEY_PASSWORD, "");
	}

	public String getPop3Server() {
		return getProperties().getOptionalString(KEY_POP3_SERVER, "").trim();
	}

	public boolean isSSL() {
		return getProperties().getOptionalBoolean(KEY_POP3_SSL, false);
	}

	public int getPop3Port() {
		// The default port follows the SSL flag: SSL without a port gives 995, no SSL gives 110.
		return getProperties().getOptionalInt(KEY_POP3_PORT, isSSL() ? 995 : 110);
	}

	public boolean getRemoveUnmatchedMails() {
		// Defaults to true, so mails no rule accepts are removed unless the file says false.
		return getProperties().getOptionalBoolean(KEY_REMOVE_UNMATCHED, true);
	}

	public List<MailAcceptRule> getRules() {
		// The list itself, not a copy; its order is the order of the file.
		return rules;
	}

	/**
	 * The first rule that accepts the sender, or null.
	 */
	public MailAcceptRule findRule(ReceivedMailData mailData) {
		// Rule order matters: the first match wins, even when a later rule would also match.
		for (MailAcceptRule rule : rules) {
			if (rule.match(mailData)) {
				return rule;
			}
		}
		return null;
	}

	private static synchronized JAXBContext getJAXBContext() throws JAXBException {
		if (jaxbContext == null) {
			jaxbContext = JAXBContext.newInstance(MailAccountDefinition.class);
		}
		return jaxbContext;
	}

	public static MailAccountDefinition load(File f) throws JAXBException {
		return (MailAccountDefinition) getJAXBContext().createUnmarshaller().unmarshal(f);
	}

	/**
	 * All accounts of the definition directory ("*.xml", ordered by file name). A file that cannot
	 * be read is logged and skipped.
	 */
	public static List<MailAccountDefinition> loadAll() {
		List<MailAccountDefinition> ret = new ArrayList<MailAccountDefinition>();
		// listFiles gives null when the directory is missing or unreadable; the result is then an
		// empty list. The ".xml" check ignores case.
		File[] files = getMailDefinitionDirectory().listFiles((dir, name) -> name.toLowerCase().endsWith(".xml"));
		if (files != null) {
			// Sorted by path, so the accounts are always read in the same order.
			Arrays.sort(files);
			for (File f : files) {
				try {
					ret.add(load(f));
				} catch (Exception e) {
					GenLog.dumpErrorMessage("MailAccountDefinition.loadAll: cannot read " + f.getAbsolutePath() + ": " + e);
				}
			}
		}
		return ret;
	}

	public static File getMailDefinitionDirectory() {
		return PicApportProperties.getInstance().getFileInPicApportHome(MAIL_DEFINITION_DIRECTORY);
	}

	public static File getMailTempDirectory() {
		return PicApportProperties.getInstance().getFileInPicApportHome(MAIL_TEMP_DIRECTORY);
	}

	public static void createMailDefinitionDirectory() {
		// The result of mkdirs is not checked; a failure shows only when the directory is used.
		getMailDefinitionDirectory().mkdirs();
	}

	public static void createMailTempDirectory() {
		getMailTempDirectory().mkdirs();
	}
}
