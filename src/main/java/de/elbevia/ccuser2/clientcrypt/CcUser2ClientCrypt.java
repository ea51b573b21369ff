package de.elbevia.ccuser2.clientcrypt;

import de.elbevia.ccuser2.CcUser2ConfigProperties;
import de.elbevia.ccuser2.CcUser2ManagerModel;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidEncryptionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.LinkedList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.brarara.util.Base64;
import net.brarara.util.GenLog;

import org.apache.commons.io.IOUtils;

/**
 *
 * CcUser2 client side encryption.
 *
 * This class generates keypairs in background and keeps them in a cache. On init, the cache is
 * filled up to the configured size.
 * When connector calls createKeyPair(), a cached pair is picked up in {@link #createKeyPair()}.
 * Public & private key are used to encrypt/decrypt traffic, see {@code #encrypt()} and {@code #decrypt()}
 *
 */
public class CcUser2ClientCrypt implements ICcUser2ClientCryptHandler {


        /**
         * The crypt setting that will be used to create the key pairs
         * and the javascript file
         */
        private CcUser2CryptSetting crypt_setting = DEFAULT_CRYPT_SETTING;

        /**
         * Default crypt setting
         *
         */
        private static final CcUser2CryptSetting DEFAULT_CRYPT_SETTING = CcUser2CryptSetting.RSA_2048;

        /**
         * The encoding used to read the javascript file
         */
        private static final String JS_CRYPT_FILE_ENCODING = "UTF-8";

        /**
         * The file name of the javascript crypt lib
         */
        private static final String JS_CRYPT_FILE = "js/ccu_crypt.js";

        /**
         * Prefix with which encrypted values start
         */
        private static final String IS_ENCRYPTED_PREFIX = "\t$wQ";

        /**
         * Marker prepended to the plain text before encryption
         */
        private static final String WAS_ENCRYPTED_PREFIX = "\t$xQ";

        /**
         * The version for this client crypt module to be hand to the client
         */
        private static final String VERSION = "v1.1";

        /**
         * The text content of the javascript file
         */
        private String javascript = null;

        /**
         * Max cache size of key pairs
         */
        private int KEYPAIR_MAX_CACHE_SIZE;
        
        /**
         * Wait interval of the keypair thread between refills (value * 100 milliseconds)
         */
        private volatile int KEYPAIR_THREAD_INTERVAL;

        /**
         * Stops thread loop
         */
        private volatile boolean running = true;

        /**
         * Dummy object for setting thread sleep
         */
        private final Object lockObj = new Object();

        /**
         * Keypair cache
         */
        private LinkedList<CcUser2ClientCryptKeyPair> keyPair_cache = null;

        /**
         * Creates a new client crypt
         *
         */
        public CcUser2ClientCrypt() {
                crypt_setting = DEFAULT_CRYPT_SETTING;
        }

        @Override
        public void init(CcUser2ManagerModel model, Object customInitObj) throws CcUser2Exception {

                GenLog.dumpDebugMessage("CcUser2ClientCrypt.init-1:");

                CcUser2ConfigProperties properties = model.getConfigProperties();
                KEYPAIR_MAX_CACHE_SIZE=properties.getClientcrypt_keypair_cache_size();
                KEYPAIR_THREAD_INTERVAL=properties.getClientcrypt_keypair_cache_thread_interval();


                GenLog.dumpDebugMessage("CcUser2ClientCrypt.init-2:");

                // we only accept CcUser2CryptSetting as setting
                if (customInitObj != null && customInitObj instanceof CcUser2CryptSetting) {
                        crypt_setting = (CcUser2CryptSetting) customInitObj;
                }

                // create queue for keypairs
                keyPair_cache = new LinkedList<>();

                GenLog.dumpDebugMessage("CcUser2ClientCrypt.init-3:");
                
                //load javascript
                loadJavaScript();

                GenLog.dumpDebugMessage("CcUser2ClientCrypt.init-4:");

                //generate some keypairs before the thread starts
                preLoadKeyPairs();

                GenLog.dumpDebugMessage("CcUser2ClientCrypt.init-5:");

                //start keypair generator thread
                startKeyPairGenThread();

                GenLog.dumpDebugMessage("CcUser2ClientCrypt.init-6:");

        }

        @Override
        public void shutdown() throws CcUser2Exception {
                //stop thread
                stopKeyPairGenThread();

                //clean up
                keyPair_cache = null;
                javascript = null;
        }

        @Override
        public String getVersion() {
                return VERSION;
        }

        /**
         * Creates a key pair for client side encryption
         *
         * @return RSA key pair
         */
        @Override
        public CcUser2ClientCryptKeyPair createKeyPair() {

                CcUser2ClientCryptKeyPair result = null;
                synchronized (lockObj) {
                        if (!keyPair_cache.isEmpty()) {
                                result = keyPair_cache.removeLast();
                        }
                }
                if (result == null) {
                        // directly generate if queue is empty
                        result = generateKeyPair();
                }

                return result;
        }

