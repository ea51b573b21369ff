/*
 * Runs the mail fetcher end to end. Each test writes account XML files into the mail definition
 * directory and delivers MIME mails with generated JPEG attachments to a GreenMail POP3 user on
 * loopback. It then starts a fetch run and polls isFetching until the run is over. Results are
 * read from three places: the photo and backup directories, the server inbox count, and the
 * tab-separated lines of the mail log, filtered by status. setUp gives every test a fresh home
 * directory, service and mail server, and tearDown stops them in that order.
 */
package de.elbevia.picapport.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.elbevia.imageutils.CcJpegFile;
import de.elbevia.imageutils.CcXMPMetaData;
import de.elbevia.picapport.PicApportProperties;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.activation.DataHandler;

import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Fetch runs of FetchmailService, started as PicApport starts them, against a GreenMail POP3
 * server on loopback.
 */
class FetchmailServiceTest {

	/** Every photo gets its own EXIF date, so its fingerprint is new to the process-wide FingerprintManager. */
	private static final AtomicInteger PHOTO_NO = new AtomicInteger((int) (System.nanoTime() % 1000));

	/**
	 * A new directory for each test, so photos, logs and account files never carry over between
	 * tests.
	 */
	@TempDir
	Path home;

	private GreenMail greenMail;
	private FetchmailService service;
	private File photos;
	private File backup;

