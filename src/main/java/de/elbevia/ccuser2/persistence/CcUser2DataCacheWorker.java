package de.elbevia.ccuser2.persistence;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.elbevia.ccuser2.CcUser2ConfigProperties;
import de.elbevia.ccuser2.CcUser2RealmId;
import de.elbevia.ccuser2.CcUser2RealmIdMap;
import de.elbevia.ccuser2.authorization.permission.CcUser2Permission;
import de.elbevia.ccuser2.exceptions.CcUser2DataBaseIntegrityException;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidTokenException;
import de.elbevia.ccuser2.exceptions.CcUser2MembershipException;
import de.elbevia.ccuser2.exceptions.CcUser2PersistenceDataException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.brarara.util.GenLog;

/**
 * This class is the worker for the cache and the multiple maps that represents
 * the data. For deeper explanation take a look at GuavaCache implementation!
 */
public class CcUser2DataCacheWorker {

    private ICcUser2PersistenceHandler persistenceHandler = null;

    private GuavaCache cache = null;

    private CcUser2ConfigProperties props = null;

    /**
     * @param properties
     *            ConfigProperties
     */
    protected CcUser2DataCacheWorker(CcUser2ConfigProperties properties) {
        props = properties;
    }

    /**
     * @param persistenceHandler
     *            ICcUser2PersistenceHandler
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2DataBaseIntegrityException
     */
    protected void init(ICcUser2PersistenceHandler persistenceHandler)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException,
            CcUser2PersistenceDataException, CcUser2DataBaseIntegrityException {
        GenLog.dumpDebugMessage("CcUser2: init CcUser2DataCacheWorker");
        this.persistenceHandler = persistenceHandler;

        // Init the cache
        cache = new GuavaCache(props);
        // The cache loads its data through the persistence handler, which must be assigned before
        // this call.
        cache.init(this.persistenceHandler);
    }

    /**
     * shutdown of the worker
     */
    protected void shutdown() {
        // The cache reference is cleared, so every method except the constructor and init fails
        // after shutdown until init is called again.
        cache.shutdown();
        cache = null;
    }

    /**
     * clear the cache and read the roles and users too clear all maps except
     * users inside the storage
     */
    protected void clearCache() {
        cache.clearCache();
    }

    // Token handling
    protected void addUserToken(CcUser2RealmId id, String tokenKey,
            String token) throws CcUser2InvalidIdException,
            CcUser2IllegalArgumentException, CcUser2PersistenceDataException,
            ExecutionException {
        // The token is set on a copy, persisted, and then both the token index and the user object
        // are updated in the cache.
        if (hasUser(id) == true) {
            CcUser2UserDAO userRAM = getUser(id);
            userRAM.setToken(token, tokenKey);
            CcUser2UserDAO user = persistenceHandler.updateUserAtStorage(id, userRAM);
            cache.addUserToken(id, tokenKey, token);
            cache.updateUserObj(id, user);
        } else
            throw new CcUser2InvalidIdException(id.getId());

    }

    /**
     * @param id
     * @param ip
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws ExecutionException
     */
    protected void removeUserIp(CcUser2RealmId id, String ip)
            throws ExecutionException, CcUser2InvalidIdException,
            CcUser2IllegalArgumentException, CcUser2PersistenceDataException {

        // The ip is removed from a copy and persisted first. After that the cached object and the
        // ip index are updated.
        CcUser2UserDAO userRAM = getUser(id);
        userRAM.removeIpAddress(ip);
        CcUser2UserDAO user = persistenceHandler.updateUserAtStorage(id, userRAM);
        updateUserObjInCache(id, user);
        cache.removeUserIp(id, ip);
    }

    /**
     * add ip address to the user and check for other instances in the productive
     * cache
     *
     * @param userId
     * @param newIp
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws ExecutionException
     */
    protected void addUserIp(CcUser2RealmId userId, String newIp)
            throws CcUser2InvalidIdException, CcUser2PersistenceDataException,
            ExecutionException, CcUser2IllegalArgumentException {

        /*
         * if the ip was referenced to another user we must update this user and
         * the value inside the persistence since the cache was already updated
         */
        CcUser2UserDAO otherUser = addUserIpInCache(userId, newIp);
        // The previous owner of the ip is persisted and its cached object replaced, so the storage
        // matches the cache, where the ip has already moved.
        if (otherUser != null) {
            CcUser2UserDAO dao = persistenceHandler.updateUser(otherUser.getRealmId(), otherUser);
            updateUserObjInCache(otherUser.getRealmId(), dao);
        }

        // Add ip to the storage user object too.
        CcUser2UserDAO userRAM = getUser(userId);
        userRAM.addIpAddress(newIp);
        CcUser2UserDAO user = persistenceHandler.updateUserAtStorage(userId, userRAM);
        updateUserObjInCache(userId, user);

    }

    /**
     * helper method to add the ip to the cachemap and we check other instances
     * with the same address and update them too. we return them and finally update
     * these users too.
     *
     * @param userId
     * @param ip
     * @return CcUser2UserDAO
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     * @throws ExecutionException
     * @throws CcUser2IllegalArgumentException
     */
    private CcUser2UserDAO addUserIpInCache(CcUser2RealmId userId, String ip)
            throws CcUser2InvalidIdException, CcUser2PersistenceDataException,
            ExecutionException, CcUser2IllegalArgumentException {

        // Each ip maps to at most one user in the cache. If another user already holds this ip, it
        // is taken from that user before being given to the current one.
        CcUser2RealmId otherIdRealmId = cache.getUserIdByIp(ip);
        CcUser2UserDAO otherUserRAM = null;
        // new user?
        if (otherIdRealmId != null && !otherIdRealmId.equals(userId)) {
            // getUser returns a copy, so removing the ip here changes only the returned object.
            // The caller has to persist it and put it back into the cache.
            otherUserRAM = getUser(otherIdRealmId);
            otherUserRAM.removeIpAddress(ip);
        }

        // Add the ip to the record of the current user
        cache.addUserIp(userId, ip);

        // return the other user after the ip was removed
        return otherUserRAM;
    }

    /**
     * @param userIp
     * @return userId
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    protected CcUser2RealmId getUserIdByIp(String userIp)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        // An ip with no owner is reported as an unknown id and never returned as null.
        CcUser2RealmId userIdByIp = cache.getUserIdByIp(userIp);
        if (userIdByIp != null) {
            return userIdByIp;
        } else
            throw new CcUser2InvalidIdException(CcUser2InvalidIdException.UNKNOWN_ID, userIp);
    }

    /**
     * from a given id we return the name
     *
     * @param id
     * @return
     * @throws CcUser2InvalidIdException
     * @throws ExecutionException
     * @throws CcUser2IllegalArgumentException
     */
    protected String getNameFromId(CcUser2RealmId id)
            throws CcUser2InvalidIdException, ExecutionException,
            CcUser2IllegalArgumentException {
        // Roles are checked before users. Since isIdUnique prevents a role and a user from sharing
        // an id, at most one branch can match.
        if (hasRole(id) == true)
            return getRole(id).getName();
        else {
            if (hasUser(id) == true)
                return getUser(id).getName();
            else
                throw new CcUser2InvalidIdException(
                        CcUser2InvalidIdException.UNKNOWN_ID, id.getId());
        }
    }

    protected CcUser2UserDAO getUserByToken(String tokenKey, String token)
            throws CcUser2InvalidTokenException, CcUser2IllegalArgumentException,
            ExecutionException {

        CcUser2UserDAO user;
        // The cache lookup takes its arguments as (token, tokenKey), the reverse of this method's
        // parameters.
        user = cache.getUserByToken(token, tokenKey);
        if (user != null) {
            try {
                // Returns a copy so the caller cannot change the cached user object.
                return new CcUser2UserDAO(user);
            } catch (CcUser2InvalidIdException e) {
                // cant happen!
                e.printStackTrace();
                return null;
            }
        } else
            throw new CcUser2InvalidTokenException();
    }

