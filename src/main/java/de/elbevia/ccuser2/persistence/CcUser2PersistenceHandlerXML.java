package de.elbevia.ccuser2.persistence;

import de.elbevia.ccuser2.CcUser2ConfigProperties;
import de.elbevia.ccuser2.CcUser2ManagerModel;
import de.elbevia.ccuser2.CcUser2RealmId;
import de.elbevia.ccuser2.CcUser2RealmIdMap;
import de.elbevia.ccuser2.comparator.CcUser2Comparator;
import de.elbevia.ccuser2.exceptions.CcUser2DataBaseIntegrityException;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidTokenException;
import de.elbevia.ccuser2.exceptions.CcUser2MembershipException;
import de.elbevia.ccuser2.exceptions.CcUser2PersistenceDataException;
import de.elbevia.ccuser2.persistence.filesystem.CcUser2FileSystem;
import de.elbevia.ccuser2.persistence.xmldata.CcUser2RoleDefinition;
import de.elbevia.ccuser2.persistence.xmldata.CcUser2UserDefinition;
import de.elbevia.ccuser2.persistence.xmldata.CcUser2UserSecurity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

import javax.xml.bind.JAXBException;

import net.brarara.util.GenLog;

/**
 * User Management: XML persistence implementation.
 * <p/> Uses files for all data persistence.
 */
public class CcUser2PersistenceHandlerXML implements ICcUser2PersistenceHandler {

    /** the file system */
    private CcUser2FileSystem fileSystem;
    /** config properties */
    private CcUser2ConfigProperties configProperties;
    /** time stamp of last db update */
    private static long lastUpdateTimeStamp = System.nanoTime();
    /** DB version */
    private static float version = 0;
    /** flag to activate repair mode */
    private boolean repairDbIntegrity = false;
    private CcUser2DataCacheWorker dataManager;
    /** the user management model */
    private CcUser2ManagerModel model = null;



    // constructor
    public CcUser2PersistenceHandlerXML(){}


