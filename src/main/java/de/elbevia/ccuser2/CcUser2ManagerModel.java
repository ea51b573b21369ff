/*
 * Holds the state of a user and role management system and routes nearly every request to
 * pluggable handlers for persistence, password digests, client-side encryption, tokens and
 * logging; the constructor substitutes a built-in default for any handler passed as null. The
 * constructor only reads configuration, and init must run before real use: it checks or creates
 * the data directory, starts the handlers in a fixed order, builds the permission manager, loads
 * persisted data and starts the id counter. The remaining methods validate arguments, decrypt or
 * digest passwords, and forward to the persistence handler, turning results into JSON where asked.
 * The doCmd_ methods parse comma-separated command-line arguments into the same calls, while the
 * migration and integrity methods temporarily change the initialised flag and the integrity-check
 * setting.
 */
package de.elbevia.ccuser2;

import com.google.common.base.Charsets;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;

import de.elbevia.ccuser2.authorization.permission.CcUser2PermissionChecker;
import de.elbevia.ccuser2.authorization.permission.CcUser2PermissionManager;
import de.elbevia.ccuser2.clientcrypt.CcUser2ClientCrypt;
import de.elbevia.ccuser2.clientcrypt.CcUser2ClientCryptJS;
import de.elbevia.ccuser2.clientcrypt.CcUser2ClientCryptKeyPair;
import de.elbevia.ccuser2.clientcrypt.CcUser2CryptSetting;
import de.elbevia.ccuser2.clientcrypt.ICcUser2ClientCryptHandler;
import de.elbevia.ccuser2.crypt.CcUser2EncryptionHandlerCcCrypt;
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
import de.elbevia.ccuser2.handler.CcUser2LogHandlerGenLog;
import de.elbevia.ccuser2.handler.CcUser2TokenHandlerSimple;
import de.elbevia.ccuser2.handler.ICcUser2LogHandler;
import de.elbevia.ccuser2.handler.ICcUser2TokenHandler;
import de.elbevia.ccuser2.persistence.CcUser2PersistenceHandlerXML;
import de.elbevia.ccuser2.persistence.CcUser2RoleDAO;
import de.elbevia.ccuser2.persistence.CcUser2UserDAO;
import de.elbevia.ccuser2.persistence.ICcUser2PersistenceHandler;
import de.elbevia.ccuser2.persistence.filesystem.CcUser2FileSystem;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import net.brarara.util.CryptUtil;
import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Datenhaltung der Benutzerverwaltung.
 */
public class CcUser2ManagerModel
{
	/**
	 * Message bundle used by the help and reload commands. It is loaded once when the class is
	 * loaded, so a missing bundle makes the class itself fail to initialise rather than failing a
	 * single call.
	 */
	private static final transient ResourceBundle res = ResourceBundle.getBundle( "de.elbevia.ccuser2.Res" );
	/**
	 * One shared random source for the salts of hard-mode access tokens, so two tokens created for
	 * the same user and key still differ.
	 */
	private static final SecureRandom TOKEN_SALT_RANDOM = new SecureRandom();

	/**
	 * May be null. In that case init accepts it only if no handler reports that it needs the file
	 * system.
	 */
	private File dataPath = null;
	private CcUser2ConfigProperties configProperties = null;

	/**
	 * Set by the constructor, either to the given handler or to the XML default. Most of the data
	 * methods below forward to this object.
	 */
	private ICcUser2PersistenceHandler persistenceHandler = null;
	/**
	 * Digests passwords and token values and compares passwords at logon; the constructor uses the
	 * built-in CcCrypt handler when none is given.
	 */
	private CryptUtil encryptionHandler = null;
	private ICcUser2LogHandler logHandler = null;
	/**
	 * Decrypts passwords that a client encrypted with a key pair; authenticateUser, createUser and
	 * updateUserPassword go through it whenever a key pair is passed.
	 */
	private ICcUser2ClientCryptHandler clientCryptHandler = null;
	private ICcUser2TokenHandler tokenHandler = null;
	/**
	 * Created directly by the constructor and never replaced, so integrity, backup and
	 * home-directory methods can rely on it being present.
	 */
	private CcUser2FileSystem fileSystem = null;
	/**
	 * Source of the generated ids handed out by getUniqueId; init starts it after the data has
	 * been loaded.
	 */
	private CcUser2IdCounterStore idCounterStore = null;
	/**
	 * Stays null until init runs, so getUserPermissionChecker, getUserByIp and checkUserPermission
	 * need a completed init.
	 */
	private CcUser2PermissionManager permissionManager = null;

	/**
	 * Field separator for the doCmd_ argument strings. Each command splits with a fixed limit, so
	 * only its last field may contain this character.
	 */
	private static final String CMD_SEPARATOR = ",";

	/**
	 * Guards init against running twice and stops setDataBaseIntegrityCheckActive after start-up.
	 * shutdown and startMigration clear it; endMigration restores it.
	 */
	private boolean isInitialized = false;
	/**
	 * Values saved by startMigration and written back by endMigration. They only hold meaningful
	 * values between those two calls.
	 */
	private boolean isInitializedOldVal = false;
	private boolean isDataBaseIntegrityActiveOldVal = false;

	/**
	 * Plain list without synchronisation. Listeners are called in the order they were added, and
	 * the same listener can be registered more than once.
	 */
	private List<ICcUser2Listener> listeners = new ArrayList<ICcUser2Listener>();

	public void broadcastOnDataBaseIntegrityError() {
		// Notifies each registered listener in turn; an exception thrown by one listener stops the
		// rest from being notified.
		for( ICcUser2Listener listener : listeners ) {
			listener.onDataBaseIntegrityError();
		}
	}

	/**
	 * Only wires the handlers and reads the configuration; no handler is initialised and no data
	 * is read until init is called.
	 */
	protected CcUser2ManagerModel(Properties prop,
	                              File dataPath,
	                              ICcUser2PersistenceHandler persistenceHandler,
	                              CryptUtil encryptionHandler,
	                              ICcUser2ClientCryptHandler clientCryptHandler,
	                              ICcUser2TokenHandler tokenHandler,
	                              ICcUser2LogHandler logHandler
	                              ) throws CcUser2Exception
	{

		// Stored as given; whether it exists or is a directory is checked only in init.
		this.dataPath = dataPath;
		this.configProperties = new CcUser2ConfigProperties();
		this.fileSystem = new CcUser2FileSystem();

		// Each of these lines keeps a non-null argument and otherwise creates the built-in
		// implementation, so these fields are never null after construction.
		this.logHandler = (logHandler != null) ? logHandler : new CcUser2LogHandlerGenLog();
		this.persistenceHandler = (persistenceHandler != null) ? persistenceHandler : new CcUser2PersistenceHandlerXML();
		this.encryptionHandler = (encryptionHandler != null) ? encryptionHandler : new CcUser2EncryptionHandlerCcCrypt();
		this.clientCryptHandler = (clientCryptHandler != null) ? clientCryptHandler : new CcUser2ClientCrypt();
		this.tokenHandler = (tokenHandler != null) ? tokenHandler : new CcUser2TokenHandlerSimple();

		this.idCounterStore = new CcUser2IdCounterStore();

		// Any failure while reading the properties, checked or unchecked, becomes a
		// CcUser2Exception carrying only the original message.
		try {
			this.configProperties.init( prop, dataPath );
		} catch( Exception e ) {
			e.printStackTrace();
			throw new CcUser2Exception( e.getMessage() );
		}
	}

	void addListener( ICcUser2Listener listener ) {
		// Duplicates are not checked, so adding a listener twice makes it receive each broadcast
		// twice.
		listeners.add( listener );
	}

	void removeListener( ICcUser2Listener listener ) {
		// ArrayList.remove(Object) removes only the first equal entry, so a listener added twice
		// must be removed twice.
		listeners.remove( listener );
	}

	/**
	 * Runs at most once per initialised period; a second call while initialised returns without
	 * doing anything. The order of steps matters: handlers are initialised before persistence is
	 * loaded, and the permission manager is built before the data it reads is loaded.
	 */
	protected void init(CcUser2CryptSetting cryptSettings)
			throws CcUser2Exception, CcUser2DataBaseIntegrityException
	{
		if( !this.isInitialized ) {

			// Wenn kein CcUser2DataPath vorhanden ist, wird eines angelegt, ...
			if( this.dataPath != null ) {
				// An existing path must be a directory. A missing path is created with mkdir,
				// which creates only the last level, so the parent must already exist.
				if( this.dataPath.exists() ) {
					if( this.dataPath.isDirectory() == false ) {
						throw new CcUser2Exception( "Data path is not a directory" );
					}
				} else if( !this.dataPath.mkdir() ) {
					throw new CcUser2Exception( "Data path cant be created" );
				}
			} else {
				// Without a data path the start-up continues only if none of the four handlers
				// needs the file system. For example, a default XML persistence handler that
				// requires files leads to "Data path required".
				if( this.logHandler.requiresFilesystem() || this.persistenceHandler.requiresFilesystem()
						|| this.clientCryptHandler.requiresFilesystem()
						|| this.tokenHandler.requiresFilesystem() ) {
					throw new CcUser2Exception( "Data path required" );
				}
			}

      // Only the built-in encryption handler gets an init call; a different CryptUtil passed to
      // the constructor is used as it is.
      if ( encryptionHandler instanceof CcUser2EncryptionHandlerCcCrypt ) {
        ( (CcUser2EncryptionHandlerCcCrypt) encryptionHandler ).init( this, null );
      }

			// An I/O failure while preparing the file system is printed and ignored, so init goes
			// on and can fail later at the first file access.
			try {
				this.fileSystem.init( this );
			} catch( IOException e ) {
				e.printStackTrace();
			}

			//--- Logger -------------------
			GenLog.dumpDebugMessage( "CcUser2ManagerModel.init-1:" );
			// The log, client-crypt and token handlers are each initialised with this model; only
			// the client-crypt handler receives the crypt settings passed to init.
			this.logHandler.init( this, null );
			//--- ClientCrypt ---------
			GenLog.dumpDebugMessage( "CcUser2ManagerModel.init-2:" );
			this.clientCryptHandler.init( this, cryptSettings );
			//--- Token ---------------
			GenLog.dumpDebugMessage( "CcUser2ManagerModel.init-3:" );
			this.tokenHandler.init( this, null );

			// PermissionManager initialisieren ...
			GenLog.dumpDebugMessage( "CcUser2ManagerModel.init-4:" );
			// Built before the persistence handler is initialised and loaded; it keeps references
			// to the configuration and the persistence handler rather than a copy of the data.
			this.permissionManager = new CcUser2PermissionManager( this.configProperties, this.persistenceHandler );
			//--- PersistenceHandler --
			GenLog.dumpDebugMessage( "CcUser2ManagerModel.init-5:" );
			// The persistence handler is initialised before load. load is the step that reads the
			// stored users and roles and can raise a database-integrity exception.
			this.persistenceHandler.init( this, null );
			//--- Daten vom DataPath einlesen (Persitenz)
			GenLog.dumpDebugMessage( "CcUser2ManagerModel.init-6:");
			this.persistenceHandler.load();

			// Lösche abgelaufene Benutzer gemäß Konfiguration
			GenLog.dumpDebugMessage( "CcUser2ManagerModel.init-7:");
			// Expired users are removed right after loading only when the configuration asks for
			// it; otherwise they stay until logon or an explicit delete.
			if( this.configProperties.shouldDeleteExpiredUsersOnStartup() ) {
				this.persistenceHandler.deleteExpiredUsers();
			}

			GenLog.dumpDebugMessage( "CcUser2ManagerModel.init-8:");
			// A failure of the id counter store is logged and swallowed, so init still sets the
			// initialised flag even though getUniqueId may not work.
			try {
				this.idCounterStore.init( this );
			} catch( Exception e ) {
				GenLog.dumpErrorMessage( "CcUser2: Gloabal Vars: " + e.getMessage() );
			}

			GenLog.dumpDebugMessage( "CcUser2ManagerModel.init-9:");
			// Set only after every earlier step succeeded; an exception from a handler leaves the
			// model uninitialised, and a later init call starts over.
			this.isInitialized = true;
		}
	}

