/*
 * Declares the storage contract the user management uses for users, roles, their permissions,
 * attributes and tokens, with each entry addressed by a CcUser2RealmId. init, load and shutdown
 * frame the use of everything else. After them come three groups of methods: realm-id based
 * queries and mutators, the preLoad and load methods that fill a store, and DAO-based storage
 * methods that take or return CcUser2RoleDAO and CcUser2UserDAO objects directly. Failures are
 * reported through the CcUser2 exception family, plus java.util.concurrent.ExecutionException on
 * the three token deletions.
 */
package de.elbevia.ccuser2.persistence;

import de.elbevia.ccuser2.CcUser2ManagerModel;
import de.elbevia.ccuser2.CcUser2RealmId;
import de.elbevia.ccuser2.exceptions.CcUser2DataBaseIntegrityException;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidTokenException;
import de.elbevia.ccuser2.exceptions.CcUser2MembershipException;
import de.elbevia.ccuser2.exceptions.CcUser2PersistenceDataException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * Storage of the users and roles of the user management. CcUser2PersistenceHandlerXML keeps them in
 * XML files; the cache layer (CcUser2DataCacheWorker, GuavaCache) calls the *AtStorage methods.
 */
public interface ICcUser2PersistenceHandler {

    /**
     * options is typed Object, so each implementation decides what it accepts; the throws clause
     * already allows id, argument, integrity and data failures during setup.
     */
    void init(CcUser2ManagerModel model, Object options)
            throws CcUser2DataBaseIntegrityException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException;

    /**
     * Declares only the general CcUser2Exception, while init and load list the four specific
     * exceptions.
     */
    void shutdown()
            throws CcUser2Exception;

    /**
     * Declares the same four exceptions as init, so a caller can handle both with one catch list.
     */
    void load()
            throws CcUser2DataBaseIntegrityException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException;

    /**
     * Declares no checked exception, so an implementation cannot report a failure here through the
     * throws clause.
     */
    void cleanCache();

    /**
     * The version is a float, the same type as the version field of the XML role and user
     * definitions; this is one of only four methods here that declare CcUser2MembershipException,
     * the others being assignUser, unassignUser and deleteRole.
     */
    void setDataBaseVersion(float version)
            throws CcUser2MembershipException, CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException;

    /**
     * Returns the users keyed by realm id, whereas loadUsersAndIgnoreDataBaseIntegrityCheck
     * returns only a set of ids; both declare CcUser2DataBaseIntegrityException.
     */
    Map<CcUser2RealmId,CcUser2UserDAO> preLoadUsers()
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException;

    Set<CcUser2RealmId> loadUsersAndIgnoreDataBaseIntegrityCheck()
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException;

    /**
     * Role counterpart of the two user methods above, with the same return shapes and the same
     * four exceptions.
     */
    Map<CcUser2RealmId, CcUser2RoleDAO> preLoadRoles()
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException;

    Set<CcUser2RealmId> loadRolesAndIgnoreDataBaseIntegrityCheck()
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException;

    /**
     * Paired with deactivateRepairDbIntegrityMode; neither takes arguments, returns a value or
     * declares exceptions, and no getter for the mode exists in this interface.
     */
    void activateRepairDbIntegrityMode();

    void deactivateRepairDbIntegrityMode();

    /**
     * Same query as on the log and token handlers, whose default implementations answer false.
     */
    boolean requiresFilesystem();

    boolean isExternalData();

    /**
     * Returns the new role as a DAO; the active flag is a plain boolean here, while the XML
     * definitions keep it as a nullable Boolean.
     */
    CcUser2RoleDAO createRole(CcUser2RealmId realmId, String name, String description, boolean active)
            throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException;

    /**
     * Takes two realm ids plus a password that the parameter name marks as already hashed; unlike
     * createRole it does not declare CcUser2DataBaseIntegrityException.
     */
    CcUser2UserDAO createUser(CcUser2RealmId realmId, CcUser2RealmId userRealmID, String name, String description, String hashedPassword, boolean active, boolean passwordDisabled)
            throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException;

