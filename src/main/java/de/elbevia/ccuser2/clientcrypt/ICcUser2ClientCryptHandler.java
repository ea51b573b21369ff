package de.elbevia.ccuser2.clientcrypt;

import de.elbevia.ccuser2.CcUser2ManagerModel;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidEncryptionException;

import java.security.PublicKey;

/**
 * Client side encryption: the browser encrypts values (passwords, tokens) with the public key of a
 * session key pair, the server decrypts them with its private key.
 */
public interface ICcUser2ClientCryptHandler {

    /**
     * @param customInitObj the CcUser2CryptSetting to use, or null for the default
     */
    void init( CcUser2ManagerModel model, Object customInitObj ) throws CcUser2Exception;

    void shutdown() throws CcUser2Exception;

    /**
     * Version of the client script.
     */
    String getVersion();

    /**
     * Gives the pair whose public key the browser uses; the same pair must later be passed to
     * decrypt.
     */
    CcUser2ClientCryptKeyPair createKeyPair();

    /**
     * keyPair must be the pair whose public key encrypted the value, because its private key does
     * the decrypting.
     */
    String decrypt( String encrypted, CcUser2ClientCryptKeyPair keyPair ) throws CcUser2InvalidEncryptionException;

    /**
     * The counterpart of the browser side; the value is encrypted with the given public key.
     */
    String encrypt( String value, PublicKey key ) throws CcUser2InvalidEncryptionException;

    /**
     * The client script that encrypts values the way decrypt reads them.
     */
    CcUser2ClientCryptJS getJs() throws CcUser2Exception;

    /**
     * True if the handler needs the data path of the user management.
     */
    boolean requiresFilesystem();

}