	/**
	 * Konfigurationsparamerter ermitteln
	 */
	public CcUser2ConfigProperties getConfigProperties() {
		return this.configProperties;
	}

	public CcUser2FileSystem getFileSystem() {
		return this.fileSystem;
	}

	public void shutdown() throws CcUser2Exception {

		// Handlers are shut down in this fixed order. If one throws, the ones after it are skipped
		// and the initialised flag stays true.
		this.fileSystem.shutdown();
		this.persistenceHandler.shutdown();
		this.clientCryptHandler.shutdown();
		this.logHandler.shutdown();
		this.tokenHandler.shutdown();
		this.idCounterStore.shutdown();

		this.isInitialized = false;
	}

	/**
	 * Laedt die Daten neu ...
	 */
	void reload()
			throws CcUser2Exception, CcUser2DataBaseIntegrityException
	{
		// Reads the persisted data again through the persistence handler only; handlers, the
		// permission manager and the id counter are not re-initialised.
		this.persistenceHandler.load();
	}


	boolean backup( File file )
			throws IOException
	{
		// Delegates the copy to the file system; the returned boolean is that component's success
		// flag.
		return this.fileSystem.backup( file );
	}

	//-------------------------------
	// Datenbank Integritaet
	//-------------------------------

	void repairDataBaseIntegrity()
			throws IOException, CcUser2IllegalArgumentException
	{
		// Switches persistence into repair mode, reloads users and roles without the integrity
		// check, and collects their ids so fresh hashes can be written for them.
		try {
			this.persistenceHandler.activateRepairDbIntegrityMode();
			Set<CcUser2RealmId> userIds = this.persistenceHandler.loadUsersAndIgnoreDataBaseIntegrityCheck();
			Set<CcUser2RealmId> roleIds = this.persistenceHandler.loadRolesAndIgnoreDataBaseIntegrityCheck();

			GenLog.dumpInfoMessage( "User Management: clearing database integrity cache ..." );
			// The hash cache is emptied before the hashes are rebuilt, so repairHashes does not
			// work from cached values of the damaged state.
			clearDataBaseIntegrityCache();

			this.fileSystem.repairHashes( roleIds, userIds );
		} catch( CcUser2PersistenceDataException e ) {
			throw new IOException( e );
		} catch( CcUser2InvalidIdException e ) {
			throw new IOException( e );
		} catch( CcUser2Exception e ) {
			throw new IOException( e );
		} finally {
			// Repair mode is switched off on every path, including failures. An error at this step
			// is only printed so it cannot hide the original exception.
			try {
				this.persistenceHandler.deactivateRepairDbIntegrityMode();
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Setzt eine Konfiguration.
	 */
	void setConfigProperty( String name, String value ) {
		// Changes the value at run time only; the change is not saved by this class.
		this.configProperties.setProperty( name, value );
	}

	/**
	 * Prepares for a data migration by wiping the current data set. The flags are saved and
	 * cleared first, so integrity checks do not interfere while everything is deleted. Each user
	 * is deleted before any role, so roles are removed after their members are gone. A failed
	 * delete is printed and skipped, which means remains can survive a wipe.
	 */
	void startMigration() {
		//--- Initialisierungs Status retten  ---
		this.isInitializedOldVal = this.isInitialized;
		this.isInitialized = false;
		//--- Daten Integrity Status retten  ---
		this.isDataBaseIntegrityActiveOldVal = this.configProperties.isDbIntegrityActive();
		this.configProperties.setDataBaseIntegrityActive( false );
		//--- persitente Daten zerstoeren ---
		ArrayList<CcUser2RoleDAO> roles = this.persistenceHandler.getAllRolesAsList( 0 );
		for( CcUser2UserDAO user :
				this.persistenceHandler.getAllUsersAsList( 0 )
		) {
			try { this.deleteUser( user.getRealmId() ); } catch( CcUser2PersistenceDataException e ) { e.printStackTrace(); } catch( CcUser2InvalidIdException e ) { e.printStackTrace(); } catch( CcUser2IllegalArgumentException e ) { e.printStackTrace(); }
		}
		for( CcUser2RoleDAO role : roles ) {
			try { this.deleteRole( role.getRealmId(), null, false ); } catch( CcUser2InvalidIdException e ) { e.printStackTrace(); } catch( CcUser2PersistenceDataException e ) { e.printStackTrace(); } catch( CcUser2IllegalArgumentException e ) { e.printStackTrace(); } catch( CcUser2MembershipException e ) { e.printStackTrace(); }
		}

		// After the deletions the persistence cache, the hash cache and the home directory are
		// cleared, leaving nothing from the old data set.
		this.persistenceHandler.cleanCache();
		this.fileSystem.cleanHashCache();
		this.fileSystem.cleanHomeDirectory();

	}

	void endMigration() {
		// Restores the values saved by startMigration. Called without that earlier call, it writes
		// back the field defaults, both false.
		this.isInitialized = this.isInitializedOldVal;
		this.configProperties.setDataBaseIntegrityActive( this.isDataBaseIntegrityActiveOldVal );
	}


	/**
	 * Datenbank-Integritäts-Check aktivieren/deaktivieren
	 */
	void setDataBaseIntegrityCheckActive( boolean isActive ) throws CcUser2AlreadyInitializedException {
		// The setting can only change before init; once initialised the call throws, because the
		// data has already been loaded under the old setting.
		if( !this.isInitialized ) {
			this.configProperties.setDataBaseIntegrityActive( isActive );
		} else {
			throw new CcUser2AlreadyInitializedException();
		}
	}

	/**
	 * Manuelles erzeugen eines MasterKeys für den Datenbankintegritaetscheck.
	 * Sollte vorhandene Daten an UserManager übergegeben werden, muss manuell ein
	 * neuer MasterKey erzeugt werden.
	 */
	void generateDataBaseIntegrity()
			throws IOException, CcUser2IllegalArgumentException
	{
		// Rebuilds integrity hashes from the loaded data: one hash per role and per user, then a
		// master hash over the set of all role ids. The check is switched on only after all of
		// these have been written.
		ArrayList<CcUser2RoleDAO> roles = this.persistenceHandler.getAllRolesAsList( 0 );
		ArrayList<CcUser2UserDAO> users = this.persistenceHandler.getAllUsersAsList( 0 );

		Set<CcUser2RealmId> roleIdsMaster = new HashSet<CcUser2RealmId>();

		for( CcUser2RoleDAO role : roles ) {
			this.fileSystem.hashRole( role.getRealmId() );
			roleIdsMaster.add( role.getRealmId() );
		}
		for( CcUser2UserDAO user : users ) {
			this.fileSystem.hashUser( user.getRealmId() );
		}

		// The master hash covers the collected role ids only; user ids go into the per-user hashes
		// and not into this set.
		this.fileSystem.hashRoleMaster( roleIdsMaster );

		this.configProperties.setDataBaseIntegrityActive( true );
	}

	public void clearDataBaseIntegrityCache() {
		// fileSystem is assigned in the constructor, so the error branch is only a guard; it logs
		// instead of throwing.
		if( this.fileSystem != null ) {
			this.fileSystem.cleanHashCache();
		} else {
			GenLog.dumpErrorMessage( "CcUser2: Database integrity cache could not be cleared. Cause: User manager is not initialized." );
		}
	}




	//-------------------------------
	// Encryption
	//-------------------------------

	/**
	 * Password Hash erzeugen
	 */
	public String hash( String value ) {
		// Uses the same digest as stored passwords, so for a deterministic digest equal inputs
		// give equal strings.
		return this.encryptionHandler.digest( value );
	}

	//-------------------------------
	// ClientCrypt
	//-------------------------------

	/**
	 * KeyPair erzeugen
	 */
	CcUser2ClientCryptKeyPair createCryptKeyPair() {
		// A key pair made here is what authenticateUser, createUser and updateUserPassword later
		// receive to decrypt a client-encrypted password.
		return this.clientCryptHandler.createKeyPair();
	}

	/**
	 * Entschlüsselt einen String mit einem PrivateKey
	 */
	String decrypt( String encryptedValue, CcUser2ClientCryptKeyPair keyPair )
			throws CcUser2InvalidEncryptionException
	{
		// Decrypts with the key pair made by createCryptKeyPair; a failure surfaces as
		// CcUser2InvalidEncryptionException.
		return this.clientCryptHandler.decrypt( encryptedValue, keyPair );
	}

	/**
	 * Verschluesselt einen String (password) mit einem bestehenden PublicKey
	 */
	public String encrypt( String value, PublicKey publicKey )
			throws CcUser2InvalidEncryptionException
	{
		// The counterpart of decrypt for callers that hold only the public key.
		return this.clientCryptHandler.encrypt( value, publicKey );
	}

	/**
	 * Liefert das ClientCrypt-Javascript.
	 */
	CcUser2ClientCryptJS getCryptJS()
			throws CcUser2Exception
	{
		// Returns the script object supplied by the client-crypt handler; getCryptJSVersion
		// reports that handler's version string.
		return this.clientCryptHandler.getJs();
	}

	/**
	 * 	Liefert die Versionsnummer des ClientCrpt javascripts.
	 */
	String getCryptJSVersion() {
		// Comes from the client-crypt handler, so it changes with the handler passed to the
		// constructor.
		return this.clientCryptHandler.getVersion();
	}



	//-------------------------------
	// Authentication -> Start
	//-------------------------------

	//-------------------------------
	// Password Authentication
	//-------------------------------

	/**
	 * Logon
	 */
	CcUser2PermissionChecker authenticateUser(CcUser2RealmId realmId,
	                                          String password,
	                                          CcUser2ClientCryptKeyPair keyPair)
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException,
			CcUser2AuthenticationException, CcUser2PersistenceDataException,
			CcUser2InvalidEncryptionException
	{
		// Überprüfe Passwort-/Keypair Parameter
		if( keyPair != null || password != null ) {

			//--- Passwort ggf. entschluesseln ---
			if( keyPair != null ) {
				// After this line password holds plain text in both cases, so the later comparison
				// always sees the unencrypted value.
				password = this.clientCryptHandler.decrypt( password, keyPair );
			}

			// Zugangsdaten des Users pruefen
			CcUser2UserDAO dao = this.persistenceHandler.getUser( realmId );

			// Expiry is tested before the active flag and the password. The configuration decides
			// whether the expiry check also deletes the user during this logon.
			if ( this.persistenceHandler.isUserExpired(
					realmId, this.configProperties.shouldDeleteExpiredUsersOnLogon()) ) {
				throw new CcUser2AuthenticationException(
					realmId.toString(), CcUser2AuthenticationException.IS_EXPIRED);
			}

			// An inactive user is refused with an exception naming the user, even if the password
			// would match.
			if( dao.isActive() ) {
				// Passwort pruefen
				if( this.encryptionHandler.matches( password, dao.getPassword() ) ) {
					// Logon OK -> jetzt den Berechtigungschecker abholen und returnieren
					this.persistenceHandler.updateLoginTime( realmId );
					return getUserPermissionChecker(realmId);
				} else {
					// A wrong password gives an exception without user id or reason, unlike the
					// expired and inactive cases.
					throw new CcUser2AuthenticationException();
				}
			} else {
				throw new CcUser2AuthenticationException( realmId.toString(),
						CcUser2AuthenticationException.IS_INACTIVE );
			}
		}

		// Reached only when both password and key pair are null.
		throw new CcUser2IllegalArgumentException( null );
	}

	//-------------------------------
	// Token Authentication
	//-------------------------------

	/**
	 * Logon mit Token
	 *
	 * @param tokenValue Wert des Tokens.
	 */
	CcUser2PermissionChecker authenticateUserWithToken(String tokenValue, String tokenName)
			throws CcUser2IllegalArgumentException, CcUser2AuthenticationException,
			CcUser2PersistenceDataException, CcUser2InvalidTokenException,
			CcUser2InvalidIdException
	{
		// TokenKey ermitteln und User ermitteln
		if( tokenValue != null ) {
			// An unknown token is reported by the persistence handler; the checks below only run
			// for a user that was found.
			CcUser2UserDAO dao = this.persistenceHandler.getUserByToken( tokenValue, tokenName );
			CcUser2RealmId realmId = dao.getRealmId();

			if (this.persistenceHandler.isUserExpired(
					realmId, this.configProperties.shouldDeleteExpiredUsersOnLogon())) {
				throw new CcUser2AuthenticationException(
					realmId.toString(), CcUser2AuthenticationException.IS_EXPIRED);
			}

			// The token alone is enough; there is no password check on this path.
			if( dao.isActive() ) {
				// Logon OK -> jetzt den Berechtigungschecker abholen und returnieren
				this.persistenceHandler.updateLoginTime( realmId );
				return getUserPermissionChecker( realmId );
			} else {
				throw new CcUser2AuthenticationException( realmId.toString(),
						CcUser2AuthenticationException.IS_INACTIVE );
			}
		}
		throw new CcUser2IllegalArgumentException( null );
	}

	//-------------------------------
	// Authentication -> Ende
	//-------------------------------

	//-------------------------------
	// Token Handling -> Start
	//-------------------------------

	/**
	 * Erzeuge einen Token fuer einen User mit der Token-UserId.
	 */
	String createToken( CcUser2RealmId realmId ) throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException {
		// The login token lives under the empty token key. deleteToken, getToken and
		// deleteAllAccessTokens depend on that empty key to tell it apart from access tokens.
		String tokenKey = "";
		// The value is the digest of the realm key, so it depends only on the user and not on when
		// it was made.
		String tokenVal = this.encryptionHandler.digest( realmId.getKey() );

		return this.persistenceHandler.createToken( realmId, tokenKey, tokenVal );
	}

	String createAccessToken( CcUser2RealmId realmId, String tokenKey, boolean hardMode )
			throws CcUser2InvalidIdException, CcUser2PersistenceDataException,
			       CcUser2IllegalArgumentException
	{
		// Access tokens need a non-empty key, keeping them separate from the login token under the
		// empty key; null or empty gives CcUser2IllegalArgumentException.
		if( (tokenKey != null) && (tokenKey.length() > 0) ) {
			String tokenVal;

			if( hardMode ) {
				// MD5 ueber RealmId + TokenKey + Zufallssalz, Base64Url ohne Padding
				byte[] salt = new byte[16];
				TOKEN_SALT_RANDOM.nextBytes( salt );
				HashCode hc = Hashing.md5().newHasher()
						.putString( realmId + tokenKey, Charsets.UTF_8 ).putBytes( salt ).hash();
				tokenVal = BaseEncoding.base64Url().omitPadding().encode( hc.asBytes() );

			} else {
				// Soft mode uses the same digest as the login token, so the value depends only on
				// the realm key and not on the token key.
				tokenVal = this.encryptionHandler.digest( realmId.getKey() );
			}

			return this.persistenceHandler.createToken( realmId, tokenKey, tokenVal );
		}
		throw new CcUser2IllegalArgumentException( null );
	}

	/**
	 * Stores a caller-supplied value under the key; both key and value must be non-empty, so this
	 * cannot overwrite the login token.
	 */
	String setAccessToken( CcUser2RealmId realmId, String tokenKey, String tokenVal )
			throws CcUser2IllegalArgumentException, CcUser2InvalidIdException,
			       CcUser2PersistenceDataException
	{
		if( (tokenKey != null) && (tokenKey.length() > 0)
				&& (tokenVal != null) && (tokenVal.length() > 0) ) {
			return this.persistenceHandler.createToken( realmId, tokenKey, tokenVal );
		}

		throw new CcUser2IllegalArgumentException( null );
	}

	/**
	 * Token Handling
	 */
	boolean deleteToken( String tokenValue )
			throws CcUser2IllegalArgumentException, CcUser2InvalidIdException,
			       ExecutionException, CcUser2PersistenceDataException
	{
		if( tokenValue != null ) {
			// The empty key limits the delete to the login token carrying this value.
			return this.persistenceHandler.deleteToken( tokenValue, "" );
		}
		throw new CcUser2IllegalArgumentException( null );
	}

	/**
	 * Loesche einen Token fuer einen User mit der Token-UserId.
	 */
	boolean deleteTokenWithUserId( CcUser2RealmId realmId )
			throws CcUser2IllegalArgumentException, CcUser2InvalidIdException,
			       ExecutionException, CcUser2PersistenceDataException
	{
		// Deletes that user's login token, found under the empty key.
		return this.persistenceHandler.deleteTokenWithUserId( realmId, "" );
	}

	boolean deleteAccessToken( String tokenVal, String tokenKey )
			throws CcUser2IllegalArgumentException, CcUser2InvalidIdException,
			       ExecutionException, CcUser2PersistenceDataException
	{
		// Unlike deleteToken, an empty key is refused here, so this call never touches the login
		// token.
		if( (tokenKey != null) && (tokenKey.length() > 0) && (tokenVal != null) ) {
			return this.persistenceHandler.deleteToken( tokenVal, tokenKey );
		}

		throw new CcUser2IllegalArgumentException( null );
	}

	boolean deleteAccessTokenWithUserId( CcUser2RealmId realmId, String tokenKey )
			throws CcUser2IllegalArgumentException, CcUser2InvalidIdException,
			       ExecutionException, CcUser2PersistenceDataException
	{
		// Only null is refused, so an empty key reaches the persistence handler and aims at the
		// login token.
		if( tokenKey != null ) {
			return this.persistenceHandler.deleteTokenWithUserId( realmId, tokenKey );
		}

		throw new CcUser2IllegalArgumentException( null );
	}

	boolean deleteAllTokens( CcUser2RealmId realmId )
			throws ExecutionException, CcUser2PersistenceDataException,
			       CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		// A null ignore list means no key is spared, so login and access tokens are all removed.
		return this.persistenceHandler.deleteAllTokens( realmId, null );
	}

	/**
	 * Loesche alle Access Tokens (Nicht-Login Tokens).
	 */
	boolean deleteAllAccessTokens( CcUser2RealmId realmId )
			throws ExecutionException, CcUser2PersistenceDataException,
			       CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		// An anonymous list subclass whose one entry is the empty key; passing it spares the login
		// token while every access token is removed.
		ArrayList<String> ignoreTokenKey = new ArrayList<String>()
		{

			{
				add( "" );
			}
		};

		return this.persistenceHandler.deleteAllTokens( realmId, ignoreTokenKey );
	}

	/**
	 * Ermiitle Token fuer einen User mit der Token-UserId ...
	 */
	String getToken( String userId ) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
		// Returns the login token, stored under the empty key, for the user id resolved to a realm
		// id.
		return this.persistenceHandler.getTokenByTokenKey( CcUser2RealmIdMap.getRealmId( userId ), "" );
	}

