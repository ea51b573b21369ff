package net.brarara.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

/**
 * Properties with typed getters that fall back to a default when a value is missing or cannot be
 * parsed. No getter throws.
 */
public class GenProperties extends Properties {

	private static final long serialVersionUID = 1L;

	public GenProperties() {
		super();
	}

	/** A copy of all (string) entries of <code>p</code>, including its defaults. */
	public GenProperties(Properties p) {
		super();
		if (p != null) {
			// stringPropertyNames includes the defaults of p and skips non-string entries; the
			// copy holds them as plain entries without a defaults chain.
			for (String key : p.stringPropertyNames()) {
				setProperty(key, p.getProperty(key));
			}
		}
	}

	/** Adds the entries of a properties file. */
	public void loadFromFile(File file) throws IOException {
		// Keys already present are overwritten. The stream is read as ISO 8859-1 and closed even
		// when loading fails.
		try (InputStream in = new FileInputStream(file)) {
			load(in);
		}
	}

	/** true for "true", "yes", "on", "1"; false for "false", "no", "off", "0" (any case); else the default. */
	public boolean getOptionalBoolean(String key, boolean def) {
		String v = getProperty(key);
		if (v == null) {
			return def;
		}
		// Locale.ROOT makes the case folding independent of the default locale.
		switch (v.trim().toLowerCase(Locale.ROOT)) {
			case "true":
			case "yes":
			case "on":
			case "1":
				return true;
			case "false":
			case "no":
			case "off":
			case "0":
				return false;
			default:
				return def;
		}
	}

	public int getOptionalInt(String key, int def) {
		String v = getProperty(key);
		if (v == null) {
			return def;
		}
		try {
			// "1.5", inner blanks or values beyond the int range give the default.
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The value, or the default when it is missing, cannot be parsed or lies outside min..max. */
	public int getOptionalInt(String key, int def, int min, int max) {
		String v = getProperty(key);
		if (v == null) {
			return def;
		}
		try {
			int i = Integer.parseInt(v.trim());
			// Both bounds are inclusive: with min 1 and max 10, "0" gives def and "10" gives 10.
			return i < min || i > max ? def : i;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public double getOptionalDouble(String key, double def) {
		String v = getProperty(key);
		if (v == null) {
			return def;
		}
		try {
			// "NaN" and "Infinity" parse and are returned, not replaced by the default.
			return Double.parseDouble(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public String getOptionalString(String key, String def) {
		// An empty value is returned as it is; only a missing key gives the default.
		return getProperty(key, def);
	}

	/**
	 * The values of <code>baseKey.0</code>, <code>baseKey.1</code>, ... in index order. The scan stops
	 * after <code>gap</code> missing indices in a row. Never null (an empty array when there is none).
	 */
	public String[] getStringArrayFromList(String baseKey, int gap) {
		ArrayList<String> list = new ArrayList<String>();
		int notFound = 0;
		// Example with gap 2 and keys .0, .1, .3: .2 is one miss, .3 resets the count, .4 and .5
		// end the scan with three values.
		for (int idx = 0; idx < Integer.MAX_VALUE; idx++) {
			String v = getProperty(baseKey + "." + idx);
			if (v != null) {
				list.add(v);
				notFound = 0;
			} else {
				notFound++;
				// A gap below 1 counts as 1, so the scan ends at the first missing index.
				if (notFound >= Math.max(1, gap)) {
					break;
				}
			}
		}
		return list.toArray(new String[list.size()]);
	}
}
