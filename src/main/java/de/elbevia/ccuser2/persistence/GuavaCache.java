package de.elbevia.ccuser2.persistence;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import de.elbevia.ccuser2.CcUser2ConfigProperties;
import de.elbevia.ccuser2.CcUser2RealmId;
import de.elbevia.ccuser2.CcUser2RealmIdMap;
import de.elbevia.ccuser2.exceptions.CcUser2DataBaseIntegrityException;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.exceptions.CcUser2PersistenceDataException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.brarara.util.GenLog;

/**
 * The Class GuavaCache.
 */
public class GuavaCache {

    /** The user cache. */
    // Cache fields. All actual cache field MUST match the informations on persistence layer.
    private LoadingCache<CcUser2RealmId, CcUser2UserDAO> userCache = null;

    /** The role cache. */
    private LoadingCache<CcUser2RealmId, CcUser2RoleDAO> roleCache = null;

    // Interface to access data handler
    /** The persistence handler. */
    private ICcUser2PersistenceHandler persistenceHandler = null;

    // master maps/sets for fast

    /** The all roles. */
    // searching/removing
    private Set<CcUser2RealmId> allRoles = new HashSet<>();

    /** The user map. */
    // but also for keep user,role relationship
    // up2date like: userToRoleMap, roleToUserMap,
    // tokenToUserMap,userToTokenMap.
    private SetMultimap<CcUser2RealmId, CcUser2RealmId> userMap = HashMultimap.create();

    /** The role map. */
    private SetMultimap<CcUser2RealmId, CcUser2RealmId> roleMap = HashMultimap.create();

    /** The ip map. */
    private Map<String, CcUser2RealmId> ipMap = new HashMap<>();

    /** The token key map. */
    private Map<String, Map<String, CcUser2RealmId>> tokenKeyMap = new HashMap<>();

    /** The props. */
    private CcUser2ConfigProperties props;

    /** True while clearCache() empties the caches, whose removals then keep the stored records. */
    private volatile boolean clearing = false;

    // Defines the behavior of how users are loaded into cache. Note: if user
    // not exists loader fireups an exception and there is no object in cache
    // created.
    /** The user cache loader. */
    CacheLoader<CcUser2RealmId, CcUser2UserDAO> userCacheLoader = new CacheLoader<CcUser2RealmId, CcUser2UserDAO>()
    {
        @Override
        public CcUser2UserDAO load(CcUser2RealmId key) throws CcUser2PersistenceDataException {
            return loadUserFromPersistence(key);
        }
    };

    // Defines the behavior of how roles are loaded into cache. Note: if role
    /** The role cache loader. */
    // not exists loader fireups an exception and there is no object in cache
    // created.
    CacheLoader<CcUser2RealmId, CcUser2RoleDAO> roleCacheLoader = new CacheLoader<CcUser2RealmId, CcUser2RoleDAO>()
    {
        @Override
        public CcUser2RoleDAO load(CcUser2RealmId key) throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException,
                CcUser2DataBaseIntegrityException {
            return loadRoleFromPersistence(key);
        }
    };

