/*
 * Builds the server sockets for the program's network services, either plain or TLS, based on
 * per-type state that init sets up. init(type) reads keystore and truststore paths from system
 * properties into per-type maps and marks the type as SSL-enabled when either path is present. For
 * type 0 it also fills in the JVM-wide javax.net.ssl properties where they are unset.
 * createCcServerSocket and the nested RMI factory then call shouldDoSSL, get an
 * SSLServerSocketFactory built from the stored paths, and can require client certificates. init
 * must run for a type before sockets of that type are created; otherwise createCcServerSocket
 * returns plain sockets and getRMIServerSocketFactory returns null.
 */
package de.elbevia.base.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import net.brarara.util.FileUtil;
import net.brarara.util.GenLog;
import net.brarara.util.RmiUtilLoader;
import net.brarara.util.WildCardFileFilter;

/**
 * Creates plain or SSL server sockets. SSL is active for a type as soon as a keystore or truststore property
 * for that type is found:<br>
 * - de.elbevia.net.ssl.keyStore and de.elbevia.net.ssl.trustStore: default values<br>
 * - de.elbevia.rmixml.ssl.keyStore and de.elbevia.rmixml.ssl.trustStore: RMI server<br>
 * - de.elbevia.driver.ssl.keyStore and de.elbevia.driver.ssl.trustStore: driver, falls back to the default values<br>
 * - de.elbevia.amdx.rmd.ssl.keyStore and de.elbevia.amdx.rmd.ssl.trustStore: AMDX RMD<br>
 * */
public class CcServerSocket
{
	/**
	 * These are the keys for every per-type map. Type 0 is the default type that the no-argument
	 * overloads use.
	 */
	public static final int TYPE_RMI_XML=1;
	public static final int TYPE_DRIVER=2;
	public static final int TYPE_AMDX_RMD=4;

	/**
	 * init only ever puts true here, so it is the presence of a key that turns SSL on for a type.
	 */
	private static volatile Map<Integer,Boolean> doSSL = new HashMap<>();
	/**
	 * getSSLServerSocketFactory fills this lazily, and an entry is never replaced, so a later init
	 * with changed paths does not affect that type's later sockets.
	 */
	private static volatile Map<Integer,SSLServerSocketFactory> ssf = new HashMap<>();
	/**
	 * Holds the store paths per type exactly as init read them. A type maps to null when its
	 * property is missing.
	 */
	private static volatile Map<Integer,String> ccKeyStore = new HashMap<>();
	private static volatile Map<Integer,String> ccTrustStore = new HashMap<>();

	private static RMIServerSocketFactory rmiSsf = null;
	private static SSLServerSocketFactory ssfForRmi = null;

	/**
	 * Optional hook that receives the truststore's ".pwi" file before the truststore password is
	 * looked up in createSslServerSocketFactory.
	 */
	private static CcCertificateManagerEnabled ccCertificateManagerEnabled=null;

	/**
	 * Used only when the own-truststore property is set; while this is null, the platform default
	 * trust managers are used instead.
	 */
	private static TrustManager[] trustManagers = null;

	public static final boolean shouldDoSSL()
	{
		return shouldDoSSL(0);
	}

	public static final boolean shouldDoSSL(int type)
	{
		// A type that init never enabled yields false rather than unboxing a null.
		return doSSL.containsKey(type)?doSSL.get(type):false;
	}

	public static final boolean shouldDoClientAuth(int type)
	{
		// The mere presence of this property disables client auth, whatever its value.
		if(System.getProperty(CcServerSocket.class.getName()+".deactivateClientAuth")!=null)
		{
			if(GenLog.isTracelevel(3))
			{
				GenLog.dumpInfoMessage(CcServerSocket.class.getSimpleName()+".shouldDoClientAuth: deactivateClientAuth !!!");
			}
			return false;
		}

		// Client auth is required only for the three named types after init has seen a store for
		// them. For example, init(TYPE_DRIVER) with a keystore gives true, while type 0 always
		// gives false.
		if(doSSL.containsKey(type))
		{
			switch(type)
			{
				case TYPE_RMI_XML:
				case TYPE_DRIVER:
				case TYPE_AMDX_RMD:return true;
				default:;
			}
		}
		return false;
	}

	public static void setCcCertificateManagerEnabled(CcCertificateManagerEnabled ccCertificateManagerEnabled)
	{
		CcServerSocket.ccCertificateManagerEnabled = ccCertificateManagerEnabled;
	}

	public synchronized static void init()
	{
		init(0);
	}

