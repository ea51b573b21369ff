/*
 * Holds one accept rule for received mail: a name plus a property list, bound to XML through JAXB,
 * whose accept.* keys configure it. match tests the sender against the regular expression in
 * accept.match. processMail fills the placeholder values from the mail, then for each attached
 * file sets the date and time slots, optionally writes XMP metadata into the JPEG, checks its
 * fingerprint against known images, and copies new files into the primary and backup directories,
 * whose paths may contain the placeholders.
 */
package de.elbevia.picapport.mail;

import com.adobe.internal.xmp.XMPException;
import com.drew.imaging.ImageProcessingException;

import de.elbevia.imageutils.CcImageMetaDataExtractor;
import de.elbevia.imageutils.CcJpegFile;
import de.elbevia.imageutils.CcXMPMetaData;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.FingerprintManager;
import de.elbevia.picapport.db.PicApportDBService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import net.brarara.util.GenDate;
import net.brarara.util.GenLog;
import net.brarara.util.GenProperties;
import net.brarara.util.StringUtil;

import org.apache.commons.io.FilenameUtils;

/**
 * Accept Rules for received mails.
 * 
 */
public class MailAcceptRule extends PropertyContainer {

	/**
	 * Compiled from accept.match; built lazily by getPattern and rebuilt whenever setProperties
	 * replaces the properties.
	 */
	private Pattern pattern = null;

	private String name = "";

	/**
	 * Returned by getPropList; JAXB binds it to repeated property elements in the given namespace.
	 */
	@XmlElement(name = "property", required = true, nillable = false, namespace = "http://mailrules.example/2013/mail/1.0/")
	private List<Property> properties = new ArrayList<Property>();

	/**
	 * Placeholder tokens replaced in templates by StringUtil.substString; each index must match
	 * the slot that initVarValues or applyDateTimeToVarValues fills, for example index 3 takes the
	 * four-character year.
	 */
	private static final String[] VARS =
	{ "$mail.sender$", "$mail.domain$", "$mail.lokalpart$", "$YYYY$", "$MM$", "$DD$", "$H$", "$M$", "$subject$", "$tags$", "$persons$", "$rating$",
		"$description$" };

	public MailAcceptRule() {
		super();
	}

	public MailAcceptRule(String name) {
		this();
		setName(name);
	}

	@XmlAttribute(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Null is stored as the empty string, so getName returns "" rather than null.
		this.name = name == null ? "" : name;
	}

	@Override
	protected List<Property> getPropList() {
		return properties;
	}

	@Override
	public void setProperties(Properties prop) {
		super.setProperties(prop);
		// Recompiles right after the new properties are set, because the cached pattern came from
		// the old accept.match.
		initProps();
	}

	private void initProps() {
		// An invalid regular expression throws PatternSyntaxException here; with the default empty
		// pattern, only an empty sender matches.
		pattern = Pattern.compile(getMatch());
	}

	public boolean match(ReceivedMailData mailData) {
		return match(mailData.getFrom());
	}

	private Pattern getPattern() {
		if (pattern == null) {
			initProps();
		}
		return pattern;
	}

	protected boolean match(String from) {
		// matches() needs the whole sender string to match, not a part of it, so accepting a
		// domain takes a pattern such as ".*@example\.org".
		return getPattern().matcher(from).matches();
	}

	public boolean getRemoveFromServer() {
		// Defaults to true when accept.removefromserver is not set.
		return getProperties().getOptionalBoolean("accept.removefromserver", true);
	}

	public String getMatch() {
		return getProperties().getOptionalString("accept.match", "");
	}

	/**
	 * A failure on one file is logged and the next file still runs.
	 */
	public void processMail(ReceivedMailData mailData) {

		// Built once per mail and shared by all files, with the date and time slots overwritten
		// for each file; an exception here is outside the try and leaves processMail.
		String[] varValues = initVarValues(mailData);

		for (File f : mailData.getFiles()) {

				try {

					GenProperties props = getProperties();

					// Runs before the fingerprint check, so metadata is written into the received
					// file even when it proves a duplicate and is not copied; it also sets the
					// date slots that the directory templates use.
					applyMetaData(props, varValues, f);

					if (!doesFingerprintExist(mailData, f)) {
						//Copy Metadata-modified file:
						copyFile(mailData, props, varValues, f);
					}

				} catch (Exception e) {
					// Trace level 4 dumps the full exception; otherwise a one-line error tagged
					// with the method name is logged.
					if (GenLog.isTracelevel(4)) {
						GenLog.dumpException(e);
					} else {
						GenLog.dumpExceptionError("MailAcceptRule.processMail", e);
					}
				}
		}
	}