    /**
     * copyRole and copyUser return nothing and work from realm ids, while copyRoleAtStorage and
     * copyUserAtStorage take DAOs and a String id and return the copy.
     */
    void copyRole(CcUser2RealmId realmId, CcUser2RealmId newRealmId, String newName, String newDescription, boolean copyMember, boolean copyRights)
            throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException;

    void copyUser(CcUser2RealmId realmId, CcUser2RealmId newRealmId, String newName, String newDescription)
            throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException;

    /**
     * getRole and getUser declare only id and argument exceptions, while loadRoleFromStorage and
     * loadUserFromStorage declare persistence and integrity ones.
     */
    CcUser2RoleDAO getRole(CcUser2RealmId realmId)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException;

    CcUser2UserDAO getUser(CcUser2RealmId realmId)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException;

    /**
     * hasRole and hasUser return a plain boolean and declare no exceptions, so they can be called
     * without a try block.
     */
    boolean hasRole(CcUser2RealmId realmId);

    boolean hasUser(CcUser2RealmId realmId);

    /**
     * Counts are returned as int.
     */
    int getRoleCount();

    int getUserCount();

    /**
     * The id lists hold Strings, not realm ids; the user overloads take a sortMode while the role
     * id overloads do not.
     */
    ArrayList<String> getAllRoleIds();

    ArrayList<String> getAllUserIds(int sortMode);

    ArrayList<String> getAllRoleIds(CcUser2RealmId realmId)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException;

    ArrayList<String> getAllUserIds(CcUser2RealmId realmId, int sortMode)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException;

    /**
     * The list overloads with a realm id declare id and argument exceptions; the overloads with
     * only sortMode declare none.
     */
    ArrayList<CcUser2RoleDAO> getAllRolesAsList(CcUser2RealmId realmId, int sortMode)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException;

    ArrayList<CcUser2RoleDAO> getAllRolesAsList(int sortMode);

    ArrayList<CcUser2UserDAO> getAllUsersAsList(CcUser2RealmId realmId, int sortMode)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException;

    ArrayList<CcUser2UserDAO> getAllUsersAsList(int sortMode);

    /**
     * Returns the value stored under key as a String; removeAttribute answers with a boolean and
     * setAttribute returns nothing.
     */
    String getAttributeValue(CcUser2RealmId realmId, String key)
            throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2PersistenceDataException;

    /**
     * Takes a set of realm ids rather than a single one, so several entries are combined in one
     * call.
     */
    List<String> assembleEffectiveUserPermissions(Set<CcUser2RealmId> realmIds)
            throws CcUser2IllegalArgumentException, CcUser2InvalidIdException;

    /**
     * Each user and each role has three permission views here: plain, negative and effective, all
     * returned as List<String>.
     */
    List<String> getUserPermissions(CcUser2RealmId realmId)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException;

    List<String> getUserEffectivePermissions(CcUser2RealmId realmId)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException;

    List<String> getUserNegativePermissions(CcUser2RealmId realmId)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException;

    List<String> getRolePermissions(CcUser2RealmId realmId)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException;

    List<String> getRoleNegativePermissions(CcUser2RealmId realmId)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException;

    List<String> getRoleEffectivePermissions(CcUser2RealmId realmId)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException;

    /**
     * Looks a user up by a token value together with its key; it is the only method here that
     * declares CcUser2InvalidTokenException.
     */
    CcUser2UserDAO getUserByToken(String tokenKey, String token)
            throws CcUser2IllegalArgumentException, CcUser2InvalidTokenException;

    /**
     * isLastMember declares id and argument exceptions, while isMemberOf declares none and returns
     * a plain boolean.
     */
    boolean isLastMember(CcUser2RealmId realmId, CcUser2RealmId roleRealmId)
            throws CcUser2IllegalArgumentException, CcUser2InvalidIdException;

    boolean isMemberOf(CcUser2RealmId userRealmId, CcUser2RealmId roleRealmId);