	public synchronized static void init(int type)
	{
		// Only the driver type falls back to the general properties, so a setup with only general
		// paths also enables SSL for the driver. An unknown type puts nothing and so never enables
		// SSL.
		if(type==0)
		{
			ccKeyStore.put(type, System.getProperty("de.elbevia.net.ssl.keyStore"));
			ccTrustStore.put(type, System.getProperty("de.elbevia.net.ssl.trustStore"));
		}
		else if(type==TYPE_RMI_XML)
		{
			ccKeyStore.put(type, System.getProperty("de.elbevia.rmixml.ssl.keyStore"));
			ccTrustStore.put(type, System.getProperty("de.elbevia.rmixml.ssl.trustStore"));
		}
		else if(type==TYPE_DRIVER)
		{
			ccKeyStore.put(type, System.getProperty("de.elbevia.driver.ssl.keyStore", System.getProperty("de.elbevia.net.ssl.keyStore")));
			ccTrustStore.put( type, System.getProperty("de.elbevia.driver.ssl.trustStore", System.getProperty("de.elbevia.net.ssl.trustStore")));
		}
		else if(type==TYPE_AMDX_RMD)
		{
			ccKeyStore.put(type, System.getProperty("de.elbevia.amdx.rmd.ssl.keyStore"));
			ccTrustStore.put(type, System.getProperty("de.elbevia.amdx.rmd.ssl.trustStore"));
		}

		// RMI/XML without truststore: look for an "*AllTrustStore*" file below properties/SSL
		if((!ccTrustStore.containsKey(type) || ccTrustStore.get(type)==null) && System.getProperty("de.elbevia.rmixml.ssl.keyStore")!=null && type==TYPE_RMI_XML)
		{
			try
			{
				ArrayList<File> files = FileUtil.getFileList2(new File("properties"+File.separator+"SSL"), new WildCardFileFilter("*AllTrustStore*"),true);
				if(files!=null && files.size()>0)
				{
					ccTrustStore.put(type,files.get(0).getAbsolutePath());
					RmiUtilLoader.GenLog.dumpInfoMessage("CcSocket.init: set ccTrustStore to "+ccTrustStore);
				}
			}
			catch(Exception exc)
			{
				RmiUtilLoader.GenLog.dumpExceptionError("CcSocket.init findTrustStore", exc);
			}
		}
		// Either store alone is enough to enable SSL for the type.
		if(ccTrustStore.get(type)!=null || ccKeyStore.get(type)!=null)
		{
			doSSL.put(type, true);
			RmiUtilLoader.GenLog.dumpFormattedMessage(CcServerSocket.class.getSimpleName()+".init: SSL active for type "+getSslTypeText(type));

			// The JVM-wide javax.net.ssl properties are set only for type 0, and only where not
			// already set, so explicit JVM settings take precedence.
			// SSLServerSocketFactory.getDefault, used for type 0 in getSSLServerSocketFactory,
			// reads them. Passwords come from CcCertificates, keyed by the store path.
			if(type==0)
			{
				Properties p = System.getProperties();
				if(ccTrustStore.get(type)!=null)
				{
					if(p.getProperty("javax.net.ssl.trustStore")==null)
					{
						p.setProperty("javax.net.ssl.trustStore", ccTrustStore.get(type));
					}
					if(p.getProperty("javax.net.ssl.trustStorePassword")==null)
					{
						p.setProperty("javax.net.ssl.trustStorePassword", CcCertificates.get(ccTrustStore.get(type)));
					}
				}
				if(ccKeyStore.get(type)!=null)
				{
					if(p.getProperty("javax.net.ssl.keyStore")==null)
					{
						p.setProperty("javax.net.ssl.keyStore", ccKeyStore.get(type));
					}
					if(p.getProperty("javax.net.ssl.keyStorePassword")==null)
					{
						p.setProperty("javax.net.ssl.keyStorePassword", CcCertificates.get(ccKeyStore.get(type)));
					}
				}
			}
		}
	}

	public synchronized static RMIServerSocketFactory getRMIServerSocketFactory(String name)
	{
		return getRMIServerSocketFactory(TYPE_RMI_XML, name);
	}