	String getAccessToken( String userId, String tokenKey )
			throws CcUser2IllegalArgumentException, CcUser2InvalidIdException
	{
		// A null or empty key is rejected so this cannot be used to read the login token.
		if( (tokenKey != null) && (tokenKey.length() > 0) ) {
			return this.persistenceHandler.getTokenByTokenKey( CcUser2RealmIdMap.getRealmId( userId ), tokenKey );
		}

		throw new CcUser2IllegalArgumentException( null );
	}

	//-------------------------------
	// Token Handling -> Ende
	//-------------------------------


	//-------------------------------
	// Permissions -> Start
	//-------------------------------

	/**
	 * Liefert einen Permission-Checker Objekt zurueck, welches im wesentlichen die
	 * verschiedenen Berechtigungspruefungen und Read-Methoden bzgl. der Permissions des
	 * Benutzers erlaubt.
	 */
	CcUser2PermissionChecker getUserPermissionChecker( CcUser2RealmId realmId ) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
		// Looks up the checker by the realm id's string form; everything else the checker does
		// lives in the permission manager.
		return this.permissionManager.getPermissionCheckerObject( realmId.toString() );
	}

	//-------------------------------
	// Permissions -> Ende
	//-------------------------------



	//-------------------------------
	// Role/User -> Start
	//-------------------------------

	/**
	 * Erzeugt eine neue Rolle.
	 */
	protected CcUser2RoleDAO createRole( CcUser2RealmId realmId,
	                                     String name,
	                                     String desc,
	                                     boolean retId )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException,
			       CcUser2PersistenceDataException, CcUser2DataBaseIntegrityException
	{
		// String.matches tests the whole id against the blacklist pattern. For example, a pattern
		// such as .*\s.* rejects every id that contains whitespace, while ids without whitespace
		// pass.
		if( !realmId.toString().matches( this.configProperties.getIdBlacklistRegex() ) ) {
			return persistenceHandler.createRole( realmId, name, desc, retId );
		} else {
			throw new CcUser2IllegalArgumentException( CcUser2IllegalArgumentException.INVALID_CHARS_IN_ID );
		}
	}


	/**
	 * Methode erzeugte einen neuen Benutzer in einer Mitgliedschaft mit anderen Rollen
	 */
	protected CcUser2UserDAO createUser( Set<String> roleIds,
	                                     CcUser2RealmId realmId,
	                                     String name,
	                                     String desc,
	                                     String password,
	                                     CcUser2ClientCryptKeyPair keyPair,
	                                     boolean retId,
	                                     boolean isPasswdAlrdyHashed,
	                                     boolean isPasswdEmpty )

			throws CcUser2PersistenceDataException,
			       CcUser2InvalidIdException,
			       CcUser2IllegalArgumentException,
			       CcUser2InvalidEncryptionException,
			       CcUser2MembershipException
	{
		// An empty role set is refused. Every role is checked for existence before anything is
		// written, so a missing role aborts the call without creating a user.
		if( !roleIds.isEmpty() ) {
			for( String newRoleId : roleIds ) {
				CcUser2RealmId newRoleRealmId = CcUser2RealmIdMap.getRealmId( newRoleId );
				if( !this.persistenceHandler.hasRole( newRoleRealmId ) ) {
					throw new CcUser2InvalidIdException(newRoleRealmId.getId());
				}
			}

			//--- User anlegen ------------
			this.createUser( CcUser2RealmIdMap.getRealmId( roleIds.iterator().next() ), realmId, name, desc,
					password, keyPair, retId, isPasswdAlrdyHashed, isPasswdEmpty );
			//--- Zuordnung User zu Rollen --
			for( String roleId : roleIds ) {
				// ignoreDuplicates is true because the role used at creation is in the set too and
				// gets assigned a second time.
				this.assignUser( realmId, CcUser2RealmIdMap.getRealmId( roleId ), true );
			}

			// Read back after all assignments, so the returned object reflects the memberships
			// just added.
			return this.getUser( realmId );

		} else {
			throw new CcUser2IllegalArgumentException( CcUser2IllegalArgumentException.SET_CANT_BE_EMPTY );
		}
	}

	/**
	 * Methode erzeugte einen neuen Benutzer.
	 */
	protected CcUser2UserDAO createUser( CcUser2RealmId roleRealmId,
	                                     CcUser2RealmId realmId,
	                                     String name,
	                                     String desc,
	                                     String password,
	                                     CcUser2ClientCryptKeyPair keyPair,
	                                     boolean retId,
	                                     boolean isPasswdAlrdyHashed,
	                                     boolean isPasswdEmpty )
			throws CcUser2PersistenceDataException, CcUser2InvalidIdException,
			       CcUser2IllegalArgumentException, CcUser2InvalidEncryptionException
	{
		// A null password is accepted only when the user is meant to have an empty password.
		if( (password == null) && (isPasswdEmpty == false) ) {
			throw new CcUser2IllegalArgumentException( null );
		}
		//--- Passwort ggf. entschluesseln ---
		if( keyPair != null ) {
			// Decryption comes before the id and length checks, so the length limits apply to the
			// plain password.
			password = this.clientCryptHandler.decrypt( password, keyPair );
		}
		//--------------------------
		//--- User anlegen ---------

		if( !realmId.toString().matches( this.configProperties.getIdBlacklistRegex() ) ) {
			// A user with an empty password is stored with a null password and skips the length
			// checks and the digest.
			if( isPasswdEmpty == true ) {
				return persistenceHandler
						.createUser( roleRealmId, realmId, name, desc, null, retId, isPasswdEmpty );
			}

			// Length limits apply only to plain passwords, since a hash has its own fixed length.
			// For example, with a minimum of 8 the password "abc" of length 3 is refused as too
			// short.
			if( (password.length() < this.configProperties.getPasswordMinLength())
					&& (isPasswdAlrdyHashed != true) ) {
				throw new CcUser2IllegalArgumentException( CcUser2IllegalArgumentException.INVALID_PASSWORD_TO_SHORT );
			} else if( (password.length() > this.configProperties.getPasswordMaxLength())
					&& (isPasswdAlrdyHashed != true) ) {
				throw new CcUser2IllegalArgumentException( CcUser2IllegalArgumentException.INVALID_PASSWORD_TO_LONG );
			}

			// Ablage in Persistenz
			String encryptedPassword = password;
			if( (isPasswdAlrdyHashed != true) ) {
				// Only the digest is stored; a caller passing an already hashed value must pass
				// the format the encryption handler expects in matches.
				encryptedPassword = this.encryptionHandler.digest( password );
			}

			return persistenceHandler
					.createUser( roleRealmId, realmId, name, desc, encryptedPassword, retId,
							isPasswdEmpty );
		} else {
			throw new CcUser2IllegalArgumentException( CcUser2IllegalArgumentException.INVALID_CHARS_IN_ID );
		}
	}

	/**
	 * Liefert die gewünschte Rolle zurück.
	 */
	protected CcUser2RoleDAO getRole( CcUser2RealmId realmId )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		// Straight pass-through; an unknown id is reported by the persistence handler's exception.
		return this.persistenceHandler.getRole( realmId );
	}

	/**
	 * Prüft ob Rolle existiert.
	 */
	protected boolean hasRole( String roleId ) {
		try {
			// Failures while resolving or looking up the id are logged at debug level and reported
			// as false, so a malformed id counts as not existing.
			return this.persistenceHandler.hasRole( CcUser2RealmIdMap.getRealmId( roleId ) );
		} catch( CcUser2IllegalArgumentException e ) {
			GenLog.dumpDebugMessage( e.getLocalizedMessage() );
		} catch( CcUser2InvalidIdException e ) {
			GenLog.dumpDebugMessage( e.getLocalizedMessage() );
		}
		return false;
	}

	/**
	 * Prüft ob Benutzer existiert.
	 */
	protected boolean hasUser( String userId ) {
		try {
			// Same behaviour as hasRole: any lookup error gives false instead of an exception.
			return this.persistenceHandler.hasUser( CcUser2RealmIdMap.getRealmId( userId ) );
		} catch( CcUser2IllegalArgumentException e ) {
			GenLog.dumpDebugMessage( e.getLocalizedMessage() );
		} catch( CcUser2InvalidIdException e ) {
			GenLog.dumpDebugMessage( e.getLocalizedMessage() );
		}
		return false;
	}

	/**
	 * Liefert den gewünschten Benutzer zurück.
	 */
	protected CcUser2UserDAO getUser( CcUser2RealmId realmId )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		// Returns the stored user object; updateUser and updateUserPassword are the calls that
		// change stored data.
		return this.persistenceHandler.getUser( realmId );
	}

	/**
	 * Liefert den gewünschten Benutzer anhand IP-Adresse
	 */
	CcUser2PermissionChecker getUserByIp(String ipAddress)
			throws CcUser2IllegalArgumentException, CcUser2InvalidIdException,
					CcUser2PersistenceDataException
	{
		// A null realm id means no user is bound to the address, and the caller then gets null
		// instead of an exception.
		CcUser2RealmId realmId = this.persistenceHandler.getUserIdByIp( ipAddress );

		if (realmId != null) {
			return this.permissionManager.getPermissionCheckerObject( realmId.getId() );
		} else {
			return null;
		}
	}

	/**
	 * Gets displayname from ID
	 */
	protected String getNameFromId( CcUser2RealmId realmId )
			throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
		// Resolves the display name for a realm id through the persistence handler.
		return this.persistenceHandler.getNameFromId( realmId );
	}

	/**
	 * Ermittelt ob die User eine Mitglied der Rolle ist.
	 */
	protected boolean isMemberOf( CcUser2RealmId roleRealmId, CcUser2RealmId userRealmId ) {
		boolean result = false;
		try {
			// Any exception, including an unknown id, is swallowed and gives false, so false does
			// not prove the ids exist.
			result = persistenceHandler.isMemberOf( roleRealmId, userRealmId );
		} catch( Exception e ) {}

		return result;
	}

	/**
	 * Liefert die Liste aller Rollen als DAO zurueck.
	 */
	protected List<CcUser2RoleDAO> getAllRolesAsList( String roleId, int data )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		// A null role id lists all roles; otherwise the list is scoped to that id. The data
		// argument is passed on unchanged.
		return (roleId == null)
				? this.persistenceHandler.getAllRolesAsList( data )
				: this.persistenceHandler.getAllRolesAsList( CcUser2RealmIdMap.getRealmId( roleId ), data );
	}

	/**
	 * Liefert die Liste aller Benutzer als DAO zurueck.
	 */
	protected List<CcUser2UserDAO> getAllUsersAsList( String roleId, int data )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		// Same pattern as getAllRolesAsList: a null role id lists all users, otherwise only those
		// tied to that role.
		return (roleId == null)
				? this.persistenceHandler.getAllUsersAsList( data )
				: this.persistenceHandler.getAllUsersAsList( CcUser2RealmIdMap.getRealmId( roleId ), data );
	}

	/**
	 * Liefert die Anzahl aller gespeicherten Rollen.
	 */
	public int getRoleCount() {
		// Counts come straight from the persistence handler.
		return this.persistenceHandler.getRoleCount();
	}

	/**
	 * Liefert die Anzahl aller gespeicherten Benutzer.
	 */
	public int getUserCount() {
		return this.persistenceHandler.getUserCount();
	}

	/**
	 * Liefert die Liste aller Rollen-IDs zurueck.
	 */
	ArrayList<String> getRoleIds( String parentRoleId )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		// Without a parent id every role id is returned, otherwise only those scoped to the given
		// parent.
		return (parentRoleId == null)
				? this.persistenceHandler.getAllRoleIds()
				: this.persistenceHandler.getAllRoleIds( CcUser2RealmIdMap.getRealmId( parentRoleId ) );
	}


	/**
	 * Liefert die Liste aller Benutzer-IDs zurück.
	 */
	ArrayList<String> getUserIds( String roleId, int data )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		// The data level is passed on unchanged to the id lookup.
		return (roleId == null)
				? this.persistenceHandler.getAllUserIds( data )
				: this.persistenceHandler.getAllUserIds( CcUser2RealmIdMap.getRealmId( roleId ), data );
	}

	/**
	 * Aktualisiert die Daten des Benutzers. Die Passwort Daten bzw. die Permissions werden hier
	 * nicht aktualisiert/behandelt.
	 */
	protected CcUser2UserDAO updateUser( CcUser2UserDAO updUserDAO )
			throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException,
			       CcUser2InvalidIdException
	{
		// The key of the stored record comes from the DAO itself, so changing its id changes which
		// record is updated.
		return this.persistenceHandler.updateUser( updUserDAO.getRealmId(), updUserDAO );
	}

	/**
	 * Aktualisiert die Daten des Benutzers. Die Passwort Daten bzw. die Permissions werden hier
	 * nicht aktualisiert/behandelt.
	 */
	protected CcUser2UserDAO updateUser( JSONObject json )
			throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException,
			       CcUser2InvalidIdException
	{
		// Builds a DAO from the JSON and goes through the DAO overload, so both paths behave the
		// same.
		return updateUser( new CcUser2UserDAO( json ) );
	}


	/**
	 * Aktualsiert das Passwort eines Benutzers.
	 */
	protected CcUser2UserDAO updateUserPassword( CcUser2RealmId realmId,
	                                             String password,
	                                             CcUser2ClientCryptKeyPair keyPair,
	                                             boolean isAlreadyHashed )
			throws CcUser2IllegalArgumentException, CcUser2InvalidIdException,
			       CcUser2PersistenceDataException, CcUser2InvalidEncryptionException
	{
		// Null or empty input is refused before decryption. After decryption the length limits are
		// applied to the plain password unless it is marked as already hashed.
		if( password != null && (password.length() > 0) ) {
			//--- Passwort ggf. entschluesseln ---
			if( keyPair != null ) {
				password = this.clientCryptHandler.decrypt( password, keyPair );
			}
			//--------------------------

			if( (password.length() < this.configProperties.getPasswordMinLength())
					&& (isAlreadyHashed != true) ) {
				throw new CcUser2IllegalArgumentException( CcUser2IllegalArgumentException.INVALID_PASSWORD_TO_SHORT );
			} else if( (password.length() > this.configProperties.getPasswordMaxLength())
					&& (isAlreadyHashed != true) ) {
				throw new CcUser2IllegalArgumentException( CcUser2IllegalArgumentException.INVALID_PASSWORD_TO_LONG );
			}

			// Ablage in Persistenz
			String encryptedPassword
					= (isAlreadyHashed == true) ? password : this.encryptionHandler.digest( password );

			return this.persistenceHandler.updateUserPassword( realmId, encryptedPassword );

		} else {
			throw new CcUser2IllegalArgumentException();
		}
	}

	/**
	 * Aktualisiert die Daten der Rolle. Die Mitgliedschaften bzw. die Permissions werden hier nicht
	 * aktualisiert/behandelt.
	 */
	protected CcUser2RoleDAO updateRole( CcUser2RoleDAO updRoleDAO )
			throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException,
			       CcUser2InvalidIdException
	{
		// The role to update is selected by the realm id held in the DAO.
		return this.persistenceHandler.updateRole( updRoleDAO.getRealmId(), updRoleDAO );
	}

	/**
	 * Aktualisiert die Daten der Rolle. Die Mitgliedschaften bzw. die Permissions werden hier nicht
	 * aktualisiert/behandelt.
	 */
	protected CcUser2RoleDAO updateRole( JSONObject json )
			throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException,
			       CcUser2InvalidIdException
	{
		// JSON input is turned into a DAO and handled by the DAO overload.
		return updateRole( new CcUser2RoleDAO( json ) );
	}


	/**
	 * Weist einen Benutzer einer Rolle zu.
	 */
	protected List<String> assignUser( CcUser2RealmId userRealmId,
	                                   CcUser2RealmId roleRealmId,
	                                   boolean ignoreDuplicates )
			throws CcUser2PersistenceDataException, CcUser2InvalidIdException,
			       CcUser2IllegalArgumentException, CcUser2MembershipException
	{
		// ignoreDuplicates is passed through; the persistence handler decides whether an existing
		// membership is an error.
		return persistenceHandler.assignUser( userRealmId, roleRealmId, ignoreDuplicates );
	}

	/**
	 * Entfernt einen Benutzer von einer Rolle.
	 */
	protected List<String> unassignUser( CcUser2RealmId userRealmId,
	                                     CcUser2RealmId roleRealmId,
	                                     boolean ignoreNonMembers )
			throws CcUser2InvalidIdException, CcUser2PersistenceDataException,
			       CcUser2IllegalArgumentException, CcUser2MembershipException
	{

		// Ueberpruefe ob Benutzer letztes Mitglied der Rolle ist
		if( !this.persistenceHandler.isLastMember( roleRealmId, userRealmId ) ) {
			// Entferne den User von der Rolle
			return this.persistenceHandler.unassignUser( userRealmId, roleRealmId, ignoreNonMembers );
		} else {
			// Letztes direktes Mitglied darf nicht entfernt werden
			CcUser2RoleDAO roleDAO = this.persistenceHandler.getRole( roleRealmId );
			// The persistence handler reports this user as the role's last member; removal is
			// refused only when the user is a direct member of the role.
			if( roleDAO.getMembers().contains( userRealmId.getId() ) ) {
				throw new CcUser2MembershipException( CcUser2MembershipException.CANTUNASSIGN );
			} else {
				// In the last-member case without a direct membership nothing changes and an empty
				// list is returned.
				return new ArrayList<String>();
			}
		}
	}

	/**
	 * Set User Roles
	 */
	protected boolean setUserRoles( Set<String> roles, String userId )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException,
			       CcUser2PersistenceDataException
	{
		// Replaces the user's role set with the given role ids in a single persistence call.
		return this.persistenceHandler.setUserRoles( roles, CcUser2RealmIdMap.getRealmId( userId ) );
	}

	/**
	 * Kopiert einen Benutzer
	 */
	protected void copyUser( CcUser2RealmId realmId, CcUser2RealmId roleRealmId, String newId, String newName )
			throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		// Copies an existing user under a new id and name into the given role; the work is done by
		// the persistence handler.
		this.persistenceHandler.copyUser( realmId, roleRealmId, newId, newName );
	}

	/**
	 * Kopiert eine Rolle
	 */
	protected void copyRole( CcUser2RealmId realmId,
	                         CcUser2RealmId roleRealmId,
	                         String newId,
	                         String newName,
	                         boolean setCopyOfPrefix,
	                         boolean copyMembers )
			throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		// The two flags control whether the copy's name gets a prefix and whether the members are
		// copied too.
		this.persistenceHandler.copyRole( realmId, roleRealmId, newId, newName, setCopyOfPrefix, copyMembers );
	}

	/**
	 * Löscht einen Benutzer.
	 */
	protected void deleteUser( CcUser2RealmId realmId )
			throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException
	{
		// Removes the user record through the persistence handler.
		this.persistenceHandler.deleteUser( realmId );
	}

	/**
	 * Löscht eine Rolle
	 *
	 */
	protected void deleteRole( CcUser2RealmId realmId,
	                           CcUser2RealmId newRoleRealmId,
	                           boolean oldRole2NewRole )
			throws CcUser2InvalidIdException, CcUser2PersistenceDataException,
			       CcUser2IllegalArgumentException, CcUser2MembershipException
	{
		// newRoleRealmId and oldRole2NewRole are passed through unchanged; startMigration and the
		// deleterole command pass null and false.
		this.persistenceHandler.deleteRole( realmId, newRoleRealmId, oldRole2NewRole );
	}

	/**
	 * Löscht Benutzer bei denen, das Consumptiondatum überschritten ist.
	 */
	protected List<String> deleteExpiredUsers()
			throws CcUser2InvalidIdException,
					CcUser2IllegalArgumentException,
					CcUser2PersistenceDataException
	{
	  	// Returns the ids reported as deleted by the persistence handler.
	  	return this.persistenceHandler.deleteExpiredUsers();
	}

	/**
	 * Löscht Benutzer, wenn er abgelaufen ist
	 */
	boolean deleteUserIfExpired( String userId )
			throws CcUser2IllegalArgumentException,
					CcUser2InvalidIdException,
					CcUser2PersistenceDataException
	{
	  	// Calls the expiry check with deletion enabled, so an expired user is removed inside this
	  	// call and the result is the expiry flag.
	  	return this.persistenceHandler.isUserExpired( CcUser2RealmIdMap.getRealmId( userId ), true );
	}


	/**
	 * Fuegt einer Rolle eine Permission hinzu.
	 */
	protected List<String> addPermission( CcUser2RealmId realmId, String permission )
			throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException,
			       CcUser2InvalidIdException
	{
		// Every permission change below goes straight to the persistence handler; the returned
		// lists come from it.
		return this.persistenceHandler.addPermission( realmId, permission );
	}

	/**
	 * Fuegt einer Rolle eine Negative-Permission hinzu.
	 */
	protected List<String> addNegativePermission( CcUser2RealmId realmId, String permission )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException
	{
		// Negative permissions are stored separately from ordinary ones.
		return this.persistenceHandler.addNegativePermission( realmId, permission );
	}

	/**
	 * Fuegt weitere Permissions zur Rolle hinzu.
	 */
	protected List<String> addPermissions( CcUser2RealmId realmId, String[] permissions )
			throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException,
			       CcUser2InvalidIdException
	{
		return this.persistenceHandler.addPermissions( realmId, permissions );
	}

	/**
	 * Fuegt weitere Negative-Permissions zur Rolle hinzu.
	 */
	protected List<String> addNegativePermissions( CcUser2RealmId realmId, String[] permissions )
			throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException,
			       CcUser2InvalidIdException
	{
		return this.persistenceHandler.addNegativePermissions( realmId, permissions );
	}

	/**
	 * Entfernt eine Rollenpermission
	 */
	protected List<String> removePermission( CcUser2RealmId realmId, String permission )
			throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException
	{
		return this.persistenceHandler.removePermission( realmId, permission );
	}

	/*
	 * Entfernt eine Negative-Permission aus einer Rolle
	 *
	 */
	protected List<String> removeNegativePermission( CcUser2RealmId realmId, String permission )
			throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException
	{
		return this.persistenceHandler.removeNegativePermission( realmId, permission );
	}

	/*
	 * Entfernt mehrere Permission aus einer Rolle
	 *
	 */
	protected List<String> removePermissions( CcUser2RealmId realmId, String[] permissions )
			throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException
	{
		return this.persistenceHandler.removePermissions( realmId, permissions );
	}

	/*
	 * Entfernt mehrere Negative-Permission aus einer Rolle
	 *
	 */
	protected List<String> removeNegativePermissions( CcUser2RealmId realmId, String[] permissions )
			throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException
	{
		return this.persistenceHandler.removeNegativePermissions( realmId, permissions );
	}

	protected void setPermissions( CcUser2RealmId realmId, String[] permissions)
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException,
			       CcUser2PersistenceDataException
	{
		// Replaces the role's permission list in one call, unlike addPermissions which adds to it.
		this.persistenceHandler.setPermissions( realmId, permissions);
	}

	protected void setNegativePermissions( CcUser2RealmId realmId, String[] permissions )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException,
			       CcUser2PersistenceDataException
	{
		// Replaces the negative permissions in the same way.
		this.persistenceHandler.setNegativePermissions( realmId, permissions );
	}

	/*
	 * Benennt eine Permission global um
	 */
	protected void renamePermission( String oldPermissionName, String newPermissionName )
			throws CcUser2IllegalArgumentException
	{
		try {
			// Null names throw CcUser2IllegalArgumentException, which neither catch below handles,
			// so it reaches the caller.
			if( (oldPermissionName == null) || (newPermissionName == null) )
				{ throw new CcUser2IllegalArgumentException( null ); }

			this.persistenceHandler.renamePermission( oldPermissionName, newPermissionName );

		} catch( CcUser2PersistenceDataException e ) {
			// Persistence and id errors during the rename are only logged; the caller gets no sign
			// that the rename failed.
			GenLog.dumpErrorMessage( e.getLocalizedMessage() );
		} catch( CcUser2InvalidIdException e ) {
			GenLog.dumpErrorMessage( e.getLocalizedMessage() );
		}
	}

	/*
	 * Sucht permissions bedingt in alten Datenbanken und mappt diese auf
	 * neue Versionsbedingte Permissions.
	 *
	 */
	boolean setConditionalPermission( float version, String permission, String newPermission ) {
		// Adds newPermission to every role older than version that already holds permission, and
		// keeps the old permission. For example, with version 2.0 a role at 1.5 holding "a" also
		// gets "b", while a role at exactly 2.0 is skipped. It returns true once both names are
		// non-null, even if single additions failed and were only logged.
		boolean result = false;

		if( permission != null && newPermission != null ) {
			for( CcUser2RoleDAO roleDAO : this.persistenceHandler.getAllRolesAsList( 0 ) ) {
				if( roleDAO.getVersion() < version && roleDAO.getPermissions().contains( permission ) ) {
					try {
						this.persistenceHandler.addPermission( roleDAO.getRealmId(), newPermission );
					} catch( CcUser2PersistenceDataException e ) {
						GenLog.dumpErrorMessage( e.getLocalizedMessage() );
					} catch( CcUser2IllegalArgumentException e ) {
						GenLog.dumpErrorMessage( e.getLocalizedMessage() );
					} catch( CcUser2InvalidIdException e ) {
						GenLog.dumpErrorMessage( e.getLocalizedMessage() );
					}
				}
			}
			result = true;
		}

		return result;
	}

	/*
	 * Setzt Permissions zum aktuellen Versionsstand
	 *
	 */
	boolean setUnconditionalPermission( float version, String permission ) {
		// Adds the permission to every role with a version strictly below the given one, whatever
		// it already holds. The result is true for any non-null permission.
		boolean result = false;
		if( permission != null ) {

			for( CcUser2RoleDAO roleDAO : this.persistenceHandler.getAllRolesAsList( 0 ) ) {
				if( roleDAO.getVersion() < version ) {
					try {
						this.persistenceHandler.addPermission( roleDAO.getRealmId(), permission );
					} catch( CcUser2PersistenceDataException e ) {
						GenLog.dumpErrorMessage( e.getLocalizedMessage() );
					} catch( CcUser2IllegalArgumentException e ) {
						GenLog.dumpErrorMessage( e.getLocalizedMessage() );
					} catch( CcUser2InvalidIdException e ) {
						GenLog.dumpErrorMessage( e.getLocalizedMessage() );
					}
				}
			}

			result = true;
		}

		return result;
	}

	/**
	 * Works like setConditionalPermission on negative permissions, but compares with
	 * less-or-equal. With version 2.0 a role at exactly 2.0 holding the old negative permission
	 * also gets the new one.
	 */
	boolean setConditionalNegativePermission( float version, String permission, String newPermission ) {
		boolean result = false;
		if( permission != null && newPermission != null ) {
			for( CcUser2RoleDAO roleDAO : this.persistenceHandler.getAllRolesAsList( 0 ) ) {

				if( roleDAO.getVersion() <= version && roleDAO.getNegativePermissions().contains( permission ) ) {

					try {
						this.persistenceHandler.addNegativePermission( roleDAO.getRealmId(), newPermission );
					} catch( CcUser2PersistenceDataException e ) {
						GenLog.dumpErrorMessage( e.getLocalizedMessage() );
					} catch( CcUser2IllegalArgumentException e ) {
						GenLog.dumpErrorMessage( e.getLocalizedMessage() );
					} catch( CcUser2InvalidIdException e ) {
						GenLog.dumpErrorMessage( e.getLocalizedMessage() );
					}
				}
			}
			result = true;
		}
		return result;
	}

	//-------------------------------
	// Role/User -> Ende
	//-------------------------------


	//-------------------------------
	// Permission Prüfung -> Start
	//-------------------------------

	/**
	 * Prueft ob der Benutzer die gewünschte Permission gesetzt hat.
	 */
	protected boolean checkUserPermission( String userId, String permission )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		// The check itself, including how roles and negative permissions combine, is done by the
		// permission manager.
		return this.permissionManager.checkPermission( userId, permission );
	}

	//-------------------------------
	// Permission Prüfung -> Ende
	//-------------------------------


	//-------------------------------
	// Organisation Abfraagen -> Start
	//-------------------------------

	/**
	 * Liefert die Rollenpermissions als JSONObject.
	 */
	JSONObject getRolePermissionsAsJSON( CcUser2RealmId realmId )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		// Wraps the list in an object of the form {"permissions": [...]}, keeping the order the
		// persistence handler gave. The five methods below build the same shape.
		List<String> permissions = this.persistenceHandler.getRolePermissions( realmId );

		JSONArray permissionsJsonArray = new JSONArray();
		for( String permission : permissions ) {
			permissionsJsonArray.put( permission );
		}

		JSONObject json = new JSONObject();
		json.put( "permissions", permissionsJsonArray );

		return json;
	}


	/**
	 * Liefert die Rollen Negative-Permissions als JSONObject.
	 */
	JSONObject getRoleNegativePermissionsAsJSON( CcUser2RealmId realmId )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		// Same output shape, filled with the role's negative permissions.
		List<String> permissions = this.persistenceHandler.getRoleNegativePermissions( realmId );

		JSONArray permissionsJsonArray = new JSONArray();
		for( String permission : permissions ) {
			permissionsJsonArray.put( permission );
		}

		JSONObject json = new JSONObject();
		json.put( "permissions", permissionsJsonArray );

		return json;
	}


	/**
	 * Liefert die Rollen Effektiven Permissions als JSONObject.
	 */
	JSONObject getRoleEffectivePermissionsAsJSON( CcUser2RealmId realmId )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		// Same output shape, filled with the role's effective permissions as computed by the
		// persistence handler.
		List<String> permissions = this.persistenceHandler.getRoleEffectivePermissions( realmId );
		JSONArray permissionsJsonArray = new JSONArray();
		for( String permission : permissions ) {
			permissionsJsonArray.put( permission );
		}

		JSONObject json = new JSONObject();
		json.put( "permissions", permissionsJsonArray );

		return json;
	}




	/**
	 * Liefert die Benutzerpermissions als JSONObject.
	 */
	JSONObject getUserPermissionsAsJSON( CcUser2RealmId realmId )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		// Same output shape, filled with the user's permissions.
		List<String> permissions = this.persistenceHandler.getUserPermissions( realmId );

		JSONArray permissionsJsonArray = new JSONArray();
		for( String permission : permissions ) {
			permissionsJsonArray.put( permission );
		}

		JSONObject json = new JSONObject();
		json.put( "permissions", permissionsJsonArray );

		return json;
	}

	/**
	 * Liefert die Benutzer Negative-Permissions als JSONObject.
	 */
	JSONObject getUserNegativePermissionsAsJSON( CcUser2RealmId realmId )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		// Same output shape, filled with the user's negative permissions.
		List<String> permissions = this.persistenceHandler.getUserNegativePermissions( realmId );

		JSONArray permissionsJsonArray = new JSONArray();
		for( String permission : permissions ) {
			permissionsJsonArray.put( permission );
		}

		JSONObject json = new JSONObject();
		json.put( "permissions", permissionsJsonArray );

		return json;
	}


	/**
	 * Liefert die Benutzer Effektiven Permissions als JSONObject.
	 */
	JSONObject getUserEffectivePermissionsAsJSON( CcUser2RealmId realmId )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		// Same output shape, filled with the user's effective permissions.
		List<String> permissions = this.persistenceHandler.getUserEffectivePermissions( realmId );
		JSONArray permissionsJsonArray = new JSONArray();
		for( String permission : permissions ) {
			permissionsJsonArray.put( permission );
		}

		JSONObject json = new JSONObject();
		json.put( "permissions", permissionsJsonArray );

		return json;
	}


	/**
	 * Errechnet alle effektiven Permissions eines Benutzers.
	 */
	protected List<String> assembleEffectiveUserPermissions( Set<String> userIds )
			throws CcUser2IllegalArgumentException, CcUser2InvalidIdException
	{
		// A null set is refused. Each id is resolved to a realm id first, so one unknown id aborts
		// the whole call.
		if( userIds != null ) {
			Set<CcUser2RealmId> realmIds = new HashSet<CcUser2RealmId>();
			for( String userId : userIds ) {
				realmIds.add( CcUser2RealmIdMap.getRealmId( userId ) );
			}

			return this.persistenceHandler.assembleEffectiveUserPermissions( realmIds );
		} else {
			throw new CcUser2IllegalArgumentException( null );
		}
	}

	/**
	 * Liefert die effektiven Permissions des Users.
	 */
	protected List<String> getUserEffectivePermissions( CcUser2RealmId realmId )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		// Returns the raw list that getUserEffectivePermissionsAsJSON wraps into JSON.
		return this.persistenceHandler.getUserEffectivePermissions( realmId );
	}

	/**
	 * Liefert die Liste der Negative-Permissions zurück.
	 */
	protected List<String> getRoleNegativePermissions( CcUser2RealmId roleRealmId )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		// Returns the raw lists without JSON wrapping.
		return this.persistenceHandler.getRoleNegativePermissions( roleRealmId );
	}

	/**
	 * Liefert die Liste der Permissions zurück.
	 */
	protected List<String> getRolePermissions( CcUser2RealmId roleRealmId )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		return this.persistenceHandler.getRolePermissions( roleRealmId );
	}

	/**
	 * Liefert die Liste der effektiven Permissions zurück.
	 */
	protected List<String> getRoleEffectivePermissions( CcUser2RealmId realmId )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		return this.persistenceHandler.getRoleEffectivePermissions( realmId );
	}



	/**
	 * Liefert Rolle als JSON.
	 */
	JSONObject getRoleAsJSON( CcUser2RealmId realmId, int data )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		// Builds id, name, description and active flag, then attributes, permissions in sorted
		// order, and members as short user objects from the user list scoped to this role with the
		// given data level.
		CcUser2RoleDAO roleDAO = this.persistenceHandler.getRole( realmId );

		// Rolle nebst Membership des Benutzers
		JSONObject roleJson = new JSONObject();
		roleJson.put( "id", roleDAO.getId() );
		roleJson.put( "name", roleDAO.getName() );
		roleJson.put( "description", roleDAO.getDescription() );
		roleJson.put( "active", roleDAO.isActive() );

		// Extended Attributes
		JSONObject attJsonObj = new JSONObject();
		for( Map.Entry<String, String> attribute : roleDAO.getAttributes().entrySet() ) {
			attJsonObj.put( attribute.getKey(), attribute.getValue() );
		}

		// Permissions
		JSONArray permJsonArray = new JSONArray();
		for( String permission : roleDAO.getPermissionsSorted() ) {
			permJsonArray.put( permission );
		}

		// Members
		JSONArray memberJsonArray = new JSONArray();
		for( CcUser2UserDAO userDAO : this.persistenceHandler.getAllUsersAsList( realmId, data ) ) {
			JSONObject userJson = new JSONObject();
			userJson.put( "id", userDAO.getId() );
			userJson.put( "name", userDAO.getName() );
			userJson.put( "description", userDAO.getDescription() );
			userJson.put( "active", userDAO.isActive() );
			memberJsonArray.put( userJson );
		}


		roleJson.put( "attributes", attJsonObj );
		roleJson.put( "permissions", permJsonArray );
		roleJson.put( "members", memberJsonArray );

		return roleJson;
	}


	/**
	 * Liefert Rollennzuordnungen als JSON-Objekte
	 */
	JSONObject getUserMemberships( CcUser2RealmId realmId, int data )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		JSONObject userAsJson = new JSONObject();

		// Rollen nebst Membership des Benutzers
		JSONArray roleJsonArray = new JSONArray();

		// Lists every role, each with an isMember flag; the flag comes from the role ids scoped to
		// the user by the persistence handler.
		CcUser2UserDAO userDAO = this.persistenceHandler.getUser( realmId );

		userAsJson.put( "id", userDAO.getId() );
		userAsJson.put( "name", userDAO.getName() );

		// Sammle alle RollenNummern ein, in welchen der User in irgendeiner Form Mitglied ist
		ArrayList<String> memberOfRoles = this.persistenceHandler.getAllRoleIds( userDAO.getRealmId() );

		// Ermittlme alle Rollen
		for( CcUser2RoleDAO roleDAO : this.persistenceHandler.getAllRolesAsList( data ) ) {

			JSONObject roleJson = new JSONObject();
			roleJson.put( "id", roleDAO.getId() );
			roleJson.put( "name", roleDAO.getName() );
			roleJson.put( "description", roleDAO.getDescription() );
			// contains on an ArrayList scans the list, so the work grows with the number of roles
			// times the number of memberships.
			roleJson.put( "isMember", memberOfRoles.contains( roleDAO.getId() ) );

			roleJsonArray.put( roleJson );
		}

		userAsJson.put( "roles", roleJsonArray );

		return userAsJson;
	}


	/**
	 * Liefert Rollennzuordnungen als JSON-Objekte
	 */
	JSONObject getUserMembershipsShort( CcUser2RealmId realmId, int data )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		JSONObject userAsJson = new JSONObject();


		// Rollen nebst Membership des Benutzers
		JSONArray roleJsonArray = new JSONArray();

		// Lists only the roles scoped to the user, with just id and name each.
		for( CcUser2RoleDAO roleDAO : this.persistenceHandler.getAllRolesAsList( realmId, data ) ) {

			JSONObject roleJson = new JSONObject();
			roleJson.put( "id", roleDAO.getId() );
			roleJson.put( "name", roleDAO.getName() );

			roleJsonArray.put( roleJson );
		}

		userAsJson.put( "roles", roleJsonArray );

		return userAsJson;
	}

	/**
	 * Liefert den gewünschten Benutzer als JSON.
	 */
	JSONObject getUserAsJSON( CcUser2RealmId realmId, int data )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		// Adds base data, attributes, IP addresses, the user's permissions, and the roles scoped
		// to the user. The role list is always read with data level 1.
		CcUser2UserDAO userDAO = this.persistenceHandler.getUser( realmId );

		List<String> userPermissions = this.persistenceHandler.getUserPermissions( realmId );


		JSONObject userAsJson = new JSONObject();

		// Basisdaten
		userAsJson.put( "id", userDAO.getId() );
		userAsJson.put( "name", userDAO.getName() );
		userAsJson.put( "description", userDAO.getDescription() );
		userAsJson.put( "active", userDAO.isActive() );
		userAsJson.put( "active-until", userDAO.getActiveUntil() );


		// Extended Attributes
		JSONObject attJsonObj = new JSONObject();
		for( Map.Entry<String, String> attribute : userDAO.getAttributes().entrySet() ) {
			attJsonObj.put( attribute.getKey(), attribute.getValue() );
		}

		// Ip-Addresses
		JSONArray ipAdrJsonArray = new JSONArray();
		for( String ipAdr : userDAO.getIpAddresses() ) {
			ipAdrJsonArray.put( ipAdr );
		}

		// Rollen nebst Membership des Benutzers
		JSONArray roleJsonArray = new JSONArray();
		// Each scoped role is given as id, name, description and active flag.
		for( CcUser2RoleDAO roleDAO : this.persistenceHandler.getAllRolesAsList( realmId, 1 ) ) {

			JSONObject roleJson = new JSONObject();
			roleJson.put( "id", roleDAO.getId() );
			roleJson.put( "name", roleDAO.getName() );
			roleJson.put( "description", roleDAO.getDescription() );
			roleJson.put( "active", roleDAO.isActive() );

			roleJsonArray.put( roleJson );
		}

		// Permissions
		JSONArray memberJsonArray = new JSONArray();
		for( String permission : userPermissions ) {
			memberJsonArray.put( permission );
		}


		userAsJson.put( "attributes", attJsonObj );
		userAsJson.put( "ipaddresses", ipAdrJsonArray );
		userAsJson.put( "permissions", memberJsonArray );
		userAsJson.put( "roles", roleJsonArray );

		return userAsJson;
	}


	/**
	 * Liefert alle Rollen als JSON
	 */
	protected JSONObject getAllRolesAsJSON( int data )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		// Each role is written in the same full form as getRoleAsJSON. Members are looked up once
		// per role, so the calls to persistence grow with the number of roles.
		JSONObject jsonObj = new JSONObject();

		// Rollenarray
		JSONArray rolesJsonArray = new JSONArray();
		for( CcUser2RoleDAO roleDAO : this.persistenceHandler.getAllRolesAsList( data ) ) {

			// Eine Rolle
			JSONObject roleJsonObj = new JSONObject();

			roleJsonObj.put( "id", roleDAO.getId() );
			roleJsonObj.put( "name", roleDAO.getName() );
			roleJsonObj.put( "description", roleDAO.getDescription() );
			roleJsonObj.put( "active", roleDAO.isActive() );


			// Extended Attributes
			JSONObject attributesJsonObj = new JSONObject();
			for( Map.Entry<String, String> attribute : roleDAO.getAttributes().entrySet() ) {
				attributesJsonObj.put( attribute.getKey(), attribute.getValue() );
			}

			// Permissions
			JSONArray permissionsJsonArray = new JSONArray();
			for( String permission : roleDAO.getPermissionsSorted() ) {
				permissionsJsonArray.put( permission );
			}


			// Members
			JSONArray membersJsonArray = new JSONArray();
			for( CcUser2UserDAO userDAO :
					this.persistenceHandler.getAllUsersAsList( roleDAO.getRealmId(), data )
			) {
				JSONObject memberJsonObj = new JSONObject();
				memberJsonObj.put( "id", userDAO.getId() );
				memberJsonObj.put( "name", userDAO.getName() );
				memberJsonObj.put( "description", userDAO.getDescription() );
				memberJsonObj.put( "active", userDAO.isActive() );
				membersJsonArray.put( memberJsonObj );
			}

			roleJsonObj.put( "attributes", attributesJsonObj );
			roleJsonObj.put( "permissions", permissionsJsonArray );
			roleJsonObj.put( "members", membersJsonArray );

			rolesJsonArray.put( roleJsonObj );
		}

		jsonObj.put( "roles", rolesJsonArray );

		return jsonObj;
	}


	/**
	 * Liefert alle Rollen in Kurzform als JSON
	 */
	JSONObject getAllRolesAsShortJSON( int data )
	{
		// Only the base fields per role, with no attribute, permission or member lookups.
		JSONObject jsonObj = new JSONObject();

		// Rollenarray
		JSONArray rolesJsonArray = new JSONArray();
		for( CcUser2RoleDAO roleDAO : this.persistenceHandler.getAllRolesAsList( data ) ) {

			// Eine Rolle
			JSONObject roleJsonObj = new JSONObject();

			roleJsonObj.put( "id", roleDAO.getId() );
			roleJsonObj.put( "name", roleDAO.getName() );
			roleJsonObj.put( "description", roleDAO.getDescription() );
			roleJsonObj.put( "active", roleDAO.isActive() );

			rolesJsonArray.put( roleJsonObj );
		}


		jsonObj.put( "roles", rolesJsonArray );
		return jsonObj;
	}


	/**
	 * Liefert eine Liste aller Users innerhalb einer Rolle als JSON
	 */
	JSONObject getAllUsersAsShortJSON( CcUser2RealmId realmId, int data )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		// Lists the users scoped to the role with base fields only.
		JSONObject jsonObj = new JSONObject();
		JSONArray usersJsonArray = new JSONArray();

		for( CcUser2UserDAO userDAO : this.persistenceHandler.getAllUsersAsList( realmId, data ) ) {

			// Ein Benutzer
			JSONObject userJsonObj = new JSONObject();

			userJsonObj.put( "id", userDAO.getId() );
			userJsonObj.put( "name", userDAO.getName() );
			userJsonObj.put( "description", userDAO.getDescription() );
			userJsonObj.put( "active", userDAO.isActive() );

			usersJsonArray.put( userJsonObj );

		}

		jsonObj.put( "users", usersJsonArray );

		return jsonObj;
	}

	/**
	 * Liefert aller User einer Rolle als JSON
	 */
	JSONObject getAllUsersAsJSON( CcUser2RealmId realmId, int data )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		// Each user gets the full form of getUserAsJSON, but the role list is read with the given
		// data level. The id is resolved again and permissions and roles are loaded for every
		// user, so each user costs several persistence calls.
		JSONObject jsonObj = new JSONObject();
		JSONArray usersJsonArray = new JSONArray();

		for( CcUser2UserDAO userDAO : this.persistenceHandler.getAllUsersAsList( realmId, data ) ) {

			// Ein Benutzer
			JSONObject userJsonObj = new JSONObject();

			String userId = userDAO.getId();

			userJsonObj.put( "id", userId );
			userJsonObj.put( "name", userDAO.getName() );
			userJsonObj.put( "description", userDAO.getDescription() );
			userJsonObj.put( "active", userDAO.isActive() );

			CcUser2RealmId userRealmId = CcUser2RealmIdMap.getRealmId( userId );

			List<String> userPermissions = this.persistenceHandler.getUserPermissions( userRealmId );


			// Extended Attributes
			JSONObject attJsonObj = new JSONObject();
			for( Map.Entry<String, String> attribute : userDAO.getAttributes().entrySet() ) {
				attJsonObj.put( attribute.getKey(), attribute.getValue() );
			}

			// Ip-Addresses
			JSONArray ipAdrJsonArray = new JSONArray();
			for( String ipAdr : userDAO.getIpAddresses() ) {
				ipAdrJsonArray.put( ipAdr );
			}

			// Rollen nebst Membership des Benutzers
			JSONArray roleJsonArray = new JSONArray();
			for( CcUser2RoleDAO roleDAO : this.persistenceHandler.getAllRolesAsList( userRealmId, data ) ) {

				JSONObject roleJson = new JSONObject();
				roleJson.put( "id", roleDAO.getId() );
				roleJson.put( "name", roleDAO.getName() );
				roleJson.put( "description", roleDAO.getDescription() );
				roleJson.put( "active", roleDAO.isActive() );

				roleJsonArray.put( roleJson );
			}

			// Permissions
			JSONArray memberJsonArray = new JSONArray();
			for( String permission : userPermissions ) {
				memberJsonArray.put( permission );
			}

			userJsonObj.put( "attributes", attJsonObj );
			userJsonObj.put( "ipaddresses", ipAdrJsonArray );
			userJsonObj.put( "permissions", memberJsonArray );
			userJsonObj.put( "roles", roleJsonArray );

			usersJsonArray.put( userJsonObj );

		}

		jsonObj.put( "users", usersJsonArray );

		return jsonObj;
	}


	//-------------------------------
	// Organisation Abfraagen -> Ende
	//-------------------------------


	//-------------------------------
	// Ergänzende (User/Role) Attributs-Checks -> Start
	//-------------------------------

	/**
	 * Weisst dem Benutzerobjekt ein ERWEITERNDES Schlüssel/Wertepaar hinzu
	 */
	protected void setAttribute( CcUser2RealmId realmId, String key, String value )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException,
			       CcUser2PersistenceDataException
	{
		// Attribute calls go straight to the persistence handler; the key and value rules are its
		// own.
		this.persistenceHandler.setAttribute( realmId, key, value );
	}

	/**
	 * Liefert den Wert für den Schlüssel als String zurück
	 */
	protected String getAttributeValue( CcUser2RealmId realmId, String key )
			throws CcUser2IllegalArgumentException,
					CcUser2InvalidIdException,
					CcUser2PersistenceDataException
	{
		// Reads the stored value for the key.
		return this.persistenceHandler.getAttributeValue( realmId, key );
	}

	/**
	 * Entfernt einen Wert aus den erweiterten Daten
	 */
	protected boolean removeAttribute( CcUser2RealmId realmId, String key )
			throws CcUser2InvalidIdException,
					CcUser2IllegalArgumentException,
					CcUser2PersistenceDataException
	{
		// The boolean is what the persistence handler reports.
		return this.persistenceHandler.removeAttribute( realmId, key );
	}


	/**
	 * Weisst der Userverwaltung einen Versionsstand aka die Datenbank version zu.
	 */
	void setDataVersion( float dbVersion )
			throws CcUser2MembershipException, CcUser2PersistenceDataException,
			       CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		// Records the data version; setConditionalPermission and the related methods compare role
		// versions against values of this kind.
		this.persistenceHandler.setDataBaseVersion( dbVersion );
	}

	/**
	 * Liefert eine eindeutige RealmId zurück.
	 */
	synchronized String getUniqueId( String idPrefix, String idSuffixFormat, int startCount ) {
		// Synchronised on the model so that two threads cannot be handed the same id between
		// generation and the existence check. The loop only ends once the counter store yields an
		// id used by no user and no role; an id that fails to resolve counts as free, because
		// hasUser and hasRole return false on errors.
		String newId = this.idCounterStore.getGeneratedId( idPrefix, idSuffixFormat, startCount );

		while( hasUser( newId ) || hasRole( newId ) ) {
			newId = this.idCounterStore.getGeneratedId( idPrefix, idSuffixFormat, startCount );
		}

		return newId;
	}


	//-------------------------------
	// Ergänzende (User/Role) Attributs-Checks -> Ende
	//-------------------------------


	//-------------------------------
	// User Management in Commandline Mode -> Start
	//-------------------------------


	protected void executeCmd( String cmd )
			throws Throwable
	{
		// The command line is parsed by the shared command instance, which is handed this model to
		// act on.
		CcUser2UserCmd.getInstance().executeCmd( this, cmd );
	}


	public void doCmd_createuser( String args )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException,
			       CcUser2InvalidEncryptionException
	{
		// The limit of 5 lets the fifth field, the password, contain commas. For example
		// "r1,u1,Name,Text,pa,ss" becomes role r1, user u1, name "Name", description "Text" and
		// password "pa,ss". The password is treated as plain text and checked for length.
		String[] cmdArgs = args.split( CMD_SEPARATOR, 5 );
		if( cmdArgs.length >= 5 ) {
			this.createUser( CcUser2RealmIdMap.getRealmId( cmdArgs[ 0 ] ), CcUser2RealmIdMap.getRealmId( cmdArgs[ 1 ] ),
					cmdArgs[ 2 ], cmdArgs[ 3 ], cmdArgs[ 4 ], null, true, false,
					false );

		} else {
			throw new CcUser2IllegalArgumentException();
		}
	}

	public void doCmd_createrole( String args )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException,
			       CcUser2PersistenceDataException, CcUser2DataBaseIntegrityException,
			       ExecutionException
	{
		// Fields are role id, name and description; the limit of 3 lets the description contain
		// commas.
		String[] cmdArgs = args.split( CMD_SEPARATOR, 3 );
		if( cmdArgs.length >= 3 ) {
			this.createRole( CcUser2RealmIdMap.getRealmId( cmdArgs[ 0 ] ), cmdArgs[ 1 ], cmdArgs[ 2 ], true );

		} else {
			throw new CcUser2IllegalArgumentException();
		}
	}

	public void doCmd_addpermission( String args )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException,
			       CcUser2PersistenceDataException
	{
		// Fields are role id and permission; the permission may contain commas.
		String[] cmdArgs = args.split( CMD_SEPARATOR, 2 );
		if( cmdArgs.length >= 2 ) {
			this.addPermission( CcUser2RealmIdMap.getRealmId( cmdArgs[ 0 ] ), cmdArgs[ 1 ] );
		} else {
			throw new CcUser2IllegalArgumentException();
		}
	}

	public void doCmd_removepermission( String args )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException,
			       CcUser2PersistenceDataException
	{
		// Same split as addpermission; the role loses the named permission.
		String[] cmdArgs = args.split( CMD_SEPARATOR, 2 );
		if( cmdArgs.length >= 2 ) {
			this.removePermission( CcUser2RealmIdMap.getRealmId( cmdArgs[ 0 ] ), cmdArgs[ 1 ] );
		} else {
			throw new CcUser2IllegalArgumentException();
		}
	}

	public void doCmd_getuserasjson( String args )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		// With a limit of 1 the whole argument string becomes the user id, commas included. The
		// user is printed as full JSON at data level 2.
		String[] cmdArgs = args.split( CMD_SEPARATOR, 1 );
		if( cmdArgs.length >= 1 ) {
			GenLog.dumpMessage(
					this.getUserAsJSON( CcUser2RealmIdMap.getRealmId( cmdArgs[ 0 ] ), 2 ).toString() );
		} else {
			throw new CcUser2IllegalArgumentException();
		}
	}

	public void doCmd_getroleasjson( String args )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException
	{
		// The whole argument becomes the role id, printed as full JSON at data level 2.
		String[] cmdArgs = args.split( CMD_SEPARATOR, 1 );
		if( cmdArgs.length >= 1 ) {
			GenLog.dumpMessage(
					this.getRoleAsJSON( CcUser2RealmIdMap.getRealmId( cmdArgs[ 0 ] ), 2 ).toString() );
		} else {
			throw new CcUser2IllegalArgumentException();
		}
	}

	public void doCmd_assignuser( String args )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException,
			       CcUser2PersistenceDataException, CcUser2MembershipException
	{
		String[] cmdArgs = args.split( CMD_SEPARATOR, 2 );
		if( cmdArgs.length >= 2 ) {
			// Fields are user id and role id. Duplicates are not ignored, so the persistence
			// handler decides what a repeated assignment does.
			this.assignUser( CcUser2RealmIdMap.getRealmId( cmdArgs[ 0 ] ), CcUser2RealmIdMap.getRealmId( cmdArgs[ 1 ] ), false );
		} else {
			throw new CcUser2IllegalArgumentException();
		}
	}

	public void doCmd_unassignuser( String args )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException,
			       CcUser2PersistenceDataException, CcUser2MembershipException
	{
		String[] cmdArgs = args.split( CMD_SEPARATOR, 2 );
		if( cmdArgs.length >= 2 ) {
			// Goes through unassignUser, so removing the last direct member of a role is refused
			// here too.
			this.unassignUser( CcUser2RealmIdMap.getRealmId( cmdArgs[ 0 ] ), CcUser2RealmIdMap.getRealmId( cmdArgs[ 1 ] ), false );
		} else {
			throw new CcUser2IllegalArgumentException();
		}
	}

	public void doCmd_deleteuser( String args )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException
	{
		String[] cmdArgs = args.split( CMD_SEPARATOR, 1 );
		if( cmdArgs.length >= 1 ) {
			// The whole argument is taken as the user id.
			this.deleteUser( CcUser2RealmIdMap.getRealmId( cmdArgs[ 0 ] ) );
		} else {
			throw new CcUser2IllegalArgumentException();
		}
	}

	public void doCmd_deleterole( String args )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException,
			       CcUser2PersistenceDataException, CcUser2MembershipException
	{
		String[] cmdArgs = args.split( CMD_SEPARATOR, 1 );
		if( cmdArgs.length >= 1 ) {
			// The role is deleted without a replacement role.
			this.deleteRole( CcUser2RealmIdMap.getRealmId( cmdArgs[ 0 ] ), null, false );
		} else {
			throw new CcUser2IllegalArgumentException();
		}
	}

	public void doCmd_copyuser( String args )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException,
			       CcUser2PersistenceDataException
	{
		// Fields are source user, role, new id and new name; the limit of 4 puts any further
		// commas into the new name.
		String[] cmdArgs = args.split( CMD_SEPARATOR, 4 );
		if( cmdArgs.length >= 4 ) {
			this.copyUser(
					CcUser2RealmIdMap.getRealmId( cmdArgs[ 0 ] ), CcUser2RealmIdMap.getRealmId( cmdArgs[ 1 ] ),
					cmdArgs[ 2 ], cmdArgs[3] );
		} else {
			throw new CcUser2IllegalArgumentException();
		}
	}

	public void doCmd_copyrole( String args )
			throws CcUser2InvalidIdException, CcUser2IllegalArgumentException,
			       CcUser2PersistenceDataException
	{
		String[] cmdArgs = args.split( CMD_SEPARATOR, 4 );
		// With exactly four fields the copy gets the name prefix and keeps the members.
		if( cmdArgs.length == 4 ) {
			this.copyRole( CcUser2RealmIdMap.getRealmId( cmdArgs[0] ),
					CcUser2RealmIdMap.getRealmId( cmdArgs[1] ), cmdArgs[2], cmdArgs[3], true, true );
		} else if( cmdArgs.length > 4 ) {
			this.copyRole( CcUser2RealmIdMap.getRealmId( cmdArgs[0] ),
					CcUser2RealmIdMap.getRealmId( cmdArgs[1] ), cmdArgs[2], cmdArgs[3],
					Boolean.parseBoolean( cmdArgs[4] ), Boolean.parseBoolean( cmdArgs[5] ) );
		} else {
			throw new CcUser2IllegalArgumentException();
		}
	}

	public void doCmd_help( String args ) {
		// getMethods on the runtime class also finds public doCmd_ methods of subclasses. The
		// TreeMap keys drop the six-character prefix, so commands are listed alphabetically.
		Method[] allMethods = this.getClass().getMethods();

		TreeMap<String, Method> theMethods = new TreeMap<String, Method>();
		for( Method m : allMethods ) {
			if( m.getName().startsWith( "doCmd_" ) ) {
				theMethods.put( m.getName().substring( 6 ), m );
			}
		}
		for( String m : theMethods.keySet() ) {
			String value;
			try {
				// Each command's help is read from the bundle key "cmdhelp-" plus its name; a
				// missing key falls back to the generic text.
				value = res.getString( "cmdhelp-" + m );
			} catch( Exception e ) {
				value = res.getString( "cmdhelp-notavailable" );
			}
			// A help text equal to "@hide" keeps that command out of the listing. Otherwise a
			// leading line break is added and each line break gets two spaces of indent.
			if( !"@hide".equals( value ) ) {
				GenLog.dumpMessage( m + StringUtil.substString( "\n" + value, "\n", "\n  " ) + "\n" );
			}
		}
	}

	public void doCmd_reload( String args )
			throws CcUser2Exception
	{
		// Messages are printed before and after, so a failing reload shows only the first.
		GenLog.dumpMessage( res.getString( "cmd.reloadingData" ) );

		this.reload();

		GenLog.dumpMessage( res.getString( "cmd.reloadingDataFinished" ) );
	}


	//-------------------------------
	// User Management in Commandline Mode -> Ende
	//-------------------------------

	File getCcUser2Directory() {
		// These three directories come from the persistence handler, while the per-user and
		// per-role home directories below are built under the file system's directories.
		return this.persistenceHandler.getHomeDirectory();
	}

	File getUsersDirectory() {
		return this.persistenceHandler.getUsersHomeDirectory();
	}

	File getRolesDirectory() {
		return this.persistenceHandler.getRolesHomeDirectory();
	}

	//--- Liefe Home Directory zu User  ------------------------------------------
	File getUserHomeDirectory( String userId )
			throws CcUser2IllegalArgumentException, CcUser2InvalidIdException
	{
		// The id is resolved first, so a malformed id fails before the existence check. The
		// directory is named by the realm key and created on first request.
		CcUser2RealmId realmId = CcUser2RealmIdMap.getRealmId( userId );
		// Only existing users get a directory; any other id throws CcUser2InvalidIdException.
		if( hasUser( userId ) == true ) {
			File homeDir = new File( this.fileSystem.getUsersDirectory().toString()
					+ File.separator + realmId.getKey() );

			if( !homeDir.exists() ) {
				homeDir.mkdirs();
			}

			return homeDir;
		} else
			{ throw new CcUser2InvalidIdException( userId ); }
	}

	//--- Liefe Home Directory zu Role  ------------------------------------------
	File getRoleHomeDirectory( String roleId )
			throws CcUser2IllegalArgumentException, CcUser2InvalidIdException
	{
		// Same steps as for users, under the roles directory of the file system.
		CcUser2RealmId realmId = CcUser2RealmIdMap.getRealmId( roleId );
		if( hasRole( roleId ) == true ) {
			File homeDir = new File( this.fileSystem.getRolesDirectory().toString()
					+ File.separator + realmId.getKey() );

			if( !homeDir.exists() ) {
				homeDir.mkdirs();
			}

			return homeDir;
		} else
			{ throw new CcUser2InvalidIdException( roleId ); }
	}

	String getFilesystemClass() {
		// Reports the class name of the file system as that component provides it.
		return this.fileSystem.getFileSystemClass();
	}

}