        /**
         * Decrypts a string that encrypted by the client
         *
         * @param encrypted The client side encrypted input.
         * @param keyPair The key pair to decrypt
         * @return Decrypted string, or the input unchanged if it is too short
         * or could not be decrypted
         */
        @Override
        public String decrypt(String encrypted, CcUser2ClientCryptKeyPair keyPair)
                throws CcUser2InvalidEncryptionException {

                String info = encrypted;
                if (encrypted != null && encrypted.length() > 100) {
                        try {
                                // strip the marker if present
                                if (encrypted.startsWith(IS_ENCRYPTED_PREFIX)) {
                                        encrypted = encrypted.substring(IS_ENCRYPTED_PREFIX.length());
                                }

                                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                                rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
                                byte[] finalBytes = Base64.decode(encrypted);
                                String tmp = new String(rsa.doFinal(finalBytes));
                                if (tmp.startsWith(WAS_ENCRYPTED_PREFIX)) {
                                        // clear the mark
                                        info = tmp.substring(WAS_ENCRYPTED_PREFIX.length());
                                } else {
                                        GenLog.dumpErrorMessage("CcUser2: decryption error");
                                }
                        } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                        } catch (InvalidKeyException e) {
                                e.printStackTrace();
                        } catch (NoSuchPaddingException e) {
                                e.printStackTrace();
                        } catch (BadPaddingException e) {
                                e.printStackTrace();
                        } catch (IllegalBlockSizeException e) {
                                e.printStackTrace();
                        }
                }

                return info;
        }

        /**
         * Encrypts a given string with the given public key
         *
         * @param value The string to encrypt
         * @param key The public key
         * @return Encrypted string: Base64 encoding starting with marker
         * {@link #IS_ENCRYPTED_PREFIX}, or null on failure
         */
        @Override
        public String encrypt(String value, PublicKey key) {

                String result = null;

                value = WAS_ENCRYPTED_PREFIX + value;
                try {
                        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                        rsa.init(Cipher.ENCRYPT_MODE, key);
                        result = Base64.encodeBytes(rsa.doFinal(value.getBytes("UTF-8")));
                        result = IS_ENCRYPTED_PREFIX + result;
                } catch (Exception e) {
                        e.printStackTrace();
                }

                return result;

        }

        /**
         * Returns the javascript source together with crypt setting and version
         *
         * @return javascript crypt lib
         */
        @Override
        public CcUser2ClientCryptJS getJs() throws CcUser2Exception {
                if (javascript == null) {
                        loadJavaScript();
                }
                return new CcUser2ClientCryptJS(javascript, crypt_setting, VERSION);
        }

        /**
         * @return false, because js resource is provided internally
         */
        @Override
        public boolean requiresFilesystem() {
            return false;
        }

        /**
         * Loads the client side encryption javascript from the class path
         * into memory
         *
         * @throws CcUser2Exception if the file cannot be read
         */
        private void loadJavaScript() throws CcUser2Exception {
                try {
                        InputStream res = CcUser2ClientCrypt.class.getResourceAsStream(JS_CRYPT_FILE);
                        StringWriter writer = new StringWriter();
                        IOUtils.copy(res, writer, JS_CRYPT_FILE_ENCODING);
                        javascript = writer.toString();
                        res.close();
                } catch (IOException e) {
                        GenLog.dumpErrorMessage(e.getMessage());
                        throw new CcUser2Exception(e.getMessage(), e.getCause());
                }

        }
        
        /**
         * Generates max amount of keypairs for cache
         */
        private void preLoadKeyPairs() {
          
          int amount=KEYPAIR_MAX_CACHE_SIZE;
          
          KeyPair keyPair;
          for (int i=0; i<amount; i++) {
                  try {
                          KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
                          keyGen.initialize(crypt_setting.getBits());
                          keyPair = keyGen.generateKeyPair();
                  } catch (Exception e) {
                          GenLog.dumpException(e);
                          throw new RuntimeException("Can't start crypt module, please contact your system administrator");
                  }
                  keyPair_cache.addFirst(new CcUser2ClientCryptKeyPair(keyPair, crypt_setting));
          }
        }

        /**
         * Starts a background thread that generates key pairs and pushes them
         * into the cache
         */
        private void startKeyPairGenThread() {

                Thread thread = new Thread(new Runnable() {

                        @Override
                        public void run() {

                                while (running) {
                                        // refill the cache up to its max size
                                        while (keyPair_cache.size() < KEYPAIR_MAX_CACHE_SIZE) {
                                                CcUser2ClientCryptKeyPair kp = generateKeyPair();
                                                synchronized (lockObj) {
                                                        keyPair_cache.addFirst(kp);
                                                }
                                        }

                                        // Let thread sleep
                                        synchronized (lockObj) {
                                                try {
                                                        lockObj.wait(KEYPAIR_THREAD_INTERVAL * 100);
                                                } catch (Exception e) {
                                                        e.printStackTrace();
                                                }
                                        }
                                }
                        }
                });

                thread.start();
        }

        /**
         * Stops the thread
         */
        protected void stopKeyPairGenThread() {
                running = false;
        }

        /**
         * Generates a new client crypt key pair
         *
         * @return the new key pair
         */
        private CcUser2ClientCryptKeyPair generateKeyPair() {
                KeyPair keyPair;
                try {
                        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
                        keyGen.initialize(crypt_setting.getBits());
                        keyPair = keyGen.generateKeyPair();
                } catch (Exception e) {
                        GenLog.dumpException(e);
                        throw new RuntimeException("Can't start crypt module, please contact your system administrator");
                }
                CcUser2ClientCryptKeyPair kp = new CcUser2ClientCryptKeyPair(keyPair, crypt_setting);
                return kp;
        }



}
