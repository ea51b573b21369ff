/*
 * Chooses between plain and SSL client sockets for several connection types: 0 for general use,
 * plus TYPE_RMI_XML, TYPE_DRIVER and TYPE_AMDX_RMD. init(type) reads key store and trust store
 * paths from system properties into static per-type maps, and marks the type as SSL-enabled when
 * either path is present. Every createCcSocket overload then asks shouldDoSSL(type). If it is
 * true, the overload takes a cached SSLSocketFactory for that type; otherwise it opens a plain
 * Socket. Type 0 uses the JVM default factory, which init(0) feeds by filling unset javax.net.ssl
 * properties, while other types get an SSLContext built from their own stores. RMI sockets use a
 * separate factory cache reached through CcRMIClientSocketFactory, so init must run before the
 * first socket of a type is requested.
 */
package de.elbevia.base.net;

import static net.brarara.util.RmiUtilLoader.GenLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import net.brarara.util.FileUtil;
import net.brarara.util.RmiUtilLoader;
import net.brarara.util.WildCardFileFilter;

/**
 * Wrapper around Socket to implement SSL or not.
 */
public class CcSocket {
    /**
     * Connection type keys for the per-type maps; 0 is the general type and has no constant. The
     * numeric order matters: init only searches for a fallback trust store for types below
     * TYPE_AMDX_RMD.
     */
    public static final int TYPE_RMI_XML    = 1;
    public static final int TYPE_DRIVER     = 2;
    public static final int TYPE_AMDX_RMD   = 4;

    /**
     * Per-type SSL switch. init only ever stores true here, so a type that was never initialised,
     * or had no store, reads as false in shouldDoSSL.
     */
    private static volatile Map<Integer, Boolean>            doSSL        = new HashMap<>();
    /**
     * Socket factories cached per type by getSSLSocketFactory; an entry, once stored, is kept even
     * if init later changes the store paths.
     */
    private static volatile Map<Integer, SSLSocketFactory>   factory      = new HashMap<>();
    /**
     * Key store file path per type, filled by init and read by createSslSocketFactory; a null
     * value means no key store was configured.
     */
    private static volatile Map<Integer, String >            ccKeyStore   = new HashMap<>();
    /**
     * Trust store file path per type, filled by init or by the AllTrustStore file search; a null
     * value makes createSslSocketFactory leave trust managers unset.
     */
    private static volatile Map<Integer, String >            ccTrustStore = new HashMap<>();
    /**
     * Returned by getRMIClientSocketFactory whenever it is non-null, even when SSL is active for
     * the requested type.
     */
    private static RMIClientSocketFactory                    rmiClientSocketFactory = null;
    /**
     * RMI factory cache, kept apart from the factory map, so the same type may have one SSLContext
     * here and another there.
     */
    private static volatile Map<Integer, SSLSocketFactory>   sslFactoriesForRmi     = new HashMap<>();
    /**
     * Optional hook, called just before a trust store password is looked up for a custom
     * SSLContext.
     */
    private static CcCertificateManagerEnabled               ccCertificateManagerEnabled = null;

    public static final boolean shouldDoSSL(){
        // Checks the general type 0.
        return shouldDoSSL(0);
    }
    /**
     * SSL is done for a type once init() found a key store or trust store for it.
     */
    public static final boolean shouldDoSSL( int type ){
        // Types never passed to init have no entry and yield false.
        if(doSSL.containsKey(type)){
            return doSSL.get(type);
        }
        return false;
    }

    /**
     * Stored statically and used by every later createSslSocketFactory call, so it should be set
     * before the first custom factory is built.
     */
    public static void setCcCertificateManagerEnabled( CcCertificateManagerEnabled ccCertificateManagerEnabled ) {
        CcSocket.ccCertificateManagerEnabled = ccCertificateManagerEnabled;
    }

    public synchronized static void init() {
        // Initialises the general type 0, which also feeds the JVM-wide javax.net.ssl properties.
        init(0);
    }

