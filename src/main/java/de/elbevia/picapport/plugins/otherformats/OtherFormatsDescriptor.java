package de.elbevia.picapport.plugins.otherformats;

import de.elbevia.imageutils.CcJpegFile;
import de.elbevia.imageutils.CcXMPMetaData;
import de.elbevia.picapport.plugins.IPicApportPlugin;

import java.io.File;
import java.util.Locale;
import java.util.Properties;

import net.brarara.util.GenLog;

/**
 * Describes one file type that a plug-in handles. For such a file a JPEG substitute named
 * original name plus ".$.jpg" is created by the plug-in.
 * 
 */
public class OtherFormatsDescriptor
	{
	/**
	 * Appended to the full file name, so "track.geojson" gives "track.geojson.$.jpg".
	 */
	public final static String SUBSTITUTE_SUFFIX = ".$.jpg";

	private final String fileExtension;
	private final String mimeType;
	private final boolean otherFileFormatPlugin;
	private final String name;
	private final String copyright;
	private final String version;
	private final Properties props;
	/**
	 * Null until setPluginImpl is called. Until then createSubstitute throws.
	 */
	private IPicApportPlugin pluginImpl = null;

	/**
	 * @param fileExtension extension with leading dot, for example ".geojson"
	 * @param mimeType mime type of the original file
	 * @param isOtherFileFormatPlugin true if the plug-in creates JPEG substitutes (implements IOtherFileFormat)
	 * @param name name of the plug-in
	 * @param copyright copyright of the plug-in
	 * @param version version of the plug-in
	 * @param props properties of the plug-in, may be null
	 */
	public OtherFormatsDescriptor(String fileExtension, String mimeType, boolean isOtherFileFormatPlugin, String name, String copyright, String version, Properties props)
		{
		this.fileExtension = fileExtension;
		this.mimeType = mimeType;
		this.otherFileFormatPlugin = isOtherFileFormatPlugin;
		this.name = name;
		this.copyright = copyright;
		this.version = version;
		this.props = props;
		}

	public String getFileExtension()
		{
		return fileExtension;
		}

	public String getMimeType()
		{
		return mimeType;
		}

	public boolean isOtherFileFormatPlugin()
		{
		return otherFileFormatPlugin;
		}

	public Properties getProps()
		{
		return props;
		}

	public void setPluginImpl(IPicApportPlugin pluginImpl)
		{
		this.pluginImpl = pluginImpl;
		}

	/**
	 * @return the substitute JPEG of the original file: its name plus ".$.jpg"
	 */
	public File getSubstituteFile(File original)
		{
		// Uses the absolute path, so the result does not depend on the working directory.
		return new File(original.getAbsolutePath() + SUBSTITUTE_SUFFIX);
		}

	/**
	 * Lets the plug-in write the JPEG substitute of original and stores the metadata the plug-in
	 * returns in it.
	 * 
	 * @param substitute the JPEG to write
	 * @param original the file of the plug-in's format
	 */
	public void createSubstitute(File substitute, File original) throws Exception
		{
		// instanceof is false for null too, so both a missing implementation and one that is not
		// an IOtherFileFormat end here.
		if (!(pluginImpl instanceof IOtherFileFormat))
			{
			throw new IllegalStateException("No other file format plugin for " + fileExtension + ": " + pluginImpl);
			}
		// getAbsoluteFile gives a relative name like "x.jpg" a parent directory.
		File parent = substitute.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists())
			{
			// The directory is created before the plug-in runs, so the plug-in can write destFile
			// directly.
			parent.mkdirs();
			}
		CcXMPMetaData meta = ((IOtherFileFormat) pluginImpl).createJpegFile(original, substitute, new CcXMPMetaData());
		// When the plug-in returns null, the JPEG stays exactly as the plug-in wrote it.
		if (meta != null)
			{
			// Reads the segments the plug-in wrote, replaces the XMP and writes them back into the
			// same file. try-with-resources closes the file even when a step throws.
			try (CcJpegFile jf = new CcJpegFile(substitute))
				{
				jf.readSegments();
				jf.setCcXmpMeta(meta);
				jf.writeSegments();
				}
			}
		}

	/**
	 * Reads a text of the plug-in's properties. The key with the language of the default locale
	 * appended ("key_de") is tried first, then the key itself.
	 */
	public String getLocalisedText(String key, String defaultText)
		{
		if (props == null)
			{
			return defaultText;
			}
		// With a default locale of German this looks up "title_de" for the key "title".
		String text = props.getProperty(key + "_" + Locale.getDefault().getLanguage());
		if (text == null)
			{
			// defaultText is used only when both the localised key and the plain key are missing.
			text = props.getProperty(key, defaultText);
			}
		return text;
		}

	public void dump()
		{
		GenLog.dumpInfoMessage("Plugin " + name + " " + version + " " + copyright + ": " + fileExtension + " (" + mimeType + ")"
			+ (otherFileFormatPlugin ? " other file format" : "")
			+ (pluginImpl != null ? " impl=" + pluginImpl.getClass().getName() : ""));
		}
	}
