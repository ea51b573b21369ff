package de.elbevia.ccuser2.clientcrypt;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

/**
 * One key pair of the client side encryption, kept per HTTP session. Modulus and exponent of the
 * public key go to the browser as hexadecimal strings.
 */
public class CcUser2ClientCryptKeyPair {

    private final KeyPair keyPair;

    private final CcUser2CryptSetting cryptSetting;

    public CcUser2ClientCryptKeyPair( KeyPair keyPair, CcUser2CryptSetting cryptSetting ) {

        this.keyPair = keyPair;
        this.cryptSetting = cryptSetting;
    }

    public PrivateKey getPrivate() {

        return keyPair.getPrivate();
    }

    public PublicKey getPublic() {

        return keyPair.getPublic();
    }

    public CcUser2CryptSetting getCryptSetting() {

        return cryptSetting;
    }

    /**
     * Modulus of the public key in hexadecimal.
     */
    public String getPublicModulus() {

        // The cast accepts RSA public keys only; another key type gives a ClassCastException.
        return ((RSAPublicKey) keyPair.getPublic()).getModulus().toString(16);
    }

    /**
     * Public exponent in hexadecimal, e.g. "10001".
     */
    public String getPublicExponent() {

        // toString(16) gives lower-case hex without leading zeros, so the exponent 65537 becomes
        // "10001".
        return ((RSAPublicKey) keyPair.getPublic()).getPublicExponent().toString(16);
    }

}