    public synchronized static void init( int type ) {
        // Each branch reads the property names for its type; any other type number reads none here
        // and can only gain a trust store through the file search below. Calling init again
        // overwrites the paths, but factories already cached keep the stores they were built with.
        if( type == 0 ) {
            ccTrustStore.put(type, System.getProperty("de.elbevia.net.ssl.trustStore"));
            ccKeyStore.put(type, System.getProperty("de.elbevia.net.ssl.keyStore"));
        } else if( type == TYPE_RMI_XML ) {
            ccTrustStore.put(type, System.getProperty("de.elbevia.rmixml.ssl.trustStore"));
            ccKeyStore.put(type, System.getProperty("de.elbevia.rmixml.ssl.keyStore"));
        } else if( type == TYPE_DRIVER ) {
            // For the driver type, a client-specific key store property wins; if it is unset, the
            // general net key store property is used as the default.
            ccKeyStore.put(type, System.getProperty("de.elbevia.driver.ssl.client.keyStore",System.getProperty("de.elbevia.net.ssl.keyStore")));
            // The lookup is only repeated when the general key store property is unset too. The
            // result then depends only on the second driver property, so both driver property
            // names are honoured.
            if( ccKeyStore.get(type) == null ) {
                ccKeyStore.put(type, System.getProperty("de.elbevia.driver.ssl.keyStore",System.getProperty("de.elbevia.net.ssl.keyStore")));
            }
            ccTrustStore.put(type, System.getProperty("de.elbevia.driver.ssl.trustStore",System.getProperty("de.elbevia.net.ssl.trustStore")));
        } else if( type == TYPE_AMDX_RMD ) {
            ccKeyStore.put(type, System.getProperty("de.elbevia.amdx.rmd.ssl.keyStore"));
            ccTrustStore.put(type, System.getProperty("de.elbevia.amdx.rmd.ssl.trustStore"));
        }
        // Fallback for types 0, 1 and 2 (and negative numbers) when no trust store path is set. It
        // applies only if the RMI/XML key store property exists, and then looks for a file
        // matching *AllTrustStore* under properties/SSL relative to the working directory.
        if(( !ccTrustStore.containsKey(type) || ccTrustStore.get(type) == null ) && System.getProperty("de.elbevia.rmixml.ssl.keyStore") != null && type < TYPE_AMDX_RMD) {
            try {
                ArrayList fileList2 = FileUtil.getFileList2(new File("properties" + File.separator + "SSL"), new WildCardFileFilter("*AllTrustStore*"), true);
                if( fileList2 != null && fileList2.size() > 0 ) {
                    // Takes the first file of the list; if several match, the choice depends on
                    // the order FileUtil returns.
                    ccTrustStore.put(type, ((File)fileList2.get(0)).getAbsolutePath());
                    GenLog.dumpInfoMessage("CcSocket.init: set ccTrustStore to " + ccTrustStore);
                }
            } catch ( Exception e ) {GenLog.dumpExceptionError("CcSocket.init findTrustStore",e);}
        }
        // Either store alone is enough to switch SSL on. For example, a type with only a trust
        // store builds a context whose trust comes from that store.
        if( ccTrustStore.get(type) != null || ccKeyStore.get(type) != null ) {
            doSSL.put(type, true);
            GenLog.dumpFormattedMessage("CcSocket.init: SSL active for type " + getSslTypeText(type));
            // Type 0 uses SSLSocketFactory.getDefault(), whose default context reads the
            // javax.net.ssl properties when it is first created. These properties therefore only
            // take effect if init(0) runs before anything creates that default context.
            if( type == 0 ) {
                Properties properties = System.getProperties();
                if( ccTrustStore.get(type) != null ) {
                    // Values already set on the command line are never overwritten; only missing
                    // path and password properties are filled in.
                    if( properties.getProperty("javax.net.ssl.trustStore") == null ) properties.setProperty("javax.net.ssl.trustStore", ccTrustStore.get(type));
                    if( properties.getProperty("javax.net.ssl.trustStorePassword") == null ) properties.setProperty("javax.net.ssl.trustStorePassword", CcCertificates.get(ccTrustStore.get(type)));
                }
                if( ccKeyStore.get(type) != null ) {
                    if( properties.getProperty("javax.net.ssl.keyStore") == null ) properties.setProperty("javax.net.ssl.keyStore", ccKeyStore.get(type));
                    if( properties.getProperty("javax.net.ssl.keyStorePassword") == null ) properties.setProperty("javax.net.ssl.keyStorePassword", CcCertificates.get(ccKeyStore.get(type)));
                }
            }
        }
    }

    /**
     * Uses the RMI/XML type.
     */
    public synchronized static RMIClientSocketFactory getRMIClientSocketFactory( String id ) {
        return getRMIClientSocketFactory(TYPE_RMI_XML, id);
    }

    public synchronized static RMIClientSocketFactory getRMIClientSocketFactory( int type, String id ) {
        // A new factory object is made on each call while SSL is active and no stored factory
        // exists; it carries only type and id, and the SSL work happens when a socket is created.
        if( rmiClientSocketFactory == null && shouldDoSSL(type) ) {
            return new CcRMIClientSocketFactory(type, id);
        }
        return rmiClientSocketFactory;
    }