    /** Initializes the storage
     * @param model the user management model, may be null
     * @param options - unused in xml
     * @throws CcUser2DataBaseIntegrityException
     */
    @Override
    public void init(CcUser2ManagerModel model, Object options) throws
            CcUser2DataBaseIntegrityException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {

        // With a null model, the handler builds its own file system and default config properties.
        // In that case broadcastOnDataBaseIntegrityError cannot be called, and unhashed passwords
        // are not hashed on load.
        this.model =  model;
        if(model!=null) {
            this.fileSystem = model.getFileSystem();
            // The shared version is reset only when a model is supplied. The load methods then
            // rebuild it from the stored files.
            version = 0;
            this.configProperties = model.getConfigProperties();
        }
        else {
            fileSystem = new CcUser2FileSystem();
            try {
                // An IOException here is only printed, so init still completes with a file system
                // that may not be initialized.
                fileSystem.init(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.configProperties = new CcUser2ConfigProperties();
        }
        lastUpdateTimeStamp = System.nanoTime();

        // The cache worker is created here but only filled by load() or
        // loadRolesAndIgnoreDataBaseIntegrityCheck(). Any lookup before one of those runs sees an
        // empty cache.
        dataManager = new CcUser2DataCacheWorker(this.configProperties);

    }


    /** Shuts down the storage to release all resources.
     * @throws CcUser2Exception
     */
    public void shutdown() throws CcUser2Exception {
        // The cache is shut down before the file system it reads from. After this, every method
        // that uses dataManager or fileSystem needs a new init call.
        if(this.dataManager!=null) this.dataManager.shutdown();
        this.dataManager = null;
        this.model = null;
        if(this.fileSystem!=null) this.fileSystem.shutdown();
        this.fileSystem = null;

    }


    /** Loads user and roles data from storage*/
    public synchronized void load() throws
            CcUser2DataBaseIntegrityException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {

        // The cache must be filled first, because the master hash check below runs over the role
        // ids the cache holds.
        this.dataManager.init(this);

        try {
            // The role master hash covers the whole set of role realm ids. A role file added or
            // removed outside this class makes the check fail even when every single role file is
            // intact.
            if (configProperties.isDbIntegrityActive() && !fileSystem.checkRoleMasterHash(dataManager.getAllRoleRealmIds())) {
                model.broadcastOnDataBaseIntegrityError();
                throw new CcUser2DataBaseIntegrityException();
            }
        } catch (IOException e) {
            // An IOException during the master check stops the load, so the check never counts
            // as passed.
            e.printStackTrace();
            throw new CcUser2PersistenceDataException(e.getMessage());
        }

        lastUpdateTimeStamp = System.nanoTime();

    }

    /** Clears the data cache. */
    public synchronized void cleanCache() {
        this.dataManager.clearCache();
    }

    /** Sets the db version to the given value. Impacted by this change are all loaded users and roles.
     * @param version
     * @throws CcUser2MembershipException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     */
    public void setDataBaseVersion(float version) throws CcUser2MembershipException, CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException {

        try {
            // The static version is set before the cached objects are updated. If that update
            // throws ExecutionException, the new version stays set but the cached objects may
            // still carry the old one.
            CcUser2PersistenceHandlerXML.version = version;
            this.dataManager.setDataBaseVersionForAll(version);
            GenLog.dumpFormattedMessage("User Management: DB-Version updated to: " + CcUser2PersistenceHandlerXML.version);
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /** get the db version
     * @return version
     */
    public float getDataBaseVersion() {
        return version;
    }


    /** Reads all users and returns a map */
    public Map<CcUser2RealmId,CcUser2UserDAO> preLoadUsers() throws
            CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException {

        // Each user file is read, then written back and rehashed. This leaves the file in the
        // current format, with its hash matching what is now on disk.
        Map<CcUser2RealmId, CcUser2UserDAO> mapUsers = new HashMap<>();
        for(File f: fileSystem.listFiles(fileSystem.getUserDirectoryName())) {
            CcUser2UserDAO u = loadUserFromStorage(f);
            // A null user is skipped. That happens for non-.xml files, hash mismatches (the file
            // is invalidated), and users without a password that is not disabled (their file is
            // deleted).
            if (u != null) {
                mapUsers.put(u.getRealmId(),u);
                CcUser2RealmId cur_realmId = u.getRealmId();
                float cur_version = u.getVersion();
                // This keeps the highest version seen so far. A file with a lower version never
                // lowers it.
                if (CcUser2PersistenceHandlerXML.version < cur_version) CcUser2PersistenceHandlerXML.version = cur_version;

                CcUser2UserDefinition ud = new CcUser2UserDefinition(u);
                ud.updateWithDAO(u);
                try {
                    // The hash is computed after the write, so it matches the rewritten file
                    // rather than the file as it was read.
                    ud.writeToFile(fileSystem, cur_realmId);
                    if (configProperties.isDbIntegrityActive()) fileSystem.hashUser(cur_realmId);
                }
                catch (JAXBException e1 ) {
                    // A failure to write any one user stops the whole preload. Users processed
                    // earlier have already been rewritten.
                    throw new CcUser2PersistenceDataException(e1.getMessage());
                }
                catch (IOException e1 ) {
                    throw new CcUser2PersistenceDataException(e1.getMessage());
                }

            }
        }

        return mapUsers;
    }


    /**
     * Same rewrite-and-rehash pass as preLoadUsers, but it returns only the ids. Despite the name,
     * hash checks still run unless repair mode is active.
     */
    public Set<CcUser2RealmId> loadUsersAndIgnoreDataBaseIntegrityCheck() throws
            CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException {

        Set<CcUser2RealmId> userRealmIds = new HashSet<>();

        for(File f: fileSystem.listFiles(fileSystem.getUserDirectoryName())) {
            CcUser2UserDAO u = loadUserFromStorage(f);
            if (u != null) {

                userRealmIds.add(u.getRealmId());

                CcUser2RealmId cur_realmId = u.getRealmId();
                float cur_version = u.getVersion();
                if (CcUser2PersistenceHandlerXML.version < cur_version) CcUser2PersistenceHandlerXML.version = cur_version;

                CcUser2UserDefinition ud = new CcUser2UserDefinition(u);
                ud.updateWithDAO(u);
                try {
                    ud.writeToFile(fileSystem, cur_realmId);
                    // Rehashing here makes a file that was read in repair mode pass the hash check
                    // on the next normal load.
                    if (configProperties.isDbIntegrityActive()) fileSystem.hashUser(cur_realmId);
                }
                catch (JAXBException e1 ) {
                    throw new CcUser2PersistenceDataException(e1.getMessage());
                }
                catch (IOException e1 ) {
                    throw new CcUser2PersistenceDataException(e1.getMessage());
                }

            }
        }

        return userRealmIds;

    }


    /** Reads all roles and returns a map */
    public Map<CcUser2RealmId, CcUser2RoleDAO> preLoadRoles() throws
            CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException {

        // Unlike users, roles are only read here and not written back, so their files and hashes
        // stay as they are on disk.
        Map<CcUser2RealmId, CcUser2RoleDAO> mapRoles = new HashMap<>();
        for(File f: fileSystem.listFiles(fileSystem.getRolesDirectoryName())) {
            CcUser2RoleDAO r = loadRoleFromStorage(f);
            if(r!=null)  {

                float cur_version = r.getVersion();
                if(CcUser2PersistenceHandlerXML.version < cur_version) CcUser2PersistenceHandlerXML.version = cur_version;
                mapRoles.put(r.getRealmId(),r);

            }
        }

        return mapRoles;
    }


    /**
     * Like preLoadRoles, but it returns only the ids and fills the cache at the end. Hash checks
     * still run unless repair mode is active.
     */
    public Set<CcUser2RealmId> loadRolesAndIgnoreDataBaseIntegrityCheck() throws
            CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException {

        Set<CcUser2RealmId> roleRealmIds = new HashSet<>();

        for(File f: fileSystem.listFiles(fileSystem.getRolesDirectoryName())) {
            CcUser2RoleDAO r = loadRoleFromStorage(f);
            if(r!=null)  {

                float cur_version = r.getVersion();
                if(CcUser2PersistenceHandlerXML.version < cur_version) CcUser2PersistenceHandlerXML.version = cur_version;
                roleRealmIds.add(r.getRealmId());

            }
        }

        // load into cache -->
        this.dataManager.init(this);

        return roleRealmIds;
    }


    @Override
    public void activateRepairDbIntegrityMode() {
        this.repairDbIntegrity = true;
    }

    @Override
    public void deactivateRepairDbIntegrityMode() {
        this.repairDbIntegrity = false;
    }

    @Override
    public boolean requiresFilesystem() {
        return true;
    }

    @Override
    public boolean isExternalData() {
        return false;
    }

    /**
     * Creates a new role and inserts it into the storage
     *
     * @param realmId i.e. my.role.definitive
     * @param name
     * @param description
     * @param active      true false
     * @return
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2DataBaseIntegrityException
     */
    @Override
    public CcUser2RoleDAO createRole(CcUser2RealmId realmId, String name, String description,
                                     boolean active) throws
            CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException {

        // A name and a description are required, but empty strings are accepted.
        if(name==null || description==null) throw new CcUser2IllegalArgumentException();

        // Only an empty id is rejected here. realmId itself must be non-null, because getId is
        // called on it without a check.
        if(realmId.getId().length()<=0) throw new CcUser2InvalidIdException(realmId.getId());

        return dataManager.createRole(realmId, name, description, active);
    }


    /**
     * Creates a new user an inserts it into the storage
     *
     * @param userRealmID
     * @param name
     * @param description
     * @param hashedPassword
     * @param passwordDisabled
     * @param active           true false
     * @return
     * @throws CcUser2DataBaseIntegrityException
     */
    @Override
    public CcUser2UserDAO createUser(CcUser2RealmId realmId,
                                     CcUser2RealmId userRealmID, String name, String description, String hashedPassword,
                                     boolean active, boolean passwordDisabled) throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException {

        // A null hashed password is allowed only when the password is disabled.
        if (realmId==null || userRealmID==null || name == null || description == null ||(hashedPassword == null && !passwordDisabled)) {
            throw new CcUser2IllegalArgumentException();
        }

        // An empty user id is rejected, while an empty id for the realm is not checked here.
        if (userRealmID.getId().length() <= 0) {
            throw new CcUser2InvalidIdException(userRealmID.getId());
        }

        return dataManager.createUser(realmId, userRealmID, name, description, hashedPassword, active, passwordDisabled);

    }


    /**
     * Copies a role with the given realmId to a new role with a new realmId
     *
     * @param newName     (can be null)
     * @param realmId
     * @param newRealmId
     * @param copyMember
     * @param copyRights
     * @return
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     */
    public void copyRole(CcUser2RealmId realmId, CcUser2RealmId newRealmId, String newName, String newDescription,
                              boolean copyMember, boolean copyRights) throws
            CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException {

        if (realmId==null || newRealmId==null) {
            throw new CcUser2IllegalArgumentException();
        }

        // A CcUser2MembershipException from copying members is only printed. The caller cannot
        // tell a full copy from a partial one.
        try {
            this.dataManager.copyRole(realmId,newRealmId,newName, newDescription, copyMember,copyRights);
        } catch (CcUser2MembershipException e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies a user with the given realmId to a new user with new Realm Id
     *
     * @param realmId
     * @param newName     (can be null)
     * @return
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     */
    public void copyUser(CcUser2RealmId realmId, CcUser2RealmId newRealmId, String newName, String newDescription) throws
            CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException {

        if (realmId==null || newRealmId==null) {
            throw new CcUser2IllegalArgumentException();
        }

        this.dataManager.copyUser(realmId,newRealmId,newName, newDescription);

    }

    /**
     * Gets a role with the given realm Id
     *
     * @param realmId role realm id
     */
    @Override
    public CcUser2RoleDAO getRole(CcUser2RealmId realmId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {

        // The realm id is checked here, and every other lookup is left to the cache.
        if (realmId == null)
            throw new CcUser2IllegalArgumentException(null);

        return this.dataManager.getRole(realmId);
    }

    /**
     * Gets a use by the given realm id
     *
     * @param realmId user realm id
     */
    @Override
    public CcUser2UserDAO getUser(CcUser2RealmId realmId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {

        if (null == realmId) {
            throw new CcUser2IllegalArgumentException(null);
        }

        return dataManager.getUser(realmId);
    }

    /**
     * Checks whether a role with the given realmId exists or not.
     *
     * @return true if role exiissts false otherwise
     */
    public boolean hasRole(CcUser2RealmId realmId) {
        return this.dataManager.hasRole(realmId);
    }

    /**
     * Checks whether a user with the give realmId exists or not.
     *
     * @return true if user exists false otherwise
     */
    public boolean hasUser(CcUser2RealmId realmId) {
        // An invalid id is reported as "no such user" rather than as an exception.
        try {
            return dataManager.hasUser(realmId);
        } catch (CcUser2InvalidIdException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns all roles as a map.
     *
     * @param sortMode - unused for XML persistence - list not sorted
     * @return a map with roles or null on failure
     */
    public Map<String, CcUser2RoleDAO> getAllRolesAsMap(int sortMode) {

        // Stays null if the cache lookup fails, so callers must handle a null map.
        HashMap<String, CcUser2RoleDAO> hmRoles = null;
        try {
            hmRoles = this.dataManager.getAllRoles();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return hmRoles;
    }

    /**
     * Returns all roles related to the user with given realmID as a map.
     *
     * @param sortMode - unused for XML persistence - list not sorted
     * @return a map with roles or null on failure
     */
    public Map<String, CcUser2RoleDAO> getAllRolesAsMap(CcUser2RealmId realmId, int sortMode) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        // The null check sits inside the try, but CcUser2IllegalArgumentException is not caught
        // here, so it still reaches the caller. Only ExecutionException turns into a null return.
        try {
            if (null == realmId) {
                throw new CcUser2IllegalArgumentException(null);
            }
            return this.dataManager.getAllRoles(realmId);
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns all users as a map.
     *
     * @param sortMode - unused for XML persistence
     * @return a map with users or null on failure
     */
    public Map<String, CcUser2UserDAO> getAllUsersAsMap(int sortMode) {
        HashMap<String, CcUser2UserDAO> hmRoles = null;
        try {
            // The sort mode argument is ignored, and sort mode 1 is always passed to the cache.
            hmRoles = this.dataManager.getAllUser(1);
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return hmRoles;
    }

    /**
     * Returns all users related to the role with given realmID as a map.
     *
     * @param sortMode - unused for XML persistence - list not sorted
     * @return a map with users
     */
    public Map<String, CcUser2UserDAO> getAllUsersAsMap(CcUser2RealmId realmId, int sortMode) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        // Unlike the other map getters, this one throws instead of returning null, because no
        // ExecutionException is caught.
        if (null != realmId) {
            return this.dataManager.getAllUser(realmId);
        } else {
            throw new CcUser2IllegalArgumentException(null);
        }
    }

    /**
     * Returns the total number of roles stored at the storage
     */
    @Override
    public int getRoleCount() {
        return dataManager.getRoleCount();
    }

    /**
     * Returns the total number of users stored at the storage
     */
    @Override
    public int getUserCount() {
        return dataManager.getUserCount();
    }

    @Override
    public ArrayList<String> getAllRoleIds() {
        try {
            // The map is copied into a new list, so changes to the list do not affect the cache
            // map. The list is null if the cache lookup fails.
            return new ArrayList<>(this.dataManager.getAllRoles().keySet());
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns all user realm ids
     *
     * @param sortMode the sort mode passed to the data cache
     * @return an array - list with user realm ids
     */
    public ArrayList<String> getAllUserIds(int sortMode) {

        try {
            // Unlike getAllRoleIds, the sort mode is passed to the cache here, so the key order
            // depends on what the cache returns for that mode.
            return new ArrayList<>(this.dataManager.getAllUser(sortMode).keySet());
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns all role realm ids for the given user
     *
     * @param realmId the user realm id
     * @return an array - list with role realm ids
     */
    public ArrayList<String> getAllRoleIds(CcUser2RealmId realmId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {

        if (null != realmId) {

            List<String> lstUserRoles = null;

            // The cache result is copied into a new list, so callers may modify the returned list.
            return new ArrayList<>(dataManager.getUserRoles(realmId));

        } else {
            throw new CcUser2IllegalArgumentException(null);
        }

    }


    /**
     * Returns all user realm ids for the given role
     *
     * @param sortMode the sort mode passed to the data cache
     * @return an array - list with user realm ids
     */
    public ArrayList<String> getAllUserIds(CcUser2RealmId realmId, int sortMode) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        if (null != realmId) {
            return new ArrayList<>(dataManager.getRoleUser(realmId, sortMode));
        } else {
            throw new CcUser2IllegalArgumentException(null);
        }
    }


    /**
     * Returns all roles related to the user with given realm Id,
     * sorted by the given sort mode.
     *
     * @param sortMode the sort mode, 0 for no sorting
     * @return an array - list with role objects
     */
    public ArrayList<CcUser2RoleDAO> getAllRolesAsList(CcUser2RealmId realmId, int sortMode) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        // A null realm id means "all roles" here, not an error, which is different from the map
        // variant.
        ArrayList<CcUser2RoleDAO> lstRoles = null;

        try {
            if (null == realmId) {
                lstRoles = dataManager.getAllRolesAsList();
            } else {
                lstRoles = dataManager.getAllRolesAsList(realmId);
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        // Sort list
        if (sortMode != 0) {
            Collections.sort(lstRoles, CcUser2Comparator.getSortedListComparator(sortMode));
        }
        return lstRoles;
    }

    /**
     * Returns all roles  sorted by the given sort mode.
     * Roles are represented as DAO objects.
     *
     * @param sortMode the sort mode, 0 for no sorting
     * @return an array - list with role objects
     */
    public ArrayList<CcUser2RoleDAO> getAllRolesAsList(int sortMode) {
        ArrayList<CcUser2RoleDAO> lstRoles = null;

        try {
            // The null realm id selects all roles. The two catches cannot be reached from the null
            // path, but they are required by the throws clause.
            lstRoles = getAllRolesAsList(null, sortMode);
        } catch (CcUser2InvalidIdException e) {
            e.printStackTrace();
        } catch (CcUser2IllegalArgumentException e) {
            e.printStackTrace();
        }
        return lstRoles;
    }


    /**
     * Returns all users related to the role with given realm Id,
     * sorted by the given sort mode.
     *
     * @param sortMode the sort mode, 0 for no sorting
     * @return an array - list with user objects
     */
    public ArrayList<CcUser2UserDAO> getAllUsersAsList(CcUser2RealmId realmId, int sortMode) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {
        ArrayList<CcUser2UserDAO> lstUser = null;

        try {
            // A null realm id means "all users".
            if (null == realmId) {
                lstUser = dataManager.getAllUsersAsList();
            } else {
                lstUser = dataManager.getAllUsersAsList(realmId);
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        // Sort list
        if (sortMode != 0) {
            Collections.sort(lstUser, CcUser2Comparator.getSortedListComparator(sortMode));
        }
        return lstUser;
    }

    /**
     * Returns all users  sorted by the given sort mode.
     * Users are represented as DAO objects.
     *
     * @param sortMode the sort mode, 0 for no sorting
     * @return an array - list with user objects
     */
    public ArrayList<CcUser2UserDAO> getAllUsersAsList(int sortMode) {
        ArrayList<CcUser2UserDAO> lstUsers = null;
        try {
            lstUsers = getAllUsersAsList(null, sortMode);
        } catch (CcUser2InvalidIdException e) {
            e.printStackTrace();
        } catch (CcUser2IllegalArgumentException e) {
            e.printStackTrace();
        }
        return lstUsers;
    }


    /**
     * Gets the internal attribute (i.e. BatchBase64EnDeCoder)mapped
     * to the given key
     *
     * @param realmId with key
     * @param key     name of attribute
     * @return attribute value
     */
    public String getAttributeValue(CcUser2RealmId realmId, String key) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2PersistenceDataException {

        String value = null;

        try {

            // Both the realm id and the key must be non-null. A missing attribute comes back as
            // null from the cache.
            if (null == realmId || key == null) {
                throw new CcUser2IllegalArgumentException(null);
            }

            value = this.dataManager.getAttributeValue(realmId, key);

        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return value;
    }


    /**
     * Returns all effective permissions related to the given realm ids
     *
     * @param realmIds with the given realm ids
     * @return list with all permissions related to the user
     */
    public List<String> assembleEffectiveUserPermissions(Set<CcUser2RealmId> realmIds) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        // No null check is made here, and the set is passed to the cache unchanged.
        return this.dataManager.assembleEffectiveUserPermissions(realmIds);
    }


    /**
     * Returns all permissions related to the user whom realm Id is given
     *
     * @param realmId with the given realm id
     * @return list with all permissions related to the user
     */
    public List<String> getUserPermissions(CcUser2RealmId realmId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {

        List<String> lstPermissions = null;

        try {

            if (null == realmId) {
                throw new CcUser2IllegalArgumentException(null);
            }

            // A null list means the cache lookup failed. An empty list means the user has no
            // permissions.
            lstPermissions = this.dataManager.getUserPermissions(realmId);

        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return lstPermissions;
    }


    /**
     * Gets the effective permissions (not negative)
     * related to the given user realm Id.
     *
     * @param realmId the realm id to search for.
     * @return list with permissions, null on failure
     */
    public List<String> getUserEffectivePermissions(CcUser2RealmId realmId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {

        List<String> lstPermissions = null;

        try {

            if (null == realmId) {
                throw new CcUser2IllegalArgumentException(null);
            }

            lstPermissions = this.dataManager.getUserEffectivePermissions(realmId);

        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return lstPermissions;

    }

    /**
     * Gets the negative permissions related to the given user realm Id.
     *
     * @param realmId the realm id to search for.
     * @return list with permissions, null on failure
     */
    public List<String> getUserNegativePermissions(CcUser2RealmId realmId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {

        List<String> lstPermissions = null;


        try {

            if (null == realmId) {
                throw new CcUser2IllegalArgumentException(null);
            }

            lstPermissions = this.dataManager.getUserNegativePermissions(realmId);

        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return lstPermissions;

    }

    /**
     * Gets the internal permissions (i.e. ccApp.Cal.admin)
     * related to the role with he given role realm Id.
     *
     * @param realmId the realm id to search for.
     * @return list with permissions, null on failure
     */
    public List<String> getRolePermissions(CcUser2RealmId realmId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {

        List<String> lstPermissions = null;

        try {

            if (null == realmId) {
                throw new CcUser2IllegalArgumentException(null);
            }

            lstPermissions = this.dataManager.getRolePermissions(realmId);

        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return lstPermissions;

    }

    /**
     * Gets the negative permissions related to the given role realm Id.
     *
     * @param realmId the realm id to search for.
     * @return list with permissions, null on failure
     */
    public List<String> getRoleNegativePermissions(CcUser2RealmId realmId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {

        List<String> lstPermissions = null;


        try {

            if (null == realmId) {
                throw new CcUser2IllegalArgumentException(null);
            }

            lstPermissions = this.dataManager.getRoleNegativePermissions(realmId);

        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return lstPermissions;

    }

    /**
     * Gets the effective permissions (not negative)
     * related to the given role realm Id.
     *
     * @param realmId the realm id to search for.
     * @return list with permissions, null on failure
     */
    public List<String> getRoleEffectivePermissions(CcUser2RealmId realmId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException {

        List<String> lstPermissions = null;

        try {

            if (null == realmId) {
                throw new CcUser2IllegalArgumentException(null);
            }

            lstPermissions = this.dataManager.getRoleEffectivePermissions(realmId);

        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return lstPermissions;

    }

    /**
     * Gets the user from storage, who is assigned to the token
     */
    public CcUser2UserDAO getUserByToken(String tokenKey, String token) throws CcUser2IllegalArgumentException, CcUser2InvalidTokenException {

        CcUser2UserDAO userDAO = null;

        try {

            // Only the token key is checked. A null token is passed on to the cache.
            if (tokenKey == null) {
                throw new CcUser2IllegalArgumentException(null);
            }

            userDAO = this.dataManager.getUserByToken(tokenKey, token);

        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return userDAO;

    }

    /**
     * Gets the number of role member ships
     */
    public int getMembershipsCount(CcUser2RealmId realmId) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        // A result of -1 means the cache lookup failed, so it is different from a real count of 0.
        int count = -1;

        try {

            if (null == realmId) {
                throw new CcUser2IllegalArgumentException(null);
            }

            count = this.dataManager.getMembershipsCount(realmId);

        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return count;

    }

    /**
     * Checks whether the role with the given realm id has
     * fewer than two memberships.
     */
    public boolean isLastMember(CcUser2RealmId realmId, CcUser2RealmId roleRealmId) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {

        // The first argument is not used, and the result depends only on the role. "Last member"
        // means a count below 2, so a count of 0, 1 or -1 (failed lookup) all return true.
        return this.getMembershipsCount(roleRealmId) < 2;
    }

    /**
     * Checks whether the given user is member of the given role or not.
     *
     * @param userRealmId
     * @param roleRealmId
     * @return true if user is member of the given role otherwise false
     */
    public boolean isMemberOf(CcUser2RealmId userRealmId, CcUser2RealmId roleRealmId) {

        // The cache call takes the role first and the user second, which is the reverse of this
        // method's parameter order.
        return dataManager.hasRoleMember(roleRealmId, userRealmId);

    }

    public boolean hasActiveRoles(CcUser2RealmId realmId){
        try {
            // A failed lookup reads as "no active roles".
            return dataManager.hasActiveRoles(realmId);
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Gets the corresponding user id from the given ip address
     *
     * @param ip
     * @return the user id who is logged in with this ip or null if the ip isn't bound to a user.
     */
    @Override
    public CcUser2RealmId getUserIdByIp(String ip) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {

        // The ip string is passed unchanged, so the lookup depends on an exact string match in the
        // cache.
        if (ip != null) {

            return dataManager.getUserIdByIp(ip);
        } else {
            throw new CcUser2IllegalArgumentException(null);
        }

    }

    /**
     * Gets the name (role or user name) for the given realm id
     */
    @Override
    public String getNameFromId(CcUser2RealmId realmId) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException {
        String name = null;


        try {

            if (null == realmId) {
                throw new CcUser2IllegalArgumentException(null);
            }

            name = this.dataManager.getNameFromId(realmId);

        } catch (ExecutionException e) {
            e.printStackTrace();
        }


        return name;
    }

    /**
     * Gets the user management home directory
     */
    @Override
    public File getHomeDirectory() {
        // Reads from fileSystem, which is null after shutdown.
        return fileSystem.getHomeDirectory();
    }

    /**
     * Gets the roles home directory.
     */
    public File getRolesHomeDirectory() {
        return fileSystem.getRolesDirectory();
    }

    /**
     * Gets the users home directory.
     */
    public File getUsersHomeDirectory() {
        return fileSystem.getUsersDirectory();
    }

    /**
     * Gets the timestamp indicating the recent update of roles and users data.
     *
     * @return timeStamp of the recent update
     */
    @Override
    public long getLastUpdateTimeStamp(CcUser2RealmId realmId) {

        // one global timestamp, the realmId is ignored

        return CcUser2PersistenceHandlerXML.lastUpdateTimeStamp;
    }

    /**
     * Updates a role with the given realm Id with the data object.
     * <p/>
     * <b>IMPORTANT: </b> Every set data object is updated
     * <p/>
     * The lastupdate attribute of the returned DAO is undefined!
     *
     * @return updated role data object or null on failure
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2DataBaseIntegrityException
     */
    @Override
    public CcUser2RoleDAO updateRole(CcUser2RealmId realmId, CcUser2RoleDAO roleDAO) throws
            CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException {

        CcUser2RoleDAO updateRole = null;

        // Both arguments must be non-null.
        if (roleDAO != null && realmId != null) {

            try {
                // The timestamp is set before the update, so it moves even if the update then
                // fails.
                CcUser2PersistenceHandlerXML.lastUpdateTimeStamp = System.nanoTime();
                // The cache result is wrapped in a new DAO, so the caller's changes do not reach
                // the cached object. If a membership or execution error occurs, null is returned.
                updateRole = new CcUser2RoleDAO(this.dataManager.updateRole(realmId, roleDAO));
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (CcUser2MembershipException e) {
                e.printStackTrace();
            }


        } else {
            throw new CcUser2IllegalArgumentException(null);
        }

        return updateRole;

    }

    /**
     * Updates a user with the given realm Id with the data object.
     * <p/>
     * <b>IMPORTANT: </b> Every set data object value is updated!
     * <p/>
     * The lastupdate attribute of the returned DAO is undefined!
     *
     * @return the updated user data object or null on failure
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2DataBaseIntegrityException
     */
    @Override
    public CcUser2UserDAO updateUser(CcUser2RealmId realmId, CcUser2UserDAO userDAO) throws
            CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException {

        if (userDAO != null && realmId != null) {

            try {
                // Unlike updateRole, this path does not refresh the timestamp here, and the cache
                // result is returned directly rather than as a copy.
                return this.dataManager.updateUser(realmId, userDAO);
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        } else {
            throw new CcUser2IllegalArgumentException(null);
        }
        return null;

    }

    /**
     * Updates the user password.
     * <p/>
     * The password is not changed if it is disabled for the user.
     *
     * @return updated user data object
     * @throws CcUser2InvalidIdException if no user with the given realm id could be found
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2DataBaseIntegrityException
     */
    @Override
    public CcUser2UserDAO updateUserPassword(CcUser2RealmId realmId, String hashedPassword) throws
            CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException, CcUser2DataBaseIntegrityException {

        // This throws CcUser2InvalidIdException for an unknown user, but a null realm id is not
        // checked before getId is called.
        if (dataManager.hasUser(realmId)) {

            // Works on a copy of the cached user. The cache is replaced only after the file and
            // hash are written, so a failed write leaves the cache unchanged.
            CcUser2UserDefinition userDefNew = new CcUser2UserDefinition(dataManager.getUser(realmId));

            // don't set password if its disabled!
            if (!userDefNew.isPasswordDisabled()) userDefNew.setHashedPassword(hashedPassword);


            try {
                userDefNew.writeToFile(fileSystem, realmId);
                // The hash must follow the write. If the order were reversed, the next load would
                // see a mismatch and invalidate the file.
                if (configProperties.isDbIntegrityActive()) fileSystem.hashUser(realmId);
                dataManager.updateUserObjInCache(realmId, userDefNew.toUserDAO());
            } catch (JAXBException e1) {
                throw new CcUser2PersistenceDataException(e1.getMessage());
            } catch (IOException e1) {
                throw new CcUser2PersistenceDataException(e1.getMessage());
            }

            // A second DAO is built from the definition, so it is a separate object from the one
            // now held in the cache.
            return userDefNew.toUserDAO();

        } else {
            throw new CcUser2InvalidIdException(realmId.getId());
        }

    }


    /**
     * Adds a token to the user storage.
     *
     * @param userId   the user id
     * @param tokenId  the token id
     * @param tokenKey the key to classify the token
     * @return the given tokenKey, or null on failure.
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2DataBaseIntegrityException
     */
    @Override
    public String createToken(CcUser2RealmId userId, String tokenId, String tokenKey) throws
            CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException {

        try {

            // The user must already exist. A missing user raises CcUser2InvalidIdException, which
            // is not caught here.
            if (!dataManager.hasUser(userId)) {
                throw new CcUser2InvalidIdException(userId.getId());
            }


            CcUser2UserDefinition userDefNew = new CcUser2UserDefinition(dataManager.getUser(userId));
            userDefNew.addToken(tokenId, tokenKey);
            // The token is registered in the cache before the file is written. If the write fails,
            // the cache already holds the token while the file does not.
            dataManager.addUserToken(userId, tokenId, tokenKey);

            try {
                userDefNew.writeToFile(fileSystem, userId);
                if (configProperties.isDbIntegrityActive()) fileSystem.hashUser(userId);
                dataManager.updateUserObjInCache(userId, userDefNew.toUserDAO());
                // On success the caller gets its own token key back. A null return means an
                // ExecutionException occurred.
                return tokenKey;
            } catch (JAXBException e1) {
                throw new CcUser2PersistenceDataException(e1.getMessage());
            } catch (IOException e1) {
                throw new CcUser2PersistenceDataException(e1.getMessage());
            }


        } catch (ExecutionException e) {
            e.printStackTrace();
        }


        return null;
    }

    /**
     * Deletes a token from the storage which is located by the given token, token key.
     *
     * @param token    - the token to be deleted
     * @return true if deleted otherwise false
     */
    @Override
    public boolean deleteToken(String token, String tokenKey) throws
            ExecutionException, CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException {

        return dataManager.deleteToken(token, tokenKey);

    }

    @Override
    public boolean deleteTokenWithUserId(CcUser2RealmId realmId, String tokenKey) throws
            ExecutionException, CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException {

        return dataManager.deleteTokenWithUserId(realmId, tokenKey);
    }

    /**
     * Deletes all given tokens from the storage
     *
     * @param tokens - the tokens to be deleted
     * @return true if all tokens could be deleted otherwise false
     */
    @Override
    public boolean deleteAllTokens(CcUser2RealmId realmId, List<String> tokens) throws
            ExecutionException, CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException {

        return dataManager.deleteAllTokens(realmId, tokens);
    }


    @Override
    public String getTokenByTokenKey(CcUser2RealmId realmId, String tokenKey) throws CcUser2DataBaseIntegrityException {
        return this.dataManager.getTokenByTokenKey(realmId, tokenKey);
    }

    @Override
    public boolean setUserRoles(Set<String> roleIds, CcUser2RealmId realmId) throws
            CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2DataBaseIntegrityException {

        // false is also returned when the cache call fails with ExecutionException.
        boolean result = false;
        if (roleIds != null) {

            try {

                result = this.dataManager.setUserRoles(roleIds, realmId);

            } catch (ExecutionException e) {
                e.printStackTrace();
            }

        } else {
            throw new CcUser2IllegalArgumentException(null);
        }


        return result;
    }

    /**
     * Assigns an user to a given role.
     *
     * @param realmId
     * @param roleRealmId
     * @param doInitUser
     * @return list with all assigned users
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2DataBaseIntegrityException
     */
    @Override
    public List<String> assignUser(CcUser2RealmId realmId, CcUser2RealmId roleRealmId, boolean doInitUser) throws
            CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2MembershipException, CcUser2DataBaseIntegrityException {

        List<String> lstAssignedUsers = null;

        if (roleRealmId != null && realmId != null) {

            try {

                // doInitUser is passed to the cache unchanged, and its effect is decided there.
                lstAssignedUsers = this.dataManager.assignUserToRole(realmId, roleRealmId, doInitUser);

            } catch (ExecutionException e) {
                e.printStackTrace();
            }

        } else {
            throw new CcUser2IllegalArgumentException(null);
        }

        return lstAssignedUsers;

    }

    /**
     * Unassigns an user to a given role.
     *
     * @param realmId
     * @param roleRealmId
     * @param doInitUser
     * @return list with all unassigned users
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2MembershipException
     * @throws CcUser2DataBaseIntegrityException
     */
    @Override
    public List<String> unassignUser(CcUser2RealmId realmId, CcUser2RealmId roleRealmId, boolean doInitUser) throws
            CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2MembershipException, CcUser2DataBaseIntegrityException {

        List<String> lstUnAssignedUsers = null;

        if (roleRealmId != null && realmId != null) {

            try {

                lstUnAssignedUsers = this.dataManager.unassignUserFromRole(realmId, roleRealmId, doInitUser);

            } catch (ExecutionException e) {
                e.printStackTrace();
            }

        } else {
            throw new CcUser2IllegalArgumentException(null);
        }

        return lstUnAssignedUsers;

    }


    /**
     * Adds and (or) replaces permissions given to the desired global realm id
     * (a role or an user).
     *
     * @param realmId - the realm id to set permissions (roles or users)
     * @param permissions to be set - the permissions
     * @return all added set permissions.
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2DataBaseIntegrityException
     */
    @Override
    public List<String> setPermissions(CcUser2RealmId realmId, String[] permissions) throws
            CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException, CcUser2DataBaseIntegrityException {

        // The single & evaluates both null checks every time. Both must be non-null to proceed.
        if ((realmId != null) & (permissions != null)) {
            // The timestamp moves before the cache call, so it changes even if the call then
            // throws.
            CcUser2PersistenceHandlerXML.lastUpdateTimeStamp = System.nanoTime();
            return dataManager.setPermissions(realmId, permissions);
        } else
            throw new CcUser2IllegalArgumentException(null);
    }

    /**
     * Adds and (or) replaces negative permissions given to the desired global realm id
     * (a role or an user).
     *
     * @param realmId - the realm id to set permissions (roles or users)
     * @param permissions to be set - the permissions
     * @return list with all added negative
     * permissions.
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2DataBaseIntegrityException
     */
    @Override
    public List<String> setNegativePermissions(CcUser2RealmId realmId, String[] permissions) throws
            CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException, CcUser2DataBaseIntegrityException {

        if ((realmId != null) & (permissions != null)) {
            CcUser2PersistenceHandlerXML.lastUpdateTimeStamp = System.nanoTime();
            return dataManager.setNegativePermissions(realmId, permissions);
        } else
            throw new CcUser2IllegalArgumentException(null);

    }

    /**
     * Adds a permission to a role or a user.
     *
     * @param realmId role or user real - m id
     * @param permission
     * @return Set containing all permissions now
     * declared to this role with given realmId.
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2DataBaseIntegrityException
     */
    @Override
    public List<String> addPermission(CcUser2RealmId realmId, String permission)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException {

        if ((realmId != null) & (permission != null)) {
            CcUser2PersistenceHandlerXML.lastUpdateTimeStamp = System.nanoTime();
            return dataManager.addPermission(realmId, permission);
        } else
            throw new CcUser2IllegalArgumentException(null);
    }

    /**
     * Adds a negative permission to a role or a user.
     *
     * @param realmId role or user realm id
     * @param permission
     * @return list containing all permissions now
     * declared to this role with given realmId.
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2DataBaseIntegrityException
     */
    @Override
    public List<String> addNegativePermission(CcUser2RealmId realmId, String permission)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException {

        if ((realmId != null) & (permission != null)) {
            CcUser2PersistenceHandlerXML.lastUpdateTimeStamp = System.nanoTime();
            return dataManager.addNegativePermission(realmId, permission);
        } else
            throw new CcUser2IllegalArgumentException(null);
    }

    /**
     * Renames a single permission to a new name.
     *
     * @param oldName - old Name (i.e. ccApp.cal.user)
     * @param newName - new name (i.e. ccApp.cal.uses)
     * @return all affected (realmIds) roles and users, or null on failure.
     */
    @Override
    public List<String> renamePermission(String oldName, String newName)
            throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException {

        // Neither name is checked here. A null return means an ExecutionException occurred.
        try {
            return dataManager.renamePermission(oldName, newName);
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Adds a list of permissions (String array) to a role or a user .
     *
     * @param realmId     for which we add the permission
     * @param permissions to be added
     * @return Set with all new permissions assigned to the
     * role or the user with the given realmId.
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2DataBaseIntegrityException
     */
    @Override
    public List<String> addPermissions(CcUser2RealmId realmId, String[] permissions)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException {

        if ((realmId != null) & (permissions != null)) {
            CcUser2PersistenceHandlerXML.lastUpdateTimeStamp = System.nanoTime();
            return dataManager.addPermissions(realmId, permissions);
        } else
            throw new CcUser2IllegalArgumentException(null);

    }

    /**
     * Adds a list of negative permissions (String array) to a role or a user .
     *
     * @param realmId     for which we add the permission
     * @param permissions to be added
     * @return Set with all new permissions assigned to the
     * role or the user with the given realmId.
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2DataBaseIntegrityException
     */
    @Override
    public List<String> addNegativePermissions(CcUser2RealmId realmId, String[] permissions)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException {

        if ((realmId != null) & (permissions != null)) {
            CcUser2PersistenceHandlerXML.lastUpdateTimeStamp = System.nanoTime();
            return dataManager.addNegativePermissions(realmId, permissions);
        } else
            throw new CcUser2IllegalArgumentException(null);

    }

    /**
     * Removes a given permission from a role or a user.
     *
     * @param realmId
     * @param permission to be removed
     * @return Set with all new permissions assigned to the
     * role or the user with the given realmId.
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2DataBaseIntegrityException
     */
    @Override
    public List<String> removePermission(CcUser2RealmId realmId, String permission)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException {

        if ((realmId != null) & (permission != null)) {
            CcUser2PersistenceHandlerXML.lastUpdateTimeStamp = System.nanoTime();
            return dataManager.removePermission(realmId, permission);
        } else
            throw new CcUser2IllegalArgumentException(null);

    }

    /**
     * Removes a given negative permission from a role or a user.
     *
     * @param realmId
     * @param permission to be removed
     * @return Set with all new permissions assigned to the
     * role or the user with the given realmId.
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2DataBaseIntegrityException
     */
    @Override
    public List<String> removeNegativePermission(CcUser2RealmId realmId, String permission)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException {

        if ((realmId != null) & (permission != null)) {
            CcUser2PersistenceHandlerXML.lastUpdateTimeStamp = System.nanoTime();
            return dataManager.removeNegativePermission(realmId, permission);
        } else
            throw new CcUser2IllegalArgumentException(null);

    }

    /**
     * Removes all given permissions from a role or a user.
     *
     * @param realmId
     * @param permissions to be removed
     * @return Set with all new permissions assigned to the
     * role or the user with the given realmId.
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2DataBaseIntegrityException
     */
    @Override
    public List<String> removePermissions(CcUser2RealmId realmId, String[] permissions)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException {

        if ((realmId != null) & (permissions != null)) {
            CcUser2PersistenceHandlerXML.lastUpdateTimeStamp = System.nanoTime();
            return dataManager.removePermissions(realmId, permissions);
        } else
            throw new CcUser2IllegalArgumentException(null);

    }

    /**
     * Removes a given negative permissions from a role or a user.
     *
     * @param realmId
     * @param permissions to be removed
     * @return Set with all new permissions assigned to the
     * role or the user with the given realmId.
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2DataBaseIntegrityException
     */
    @Override
    public List<String> removeNegativePermissions(CcUser2RealmId realmId, String[] permissions)
            throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException {

        if ((realmId != null) & (permissions != null)) {
            CcUser2PersistenceHandlerXML.lastUpdateTimeStamp = System.nanoTime();
            return dataManager.removeNegativePermissions(realmId, permissions);
        } else
            throw new CcUser2IllegalArgumentException(null);

    }


    /**
     * Removes the attribute from the storage
     *
     * @return true if the attribute was removed, otherwise false
     */
    @Override
    public boolean removeAttribute(CcUser2RealmId realmId, String key) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException, CcUser2DataBaseIntegrityException {

        // false is also returned when the cache call fails with ExecutionException.
        boolean removed = false;
        try {

            if (null == realmId || key == null) {
                throw new CcUser2IllegalArgumentException(null);
            }

            removed = this.dataManager.removeAttribute(realmId, key);

        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return removed;

    }


    /**
     * Sets the attribute and store it to the persistence layer
     *
     * @param realmId with the user id
     * @param key     the key
     * @param value   the value
     */
    @Override
    public void setAttribute(CcUser2RealmId realmId, String key, String value) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException, CcUser2DataBaseIntegrityException {

        try {
            if (null == realmId || key == null) {
                throw new CcUser2IllegalArgumentException(null);
            }
            // A null value is passed on to the cache. Only the realm id and the key are checked.
            this.dataManager.setAttribute(realmId, key, value);
        } catch (ExecutionException e) {
            e.printStackTrace();
        }


    }


    /**
     * This method updates only the login time.
     *
     * @param realmId with the user id
     * @return the user data object with updates login times.
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2DataBaseIntegrityException
     */
    public CcUser2UserDAO updateLoginTime(CcUser2RealmId realmId) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2DataBaseIntegrityException {

        CcUser2UserDAO userDAO = null;
        try {
            if (null == realmId) {
                throw new CcUser2IllegalArgumentException(null);
            }
            // Returns null if the cache call fails.
            userDAO = this.dataManager.updateLoginTime(realmId);


        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return userDAO;
    }


    /**
     * Deletes the role.
     *
     * @param realmId       role realm id
     * @param roleRealmId2 assign users to this role before delete the current role
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2DataBaseIntegrityException
     * @throws CcUser2MembershipException
     */
    public void deleteRole(CcUser2RealmId realmId, CcUser2RealmId roleRealmId2, boolean doInitializeRoleName) throws CcUser2InvalidIdException,
            CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException, CcUser2MembershipException {

        try {

            // Only ExecutionException is caught. Membership and integrity errors reach the caller,
            // and in that case the timestamp below is not updated.
            this.dataManager.deleteRole(realmId, roleRealmId2, doInitializeRoleName);
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        // The timestamp is refreshed after the call, even when the deletion failed with
        // ExecutionException.
        CcUser2PersistenceHandlerXML.lastUpdateTimeStamp = System.nanoTime();
    }

    /**
     * Deletes the user.
     *
     * @param userRealmId user realm id
     * @throws CcUser2InvalidIdException
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2DataBaseIntegrityException
     */
    public void deleteUser(CcUser2RealmId userRealmId) throws
            CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException {


        try {
            dataManager.deleteUser(userRealmId);
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        CcUser2PersistenceHandlerXML.lastUpdateTimeStamp = System.nanoTime();

    }

    /**
     * Deletes all expired users from the storage.
     *
     * @return a list with all deleted users
     */
    @Override
    public List<String> deleteExpiredUsers() throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException {

        List<String> lstDeletedUsers = null;

        try {
            lstDeletedUsers = dataManager.deleteExpiredUsers();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return lstDeletedUsers;
    }


    /**
     * Checks whether the user expired, optionally updating the expiry.
     *
     * @param realmId         to be checked
     * @param updateIndicator there checking and updating occurs.
     * @return true if the user expired otherwise false.
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2InvalidIdException
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2DataBaseIntegrityException
     */
    @Override
    public boolean isUserExpired(CcUser2RealmId realmId, boolean updateIndicator) throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException {

        boolean isExpired = false;


        try {

            // A failed cache lookup reads as "not expired".
            isExpired = this.dataManager.isUserExpired(realmId, updateIndicator);

        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return isExpired;

    }


    ///////////////////////////////////////////////////////////////////
    //                       Storage methods                         //
    ///////////////////////////////////////////////////////////////////

    /**
     * Writes an initialized user to storage,
     *
     * @param realmId
     * @param userName
     * @param description
     * @param activate
     * @return
     * @throws CcUser2PersistenceDataException
     */
    public synchronized CcUser2UserDAO writeUserToStorage(CcUser2RoleDAO roleDAO, CcUser2RealmId realmId,
                                                          String userName, String description, String hashedPassword,
                                                          long creationMillis, boolean activate, boolean passwordDisabled) throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException {

        // Writes a brand-new user and adds it as a member of roleDAO. The role must already exist
        // on disk.
        CcUser2PersistenceHandlerXML.lastUpdateTimeStamp = System.nanoTime();


        // Only id, password and password flag go through the definition. The other fields are set
        // on the DAO and merged back before writing.
        CcUser2UserDefinition userDef = new CcUser2UserDefinition();
        userDef.setId(realmId.getId());
        userDef.setHashedPassword(hashedPassword);
        userDef.setPasswordDisabled(passwordDisabled);
        CcUser2UserDAO userDAO = userDef.toUserDAO();

        userDAO.setName(userName);
        userDAO.setDescription(description);
        userDAO.setActive(activate);
        userDAO.setCreated(creationMillis);
        userDAO.setLastupdate(creationMillis);
        // New users take the current shared version, which is the highest one found during
        // loading.
        userDAO.setVersion(getDataBaseVersion());


        // An existing user directory with the same id is removed first, so the new user replaces
        // the old one completely, including its tokens.
        if (fileSystem.existsUser(realmId)) fileSystem.rmdir(realmId, fileSystem.getUserDirectoryName());

        // A false result from mkdir is treated as a storage failure, and the message shows the
        // path of the user file.
        if (fileSystem.mkdir(realmId, fileSystem.getUserDirectoryName())) {


            // The role file is updated before the user file. If the role does not exist, nothing
            // is written for the user, but the directory created above remains.
            if (fileSystem.existsRole(roleDAO.getRealmId())) {
                try {
                    roleDAO.addMember(realmId.getId());
                    new CcUser2RoleDefinition(roleDAO).writeToFile(fileSystem, roleDAO.getRealmId());
                    if (configProperties.isDbIntegrityActive()) {
                        fileSystem.hashRole(roleDAO.getRealmId());
                        // The master hash is built from the cached role ids. The role already
                        // exists there, so its id is already part of the set.
                        fileSystem.hashRoleMaster(this.dataManager.getAllRoleRealmIds());
                    }
                } catch (JAXBException e1) {
                    throw new CcUser2PersistenceDataException(e1.getMessage());
                } catch (IOException e1) {
                    throw new CcUser2PersistenceDataException(e1.getMessage());
                }
            } else throw new CcUser2PersistenceDataException(roleDAO.getId());

            try {
                // The DAO values (name, description, active flag, times, version) are merged into
                // the definition just before writing.
                userDef.updateWithDAO(userDAO);
                userDef.writeToFile(fileSystem, userDAO.getRealmId());
                // The user hash is written after the user file, so the next load's check compares
                // against the new content.
                if (configProperties.isDbIntegrityActive()) fileSystem.hashUser(userDAO.getRealmId());
            } catch (JAXBException e1) {
                throw new CcUser2PersistenceDataException(e1.getMessage());
            } catch (IOException e1) {
                throw new CcUser2PersistenceDataException(e1.getMessage());
            }
        } else {
            throw new CcUser2PersistenceDataException(userDef.getFile().toString());
        }

        return userDAO;

    }


    public synchronized CcUser2RoleDAO writeRoleToStorage(CcUser2RealmId realmId, String name, String description,
                                                          long creationMillis, boolean activate) throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException {

        CcUser2PersistenceHandlerXML.lastUpdateTimeStamp = System.nanoTime();

        // initialize new role with its id
        CcUser2RoleDefinition roleDef = new CcUser2RoleDefinition();
        // The definition starts out empty apart from the id. Everything else comes from the DAO
        // set up below.
        roleDef.setId(realmId.getId());

        // set new values in dao
        CcUser2RoleDAO roleDAO = roleDef.toRoleDAO();
        roleDAO.setName(name);
        roleDAO.setDescription(description);
        roleDAO.setActive(activate);
        // New roles take the current shared version.
        roleDAO.setVersion(getDataBaseVersion());
        roleDAO.setCreated(creationMillis);
        roleDAO.setLastupdate(creationMillis);

        // write role to storage
        roleDef.updateWithDAO(roleDAO);

        try {
            // write to file
            roleDef.writeToFile(fileSystem, realmId);
            if (configProperties.isDbIntegrityActive()) {
                // write hash files
                fileSystem.hashRole(realmId);
                // The new role is not yet in the cache, so its id is added to a copy of the cached
                // ids. Without it the next master hash check would fail. The TreeSet copy leaves
                // the cache's own set unchanged.
                Set<CcUser2RealmId> roleRealmIds = new TreeSet<>(dataManager.getAllRoleRealmIds());
                roleRealmIds.add(realmId);
                fileSystem.hashRoleMaster(roleRealmIds);
            }
        } catch (JAXBException e1) {
            throw new CcUser2PersistenceDataException(e1.getMessage());
        } catch (IOException e1) {
            throw new CcUser2PersistenceDataException(e1.getMessage());
        }

        return roleDAO;

    }
    
    

    public synchronized CcUser2RoleDAO copyRoleAtStorage(CcUser2RoleDAO roleDAO, String newId, String newName, String newDescription,
                                                         boolean copyMember, boolean copyRights) throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException {

        CcUser2PersistenceHandlerXML.lastUpdateTimeStamp = System.nanoTime();

        // init role def
        CcUser2RoleDefinition newRoleDef = new CcUser2RoleDefinition(roleDAO);

        // set new role id attributes
        newRoleDef.setId(newId);
        // A null new name keeps the source role's name.
        newRoleDef.setName(newName==null?roleDAO.getName():newName);
        // newRoleDef was built from roleDAO, so a null new description keeps the source role's
        // description.
        newRoleDef.setDescription(newDescription==null?newRoleDef.getDescription():newDescription);
        long creationTime = System.currentTimeMillis();
        // The copy gets fresh creation and update times instead of the source role's.
        newRoleDef.setCreated(creationTime);
        newRoleDef.setLastupdate(creationTime);

        // reset member and right if necessary
        if (!copyMember) newRoleDef.removeAllRoleMember();
        if (!copyRights) {
            newRoleDef.removeAllRolePermissions();
            newRoleDef.removeAllNegativeRolePermissions();
        }

        // write to storage
        try {

            // The new id is mapped through CcUser2RealmIdMap, so writing and hashing use the same
            // realm id object.
            newRoleDef.writeToFile(fileSystem,CcUser2RealmIdMap.getRealmId(newId));
            if (configProperties.isDbIntegrityActive()) {
                fileSystem.hashRole(CcUser2RealmIdMap.getRealmId(newId));
                // The master hash uses the cached role ids. The copied role is only included if
                // the caller has already added it to the cache.
                fileSystem.hashRoleMaster(this.dataManager.getAllRoleRealmIds());
            }
        } catch (JAXBException e1) {
            throw new CcUser2PersistenceDataException(e1.getMessage());
        } catch (IOException e1) {
            throw new CcUser2PersistenceDataException(e1.getMessage());
        }

        return newRoleDef.toRoleDAO();

    }

    public synchronized CcUser2UserDAO copyUserAtStorage(CcUser2UserDAO userDAO, List<CcUser2RoleDAO> lstAssignedRoles,
                                                         String newId, String newName, String newDescription) throws CcUser2PersistenceDataException, CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException {

        CcUser2PersistenceHandlerXML.lastUpdateTimeStamp = System.nanoTime();

        // All three must be non-null. Even on the error path the timestamp has already moved.
        if (userDAO != null && lstAssignedRoles != null && newId != null) {

            CcUser2UserDefinition newUserDef = new CcUser2UserDefinition(userDAO);
            // The password-disabled flag is set again explicitly from the source user.
            newUserDef.setPasswordDisabled(userDAO.isPasswordDisabled());

            newUserDef.setId(newId);
            newUserDef.setName(newName==null?newUserDef.getName():newName);
            newUserDef.setDescription(newDescription==null?newUserDef.getDescription():newDescription);
            long creationTime = System.currentTimeMillis();
            newUserDef.setCreated(creationTime);
            newUserDef.setLastupdate(creationTime);
            // Tokens are never copied, so the new user starts without any sessions from the source
            // user.
            newUserDef.removeAllTokens();

            try {
                newUserDef.writeToFile(fileSystem, CcUser2RealmIdMap.getRealmId(newUserDef.getId()));
                // The hash is written right after the user file, before any role is changed.
                if (configProperties.isDbIntegrityActive()) fileSystem.hashUser(CcUser2RealmIdMap.getRealmId(newUserDef.getId()));

                // Each role gains the new id as a member, is rewritten through updateRoleAtStorage
                // (which also refreshes the master hash), and its cache entry is replaced. A
                // failure partway leaves the roles processed earlier already updated.
                for (CcUser2RoleDAO role : lstAssignedRoles) {
                    role.addMember(newId);
                    dataManager.updateRoleObjInCache(role.getRealmId(), updateRoleAtStorage(role.getRealmId(),role));
                }

            } catch (JAXBException e1) {
                throw new CcUser2PersistenceDataException(e1.getMessage());
            } catch (IOException e1) {
                throw new CcUser2PersistenceDataException(e1.getMessage());
            }

            return newUserDef.toUserDAO();
        } else {
            throw new CcUser2IllegalArgumentException(null);
        }

    }

    private CcUser2RoleDAO loadRoleFromStorage(File xml) throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException {

        // Only .xml files count as roles. replace removes every ".xml" in the name, so "admin.xml"
        // becomes the id "admin".
        if (xml.getName().endsWith(".xml")) {
            return this.loadRoleFromStorage(CcUser2RealmIdMap.getRealmId(xml.getName().replace(".xml", "")));
        } else return null;
    }

    /**
     * Loads the role from the storage,
     * does not return any users assigned to the role.
     *
     * @param realmId the role realm id to be loaded.
     * @return Initialized RoleDAO object.
     */
    public synchronized CcUser2RoleDAO loadRoleFromStorage(CcUser2RealmId realmId) throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2DataBaseIntegrityException {
        if(fileSystem.existsRole(realmId)) {
            CcUser2RoleDefinition roleDefinition = null;
            try {
                // A role with a bad hash fails the whole load with an exception, while a user with
                // a bad hash is only skipped. In repair mode the check is skipped. model must be
                // non-null here, since the broadcast is called on it.
                if(configProperties.isDbIntegrityActive() && !this.repairDbIntegrity && !fileSystem.checkRoleHash(realmId)) {
                    GenLog.dumpErrorMessage(new CcUser2DataBaseIntegrityException().getMessage());
                    this.model.broadcastOnDataBaseIntegrityError();
                    throw new CcUser2DataBaseIntegrityException();
                }
                roleDefinition = CcUser2RoleDefinition.readFromFile(fileSystem,realmId);
                long time = System.currentTimeMillis();
                // A creation or update time of 0 is read as "missing" and replaced with the
                // current time. The change lives only in the returned DAO, not in the file.
                if (roleDefinition.getCreated() == 0) roleDefinition.setCreated(time);
                if (roleDefinition.getLastupdate() == 0) roleDefinition.setLastupdate(time);
                try {
                    // An invalid id gives a null result, which the callers skip.
                    return roleDefinition.toRoleDAO();
                } catch (CcUser2InvalidIdException e){ // only logged, null is returned
                    e.printStackTrace();
                }
            } catch (JAXBException e1) {
                throw new CcUser2PersistenceDataException(e1.getMessage());
            } catch (IOException e1) {
                throw new CcUser2PersistenceDataException(e1.getMessage());
            }
        }

        return null;
    }

    private synchronized CcUser2UserDAO loadUserFromStorage(File xml) throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException {

        // Only .xml files count as users. Other files in the directory give null.
        if (xml.getName().endsWith(".xml")) {
            return this.loadUserFromStorage(CcUser2RealmIdMap.getRealmId(xml.getName().replace(".xml", "")));
        } else return null;

    }

    /**
     * Loads the user from the storage
     *
     * @param realmId the users realmid
     * @return the user dao object or null if the user could not be found.
     * @throws CcUser2PersistenceDataException
     * @throws CcUser2DataBaseIntegrityException
     */
    public synchronized CcUser2UserDAO loadUserFromStorage(CcUser2RealmId realmId) throws CcUser2PersistenceDataException, CcUser2DataBaseIntegrityException {

        CcUser2UserDAO userDAO = null;

        if(fileSystem.existsUser(realmId)) {

            CcUser2UserDefinition userDefinition = null;
            try {

                // The hash check runs only when integrity checking is on and repair mode is off.
                boolean invalidUserFile = configProperties.isDbIntegrityActive() &&
                        !this.repairDbIntegrity &&
                                !fileSystem.checkUserHash(realmId);

                if(invalidUserFile) {
                    GenLog.dumpErrorMessage("CcUser2: User ["+realmId+"] not loaded. Hash sum does not match.");
                    // The user file is invalidated and null is returned. Loading continues with
                    // the other users.
                    this.fileSystem.invalidateUserFile(realmId);
                    return userDAO;
                }

                // load user from xml file
                userDefinition = CcUser2UserDefinition.readFromFile(fileSystem, realmId);

                // get user security
                CcUser2UserSecurity security = userDefinition.getUserSecurity();

                // A user that has no password, and whose password is not disabled, cannot log in.
                // Its directory is deleted from storage, and a failed delete is turned into an
                // exception.
                if (!security.hasPassword() && !security.isPasswordDisabled()) {
                    GenLog.dumpErrorMessage("CcUser2: User [" + userDefinition.getId() + "] not loaded. Cant init user from xml without password!");
                    if(!deleteUserFromStorage(realmId)){
                        throw new CcUser2PersistenceDataException("Deleting "+realmId+" failed!");
                    }
                    else {
                        GenLog.dumpFormattedMessage("User Management: User "+realmId+" deleted.");
                    }
                    return userDAO;
                }

                // A plaintext password from the file is hashed here, in memory only. preLoadUsers
                // then writes the hashed form back. Without a model the password is left as it is.
                if(security.isUnhashed() && this.model!=null ) {
                    userDefinition.setHashedPassword(this.model.hash(security.getUnhashedPassword()));
                }

                long time = System.currentTimeMillis();
                // A missing (0) creation or update time is filled with the current time.
                if (userDefinition.getCreated() == 0) userDefinition.setCreated(time);
                if (userDefinition.getLastupdate() == 0) userDefinition.setLastupdate(time);
                try {
                    userDAO = userDefinition.toUserDAO();
                } catch (CcUser2InvalidIdException e){ // only logged, null is returned
                    e.printStackTrace();
                }
            } catch (JAXBException e1) {
                e1.printStackTrace();
                throw new CcUser2PersistenceDataException(e1.getMessage());
            } catch (IOException e) {
                throw new CcUser2PersistenceDataException(e.getMessage());
            } catch (CcUser2IllegalArgumentException e) {
                e.printStackTrace();
                return null;
            }
        }

        return userDAO;
    }


    public synchronized CcUser2UserDAO updateUserAtStorage(CcUser2RealmId realmId, CcUser2UserDAO userDAO) throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException {

        if (userDAO != null && realmId != null) {

            CcUser2UserDefinition userDef;
            // The caller's DAO is changed in place, and its last update time is set to now.
            userDAO.setLastupdate(System.currentTimeMillis());
            // An existing user is merged into the cached definition, so fields the DAO leaves
            // unset keep their stored values. An unknown user is written from the DAO alone. The
            // lookup uses the DAO's realm id, but the write goes to the realmId parameter.
            if (dataManager.hasUser(userDAO.getRealmId())) {
                userDef = new CcUser2UserDefinition(dataManager.getUser(realmId));
                userDef.updateWithDAO(userDAO);
            } else {
                userDef = new CcUser2UserDefinition(userDAO);
            }
            try {
                userDef.writeToFile(fileSystem, realmId);
                // The hash follows the write, so the stored hash matches the new file.
                if (configProperties.isDbIntegrityActive()) fileSystem.hashUser(realmId);
            } catch (JAXBException e) {
                throw new CcUser2PersistenceDataException(e.getMessage());
            } catch (IOException e1) {
                throw new CcUser2PersistenceDataException(e1.getMessage());
            }
            // The timestamp moves only after a successful write.
            CcUser2PersistenceHandlerXML.lastUpdateTimeStamp = System.nanoTime();

            return userDef.toUserDAO();

        } else {
            throw new CcUser2IllegalArgumentException(null);
        }


    }


    public synchronized CcUser2RoleDAO updateRoleAtStorage(CcUser2RealmId realmId, CcUser2RoleDAO roleDAO) throws CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2InvalidIdException, CcUser2DataBaseIntegrityException {

        if (roleDAO != null && realmId != null) {

            CcUser2RoleDefinition roleDef;
            roleDAO.setLastupdate(System.currentTimeMillis());
            // In both branches the definition is built from the DAO alone, so nothing is merged
            // from the cached role.
            if (dataManager.hasRole(roleDAO.getRealmId())) {
                roleDef = new CcUser2RoleDefinition(roleDAO);
                roleDef.updateWithDAO(roleDAO);
            } else {
                roleDef = new CcUser2RoleDefinition(roleDAO);
            }
            try {
                roleDef.writeToFile(fileSystem, realmId);
                if (configProperties.isDbIntegrityActive()) {
                    fileSystem.hashRole(realmId);
                    // The master hash is recomputed over the cached role ids on every role write.
                    fileSystem.hashRoleMaster(dataManager.getAllRoleRealmIds());
                }
            } catch (JAXBException e) {
                throw new CcUser2PersistenceDataException(e.getMessage());
            } catch (IOException e1) {
                throw new CcUser2PersistenceDataException(e1.getMessage());
            }
            CcUser2PersistenceHandlerXML.lastUpdateTimeStamp = System.nanoTime();

            return roleDef.toRoleDAO();

        } else {
            throw new CcUser2IllegalArgumentException(null);
        }

    }

    public synchronized boolean deleteRoleFromStorage(CcUser2RealmId realmId) throws CcUser2PersistenceDataException, CcUser2DataBaseIntegrityException {

        CcUser2PersistenceHandlerXML.lastUpdateTimeStamp = System.nanoTime();
        // The id mapping is removed even if rmdir fails. The returned flag is the only sign of
        // that failure.
        boolean deleted = fileSystem.rmdir(realmId,fileSystem.getRolesDirectoryName());
        CcUser2RealmIdMap.removeRealmId(realmId.getId());

        if (configProperties.isDbIntegrityActive()) {
            try {
                // The master hash is recomputed from the cache. The caller must have removed the
                // role from the cache already, or the next load's master check will fail. Errors
                // here are only printed.
                fileSystem.hashRoleMaster(this.dataManager.getAllRoleRealmIds());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (CcUser2IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        return deleted;

    }


    /**
     * Removes the id mapping and the user directory. No hash is recomputed, because user hashes
     * are kept per user and there is no user master hash.
     */
    public synchronized boolean deleteUserFromStorage(CcUser2RealmId realmId) throws CcUser2PersistenceDataException, CcUser2DataBaseIntegrityException {

        CcUser2PersistenceHandlerXML.lastUpdateTimeStamp = System.nanoTime();
        CcUser2RealmIdMap.removeRealmId(realmId.getId());
        return fileSystem.rmdir(realmId,fileSystem.getUserDirectoryName());

    }

}
