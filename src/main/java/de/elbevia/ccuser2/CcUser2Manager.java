/*
 * Exposes user, role, token, permission and attribute management as one facade over a
 * CcUser2ManagerModel that the constructor builds. Almost every public method first checks a lock
 * flag and then passes its arguments to the model, usually after running user and role ids through
 * CcUser2RealmIdMap.getRealmId. The constructor registers a listener for database integrity errors
 * that sets the lock. While the lock is set, the guarded methods throw
 * CcUser2DataBaseIntegrityException instead of reaching the model, and only
 * repairDataBaseIntegrity and startMigration clear it. Many overloads fill in defaults and
 * delegate to a fuller overload, and several turn checked encryption or membership exceptions into
 * a logged message with a null or false result. init must follow construction, and it registers a
 * JVM shutdown hook that calls shutdown.
 */
package de.elbevia.ccuser2;

import de.elbevia.ccuser2.authorization.permission.CcUser2PermissionChecker;
import de.elbevia.ccuser2.clientcrypt.CcUser2ClientCryptJS;
import de.elbevia.ccuser2.clientcrypt.CcUser2ClientCryptKeyPair;
import de.elbevia.ccuser2.clientcrypt.CcUser2CryptSetting;
import de.elbevia.ccuser2.clientcrypt.ICcUser2ClientCryptHandler;
import de.elbevia.ccuser2.exceptions.CcUser2AlreadyInitializedException;
import de.elbevia.ccuser2.exceptions.CcUser2AuthenticationException;
import de.elbevia.ccuser2.exceptions.CcUser2DataBaseIntegrityException;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidEncryptionException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidTokenException;
import de.elbevia.ccuser2.exceptions.CcUser2MembershipException;
import de.elbevia.ccuser2.exceptions.CcUser2PersistenceDataException;
import de.elbevia.ccuser2.handler.ICcUser2LogHandler;
import de.elbevia.ccuser2.handler.ICcUser2TokenHandler;
import de.elbevia.ccuser2.persistence.CcUser2RoleDAO;
import de.elbevia.ccuser2.persistence.CcUser2UserDAO;
import de.elbevia.ccuser2.persistence.ICcUser2PersistenceHandler;

import java.io.File;
import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import net.brarara.util.CryptUtil;
import net.brarara.util.GenLog;

import org.json.JSONObject;

/**
 * Holds no users or roles itself. Apart from the lock flag and the version record, all state lives
 * in the model, and each method below either guards and forwards one call or fills in defaults for
 * an overload that does.
 */
