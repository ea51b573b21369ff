/*
 * Checks that the certificate utilities read every certificate of a keystore with the same SHA-1
 * thumbprints keytool reports. It also checks that the certificate a real Jetty TLS connector
 * presents matches the source, both for a new home's default keystore and for a PEM key and
 * certificate pair. serverCertificate starts a Jetty connector on a free loopback port and returns
 * the certificate seen in the handshake. keytool runs the JDK's own tool.
 */
package de.elbevia.picapport.security.utils;

import de.elbevia.picapport.TestPhotoHome;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.server.PicApportServer;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.shredzone.acme4j.util.KeyPairUtils;

/**
 * The SSL certificates as the "sslcert" command lists them and as the HTTPS connector of
 * PicApportServer loads them.
 */
class CertificateUtilsTest {

	@TempDir
	File dir;

	@AfterEach
	void clearProperties() throws Exception {
		// One test builds its own PicApportProperties, so the singleton is cleared before the next
		// test.
		TestPhotoHome.clearSingletons(PicApportProperties.class);
	}

	@Test
	void everyCertificateOfAKeystoreWithItsSha1Thumbprint() throws Exception {
		File ks = new File(dir, "test.p12");
		// Two RSA key pairs under different aliases in one PKCS12 store, so loadAllCertificates
		// must return more than the first entry.
		keytool("-genkeypair", "-alias", "first", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=first", "-validity", "10",
				"-keystore", ks.getPath(), "-storepass", "secret12", "-storetype", "PKCS12");
		keytool("-genkeypair", "-alias", "second", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=second", "-validity", "10",
				"-keystore", ks.getPath(), "-storepass", "secret12", "-storetype", "PKCS12");

		// Sets compare the thumbprints regardless of order.
		Set<String> thumbs = new TreeSet<String>();
		for (Certificate c : CertificateUtils.loadAllCertificates(ks, "secret12".toCharArray())) {
			thumbs.add(CertificateUtils.getThumbPrint((X509Certificate) c));
		}

		Set<String> expected = new TreeSet<String>();
		// keytool's verbose listing has one "SHA1:" line per certificate; its value is the format
		// getThumbPrint must match.
		for (String line : keytool("-list", "-v", "-keystore", ks.getPath(), "-storepass", "secret12").split("\\R")) {
			if (line.trim().startsWith("SHA1:")) {
				expected.add(line.trim().substring("SHA1:".length()).trim());
			}
		}
		// Confirms the parse found both certificates before the sets are compared.
		assertEquals(2, expected.size());
		assertEquals(expected, thumbs);
	}

	@Test
	void defaultKeystoreOfANewHomeServesHttps() throws Exception {
		PicApportProperties props = new PicApportProperties();
		// A new home gets a keystore at the path and password the properties report, and the test
		// relies on that file existing.
		props.init(dir, new File(dir, "picapport.properties"), new String[] { "-pgui.enabled=false" });

		List<Certificate> certs = CertificateUtils.loadAllCertificates(new File(props.getServerSSLKeystore()), props.getServerSSLPassword());
		assertEquals(1, certs.size());
		X509Certificate cert = (X509Certificate) certs.get(0);
		// The subject must carry the default common name of a generated server certificate.
		assertTrue(cert.getSubjectX500Principal().getName().contains("CN=Acme Corp PicApport"));

		// As PicApportServer.createConnector without PEM configuration
		PicApportServer.SslContextFactory factory = new PicApportServer.SslContextFactory();
		factory.setKeyStorePath(props.getServerSSLKeystore());
		factory.setKeyStorePassword(new String(props.getServerSSLPassword()));
		// The certificate served by the connector must be the one in the keystore file.
		assertEquals(CertificateUtils.getThumbPrint(cert), CertificateUtils.getThumbPrint(serverCertificate(factory)));
	}

	@Test
	void pemKeyAndCertificateServeHttps() throws Exception {
		File ks = new File(dir, "source.ks");
		CertificateUtils.createSSLServerKeyStore(ks, "pw123456".toCharArray(), "srv", "CN=pem.example, C=DE", 30);
		KeyStore store = LetsEncryptService.Utils.loadKeystore(ks, "pw123456".toCharArray());
		X509Certificate cert = (X509Certificate) store.getCertificate("srv");
		// The key pair is built from the certificate's public key and the private key stored under
		// the same alias.
		KeyPair keyPair = new KeyPair(cert.getPublicKey(), (PrivateKey) store.getKey("srv", "pw123456".toCharArray()));

		// The key written as LetsEncryptService writes its key pairs, the certificate as PEM.
		File keyFile = new File(dir, "server.key");
		File certFile = new File(dir, "server.crt");
		try (FileWriter w = new FileWriter(keyFile)) {
			KeyPairUtils.writeKeyPair(keyPair, w);
		}
		try (JcaPEMWriter w = new JcaPEMWriter(new FileWriter(certFile))) {
			w.writeObject(cert);
		}

		PicApportServer.SslContextFactory factory = new PicApportServer.SslContextFactory();
		// The factory is loaded only from the two PEM files, not from the source keystore.
		CertificateUtils.setPEMKeyStore(factory, keyFile, certFile);
		assertEquals(CertificateUtils.getThumbPrint(cert), CertificateUtils.getThumbPrint(serverCertificate(factory)));
	}

	/**
	 * Serves TLS with the factory on a free loopback port and returns the certificate a client
	 * gets in the handshake.
	 */
	private static X509Certificate serverCertificate(SslContextFactory factory) throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server, new SslConnectionFactory(factory, "http/1.1"), new HttpConnectionFactory());
		connector.setHost("127.0.0.1");
		// Port 0 takes a free port; getLocalPort gives the bound one once the server has started.
		connector.setPort(0);
		server.addConnector(connector);
		server.start();
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			// The checks accept any chain, so the handshake completes with a certificate no trust
			// store knows; only the certificate presented is read.
			ctx.init(null, new TrustManager[] { new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			try (SSLSocket socket = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", connector.getLocalPort())) {
				// A stalled handshake fails after 10 seconds instead of hanging the test.
				socket.setSoTimeout(10000);
				socket.startHandshake();
				// The first peer certificate is the server's own; any issuers follow it.
				return (X509Certificate) socket.getSession().getPeerCertificates()[0];
			}
		}
		finally {
			// Stops the server whether the handshake succeeded or failed.
			server.stop();
		}
	}

	private static String keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		// Uses the keytool of the running JDK, so no tool on the PATH is needed.
		cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out;
		try (InputStream in = p.getInputStream()) {
			// All output is read before waitFor, so the process cannot block on a full pipe;
			// stderr is merged in.
			out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		// A non-zero exit fails the test with keytool's output as the message.
		assertEquals(0, p.exitValue(), out);
		return out;
	}
}
