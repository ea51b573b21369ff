package de.elbevia.picapport.server;

import de.elbevia.picapport.Base58;
import de.elbevia.picapport.PicApportUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.brarara.util.GenLog;

import org.jasypt.contrib.org.apache.commons.codec_1_3.DecoderException;
import org.json.JSONObject;

/**
 * Describes a connection to the picapport server using the web api
 *
 */
public class PicApportWebApiSession
{
    /**
     * Random session token: SHA-256 of a random UUID, Base58 encoded.
     */
    private String apisid;
    private volatile long lastAccess;
    private String remoteAddress;
    private PicApportSession picApportSession;
    private RSAEncryptionHandler encryptionHandler;

    private PicApportWebApiSession()
    {
        //No default constructor
    }

    public PicApportWebApiSession( String remoteAddress ) throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        this( remoteAddress, createApiSessionToken(), new PicApportSession() );
    }

    public PicApportWebApiSession( String remoteAddress, String apisid, PicApportSession picApportSession )
    {
        this.remoteAddress = remoteAddress;
        this.apisid = apisid;
        this.lastAccess = System.currentTimeMillis();
        this.picApportSession = picApportSession;
        if ( GenLog.isTracelevel( 4 ) )
        {
            GenLog.dumpDebugMessage( "PicApportWebApiSession created for remote address: " + remoteAddress );
        }
    }

    private static String createApiSessionToken() throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        MessageDigest md = MessageDigest.getInstance( "SHA-256" );
        String uuid = UUID.randomUUID().toString();
        md.update( uuid.getBytes( "UTF-8" ) );
        return Base58.encode( md.digest() );
    }

    public String getAPIsid()
    {
        return apisid;
    }

    /**
     * @return IP address of remote client
     */
    public String getRemoteAddress()
    {
        return remoteAddress;
    }

    /**
     * @return the PicApportSession used by this API connection
     */
    public PicApportSession getPicApportSession()
    {
        return picApportSession;
    }

    public void updateLastAccess()
    {
        lastAccess = System.currentTimeMillis();
    }

    /**
     * True once more than timeoutMs has passed since the last access; exactly timeoutMs still
     * counts as active.
     */
    public boolean isInactive( long timeoutMs )
    {
        return lastAccess + timeoutMs < System.currentTimeMillis();
    }

    /**
     * When starting a new session with a username and password we must send the password over the insecure network to the server.
     * We will therefore create a session specific public key that allows the client to encrypt the password and send the encrypted password to the server.
     * PicApport reads this password, decrypts it and checks the login with these credentials.
     *
     * @param serverKeyInfo receives the algorithm, exponent and modulus of the public key created for this session
     * @throws NoSuchAlgorithmException
     */
    public void createEncryptionHandlerForSession( JSONObject serverKeyInfo ) throws NoSuchAlgorithmException
    {
        // A new key pair replaces any earlier one, so a password encrypted with an older public
        // key can no longer be decrypted.
        encryptionHandler = new RSAEncryptionHandler();
        serverKeyInfo.put( "algorithm", encryptionHandler.getAlgorithm() );
        // BigInteger.toByteArray is two's complement, so a leading 0x00 byte may show up in the
        // hex, e.g. a 257-byte modulus for a 2048-bit key.
        serverKeyInfo.put( "exponent", PicApportUtil.encodeHex( encryptionHandler.getExponent() ) );
        serverKeyInfo.put( "modulus", PicApportUtil.encodeHex( encryptionHandler.getModulus() ) );
    }

    /**
     * decrypts the password
     *
     * @param encryptedPassword The encrypted password
     * @return The decrypted password, or the given value if no encryption handler was created
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws InvalidAlgorithmParameterException
     * @throws DecoderException
     */
    public String decryptPW( String encryptedPassword ) throws NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, DecoderException
    {
        // Without a key pair for this session the value is returned as it came, so plain passwords
        // are accepted then.
        if ( encryptionHandler != null )
        {
            return encryptionHandler.decrypt( PicApportUtil.decodeHex( encryptedPassword ) );
        }
        else
        {
            return encryptedPassword;
        }
    }

    /**
     * Creates an RSA key pair and decrypts data with its private key
     *
     */
    public static class RSAEncryptionHandler
    {
        private final KeyPair keyPair;

        public RSAEncryptionHandler() throws NoSuchAlgorithmException
        {
            KeyPairGenerator keyGen;

            keyGen = KeyPairGenerator.getInstance( "RSA" );
            // With 2048-bit keys and PKCS#1 v1.5 padding, at most 245 bytes of password can be
            // encrypted (256 - 11).
            int keysize = 2048;
            keyGen.initialize( keysize );
            keyPair = keyGen.generateKeyPair();
        }

        public String getAlgorithm()
        {
            return keyPair.getPublic().getAlgorithm();
        }

        /**
         * @return the public key RSA exponent
         */
        public byte[] getExponent()
        {
            RSAPublicKey publicKey = ( RSAPublicKey ) keyPair.getPublic();
            return publicKey.getPublicExponent().toByteArray();
        }

        /**
         * @return the public key RSA modulus
         */
        public byte[] getModulus()
        {
            RSAPublicKey publicKey = ( RSAPublicKey ) keyPair.getPublic();
            return publicKey.getModulus().toByteArray();
        }

        /**
         * @return the public key as byte array
         */
        public byte[] getPublicKey()
        {
            return keyPair.getPublic().getEncoded();
        }

        public String decrypt( byte[] encryptedData ) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException
        {
            Cipher cipher = null;
            // Padding must match what the client uses with the sent modulus and exponent; a
            // mismatch throws BadPaddingException.
            cipher = Cipher.getInstance( "RSA/ECB/PKCS1PADDING" );
            cipher.init( Cipher.DECRYPT_MODE, keyPair.getPrivate() );
            // Decrypted bytes are read as UTF-8, so the client must encode the password in UTF-8
            // before encrypting.
            return new String( cipher.doFinal( encryptedData ), Charset.forName( "utf-8" ) );
        }

    }

}
