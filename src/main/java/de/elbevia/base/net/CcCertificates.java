package de.elbevia.base.net;

import java.io.File;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Passwords of key and trust store files, taken from the configuration (system properties). A store
 * is configured by a property whose key ends with "keyStore" or "trustStore", for example
 * de.elbevia.net.ssl.keyStore or de.elbevia.driver.ssl.trustStore. Its password is the property of
 * the same key plus "Password" (de.elbevia.net.ssl.keyStorePassword), and the password to try when
 * that one does not open the store is the key plus "Password.alternative".
 */
public final class CcCertificates
{
	private static final String PASSWORD = "Password";
	private static final String ALTERNATIVE = "Password.alternative";

	private CcCertificates()
	{
	}

	/**
	 * @param storePath path of the key or trust store, as configured
	 * @return the configured password
	 * @throws IllegalStateException when no password is configured for the store
	 */
	public static String get(String storePath)
	{
		return get(storePath, false);
	}

	/**
	 * @param storePath   path of the key or trust store, as configured
	 * @param alternative true for the password to try when the first one fails; without an
	 *                    alternative password the first one is returned
	 * @return the configured password
	 * @throws IllegalStateException when no password is configured for the store
	 */
	public static String get(String storePath, boolean alternative)
	{
		// The first password must exist even when the alternative is asked for; otherwise get
		// throws.
		String password = find(storePath, PASSWORD);
		if(password==null)
		{
			throw new IllegalStateException("CcCertificates: no password configured for store "+storePath
					+" (set the property <store property>"+PASSWORD+")");
		}
		if(alternative)
		{
			// Without an alternative the first password is returned, so a retry uses the same
			// password again.
			String alternativePassword = find(storePath, ALTERNATIVE);
			if(alternativePassword!=null)
			{
				return alternativePassword;
			}
		}
		return password;
	}

	private static String find(String storePath, String suffix)
	{
		// A null path matches no store, so get throws IllegalStateException for it.
		if(storePath==null)
		{
			return null;
		}
		// Paths are compared as absolute files, so "certs/a.jks" matches its absolute form; ".."
		// and links are not resolved.
		File store = new File(storePath).getAbsoluteFile();
		Properties properties = System.getProperties();
		// Sorted keys make the result repeatable when several properties name the same store: the
		// first key in name order that has the password wins.
		for(String key : new TreeSet<>(properties.stringPropertyNames()))
		{
			if(key.endsWith("keyStore") || key.endsWith("trustStore"))
			{
				String value = properties.getProperty(key);
				if(value!=null && new File(value).getAbsoluteFile().equals(store))
				{
					String password = properties.getProperty(key+suffix);
					if(password!=null)
					{
						return password;
					}
				}
			}
		}
		return null;
	}
}
