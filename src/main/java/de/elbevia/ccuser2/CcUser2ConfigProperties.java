/*
 * Holds the user management settings, each field starting with a built-in default. init wraps the
 * given Properties, records the user data folder, copies every known key into its field through
 * loadInitialValues, and then drops the wrapper, so the getters only ever read fields. setProperty
 * changes one setting later by re-running the same load over a one-entry property set, in which
 * every absent key falls back to the field's current value. The cache expiry is configured in
 * minutes but kept in seconds after each load. The id blacklist is kept both as raw characters and
 * as a ready regex.
 */
package de.elbevia.ccuser2;

import de.elbevia.ccuser2.util.CcUser2Utils;

import java.io.File;
import java.util.Properties;

import net.brarara.util.GenLog;
import net.brarara.util.GenProperties;

public class CcUser2ConfigProperties {

    /**
     * Property keys read by loadInitialValues. Every key is optional, and an absent key keeps the
     * field's current value.
     */
    private static final String ENCRYPTION_ITERATIONS = "encryption.iterations";

    private static final String ENCRYPTION_SALT_SIZE = "encryption.salt-size";

    private static final String CLIENTCRYPT_KEYPAIR_CACHE_SIZE = "clientcrypt.keypair-cache.size";

    private static final String CLIENTCRYPT_KEYPAIR_CACHE_THREAD_INTERVAL = "clientcrypt.keypair-cache.thread-interval";

    private static final String PASSWORD_MIN_LENGTH = "password.min";

    private static final String PASSWORD_MAX_LENGTH = "password.max";

    private static final String ID_BLACKLIST_CHARS = "id.blacklist";

    private static final String PERMISSION_TOKEN_WILDCARD = "permission.token.wildcard";

    private static final String PERMISSION_TOKEN_PART_DIVIDER = "permission.token.part-divider";

    private static final String PERMISSION_TOKEN_SUBPART_DIVIDER = "permission.token.subpart-divider";

    private static final String PERMISSION_CASE_SENSITIVE = "permission.case-sensitive";

    private static final String PERMISSION_FULL_LENGTH = "permission.full-length";

    private static final String PERMISSION_REMOVE_WHITESPACES = "permission.remove-whitespaces";

    private static final String PERMISSION_IGNORE_TOKENS = "permission.ignore-tokens";

    private static final String CACHE_MAX_ENTRIES = "cache.max-entries";

    private static final String CACHE_EXPIRE_AFTER_MINUTES = "cache.expire-after-minutes";

    private static final String AUTO_DELTE_EXPIRED_USERS_ON_STARTUP = "startup.delete.expired-users";

    private static final String AUTO_DELTE_EXPIRED_USERS_ON_LOGON = "logon.delete.expired-users";

    private static final String FILESYSTEM_CLASS = "filesystem.class";

    private static final String USER_DIR = "dir_name.users";

    private static final String ROLE_DIR = "dir_name.roles";

    private static final String VARS_DIR = "dir_name.vars";

    private static final String DB_INTEGRITY_ACTIVE = "db-integrity.active";

    private int encryption_iterations = 65813;

    /**
     * Default salt size, 0x11 = 17.
     */
    private int encryption_salt_size = 0x11;

    private int clientcrypt_keypair_cache_size = 5;

    private int clientcrypt_keypair_cache_thread_interval = 2;

    private int password_min_length = 4;

    private int password_max_length = 75;

    /**
     * The blacklist regex is left + centre + right. The brackets make the centre a character
     * class, so the pattern matches any whole text holding at least one listed character: "ab:c"
     * matches because of ':', while "abc" does not.
     */
    private String id_blacklist_container_left = "^.*[";

    private String id_blacklist_container_right = "].*$";

    /**
     * Inside the brackets the regex sees \s for any whitespace, \\ for a backslash, a quote, and
     * literal newline and carriage-return characters, because Java doubles each backslash in the
     * literal. A value from id.blacklist replaces only this part and is inserted unescaped, so a
     * ']' or a lone '\' in it changes the pattern.
     */
    private String id_blacklist_container_centre = "<>:/|*?'\\s\"\\\\\n\r";

    private String id_blacklist_regex = id_blacklist_container_left + id_blacklist_container_centre +
                                        id_blacklist_container_right;

    private char permission_token_wildcard = '*';

    private char permission_token_part_divider = ':';

    private char permission_token_subpart_divider = ',';

    private boolean permission_case_sensitive = true;

    private boolean permission_full_length = false;

    private boolean permission_remove_whitespaces = true;

    private String permission_ignore_tokens = "[]";

    /**
     * Converts the configured minutes into the seconds kept in cache_expiere_after.
     */
    private static final int CACHE_TIME_FACTOR = 60;

    /**
     * Holds minutes until loadInitialValues runs and seconds afterwards: the default 20 becomes 20
     * * 60 = 1200.
     */
    private double cache_expiere_after = 20D;

    private int cache_max_entries = 2000;

    private boolean auto_delete_expired_users_on_startup = true;