    /**
     * Uses the RMI/XML type.
     */
    public synchronized static SSLSocketFactory getSSLSocketFactoryForRmi() throws Exception {
        return getSSLSocketFactoryForRmi(TYPE_RMI_XML);
    }

    /**
     * Lazily builds and caches one factory per type. If creation throws, nothing is cached, so the
     * next call tries again, for example after the store file has been fixed.
     */
    public synchronized static SSLSocketFactory getSSLSocketFactoryForRmi( int type ) throws Exception {
        SSLSocketFactory sslFactory = sslFactoriesForRmi.get( type );
        if( sslFactory == null ) {
            sslFactory = createSslSocketFactory( type );
            sslFactoriesForRmi.put( type, sslFactory );
        }
        return sslFactory;
    }

    /**
     * Builds an SSLContext from the type's key store and, optionally, a trust store. Every
     * algorithm name can be overridden by a system property.
     */
    private static SSLSocketFactory createSslSocketFactory( int type ) throws NoSuchAlgorithmException, KeyStoreException, IOException
    , CertificateException, FileNotFoundException, UnrecoverableKeyException, KeyManagementException {
        RmiUtilLoader.GenLog.dumpInfoMessage("CcSocket.createSslSocketFactory: type=" + getSslTypeText( type ));
        SSLContext sslContext = SSLContext.getInstance(System.getProperty("de.elbevia.net.ssl.SSLContext.getInstance","TLS"));
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(System.getProperty("de.elbevia.net.ssl.KeyManagerFactory.getInstance", "SunX509"));
        // The key store and trust store types share one property name,
        // de.elbevia.net.ssl.KeyStore.getInstance, but have different defaults (Pkcs12 and JKS).
        // Setting the property switches both stores to the same format.
        KeyStore ks = KeyStore.getInstance(System.getProperty("de.elbevia.net.ssl.KeyStore.getInstance","Pkcs12"));

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(System.getProperty("de.elbevia.net.ssl.TrustManagerFactory.getInstance", "SunX509"));
        KeyStore ts = KeyStore.getInstance(System.getProperty("de.elbevia.net.ssl.KeyStore.getInstance","JKS"));

        //      ----------------  keyManagementFactory ----------------
        String ccKeyStoreValue = ccKeyStore.get( type );
        // CcCertificates maps a store path to its password; this first attempt uses the fixed
        // password.
        String ksFixPw = CcCertificates.get(ccKeyStoreValue);
        char[] ksPw = ksFixPw.toCharArray();
        try {
            ks.load(new FileInputStream(ccKeyStoreValue), ksPw);
        } catch( Exception e ) {
            GenLog.dumpExceptionError("createSslSocketFactory-ks", e);
            // On any load failure, an alternate password for the same path is tried, but only if
            // it differs from the first one.
            String ksAltPw = CcCertificates.get(ccKeyStoreValue, true);
            if (!ksFixPw.equals(ksAltPw)) {
                ks.load(new FileInputStream(ccKeyStoreValue), ksAltPw.toCharArray());
                // The password that actually opened the store must also be given to
                // keyManagerFactory.init, because key entries are unlocked with it.
                ksPw = ksAltPw.toCharArray();
            }
        }
        keyManagerFactory.init(ks, ksPw);
        KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
        // The wrapped array replaces the original, so the SSLContext only ever sees the trace
        // wrappers for X509 key managers.
        keyManagers = wrapWithTrace( keyManagers, type, ccKeyStore.get(type) );
        // ---------------------------- trustManagerFactory ----------------
        TrustManager[] trustManagers = null;
        // The presence of this property, whatever its value, takes precedence over any configured
        // trust store path.
        if( System.getProperty("de.elbevia.net.ssl.TrustStore.ClientSocket.ActivateOwnTrustStore") != null ) {
            trustManagers = CcServerSocket.getTrustManagers();
            trustManagers = wrapWithTrace( trustManagers, type, "OwnTrustStore" );
        } else if( ccTrustStore.get(type) != null ) { // without a trust store the JDK's default trust applies
            String ccTrustStoreValue = ccTrustStore.get(type);
            try {
              // Runs before the password lookup below, with the store path plus ".pwi". Failures
              // are logged and the load still proceeds.
              if(ccCertificateManagerEnabled != null) ccCertificateManagerEnabled.setTruststorePw(new File( ccTrustStoreValue+".pwi"));
            } catch( Exception e ){GenLog.dumpException(e);}

            String tsFixPw = CcCertificates.get(ccTrustStoreValue);
            char[] tsPw = tsFixPw.toCharArray();
            // Same two-step password attempt as for the key store. Here no password is kept
            // afterwards, because TrustManagerFactory.init only needs the loaded store.
            try {
                ts.load(new FileInputStream(ccTrustStoreValue), tsPw);
            } catch( Exception e ) {
                GenLog.dumpExceptionError("createSslSocketFactory-ts", e);
                String tsAltPw = CcCertificates.get(ccTrustStoreValue, true);
                if( !tsFixPw.equals(tsAltPw) ) {
                    ts.load(new FileInputStream(ccTrustStoreValue), tsAltPw.toCharArray());
                }
            }
            trustManagerFactory.init(ts);
            trustManagers = trustManagerFactory.getTrustManagers();
            trustManagers = wrapWithTrace( trustManagers, type, ccTrustStore.get(type) );
        }
        // A null SecureRandom makes SSLContext.init use its default source of randomness.
        SecureRandom sr = null;
        sslContext.init(keyManagers, trustManagers, sr);
        return sslContext.getSocketFactory();
    }