public class CcUser2Manager
    implements CcUser2History
{

    /**
     * Created once in the constructor and used by every forwarding method. It stays null if the
     * CcUser2ManagerModel constructor throws, because that exception is only printed and not
     * rethrown.
     */
    private CcUser2ManagerModel  model                 = null;
    /**
     * Built from literal values in the constructor and read only by getVersionString, which feeds
     * the log line written by init.
     */
    private CcUser2Version       ccUser2Version        = null;
    /**
     * Set to true only by the integrity-error listener registered in the constructor, and set back
     * to false by startMigration and repairDataBaseIntegrity.
     * throwDataBaseIntegrityExceptionIfSystemIsLocked reads it at the start of almost every public
     * method.
     */
    private boolean              systemLocked          = false;

    /**
     * Passes null for the persistence handler, the CryptUtil, the client crypt handler, the token
     * handler and the log handler. What the model does with a null handler is decided inside
     * CcUser2ManagerModel.
     */
    public CcUser2Manager(Properties config, File path)
    {
        this(config, path, null, null, null, null, null);
    }

    /**
     * Order matters here: the version record comes first, then the model, then the listener. The
     * listener must come after the model because addListener forwards to model.addListener.
     */
    public CcUser2Manager(Properties aConfig, File aPath, ICcUser2PersistenceHandler aPersistenceHandler, CryptUtil aCryptUtil, ICcUser2ClientCryptHandler aClientCryptHandler, ICcUser2TokenHandler aAuthenticationHandler, ICcUser2LogHandler aLogHandler)
    {
        ccUser2Version = new CcUser2Version(1, 6, "2018.06.28", "##CC_BUILD##", "##CC_BUILD_USER_ID##", "##CC_BUILD_MACHINE_ID##", false);

        try
        {
            // Receives every argument unchanged. A CcUser2Exception thrown here is printed and
            // swallowed, so the constructor still returns normally but with model left null.
            model = new CcUser2ManagerModel(aConfig, aPath, aPersistenceHandler, aCryptUtil, aClientCryptHandler, aAuthenticationHandler, aLogHandler);
        }
        catch (CcUser2Exception e)
        {
            e.printStackTrace();
        }

        // addListener runs the lock check first. systemLocked is still false during construction,
        // so the check passes and the listener reaches the model.
        addListener(new ICcUser2Listener()
        {
            // Once this callback fires, the flag stays set. Every guarded method then throws until
            // repairDataBaseIntegrity or startMigration resets it, and the logged message names
            // the repair method as the way out.
            public void onDataBaseIntegrityError()
            {
                GenLog.dumpDebugMessage("CcUser2: System locked! Cause: database integrity error. Use CcUser2Manager.repairDataBaseIntegrity() to repair your system.");
                systemLocked = true;
            }
        });
    }

    /**
     * Refused while locked, so no listener can be added after an integrity error until the lock is
     * cleared. The constructor uses this same path for its own lock listener.
     */
    public void addListener(ICcUser2Listener aListener)
    {
        throwDataBaseIntegrityExceptionIfSystemIsLocked();
        model.addListener(aListener);
    }

    /**
     * Guarded in the same way as addListener, so a listener cannot be removed while the system is
     * locked either.
     */
    public void removeListener(ICcUser2Listener aListener)
    {
        throwDataBaseIntegrityExceptionIfSystemIsLocked();
        model.removeListener(aListener);
    }

    /**
     * Shortcut for init with a null crypt setting. The lock is checked here and again in the
     * overload, so a locked system fails before any hook is registered.
     */
    public void init() throws CcUser2Exception
    {
        throwDataBaseIntegrityExceptionIfSystemIsLocked();
        init(null);
    }

    /**
     * Logs the version, registers a shutdown hook and then initializes the model with the given
     * crypt setting, which may be null as the no-argument init shows. The hook is added before
     * model.init, so a failing model.init still leaves the hook in place. Each call to init adds
     * one more hook, because a new Thread is created every time.
     */
    public void init(CcUser2CryptSetting aCryptSetting) throws CcUser2Exception
    {
   	throwDataBaseIntegrityExceptionIfSystemIsLocked();
        // getVersionString also checks the lock, so this log line would throw as well if the
        // system were locked.
        GenLog.dumpFormattedMessage("Initializing User Management: CcUser2 " + getVersionString());
        // Runtime.addShutdownHook throws IllegalStateException if the JVM is already shutting
        // down. That would end init before model.init runs.
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // shutdown skips the lock check, so the hook still shuts the model down on JVM
                    // exit even when the system is locked. A CcUser2Exception is only logged here,
                    // since nothing outside the hook thread can catch it.
                    shutdown();
                    GenLog.dumpFormattedMessage("User Management has been successfully shut down.");
                }
                catch (CcUser2Exception e)
                {
                    GenLog.dumpErrorMessage(e.getLocalizedMessage());
                }
            }
        });
        // Runs last, after the version log line and the hook registration have both succeeded.
        model.init(aCryptSetting);
    }

    /**
     * Has no lock check, so shutdown works on a locked system. It is also what the hook from init
     * calls. An explicit call does not remove that hook, so if init ran, model.shutdown is reached
     * again on JVM exit.
     */
    public void shutdown() throws CcUser2Exception
    {
	model.shutdown();
    }

    /**
     * Guarded, so a locked system cannot be reloaded. repairDataBaseIntegrity or startMigration
     * must clear the lock first.
     */
    public void reload() throws CcUser2Exception
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	model.reload();
    }

    /**
     * Returns the model's boolean unchanged. An IOException from writing the zip file reaches the
     * caller, while the unchecked lock exception can leave before the model is asked.
     */
    public boolean backup(File aZipFile) throws IOException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	return model.backup(aZipFile);
    }

    /**
     * Key and value go to the model as given. Nothing here validates them or reports whether the
     * key was known.
     */
    public void setConfigProperty(String aKey, String aValue)
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	model.setConfigProperty(aKey, aValue);
    }

    /**
     * Clears the lock before anything else and checks nothing, so a migration can start on a
     * locked system. The flag is not set again here even if the integrity problem remains; only a
     * later listener callback sets it.
     */
    public void startMigration()
    {
        systemLocked = false;
        model.startMigration();
    }

    /**
     * Neither reads nor changes systemLocked, so ending a migration leaves the lock as
     * startMigration or the listener left it.
     */
    public void endMigration()
    {
        model.endMigration();
    }

    /**
     * Besides the unchecked lock exception, only the model's CcUser2AlreadyInitializedException is
     * declared to leave this method.
     */
    public void setDataBaseIntegrityCheckActive(boolean aActive) throws CcUser2AlreadyInitializedException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	model.setDataBaseIntegrityCheckActive(aActive);
    }

    /**
     * Guarded like the other integrity calls. Only repairDataBaseIntegrity runs on a locked
     * system.
     */
    public void generateDataBaseIntegrity() throws IOException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	model.generateDataBaseIntegrity();
    }

    /**
     * Has no lock check. It is the method the listener's log message names for leaving the locked
     * state, so it must stay callable while locked.
     */
    public void repairDataBaseIntegrity() throws IOException, CcUser2IllegalArgumentException
    {
	GenLog.dumpFormattedMessage("User Management: repairing database integrity ...");
	// If the model throws IOException or CcUser2IllegalArgumentException, the following lines
	// never run and the system stays locked. The flag is cleared only after a repair that returns
	// normally.
	model.repairDataBaseIntegrity();
	GenLog.dumpFormattedMessage("User Management: database integrity repaired.");
        systemLocked = false;
        GenLog.dumpDebugMessage("CcUser2: system no longer locked.");
    }

    /**
     * Guarded, so the cache cannot be cleared while locked. Clear the lock first through repair or
     * migration.
     */
    public void clearDataBaseIntegrityCache()
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	model.clearDataBaseIntegrityCache();
    }

    /**
     * Thrown without a throws clause here and in most callers, so
     * CcUser2DataBaseIntegrityException must be an unchecked exception. Callers are not forced to
     * handle it, and it leaves any guarded method before the model is called. Example: after an
     * integrity error, getUserCount throws instead of returning a count.
     */
    private void throwDataBaseIntegrityExceptionIfSystemIsLocked()
    {
        if (systemLocked)
        {
            throw new CcUser2DataBaseIntegrityException();
        }
    }

    /**
     * Password login without client-side encryption, passing a null key pair. An encryption
     * failure is logged and returned as null, so callers must treat a null checker as a failed
     * login alongside the declared exceptions.
     */
    public CcUser2PermissionChecker authenticateUser(String aId, String aPwd) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2AuthenticationException, CcUser2PersistenceDataException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
        try
        {
            return authenticateUser(aId, aPwd, null);
        }
        catch (CcUser2InvalidEncryptionException e)
        {
            GenLog.dumpErrorMessage(e.getMessage());
            return null;
        }
    }

    /**
     * The id goes through getRealmId before the model sees it, while password and key pair go
     * through unchanged. Here, unlike the two-argument overload, CcUser2InvalidEncryptionException
     * propagates to the caller.
     */
    public CcUser2PermissionChecker authenticateUser(String aId, String aPwd, CcUser2ClientCryptKeyPair aKeyPair) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2AuthenticationException, CcUser2PersistenceDataException, CcUser2InvalidEncryptionException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	return model.authenticateUser(CcUser2RealmIdMap.getRealmId(aId), aPwd, aKeyPair);
    }

    /**
     * @deprecated Use {@link CcUser2Manager#authenticateUserWithToken(String)}
     *             instead.
     */
    @Deprecated
    public CcUser2PermissionChecker authenticateUser(String aToken) throws CcUser2IllegalArgumentException, CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2AuthenticationException, CcUser2InvalidTokenException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Forwards the token unchanged, so it behaves exactly like authenticateUserWithToken,
	// including the second lock check there.
	return authenticateUserWithToken(aToken);
    }

    /**
     * Plain-token login. It passes an empty access name to the model, which is the value
     * authenticateUserWithAccessToken refuses, so the two kinds of token check cannot be confused
     * through the public methods.
     */
    public CcUser2PermissionChecker authenticateUserWithToken(String aToken) throws CcUser2IllegalArgumentException, CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2AuthenticationException, CcUser2InvalidTokenException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	return model.authenticateUserWithToken(aToken, "");
    }

    public CcUser2PermissionChecker authenticateUserWithAccessToken(String aAccessToken, String aAccessName) throws CcUser2IllegalArgumentException, CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2AuthenticationException, CcUser2InvalidTokenException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// A null or empty access name is rejected here, before the model is asked. Without this
	// check, an empty name would be passed to the model the same way a plain-token check is.
	if (aAccessName != null && aAccessName.length() > 0)
	{
            return model.authenticateUserWithToken(aAccessToken, aAccessName);
	}
	// Example: an access name of null or "" ends here with a CcUser2IllegalArgumentException built
	// with a null argument. A name such as "api" instead returns from the branch above.
	throw new CcUser2IllegalArgumentException(null);
    }

    /**
     * Creates the user's plain token through the model using the mapped id. getToken, deleteToken
     * and deleteTokenWithUserId later read or remove what is stored.
     */
    public String createToken(String aId) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2PersistenceDataException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	return model.createToken(CcUser2RealmIdMap.getRealmId(aId));
    }

    /**
     * Defaults aUseSecurePrefix to false and delegates. The mapping of the id happens in the
     * three-argument overload.
     */
    public String createAccessToken(String aId, String aAccessName) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2PersistenceDataException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	return createAccessToken(aId, aAccessName, false);
    }

    /**
     * Only the id is mapped through getRealmId. The access name and the prefix flag reach the
     * model as given.
     */
    public String createAccessToken(String aId, String aAccessName, boolean aUseSecurePrefix) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2PersistenceDataException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	return model.createAccessToken(CcUser2RealmIdMap.getRealmId(aId), aAccessName, aUseSecurePrefix);
    }

    /**
     * Stores a caller-supplied token value under the access name instead of having one generated.
     * The returned string is whatever the model gives back.
     */
    public String setAccessToken(String aId, String aAccessName, String aAccessToken) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2PersistenceDataException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	return model.setAccessToken(CcUser2RealmIdMap.getRealmId(aId), aAccessName, aAccessToken);
    }

    /**
     * Takes the token value itself, not a user id, so no id mapping applies. ExecutionException
     * from the model passes straight through to the caller.
     */
    public boolean deleteToken(String aToken) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, ExecutionException, CcUser2PersistenceDataException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	return model.deleteToken(aToken);
    }

    /**
     * Same removal, but the token is found through the user id, which is mapped with getRealmId
     * first.
     */
    public boolean deleteTokenWithUserId(String aId) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, ExecutionException, CcUser2PersistenceDataException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	return model.deleteTokenWithUserId(CcUser2RealmIdMap.getRealmId(aId));
    }

    /**
     * Unlike deleteAccessTokenWithUserId, this passes aId to the model without getRealmId.
     */
    public boolean deleteAccessToken(String aId, String aAccessName) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, ExecutionException, CcUser2PersistenceDataException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	return model.deleteAccessToken(aId, aAccessName);
    }

    /**
     * The id is mapped and the access name is passed as given. ExecutionException from the model
     * reaches the caller.
     */
    public boolean deleteAccessTokenWithUserId(String aId, String aAccessName) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, ExecutionException, CcUser2PersistenceDataException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	return model.deleteAccessTokenWithUserId(CcUser2RealmIdMap.getRealmId(aId), aAccessName);
    }

    /**
     * Mapped id and one model call. The boolean result comes from the model unchanged.
     */
    public boolean deleteAllTokens(String aId) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, ExecutionException, CcUser2PersistenceDataException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	return model.deleteAllTokens(CcUser2RealmIdMap.getRealmId(aId));
    }

    /**
     * Like deleteAllTokens, but forwarded to the model's access-token variant.
     */
    public boolean deleteAllAccessTokens(String aId) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, ExecutionException, CcUser2PersistenceDataException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	return model.deleteAllAccessTokens(CcUser2RealmIdMap.getRealmId(aId));
    }

    /**
     * aId is passed unchanged, without getRealmId, as in getAccessToken below.
     */
    public String getToken(String aId) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	return model.getToken(aId);
    }

    /**
     * Neither the id nor the access name is mapped before the lookup.
     */
    public String getAccessToken(String aId, String aAccessName) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	return model.getAccessToken(aId, aAccessName);
    }

    /**
     * Returns a key pair from the model. The same object type is what authenticateUser, decrypt,
     * updateUserPassword and the key-pair createUser overload accept.
     */
    public CcUser2ClientCryptKeyPair createCryptKeyPair()
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	return model.createCryptKeyPair();
    }

    /**
     * Needs the key pair that belongs to the public key the client used. A failure surfaces as
     * CcUser2InvalidEncryptionException rather than a null result.
     */
    public String decrypt(String aCryptClientPublicKeyText, CcUser2ClientCryptKeyPair aKeyPair) throws CcUser2InvalidEncryptionException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	return model.decrypt(aCryptClientPublicKeyText, aKeyPair);
    }

    /**
     * Encrypts with the given public key through the model. Failures propagate as
     * CcUser2InvalidEncryptionException.
     */
    public String encrypt(String aText, PublicKey aEmbeddedCcUser2PublicKey) throws CcUser2InvalidEncryptionException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	return model.encrypt(aText, aEmbeddedCcUser2PublicKey);
    }

    /**
     * Guarded like every crypt call. Errors while the model builds the object arrive as
     * CcUser2Exception.
     */
    public CcUser2ClientCryptJS getCryptJS() throws CcUser2Exception
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	return model.getCryptJS();
    }

    /**
     * Tells the version of the JavaScript based cryptology engine.
     * 
     * @return version of cryptology engine
     */
    public String getCryptJSVersion()
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Guarded, so even the version text is unavailable while the system is locked.
	return model.getCryptJSVersion();
    }

    /**
     * Method to create a role.
     * 
     * @param aId
     *            Role identifier.
     * @param aName
     *            Role name.
     * @param aDescription
     *            Role description.
     * @param aCreationDate
     *            Create role with current timestamp.
     * @return Reference on created RoleDAO object
     * @throws CcUser2InvalidIdException
     *             If aId is not a valid id.
     * @throws CcUser2PersistenceDataException
     *             If an error occurs on persistence level.
     * @throws CcUser2IllegalArgumentException
     *             If an argument is not accepted.
     * @throws CcUser2DataBaseIntegrityException
     *             If the system is locked because of a data base integrity error.
     */
    public CcUser2RoleDAO createRole(String aId, String aName, String aDescription, boolean aCreationDate) throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// The role id is mapped with getRealmId, while name, description and the creation-date flag go
	// through unchanged.
	return model.createRole(CcUser2RealmIdMap.getRealmId(aId), aName, aDescription, aCreationDate);
    }

    /**
     * Method to create a user.
     * 
     * @param aId
     *            User identifier.
     * @param aName
     *            User name.
     * @param aPwd
     *            User password.
     * @param aCreationDate
     *            Create user with current timestamp.
     * @return Reference on created UserDAO object
     * @throws CcUser2InvalidIdException
     *             If aId is not a valid id.
     * @throws CcUser2PersistenceDataException
     *             If an error occurs on persistence level.
     * @throws CcUser2IllegalArgumentException
     *             If an argument is not accepted.
     */
    public CcUser2UserDAO createUser(String aId, String aRealmId, String aName, String aPwd, boolean aCreationDate) throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
        try
        {
            // Passes null for both the client public key and the key pair, false for expiration
            // and true for the last flag. Of the public overloads, this is the only one that sets
            // that final flag to true.
            return model.createUser(CcUser2RealmIdMap.getRealmId(aId), CcUser2RealmIdMap.getRealmId(aRealmId), aName, aPwd, null, null, aCreationDate, false, true);
        }
        catch (CcUser2InvalidEncryptionException e)
        {
            // With no key given, an encryption failure from the model is still caught. It is
            // logged and turned into null, so callers see a null result rather than an exception.
            GenLog.dumpErrorMessage(e.getMessage());
            return null;
        }
    }

    /**
     * @see CcUser2Manager#createUser(String, String, String, String, String, boolean, boolean)
     */
    public CcUser2UserDAO createUser(String aId, String aRealmId, String aName, String aPwd, String aCryptClientPublicKey, boolean aCreationDate) throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
        // Defaults aExpirationDate to false and delegates to the seven-argument overload.
        return createUser(aId, aRealmId, aName, aPwd, aCryptClientPublicKey, aCreationDate, false);
    }

    /**
     * Method to create a user.
     * 
     * @param aId
     *            User identifier.
     * @param aName
     *            User name.
     * @param aPwd
     *            User password.
     * @param aCryptClientPublicKey
     *            Client's public key to encrypt the password.
     * @param aCreationDate
     *            Create user with current timestamp.
     * @param aExpirationDate
     *            Create expiration day for the user.
     * @return Reference on created UserDAO object
     * @throws CcUser2InvalidIdException
     *             If aId is not a valid id.
     * @throws CcUser2PersistenceDataException
     *             If an error occurs on persistence level.
     * @throws CcUser2IllegalArgumentException
     *             If an argument is not accepted.
     */
    public CcUser2UserDAO createUser(String aId, String aRealmId, String aName, String aPwd, String aCryptClientPublicKey, boolean aCreationDate, boolean aExpirationDate) throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
        try
        {
            // Passes the client public key but a null key pair, the caller's expiration flag and
            // false as the last flag. Encryption failures become a logged message and null.
            return model.createUser(CcUser2RealmIdMap.getRealmId(aId), CcUser2RealmIdMap.getRealmId(aRealmId), aName, aPwd, aCryptClientPublicKey, null, aCreationDate, aExpirationDate, false);
        }
        catch (CcUser2InvalidEncryptionException e)
        {
            GenLog.dumpErrorMessage(e.getMessage());
            return null;
        }
    }

    public CcUser2UserDAO createUser(java.util.Set<String> aRoleIds, String aId, String aRealmId, String aName, String aPwd, boolean aCreationDate, boolean aExpirationDate) throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
        // Fills in a null key pair and hands over to the private role-set overload, which does the
        // actual model call.
        return createUser(aRoleIds, aId, aRealmId, aName, aPwd, null, aCreationDate, aExpirationDate);
    }

    /**
     * Method to create a user whose password is encrypted via asymetric key pair.
     * 
     * @param aId
     *            User identifier.
     * @param aName
     *            User name.
     * @param aPwd
     *            User password.
     * @param aPublicKey
     *            Key pair to be used for password encryption for this user
     *            object.
     * @param aCreationDate
     *            Create user with current timestamp.
     * @return Reference on created UserDAO object
     * @throws CcUser2InvalidIdException
     *             If aId is not a valid id.
     * @throws CcUser2PersistenceDataException
     *             If an error occurs on persistence level.
     * @throws CcUser2IllegalArgumentException
     *             If an argument is not accepted.
     */
    public CcUser2UserDAO createUser(String aId, String aRealmId, String aName, String aPwd, String aCryptClientPublicKey, CcUser2ClientCryptKeyPair aPublicKey, boolean aCreationDate) throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
        try
        {
            // Passes both the client public key and the key pair. Expiration and the last flag are
            // always false in this overload.
            return model.createUser(CcUser2RealmIdMap.getRealmId(aId), CcUser2RealmIdMap.getRealmId(aRealmId), aName, aPwd, aCryptClientPublicKey, aPublicKey, aCreationDate, false, false);
        }
        catch (CcUser2InvalidEncryptionException e)
        {
            GenLog.dumpErrorMessage(e.getMessage());
            return null;
        }
    }

    /**
     * Unlike the public overloads, aRealmId reaches the model without getRealmId, and the model
     * variant used here takes the role ids and no client public key. Both an encryption failure
     * and a CcUser2MembershipException are logged and turned into null.
     */
    private CcUser2UserDAO createUser(java.util.Set<String> aRoleIds, String aId, String aRealmId, String aName, String aPwd, CcUser2ClientCryptKeyPair aPublicKey, boolean aCreationDate, boolean aExpirationDate) throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
        try
        {
	    return model.createUser(aRoleIds, CcUser2RealmIdMap.getRealmId(aId), aRealmId, aName, aPwd, aPublicKey, aCreationDate, aExpirationDate, false);
	}
        catch (CcUser2InvalidEncryptionException e)
        {
            GenLog.dumpErrorMessage(e.getMessage());
        }
	catch (CcUser2MembershipException e)
	{
            GenLog.dumpErrorMessage(e.getMessage());
	}
	// Reached only after one of the two catch blocks, since a successful call returns from inside
	// the try.
	return null;
    }

    public boolean hasRole(String aId)
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// aId is not mapped with getRealmId. The boolean comes straight from the model.
	return model.hasRole(aId);
    }

    public boolean hasUser(String aId)
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Same as hasRole: aId is not mapped with getRealmId and the model's answer is returned as is.
	return model.hasUser(aId);
    }

    public CcUser2RoleDAO getRole(String aId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
    {
	// The lock flag is not checked here, so this read reaches the model even while the system is
	// locked.
	return model.getRole(CcUser2RealmIdMap.getRealmId(aId));
    }

    public CcUser2UserDAO getUser(String aId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Guarded, with the id mapped before the lookup.
	return model.getUser(CcUser2RealmIdMap.getRealmId(aId));
    }

    public CcUser2PermissionChecker getUserByIp(String ipAddress) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2PersistenceDataException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Returns a permission checker, the same type the login methods return, chosen by the model
	// from the IP address string given.
	return model.getUserByIp(ipAddress);
    }

    public String getNameFromId(String aId) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// The id is mapped and the name is returned as the model gives it.
	return model.getNameFromId(CcUser2RealmIdMap.getRealmId(aId));
    }

    /**
     * Never lets the declared id exceptions out. An illegal argument gives false, and an invalid
     * id prints the stack trace and also leaves false. Example: an id the model rejects as invalid
     * yields false, the same as a real non-membership.
     */
    public boolean isMemberOf(String aUserId, String aRoleId)
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	boolean ret = false;
	try
	{
            ret = model.isMemberOf(CcUser2RealmIdMap.getRealmId(aUserId), CcUser2RealmIdMap.getRealmId(aRoleId));
	}
	catch (CcUser2IllegalArgumentException e)
	{
	    ret = false;
	}
        catch (CcUser2InvalidIdException e)
        {
            e.printStackTrace();
        }
	return ret;
    }

    /**
     * Method to get all assigned and nested roles to a user or a role.
     * 
     * @param aId
     *            User or Role to get all assigned and nested roles.
     * @return List of all assigned and nested roles to aId.
     * @throws CcUser2InvalidIdException
     *             If an assigned role is not a valid id.
     * @throws CcUser2IllegalArgumentException
     *             If an argument is not accepted.
     */
    public List<CcUser2RoleDAO> getAllRolesAsList(String aId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Defaults the recursion depth to 1 and delegates.
	return getAllRolesAsList(aId, 1);
    }

    /**
     * Method to get all assigned and nested roles to a user or a role.
	 * 
     * @param aId
     *            User or Role to get all assigned and nested roles.
     * @param aRecursionDepth
     *            Nesting depth.
     * @return List of all assigned and nested roles to aId.
     * @throws CcUser2InvalidIdException
     *             If an assigned role is not a valid id.
     * @throws CcUser2IllegalArgumentException
     *             If an argument is not accepted.
     */
    public List<CcUser2RoleDAO> getAllRolesAsList(String aId, int aRecursionDepth) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// aId reaches the model unmapped, and the depth is passed on without range checks.
	return model.getAllRolesAsList(aId, aRecursionDepth);
    }

    /**
     * Method to get all assigned and nested users to a role or another user.
     * 
     * @param aId
     *            User or Role to get all assigned and nested users.
     * @return List of all assigned and nested users.
     * @throws CcUser2InvalidIdException
     *             If an assigned user is not a valid id.
     * @throws CcUser2IllegalArgumentException
     *             If an argument is not accepted.
     */
    public List<CcUser2UserDAO> getAllUsersAsList(String aId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Defaults the recursion depth to 1, as in getAllRolesAsList.
	return getAllUsersAsList(aId, 1);
    }

    /**
     * Method to get all assigned and nested users to a role or another user.
     * 
     * @param aId
     *            User or Role to get all assigned and nested users.
     * @param aRecursionDepth
     *            Nesting depth.
     * @return List of all assigned and nested users.
     * @throws CcUser2InvalidIdException
     *             If an assigned user is not a valid id.
     * @throws CcUser2IllegalArgumentException
     *             If an argument is not accepted.
     */
    public List<CcUser2UserDAO> getAllUsersAsList(String aId, int aRecursionDepth) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// aId is passed without getRealmId, and the depth is not checked here.
	return model.getAllUsersAsList(aId, aRecursionDepth);
    }

    public int getRoleCount()
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Returns the model's count unchanged. The lock check runs before the model is asked.
	return model.getRoleCount();
    }

    public int getUserCount()
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Guarded like getRoleCount, with the count coming from the model.
	return model.getUserCount();
    }

    public ArrayList<String> getRoleIds() throws CcUser2IllegalArgumentException, CcUser2InvalidIdException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Passes a null pattern to the filtered overload.
	return getRoleIds(null);
    }

    public ArrayList<String> getRoleIds(String aPattern) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// The pattern goes to the model as given, and the returned list is the model's.
	return model.getRoleIds(aPattern);
    }

    /**
	 * Method to get all user ids.
	 * 
	 * @return An ArrayList object with all user ids.
	 * @throws CcUser2InvalidIdException
	 *             If a user id is not a valid id.
	 * @throws CcUser2IllegalArgumentException
	 *             If an argument is not accepted.
    */
    public ArrayList<String> getUserIds() throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
    {
	// Defaults to no pattern and depth 1. These short overloads check nothing themselves; the lock
	// is checked only in the two-argument overload they all reach.
	return getUserIds(null, 1);
    }

    public ArrayList<String> getUserIds(int aRecursionDepth) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
    {
	// Fills in a null pattern and keeps the caller's depth.
	return getUserIds(null, aRecursionDepth);
    }

    public ArrayList<String> getUserIds(String aPattern) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
    {
	// Keeps the caller's pattern and defaults the depth to 1.
	return getUserIds(aPattern, 1);
    }

    /**
	 * Method to get all user ids.
	 * 
	 * @param aPattern
	 *            A regular expression to search for user ids or null.
	 * @return An ArrayList object with all user ids matching the regular expression.
	 * @throws CcUser2InvalidIdException
	 *             If a user id is not a valid id.
	 * @throws CcUser2IllegalArgumentException
	 *             If an argument is not accepted.
    */
    public ArrayList<String> getUserIds(String aPattern, int aRecursionDepth) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Pattern and depth go to the model unchanged.
	return model.getUserIds(aPattern, aRecursionDepth);
    }

    public CcUser2UserDAO updateUser(CcUser2UserDAO aUserDAO) throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// The DAO is handed to the model as is, and the returned DAO is the model's.
	return model.updateUser(aUserDAO);
    }

    public CcUser2UserDAO updateUser(JSONObject aUserJSON) throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// JSON variant of updateUser. The object is passed on without any parsing here.
	return model.updateUser(aUserJSON);
    }

    public CcUser2UserDAO updateUserPassword(String aId, String aPwd) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2PersistenceDataException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
        try
        {
	    // The null third argument selects the key-pair overload, because null cannot be a boolean.
	    // That overload's CcUser2InvalidEncryptionException is logged here and turned into null.
	    return updateUserPassword(aId, aPwd, null);
	}
        catch (CcUser2InvalidEncryptionException e)
        {
            GenLog.dumpErrorMessage(e.getMessage());
            return null;
        }
    }

    public CcUser2UserDAO updateUserPassword(String aId, String aPwd, boolean aUseTargetDesCryptEncryption) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2PersistenceDataException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
        try
        {
            // Passes a null key pair together with the caller's flag. An encryption failure
            // becomes a logged message and null.
            return model.updateUserPassword(CcUser2RealmIdMap.getRealmId(aId), aPwd, null, aUseTargetDesCryptEncryption);
        }
        catch (CcUser2InvalidEncryptionException e)
        {
            GenLog.dumpErrorMessage(e.getMessage());
            return null;
        }
    }

    public CcUser2UserDAO updateUserPassword(String aId, String aPwd, CcUser2ClientCryptKeyPair aKeyPair) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2InvalidEncryptionException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Propagates encryption failures to the caller and always passes false as the flag.
	return model.updateUserPassword(CcUser2RealmIdMap.getRealmId(aId), aPwd, aKeyPair, false);
    }

    public CcUser2RoleDAO updateRole(CcUser2RoleDAO aRoleDAO) throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Forwards the DAO unchanged, like updateUser.
	return model.updateRole(aRoleDAO);
    }

    public CcUser2RoleDAO updateRole(JSONObject aRoleJSON) throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// JSON variant, forwarded without changes.
	return model.updateRole(aRoleJSON);
    }

    public List<String> assignUser(String aUserId, String aRoleId) throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2MembershipException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Defaults aIgnoreWarnings to false and delegates.
	return assignUser(aUserId, aRoleId, false);
    }

    public List<String> assignUser(String aUserId, String aRoleId, boolean aIgnoreWarnings) throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2MembershipException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Both ids are mapped before the call. The returned list and any CcUser2MembershipException
	// come from the model.
	return model.assignUser(CcUser2RealmIdMap.getRealmId(aUserId), CcUser2RealmIdMap.getRealmId(aRoleId), aIgnoreWarnings);
    }

    public boolean setUserRoles(java.util.Set<String> aRoleIds, String aUserId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Neither the role ids nor aUserId are mapped with getRealmId before the model sees them.
	return model.setUserRoles(aRoleIds, aUserId);
    }

    public List<String> unassignUser(String aUserId, String aRoleId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException, CcUser2MembershipException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Defaults aIgnoreWarnings to false, as assignUser does.
	return unassignUser(aUserId, aRoleId, false);
    }

    public List<String> unassignUser(String aUserId, String aRoleId, boolean aIgnoreWarnings) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException, CcUser2MembershipException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Both ids are mapped, and the warning flag goes through unchanged.
	return model.unassignUser(CcUser2RealmIdMap.getRealmId(aUserId), CcUser2RealmIdMap.getRealmId(aRoleId), aIgnoreWarnings);
    }

    public void copyUser(String aSourceUserId, String aTargetUserId) throws CcUser2IllegalArgumentException, CcUser2PersistenceDataException, CcUser2InvalidIdException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Passes null for the target name and password, leaving them to the model.
	copyUser(aSourceUserId, aTargetUserId, null, null);
    }

    public void copyUser(String aSourceUserId, String aTargetUserId, String aTargetUserName, String aTargetUserPwd) throws CcUser2IllegalArgumentException, CcUser2PersistenceDataException, CcUser2InvalidIdException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Source and target ids are mapped, while name and password go through unchanged.
	model.copyUser(CcUser2RealmIdMap.getRealmId(aSourceUserId), CcUser2RealmIdMap.getRealmId(aTargetUserId), aTargetUserName, aTargetUserPwd);
    }

    public void copyRole(String aSourceRoleId, String aTargetRoleId, boolean aCopyAssignedUserIds, boolean aCopyPermissionIds) throws CcUser2IllegalArgumentException, CcUser2PersistenceDataException, CcUser2InvalidIdException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Passes null for the target name and description.
	copyRole(aSourceRoleId, aTargetRoleId, null, null, aCopyAssignedUserIds, aCopyPermissionIds);
    }

    public void copyRole(String aSourceRoleId, String aTargetRoleId, String aTargetRoleName, String aTargetRoleDescription, boolean aCopyAssignedUserIds, boolean aCopyPermissionIds) throws CcUser2IllegalArgumentException, CcUser2PersistenceDataException, CcUser2InvalidIdException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Both role ids are mapped, and the copy flags reach the model as given.
	model.copyRole(CcUser2RealmIdMap.getRealmId(aSourceRoleId), CcUser2RealmIdMap.getRealmId(aTargetRoleId), aTargetRoleName, aTargetRoleDescription, aCopyAssignedUserIds, aCopyPermissionIds);
    }

    public void deleteUser(String aUserId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// The id is mapped and there is no return value. Failures arrive only as the declared
	// exceptions.
	model.deleteUser(CcUser2RealmIdMap.getRealmId(aUserId));
    }

    public void deleteRole(String aRoleId) throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	try
	{
	    // Deletes without a replacement role and with warnings not ignored. A
	    // CcUser2MembershipException is only printed, so this overload gives the caller no sign of
	    // it.
	    deleteRole(aRoleId, null, false);
	}
	catch (CcUser2MembershipException e)
	{
		e.printStackTrace();
	}
    }

    public void deleteRole(String aRoleId, boolean aIgnoreWarnings) throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2MembershipException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Same deletion without a replacement role, but here CcUser2MembershipException propagates to
	// the caller.
	deleteRole(aRoleId, null, aIgnoreWarnings);
    }

    public void deleteRole(String aOldRoleId, String aNewRoleId) throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	try
	{
	    // Passes aNewRoleId as the second role with warnings not ignored. As in the one-argument
	    // overload, a membership exception is only printed.
	    deleteRole(aOldRoleId, aNewRoleId, false);
	}
	catch (CcUser2MembershipException e)
	{
	    e.printStackTrace();
	}
    }

    private void deleteRole(String aOldRoleId, String aNewRoleId, boolean aIgnoreWarnings) throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2MembershipException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
        // The null check keeps getRealmId from being called with null, so a missing second role
        // reaches the model as null.
        model.deleteRole(CcUser2RealmIdMap.getRealmId(aOldRoleId), aNewRoleId == null ? null : CcUser2RealmIdMap.getRealmId(aNewRoleId), aIgnoreWarnings);
    }

    public List<String> deleteExpiredUsers() throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Returns the list the model produces. The lock check is the only work done here.
	return model.deleteExpiredUsers();
    }

    public boolean deleteUserIfExpired(String aId) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2PersistenceDataException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// aId is passed without getRealmId.
	return model.deleteUserIfExpired(aId);
    }

    /**
	 * Method to evaluate the permissions assigned to a set of roles.
	 * 
	 * @param aRoleIds
	 *            set of roles to be used for permission evaluation.
	 * @return list of strings representing all permissions evaluated from parameter aRoleIds
	 * @throws CcUser2InvalidIdException
	 *             If any Role ID within the passed ID collection is not a valid id.
	 * @throws CcUser2IllegalArgumentException
	 *             If an argument is not accepted.
	 */
    public List<String> assembleEffectiveUserPermissions(java.util.Set<String> aRoleIds) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// The role ids are passed as given, without getRealmId.
	return model.assembleEffectiveUserPermissions(aRoleIds);
    }

    public void setPermissions(String aId, String[] aPermissionsList) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// The id is mapped, while the permission array goes to the model unchanged.
	model.setPermissions(CcUser2RealmIdMap.getRealmId(aId), aPermissionsList);
    }

    public void setNegativePermissions(String aId, String[] aNegativePermissionsList) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Negative counterpart of setPermissions with the same mapping.
	model.setNegativePermissions(CcUser2RealmIdMap.getRealmId(aId), aNegativePermissionsList);
    }

    public void renamePermission(String aOldPermission, String aNewPermission) throws CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// No id is involved, only the two permission strings, so nothing is mapped here.
	model.renamePermission(aOldPermission, aNewPermission);
    }

    /**
     * Sets a conditional permission for the specified condition.
     * 
     * @param aValueSoFar
     *            value the condition applies to.
     * @param aCondition
     *            condition for the permission.
     * @param aPermission
     *            permission to be conditional set.
     * @return true if successful, false otherwise
     */
    public boolean setConditionalPermission(float aValueSoFar, String aCondition, String aPermission)
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// The float value, condition and permission are forwarded unchanged, and the boolean result is
	// the model's.
	return model.setConditionalPermission(aValueSoFar, aCondition, aPermission);
    }

    /**
     * Sets an unconditional permission.
     * 
     * @param aValueSoFar
     *            value the permission applies to.
     * @param aPermission
     *            permission to unconditionally set.
     * @return true if successful, false otherwise
     */
    public boolean setUnconditionalPermission(float aValueSoFar, String aPermission)
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	return model.setUnconditionalPermission(aValueSoFar, aPermission);
    }

    /**
     * Negative counterpart of setConditionalPermission with the same three arguments.
     */
    public boolean setConditionalNegativePermission(float aValueSoFar, String aCondition, String aPermission)
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	return model.setConditionalNegativePermission(aValueSoFar, aCondition, aPermission);
    }

    public List<String> addPermission(String aId, String aPermission) throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// The id is mapped and the permission string is passed as given. The returned list is the
	// model's.
	return model.addPermission(CcUser2RealmIdMap.getRealmId(aId), aPermission);
    }

    public List<String> addNegativePermission(String aId, String aPermission) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2PersistenceDataException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Same shape as addPermission, forwarded to the negative variant.
	return model.addNegativePermission(CcUser2RealmIdMap.getRealmId(aId), aPermission);
    }

    public List<String> addPermissions(String aId, String[] aPermissions) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// The array variant of addPermission, with only the id mapped.
	return model.addPermissions(CcUser2RealmIdMap.getRealmId(aId), aPermissions);
    }

    public List<String> addNegativePermissions(String aId, String[] aNegativePermissions) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// The array variant of addNegativePermission, with only the id mapped.
	return model.addNegativePermissions(CcUser2RealmIdMap.getRealmId(aId), aNegativePermissions);
    }

    public List<String> removePermission(String aId, String aPermission) throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// The id is mapped and the permission is removed through the model, which supplies the
	// returned list.
	return model.removePermission(CcUser2RealmIdMap.getRealmId(aId), aPermission);
    }

    public List<String> removeNegativePermission(String aId, String aPermission) throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Negative counterpart of removePermission.
	return model.removeNegativePermission(CcUser2RealmIdMap.getRealmId(aId), aPermission);
    }

    public List<String> removePermissions(String aId, String[] aPermissions) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// The array variant of removePermission.
	return model.removePermissions(CcUser2RealmIdMap.getRealmId(aId), aPermissions);
    }

    public List<String> removeNegativePermissions(String aId, String[] aNegativePermissions) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// The array variant of removeNegativePermission.
	return model.removeNegativePermissions(CcUser2RealmIdMap.getRealmId(aId), aNegativePermissions);
    }

    public boolean checkUserPermission(String aId, String aSearchString) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Asks the model for a permission checker on every call and then queries it with
	// aSearchString. An invalid id fails while the checker is being fetched, before hasPermission
	// runs.
	return model.getUserPermissionChecker(CcUser2RealmIdMap.getRealmId(aId)).hasPermission(aSearchString);
    }

    public List<String> getRolePermissions(String aRoleId) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// The role id is mapped. Plain, negative and effective permissions each come from their own
	// model method.
	return model.getRolePermissions(CcUser2RealmIdMap.getRealmId(aRoleId));
    }

    public List<String> getRoleNegativePermissions(String aRoleId) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Negative permissions of the mapped role.
	return model.getRoleNegativePermissions(CcUser2RealmIdMap.getRealmId(aRoleId));
    }

    public List<String> getRoleEffectivePermissions(String aRoleId) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Effective permissions of the mapped role, as computed by the model.
	return model.getRoleEffectivePermissions(CcUser2RealmIdMap.getRealmId(aRoleId));
    }

    public List<String> getUserEffectivePermissions(String aUserId) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Effective permissions of the mapped user.
	return model.getUserEffectivePermissions(CcUser2RealmIdMap.getRealmId(aUserId));
    }

    public JSONObject getUserPermissionsAsJSON(String aUserId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// JSON form of the user's permissions, with the id mapped first.
	return model.getUserPermissionsAsJSON(CcUser2RealmIdMap.getRealmId(aUserId));
    }

    public JSONObject getUserNegativePermissionsAsJSON(String aUserId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// JSON form of the user's negative permissions.
	return model.getUserNegativePermissionsAsJSON(CcUser2RealmIdMap.getRealmId(aUserId));
    }

    public JSONObject getUserEffectivePermissionsAsJSON(String aUserId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// JSON form of the user's effective permissions.
	return model.getUserEffectivePermissionsAsJSON(CcUser2RealmIdMap.getRealmId(aUserId));
    }

    public JSONObject getRolePermissionsAsJSON(String aRoleId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// JSON form of the role's permissions, with the id mapped first.
	return model.getRolePermissionsAsJSON(CcUser2RealmIdMap.getRealmId(aRoleId));
    }

    public JSONObject getRoleNegativePermissionsAsJSON(String aRoleId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// JSON form of the role's negative permissions.
	return model.getRoleNegativePermissionsAsJSON(CcUser2RealmIdMap.getRealmId(aRoleId));
    }

    public JSONObject getRoleEffectivePermissionsAsJSON(String aRoleId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// JSON form of the role's effective permissions.
	return model.getRoleEffectivePermissionsAsJSON(CcUser2RealmIdMap.getRealmId(aRoleId));
    }

    public JSONObject getUserAsJSON(String aUserId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Passes the fixed value 2 as the second argument. Every JSON getter below that takes such an
	// argument passes the same value.
	return model.getUserAsJSON(CcUser2RealmIdMap.getRealmId(aUserId), 2);
    }

    public JSONObject getRoleAsJSON(String aRoleId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Same fixed second argument as getUserAsJSON.
	return model.getRoleAsJSON(CcUser2RealmIdMap.getRealmId(aRoleId), 2);
    }

    public JSONObject getUserMemberships(String aUserId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Mapped user id, with the same fixed value 2.
	return model.getUserMemberships(CcUser2RealmIdMap.getRealmId(aUserId), 2);
    }

    public JSONObject getUserMembershipsShort(String aUserId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Short variant of getUserMemberships, with the same arguments.
	return model.getUserMembershipsShort(CcUser2RealmIdMap.getRealmId(aUserId), 2);
    }

    public JSONObject getAllRolesAsJSON() throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
		// Takes no id, only the fixed value 2.
		return model.getAllRolesAsJSON(2);
    }

    public JSONObject getAllRolesAsShortJSON()
    {
		throwDataBaseIntegrityExceptionIfSystemIsLocked();
		// Declares no checked exceptions, but the lock exception, being unchecked, can still be
		// thrown.
		return model.getAllRolesAsShortJSON(2);
    }

    public JSONObject getAllUsersAsShortJSON(String aId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// The id is mapped before the short listing is built.
	return model.getAllUsersAsShortJSON(CcUser2RealmIdMap.getRealmId(aId), 2);
    }

    public JSONObject getAllUsersAsJSON(String aId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Full variant of getAllUsersAsShortJSON, with the same arguments.
	return model.getAllUsersAsJSON(CcUser2RealmIdMap.getRealmId(aId), 2);
    }

    public void setAttribute(String aId, String aName, String aValue) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// The id is mapped, while the attribute name and value go to the model unchanged.
	model.setAttribute(CcUser2RealmIdMap.getRealmId(aId), aName, aValue);
    }

    public String getAttributeValue(String aId, String aName) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Returns the model's value for the attribute name on the mapped id.
	return model.getAttributeValue(CcUser2RealmIdMap.getRealmId(aId), aName);
    }

    /**
     * Removes an attribute from a role or user object.
     * 
     * @param aId
     *            identifier of an existing role or user object
     * @param aName
     *            name of the attribute to remove
     * @throws CcUser2IllegalArgumentException
     *             if an argument is not accepted
     * @throws CcUser2InvalidIdException
     *             if the id is not a valid id
     * @throws CcUser2PersistenceDataException
     *             if an error occurs on persistence level
     * @return true if removal was successful
     */
    public boolean removeAttribute(String aId, String aName) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// The id is mapped, and the boolean result comes straight from the model.
	return model.removeAttribute(CcUser2RealmIdMap.getRealmId(aId), aName);
    }

    /**
     * Creates the next id of a series of ids.
     * 
     * @param aPrefix
     *            prefix of the ID as a string.
     * @param aSuffix
     *            suffix of the ID as a string.
     * @param aMinLength
     *            minimum length of the numeric ID value.
     * @return next unique identifier.
     */
    public String getUniqueId(String aPrefix, String aSuffix, int aMinLength)
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Prefix, suffix and minimum length are forwarded unchanged, so the numbering lives entirely
	// in the model.
	return model.getUniqueId(aPrefix, aSuffix, aMinLength);
    }

    /**
     * Declares Throwable, so callers must catch or declare it. The command string goes to the
     * model unchanged.
     */
    public void executeCmd(String aCmd) throws Throwable
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	model.executeCmd(aCmd);
    }

    public void setDataVersion(float aDataVersion) throws CcUser2MembershipException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException, CcUser2InvalidIdException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// The float version is forwarded as is. Membership and persistence failures from the model
	// propagate to the caller.
	model.setDataVersion(aDataVersion);
    }

    public String getVersionString()
    {
	// Checks the lock too, so the version string cannot be read while locked. init's first log
	// line depends on this method.
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	return ccUser2Version.getVersionString();
    }

    public File getCcUser2Directory()
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Returns the directory the model reports, and is blocked while locked like the other reads.
	return model.getCcUser2Directory();
    }

    public File getUsersDirectory()
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Guarded directory lookup, answered by the model.
	return model.getUsersDirectory();
    }

    public File getRolesDirectory()
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Guarded directory lookup, answered by the model.
	return model.getRolesDirectory();
    }

    public File getUserHomeDirectory(String aId) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// aId is passed without getRealmId.
	return model.getUserHomeDirectory(aId);
    }

    public File getRoleHomeDirectory(String aId) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// aId is passed without getRealmId, as in getUserHomeDirectory.
	return model.getRoleHomeDirectory(aId);
    }

    public String getFilesystemClass()
    {
	throwDataBaseIntegrityExceptionIfSystemIsLocked();
	// Returns the class name string the model reports for its file system.
	return model.getFilesystemClass();
    }

}
