package de.elbevia.base;

import java.io.File;

import net.brarara.util.GenLog;

/**
 * Licence properties of a product.
 * <p>
 * There is no licence validator in this code base, so no licence is ever recognised as valid:
 * {@link #isValid()} and every part check return false, and {@link #getOptionalString(String, String)}
 * always returns the default. The program runs in its unlicensed mode.
 */
public class CcPropertiesManager
{
	private final String product;
	private final int majorVersion;
	private final int minorVersion;
	private final File file;

	/**
	 * Product and version are only used in the log line of init.
	 */
	public CcPropertiesManager(String product, int majorVersion, int minorVersion, File file)
	{
		this.product = product;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.file = file;
	}

	public void init()
	{
		// init has no other effect than this log line, and only when GenLog reports trace level 4.
		if(GenLog.isTracelevel(4))
		{
			GenLog.dumpDebugMessage("CcPropertiesManager.init: " + product + " " + majorVersion + "." + minorVersion
					+ " - no licence validator, running unlicensed");
		}
	}

	/** True if the licence file is there; this says nothing about its validity. */
	public boolean exists()
	{
		// A null file counts as missing, and so does a directory at that path.
		return file != null && file.isFile();
	}

	public boolean isValid()
	{
		return false;
	}

	public boolean isKeyValid()
	{
		return false;
	}

	public boolean isVersionValid()
	{
		return false;
	}

	public boolean isProductValid()
	{
		return false;
	}

	public boolean isHardwareValid()
	{
		return false;
	}

	/** No licence values are available, so this is always def. */
	public String getOptionalString(String key, String def)
	{
		return def;
	}
}