    /**
     * Returns a new array in which each X509KeyManager is wrapped for tracing and other managers
     * are copied as they are. Null or empty input is returned unchanged, and the input array
     * itself is never modified.
     */
    private static KeyManager[] wrapWithTrace( KeyManager[] keyManagers, int type, String id ) {
        if( keyManagers != null && keyManagers.length > 0 ) {
            KeyManager[] keyManagers2 = new KeyManager[keyManagers.length];
            for( int i = 0; i < keyManagers2.length; i++ ) {
                if( keyManagers[i] instanceof X509KeyManager ) {
                    keyManagers2[i] = new CcX509KeyManagerWithTrace( false, (X509KeyManager)keyManagers[i], type, id );
                } else {
                    keyManagers2[i] = keyManagers[i];
                }
            }
            keyManagers = keyManagers2;
        }
        return keyManagers;
    }

    /**
     * Same copy-and-wrap scheme for trust managers; null passes through, so the JDK default trust
     * remains in effect when no trust store was loaded.
     */
    private static TrustManager[] wrapWithTrace( TrustManager[] trustManagers, int type, String id ) {
        if( trustManagers != null && trustManagers.length > 0 ) {
            TrustManager[] trustManagers2 = new TrustManager[trustManagers.length];
            for( int i = 0; i < trustManagers2.length; i++ ) {
                if( trustManagers[i] instanceof X509TrustManager ) {
                    trustManagers2[i] = new CcX509TrustManagerWithTrace( false, (X509TrustManager)trustManagers[i], type, id );
                } else {
                    trustManagers2[i] = trustManagers[i];
                }
            }
            trustManagers = trustManagers2;
        }
        return trustManagers;
    }

    /**
     * Type 0 shares the JVM default factory, configured through init(0); every other type gets its
     * own context. The result is cached per type, and a failed build stores nothing, so the next
     * call tries again.
     */
    private synchronized static SSLSocketFactory getSSLSocketFactory( int type ) throws Exception {
        if( !factory.containsKey( type ) ) {
            if( type == 0 )
                factory.put( type, (SSLSocketFactory)SSLSocketFactory.getDefault() );
            else {
                factory.put(type, createSslSocketFactory( type ) );
            }
        }
        return factory.get( type );
    }

    /**
     * Builds trust managers through CcJdk17Utils by reflection when both that class and
     * X509ExtendedTrustManager can be loaded, and otherwise uses the anonymous X509TrustManager
     * below. It then installs the resulting factory and host name verifier as the
     * HttpsURLConnection defaults and returns the factory. It returns null if the SSLContext
     * cannot be created or initialised.
     */
    public static SSLSocketFactory disableCertificateValidation() {
        TrustManager[] trustAllCerts = null;
        boolean created = false;
        try {
            // only available on newer JDKs, otherwise fall back to a plain X509TrustManager
            Class.forName("javax.net.ssl.X509ExtendedTrustManager");
            Class ccJdk17UtilsCls = Class.forName("de.elbevia.base.jdk17.CcJdk17Utils");
            Method createTrustAllCertsTrustManagerMeth = ccJdk17UtilsCls.getMethod("createTrustAllCertsTrustManager");
            trustAllCerts = (TrustManager[])createTrustAllCertsTrustManagerMeth.invoke(null);
            created = true;
        } catch( Exception e ) {
            GenLog.dumpExceptionError("CcSocket.disableCertificateValidation: use X509TrustManager", e);
        }
        if( !created ) {
            trustAllCerts = new TrustManager[] {new X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {return new X509Certificate[0];}
                public void checkServerTrusted( X509Certificate[] certs, String authType ) throws CertificateException {}
                public void checkClientTrusted( X509Certificate[] certs, String authType ) throws CertificateException {}
            }
            };
        }