	/**
	 * Returns null when the type is not SSL-enabled, and callers must handle that null.
	 */
	public synchronized static RMIServerSocketFactory getRMIServerSocketFactory(int type, String name)
	{
		if(shouldDoSSL(type))
		{
			return new CcRMIServerSocketFactory(type, name);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Provides the SSL server socket factory for RMI
	 *
	 * @return The SSL Server Socket Factory
	 * @throws Exception
	 *             General error
	 */
	private synchronized static SSLServerSocketFactory getSSLServerSocketFactoryForRmi() throws Exception
	{
		return getSSLServerSocketFactoryForRmi(TYPE_RMI_XML);
	}

	/**
	 * Unlike getSSLServerSocketFactory, this skips the ssf cache, so every RMI server socket gets
	 * a freshly built SSLContext that rereads both stores.
	 */
	private synchronized static SSLServerSocketFactory getSSLServerSocketFactoryForRmi(int type) throws Exception
	{
		return createSslServerSocketFactory(type);//really creates the SSLServerSocketFactory
	}

	private static SSLServerSocketFactory createSslServerSocketFactory(int type)
			throws NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException,
			FileNotFoundException, UnrecoverableKeyException, KeyManagementException
	{
		if(GenLog.isTracelevel(3))
		{
			GenLog.dumpInfoMessage(CcServerSocket.class.getSimpleName()+".createSslServerSocketFactory: type="+getSslTypeText(type));
		}

		// Algorithm and store-type names come from system properties with defaults. The keystore
		// and truststore types share one property name, so setting that property changes both.
		SSLContext sslContext = SSLContext.getInstance(System.getProperty("de.elbevia.net.ssl.SSLContext.getInstance", "TLS"));

		// First initialize the key and trust material
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(System.getProperty("de.elbevia.net.ssl.KeyManagerFactory.getInstance", "SunX509"));
		KeyStore ks = KeyStore.getInstance(System.getProperty("de.elbevia.net.ssl.KeyStore.getInstance", "Pkcs12"));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(System.getProperty("de.elbevia.net.ssl.TrustManagerFactory.getInstance", "SunX509"));
		KeyStore ts = KeyStore.getInstance(System.getProperty("de.elbevia.net.ssl.KeyStore.getInstance", "JKS"));


		String keyStoreName=ccKeyStore.get(type);
		String keyStorePw=CcCertificates.get(keyStoreName);
		// The password is looked up in CcCertificates by the keystore path.
		char[] passphrase = keyStorePw.toCharArray();

		try
		{
			ks.load(new FileInputStream(keyStoreName), passphrase);
		}
		catch(Exception exc)
		{
			GenLog.dumpExceptionErrorWithoutHookProcessing("createSslServerSocketFactory-ks: store="+keyStoreName, exc);
			// If loading fails, a second lookup with the flag true yields an alternative password.
			// The store is reloaded with it only when it differs, and it then becomes the
			// passphrase passed to kmf.init.
			String passphrase1x = CcCertificates.get(keyStoreName, true);
			if(!keyStorePw.equals(passphrase1x))
			{
				ks.load(new FileInputStream(keyStoreName), passphrase1x.toCharArray());
				passphrase = passphrase1x.toCharArray();
			}
		}
		// kmf.init gets the passphrase the store was loaded with, so the key password must
		// match that one.
		kmf.init(ks, passphrase);

		KeyManager[] keyManagers = kmf.getKeyManagers();
		// Each X509 key manager is wrapped in a tracing delegate tagged with the type and store
		// name; other kinds are kept unchanged.
		keyManagers=wrapWithTrace(keyManagers,type,keyStoreName);

		TrustManager[] trustManagers = null;

		// With this property set, trust comes from setTrustManagers or the platform default, and
		// the per-type truststore file is not read at all.
		if(System.getProperty("de.elbevia.net.ssl.TrustStore.ServerSocket.ActivateOwnTrustStore")!=null)
		{
			trustManagers = getTrustManagers();
			trustManagers=wrapWithTrace(trustManagers,type,"OwnTrustStore");
		}
		else
		{
			String trustStoreName=ccTrustStore.get(type);
			try
			{
				if(ccCertificateManagerEnabled!=null)
				{
					// The ".pwi" file sits next to the truststore path. Errors from the hook are
					// logged and ignored, so they do not stop the factory from being built.
					ccCertificateManagerEnabled.setTruststorePw(new File(trustStoreName+".pwi"));
				}
			}
			catch(Exception ex)
			{
				GenLog.dumpException(ex,CcServerSocket.class.getSimpleName()+".ccCertificateManagerEnabled.setTruststorePw", false, false);
			}
			String trustStorePw=CcCertificates.get(trustStoreName);
			char[] trustPassphrase = trustStorePw.toCharArray();

			try
			{
				ts.load(new FileInputStream(trustStoreName), trustPassphrase);
			}
			catch(Exception exc)
			{
				GenLog.dumpExceptionErrorWithoutHookProcessing("createSslServerSocketFactory-ts", exc);
				// This is the same password fallback as for the keystore. The passphrase is not
				// kept afterwards because tmf.init takes none.
				String trustPassphrase1x = CcCertificates.get(trustStoreName, true);
				if(!trustStorePw.equals(trustPassphrase1x))
				{
					ts.load(new FileInputStream(trustStoreName), trustPassphrase1x.toCharArray());
				}
			}
			tmf.init(ts);

			trustManagers = tmf.getTrustManagers();
			trustManagers=wrapWithTrace(trustManagers,type,trustStoreName);
		}

		// A null SecureRandom lets the SSLContext use its default randomness source.
		sslContext.init(keyManagers, trustManagers, null);
		return sslContext.getServerSocketFactory();
	}

	/**
	 * Returns the input unchanged when it is null or empty; otherwise it returns a new array of
	 * the same length and leaves the input untouched. The debug flag is fixed to true for every
	 * wrapper.
	 */
	private static KeyManager[] wrapWithTrace(KeyManager[] keyManagers, int type, String storeName)
	{
		if(keyManagers!=null && keyManagers.length>0)
		{
			KeyManager[] keyManagers2=new KeyManager[keyManagers.length];
			final boolean debug=true;
			for(int i=0;i<keyManagers2.length;i++)
			{
				if(keyManagers[i] instanceof X509KeyManager)
				{
					keyManagers2[i]=new CcX509KeyManagerWithTrace(debug, (X509KeyManager)keyManagers[i], type, storeName);
				}
				else
				{
					keyManagers2[i]=keyManagers[i];
				}
			}
			keyManagers=keyManagers2;
		}
		return keyManagers;
	}

	private static TrustManager[] wrapWithTrace(TrustManager[] trustManagers, int type, String storeName)
	{
		if(trustManagers!=null && trustManagers.length>0)
		{
			TrustManager[] trustManagers2=new TrustManager[trustManagers.length];
			final boolean debug=true;
			for(int i=0;i<trustManagers2.length;i++)
			{
				if(trustManagers[i] instanceof X509TrustManager)
				{
					trustManagers2[i]=new CcX509TrustManagerWithTrace(debug, (X509TrustManager)trustManagers[i], type, storeName);
				}
				else
				{
					trustManagers2[i]=trustManagers[i];
				}
			}
			trustManagers=trustManagers2;
		}
		return trustManagers;
	}

	public static void setTrustManager(TrustManager trustManager)
	{
		setTrustManagers(new TrustManager[] { trustManager });
	}

	/**
	 * Only factories built afterwards see the new managers. Factories already cached in ssf keep
	 * the ones they were built with.
	 */
	public static void setTrustManagers(TrustManager[] trustManagers)
	{
		CcServerSocket.trustManagers = trustManagers;
	}

	public static TrustManager[] getTrustManagers()
	{
		return trustManagers != null ? trustManagers : getDefaultTrustManagers();
	}

	// Fallback: the trust managers of the platform's default truststore.
	static TrustManager[] getDefaultTrustManagers()
	{
		try
		{
			// Passing a null KeyStore makes the factory use the platform's default truststore. On
			// failure the error is logged and an empty array is returned.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			return tmf.getTrustManagers();
		}
		catch(NoSuchAlgorithmException | KeyStoreException exc)
		{
			RmiUtilLoader.GenLog.dumpExceptionError(CcServerSocket.class.getSimpleName()+".getDefaultTrustManagers", exc);
			return new TrustManager[0];
		}
	}

	private synchronized static SSLServerSocketFactory getSSLServerSocketFactory(int type)
			throws Exception
	{
		// The first call for a type builds the factory and caches it. Type 0 uses the JVM default
		// factory, which is configured from the javax.net.ssl properties that init(0) may have
		// set.
		if(!ssf.containsKey(type))
		{
			if(type==0)
			{
				ssf.put(type,(SSLServerSocketFactory) SSLServerSocketFactory.getDefault());
			}
			else
			{
				ssf.put(type,createSslServerSocketFactory(type));
			}
		}
		return ssf.get(type);
	}

	public static ServerSocket createCcServerSocket(int port) throws Exception
	{
		// A backlog of 50 is used here.
		return createCcServerSocket(port, 50); // same as the ServerSocket default
	}

	public static ServerSocket createCcServerSocket(int port, int backlog) throws Exception
	{
		return createCcServerSocket(port, backlog, null);
	}

	/**
	 * A null bindAddr makes the ServerSocket accept connections on all local addresses.
	 */
	public static ServerSocket createCcServerSocket(int port, int backlog, InetAddress bindAddr) throws Exception
	{
		// Type 0 is the general type, whose SSL sockets never require client auth.
		return createCcServerSocket(port, backlog, bindAddr, 0);
	}

	public static ServerSocket createCcServerSocket(int port, int backlog, InetAddress bindAddr, int type)
			throws Exception
	{
		if(GenLog.isTracelevel(4))
		{
			GenLog.dumpDebugMessage(CcServerSocket.class.getSimpleName()+".createCcServerSocket: port="+port+" backlog="+backlog+" bindAdr="+bindAddr+" type="+type);
		}

		ServerSocket srv;

		if(shouldDoSSL(type))
		{
			SSLServerSocketFactory ssf = getSSLServerSocketFactory(type);
			SSLServerSocket ss = (SSLServerSocket) ssf.createServerSocket(port, backlog, bindAddr);
			// Client certificates are demanded only when shouldDoClientAuth agrees, so the
			// deactivate property and type 0 both leave this socket accepting clients without
			// certificates.
			if(shouldDoClientAuth(type))
			{
				ss.setNeedClientAuth(true); // Force mutual auth
			}
			srv = ss;
			if(GenLog.isTracelevel(3))
			{
				RmiUtilLoader.GenLog.dumpInfoMessage(CcServerSocket.class.getSimpleName()+".createCcServerSocket: "+ss+" clientAuth="+(ss!=null?ss.getNeedClientAuth():"null"));
			}
			// At trace level 4, logs the supported (not the enabled) cipher suites and protocols,
			// numbered from 1.
			dumpSslInfos(ss);
		}
		else
		{
			ServerSocket ss = new ServerSocket(port, backlog, bindAddr);
			srv = ss;
		}
		return (srv);
	}

	private static void dumpSslInfos(SSLServerSocket ss)
	{
		if(GenLog.isTracelevel(4))
		{
			String[] cipherSuites = ss.getSupportedCipherSuites();
			String msg = null;
			if(cipherSuites!=null)
			{
				// Each entry goes to its own log line, and msg is overwritten every pass.
				for(int i=0; i<cipherSuites.length; i++)
				{
					msg = "SupportedCipherSuite-"+(i+1)+": "+cipherSuites[i];
					GenLog.dumpMessage(msg);
				}
			}
			String[] protocols = ss.getSupportedProtocols();
			if(protocols!=null)
			{
				for(int i=0; i<protocols.length; i++)
				{
					msg = "SupportedProtocol-"+(i+1)+": "+protocols[i];
					GenLog.dumpMessage(msg);
				}
			}
		}
	}

	/**
	 * The returned text is used only in log messages. Type 0 and unknown types both read "SSL".
	 */
	private static String getSslTypeText(int type)
	{
		switch(type)
		{
			case TYPE_RMI_XML:return "SSL_FOR_RMI_AND_XML";
			case TYPE_DRIVER:return "SSL_FOR_DRIVER";
			case TYPE_AMDX_RMD:return "SSL_FOR_AMDX_RMD";
			default:return "SSL";
		}
	}

	/**
	 * Holds only the type and an id; the id appears only in log lines. The SSL factory is fetched
	 * anew on every createServerSocket call.
	 */
	public static class CcRMIServerSocketFactory implements RMIServerSocketFactory, Serializable
	{
		public static final long serialVersionUID = 201810241002001L;

		private final int type;
		private final String id;

		public CcRMIServerSocketFactory(int type, String id)
		{
			this.type = type;
			this.id = id;
		}

		public ServerSocket createServerSocket(int port) throws IOException
		{
			try
			{
				SSLServerSocketFactory ssf = CcServerSocket.getSSLServerSocketFactoryForRmi(type);
				SSLServerSocket ss = (SSLServerSocket) ssf.createServerSocket(port);
				// Unlike createCcServerSocket, this path forces client auth regardless of the
				// deactivate property.
				ss.setNeedClientAuth(true); // Force mutual auth
				if(GenLog.isTracelevel(3))
				{
					RmiUtilLoader.GenLog.dumpInfoMessage(CcServerSocket.class.getSimpleName()+".CcRMIServerSocketFactory.createServerSocket: "+ss+" clientAuth="
							+(ss!=null?ss.getNeedClientAuth():"null")+" id="+id);
				}
				dumpSslInfos(ss);
				return (ss);
			}
			catch(Exception ex)
			{
				RmiUtilLoader.GenLog.dumpException(ex);
				// Any failure, including a store that cannot be loaded, is logged and rethrown as
				// an IOException carrying only the original exception's text, since the interface
				// method allows only IOException.
				throw new IOException(CcServerSocket.class.getSimpleName()+".CcRMIServerSocketFactory.createServerSocket: "+ex);
			}
		}
	}
}
