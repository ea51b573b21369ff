package de.elbevia.picapport.security.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Helpers for the SSL certificates of the server: the self-signed default keystore, the
 * certificates of a keystore and a PEM key with its certificate chain.
 */
public final class CertificateUtils {

	/**
	 * RSA key length in bits.
	 */
	private static final int KEY_SIZE = 2048;

	private CertificateUtils() {
	}

	/**
	 * Writes a JKS keystore holding an RSA key pair and a self-signed certificate for it under
	 * alias. The key entry has the password of the keystore.
	 *
	 * @param keystore the file to write
	 * @param password password of the keystore and of the key entry
	 * @param alias alias of the key entry
	 * @param dn distinguished name of subject and issuer, for example "CN=host, O=org, C=DE"
	 * @param validityDays days the certificate is valid from now
	 */
	public static void createSSLServerKeyStore(File keystore, char[] password, String alias, String dn, int validityDays) throws Exception {
		KeyPair keyPair = LetsEncryptService.Utils.createKeyPair(KEY_SIZE);

		long now = System.currentTimeMillis();
		// Starting one day back lets a client whose clock is up to a day behind accept the
		// certificate at once.
		Date notBefore = new Date(now - 24L * 60 * 60 * 1000);
		// 24L makes the product long. 365 days is 31,536,000,000 ms, far beyond the int maximum of
		// 2,147,483,647.
		Date notAfter = new Date(now + validityDays * 24L * 60 * 60 * 1000);
		// The same name is used as subject and issuer below, so the certificate is self-signed.
		X500Name name = new X500Name(dn);
		// A random non-negative serial of up to 64 bits.
		BigInteger serial = new BigInteger(64, new SecureRandom());

		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, serial, notBefore, notAfter, name, keyPair.getPublic());
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

		KeyStore store = KeyStore.getInstance("JKS");
		// Loading with null creates an empty keystore. A KeyStore must be loaded before
		// setKeyEntry.
		store.load(null, null);
		store.setKeyEntry(alias, keyPair.getPrivate(), password, new Certificate[] { cert });
		File parent = keystore.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		LetsEncryptService.Utils.saveKeystore(keystore, store, password);
	}

	/**
	 * @return the certificates of every alias of the keystore (JKS or PKCS12), each chain from
	 *         its first certificate on
	 */
	public static List<Certificate> loadAllCertificates(File keystore, char[] password) throws Exception {
		// The type of the keystore is detected from the file.
		KeyStore store = KeyStore.getInstance(keystore, password);
		List<Certificate> result = new ArrayList<Certificate>();
		for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
			String alias = aliases.nextElement();
			// Certificate-only entries have no chain, so the single certificate is taken instead.
			// A certificate found in several chains is added once for each.
			Certificate[] chain = store.getCertificateChain(alias);
			if (chain != null) {
				for (Certificate c : chain) {
					result.add(c);
				}
			} else {
				Certificate c = store.getCertificate(alias);
				if (c != null) {
					result.add(c);
				}
			}
		}
		return result;
	}

	/**
	 * @return the SHA-1 fingerprint of the certificate as upper case hex bytes separated by ':'
	 */
	public static String getThumbPrint(X509Certificate cert) throws Exception {
		// The hash is taken over the DER encoding: 20 bytes, giving 59 characters such as
		// "AB:01:...".
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digest.length; i++) {
			if (i > 0) {
				sb.append(':');
			}
			// & 0xff keeps each value in 0..255, so every byte gives exactly two digits; the byte
			// -1 gives "FF".
			sb.append(String.format("%02X", digest[i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Puts a PEM private key (PKCS#1 or PKCS#8, not encrypted) and its PEM certificate chain
	 * (leaf first) as an in-memory keystore into the SSL context factory.
	 */
	public static void setPEMKeyStore(SslContextFactory sslContextFactory, File keyFile, File certFile) throws Exception {
		PrivateKey key;
		try (Reader reader = new FileReader(keyFile); PEMParser parser = new PEMParser(reader)) {
			// Only the first PEM object in the key file is used. An encrypted key, or a
			// certificate placed first, fails in toPrivateKey.
			key = toPrivateKey(parser.readObject(), keyFile);
		}

		Collection<? extends Certificate> certs;
		try (InputStream in = new FileInputStream(certFile)) {
			// Reads every certificate in the file, in file order. That order becomes the chain, so
			// the leaf must come first.
			certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
		}
		if (certs.isEmpty()) {
			throw new IOException("No certificate in " + certFile);
		}

		// A fresh random password on each call. It protects only this in-memory store and is never
		// stored.
		char[] password = UUID.randomUUID().toString().toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		// The key entry always uses the fixed alias "picapport".
		store.setKeyEntry("picapport", key, password, certs.toArray(new Certificate[0]));

		sslContextFactory.setKeyStore(store);
		sslContextFactory.setKeyStorePassword(new String(password));
		// The entry was stored with the keystore password, so the key manager needs that same
		// password.
		sslContextFactory.setKeyManagerPassword(new String(password));
	}

	private static PrivateKey toPrivateKey(Object pem, File keyFile) throws IOException {
		JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
		// A PKCS#1 file ("RSA PRIVATE KEY") is parsed as a key pair. A PKCS#8 file ("PRIVATE KEY")
		// is parsed as PrivateKeyInfo.
		if (pem instanceof PEMKeyPair) {
			return converter.getKeyPair((PEMKeyPair) pem).getPrivate();
		}
		if (pem instanceof PrivateKeyInfo) {
			return converter.getPrivateKey((PrivateKeyInfo) pem);
		}
		// readObject returns null for a file with no PEM object, which is reported as "empty".
		throw new IOException("No private key in " + keyFile + ": " + (pem == null ? "empty" : pem.getClass().getSimpleName()));
	}
}
