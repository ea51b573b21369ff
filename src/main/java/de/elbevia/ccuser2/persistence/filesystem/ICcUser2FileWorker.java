/*
 * Declares the file-level storage beneath the persistence handler: reading and writing role and
 * user definitions as XML, directory handling, backups, and hash bookkeeping for each role and
 * user. It also handles a master hash over a set of roles. The read and write methods declare
 * JAXBException and IOException, so XML binding failures reach the caller separately from I/O
 * errors.
 */
package de.elbevia.ccuser2.persistence.filesystem;

import de.elbevia.ccuser2.CcUser2ManagerModel;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2PersistenceDataException;
import de.elbevia.ccuser2.persistence.xmldata.CcUser2RoleDefinition;
import de.elbevia.ccuser2.persistence.xmldata.CcUser2UserDefinition;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import javax.xml.bind.JAXBException;

/**
 * Reads and writes the files of the user management. The String arguments are realm keys (the
 * lower-cased ids); CcUser2FileSystem picks the implementation by the config "filesystem.class".
 */
public interface ICcUser2FileWorker {

    /**
     * The second argument is typed Object and named fileStreamProvider; its accepted type is left
     * to the implementation.
     */
    void init(CcUser2ManagerModel model, Object fileStreamProvider) throws CcUser2Exception;

    void initFileSystem() throws CcUser2PersistenceDataException;

    boolean requiresFilesystem();

    void shutdown() throws CcUser2Exception;

    void close();

    /**
     * Declares no exception, unlike the hash methods below.
     */
    void clearHashCache();

    /**
     * Answers with a boolean and may also fail with IOException.
     */
    boolean backup(File filePath) throws IOException;

    boolean mkdir(String dirname, String basedir);

    boolean mkdir(String dirname);

    CcUser2RoleDefinition readRoleFromFile(String roleName) throws JAXBException, IOException;

    CcUser2UserDefinition readUserFromFile(String userName) throws JAXBException, IOException;

    File getHomeDirectory();

    File getRolesHomeDirectory();

    File getUsersHomeDirectory();

    String getRolesDirectoryName();

    String getUserDirectoryName();

    boolean existsUser(String userName);

    boolean existsRole(String roleName);

    Collection<File> listFiles(String subDirectory);

    /**
     * Returns the File that was written.
     */
    File writeRoleToFile(String roleName, CcUser2RoleDefinition role) throws JAXBException, IOException;

    File writeUserToFile(String userName, CcUser2UserDefinition user) throws JAXBException, IOException;

    void invalidateUserFile(String userName);

    /**
     * checkRoleHash and checkUserHash answer with a boolean; hashRole and hashUser return nothing.
     */
    boolean checkRoleHash(String roleName) throws IOException, CcUser2IllegalArgumentException;

    boolean checkUserHash(String userName) throws IOException, CcUser2IllegalArgumentException;

    void hashRole(String roleName) throws IOException, CcUser2IllegalArgumentException;

    void hashUser(String userName) throws IOException, CcUser2IllegalArgumentException;

    /**
     * The master hash takes a whole set of role keys, and repairHashes takes both the role and the
     * user key sets.
     */
    void hashRoleMaster(Set<String> allRolesHashSet) throws IOException, CcUser2IllegalArgumentException;

    void repairHashes(Set<String> allRolesHashSet, Set<String> allUserHashSet) throws IOException, CcUser2IllegalArgumentException;

    boolean checkRoleMasterHash(Set<String> allRolesHashSet) throws IOException, CcUser2IllegalArgumentException;

    /**
     * Returns the hash as a String and declares no exceptions.
     */
    String getUserHash(String userName);

    String getRoleHash(String roleName);

    boolean rmdir(String dirname, String basedir);

    boolean cleanHomeDirectory();
}