    private boolean auto_delete_expired_users_on_logon = true;

    private String filesystem_class = "de.elbevia.ccuser2.persistence.filesystem.CcUser2SimpleFileWorker";

    private String user_dir = "user";

    private String role_dir = "roles";

    private String vars_dir = "vars";

    /**
     * Wrapper that loadInitialValues reads from. It is set just before each load, and init clears
     * it afterwards.
     */
    private GenProperties props = null;

    /**
     * Relative default folder, replaced by the caller's path in init.
     */
    private File userDataPath = new File("user_manager");

    private boolean db_integrity_active = false;

    // ============================================================================================
    // /** - Loads the configuration from the given properties
    // *
    // * @param p
    // * @param userDataPath */
    // ============================================================================================
    protected void init( Properties p, File userDataPath ) throws Exception {

        // Wraps the raw Properties so the typed getOptional* lookups with defaults can be used.
        props = new GenProperties(p);

        this.userDataPath = userDataPath;

        loadInitialValues();

        // Once the values sit in the fields the wrapper is no longer needed, since no getter reads
        // props.
        props = null;
    }

    // ============================================================================================
    // /** - Sets the specified config value.
    // *
    // * @param name
    // * @param value */
    // ============================================================================================
    void setProperty( String name, String value ) {

        // A one-entry set makes every other key fall back to its current field value, so only the
        // named setting changes. The regex is rebuilt and the settings log is written again as
        // part of the reload.
        props = new GenProperties();
        props.setProperty(name, value);

        // Re-runs the whole load. The expiry, already in seconds, is turned back into minutes
        // first, so the load converts it to seconds only once.
        cache_expiere_after = cache_expiere_after / CACHE_TIME_FACTOR;
        loadInitialValues();
    }

    // ============================================================================================
    // /** - Reads all config values from props, keeping the current values as defaults
    // *
    // *
    // * @return void */
    // ============================================================================================
    private void loadInitialValues() {

        // Each lookup passes the current field as its default. A value set by an earlier load or
        // by setDataBaseIntegrityActive therefore survives a later load that lacks the key.
        auto_delete_expired_users_on_logon = props.getOptionalBoolean(AUTO_DELTE_EXPIRED_USERS_ON_LOGON,
                                                                      auto_delete_expired_users_on_logon);

        auto_delete_expired_users_on_startup = props.getOptionalBoolean(AUTO_DELTE_EXPIRED_USERS_ON_STARTUP,
                                                                        auto_delete_expired_users_on_startup);

        cache_expiere_after = props.getOptionalDouble(CACHE_EXPIRE_AFTER_MINUTES, cache_expiere_after);

        // Multiplies even when the key is absent, which is why setProperty divides by 60 first.
        // For example, 0.5 minutes becomes 30 seconds.
        cache_expiere_after = cache_expiere_after * CACHE_TIME_FACTOR;

        cache_max_entries = props.getOptionalInt(CACHE_MAX_ENTRIES, cache_max_entries);

        encryption_iterations = props.getOptionalInt(ENCRYPTION_ITERATIONS, encryption_iterations);

        encryption_salt_size = props.getOptionalInt(ENCRYPTION_SALT_SIZE, encryption_salt_size);

        clientcrypt_keypair_cache_size = props.getOptionalInt(CLIENTCRYPT_KEYPAIR_CACHE_SIZE,
                                                              clientcrypt_keypair_cache_size);

        clientcrypt_keypair_cache_thread_interval = props.getOptionalInt(CLIENTCRYPT_KEYPAIR_CACHE_THREAD_INTERVAL,
                                                                         clientcrypt_keypair_cache_thread_interval);

        password_min_length = props.getOptionalInt(PASSWORD_MIN_LENGTH, password_min_length);

        password_max_length = props.getOptionalInt(PASSWORD_MAX_LENGTH, password_max_length);

        id_blacklist_container_centre = props.getOptionalString(ID_BLACKLIST_CHARS, id_blacklist_container_centre);

        // Rebuilt after the centre is read so the regex matches the current characters. With the
        // defaults it is ^.*[ followed by the default list and then ].*$.
        id_blacklist_regex = id_blacklist_container_left + id_blacklist_container_centre +
                             id_blacklist_container_right;

        // Only the first character of the configured text is used, so "::" gives ':'. If the
        // lookup returns an empty string, charAt(0) throws StringIndexOutOfBoundsException.
        permission_token_wildcard = props.getOptionalString(PERMISSION_TOKEN_WILDCARD,
                                                            String.valueOf(permission_token_wildcard))
                                         .charAt(0);

        permission_token_part_divider = props.getOptionalString(PERMISSION_TOKEN_PART_DIVIDER,
                                                                String.valueOf(permission_token_part_divider))
                                             .charAt(0);

        permission_token_subpart_divider = props.getOptionalString(PERMISSION_TOKEN_SUBPART_DIVIDER,
                                                                   String.valueOf(permission_token_subpart_divider))
                                                .charAt(0);

        permission_case_sensitive = props.getOptionalBoolean(PERMISSION_CASE_SENSITIVE, permission_case_sensitive);

        permission_full_length = props.getOptionalBoolean(PERMISSION_FULL_LENGTH, permission_full_length);

        permission_remove_whitespaces = props.getOptionalBoolean(PERMISSION_REMOVE_WHITESPACES,
                                                                 permission_remove_whitespaces);

        permission_ignore_tokens = props.getOptionalString(PERMISSION_IGNORE_TOKENS, permission_ignore_tokens);

        filesystem_class = props.getOptionalString(FILESYSTEM_CLASS, filesystem_class);

        role_dir = props.getOptionalString(ROLE_DIR, role_dir);

        user_dir = props.getOptionalString(USER_DIR, user_dir);

        vars_dir = props.getOptionalString(VARS_DIR, vars_dir);

        db_integrity_active = props.getOptionalBoolean(DB_INTEGRITY_ACTIVE, db_integrity_active);

        // Config log//////////////////////////
        GenLog.dumpInfoMessage("##### User Management config");
        // The log lists the password limits, the permission tokens, the whitespace flag and the
        // blacklist characters. Encryption, cache, directory, case, full-length and integrity
        // settings are left out.
        GenLog.dumpInfoMessage("Password min length:  " + password_min_length);
        GenLog.dumpInfoMessage("Password max length:  " + password_max_length);
        GenLog.dumpInfoMessage("Permission wildcard token:  " + permission_token_wildcard);
        GenLog.dumpInfoMessage("Permission part divider token:  " + permission_token_part_divider);
        GenLog.dumpInfoMessage("Permission sub-part divider token:  " + permission_token_subpart_divider);
        GenLog.dumpInfoMessage("Permission ignore tokens:  " + permission_ignore_tokens);
        GenLog.dumpInfoMessage("Permission remove whitespaces:  " + permission_remove_whitespaces);
        GenLog.dumpInfoMessage("Realm id blacklist:  " + id_blacklist_container_centre);
        //////////////////////////////////////

    }