        // Create all-trusting host name verifier
        HostnameVerifier allHostsValid = new HostnameVerifier() {public boolean verify(String hostname, SSLSession session) {return true;}};
        try {
            SSLContext sc = SSLContext.getInstance(System.getProperty("de.elbevia.net.ssl.SSLContext.getInstance", "TLS"));
            sc.init(null, trustAllCerts, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sc.getSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
            HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
            GenLog.dumpInfoMessage("CcSocket.disableCertificateValidation: ok");
            return sslSocketFactory;
        } catch( Exception e ) {
            GenLog.dumpException(e);
        }
        return null;
    }

    /**
     * Create a socket with given target.
     * @param host server address
     * @param port service port
     * @return plain Socket if SSL is not active, otherwise SSLSocket
     * @throws Exception 
     */
    public static Socket createCcSocket( String host, int port ) throws Exception {
        // Always the general type; use the overload that takes a timeout and a type for other
        // types.
        int type = 0;
        Socket socket;
        if( shouldDoSSL(type) ) {
            GenLog.dumpDebugMessage("CcSocket.createCcSocket: adr=" + host + " port=" + port);
            // The socket is connected, but the TLS handshake happens on first use of its streams
            // or on an explicit startHandshake.
            SSLSocket sslSocket = (SSLSocket)getSSLSocketFactory(type).createSocket( host, port);
            GenLog.dumpDebugMessage("CcSocket.createCcSocket-2: sslSocket=" + sslSocket);
            socket = sslSocket;
        } else {
            socket = new Socket( host, port);
            GenLog.dumpDebugMessage("CcSocket.createCcSocket-2: socket=" + socket);
        }
        return socket;
    }

    /**
     * Create a socket with given target and read timeout.
     * @param host server address
     * @param port service port
     * @param timeout timeout in mseconds
     * @return plain Socket if SSL is not active, otherwise SSLSocket
     * @throws Exception 
     */
    public static Socket createCcSocket( String host, int port, int timeout ) throws Exception {
        // Delegates with the general type 0; a timeout of -1 means no timeout at all.
        return createCcSocket( host, port, timeout, 0 );
    }

    /**
     * Create a socket with given target and read timeout.
     * @param host server address
     * @param port service port
     * @param timeout timeout in mseconds
     * @param type type of factory
     * @return plain Socket if SSL is not active, otherwise SSLSocket
     * @throws Exception 
     */
    public static Socket createCcSocket( String host, int port, int timeout, int type ) throws Exception {
        Socket socket;
        if( shouldDoSSL(type) ) {
            GenLog.dumpDebugMessage("CcSocket.createCcSocket: adr=" + host + " port=" + port);
            SSLSocket sslSocket;
            SSLSocketFactory sslSocketFactory = getSSLSocketFactory(type);
            // With a timeout, a plain socket is connected first so that connect can be bounded;
            // SSL is then layered on top. For example, timeout 5000 lets the connect wait up to 5
            // s, and later reads throw SocketTimeoutException after 5 s without data.
            if( timeout != -1 ) {
              Socket fakeSocket = new Socket();
              fakeSocket.connect(new InetSocketAddress(host, port), timeout);
              fakeSocket.setSoTimeout( timeout );
              GenLog.dumpDebugMessage("CcSocket.createCcSocket: timeout="+timeout+"  socket="+fakeSocket);
              // The host name is passed on for the TLS session, and autoClose true makes closing
              // the SSL socket also close the plain socket underneath.
              sslSocket = (SSLSocket)sslSocketFactory.createSocket(fakeSocket, host, port, true);
            } else {
              sslSocket = (SSLSocket)sslSocketFactory.createSocket(host, port);
            }
            GenLog.dumpDebugMessage("CcSocket.createCcSocket-1: sslSocket=" + sslSocket);
            socket = sslSocket;
        } else {
          // The plain branch uses the same rule: -1 means an unbounded connect and no read
          // timeout, and any other value bounds both. A value of 0 means an unbounded connect and
          // read in the Socket API.
          if( timeout != -1 ) {
            Socket fakeSocket = new Socket();
            fakeSocket.connect(new InetSocketAddress(host, port), timeout);
            fakeSocket.setSoTimeout( timeout );
            GenLog.dumpDebugMessage("CcSocket.createCcSocket-2: timeout="+timeout+"  socket="+fakeSocket);
            socket = fakeSocket;
          } else {
            socket = new Socket( host, port);
            GenLog.dumpDebugMessage("CcSocket.createCcSocket-2: socket=" + socket);
          }
        }
        return socket;
    }