    /**
     * delete the token from the map and references at the user maps
     *
     * @param tokenKey
     * @param token
     * @return
     * @throws CcUser2InvalidIdException
     * @throws ExecutionException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     */
    protected boolean deleteToken(String tokenKey, String token)
            throws CcUser2InvalidIdException, ExecutionException,
            CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        // The cache returns the owning user id, or null when the token is unknown. Null results in
        // false with nothing written.
        CcUser2RealmId userId = cache.deleteToken(tokenKey, token);
        if (null != userId) {
            CcUser2UserDAO userRAM = getUser(userId);
            userRAM.removeToken(token);
            CcUser2UserDAO user = persistenceHandler.updateUserAtStorage(userId, userRAM);
            cache.updateUserObj(userId, user);
            return true;
        }
        return false;
    }

    /**
     * delete the token with the userid and tokenkey reference
     *
     * @param id
     * @param tokenKey
     * @return
     * @throws ExecutionException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     */
    protected boolean deleteTokenWithUserId(CcUser2RealmId id, String tokenKey)
            throws ExecutionException, CcUser2InvalidIdException,
            CcUser2PersistenceDataException, CcUser2IllegalArgumentException {
        if (hasUser(id) == true) {
            // Looks up the token value stored under tokenKey so the cache entry can be deleted.
            String token = getUser(id).getAccessToken(tokenKey);
            CcUser2RealmId userId = cache.deleteToken(token, tokenKey);
            if (null != userId) {
                CcUser2UserDAO userRAM = getUser(userId);
                userRAM.removeToken(tokenKey);
                CcUser2UserDAO user = persistenceHandler.updateUserAtStorage(userId, userRAM);
                cache.updateUserObj(userId, user);
                return true;
            }
            return false;
        } else
            throw new CcUser2InvalidIdException(id.getId());
    }

    /**
     * delete all tokens which are present and return all deleted name of the
     * current user
     *
     * @param id
     * @param tokenNames
     * @return
     * @throws ExecutionException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     */
    protected boolean deleteAllTokens(CcUser2RealmId id,
            List<String> tokenNames) throws ExecutionException,
            CcUser2InvalidIdException, CcUser2IllegalArgumentException,
            CcUser2PersistenceDataException {
        if (hasUser(id) == true) {
            // Returns the names of the tokens the cache actually removed. An empty list means
            // nothing is persisted and false is returned.
            List<String> tokens = cache.deleteAllTokens(id, tokenNames);
            if (!tokens.isEmpty()) {
                CcUser2UserDAO userRAM = getUser(id);
                for (String string : tokens) {
                    userRAM.removeToken(string);
                }
                CcUser2UserDAO user = persistenceHandler.updateUserAtStorage(id, userRAM);
                cache.updateUserObj(id, user);
                return true;
            }
            return false;
        } else
            throw new CcUser2InvalidIdException(id.getId());
    }

    /**
     * search the token with this reference from the user
     *
     * @param id
     * @param tokenkey
     * @return
     */
    protected String getTokenByTokenKey(CcUser2RealmId id, String tokenkey) {
        return cache.getTokenByTokenKey(id, tokenkey);
    }

    // Role handling
    protected void updateRoleObjInCache(CcUser2RealmId id, CcUser2RoleDAO dao) {
        cache.updateRoleObj(id, dao);
    }

    protected CcUser2RoleDAO updateRole(CcUser2RealmId id, CcUser2RoleDAO role)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException,
            ExecutionException, CcUser2MembershipException,
            CcUser2PersistenceDataException {
        CcUser2RoleDAO realRole;

        if (hasRole(id) == true) {

            // Handle the memberlist to add and delete membership to the rolelists
            // first we check if the new list has other values; if not we check for
            // different, less one
            if (role.getMembers() != null) {

                // first we check if the member is an existing user
                for (String userName : role.getMembers()) {
                    if (hasUser(CcUser2RealmIdMap.getRealmId(userName)) != true)
                        throw new CcUser2InvalidIdException(userName);
                }

                // then we remove all entries inside the cache first
                for (String value : getRoleUser(id, 1)) {
                    // not contained inside the user list
                    if (role.hasMember(CcUser2RealmIdMap.getRealmId(value)) != true) {
                        CcUser2RealmId userIdKey = CcUser2RealmIdMap.getRealmId(value);
                        cache.unassignUserFromRole(userIdKey, id);
                    }
                }

                // now we add new users to the cache
                for (String userName : role.getMembers()) {
                    CcUser2RealmId userIdKey = CcUser2RealmIdMap.getRealmId(userName);
                    if (!hasRoleMember(id, userIdKey))
                        cache.assignUserToRole(userIdKey, id);
                }
            }

            // calculate the permission lists
            List<String> negativePermissions = new ArrayList<String>();
            for (String nPermissions : role.getNegativePermissions()) {
                if (nPermissions != null)
                    Iterators.addAll(negativePermissions,
                            new CcUser2Permission(props).getThisPermissionsAsSet(
                                    nPermissions).iterator());
            }
            role.setNegativePermissions(negativePermissions); // overwrite sorted
                                                              // and expanded

            List<String> permissions = new ArrayList<String>();
            for (String nPermissions : role.getPermissions()) {
                if (nPermissions != null)
                    Iterators.addAll(permissions, new CcUser2Permission(props)
                            .getThisPermissionsAsSet(nPermissions).iterator());
            }
            role.setPermissions(permissions); // overwrite sorted and expanded

            // Storage returns the role as written, and that object replaces the cached one.
            realRole = persistenceHandler.updateRoleAtStorage(id, role);
            updateRoleObjInCache(id, realRole);
            return realRole;
        } else
            throw new CcUser2InvalidIdException(id.getId());
    }

    protected void updateUserObjInCache(CcUser2RealmId id, CcUser2UserDAO dao) {
        cache.updateUserObj(id, dao);
    }

    // User handling
    /**
     * @param id
     * @param userArgs
     * @return
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     * @throws ExecutionException
     */
    protected CcUser2UserDAO updateUser(CcUser2RealmId id, CcUser2UserDAO userArgs)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException,
            CcUser2PersistenceDataException, ExecutionException {

        if (hasUser(id) == true) {
            // check for changed ip adresses
            if (userArgs.getIpAddresses() != null) {
                List<String> inputIps = userArgs.getIpAddresses();
                List<String> storageIps = getUser(id).getIpAddresses();

                // first we remove entries from the current user list which are no
                // longer
                // referenced
                for (String ip : storageIps) {
                    if (inputIps.contains(ip) == false) {
                        cache.removeUserIp(id, ip);
                        userArgs.removeIpAddress(ip);
                    }
                }

                // next step is to add new entries or other users entries are
                // updated the cache automatically but we must check the persisted
                // other user too and update them
                for (String ip : inputIps) {
                    if (storageIps.contains(ip) == false) {
                        CcUser2UserDAO otherUser = addUserIpInCache(id, ip);
                        if (otherUser != null) {
                            CcUser2UserDAO dao = persistenceHandler.updateUser(otherUser.getRealmId(), otherUser);
                            updateUserObjInCache(otherUser.getRealmId(), dao);
                        }
                        userArgs.addIpAddress(ip);
                    }
                }

            }

            // write and update the caches
            CcUser2UserDAO user = persistenceHandler.updateUserAtStorage(id, userArgs);
            updateUserObjInCache(id, user);
            return new CcUser2UserDAO(user);
        } else
            throw new CcUser2InvalidIdException(id.getId());
    }

    /**
     * return a list of the calculated permissions and it's negative effective
     * counterpart too to a given list of ids and is a helper method for the
     * compiling the tokens when it was created
     *
     * @param userRoleIds
     * @return
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    protected List<String> assembleEffectiveUserPermissions(Set<CcUser2RealmId> userRoleIds) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {

        // Potential effective permissions
        Set<String> permissions = new HashSet<String>();
        // All negative permissions
        Set<String> negativePermissions = new HashSet<String>();

        CcUser2RoleDAO role;

        // You must use the "Raw" permission because at some setup things may get
        // mixed
        // up and we remove not existing entries. Problem is that when you has
        // assigned
        // a permission like my_files:my_cake:pancake and remove it from the first
        // tree
        // node (files) than it gets duplicated and may get removed by accident
        // later.

        // First we collect all positive permissions
        for (CcUser2RealmId id : userRoleIds) {
            role = getRole(id);
            if (role.isActive() == true) {
                Iterators.addAll(permissions, role.getPermissionsRAW().iterator());
            }
        }

        // then we collect all negative permissions
        for (CcUser2RealmId id : userRoleIds) {
            role = getRole(id);
            if (role.isActive() == true) {
                // collect all negative permissions of the role members
                negativePermissions.addAll(role.getNegativePermissionsRAW());
                // Now we remove the negative permissions from the "permissions" set
                // inside the role.
                Iterators.removeAll(permissions.iterator(),
                        role.getNegativePermissionsRAW());
            }
        }

        // Now we check all remaining permission with the negative permissions
        // and remove found entries from that matched
        for (String iPermission : new ArrayList<String>(permissions)) {
            CcUser2Permission permission = new CcUser2Permission(props, iPermission);
            // iterate the list of negative permissions
            for (String remove : negativePermissions) {
                if (permission.implies(remove) == true) {
                    permissions.remove(iPermission);
                }
            }
        }
        // finally a readonly copy in an arraylist
        return new ArrayList<String>(permissions);
    }

    protected List<String> getUserEffectivePermissions(CcUser2RealmId id)
            throws CcUser2InvalidIdException, ExecutionException,
            CcUser2IllegalArgumentException {

        if (hasUser(id) == true) {

            // Potential effective permissions
            Set<String> permissions = new HashSet<String>();
            // All negative permissions
            Set<String> negativePermissions = new HashSet<String>();
            // Cache the userRealmId which are needed a 2nd time.
            Set<CcUser2RealmId> roles = cache.getUserRoleIds(id);
            CcUser2RoleDAO role;

            // First we collect all positive permissions
            for (CcUser2RealmId iRole : roles) {
                role = getRole(iRole);
                if (role.isActive() == true) {
                    Iterators.addAll(permissions, role.getPermissionsRAW().iterator());
                }
            }

            // then we collect all negative permissions
            for (CcUser2RealmId iRole : roles) {
                role = getRole(iRole);
                if (role.isActive() == true) {
                    // collect all negative permissions of the role members
                    negativePermissions.addAll(role.getNegativePermissionsRAW());
                    // Now we remove the negative permissions from the "permissions"
                    // set
                    // inside the role.
                    Iterators.removeAll(permissions.iterator(),
                            role.getNegativePermissionsRAW());
                }
            }

            // Now we check all remaining permission with the negative permissions
            // and remove found entries from that matched
            for (String iPermission : new ArrayList<String>(permissions)) {
                CcUser2Permission permission = new CcUser2Permission(props, iPermission);
                // iterate the list of negative permissions
                for (String remove : negativePermissions) {
                    if (permission.implies(remove) == true) {
                        permissions.remove(iPermission);
                    }
                }
            }
            // finally a readonly copy in an arraylist
            return new ArrayList<String>(permissions);

        } else
            throw new CcUser2InvalidIdException(id.getId());
    }

    /**
     * we collect all permissions from the assigned roles of this user
     *
     * @param id
     * @return
     * @throws CcUser2InvalidIdException
     * @throws ExecutionException
     * @throws CcUser2IllegalArgumentException
     */
    protected List<String> getUserPermissions(CcUser2RealmId id)
            throws CcUser2InvalidIdException, ExecutionException,
            CcUser2IllegalArgumentException {
        if (hasUser(id) == true) {
            List<String> returnfield = new ArrayList<String>();
            HashSet<String> hashSet = new HashSet<String>();

            CcUser2RoleDAO iRole;
            // Duplicates are collapsed through the HashSet, so the result has no fixed order.
            // Inactive roles are left out.
            for (CcUser2RealmId realmIds : cache.getUserRoleIds(id)) {
                iRole = getRole(realmIds);
                if (iRole.isActive() == true)
                    Iterators.addAll(hashSet, iRole.getPermissionsRAW().iterator());
            }
            returnfield.addAll(new ArrayList<String>(hashSet));
            return returnfield;
        } else
            throw new CcUser2InvalidIdException(id.getId());
    }

    /**
     * return a unsorted and expanded list of all negative permissions which are
     * assigned to this user
     *
     * @param id
     * @return
     * @throws CcUser2InvalidIdException
     * @throws ExecutionException
     * @throws CcUser2IllegalArgumentException
     */
    protected List<String> getUserNegativePermissions(CcUser2RealmId id)
            throws CcUser2InvalidIdException, ExecutionException,
            CcUser2IllegalArgumentException {
        if (hasUser(id) == true) {
            List<String> returnfield = new ArrayList<String>();
            HashSet<String> hashSet = new HashSet<String>();

            CcUser2RoleDAO iRole;
            // This is the negative counterpart of getUserPermissions. The list is unordered and
            // leaves out inactive roles.
            for (CcUser2RealmId realmIds : cache.getUserRoleIds(id)) {
                iRole = getRole(realmIds);
                if (iRole.isActive() == true)
                    Iterators.addAll(hashSet, iRole.getNegativePermissionsRAW().iterator());
            }
            returnfield.addAll(new ArrayList<String>(hashSet));
            return returnfield;
        } else
            throw new CcUser2InvalidIdException(id.getId());
    }

    /**
     * check for active roles for this user
     *
     * @param userId
     * @return
     * @throws ExecutionException
     */
    protected boolean hasActiveRoles(CcUser2RealmId userId)
            throws ExecutionException {
        return cache.hasActiveRoles(userId);
    }

    /**
     * return a sorted and expanded list of all permissions which are assigned
     * directly to this role
     *
     * @param roleId
     * @return
     * @throws CcUser2InvalidIdException
     * @throws ExecutionException
     */
    protected List<String> getRolePermissions(CcUser2RealmId roleId)
            throws CcUser2InvalidIdException, ExecutionException {
        if (hasRole(roleId) == true) {
            return cache.getRole(roleId).getPermissionsSorted();
        } else
            throw new CcUser2InvalidIdException(roleId.getId());
    }

    /**
     * return a sorted and expanded list of all negative permissions which are
     * assigned directly to this role
     *
     * @param roleId
     * @return
     * @throws CcUser2InvalidIdException
     * @throws ExecutionException
     */
    protected List<String> getRoleNegativePermissions(CcUser2RealmId roleId)
            throws CcUser2InvalidIdException, ExecutionException {
        if (hasRole(roleId) == true) {
            return cache.getRole(roleId).getNegativePermissionsSorted();
        } else
            throw new CcUser2InvalidIdException(roleId.getId());
    }

    /**
     * return a sorted and expanded list of calculated permissions for this role
     *
     * @param roleId
     * @return
     * @throws CcUser2InvalidIdException
     * @throws ExecutionException
     */
    protected List<String> getRoleEffectivePermissions(CcUser2RealmId roleId)
            throws CcUser2InvalidIdException, ExecutionException {
        if (hasRole(roleId) == true) {
            // This is only exact set subtraction with no implication check, unlike the user
            // effective permission calculation. The list keeps the raw order.
            List<String> list = Lists.newArrayList(cache.getRole(roleId).getPermissionsRAW());
            list.removeAll(Lists.newArrayList(cache.getRole(roleId).getNegativePermissionsRAW()));
            return list;
        } else
            throw new CcUser2InvalidIdException(roleId.getId());
    }

    /**
     * check if the user exists
     *
     * @param id
     * @return
     * @throws CcUser2InvalidIdException
     */
    protected boolean hasUser(CcUser2RealmId id) throws CcUser2InvalidIdException {
        // An ExecutionException from the cache is turned into an invalid id exception, so callers
        // see the same exception type as for an unknown id.
        try {
            return cache.hasUser(id);
        } catch (ExecutionException e) {
            throw new CcUser2InvalidIdException(e.getLocalizedMessage());
        }
    }

    /**
     * check if the role exists
     *
     * @param roleId
     * @return
     */
    protected boolean hasRole(CcUser2RealmId roleId) {
        return cache.hasRole(roleId);
    }

    /**
     * @return
     */
    protected boolean hasAnyRoles() {
        return cache.hasAnyRoles();
    }

    /**
     * @param id
     * @param displayName
     * @param comment
     * @param active
     * @return
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2DataBaseIntegrityException
     */
    protected CcUser2RoleDAO createRole(CcUser2RealmId id, String displayName,
            String comment, boolean active) throws CcUser2InvalidIdException,
            CcUser2PersistenceDataException, CcUser2IllegalArgumentException,
            CcUser2DataBaseIntegrityException {

        // check if the id is present inside the cache
        if (isIdUnique(id) == true) {

            // Create the role in the persistence layer
            CcUser2RoleDAO newRole = persistenceHandler.writeRoleToStorage(id,
                    displayName, comment, System.currentTimeMillis(), active);

            // add the new role to the local cache.
            cache.addRole(id, newRole);
            return new CcUser2RoleDAO(newRole);
        } else
            throw new CcUser2InvalidIdException(
                    CcUser2InvalidIdException.DUPLICATED_ID, id.getId());

    }

    /**
     * copy the role and add the entries from the old role to the new role
     *
     * @param id
     * @param newId
     * @param displayName
     * @param comment
     * @param copyMembers
     * @param copyPermissions
     * @return
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2MembershipException
     */
    protected CcUser2RoleDAO copyRole(CcUser2RealmId id, CcUser2RealmId newId,
            String displayName, String comment, boolean copyMembers,
            boolean copyPermissions) throws CcUser2InvalidIdException,
            CcUser2PersistenceDataException, CcUser2IllegalArgumentException,
            CcUser2MembershipException {

        // check the old role first if present
        if (hasRole(id)) {

            // check if the id is present inside the cache
            if (isIdUnique(newId) == true) {

                // copy the persisted role
                CcUser2RoleDAO newRole = persistenceHandler.copyRoleAtStorage(getRole(id), newId.getId(), displayName, comment, copyMembers, copyPermissions);
                // add the new role to the local cache.
                cache.addRole(newId, newRole);

                // if members exist than we add the new user to the role cache
                if (copyMembers) {
                    // Reads the members of the source role, since the new role's cache entry has
                    // no members yet.
                    List<String> roleuser = getRoleUser(id, 1);
                    if (roleuser != null) {
                        for (String string : roleuser) {
                            CcUser2RealmId newRealmId = CcUser2RealmIdMap.getRealmId(string);
                            cache.assignUserToRole(newRealmId, newId);
                        }
                    }
                }
                return new CcUser2RoleDAO(newRole);
            } else
                throw new CcUser2InvalidIdException(newId.getId());

        } else
            throw new CcUser2InvalidIdException(id.getId());
    }

    /**
     * copy the user all memberships and all roles and do not set a password
     *
     * @param id
     * @param newId
     * @param name
     * @param comment
     * @return
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     */
    protected CcUser2UserDAO copyUser(CcUser2RealmId id, CcUser2RealmId newId,
            String name, String comment) throws CcUser2InvalidIdException,
            CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        if (hasUser(id) == true) {
            if (isIdUnique(newId)) {

                // temp roles for the methods argument
                List<CcUser2RoleDAO> roles = new ArrayList<CcUser2RoleDAO>();
                List<CcUser2RoleDAO> roles2 = new ArrayList<CcUser2RoleDAO>();

                // get the old roles references and expand them
                for (String roleId : getUserRoles(id)) {
                    CcUser2RealmId roleRealmId = CcUser2RealmIdMap.getRealmId(roleId);
                    CcUser2RoleDAO newRole = getRole(roleRealmId);
                    roles.add(newRole);
                    roles2.add(newRole);
                }

                // create the new user
                CcUser2UserDAO newUser = persistenceHandler.copyUserAtStorage(getUser(id), roles, newId.getId(), name, comment);
                // The cache receives the storage result, and the caller receives a copy of it.
                addUser(newId, newUser, roles2);
                return new CcUser2UserDAO(newUser);
            } else
                throw new CcUser2InvalidIdException(newId.getId());
        } else
            throw new CcUser2InvalidIdException(id.getId());

    }

    /**
     * create the object on the java-vm side of execution
     *
     * @param newId
     * @param newUser
     * @param roles
     * @throws CcUser2InvalidIdException
     */
    private void addUser(CcUser2RealmId newId, CcUser2UserDAO newUser, List<CcUser2RoleDAO> roles) throws CcUser2InvalidIdException {
        cache.addUser(newId, newUser, roles);
    }

    /**
     * create a new user in cache and set also the link to the role with the id
     * inside the cache
     *
     * @param roleId
     * @param userRealmId
     * @param displayName
     * @param comment
     * @param email
     * @param externalUser
     * @param active
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     */
    protected CcUser2UserDAO createUser(CcUser2RealmId roleId,
            CcUser2RealmId userRealmId, String displayName, String comment,
            String email, boolean externalUser, boolean active)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException,
            CcUser2PersistenceDataException {

        try {
            // check for valid initial role
            if (hasRole(roleId)) {

                // check for duplicated id inside the cache
                if (isIdUnique(userRealmId)) {

                    // check for duplicated member inside the initial role
                    if (!hasRoleMember(roleId, userRealmId)) {

                        CcUser2RoleDAO role = getRole(roleId);
                        CcUser2UserDAO newUser = persistenceHandler.writeUserToStorage(role, userRealmId, displayName, comment, email, System.currentTimeMillis(), externalUser, active);
                        cache.addUser(userRealmId, newUser, role.getRealmId());
                        return new CcUser2UserDAO(newUser);
                    } else
                        throw new CcUser2InvalidIdException(userRealmId.getId());
                } else
                    throw new CcUser2InvalidIdException(
                            CcUser2InvalidIdException.DUPLICATED_ID, userRealmId.getId());
            } else
                throw new CcUser2InvalidIdException(roleId.getId());
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * return true if the id is unique inside the cache
     *
     * @param id
     * @return
     * @throws CcUser2InvalidIdException
     */
    private boolean isIdUnique(CcUser2RealmId id) throws CcUser2InvalidIdException {
        // An id is unique only if it is neither a role nor a user, because both share one id
        // space.
        if (hasRole(id) != true && hasUser(id) != true)
            return true;
        else
            return false;
    }

    /**
     * read the data from cache and return the role
     *
     * @param id
     * @return
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    protected CcUser2RoleDAO getRole(CcUser2RealmId id)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        CcUser2RoleDAO ret;
        try {
            // Returns a copy, so changes made by callers have no effect until they are persisted
            // and put back into the cache.
            if (hasRole(id)) {
                ret = cache.getRole(id);
                // return a copy of the values
                return new CcUser2RoleDAO(ret);
            } else
                throw new CcUser2InvalidIdException(id.getId());
        } catch (ExecutionException e) {
            e.printStackTrace();
            throw new CcUser2InvalidIdException(id.getId());
        }
    }

    /**
     * return a map with all currently defined roles
     *
     * @return
     * @throws ExecutionException
     */
    protected HashMap<String, CcUser2RoleDAO> getAllRoles()
            throws ExecutionException {
        return cache.getAllRoles();
    }

    /**
     * @return a set of the realm ids of all roles
     */
    protected Set<CcUser2RealmId> getAllRoleRealmIds() {
        return cache.getAllRoleRealmIds();
    }

    /**
     * @return a set of roleId's of type Set<String>
     */
    protected Set<String> getAllRoleIds() {
        return cache.getAllRoleIds();
    }

    /**
     * To store user specific information we have a Property File inside the
     * persistence to store and retrieve custom attributes by their names. Here
     * we can retrieve the property.
     *
     * To be independent from the persistence classes we return here a String
     * object.
     *
     * @param id
     * @param attributeName
     * @return
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws ExecutionException
     */
    @SuppressWarnings("unused")
    protected String getAttributeValue(CcUser2RealmId id, String attributeName)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException,
            ExecutionException {
        // Roles are checked before users, following the same order as getNameFromId.
        if (hasRole(id)) {
            return getRole(id).getAttribute(attributeName);
        } else {
            if (hasUser(id)) {
                return getUser(id).getAttribute(attributeName);
            } else
                throw new CcUser2InvalidIdException(id.getId());
        }
    }

    /**
     * To store user specific information we have a Property File inside the
     * persistence to store and retrieve custom attributes by their names. Here
     * we can remove the property.
     *
     * @param id
     * @param attributeKey
     * @return boolean
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     * @throws ExecutionException
     */

    protected boolean removeAttribute(CcUser2RealmId id, String attributeKey)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException,
            CcUser2PersistenceDataException, ExecutionException {

        // Only one of the two branches can match because role and user ids never overlap. The
        // result tells whether the attribute existed.
        if (hasRole(id)) {
            CcUser2RoleDAO role = getRole(id);
            boolean retVal = role.removeAttribute(attributeKey);
            CcUser2RoleDAO realRole = persistenceHandler.updateRoleAtStorage(id, role);
            updateRoleObjInCache(id, realRole);
            return retVal;
        }
        if (hasUser(id)) {
            CcUser2UserDAO user = getUser(id);
            boolean retVal = user.removeAttribute(attributeKey);
            CcUser2UserDAO newUser = persistenceHandler.updateUserAtStorage(id, user);
            updateUserObjInCache(id, newUser);
            return retVal;
        }
        throw new CcUser2InvalidIdException(id.getId());
    }

    /**
     * To store user specific information we have a Property File inside the
     * persistence to store and retrieve custom attributes by their names.
     *
     * @param id
     * @param attributeName
     * @param attributeValue
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     * @throws ExecutionException
     */
    @SuppressWarnings("unused")
    public void setAttribute(CcUser2RealmId id, String attributeName,
            String attributeValue) throws CcUser2InvalidIdException,
            CcUser2IllegalArgumentException, CcUser2PersistenceDataException,
            ExecutionException {

        if (hasRole(id)) {
            // write the data to the persistence and update the local cache.
            CcUser2RoleDAO role = getRole(id);
            role.setAttribute(attributeName, attributeValue);
            CcUser2RoleDAO realRole = persistenceHandler.updateRoleAtStorage(id, role);
            updateRoleObjInCache(id, realRole);
        } else {
            if (hasUser(id)) {
                CcUser2UserDAO user = getUser(id);
                user.setAttribute(attributeName, attributeValue);
                CcUser2UserDAO newUser = persistenceHandler.updateUserAtStorage(id, user);
                updateUserObjInCache(id, newUser);
            } else
                throw new CcUser2InvalidIdException(id.getId());
        }
    }

    /**
     * return a map with the information of all roles and a copy of them for one
     * user
     *
     * @param id
     * @return
     * @throws CcUser2InvalidIdException
     * @throws ExecutionException
     */
    protected HashMap<String, CcUser2RoleDAO> getAllRoles(CcUser2RealmId id)
            throws CcUser2InvalidIdException, ExecutionException {
        if (hasUser(id)) {
            try {
                return cache.getAllRoles(id);
            } catch (ExecutionException e) {
                e.printStackTrace();
                return new HashMap<String, CcUser2RoleDAO>();
            }
        } else
            throw new CcUser2InvalidIdException(id.getId());
    }

    /**
     * return an arraylist with all roles mapped to this user.
     *
     * @param id
     * @return
     * @throws ExecutionException
     * @throws CcUser2InvalidIdException
     */
    protected ArrayList<CcUser2RoleDAO> getAllRolesAsList(CcUser2RealmId id)
            throws ExecutionException, CcUser2InvalidIdException {
        if (hasUser(id)) {
            try {
                return cache.getAllRolesAsList(id);
            } catch (ExecutionException e) {
                e.printStackTrace();
                return new ArrayList<CcUser2RoleDAO>();
            }
        } else
            throw new CcUser2InvalidIdException(id.getId());
    }

    /**
     * return an arraylist with all roles in the cache
     *
     * @return
     * @throws ExecutionException
     */

    protected ArrayList<CcUser2RoleDAO> getAllRolesAsList()
            throws ExecutionException {
        return cache.getAllRolesAsList();
    }

    /**
     * return an arraylist with all users of the given role
     *
     * @return
     * @throws ExecutionException
     * @throws CcUser2InvalidIdException
     */

    protected ArrayList<CcUser2UserDAO> getAllUsersAsList(CcUser2RealmId id)
            throws ExecutionException, CcUser2InvalidIdException {

        if (hasRole(id)) {
            try {
                return cache.getAllUsersAsList(id);
            } catch (ExecutionException e) {
                e.printStackTrace();
                return new ArrayList<CcUser2UserDAO>();
            }
        } else
            throw new CcUser2InvalidIdException(id.getId());
    }

    /**
     * return an arraylist with all users in the system
     *
     * @return
     * @throws ExecutionException
     */

    protected ArrayList<CcUser2UserDAO> getAllUsersAsList()
            throws ExecutionException {

        return cache.getAllUsersAsList();
    }

    /**
     * set the given version number for all roles and users to the latest database
     * schema version enum value the version of the role or user can only be
     * increased not decreased!
     *
     * @param newversion
     * @throws ExecutionException
     * @throws CcUser2MembershipException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2InvalidIdException
     */
    protected void setDataBaseVersionForAll(float newversion)
            throws ExecutionException, CcUser2MembershipException,
            CcUser2IllegalArgumentException, CcUser2PersistenceDataException,
            CcUser2InvalidIdException {

        // first do the roles
        HashMap<String, CcUser2RoleDAO> roles = cache.getAllRoles();
        for (CcUser2RoleDAO tempRole : roles.values()) {
            float currentversion = tempRole.getVersion();
            // Versions only go up. A role or user whose version is equal to or higher than
            // newversion is left alone.
            if (currentversion < newversion) {
                tempRole.setVersion(newversion);
                updateRole(tempRole.getRealmId(), tempRole);
            }
        }

        // then do the users
        HashMap<String, CcUser2UserDAO> users = cache.getAllUser(1);
        for (CcUser2UserDAO tempUser : users.values()) {
            float currentversion = tempUser.getVersion();
            if (currentversion < newversion) {
                tempUser.setVersion(newversion);
                updateUser(tempUser.getRealmId(), tempUser);
            }
        }
    }

    /**
     * return a map with all currently defined users
     *
     * @return
     * @throws ExecutionException
     */
    protected HashMap<String, CcUser2UserDAO> getAllUser(int function)
            throws ExecutionException {
        return cache.getAllUser(function);
    }

    protected int getRoleCount() {
        return cache.getRoleCount();
    }

    protected int getUserCount() {
        return cache.getUserCount();
    }

    /**
     * return a map with all correspondent users for a given role
     *
     * @param roleId
     * @return
     * @throws CcUser2InvalidIdException
     */
    protected HashMap<String, CcUser2UserDAO> getAllUser(CcUser2RealmId roleId)
            throws CcUser2InvalidIdException {
        if (hasRole(roleId)) {
            try {
                return cache.getAllUser(roleId);
            } catch (ExecutionException e) {
                e.printStackTrace();
                return new HashMap<String, CcUser2UserDAO>();
            }
        } else
            throw new CcUser2InvalidIdException(roleId.getId());
    }

    /**
     * return the user objective from the cache
     *
     * @param id
     * @return Object CcUser2UserDAO
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    protected CcUser2UserDAO getUser(CcUser2RealmId id)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        if (hasUser(id) == true) {
            try {
                // Returns a copy. If the cache lookup fails, the exception is printed and null is
                // returned.
                return new CcUser2UserDAO(cache.getUser(id));
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        } else
            throw new CcUser2InvalidIdException(id.getId());
        return null;
    }

    /**
     * delete the user with the given name from the cache and return a list of ids
     * of roles where the user was mapped to and persist the roles
     *
     * @param userId
     *            to delete
     * @return list of the ids of the roles the user was a member of
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws ExecutionException
     */

    protected List<CcUser2RealmId> deleteUser(CcUser2RealmId userId)
            throws CcUser2InvalidIdException, CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException, ExecutionException {
        CcUser2RoleDAO ur;
        if (hasUser(userId) == true) {

            // Remove the user
            List<CcUser2RealmId> roleId = cache.removeUser(userId);

            // and all membership inside the roles
            for (CcUser2RealmId id : roleId) {
                // This works on the object returned by cache.getRole and not on a copy from
                // getRole.
                ur = cache.getRole(id);
                ur.removeMember(userId.getId());
                CcUser2RoleDAO realRoleDAO = persistenceHandler.updateRoleAtStorage(id, ur);
                updateRoleObjInCache(id, realRoleDAO);
            }
            // Returns a new list so the caller cannot change the list the cache returned.
            return new ArrayList<CcUser2RealmId>(roleId);
        } else
            throw new CcUser2InvalidIdException(userId.getId());
    }

    /**
     * delete the role with the given id from the cache. The former members are
     * assigned to the role assumeId or, if assumeId is null, deleted.
     *
     * @param roleId
     *            to delete
     * @param assumeId
     *            role that takes over the members, may be null
     * @param preventRemoveLastMemberships
     *            throw an exception if a member has no other role
     * @return list of the ids of the former members
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     * @throws ExecutionException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2MembershipException
     */
    protected List<CcUser2RealmId> deleteRole(CcUser2RealmId roleId,
            CcUser2RealmId assumeId, boolean preventRemoveLastMemberships)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException,
            CcUser2PersistenceDataException, ExecutionException,
            CcUser2MembershipException {

        List<CcUser2RealmId> realmIdList;

        if (hasRole(roleId) == true) {

            // if the last membership of the user is the current role than we throw
            // an exception
            if (preventRemoveLastMemberships == true) {
                List<CcUser2UserDAO> listUser = getAllUsersAsList(roleId);
                for (CcUser2UserDAO userObj : listUser) {
                    ArrayList<CcUser2RoleDAO> listRoles = getAllRolesAsList(userObj.getRealmId());
                    // A list size of exactly 1 means this role is the user's only membership.
                    if (listRoles.size() == 1)
                        throw new CcUser2MembershipException(userObj.getId()
                                + " has just this membership and cant be deleted!");
                }
            }

            // collect all user in a list below the very current id
            realmIdList = cache.deleteRole(roleId);
            // iterate the list and delete or assume every user
            for (CcUser2RealmId userId : realmIdList) {
                if (assumeId != null) {
                    assignUserToRole(userId, assumeId, true);
                } else
                    deleteUser(userId);
            }

            return new ArrayList<CcUser2RealmId>(realmIdList);
        } else
            throw new CcUser2InvalidIdException(roleId.getId());
    }

    /**
     * purge all users with an expired admission and return all purged users
     *
     * @return returns a list of names against all purged users
     * @throws ExecutionException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     */
    protected List<String> deleteExpiredUsers() throws ExecutionException,
            CcUser2InvalidIdException, CcUser2IllegalArgumentException,
            CcUser2PersistenceDataException {
        long currentTime = System.currentTimeMillis();
        CcUser2UserDAO userObj;
        List<String> deletedUser = new ArrayList<String>();

        // Iterates over a copy of the user values because deleteUser removes entries from the
        // cache while the loop runs. An activeUntil of 0 means no expiry, so only users with a
        // nonzero time in the past are deleted.
        for (Iterator<CcUser2UserDAO> iterator = new ArrayList<CcUser2UserDAO>(cache.getAllUser(1).values()).iterator(); iterator.hasNext();) {
            userObj = iterator.next();
            // The outer check compares against the time taken once before the loop, so every user
            // is judged against the same instant.
            if (userObj.getActiveUntil() < currentTime) {
                // A value of 0 is excluded here, so users without an expiry time are kept.
                if (userObj.getActiveUntil() != 0) {
                    deleteUser(userObj.getRealmId());
                    deletedUser.add(userObj.getId());
                    GenLog.dumpFormattedMessage("User Management: Expired user deleted: " + userObj.getId());
                }
            }
        }

        return deletedUser;
    }

    /**
     * check if the user is expired and delete the user if purgeUser is set. if
     * this user is expired return true otherwise false. if the expired user was
     * deleted we write a logentry inside the systemlog.
     *
     * @param userId
     * @param purgeUser
     * @return true if the user was expired
     * @throws CcUser2InvalidIdException
     * @throws ExecutionException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     */
    protected boolean isUserExpired(CcUser2RealmId userId, boolean purgeUser)
            throws CcUser2InvalidIdException, ExecutionException,
            CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        long currentTime = System.currentTimeMillis();
        CcUser2UserDAO userObj = this.getUser(userId);
        // An activeUntil of 0 never counts as expired. Any other value below the current
        // millisecond time does, for example 1000 against a current time of 2000.
        if (userObj.getActiveUntil() < currentTime && userObj.getActiveUntil() != 0) {
            if (purgeUser) {
                this.deleteUser(userObj.getRealmId());
                GenLog.dumpInfoMessage("CcUser2: Expired user deleted: " + userObj.getId());
            }
            return true;
        }
        return false;
    }

    /**
     * Method to check for membership of a user in the given role we did not check
     * if the id is valid
     *
     * @param roleId
     * @param userId
     * @return
     */
    protected boolean hasRoleMember(CcUser2RealmId roleId,
            CcUser2RealmId userId) {
        return cache.hasRoleMember(roleId, userId);
    }

    /**
     * assign a list of roles to both sides role -> user and user -> role we check
     * if the entries are identical
     *
     * @param roleIdList
     * @param userId
     * @return true if there was changes otherwise false
     * @throws ExecutionException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     */
    protected boolean setUserRoles(Set<String> roleIdList, CcUser2RealmId userId) throws ExecutionException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        Set<String> oldRoles;
        Set<String> symmetricDifference;
        CcUser2RoleDAO tempRole;
        Map<String, CcUser2RoleDAO> roleList;
        CcUser2RealmId roleKey;

        if (hasUser(userId) == true) {

            // first we check if there is no role defined
            if (roleIdList.size() == 0)
                throw new CcUser2IllegalArgumentException(CcUser2IllegalArgumentException.SET_CANT_BE_EMPTY);

            // get all actual effective roles
            roleList = getAllRoles(userId);
            // get all roleid's from the role objects
            oldRoles = roleList.keySet();
            // find the differences
            symmetricDifference = Sets.symmetricDifference(oldRoles, roleIdList);

            // if there was changes then switch
            if (symmetricDifference.size() != 0) {
                // create a list of existing roles to assign the user
                Map<String, CcUser2RoleDAO> existentRoleList = new HashMap<String, CcUser2RoleDAO>();
                // Every requested role is checked before any membership changes. An unknown id
                // throws while the cache and storage are still untouched.
                for (String roleId : roleIdList) {

                    roleKey = CcUser2RealmIdMap.getRealmId(roleId);
                    // check id the role exists inside the local cache
                    if (hasRole(roleKey) == true) {
                        // copy to the temp list
                        existentRoleList.put(roleKey.getId(), getRole(roleKey));
                    } else
                        throw new CcUser2InvalidIdException(roleId);
                }
                // if all roles are verified and checked than we can start the
                // migration

                // remove all difference roles
                for (String roleId : Sets.difference(oldRoles, roleIdList)) {
                    // These are roles the user has now but that are missing from the requested
                    // set. The cache unassign call used here does not delete a user who is left
                    // without roles.
                    tempRole = roleList.get(roleId);
                    tempRole.removeMember(userId.getId());
                    // remove the user from the role
                    cache.unassignUserFromRoleWithoutDelete(userId, tempRole.getRealmId());
                    CcUser2RoleDAO realRole = persistenceHandler.updateRoleAtStorage((tempRole.getRealmId()), tempRole);
                    updateRoleObjInCache((tempRole.getRealmId()), realRole);
                }

                // add all roles which was not defined after the diff
                for (String roleId : Sets.difference(roleIdList, oldRoles)) {
                    // These are roles in the requested set that the user does not have yet. Their
                    // DAOs come from the list verified above.
                    tempRole = existentRoleList.get(roleId);
                    tempRole.addMember(userId.getId());
                    // adds the user to the role
                    cache.assignUserToRole(userId, tempRole.getRealmId());
                    CcUser2RoleDAO realRole = persistenceHandler.updateRoleAtStorage(tempRole.getRealmId(), tempRole);
                    updateRoleObjInCache(tempRole.getRealmId(), realRole);
                }

                return true;

            } else
                return false;
        }

        // otherwise we return -> user id does not exists.
        throw new CcUser2InvalidIdException(userId.getId());
    }

    /**
     * assign a user with this userId to a role with the roleId. if the user
     * already was assigned to this role an exception is thrown. We return the
     * current permissions of the group again the user can use/check.
     *
     * @param userId
     * @param roleId
     * @param noDupecheck
     * @throws CcUser2MembershipException
     * @throws CcUser2InvalidIdException
     * @throws ExecutionException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     */
    protected List<String> assignUserToRole(CcUser2RealmId userId, CcUser2RealmId roleId, boolean noDupecheck) throws CcUser2MembershipException, CcUser2InvalidIdException, ExecutionException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException {

        CcUser2RoleDAO role;

        // First we check if the user is already assigned to that role.
        if (noDupecheck != true && this.hasRoleMember(roleId, userId))
            throw new CcUser2MembershipException(roleId.getId(),
                    userId.getId());

        // Check the validity of roleId and userId separately.
        if (hasRole(roleId)) {
            if (hasUser(userId)) {

                // Cache handles getting and roll back the role first. only if that
                // does not cause any
                // Exception the persistence layer gets updated.
                role = cache.getRole(roleId);
                role.addMember(userId.getId());
                cache.assignUserToRole(userId, roleId);
                CcUser2RoleDAO realRole = persistenceHandler.updateRoleAtStorage(roleId, role);
                updateRoleObjInCache(roleId, realRole);

                List<String> p = new ArrayList<String>();
                // Returns the target role's sorted permissions.
                Iterators.addAll(p, role.getPermissionsSorted().iterator());
                return p;
            } else
                throw new CcUser2InvalidIdException(userId.getId());
        } else
            throw new CcUser2InvalidIdException(roleId.getId());
    }

    /**
     * remove an existing membership of a user to the role we return the
     * "old" permissions
     *
     * @param userId
     * @param roleId
     * @param noDupecheck
     * @throws CcUser2InvalidIdException
     * @throws CcUser2MembershipException
     * @throws ExecutionException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     */

    protected List<String> unassignUserFromRole(CcUser2RealmId userId,
            CcUser2RealmId roleId, boolean noDupecheck)
            throws CcUser2InvalidIdException, CcUser2MembershipException,
            ExecutionException, CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException {

        CcUser2RoleDAO role;

        // Check the correct assignment of roleId and userId
        if (noDupecheck != true && !this.hasRoleMember(roleId, userId))
            throw new CcUser2MembershipException(roleId.getId(),
                    userId.getId());

        if (hasRole(roleId)) {
            if (hasUser(userId)) {
                // Here the role is persisted before the cache index changes, which is the reverse
                // of the order in assignUserToRole.
                role = cache.getRole(roleId);
                role.removeMember(userId.getId());

                // Cache handles getting and roll back the role first. only if that
                // does not cause any
                // Exception we persist the role data first.
                CcUser2RoleDAO realRole = persistenceHandler.updateRoleAtStorage(roleId,
                        role);
                cache.unassignUserFromRole(userId, roleId);
                updateRoleObjInCache(roleId, realRole);

                // Returns the role's permissions as they were before the membership was removed.
                return role.getPermissionsSorted();
            } else
                throw new CcUser2InvalidIdException(userId.getId());
        } else
            throw new CcUser2InvalidIdException(roleId.getId());
    }

    /**
     * Method return the rolenames to the users id's return type is java 5 string
     *
     * @param userId
     * @return
     * @throws CcUser2InvalidIdException
     */

    protected ArrayList<String> getUserRoles(CcUser2RealmId userId)
            throws CcUser2InvalidIdException {

        if (hasUser(userId) != true)
            throw new CcUser2InvalidIdException(userId.getId());

        ArrayList<String> result = new ArrayList<String>();

        Set<CcUser2RealmId> roleIds = cache.getUserRoleIds(userId);
        for (CcUser2RealmId realmId : roleIds) {
            result.add(realmId.getId());
        }
        return result;
    }

    /**
     * return the list of users of the specified role return type is java 5 string
     *
     * @param roleId
     * @param function
     * @return
     * @throws CcUser2InvalidIdException
     */
    protected List<String> getRoleUser(CcUser2RealmId roleId, int function)
            throws CcUser2InvalidIdException {
        if (hasRole(roleId) == true) {
            return cache.getRoleUser(roleId, function);
        } else
            throw new CcUser2InvalidIdException(roleId.getId());
    }

    /**
     * indicate how many roles are assigned thru a user
     *
     * @param userId
     * @return
     * @throws CcUser2InvalidIdException
     * @throws ExecutionException
     */
    protected int getMembershipsCount(CcUser2RealmId userId)
            throws CcUser2InvalidIdException, ExecutionException {
        // Calls the cache directly, so an ExecutionException reaches the caller unchanged and is
        // not converted into an invalid id exception.
        if (cache.hasUser(userId))
            return cache.getMembershipsCount(userId);
        else
            throw new CcUser2InvalidIdException(userId.getId());
    }

    /**
     * update the logintimestamp only
     *
     * @param id
     * @return
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     * @throws ExecutionException
     */
    public CcUser2UserDAO updateLoginTime(CcUser2RealmId id)
            throws CcUser2IllegalArgumentException, CcUser2InvalidIdException,
            CcUser2PersistenceDataException, ExecutionException {

        if (hasUser(id) == true) {
            CcUser2UserDAO userObj = getUser(id);
            userObj.setLastlogin(System.currentTimeMillis());

            CcUser2UserDAO user = persistenceHandler.updateUserAtStorage(id, userObj);
            updateUserObjInCache(id, user);
            return new CcUser2UserDAO(user);
        } else
            throw new CcUser2InvalidIdException(id.getId());
    }

    /**
     * Synchronized on this worker. The array based variants are not.
     */
    public synchronized List<String> removePermission(CcUser2RealmId roleId,
            String permission) throws CcUser2PersistenceDataException,
            CcUser2InvalidIdException, CcUser2IllegalArgumentException {

        if (hasRole(roleId)) {
            CcUser2RoleDAO role = getRole(roleId);
            Set<String> permissionSet = new CcUser2Permission(props).getThisPermissionsAsSet(permission);
            List<String> permissions = Lists.newArrayList(permissionSet);
            // The member list is returned so the caller knows which users are affected.
            List<String> members = Lists.newArrayList(getRoleUser(roleId, 1));
            role.removePermissions(permissions);

            CcUser2RoleDAO realRole = persistenceHandler.updateRoleAtStorage(roleId, role);
            updateRoleObjInCache(roleId, realRole);
            return new ArrayList<String>(members);
        } else
            throw new CcUser2InvalidIdException(roleId.getId());
    }

    public synchronized List<String> removeNegativePermission(
            CcUser2RealmId roleId, String permission)
                    throws CcUser2PersistenceDataException, CcUser2InvalidIdException,
                    CcUser2IllegalArgumentException {

        if (hasRole(roleId)) {
            CcUser2RoleDAO role = getRole(roleId);
            Set<String> permissionSet = new CcUser2Permission(props).getThisPermissionsAsSet(permission);
            List<String> permissions = new ArrayList<String>(permissionSet);
            List<String> members = Lists.newArrayList(getRoleUser(roleId, 1));
            role.removeNegativePermissions(permissions);

            CcUser2RoleDAO realRole = persistenceHandler.updateRoleAtStorage(roleId, role);
            updateRoleObjInCache(roleId, realRole);
            return new ArrayList<String>(members);
        } else
            throw new CcUser2InvalidIdException(roleId.getId());
    }

    /**
     * we remove the given permissions from the role
     *
     * @param roleId
     * @param permissions
     * @return
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    public List<String> removePermissions(CcUser2RealmId roleId,
            String[] permissions) throws CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException, CcUser2InvalidIdException {

        if (hasRole(roleId)) {

            List<String> members = Lists.newArrayList();
            CcUser2RoleDAO role = getRole(roleId);
            List<String> permSet = Lists.newArrayList();
            // get all users of the role
            Iterators.addAll(members, getRoleUser(roleId,
                    1).iterator());

            // then add the permissions expanded and resolved
            for (String string : permissions) {
                if (string != null) {
                    Iterators.addAll(permSet, new CcUser2Permission(props)
                            .getThisPermissionsAsSet(string).iterator());
                }
            }
            // Removes the expanded forms of all non-null entries in a single storage write.
            role.removePermissions(permSet);

            CcUser2RoleDAO realRole = persistenceHandler.updateRoleAtStorage(roleId, role);
            updateRoleObjInCache(roleId, realRole);
            return members;
        } else
            throw new CcUser2InvalidIdException(roleId.getId());
    }

    /**
     * we remove the given negative permissions from the role
     *
     * @param roleId
     * @param permissions
     * @return
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    public List<String> removeNegativePermissions(CcUser2RealmId roleId,
            String[] permissions) throws CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException, CcUser2InvalidIdException {

        if (hasRole(roleId)) {

            List<String> members = Lists.newArrayList();
            CcUser2RoleDAO role = getRole(roleId);
            List<String> permSet = Lists.newArrayList();
            // get all users of the role
            Iterators.addAll(members, getRoleUser(roleId,
                    1).iterator());

            // then add the permissions expanded and resolved
            for (String string : permissions) {
                if (string != null) {
                    Iterators.addAll(permSet, new CcUser2Permission(props)
                            .getThisPermissionsAsSet(string).iterator());
                }
            }
            role.removeNegativePermissions(permSet);

            CcUser2RoleDAO realRole = persistenceHandler.updateRoleAtStorage(roleId, role);
            updateRoleObjInCache(roleId, realRole);
            return members;
        } else
            throw new CcUser2InvalidIdException(roleId.getId());
    }

    /**
     * This is very cost intensive but a helper
     *
     * @param oldpermission
     *            may resolve permissions in it's name.
     * @param newpermission
     *            may resolve permissions in it's name.
     * @return
     * @throws ExecutionException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     */
    @SuppressWarnings("unused")
    protected List<String> renamePermission(String oldpermission,
            String newpermission) throws ExecutionException,
            CcUser2InvalidIdException, CcUser2IllegalArgumentException,
            CcUser2PersistenceDataException {
        Map<String, CcUser2RoleDAO> roleList = getAllRoles();
        List<CcUser2RealmId> roleRealmIds = Lists.newArrayList();
        List<String> updatedRoles = Lists.newArrayList();
        // Entries are removed from the returned map during iteration. Roles are first collected by
        // id, and only then changed through removePermission and addPermission.
        Iterator<Map.Entry<String, CcUser2RoleDAO>> iterator = roleList.entrySet().iterator();
        while (iterator.hasNext()) {
            CcUser2RoleDAO role = iterator.next().getValue();
            // Checks for an exact string match on the stored permissions only.
            if (role.getPermissions().contains(oldpermission))
                roleRealmIds.add(role.getRealmId());
            // helps to clear inside the hashmap the objects.
            iterator.remove();
        }
        for (CcUser2RealmId roleId : roleRealmIds) {
            removePermission(roleId, oldpermission);
            addPermission(roleId, newpermission);
            updatedRoles.add(roleId.getId());
        }
        return updatedRoles;
    }

    /**
     * here we override the existing permissions with the new ones which are
     * expanded and resolved first.
     *
     * @param roleId
     * @param permissions
     * @return
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     */
    protected List<String> setPermissions(CcUser2RealmId roleId,
            String[] permissions) throws CcUser2InvalidIdException,
            CcUser2IllegalArgumentException, CcUser2PersistenceDataException {

        if (hasRole(roleId)) {

            List<String> members = Lists.newArrayList(getRoleUser(roleId,
                    1));
            CcUser2RoleDAO role = getRole(roleId);
            List<String> permSet = Lists.newArrayList();

            for (String permission : permissions) {
                if (permission != null) {
                    Iterators.addAll(permSet,
                            new CcUser2Permission(props).getThisPermissionsAsSet(
                                    permission).iterator());
                }
            }

            // Replaces every positive permission with the expanded set built from the non-null
            // entries.
            role.setPermissions(permSet);

            CcUser2RoleDAO realRole = persistenceHandler.updateRoleAtStorage(roleId,
                    role);
            updateRoleObjInCache(roleId, realRole);

            return Lists.newArrayList(members);
        } else
            throw new CcUser2InvalidIdException(roleId.getId());
    }

    /**
     * here we add a new single permission which was expanded and resolved first.
     *
     * @param roleId
     * @param permission
     * @return
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    protected List<String> addPermission(CcUser2RealmId roleId,
            String permission) throws CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException, CcUser2InvalidIdException {

        if (hasRole(roleId)) {
            CcUser2RoleDAO role = getRole(roleId);
            List<String> permissionSet = Lists.newArrayList(new CcUser2Permission(props).getThisPermissionsAsSet(permission));
            List<String> members = Lists.newArrayList(getRoleUser(roleId, 1));
            // Expands the single permission before adding it.
            role.addPermissions(permissionSet);

            CcUser2RoleDAO realRole = persistenceHandler.updateRoleAtStorage(roleId, role);
            updateRoleObjInCache(roleId, realRole);

            return Lists.newArrayList(members);
        } else
            throw new CcUser2InvalidIdException(roleId.getId());
    }

    /**
     * here we add all permissions after resolving and expanding them
     *
     * @param roleId
     * @param permissions
     * @return
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    protected List<String> addPermissions(CcUser2RealmId roleId,
            String[] permissions) throws CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException, CcUser2InvalidIdException {

        if (hasRole(roleId)) {

            List<String> members = Lists.newArrayList();
            CcUser2RoleDAO role = getRole(roleId);
            List<String> permSet = Lists.newArrayList();
            // get all users of the role
            members.addAll(getRoleUser(roleId, 1));
            Iterators.addAll(members, getRoleUser(roleId,
                    1).iterator());

            // then add the permissions expanded and resolved
            for (String string : permissions) {
                if (string != null) {
                    Iterators.addAll(permSet, new CcUser2Permission(props)
                            .getThisPermissionsAsSet(string).iterator());
                }
            }
            role.addPermissions(permSet);

            CcUser2RoleDAO realRole = persistenceHandler.updateRoleAtStorage(roleId, role);
            updateRoleObjInCache(roleId, realRole);

            return Lists.newArrayList(members);
        } else
            throw new CcUser2InvalidIdException(roleId.getId());
    }

    /**
     * Sets all negative permissions (this removes other entries of course) i expand
     * all permission first
     *
     * @param roleId
     * @param permissions
     * @return
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     */
    protected List<String> setNegativePermissions(CcUser2RealmId roleId,
            String[] permissions) throws CcUser2InvalidIdException,
            CcUser2IllegalArgumentException, CcUser2PersistenceDataException {

        if (hasRole(roleId)) {

            List<String> members = Lists.newArrayList(getRoleUser(roleId, 1));
            CcUser2RoleDAO role = getRole(roleId);
            List<String> permSet = Lists.newArrayList();
            // expand all permissions first
            for (String permission : permissions) {
                if (permission != null) {
                    Iterators.addAll(permSet, new CcUser2Permission(props).getThisPermissionsAsSet(permission).iterator());
                }
            }

            // Replaces every negative permission with the expanded set built from the non-null
            // entries.
            role.setNegativePermissions(permSet);

            CcUser2RoleDAO realRole = persistenceHandler.updateRoleAtStorage(roleId, role);
            updateRoleObjInCache(roleId, realRole);

            return Lists.newArrayList(members);
        } else
            throw new CcUser2InvalidIdException(roleId.getId());

    }

    protected List<String> addNegativePermission(CcUser2RealmId roleId,
            String permission) throws CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException, CcUser2InvalidIdException {

        if (hasRole(roleId)) {
            CcUser2RoleDAO role = getRole(roleId);
            Set<String> permissionSet = new CcUser2Permission(props).getThisPermissionsAsSet(permission);
            List<String> permissions = new ArrayList<String>(permissionSet);
            List<String> members = new ArrayList<String>();
            // get all users of the role
            members.addAll(getRoleUser(roleId, 1));
            // Expands the single permission before adding it as a negative.
            role.addNegativePermissions(permissions);

            CcUser2RoleDAO realRole = persistenceHandler.updateRoleAtStorage(roleId, role);
            updateRoleObjInCache(roleId, realRole);

            return Lists.newArrayList(members);
        } else
            throw new CcUser2InvalidIdException(roleId.getId());
    }

    /**
     * we add several negative permissions
     *
     * @param roleId
     * @param permissions
     * @return
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    protected List<String> addNegativePermissions(CcUser2RealmId roleId,
            String[] permissions) throws CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException, CcUser2InvalidIdException {

        if (hasRole(roleId)) {

            ArrayList<String> members = new ArrayList<String>();
            CcUser2RoleDAO role = getRole(roleId);
            List<String> permSet = new ArrayList<String>();
            // get all users of the role
            Iterators.addAll(members, getRoleUser(roleId,
                    1).iterator());

            // then expand and resolve the permissions
            for (String string : permissions) {
                if (string != null) {
                    Iterators.addAll(permSet, new CcUser2Permission(props)
                            .getThisPermissionsAsSet(string).iterator());
                }
            }
            // Adds the expanded forms of all non-null entries in a single storage write.
            role.addNegativePermissions(permSet);

            CcUser2RoleDAO realRole = persistenceHandler.updateRoleAtStorage(
                    (roleId), role);
            updateRoleObjInCache((roleId), realRole);
            return Lists.newArrayList(members);
        } else
            throw new CcUser2InvalidIdException(roleId.getId());
    }
}