    /** The user cache removal listener. */
    // Defines what happens if objects get removed from cache
    RemovalListener<CcUser2RealmId, CcUser2UserDAO> userCacheRemovalListener = new RemovalListener<CcUser2RealmId, CcUser2UserDAO>()
    {
        @Override
        public void onRemoval(RemovalNotification<CcUser2RealmId, CcUser2UserDAO> rn) {
            // Only explicit removal deletes the stored record. Guava reports invalidate() and
            // invalidateAll() as EXPLICIT, while size or expiry eviction, put() replacements and
            // clearCache() do not delete anything at storage. A failed delete is only printed, and
            // the entry stays out of the cache either way.
            if (rn.getCause() == RemovalCause.EXPLICIT && !clearing) {
                try {
                    deleteUserFromPersistence(rn.getKey());
                }
                catch (CcUser2PersistenceDataException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /** The role cache removal listener. */
    RemovalListener<CcUser2RealmId, CcUser2RoleDAO> roleCacheRemovalListener = new RemovalListener<CcUser2RealmId, CcUser2RoleDAO>()
    {
        @Override
        public void onRemoval(RemovalNotification<CcUser2RealmId, CcUser2RoleDAO> rn) {
            // Same rule as for users: invalidate() on a role also deletes it at storage, but
            // eviction, replacement and clearCache() do not.
            if (rn.getCause() == RemovalCause.EXPLICIT && !clearing) {
                try {
                    deleteRoleFromPersistence(rn.getKey());
                }
                catch (CcUser2PersistenceDataException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Instantiates a new guava cache.
     *
     * @param props the props
     */
    public GuavaCache(CcUser2ConfigProperties props) {
        this.props = props;
    }

    /**
     * Inits the.
     *
     * @param persistenceHandler the persistence handler
     * @throws CcUser2PersistenceDataException the cc user persistence data exception
     * @throws CcUser2IllegalArgumentException the cc user illegal argument exception
     * @throws CcUser2InvalidIdException the cc user invalid id exception
     * @throws CcUser2DataBaseIntegrityException the cc user data base integrity exception
     */
    public void init(ICcUser2PersistenceHandler persistenceHandler) throws CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException {
        GenLog.dumpDebugMessage("CcUser2: init Cache");
        setDefaults();
        // The handler must be set before the caches are used, because the loaders and removal
        // listeners call it.
        this.persistenceHandler = persistenceHandler;
        Map<CcUser2RealmId, CcUser2UserDAO> users = this.persistenceHandler.preLoadUsers();
        Map<CcUser2RealmId, CcUser2RoleDAO> roles = this.persistenceHandler.preLoadRoles();
        // Invalid ids and cache load failures during parsing are only printed, so init() still
        // returns, possibly with partly built maps.
        try {
            this.parseData(roles, users);
        }
        catch (CcUser2InvalidIdException e) {
            e.printStackTrace();
        }
        catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shutdown.
     */
    protected void shutdown() {
        // After shutdown every cache access fails until init() runs again. The master maps are
        // kept.
        userCache = null;
        roleCache = null;
        return;
    }

    /**
     * Clear cache.
     */
    synchronized void clearCache() {
        // invalidateAll() counts as EXPLICIT; while clearing is set, the removal listeners leave
        // the stored users and roles in place. The master maps and sets are left unchanged.
        clearing = true;
        try {
            if (roleCache != null) {
                roleCache.invalidateAll();
            }
            if (userCache != null) {
                userCache.invalidateAll();
            }
        }
        finally {
            clearing = false;
        }
        return;
    }

    /**
     * Sets the defaults.
     */
    protected void setDefaults() {
        this.allRoles = new HashSet<>();
        this.userMap = HashMultimap.create();
        this.roleMap = HashMultimap.create();
        this.ipMap = new HashMap<>();
        this.tokenKeyMap = new HashMap<>();

        this.userCache = CacheBuilder.newBuilder().maximumSize(this.props.getCachMaxEntries())
                .expireAfterAccess(this.props.getCacheExpireAfter(), TimeUnit.SECONDS).removalListener(this.userCacheRemovalListener)
                .build(this.userCacheLoader);

        this.roleCache = CacheBuilder.newBuilder().maximumSize(this.props.getCachMaxEntries())
                .expireAfterAccess(this.props.getCacheExpireAfter(), TimeUnit.SECONDS).removalListener(this.roleCacheRemovalListener)
                .build(this.roleCacheLoader);
        return;
    }

    /**
     * Parses roles and users and builds the muster maps/sets. From logical point of view, users point to roles and roles point to users.
     *
     * @param roles the roles
     * @param users the users
     * @throws CcUser2IllegalArgumentException the cc user illegal argument exception
     * @throws CcUser2InvalidIdException the cc user invalid id exception
     * @throws CcUser2PersistenceDataException the cc user persistence data exception
     * @throws ExecutionException the execution exception
     * @throws CcUser2DataBaseIntegrityException data exception of persistence layer
     */
    private void parseData(Map<CcUser2RealmId, CcUser2RoleDAO> roles, Map<CcUser2RealmId, CcUser2UserDAO> users)
            throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2PersistenceDataException, ExecutionException,
            CcUser2DataBaseIntegrityException {
        GenLog.dumpDebugMessage("CcUser2: Cache parsing data ...");
        int usc = users.size();
        int rsc = roles.size();
        // load roles first to get all roles, members and permissions
        for (CcUser2RoleDAO roleDao : roles.values()) {
            boolean oneDeleted = false;
            this.addRole(roleDao.getRealmId(), roleDao);
            for (String member : roleDao.getMembers()) {
                CcUser2RealmId uid = CcUser2RealmIdMap.getRealmId(member);
                if (users.containsKey(uid)) {
                    // Build user/role, role/user relationship maps
                    this.addUser(uid, users.get(uid), roleDao.getRealmId());
                }
                else {
                    // User does not exist anymore, delete from list
                    roleDao.removeMember(member);
                    oneDeleted = true;
                }
            }
            if (oneDeleted) {
                // Update the changed member list to persistence layer.
                this.updateRoleObj(roleDao.getRealmId(), roleDao);
                this.persistenceHandler.updateRoleAtStorage(roleDao.getRealmId(), roleDao);
            }
        }

        // at this point all available users are in Guava cache, so now load additional info
        TreeSet<CcUser2RealmId> orderedUserSet = new TreeSet<>(users.keySet());

        // Users are processed in sorted key order, so if two users claim the same IP address, the
        // later one in that order keeps it. The earlier holder loses the address in the cache and
        // at storage.
        for (CcUser2RealmId uid : orderedUserSet) {
            CcUser2UserDAO userDao = users.get(uid);
            // hasUser() checks userMap first. A user who is in no role is not there, so it may be
            // loaded through the cache instead.
            if (hasUser(userDao.getRealmId())) {
                // Build ip/user and user/ip relationship map and all corresponding to token too.
                for (String ip : userDao.getIpAddresses()) {
                    // An IP address maps to exactly one user. The previous owner is fetched
                    // through the cache, which may load it, and must be rewritten before the new
                    // owner is recorded.
                    if (this.ipMap.containsKey(ip)) {
                        // Get the user from cache
                        CcUser2UserDAO formerUser = this.userCache.get(this.ipMap.get(ip));
                        // remove address from users list
                        formerUser.removeIpAddress(ip);
                        this.updateUserObj(formerUser.getRealmId(), formerUser);
                        // update persistence layer
                        this.persistenceHandler.updateUserAtStorage(formerUser.getRealmId(), formerUser);
                    }
                    this.ipMap.put(ip, userDao.getRealmId());
                }
                // Build user/tokenKey, tokenKey/onetimetoken and one_user/otherToken map
                if (userDao.getTokenMap() != null) {
                    // Each token entry is added under its key. The inner map is created only the
                    // first time a key is seen, so tokens from several users share it.
                    for (Map.Entry<String, String> entry : userDao.getTokenMap().entrySet()) {
                        String token = entry.getKey();
                        HashMap<String, CcUser2RealmId> tMap = new HashMap<>();
                        if (!this.tokenKeyMap.containsKey(token)) {
                            this.tokenKeyMap.put(token, tMap);
                        }
                        String aToken = entry.getValue();
                        this.tokenKeyMap.get(token).put(aToken, userDao.getRealmId());
                    }
                }
            }
        }
        // check if former loaded user data is included in userMap now, in other case delete from cache
        for (CcUser2RealmId uid : users.keySet()) {
            if (!this.userMap.containsKey(uid)) {
                this.userCache.invalidate(uid);
            }
        }
        GenLog.dumpInfoMessage("##### User Management data cache info #####");
        // The ignored counts are preloaded size minus cached size. For example, 10 preloaded users
        // with 8 still cached log 2 ignored.
        GenLog.dumpInfoMessage("Loaded users:  " + this.userCache.asMap().size());
        GenLog.dumpInfoMessage("Loaded roles:  " + this.roleCache.asMap().size());
        GenLog.dumpInfoMessage("Ignored users: " + (usc - this.userCache.asMap().size()));
        GenLog.dumpInfoMessage("Ignored roles: " + (rsc - this.roleCache.asMap().size()));

        GenLog.dumpDebugMessage("CcUser2: Memberships:   " + this.roleMap.asMap().entrySet().toString());
        GenLog.dumpDebugMessage("CcUser2: Users:   " + this.userMap.asMap().keySet().toString());
        GenLog.dumpDebugMessage("CcUser2: Roles:   " + this.roleMap.asMap().keySet().toString());
        GenLog.dumpDebugMessage("CcUser2: Ip-addresses:  " + this.ipMap.entrySet());
    }

    /**
     * Adds the user.
     *
     * @param uid the uid
     * @param user the user
     * @param rid the rid
     * @throws ExecutionException the execution exception
     * @throws CcUser2InvalidIdException the cc user invalid id exception
     * @throws CcUser2DataBaseIntegrityException the cc user data base integrity exception
     */
    protected void addUser(CcUser2RealmId uid, CcUser2UserDAO user, CcUser2RealmId rid) throws ExecutionException,
            CcUser2InvalidIdException, CcUser2DataBaseIntegrityException {
        // HashMultimap.get() returns a live view, so adding to it inserts the pair into the map.
        // Both directions are kept in step: userMap maps a user to its roles, and roleMap maps a
        // role to its users.
        this.userMap.get(uid).add(rid);
        this.roleMap.get(rid).add(uid);
        this.userCache.put(uid, user);

        // The role is read through the cache and may be loaded from storage. The user's id is
        // added to its member list and put back, which is a replacement and does not trigger a
        // delete.
        CcUser2RoleDAO cRole = this.getRole(rid);
        cRole.addMember(uid.getId());
        this.roleCache.put(rid, cRole);
    }

    /**
     * Adds the user.
     *
     * @param uid the uid
     * @param user the user
     * @param newRoles the new roles
     * @throws CcUser2InvalidIdException the cc user invalid id exception
     * @throws CcUser2DataBaseIntegrityException the cc user data base integrity exception
     */
    protected void addUser(CcUser2RealmId uid, CcUser2UserDAO user, List<CcUser2RoleDAO> newRoles) throws CcUser2InvalidIdException,
            CcUser2DataBaseIntegrityException {
        // Unlike the other addUser overload, the given role objects are used directly, so their
        // member lists are changed in place.
        this.userCache.put(uid, user);
        for (CcUser2RoleDAO role : newRoles) {
            CcUser2RealmId rId = role.getRealmId();
            this.userMap.get(uid).add(rId);
            this.roleMap.get(rId).add(uid);

            role.addMember(uid.getId());
            this.roleCache.put(rId, role);

        }
    }

    /**
     * Adds the role.
     *
     * @param rid the rid
     * @param role the role
     * @throws CcUser2DataBaseIntegrityException the cc user data base integrity exception
     */
    protected void addRole(CcUser2RealmId rid, CcUser2RoleDAO role) throws CcUser2DataBaseIntegrityException {
        // allRoles is the authority for which roles exist. Role counts and role listings iterate
        // over it, not over the cache.
        this.allRoles.add(rid);
        this.roleCache.put(rid, role);
    }

    /**
     * Adds the user token.
     *
     * @param rid the rid
     * @param key the key
     * @param token the token
     * @throws ExecutionException the execution exception
     * @throws CcUser2DataBaseIntegrityException the cc user data base integrity exception
     */
    protected void addUserToken(CcUser2RealmId rid, String key, String token) throws ExecutionException, CcUser2DataBaseIntegrityException {
        // The cached user still holds the previous token for this key. That old token is unmapped
        // so each user has at most one token per key in the index.
        String oldToken = this.userCache.get(rid).getAccessToken(key);
        if (this.tokenKeyMap.containsKey(key)) {
            if (this.tokenKeyMap.get(key).containsKey(oldToken)) {
                this.tokenKeyMap.get(key).remove(oldToken);
            }
        }
        else {
            this.tokenKeyMap.put(key, new HashMap<>());
        }
        // The index has the shape key -> token -> user, so the same token string under two
        // different keys can point to different users.
        this.tokenKeyMap.get(key).put(token, rid);
    }

    /**
     * Adds the user ip.
     *
     * @param rid the rid
     * @param ip the ip
     */
    protected void addUserIp(CcUser2RealmId rid, String ip) {
        // This overwrites any previous owner of the address, without the storage update that
        // parseData performs.
        this.ipMap.put(ip, rid);
    }

    /**
     * Checks for user any.
     *
     * @param cUser the c user
     * @return true, if successful
     */
    private boolean hasUserAny(CcUser2RealmId cUser) {
        // if user does exist entry has a size > 0
        return !this.userMap.get(cUser).isEmpty();
    }

    /**
     * Checks for role any.
     *
     * @param role the role
     * @return true, if successful
     */
    private boolean hasRoleAny(CcUser2RealmId role) {
        // ifrole does exist entry has a size > 0
        return !this.roleMap.get(role).isEmpty();
    }

    /**
     * Gets the user.
     *
     * @param uid the uid
     * @return the user
     * @throws ExecutionException the execution exception
     * @throws CcUser2InvalidIdException the cc user invalid id exception
     */
    protected CcUser2UserDAO getUser(CcUser2RealmId uid) throws ExecutionException, CcUser2InvalidIdException {
        return this.userCache.get(uid);
    }

    /**
     * Gets the role.
     *
     * @param rid the rid
     * @return the role
     * @throws ExecutionException the execution exception
     * @throws CcUser2InvalidIdException the cc user invalid id exception
     */
    protected CcUser2RoleDAO getRole(CcUser2RealmId rid) throws ExecutionException, CcUser2InvalidIdException {
        return this.roleCache.get(rid);
    }

    /**
     * Gets the all roles.
     *
     * @return the all roles
     * @throws ExecutionException the execution exception
     */
    HashMap<String, CcUser2RoleDAO> getAllRoles() throws ExecutionException {
        HashMap<String, CcUser2RoleDAO> roles = new HashMap<>();
        for (CcUser2RealmId rid : this.allRoles) {
            roles.put(rid.getId(), this.roleCache.get(rid));
        }
        return roles;
    }

    /**
     * Gets the all role ids.
     *
     * @return the all role ids
     */
    Set<String> getAllRoleIds() {
        Set<String> roles = new HashSet<>();
        for (CcUser2RealmId rid : this.allRoles) {
            roles.add(rid.getId());
        }
        return roles;
    }

    /**
     * Gets the all role ids.
     *
     * @return the all role RealmIds
     */
    Set<CcUser2RealmId> getAllRoleRealmIds() {
        // This returns the internal set itself, so changes made by the caller affect the master
        // set.
        return this.allRoles;
    }

    /**
     * Gets the all roles.
     *
     * @param cUser2RealmId the c user 2 realm id
     * @return the all roles
     * @throws ExecutionException the execution exception
     * @throws CcUser2InvalidIdException the cc user invalid id exception
     */
    HashMap<String, CcUser2RoleDAO> getAllRoles(CcUser2RealmId cUser2RealmId) throws ExecutionException, CcUser2InvalidIdException {
        Set<CcUser2RealmId> uroles = this.userMap.get(cUser2RealmId);
        HashMap<String, CcUser2RoleDAO> roles = new HashMap<>();
        if (uroles != null) {
            for (CcUser2RealmId rid : uroles) {
                roles.put(rid.getId(), this.roleCache.get(rid));
            }
        }
        return roles;
    }

    /**
     * Gets the all roles as list.
     *
     * @param cUser2RealmId the c user 2 realm id
     * @return the all roles as list
     * @throws ExecutionException the execution exception
     */
    ArrayList<CcUser2RoleDAO> getAllRolesAsList(CcUser2RealmId cUser2RealmId) throws ExecutionException {
        Set<CcUser2RealmId> uroles = this.userMap.get(cUser2RealmId);
        ArrayList<CcUser2RoleDAO> roles = new ArrayList<>();
        if (uroles != null) {
            for (CcUser2RealmId rid : uroles) {
                roles.add(this.roleCache.get(rid));
            }
        }
        return roles;
    }

    /**
     * Gets the all roles as list.
     *
     * @return the all roles as list
     * @throws ExecutionException the execution exception
     */
    ArrayList<CcUser2RoleDAO> getAllRolesAsList() throws ExecutionException {
        Collection<CcUser2RealmId> uroles = this.allRoles;
        ArrayList<CcUser2RoleDAO> roles = new ArrayList<>();
        if (uroles != null) {
            for (CcUser2RealmId rid : uroles) {
                roles.add(this.roleCache.get(rid));
            }
        }
        return roles;
    }

    /**
     * Gets the all users as list.
     *
     * @param cUser2RealmId the c user 2 realm id
     * @return the all users as list
     * @throws ExecutionException the execution exception
     */
    ArrayList<CcUser2UserDAO> getAllUsersAsList(CcUser2RealmId cUser2RealmId) throws ExecutionException {
        Set<CcUser2RealmId> uroles = this.roleMap.get(cUser2RealmId);
        ArrayList<CcUser2UserDAO> users = new ArrayList<>();
        if (uroles != null) {
            for (CcUser2RealmId rid : uroles) {
                users.add(this.userCache.get(rid));
            }

        }
        return users;
    }

    /**
     * Gets the all users as list.
     *
     * @return the all users as list
     * @throws ExecutionException the execution exception
     */
    ArrayList<CcUser2UserDAO> getAllUsersAsList() throws ExecutionException {
        Collection<CcUser2RealmId> uroles = this.userMap.keySet();
        ArrayList<CcUser2UserDAO> users = new ArrayList<>();
        if (uroles != null) {
            for (CcUser2RealmId rid : uroles) {
                users.add(this.userCache.get(rid));
            }
        }
        return users;
    }

    /**
     * Gets the all user.
     *
     * @param idType the id type
     * @return the all user
     * @throws ExecutionException the execution exception
     */
    protected HashMap<String, CcUser2UserDAO> getAllUser(int idType) throws ExecutionException {
        HashMap<String, CcUser2UserDAO> users = new HashMap<>();
        for (CcUser2RealmId cUser2RealmId : this.userMap.keySet()) {
            // id type 0 selects the key, any other the id
            if (idType == 0) {
                users.put(cUser2RealmId.getKey(), this.userCache.get(cUser2RealmId));
            }
            else {
                users.put(cUser2RealmId.getId(), this.userCache.get(cUser2RealmId));
            }
        }
        return users;
    }

    /**
     * Gets the all user.
     *
     * @param ocRole the oc role
     * @return the all user
     * @throws ExecutionException the execution exception
     * @throws CcUser2InvalidIdException the cc user invalid id exception
     */
    protected HashMap<String, CcUser2UserDAO> getAllUser(CcUser2RealmId ocRole) throws ExecutionException, CcUser2InvalidIdException {
        Set<CcUser2RealmId> users = this.roleMap.get(ocRole);
        HashMap<String, CcUser2UserDAO> uroles = new HashMap<>();
        if (users != null) {
            for (CcUser2RealmId cUser2RealmId : users) {
                uroles.put(cUser2RealmId.getId(), this.userCache.get(cUser2RealmId));
            }
        }
        return uroles;
    }

    /**
     * Gets the role count.
     *
     * @return the role count
     */
    protected int getRoleCount() {
        return this.allRoles.size();
    }

    /**
     * Gets the user count.
     *
     * @return the user count
     */
    protected int getUserCount() {
        // This is the number of user-role pairs in the multimap, not distinct users. For example,
        // one user in 3 roles gives 3.
        return this.userMap.size();
    }

    /**
     * Checks for user.
     *
     * @param cUser2RealmId the c user 2 realm id
     * @return true, if successful
     * @throws ExecutionException the execution exception
     */
    protected boolean hasUser(CcUser2RealmId cUser2RealmId) throws ExecutionException {
        // A user counts as present if it has a role membership, or if the loader can supply it. A
        // loader that returns null raises InvalidCacheLoadException, which means false. Loader
        // exceptions arrive as ExecutionException and are passed on to the caller.
        boolean result = this.userMap.containsKey(cUser2RealmId);
        if (result == false) {
            try {
                this.userCache.get(cUser2RealmId);
                result = true;
            }
            catch (CacheLoader.InvalidCacheLoadException e) {
                // loader found no such user
                result = false;
            }
        }
        return result;
    }

    /**
     * Checks for role.
     *
     * @param ocrid the ocrid
     * @return true, if successful
     */
    protected boolean hasRole(CcUser2RealmId ocrid) {
        return this.allRoles.contains(ocrid);
    }

    /**
     * Checks for role member.
     *
     * @param cUser2RealmId the c user 2 realm id
     * @param cUser2RealmId_1 the c user 2 realm id_1
     * @return true, if successful
     */
    protected boolean hasRoleMember(CcUser2RealmId cUser2RealmId, CcUser2RealmId cUser2RealmId_1) {
        return this.roleMap.get(cUser2RealmId).contains(cUser2RealmId_1);
    }

    /**
     * Gets the user by token.
     *
     * @param key the key
     * @param token the token
     * @return the user by token
     * @throws ExecutionException the execution exception
     */
    protected CcUser2UserDAO getUserByToken(String key, String token) throws ExecutionException {
        // Returns null if either the key or the token is unknown.
        if (this.tokenKeyMap.containsKey(key)) {
            CcUser2RealmId cUser2RealmId = this.tokenKeyMap.get(key).get(token);
            if (cUser2RealmId != null) {
                return this.userCache.get(cUser2RealmId);
            }
        }
        return null;
    }

    /**
     * Delete token.
     *
     * @param token the token
     * @param key the key
     * @return the realm id of user which token was deleted
     */
    protected CcUser2RealmId deleteToken(String token, String key) {
        CcUser2RealmId cUser2RealmId = null;
        if (this.tokenKeyMap.containsKey(key)) {
            // Returns the user who owned the token, or null if the key or the token is unknown.
            if (this.tokenKeyMap.get(key).containsKey(token)) {
                cUser2RealmId = this.tokenKeyMap.get(key).get(token);
                this.tokenKeyMap.get(key).remove(token);
            }
        }
        return cUser2RealmId;
    }

    /**
     * Delete all tokens of user.
     *
     * @param cUser2RealmId the realm id of the user (must not be null)
     * @param keep specifies the tokens, which should not be deleted (may be null)
     * @return list of keys which were deleted, otherwise empty list
     * @throws ExecutionException execution failed
     */
    protected List<String> deleteAllTokens(CcUser2RealmId cUser2RealmId, List<String> keep) throws ExecutionException {
        List<String> deleted = new ArrayList<>();
        // get token which shall delete
        Map<String, String> tokens = this.userCache.get(cUser2RealmId).getTokenMap();
        for (Map.Entry<String, String> kv : tokens.entrySet()) {
            // should certain token(s) not be deleted
            if (keep != null) {
                if (keep.contains(kv.getKey())) {
                    // skip this one
                    continue;
                }
            }
            // delete this token
            this.tokenKeyMap.get(kv.getKey()).remove(kv.getValue());
            // add key to result list
            deleted.add(kv.getKey());
        }
        return deleted;
    }

    /**
     * Gets the token by token key.
     *
     * @param cUser2RealmId the c user 2 realm id
     * @param tokenKey the token key
     * @return the token by token key
     */
    protected String getTokenByTokenKey(CcUser2RealmId cUser2RealmId, String tokenKey) {
        if (this.tokenKeyMap.containsKey(tokenKey)) {
            Map<String, CcUser2RealmId> tokenUser = this.tokenKeyMap.get(tokenKey);
            for (Map.Entry<String, CcUser2RealmId> tKey : tokenUser.entrySet()) {
                if (tKey.getValue().equals(cUser2RealmId)) {
                    return tKey.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Gets the user id by ip.
     *
     * @param remoteAddr the remote addr
     * @return the user id by ip
     */
    protected CcUser2RealmId getUserIdByIp(String remoteAddr) {
        CcUser2RealmId result = this.ipMap.get(remoteAddr);
        if (result != null) {
            return result;
        }
        return null;
    }

    /**
     * Gets the user permissions.
     *
     * @param cUser2RealmId the c user 2 realm id
     * @return the user permissions
     * @throws ExecutionException the execution exception
     */
    protected Set<String> getUserPermissions(CcUser2RealmId cUser2RealmId) throws ExecutionException {
        Set<String> result = new HashSet<>();
        // Only active roles contribute permissions. The result is a union, so a permission granted
        // by several roles appears once.
        for (CcUser2RealmId rid : this.userMap.get(cUser2RealmId)) {
            CcUser2RoleDAO role = this.roleCache.get(rid);
            if (role.isActive()) {
                result.addAll(role.getPermissionsSorted());
            }
        }
        return result;
    }

    /**
     * Gets the role user.
     *
     * @param role the role
     * @param idType the id type
     * @return the role user
     * @throws CcUser2InvalidIdException the cc user invalid id exception
     */
    protected List<String> getRoleUser(CcUser2RealmId role, int idType) throws CcUser2InvalidIdException {
        if (this.roleMap.get(role) == null) {
            return new ArrayList<>();
        }
        List<String> result = new ArrayList<>();
        for (CcUser2RealmId tRealmId : this.roleMap.get(role)) {
            // id type 0 selects the key, any other the id
            if (idType == 0) {
                result.add(tRealmId.getKey());
            }
            else {
                result.add(tRealmId.getId());
            }
        }
        return result;
    }

    /**
     * Gets the user roles.
     *
     * @param cUser2RealmId the c user 2 realm id
     * @return the user roles
     * @throws CcUser2InvalidIdException the cc user invalid id exception
     */
    protected Set<CcUser2RealmId> getUserRoleIds(CcUser2RealmId cUser2RealmId) throws CcUser2InvalidIdException {
        Set<CcUser2RealmId> roles = this.userMap.get(cUser2RealmId);
        if (this.userMap.get(cUser2RealmId) == null) {
            return new HashSet<>();
        }
        return roles;
    }

    /**
     * Checks for active roles.
     *
     * @param cUser2RealmId the c user 2 realm id
     * @return true, if successful
     * @throws ExecutionException the execution exception
     */
    protected boolean hasActiveRoles(CcUser2RealmId cUser2RealmId) throws ExecutionException {
        // This returns true at the first active role found. A user with no roles gets false.
        for (CcUser2RealmId rid : this.userMap.get(cUser2RealmId)) {
            CcUser2RoleDAO role = this.roleCache.get(rid);
            if (role.isActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks for any roles.
     *
     * @return true, if successful
     */
    protected boolean hasAnyRoles() {
        return !this.allRoles.isEmpty();
    }

    /**
     * Gets the memberships count.
     *
     * @param rid the rid
     * @return the memberships count
     */
    protected int getMembershipsCount(CcUser2RealmId rid) {
        // Despite the parameter name, this counts the roles of the given user id in userMap.
        return this.userMap.get(rid).size();
    }

    /**
     * Update user obj.
     *
     * @param cUser2RealmId the realm id of user to be updated
     * @param user the DAO object to update
     */
    protected void updateUserObj(CcUser2RealmId cUser2RealmId, CcUser2UserDAO user) {
        this.userCache.put(cUser2RealmId, user);
    }

    /**
     * Update role obj.
     *
     * @param rid the realm id of the role to be updated
     * @param role the DAO object to update
     */
    protected void updateRoleObj(CcUser2RealmId rid, CcUser2RoleDAO role) {
        this.roleCache.put(rid, role);
    }

    /**
     * Unassign user from role.
     *
     * @param cUser the c user
     * @param cRole the c role
     * @return the realm id of user, null if still user is member in other roles
     */
    protected CcUser2RealmId unassignUserFromRole(CcUser2RealmId cUser, CcUser2RealmId cRole) {
        // Both directions must be removed together. Once the user has no role left, its entry is
        // dropped and the user is invalidated, which also deletes it at storage. The return value
        // tells the caller which case happened.
        this.roleMap.remove(cRole, cUser);
        this.userMap.remove(cUser, cRole);
        if (!this.hasUserAny(cUser)) {
            // is a unassign from all roles remove it from user
            // list
            this.userMap.asMap().remove(cUser);
            this.userCache.invalidate(cUser);
            return cUser;
        }
        return null;
    }

    /**
     * Unassign user from role without delete.
     *
     * @param cUser the c user
     * @param cRole the c role
     */
    protected void unassignUserFromRoleWithoutDelete(CcUser2RealmId cUser, CcUser2RealmId cRole) {
        this.roleMap.remove(cRole, cUser);
        this.userMap.remove(cUser, cRole);
    }

    /**
     * Assign user to role.
     *
     * @param cUser the c user
     * @param cRole the c role
     */
    protected void assignUserToRole(CcUser2RealmId cUser, CcUser2RealmId cRole) {
        this.roleMap.get(cRole).add(cUser);
        this.userMap.get(cUser).add(cRole);
    }

    /**
     * Removes the user.
     *
     * @param cUserId the c user id
     * @return Realm Ids of the roles the user was member of
     * @throws CcUser2PersistenceDataException error during deletion at persistence layer
     * @throws ExecutionException error during loading data from database/persistence layer
     * @throws CcUser2IllegalArgumentException parameter values are corrupt
     * @throws CcUser2InvalidIdException the id is invalid
     */
    protected List<CcUser2RealmId> removeUser(CcUser2RealmId cUserId) throws ExecutionException, CcUser2InvalidIdException,
            CcUser2PersistenceDataException, CcUser2IllegalArgumentException {
        // A copy is made because get() returns a live view, and removing pairs while iterating
        // over that view would change it.
        Set<CcUser2RealmId> roles = this.userMap.get(cUserId);
        Set<CcUser2RealmId> rtRoles = new HashSet<>(roles);
        for (CcUser2RealmId roleId : rtRoles) {
            this.roleMap.remove(roleId, cUserId);
            this.userMap.remove(cUserId, roleId);
        }
        // Remove IP Mapping
        for (String ip : this.userCache.get(cUserId).getIpAddresses()) {
            this.ipMap.remove(ip);
        }
        // Remove Token mapping
        for (Map.Entry<String, String> tk : this.userCache.get(cUserId).getTokenMap().entrySet()) {
            this.tokenKeyMap.get(tk.getKey()).remove(tk.getValue());
        }
        // The user is invalidated last, which also deletes its stored record.
        this.userMap.removeAll(cUserId);
        this.userMap.asMap().remove(cUserId);
        this.userCache.invalidate(cUserId);
        return new ArrayList<>(rtRoles);
    }

    /**
     * Removes the user ip.
     *
     * @param cUserId the c user id
     * @param ip, the bind IP address
     * @throws ExecutionException the execution exception
     * @throws CcUser2InvalidIdException the cc user invalid id exception
     * @throws CcUser2IllegalArgumentException the cc user illegal argument exception
     * @throws CcUser2PersistenceDataException the cc user persistence data exception
     */
    protected void removeUserIp(CcUser2RealmId cUserId, String ip) throws ExecutionException, CcUser2InvalidIdException,
            CcUser2IllegalArgumentException, CcUser2PersistenceDataException {

        // The address is released only if it is bound to this user, so a call for another user's
        // address changes nothing.
        CcUser2RealmId boundUser = this.ipMap.get(ip);
        if (boundUser != null && boundUser.equals(cUserId)) {
            this.ipMap.remove(ip);
        }
    }

    /**
     * Delete role.
     *
     * @param ocRole the o c role
     * @return a list of the users of this role which are no longer member of any role
     * @throws ExecutionException the execution exception
     * @throws CcUser2InvalidIdException the cc user invalid id exception
     * @throws CcUser2PersistenceDataException the cc user persistence data exception
     * @throws CcUser2IllegalArgumentException the cc user illegal argument exception
     * @throws CcUser2DataBaseIntegrityException the cc user data base integrity exception
     */
    protected List<CcUser2RealmId> deleteRole(CcUser2RealmId ocRole) throws ExecutionException, CcUser2InvalidIdException,
            CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException {

        List<CcUser2RealmId> touchedUsers = new ArrayList<>();

        // Only userMap pairs change while iterating, so the live roleMap view stays stable. Users
        // left with no role are reported to the caller, who decides their fate; they are not
        // invalidated here.
        Set<CcUser2RealmId> users = this.roleMap.get(ocRole);
        for (CcUser2RealmId cUser2RealmId : users) {
            this.userMap.remove(cUser2RealmId, ocRole);
            if (!this.hasUserAny(cUser2RealmId)) {
                touchedUsers.add(cUser2RealmId);
            }
        }
        this.roleMap.removeAll(ocRole);
        this.roleMap.asMap().remove(ocRole);
        this.allRoles.remove(ocRole);
        // Invalidation deletes the role at storage through the removal listener.
        this.roleCache.invalidate(ocRole);
        return new ArrayList<>(touchedUsers);
    }

    /**
     * Load user from persistence.
     *
     * @param cUser2RealmId the c user 2 realm id
     * @return the cc user user dao
     * @throws CcUser2PersistenceDataException the cc user persistence data exception
     */
    private CcUser2UserDAO loadUserFromPersistence(CcUser2RealmId cUser2RealmId) throws CcUser2PersistenceDataException {
        return this.persistenceHandler.loadUserFromStorage(cUser2RealmId);
    }

    /**
     * Load role from persistence.
     *
     * @param cUser2RealmId the c user 2 realm id
     * @return the cc user role dao
     * @throws CcUser2PersistenceDataException the cc user persistence data exception
     * @throws CcUser2IllegalArgumentException the cc user illegal argument exception
     * @throws CcUser2DataBaseIntegrityException the cc user data base integrity exception
     */
    private CcUser2RoleDAO loadRoleFromPersistence(CcUser2RealmId cUser2RealmId) throws CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException {
        return this.persistenceHandler.loadRoleFromStorage(cUser2RealmId);
    }

    /**
     * Delete user from persistence.
     *
     * @param cUser2RealmId the c user 2 realm id
     * @throws CcUser2PersistenceDataException the cc user persistence data exception
     */
    private void deleteUserFromPersistence(CcUser2RealmId cUser2RealmId) throws CcUser2PersistenceDataException {
        // A false result from the handler becomes an exception, which the removal listener catches
        // and prints.
        if (this.persistenceHandler.deleteUserFromStorage(cUser2RealmId) == false) {
            throw new CcUser2PersistenceDataException("Deleting " + cUser2RealmId + " failed!");
        }
        return;
    }

    /**
     * Delete role from persistence.
     *
     * @param cUser2RealmId the c user 2 realm id
     * @throws CcUser2PersistenceDataException the cc user persistence data exception
     */
    private void deleteRoleFromPersistence(CcUser2RealmId cUser2RealmId) throws CcUser2PersistenceDataException {
        if (this.persistenceHandler.deleteRoleFromStorage(cUser2RealmId) == false) {
            throw new CcUser2PersistenceDataException("Deleting " + cUser2RealmId + " failed!");
        }
        return;
    }
}
