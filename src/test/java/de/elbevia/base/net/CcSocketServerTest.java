/*
 * Tests the socket server and client over loopback on a free port, using a listener that answers
 * with the request text behind a prefix. The first test makes a plain exchange; the TLS tests
 * first build a PKCS12 key store and a trust store with the JDK's keytool in a temporary folder.
 * They write the store paths and the password into system properties and only then call init for
 * the server socket and socket types, so that the types read these stores. Another test checks
 * CcX509TrustManager against the generated certificate, and the last one checks how CcCertificates
 * looks up store passwords in system properties.
 */
package de.elbevia.base.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CcSocketServerTest
{
	/** Answers "pong:" + request, and "tls:" in front when the connection is encrypted. */
	static class PongListener extends CcSimpleSocketServerListener
	{
		@Override
		public byte[] computeData(byte[] inBytes, CcSocketServer socketServer, Socket worker)
		{
			String prefix = worker instanceof SSLSocket ? "tls:" : "";
			return (prefix+"pong:"+new String(inBytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
		}
	}

	/**
	 * Binds to port 0 so the system picks an unused port, then closes that socket and returns the
	 * port number for the server to bind again.
	 */
	static int freePort() throws Exception
	{
		try(ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/**
	 * Polls every 20 ms for up to 10 seconds until the server reports a bound address, so the
	 * client does not connect too early; when the time runs out, the server is returned anyway.
	 */
	static CcSocketServer startServer(int port, int type) throws Exception
	{
		CcSocketServer server = new CcSocketServer("127.0.0.1", port).setType(type);
		server.setListener(new PongListener());
		server.start();
		long end = System.currentTimeMillis()+10000;
		while(server.getBoundIpAdr()==null && System.currentTimeMillis()<end)
		{
			Thread.sleep(20);
		}
		return server;
	}

	@Test
	void plainExchange() throws Exception
	{
		int port = freePort();
		// Type 0 is the plain mode here: the expected answer has no "tls:" prefix.
		CcSocketServer server = startServer(port, 0);
		try
		{
			byte[] answer = new CcSocketServerClient("127.0.0.1", port).sendAndReceiveData("ping".getBytes(StandardCharsets.UTF_8));
			assertEquals("pong:ping", new String(answer, StandardCharsets.UTF_8));
		}
		finally
		{
			server.stop();
		}
	}

	/**
	 * Runs keytool from the running JDK's bin folder, so no keytool needs to be on the path. Error
	 * output is merged into standard output and read to the end before waiting, which keeps the
	 * process from stalling on a full pipe. A run longer than 60 seconds or a non-zero exit code
	 * ends the test with an exception.
	 */
	static void keytool(String... args) throws Exception
	{
		String[] cmd = new String[args.length+1];
		cmd[0] = System.getProperty("java.home")+File.separator+"bin"+File.separator+"keytool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		if(!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue()!=0)
		{
			throw new IllegalStateException("keytool failed: "+String.join(" ", cmd));
		}
	}

	/** Mutual TLS (type DRIVER) with a key store and a trust store made here; passwords from the settings. */
	@Test
	void tlsExchange(@TempDir Path dir) throws Exception
	{
		// keyAndTrustStore returns its values in a fixed order: the key store path, the trust
		// store path, then the one password shared by both stores.
		String[] stores = keyAndTrustStore(dir);
		String ks = stores[0];
		String ts = stores[1];
		String pw = stores[2];

		System.setProperty("de.elbevia.driver.ssl.keyStore", ks);
		System.setProperty("de.elbevia.driver.ssl.keyStorePassword", pw);
		System.setProperty("de.elbevia.driver.ssl.trustStore", ts);
		System.setProperty("de.elbevia.driver.ssl.trustStorePassword", pw);
		// Both init calls come after the properties are set, so the server side and the client
		// side of the driver type read the generated stores.
		CcServerSocket.init(CcServerSocket.TYPE_DRIVER);
		CcSocket.init(CcSocket.TYPE_DRIVER);
		assertTlsExchange(CcSocket.TYPE_DRIVER);
	}

	/** A server and a client of the type exchange a line over TLS. */
	static void assertTlsExchange(int type) throws Exception
	{
		int port = freePort();
		CcSocketServer server = startServer(port, type);
		try
		{
			byte[] answer = new CcSocketServerClient("127.0.0.1", port).setType(type)
					.sendAndReceiveData("ping".getBytes(StandardCharsets.UTF_8));
			assertEquals("tls:pong:ping", new String(answer, StandardCharsets.UTF_8));
		}
		finally
		{
			server.stop();
		}
	}

	/** A key store and a trust store holding its certificate, made here; returns {key store, trust store, password}. */
	static String[] keyAndTrustStore(Path dir) throws Exception
	{
		// A random password per run. The certificate is valid for two days, and its CN is the
		// loopback address the client connects to.
		String pw = UUID.randomUUID().toString();
		String ks = dir.resolve("ks.p12").toString();
		String ts = dir.resolve("ts.p12").toString();
		String cert = dir.resolve("cert.cer").toString();
		keytool("-genkeypair", "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
				"-storetype", "PKCS12", "-keystore", ks, "-storepass", pw);
		// Exporting the self-signed certificate and importing it into a second store yields a
		// trust store that trusts exactly that key.
		keytool("-exportcert", "-alias", "test", "-keystore", ks, "-storepass", pw, "-file", cert);
		keytool("-importcert", "-noprompt", "-alias", "test", "-file", cert, "-storetype", "PKCS12", "-keystore", ts, "-storepass", pw);
		return new String[] { ks, ts, pw };
	}

	/** Mutual TLS (type AMDX_RMD) where the client has a key store but no trust store of its own: the JDK's default trust applies. */
	@Test
	void tlsClientWithoutTrustStoreUsesTheDefaultTrust(@TempDir Path dir) throws Exception
	{
		String[] stores = keyAndTrustStore(dir);
		System.setProperty("de.elbevia.amdx.rmd.ssl.keyStore", stores[0]);
		System.setProperty("de.elbevia.amdx.rmd.ssl.keyStorePassword", stores[2]);
		System.setProperty("de.elbevia.amdx.rmd.ssl.trustStore", stores[1]);
		System.setProperty("de.elbevia.amdx.rmd.ssl.trustStorePassword", stores[2]);
		CcServerSocket.init(CcServerSocket.TYPE_AMDX_RMD);
		// The type's trust store property is removed after the server's init but before the
		// client's, so only the client side ends up without a trust store of its own.
		System.clearProperty("de.elbevia.amdx.rmd.ssl.trustStore");
		CcSocket.init(CcSocket.TYPE_AMDX_RMD);
		// The JDK's default trust store is pointed at the generated trust store; without it, the
		// client would have no way to accept the self-signed server certificate.
		System.setProperty("javax.net.ssl.trustStore", stores[1]);
		System.setProperty("javax.net.ssl.trustStorePassword", stores[2]);
		try
		{
			assertTlsExchange(CcSocket.TYPE_AMDX_RMD);
		}
		finally
		{
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}

	/** A certificate is trusted for its subject only when the trust store trusts it too. */
	@Test
	void certificateWithATrustedSubjectNeedsATrustedChain(@TempDir Path dir) throws Exception
	{
		String[] stores = keyAndTrustStore(dir);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try(FileInputStream in = new FileInputStream(stores[0]))
		{
			ks.load(in, stores[2].toCharArray());
		}
		// The chain holds a single certificate, which is self-signed, so it is trusted only if a
		// trust store contains it.
		X509Certificate[] chain = { (X509Certificate)ks.getCertificate("test") };
		String[] subjects = { "CN=127.0.0.1" };
		// self-signed and in no trust store
		assertThrows(CertificateException.class, () -> new CcX509TrustManager(subjects).checkServerTrusted(chain, "RSA"));

		// Once the default trust store holds the certificate, the same chain passes for a matching
		// subject.
		System.setProperty("javax.net.ssl.trustStore", stores[1]);
		System.setProperty("javax.net.ssl.trustStorePassword", stores[2]);
		try
		{
			new CcX509TrustManager(subjects).checkServerTrusted(chain, "RSA");
			// The chain is now trusted, but the subject list does not name its CN, so the check
			// still fails; both conditions must hold.
			assertThrows(CertificateException.class, () -> new CcX509TrustManager(new String[] { "CN=other" }).checkServerTrusted(chain, "RSA"));
		}
		finally
		{
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}

	@Test
	void certificatePasswordsComeFromSettings()
	{
		// The store path is the value of the h2test.keyStore property; the test expects the
		// password to be found through the property with the same prefix and a "Password" suffix.
		String store = "certs/store.p12";
		System.setProperty("h2test.keyStore", store);
		try
		{
			// No password property is set yet, so the lookup ends with an IllegalStateException
			// rather than with null.
			assertThrows(IllegalStateException.class, () -> CcCertificates.get(store));
			System.setProperty("h2test.keyStorePassword", "first");
			assertEquals("first", CcCertificates.get(store));
			// With the flag true and no alternative set, the main password is returned.
			assertEquals("first", CcCertificates.get(store, true));
			System.setProperty("h2test.keyStorePassword.alternative", "second");
			// Once the ".alternative" property exists, the flag true returns it instead of the
			// main password.
			assertEquals("second", CcCertificates.get(store, true));
		}
		finally
		{
			System.clearProperty("h2test.keyStore");
			System.clearProperty("h2test.keyStorePassword");
			System.clearProperty("h2test.keyStorePassword.alternative");
		}
	}
}