	private boolean doesFingerprintExist(ReceivedMailData mailData, File f) throws Exception {
		boolean ret = false;

		// With fingerprint checking switched off, no lookup is done and false is returned, so
		// every file is copied.
		if (PicApportProperties.getInstance().getMailCheckFingerprint()) {

			CcImageMetaDataExtractor extractor = new CcImageMetaDataExtractor(f);
			String fingerprint = extractor.getFingerprint();

			if (fingerprint != null) {
				ret = FingerprintManager.getInstance().doesFingerprintExist(fingerprint);
				// The FingerprintManager is checked first; the database is asked only on a miss
				// and only if the service exists, and a database failure is logged and counts as
				// not found.
				if (!ret) {
					//If fingerprint not known to the FingerprintManager then test database
					PicApportDBService pas = PicApportDBService.getInstance();
					if (pas != null) {
						try (DbWrapper wrapper = pas.getDbWrapper()) {
							ret = wrapper.doesFingerprintExist(fingerprint);
						} catch (Exception e) {
							if (GenLog.isTracelevel(4)) {
								GenLog.dumpException(e);
							} else {
								GenLog.dumpExceptionError("MailAcceptRule.doesFingerprintExist", e);
							}
						}
					}
				}
			} else {
				if (GenLog.isTracelevel(4)) {
					GenLog.dumpDebugMessage("MailAcceptRule.doesFingerprintExist: Fingerprint not available.");
				}
			}

			// A duplicate is logged and true makes processMail skip the copy; otherwise the
			// fingerprint is handed to FingerprintManager.
			if (ret) {
				MailLogger.logDuplicate(mailData, FilenameUtils.getName(f.getAbsolutePath()));
			} else {
				FingerprintManager.getInstance().putFingerprint(fingerprint);
			}
		}
		return ret;
	}

	private void copyFile(ReceivedMailData mailData, GenProperties props, String[] varValues, File f) throws IOException {
		String dir1 = null, dir2 = null;
		String dir1Name = null, dir2Name = null;
		File newFile1 = null, newFile2 = null;

		boolean bOK1 = true, bOK2 = true;
		// Either directory may be empty, which skips that copy; with both empty nothing is copied
		// and success is still logged with null paths.
		dir1Name = props.getOptionalString("accept.directory", "");
		dir2Name = props.getOptionalString("accept.directory.backup", "");

		String orgFileName = FilenameUtils.getName(f.getAbsolutePath());
		String[] pathValues = toPathValues(varValues);

		if (dir1Name.length() > 0) {
			// Placeholders here get path-cleaned values from toPathValues, while metadata
			// templates get the raw values.
			dir1Name = StringUtil.substString(dir1Name, VARS, pathValues);
			newFile1 = copyFile(f, dir1Name);
			if (newFile1 != null) {
				dir1 = newFile1.getAbsolutePath();
			} else {
				// The marker "@Error" stands in the log for the failed target; the other target is
				// still tried.
				dir1 = "@Error";
				bOK1 = false;
			}
		}
		if (dir2Name.length() > 0) {
			dir2Name = StringUtil.substString(dir2Name, VARS, pathValues);
			newFile2 = copyFile(f, dir2Name);
			if (newFile2 != null) {
				dir2 = newFile2.getAbsolutePath();
			} else {
				dir2 = "@Error";
				bOK2 = false;
			}
		}

		if (bOK1 && bOK2) {
			MailLogger.logSuccess(mailData, orgFileName, dir1, dir2);
		} else {
			MailLogger.logError(mailData, orgFileName, dir1, dir2);
			// Thrown after logging, so processMail logs it again; a copy that succeeded in the
			// other directory stays in place.
			throw new IOException("Cannot copy file to all directories.");
		}
	}

	private static String[] toPathValues(String[] varValues) {
		String[] ret = new String[varValues.length];
		for (int i = 0; i < varValues.length; i++) {
			String v = varValues[i] == null ? "" : varValues[i];
			// Keeps a value from adding directory levels: "a/../b" becomes "a_.._b" after the '/'
			// step, then "a____b" after ".." turns into "__". Null entries become empty.
			ret[i] = v.replace('/', '_').replace('\\', '_').replace("..", "__");
		}
		return ret;
	}

	private File copyFile(File srcFile, String dirName) {
		File retFile = null;

		try {
			// Any exception is logged and turned into null, which the caller records as "@Error".
			retFile = MailUtils.copyFileToDirectoryUnique(srcFile, new File(dirName));
		} catch (Exception ex) {
			retFile = null;
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(ex);
			} else {
				GenLog.dumpExceptionError("MailAcceptRule.copyFile", ex);
			}
		}