    /**
     * Create a socket with given target.
     * @param address server address
     * @param port service port
     * @return plain Socket if SSL is not active, otherwise SSLSocket
     * @throws Exception 
     */
    public static Socket createCcSocket( InetAddress address, int port ) throws Exception {
        // General type only, with no timeout.
        int type = 0;
        Socket socket;
        if( shouldDoSSL(type) ) {
            GenLog.dumpDebugMessage("CcSocket.createCcSocket: adr=" + address + " port=" + port);
            SSLSocket sslSocket = (SSLSocket)getSSLSocketFactory(type).createSocket( address, port );
            GenLog.dumpDebugMessage("CcSocket.createCcSocket-1: sslSocket=" + sslSocket);
            socket = sslSocket;
        } else {
            socket = new Socket( address, port );
            GenLog.dumpDebugMessage("CcSocket.createCcSocket-2: socket=" + socket);
        }
        return socket;
    }

    /**
     * Create a socket with given target.
     * @param address server address
     * @param port service port
     * @param timeout timeout in mseconds
     * @return plain Socket if SSL is not active, otherwise SSLSocket
     * @throws Exception 
     */
    public static Socket createCcSocket( InetAddress address, int port, int timeout ) throws Exception {
        // General type only, although a timeout is accepted.
        int type = 0;
        Socket socket;
        if( shouldDoSSL(type) ) {
            GenLog.dumpDebugMessage("CcSocket.createCcSocket: adr=" + address + " port=" + port);
            SSLSocket sslSocket;
            SSLSocketFactory sslSocketFactory = getSSLSocketFactory(type);
            if( timeout != -1 ) {
              Socket fakeSocket = new Socket();
              fakeSocket.connect(new InetSocketAddress(address, port), timeout);
              fakeSocket.setSoTimeout( timeout );
              GenLog.dumpDebugMessage("CcSocket.createCcSocket: timeout="+timeout+"  socket="+fakeSocket);
              // The layered socket gets the numeric address text as its host, because no host name
              // is available from the InetAddress.
              sslSocket = (SSLSocket)sslSocketFactory.createSocket(fakeSocket, address.getHostAddress(), port, true);
            } else {
              sslSocket = (SSLSocket)sslSocketFactory.createSocket(address, port);
            }
            GenLog.dumpDebugMessage("CcSocket.createCcSocket-1: sslSocket=" + sslSocket);
            socket = sslSocket;
        } else {
          if( timeout != -1 ) {
            Socket fakeSocket = new Socket();
            fakeSocket.connect(new InetSocketAddress(address, port), timeout);
            fakeSocket.setSoTimeout( timeout );
            GenLog.dumpDebugMessage("CcSocket.createCcSocket-2: timeout="+timeout+"  socket="+fakeSocket);
            socket = fakeSocket;
          } else {
            socket = new Socket( address, port);
            GenLog.dumpDebugMessage("CcSocket.createCcSocket-3: socket=" + socket);
          }
        }
        return socket;
    }

    /**
     * Create a socket with given target and local addresses.
     * @param host server address
     * @param port service port
     * @param localAddress local address
     * @param localPort local port
     * @return plain Socket if SSL is not active, otherwise SSLSocket
     * @throws Exception 
     */
    public static Socket createCcSocket(String host, int port, InetAddress localAddress, int localPort) throws Exception {
        // General type only; the local address and port are passed straight to the factory or
        // Socket constructor.
        int type = 0;
        Socket socket;
        if( shouldDoSSL(type) ) {
            GenLog.dumpDebugMessage("CcSocket.createCcSocket: adr=" + host + " port=" + port + "  localAdr=" + localAddress + "  localPort=" + localPort);
            SSLSocket sslSocket = (SSLSocket)getSSLSocketFactory(type).createSocket( host, port, localAddress, localPort );
            GenLog.dumpDebugMessage("CcSocket.createCcSocket-1: sslSocket=" + sslSocket);
            socket = sslSocket;
        } else {
            socket = new Socket( host, port, localAddress, localPort );
            GenLog.dumpDebugMessage("CcSocket.createCcSocket-2: socket=" + socket);
        }
        return socket;
    }

    /**
     * Create a socket with given target and local addresses.
     * @param address server address
     * @param port service port
     * @param localAddress local address
     * @param localPort local port
     * @return plain Socket if SSL is not active, otherwise SSLSocket
     * @throws Exception 
     */
    public static Socket createCcSocket( InetAddress address, int port, InetAddress localAddress, int localPort ) throws Exception {
        // Delegates with timeout -1 (none) and the general type 0.
        return createCcSocket( address, port, localAddress, localPort, -1, 0 );
    }