	@BeforeEach
	void setUp() throws Exception {
		// No instance exists when no earlier test created one; init then points the shared
		// properties at this test's home.
		PicApportProperties props = PicApportProperties.getInstance();
		if (props == null) {
			props = new PicApportProperties();
		}
		props.init(home.toFile(), home.resolve("picapport.properties").toFile(), new String[0]);
		// Sends the log files into the temporary home.
		System.setProperty("ccLogDirectory", home.resolve("logfiles").toString());

		// as PicApport.createSubDirs and startFetchmailServices
		MailAccountDefinition.createMailDefinitionDirectory();
		MailAccountDefinition.createMailTempDirectory();
		MailAccountDefinitionTemplate.createMailTemplatesDirectory();
		// The mail directories must exist before start, in the same order PicApport uses.
		service = new FetchmailService();
		service.start(props);

		// Port 0 with dynamicPort lets GreenMail take a free port; tests read it back through
		// getPop3().getPort().
		greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3).dynamicPort());
		greenMail.start();
		photos = home.resolve("photos").toFile();
		backup = home.resolve("backup").toFile();
	}

	@AfterEach
	void tearDown() {
		service.stop();
		greenMail.stop();
		System.clearProperty("ccLogDirectory");
	}

	@Test
	void acceptedMailStoresBothPhotosWithSubjectMetadataAndIsRemoved() throws Exception {
		GreenMailUser user = greenMail.setUser("photos@home.example", "photos@home.example", "pw");
		writeAccount("a.xml", "photos@home.example", "pw", greenMail.getPop3().getPort(), true, familyRule(true));
		// The subject "Lake trip #Holiday #Lake *4" should give title "Lake trip", rating 4 and
		// the tags Holiday and Lake in each stored copy.
		user.deliver(mail("anna@family.example", "Lake trip #Holiday #Lake *4", "one.jpg", photo(), "two.jpg", photo()));

		runFetch();

		for (File dir : new File[] { photos, backup }) {
			for (String name : new String[] { "one.jpg", "two.jpg" }) {
				File f = new File(dir, name);
				assertTrue(f.isFile(), f + " missing");
				try (CcJpegFile jf = new CcJpegFile(f)) {
					jf.readSegments();
					CcXMPMetaData meta = jf.getCcXmpMeta();
					assertEquals("Lake trip", meta.getTitle());
					assertEquals(Integer.valueOf(4), meta.getRating());
					assertEquals(Arrays.asList("Holiday", "Lake"), new ArrayList<>(meta.getSubjects()));
				}
			}
		}
		// The rule removes accepted mail from the server, so the inbox ends up empty.
		assertEquals(0, inboxCount(user));
		List<String> log = logLines(MailLogger.STATUS_SUCCESS);
		assertEquals(2, log.size(), log.toString());
		// A success line holds the attachment name, the stored path and the backup path, separated
		// by tabs.
		assertTrue(log.get(0).contains("\tone.jpg\t" + new File(photos, "one.jpg").getAbsolutePath() + "\t" + new File(backup, "one.jpg").getAbsolutePath()), log.get(0));
		assertTrue(log.get(1).contains("\ttwo.jpg\t"), log.get(1));
		// Attachments pass through the mail temp directory, which must be empty after the run.
		assertEquals(0, MailAccountDefinition.getMailTempDirectory().list().length);
	}

	@Test
	void samePhotoSentAgainIsLoggedAsDuplicateAndNotStoredTwice() throws Exception {
		GreenMailUser user = greenMail.setUser("photos@home.example", "photos@home.example", "pw");
		writeAccount("a.xml", "photos@home.example", "pw", greenMail.getPop3().getPort(), true, familyRule(true));
		// Both mails carry the same bytes and so the same fingerprint; the second one, from the
		// other sender, is the duplicate.
		byte[] jpeg = photo();
		user.deliver(mail("anna@family.example", "First", "same.jpg", jpeg));
		user.deliver(mail("ben@family.example", "Again", "same.jpg", jpeg));

		runFetch();

		assertEquals(Arrays.asList("same.jpg"), Arrays.asList(photos.list()));
		assertEquals(1, logLines(MailLogger.STATUS_SUCCESS).size());
		List<String> dup = logLines(MailLogger.STATUS_DUPLICATE);
		assertEquals(1, dup.size());
		assertTrue(dup.get(0).contains("\tben@family.example\tsame.jpg\t"), dup.get(0));
	}

	@Test
	void ruleThatSetsNoMetadataStillStoresThePhoto() throws Exception {
		GreenMailUser user = greenMail.setUser("photos@home.example", "photos@home.example", "pw");
		// This rule has only a sender match and a directory: no set properties, no removal flag
		// and no backup.
		String plainRule = "<rule name=\"plain\">" + prop("accept.match", ".*@family\\.example")
			+ prop("accept.directory", photos.getAbsolutePath()) + "</rule>";
		writeAccount("a.xml", "photos@home.example", "pw", greenMail.getPop3().getPort(), true, plainRule);
		user.deliver(mail("anna@family.example", "No metadata wanted", "plain.jpg", photo()));

		runFetch();

		assertTrue(new File(photos, "plain.jpg").isFile());
		assertEquals(1, logLines(MailLogger.STATUS_SUCCESS).size());
	}

	@Test
	void mailNoRuleAcceptsIsLeftOrRemovedAsTheAccountSays() throws Exception {
		int port = greenMail.getPop3().getPort();
		GreenMailUser keep = greenMail.setUser("keep@home.example", "keep@home.example", "pw");
		GreenMailUser remove = greenMail.setUser("remove@home.example", "remove@home.example", "pw");
		// Neither mail's sender matches the rule, so only removeunmatched decides: false leaves
		// the mail on the server, true deletes it.
		writeAccount("keep.xml", "keep@home.example", "pw", port, false, familyRule(true));
		writeAccount("remove.xml", "remove@home.example", "pw", port, true, familyRule(true));
		keep.deliver(mail("stranger@other.example", "Hello", "x.jpg", photo()));
		remove.deliver(mail("stranger@other.example", "Hello", "y.jpg", photo()));

		runFetch();

		assertEquals(1, inboxCount(keep));
		assertEquals(0, inboxCount(remove));
		// No photo is accepted, so the photo directory is never created.
		assertFalse(photos.exists());
	}

	@Test
	void wrongPasswordIsLoggedAndTheNextAccountIsFetched() throws Exception {
		int port = greenMail.getPop3().getPort();
		greenMail.setUser("first@home.example", "first@home.example", "right");
		GreenMailUser second = greenMail.setUser("second@home.example", "second@home.example", "pw");
		// The first account has the wrong password; its failure must produce exactly one error
		// line and must not stop the second account's fetch.
		writeAccount("1-first.xml", "first@home.example", "wrong", port, true, familyRule(true));
		writeAccount("2-second.xml", "second@home.example", "pw", port, true, familyRule(false));
		second.deliver(mail("anna@family.example", "Kept on server", "p.jpg", photo()));

		runFetch();

		List<String> errors = logLines(MailLogger.STATUS_ERROR);
		assertEquals(1, errors.size(), errors.toString());
		assertTrue(errors.get(0).startsWith("first@home.example\tERROR\t"), errors.get(0));
		assertTrue(new File(photos, "p.jpg").isFile());
		// the rule of the second account keeps its mails on the server
		assertEquals(1, inboxCount(second));
	}

	@Test
	void isFetchingOnlyWhileARunGoesOn() throws Exception {
		// The socket accepts connections but never sends a POP3 greeting, which holds the run open
		// until the test closes the connection.
		try (ServerSocket silentServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			writeAccount("a.xml", "photos@home.example", "pw", silentServer.getLocalPort(), true, familyRule(true));
			assertFalse(service.isFetching());

			service.startFetchMail();
			// isFetching is already true when startFetchMail returns.
			assertTrue(service.isFetching());
			// the run hangs on the POP3 greeting until the connection is closed
			try (Socket conn = silentServer.accept()) {
				// After 200 ms the run is still blocked on the greeting, so it still counts as
				// fetching.
				Thread.sleep(200);
				assertTrue(service.isFetching());
			}
			// Closing the accepted connection ends the blocked run, and with it the fetch.
			waitForRunEnd();
			assertFalse(service.isFetching());
		}
	}

	// ---------------------------------------------------------------------------------------

	private void runFetch() throws Exception {
		service.startFetchMail();
		waitForRunEnd();
	}

	private void waitForRunEnd() throws InterruptedException {
		// Polls every 50 ms for at most 30 seconds, then fails if a run is still going.
		long end = System.currentTimeMillis() + 30000;
		while (service.isFetching() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertFalse(service.isFetching(), "fetch run did not end");
	}

	/**
	 * The rule accepts senders whose address matches the pattern. A backup directory is set only
	 * when mails are removed from the server; when they are kept, an empty backup value is
	 * written. The $subject$, $rating$ and $tags$ placeholders copy the data parsed from the
	 * subject into the photo.
	 */
	private String familyRule(boolean removeFromServer) {
		return "<rule name=\"family\">"
			+ prop("accept.match", ".*@family\\.example")
			+ prop("accept.removefromserver", Boolean.toString(removeFromServer))
			+ prop("accept.directory", photos.getAbsolutePath())
			+ prop("accept.directory.backup", removeFromServer ? backup.getAbsolutePath() : "")
			+ prop("accept.set.title", "$subject$")
			+ prop("accept.set.rating", "$rating$")
			+ prop("accept.set.tags", "$tags$")
			+ "</rule>";
	}

	private static String prop(String name, String value) {
		// Values go into the XML unescaped, so the regex backslashes reach the rule as written.
		return "<property name=\"" + name + "\">" + value + "</property>";
	}

	private static void writeAccount(String fileName, String email, String password, int port, boolean removeUnmatched, String rules) throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<account xmlns=\"http://mailrules.example/2013/mail/1.0/\">"
			+ prop("account.email", email)
			+ prop("account.password", password)
			+ prop("account.pop3.server", "127.0.0.1")
			+ prop("account.pop3.port", Integer.toString(port))
			+ prop("account.pop3.ssl", "false")
			+ prop("account.removeunmatched", Boolean.toString(removeUnmatched))
			+ rules
			+ "</account>";
		// The service reads accounts from this directory on each run, so files written before
		// startFetchMail take effect.
		Files.write(new File(MailAccountDefinition.getMailDefinitionDirectory(), fileName).toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	private static MimeMessage mail(String from, String subject, Object... attachments) throws Exception {
		MimeMessage msg = new MimeMessage(Session.getInstance(new java.util.Properties()));
		msg.setFrom(new InternetAddress(from));
		msg.setSubject(subject, "UTF-8");
		MimeMultipart mp = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText("see attachments", "UTF-8");
		mp.addBodyPart(text);
		// Attachments come in pairs of file name then JPEG bytes; an odd count fails on the
		// missing bytes.
		for (int i = 0; i < attachments.length; i += 2) {
			MimeBodyPart att = new MimeBodyPart();
			att.setDataHandler(new DataHandler(new ByteArrayDataSource((byte[]) attachments[i + 1], "image/jpeg")));
			att.setFileName((String) attachments[i]);
			att.setDisposition(MimeBodyPart.ATTACHMENT);
			mp.addBodyPart(att);
		}
		msg.setContent(mp);
		// Updates the MIME headers to match the content before the mail is delivered.
		msg.saveChanges();
		return msg;
	}

	/**
	 * A small JPEG with an EXIF date and camera, so it has a fingerprint.
	 */
	private static byte[] photo() throws Exception {
		// Example: n = 100 gives red 3700 % 256 = 116 and the date "2021:05:17 04:04:40" (month
		// 1+100%12, day 1+100%28, hour 100%24, minute 100/24%60, second 100%60).
		int n = PHOTO_NO.incrementAndGet();
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(n * 37 % 256, 90, 160));
		g.fillRect(0, 0, 64, 48);
		g.dispose();
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", plain);

		TiffOutputSet exif = new TiffOutputSet();
		exif.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_MAKE, "TestCam");
		exif.getOrCreateExifDirectory().add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL,
			String.format("2021:%02d:%02d %02d:%02d:%02d", 1 + n % 12, 1 + n % 28, n % 24, n / 24 % 60, n % 60));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Adds the EXIF directories to the encoded JPEG without encoding the image again.
		new ExifRewriter().updateExifMetadataLossless(plain.toByteArray(), out, exif);
		return out.toByteArray();
	}

	private int inboxCount(GreenMailUser user) throws Exception {
		// GreenMail keeps one mailbox store for all protocols, so the IMAP manager also counts the
		// POP3 user's messages.
		return greenMail.getManagers().getImapHostManager().getInbox(user).getMessageCount();
	}

	private static List<String> logLines(String status) throws Exception {
		File log = MailLogger.getLogFile();
		// Before the first logged mail there is no log file; that counts as no lines.
		if (!log.exists()) {
			return new ArrayList<>();
		}
		// The status sits between two tabs, so matching "\tSTATUS\t" skips lines where the word
		// only occurs inside another field.
		return Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).stream()
			.filter(l -> l.contains("\t" + status + "\t")).collect(Collectors.toList());
	}
}