    /**
     * Takes an IP address as a String and returns a realm id; the user definition keeps a list of
     * such addresses.
     */
    CcUser2RealmId getUserIdByIp(String ip)
            throws CcUser2IllegalArgumentException, CcUser2InvalidIdException;

    /**
     * Unlike most lookups, this one also declares CcUser2DataBaseIntegrityException.
     */
    String getNameFromId(CcUser2RealmId realmId)
            throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException;

    /**
     * The same three directory getters appear on ICcUser2FileWorker.
     */
    File getHomeDirectory();

    File getRolesHomeDirectory();

    File getUsersHomeDirectory();

    /**
     * Returned as a long, matching the long lastupdate field of the role and user definitions.
     */
    long getLastUpdateTimeStamp(CcUser2RealmId realmId);

    /**
     * updateRole and updateUser take both a realm id and a DAO and return a DAO.
     */
    CcUser2RoleDAO updateRole(CcUser2RealmId realmId, CcUser2RoleDAO roleDAO)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException;

    CcUser2UserDAO updateUser(CcUser2RealmId realmId, CcUser2UserDAO userDAO)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException;

    /**
     * The password arrives already hashed, as in createUser, and the updated user is returned.
     */
    CcUser2UserDAO updateUserPassword(CcUser2RealmId realmId, String hashedPassword)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException, CcUser2DataBaseIntegrityException;

    /**
     * Takes the user id, a token id and a token key, and returns the token as a String.
     */
    String createToken(CcUser2RealmId userId, String tokenId, String tokenKey)
            throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException;

    /**
     * The three token deletions declare ExecutionException, the java.util.concurrent exception
     * that wraps a failure thrown by a computation whose result is being retrieved.
     */
    boolean deleteToken(String token, String tokenKey)
            throws ExecutionException, CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException;

    boolean deleteTokenWithUserId(CcUser2RealmId realmId, String tokenKey)
            throws ExecutionException, CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException;

    /**
     * Takes the user's realm id together with a list of tokens and answers with a boolean.
     */
    boolean deleteAllTokens(CcUser2RealmId realmId, List<String> tokens)
            throws ExecutionException, CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException;

    /**
     * Declares only CcUser2DataBaseIntegrityException, so an unknown id cannot be reported through
     * CcUser2InvalidIdException here.
     */
    String getTokenByTokenKey(CcUser2RealmId realmId, String tokenKey)
            throws CcUser2DataBaseIntegrityException;

    /**
     * Role ids come as plain Strings and the realm id is the second argument, unlike the other
     * mutators where it comes first.
     */
    boolean setUserRoles(Set<String> roleIds, CcUser2RealmId realmId)
            throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2DataBaseIntegrityException;

    /**
     * assignUser and unassignUser take a doInitUser flag and return a List<String>.
     */
    List<String> assignUser(CcUser2RealmId realmId, CcUser2RealmId roleRealmId, boolean doInitUser)
            throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2MembershipException, CcUser2DataBaseIntegrityException;

    List<String> unassignUser(CcUser2RealmId realmId, CcUser2RealmId roleRealmId, boolean doInitUser)
            throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2MembershipException, CcUser2DataBaseIntegrityException;

    /**
     * The set, add and remove methods exist for both positive and negative permissions, each in a
     * single-value and an array form, and all return a List<String>.
     */
    List<String> setPermissions(CcUser2RealmId realmId, String[] permissions)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException, CcUser2DataBaseIntegrityException;

    List<String> setNegativePermissions(CcUser2RealmId realmId, String[] permissions)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException, CcUser2DataBaseIntegrityException;

    List<String> addPermission(CcUser2RealmId realmId, String permission)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException;

    List<String> addNegativePermission(CcUser2RealmId realmId, String permission)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException;

    /**
     * Takes no realm id, unlike the other permission mutators.
     */
    List<String> renamePermission(String oldName, String newName)
            throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException;

    List<String> addPermissions(CcUser2RealmId realmId, String[] permissions)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException;