    /**
     * Create a socket with given target and local addresses.
     * @param address server address
     * @param port service port
     * @param localAddress local address
     * @param localPort local port
     * @param timeout timeout in mseconds
     * @param type type of factory
     * @return plain Socket if SSL is not active, otherwise SSLSocket
     * @throws Exception 
     */
    public static Socket createCcSocket( InetAddress address, int port, InetAddress localAddress, int localPort, int timeout, int type ) throws Exception {
        Socket socket;
        if( shouldDoSSL(type) ) {
            GenLog.dumpDebugMessage("CcSocket.createCcSocket: adr=" + address + " port=" + port + "  localAdr=" + localAddress + "  localPort=" + localPort + " timeout="+timeout);
            SSLSocket sslSocket;
            SSLSocketFactory sslSocketFactory = getSSLSocketFactory(type);
            if( timeout != -1 ) {
              Socket fakeSocket = new Socket();
              // bind must come before connect, so that the chosen local address and port are used
              // by the bounded connect.
              fakeSocket.bind(new InetSocketAddress(localAddress, localPort));
              fakeSocket.connect(new InetSocketAddress(address, port), timeout);
              fakeSocket.setSoTimeout( timeout );
              GenLog.dumpDebugMessage("CcSocket.createCcSocket: timeout="+timeout+"  socket="+fakeSocket);
              // As in the other layered cases, autoClose true ties the plain socket's lifetime to
              // the SSL socket.
              sslSocket = (SSLSocket)sslSocketFactory.createSocket(fakeSocket, address.getHostAddress(), port, true);
            } else {
              sslSocket = (SSLSocket)sslSocketFactory.createSocket(address, port, localAddress, localPort );
            }
            GenLog.dumpDebugMessage("CcSocket.createCcSocket-1: sslSocket=" + sslSocket);
            socket = sslSocket;
        } else {
            if( timeout != -1 ) {
                Socket fakeSocket = new Socket();
                fakeSocket.bind(new InetSocketAddress(localAddress, localPort));
                fakeSocket.connect(new InetSocketAddress(address, port), timeout);
                fakeSocket.setSoTimeout( timeout );
                GenLog.dumpDebugMessage("CcSocket.createCcSocket-2: timeout="+timeout+"  socket="+fakeSocket);
                socket = fakeSocket;
            } else {
                socket = new Socket( address, port, localAddress, localPort );
                GenLog.dumpDebugMessage("CcSocket.createCcSocket-3: timeout="+timeout+"  socket="+socket);
            }
        }
        return socket;
    }

    /**
     * Create a socket with given target and optional read timeout.
     * @param proxy Proxy address
     * @param host server address
     * @param port service port
     * @return plain Socket if SSL is not active, otherwise SSLSocket
     * @throws Exception 
     */
    public static Socket createCcSocket(Proxy proxy, String host, int port) throws Exception { 
      // No timeout is used, with the general type.
      return createCcSocket( proxy, host, port, -1 );
    }

    /**
     * Create a socket with given target and optional read timeout.
     * @param proxy Proxy address
     * @param host server address
     * @param port service port
     * @param timeOutInMs read timeout in milliseconds or -1 if unused
     * @return plain Socket if SSL is not active, otherwise SSLSocket
     * @throws Exception 
     */
    public static Socket createCcSocket(Proxy proxy, String host, int port, int timeOutInMs) throws Exception { 
      // Delegates with the general type 0.
      return createCcSocket( proxy, host, port, timeOutInMs, 0 );
    }

