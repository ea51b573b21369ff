package de.elbevia.ccuser2.crypt;

import de.elbevia.ccuser2.CcUser2ConfigProperties;
import de.elbevia.ccuser2.CcUser2ManagerModel;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;

import net.brarara.util.CryptUtil;

/**
 * Default password and token hashing of the user management: the salted digest of CryptUtil with
 * iterations and salt size from the configuration (encryption.iterations, encryption.salt-size).
 */
public class CcUser2EncryptionHandlerCcCrypt extends CryptUtil {

    public CcUser2EncryptionHandlerCcCrypt() {

        super();
    }

    /**
     * Takes iterations and salt size from the configuration of the model.
     */
    public void init( CcUser2ManagerModel model, Object customInitObj ) throws CcUser2Exception {

        CcUser2ConfigProperties props = model.getConfigProperties();
        // The iterations and salt size are read from the configuration each time init runs.
        configure(props.getEncryption_iterations(), props.getEncryption_salt_size());
    }

    /**
     * A missing text or digest never matches: a user whose password is disabled has no digest and
     * cannot log on with a password.
     */
    @Override
    public boolean matches( String message, String digest ) {

        if( (message == null) || (digest == null) ) {
            return false;
        }
        return super.matches(message, digest);
    }

}