    public boolean shouldDeleteExpiredUsersOnStartup() {

        return auto_delete_expired_users_on_startup;
    }

    public boolean shouldDeleteExpiredUsersOnLogon() {

        return auto_delete_expired_users_on_logon;
    }

    public String getFilesystemClass() {

        return filesystem_class;
    }

    public int getClientcrypt_keypair_cache_size() {

        return clientcrypt_keypair_cache_size;
    }

    public int getClientcrypt_keypair_cache_thread_interval() {

        return clientcrypt_keypair_cache_thread_interval;
    }

    public int getEncryption_iterations() {

        return encryption_iterations;
    }

    public int getEncryption_salt_size() {

        return encryption_salt_size;
    }

    public int getPasswordMinLength() {

        return password_min_length;
    }

    public int getPasswordMaxLength() {

        return password_max_length;
    }

    public String getIdBlacklistRegex() {

        return id_blacklist_regex;
    }

    public String getIdBacklistChars() {

        // Returns the raw character list, not the regex built from it.
        return id_blacklist_container_centre;
    }

    public char getPermissionTokenWildcard() {

        return permission_token_wildcard;
    }

    public char getPermissionTokenPartDivider() {

        return permission_token_part_divider;
    }

    public char getPermissionTokenSubpartDivider() {

        return permission_token_subpart_divider;
    }

    public String getPermissionIgnoreTokens() {

        return permission_ignore_tokens;
    }

    public boolean isPermissionCaseSensitive() {

        return permission_case_sensitive;
    }

    public boolean isPermissionFullLength() {

        return permission_full_length;
    }

    public boolean isPermissionRemoveWhiteSpaces() {

        return permission_remove_whitespaces;
    }

    public int getCacheExpireAfter() {

        // Returns seconds, truncated toward zero by the cast: 0.01 minutes gives 0.6 seconds and
        // so 0.
        return (int) cache_expiere_after;
    }

    public int getCachMaxEntries() {

        return cache_max_entries;
    }

    public File getFileInCcUser2Home( String fileName ) {

        // The home folder is made absolute by CcUser2Utils, then the file name is appended after
        // File.separator.
        return new File(CcUser2Utils.getAbsolutePath(userDataPath) + File.separator + fileName);
    }

    public File getHomeDirectory() {

        return new File(CcUser2Utils.getAbsolutePath(userDataPath));
    }

    public String getUserHomeDirectory() {

        // Returns only the configured folder name, such as "user", not a path resolved against the
        // home folder.
        return user_dir;
    }

    public String getVarsDir() {

        return vars_dir;
    }

    public String getRoleHomeDirectory() {

        return role_dir;
    }

    public boolean isDbIntegrityActive() {

        return db_integrity_active;
    }

    public void setDataBaseIntegrityActive( boolean state ) {

        // Overrides the loaded value. Because loads use the current field as their default, a
        // later setProperty keeps this state unless it sets the integrity key itself.
        db_integrity_active = state;
    }
}