		return retFile;
	}

	/**
	 * Apply meta-Data to given image-file.
	 */

	protected void applyMetaData(GenProperties props, String[] varValues, File f) throws ImageProcessingException, IOException, XMPException {

		// Runs even with no metadata configured, because the directory templates in copyFile also
		// use the date and time slots.
		applyDateTimeToVarValues(varValues, f);

		if (hasMetadata()) {
			String titleName = props.getOptionalString("accept.set.title", "");
			String ratingName = props.getOptionalString("accept.set.rating", "");
			String descriptionName = props.getOptionalString("accept.set.description", "");
			String subjectName = props.getOptionalString("accept.set.tags", "");
			String personsName = props.getOptionalString("accept.set.persons", "");
			String subjectRootName = props.getOptionalString("accept.set.tags.root", "");

			// A root prefix is made to end in '/'; an empty setting is passed to addSubject as
			// null.
			if (subjectRootName.length() > 0) {
				if (!subjectRootName.endsWith("/")) {
					subjectRootName += "/";
				}
			} else {
				subjectRootName = null;
			}

			// The JPEG segments are read, the XMP block is changed in memory and written back with
			// writeSegments; try-with-resources closes the file even if writing fails.
			try (CcJpegFile cf = new CcJpegFile(f)) {
				cf.readSegments();
				CcXMPMetaData meta = cf.getCcXmpMeta();

				if (titleName.length() > 0) {
					meta.setTitle(StringUtil.substString(titleName, VARS, varValues));
				}
				if (ratingName.length() > 0) {
					// The template is substituted first and only then converted to an int, so
					// "$rating$" takes the mail's rating string.
					meta.setRating(StringUtil.string2int(StringUtil.substString(ratingName, VARS, varValues)));
				}
				if (descriptionName.length() > 0) {
					meta.setDescription(StringUtil.substString(descriptionName, VARS, varValues));
				}
				if (subjectName.length() > 0) {
					meta.addSubject(subjectRootName, StringUtil.substString(subjectName, VARS, varValues));
				}
				if (personsName.length() > 0) {
					meta.addPerson(StringUtil.substString(personsName, VARS, varValues));
				}

				if (GenLog.isTracelevel(3)) {
					GenLog.dumpInfoMessage("MailAcceptRule.applyMetaData to " + f.getAbsolutePath());
				}

				cf.setCcXmpMeta(meta);
				cf.writeSegments();
			}
		}
	}

	private String[] initVarValues(ReceivedMailData mailData) {

		MailMetaData mmd = mailData.getMailMetaData();
		String[] varValues = new String[VARS.length];
		String from = mailData.getFrom().trim();
		int posAt = from.indexOf('@');
		String domain = from.substring(posAt + 1);
		String lokal = from.substring(0, posAt);

		varValues[0] = from;
		varValues[1] = domain;
		varValues[2] = lokal;
		// Date and time slots start empty and are filled per file by applyDateTimeToVarValues.
		varValues[3] = "";
		varValues[4] = "";
		varValues[5] = "";
		varValues[6] = "";
		varValues[7] = "";
		varValues[8] = mmd.getTitleString();
		varValues[9] = mmd.getTagsString();
		varValues[10] = mmd.getPersonsString();
		varValues[11] = mmd.getRatingString();
		varValues[12] = mmd.getDescriptionString();

		// Null metadata strings from MailMetaData become "", so every slot holds a string before
		// substitution.
		for (int i = 0; i < varValues.length; i++) {
			if (varValues[i] == null) {
				varValues[i] = "";
			}
		}

		return varValues;
	}

	private String[] applyDateTimeToVarValues(String[] varValues, File f) throws ImageProcessingException, IOException {

		CcImageMetaDataExtractor extractor = new CcImageMetaDataExtractor(f);
		// Slots are cut at fixed positions, so the format from GenDate.getDateFormat(4) must place
		// the year at 0-3, month at 5-6, day at 8-9, hour at 11-12 and minute at 14-15.
		String fmtDate = GenDate.getDateFormat(4).format(extractor.getCreationDate());

		varValues[3] = fmtDate.substring(0, 4);
		varValues[4] = fmtDate.substring(5, 7);
		varValues[5] = fmtDate.substring(8, 10);
		varValues[6] = fmtDate.substring(11, 13);
		varValues[7] = fmtDate.substring(14, 16);

		if (GenLog.isTracelevel(4)) {
			for (int i = 0; i < varValues.length; i++) {
				GenLog.dumpDebugMessage("MailAcceptRule.applyDateTimeToVarValues: " + VARS[i] + "=" + varValues[i]);
			}
		}

		return varValues;
	}

	public boolean hasMetadata() {
		GenProperties props = getProperties();
		// Only the five accept.set value keys count; accept.set.tags.root on its own leaves the
		// file unchanged.
		return (props.getOptionalString("accept.set.title", "").length() > 0) ||
		(props.getOptionalString("accept.set.rating", "").length() > 0) ||
		(props.getOptionalString("accept.set.description", "").length() > 0) ||
		(props.getOptionalString("accept.set.tags", "").length() > 0) ||
		(props.getOptionalString("accept.set.persons", "").length() > 0);
	}

}