    /**
     * Create a socket with given target and optional read timeout.
     * @param proxy Proxy address
     * @param host server address
     * @param port service port
     * @param timeOutInMs read timeout in milliseconds or -1 if unused
     * @param type type of factory
     * @return plain Socket if SSL is not active, otherwise SSLSocket
     * @throws Exception 
     */
    public static Socket createCcSocket(Proxy proxy, String host, int port, int timeOutInMs, int type) throws Exception { 
      Socket socket;
      if( shouldDoSSL(type) ) {
          GenLog.dumpDebugMessage("CcSocket.createCcSocket: proxy="+proxy+" host="+host+" port="+port+" timeout="+timeOutInMs);
          SSLSocketFactory sslSocketFactory = getSSLSocketFactory(type);
          // A proxy socket cannot be created through the factory, so it is always connected by
          // hand, with or without a timeout, and then wrapped for SSL.
          Socket fakeSocket = new Socket(proxy);
          if( timeOutInMs != -1 ){
            fakeSocket.connect(new InetSocketAddress(host, port), timeOutInMs);
            fakeSocket.setSoTimeout(timeOutInMs); 
          } else {
            // Without a timeout, both connect and reads can block for as long as the network
            // allows.
            fakeSocket.connect(new InetSocketAddress(host, port));
          }
          // The target host, not the proxy, is passed here, so the TLS session is set up for the
          // end server through the proxy tunnel.
          SSLSocket sslSocket = (SSLSocket)sslSocketFactory.createSocket(fakeSocket, host, port, true);
          GenLog.dumpDebugMessage("CcSocket.createCcSocket: timeOutInMs="+timeOutInMs+" sslSocket="+sslSocket);
          socket = sslSocket;
      } else {
          Socket fakeSocket = new Socket(proxy);
          if( timeOutInMs != -1 ){
            fakeSocket.connect(new InetSocketAddress(host, port), timeOutInMs);
            fakeSocket.setSoTimeout(timeOutInMs); 
          } else {
            fakeSocket.connect(new InetSocketAddress(host, port));
          }
          GenLog.dumpDebugMessage("CcSocket.createCcSocket-2: timeOutInMs="+timeOutInMs+" socket="+fakeSocket);
          socket = fakeSocket;
      }
      return socket;
    }
    
  /**
   * Dump debug information about SSL features.
   *
   * @param sslSocket SSL socket.
   */
  private static void dumpSslInfos( SSLSocket sslSocket ) {
    // Numbering in the log starts at 1, so the first suite appears as SupportedCipherSuite-1.
    String cipherSuites[] = sslSocket.getSupportedCipherSuites();
    if( cipherSuites != null ) {
      for( int i = 0; i < cipherSuites.length; i++ ) {
        GenLog.dumpDebugMessage(
            "SupportedCipherSuite-" + (i + 1) + ": " + cipherSuites[i]);
      }
    }
    String protocols[] = sslSocket.getSupportedProtocols();
    if( protocols != null ) {
      for( int i = 0; i < protocols.length; i++ ) {
        GenLog.dumpDebugMessage(
            "SupportedProtocol-" + (i + 1) + ": " + protocols[i]);
      }
    }
  }

  /**
   * Type 0 and any unknown number are both shown as the plain text SSL.
   */
  private static String getSslTypeText(int type) {
    switch (type) {
      case TYPE_RMI_XML  : return "SSL_FOR_RMI_AND_XML";
      case TYPE_DRIVER   : return "SSL_FOR_DRIVER";
      case TYPE_AMDX_RMD : return "SSL_FOR_AMDX_RMD";
    }
    return "SSL";
  }

    /**
     * Serializable, so RMI can send it to the remote side. Only type and id travel with it; the
     * receiving JVM builds its SSL factory from its own static store configuration for that type.
     */
    public static class CcRMIClientSocketFactory implements RMIClientSocketFactory, Serializable {
        /**
         * Fixed so that serialized instances stay compatible with the receiving side's class.
         */
        public static final long serialVersionUID = 201810241002001L;

        /**
         * Only used in the log message when a socket is created.
         */
        private final String id;
        private final int    type;

        public CcRMIClientSocketFactory( int type, String id ) {
            this.type = type;
            this.id = id;
        }

        @Override
        public Socket createSocket( String host, int port )throws IOException {
            Socket socket;
            try {
                // Uses the RMI cache for this factory's type; the first call builds the SSLContext
                // and can therefore throw on missing or unreadable stores.
                SSLSocketFactory sslFactoryForRmi = getSSLSocketFactoryForRmi(type);
                if( sslFactoryForRmi != null ) {
                    SSLSocket sslSocket = (SSLSocket)sslFactoryForRmi.createSocket(host, port);
                    GenLog.dumpInfoMessage("CcSocket.CcRMIClientSocketFactory: socket=" + sslSocket
                                              + " isClient=" + (sslSocket != null ? (sslSocket).getUseClientMode() : "null")
                                              + " id=" + id);
                    // Writes every supported cipher suite and protocol to the debug log on each
                    // RMI socket creation.
                    dumpSslInfos( sslSocket );
                    socket = sslSocket;
                } else {
                    socket = new Socket(host, port);
                }
            } catch( Exception e ) {
                GenLog.dumpException( e );
                // Any failure, including checked SSL setup exceptions, becomes an IOException as
                // required by RMIClientSocketFactory. Only the text of the original exception is
                // kept in the message, and it is also logged above.
                throw new IOException( "CcSocket.CcRMIClientSocketFactory.createSocket: "+e );
            }
            return socket;
        }
    }
}