    List<String> addNegativePermissions(CcUser2RealmId realmId, String[] permissions)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException;

    List<String> removePermission(CcUser2RealmId realmId, String permission)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException;

    List<String> removeNegativePermission(CcUser2RealmId realmId, String permission)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException;

    List<String> removePermissions(CcUser2RealmId realmId, String[] permissions)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException;

    List<String> removeNegativePermissions(CcUser2RealmId realmId, String[] permissions)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException;

    /**
     * removeAttribute answers with a boolean, while setAttribute returns nothing.
     */
    boolean removeAttribute(CcUser2RealmId realmId, String key)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException, CcUser2DataBaseIntegrityException;

    void setAttribute(CcUser2RealmId realmId, String key, String value)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException, CcUser2DataBaseIntegrityException;

    /**
     * Returns the updated user DAO; the user definition keeps the logon time in its lastlogin
     * field.
     */
    CcUser2UserDAO updateLoginTime(CcUser2RealmId realmId)
            throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2DataBaseIntegrityException;

    /**
     * Takes two realm ids and a doInitializeRoleName flag, and declares
     * CcUser2MembershipException.
     */
    void deleteRole(CcUser2RealmId realmId, CcUser2RealmId roleRealmId2, boolean doInitializeRoleName)
            throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException, CcUser2MembershipException;

    void deleteUser(CcUser2RealmId userRealmId)
            throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException;

    /**
     * deleteExpiredUsers returns a List<String>, while isUserExpired answers for one user and
     * takes an updateIndicator flag.
     */
    List<String> deleteExpiredUsers()
            throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException;

    boolean isUserExpired(CcUser2RealmId realmId, boolean updateIndicator)
            throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException;

    /**
     * Takes a role DAO first, then the user data with a creation time in milliseconds, and returns
     * the written user.
     */
    CcUser2UserDAO writeUserToStorage(CcUser2RoleDAO roleDAO, CcUser2RealmId realmId, String userName, String description, String hashedPassword, long creationMillis, boolean activate, boolean passwordDisabled)
            throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException;

    /**
     * Role counterpart of writeUserToStorage, without the role DAO and password arguments.
     */
    CcUser2RoleDAO writeRoleToStorage(CcUser2RealmId realmId, String name, String description, long creationMillis, boolean activate)
            throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException;

    CcUser2RoleDAO copyRoleAtStorage(CcUser2RoleDAO roleDAO, String newId, String newName, String newDescription, boolean copyMember, boolean copyRights)
            throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException;

    CcUser2UserDAO copyUserAtStorage(CcUser2UserDAO userDAO, List<CcUser2RoleDAO> lstAssignedRoles, String newId, String newName, String newDescription)
            throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException;

    /**
     * loadUserFromStorage declares fewer exceptions than loadRoleFromStorage: no
     * CcUser2IllegalArgumentException.
     */
    CcUser2RoleDAO loadRoleFromStorage(CcUser2RealmId realmId)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException;

    CcUser2UserDAO loadUserFromStorage(CcUser2RealmId realmId)
            throws CcUser2PersistenceDataException, CcUser2DataBaseIntegrityException;

    /**
     * These DAO-based update methods mirror updateRole and updateUser in arguments, return types
     * and exceptions.
     */
    CcUser2UserDAO updateUserAtStorage(CcUser2RealmId realmId, CcUser2UserDAO userDAO)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException;

    CcUser2RoleDAO updateRoleAtStorage(CcUser2RealmId realmId, CcUser2RoleDAO roleDAO)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException;

    /**
     * Both delete methods answer with a boolean and declare only persistence and integrity
     * exceptions.
     */
    boolean deleteRoleFromStorage(CcUser2RealmId realmId)
            throws CcUser2PersistenceDataException, CcUser2DataBaseIntegrityException;

    boolean deleteUserFromStorage(CcUser2RealmId realmId)
            throws CcUser2PersistenceDataException, CcUser2DataBaseIntegrityException;
}
