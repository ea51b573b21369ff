/*
 * Fronts a pluggable ICcUser2FileWorker that does the file work for roles, users and their hashes;
 * most methods turn CcUser2RealmId values into keys and delegate. init must run first. It takes
 * the config properties from the model, or defaults when the model is null. It picks the worker
 * class named in the config when the Java version parses above 1.6, otherwise the simple worker,
 * and then initialises it. The write, backup, invalidation, rmdir and cleaning methods are
 * synchronized on this instance, while reads, mkdir, existence checks and hash methods are not.
 */
package de.elbevia.ccuser2.persistence.filesystem;

import de.elbevia.ccuser2.CcUser2ConfigProperties;
import de.elbevia.ccuser2.CcUser2ManagerModel;
import de.elbevia.ccuser2.CcUser2RealmId;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2PersistenceDataException;
import de.elbevia.ccuser2.persistence.xmldata.CcUser2RoleDefinition;
import de.elbevia.ccuser2.persistence.xmldata.CcUser2UserDefinition;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.JAXBException;

import net.brarara.util.GenLog;

public class CcUser2FileSystem {

    private CcUser2ConfigProperties props;

    /**
     * Starts as a simple worker so the field is non-null before init, which replaces or keeps it
     * and then calls its init.
     */
    private ICcUser2FileWorker fileWriter = new CcUser2SimpleFileWorker();

    public void init(CcUser2ManagerModel model) throws IOException {
        GenLog.dumpInfoMessage("##### User Management file system config");
        if (model != null) {
            this.props = model.getConfigProperties();
        }
        else {
            this.props = new CcUser2ConfigProperties();
        }
        // Only runtimes whose major.minor parses above 1.6 try the configured worker class.
        if (getJavaVersion() > 1.6) {
            GenLog.dumpDebugMessage("CcUser2: java -version > 1.6");
            fileWriter = loadFileWriter();
        }
        else {
            fileWriter = fileWriter instanceof CcUser2SimpleFileWorker ? fileWriter : new CcUser2SimpleFileWorker();
        }
        try {
            // The model is passed on even when null; a worker CcUser2Exception is wrapped so that
            // init only declares IOException.
            fileWriter.init(model, null);
        }
        catch (CcUser2Exception e) {
            throw new IOException(e);
        }
    }

    public String getFileSystemClass() {
        return fileWriter.getClass().getCanonicalName();
    }

    /**
     * Reduces java.version to major.minor: "1.8.0_201" gives 1.8 and "11.0.2" gives 11.0, both
     * above 1.6, while "1.6.0_45" gives 1.6 and is not.
     */
    private static double getJavaVersion() {
        String version = System.getProperty("java.version");
        int pos = version.indexOf('.');
        if (pos >= 0) {
            // keep only major and minor part, e.g. "1.8" of "1.8.0_201"
            int secondPos = version.indexOf('.', pos + 1);
            if (secondPos >= 0) {
                return Double.parseDouble(version.substring(0, secondPos));
            }
        }
        // Reached with at most one dot: "17" parses as 17.0 and "1.8" as 1.8.
        return Double.parseDouble(version);
    }


    /**
     * Instantiates the class named by the filesystem-class property by reflection and falls back
     * to a new simple worker when that class is missing, cannot be instantiated or is not an
     * ICcUser2FileWorker.
     */
    private ICcUser2FileWorker loadFileWriter() {
        String filesystemclass = props.getFilesystemClass();
        GenLog.dumpDebugMessage("CcUser2: try to load Filesystem -> " + filesystemclass);
        try {
            // newInstance needs an accessible no-argument constructor; a failure is logged by the
            // catches below.
            Class clazz = Class.forName(filesystemclass);
            Object fs = clazz.newInstance();
            if (fs instanceof ICcUser2FileWorker) {
                return (ICcUser2FileWorker) fs;
            }
            else {
                GenLog.dumpDebugMessage("CcUser2: could not load Filesystem -> " + filesystemclass);
            }
        }
        catch (ClassNotFoundException e) {
            GenLog.dumpInfoMessage("CcUser2: Could not load : " + e.getLocalizedMessage() + " loading instead SimpleFileWorker");
        }
        catch (InstantiationException e) {
            GenLog.dumpErrorMessage("CcUser2: InstantiationException of: " + e.getLocalizedMessage());
        }
        catch (IllegalAccessException e) {
            GenLog.dumpErrorMessage("CcUser2: IllegalAccessException of: " + e.getLocalizedMessage());
        }
        GenLog.dumpDebugMessage("CcUser2: loading CcUser2SimpleFileWorker");
        // Reached on every path that did not return the loaded worker.
        return new CcUser2SimpleFileWorker();
    }

    public void shutdown() throws CcUser2Exception {
        if (fileWriter != null) {
            fileWriter.shutdown();
        }
    }

    public synchronized boolean backup(File backupDirectory) throws IOException {
        return fileWriter.backup(backupDirectory);
    }

    public synchronized void cleanHashCache() {
        fileWriter.clearHashCache();
    }

    public boolean mkdir(CcUser2RealmId realmId, String programm) {
        return fileWriter.mkdir(
                realmId.getKey(),
                programm);
    }

    /**
     * Ensures the realm key's directory under the roles directory exists before writing. If mkdir
     * returns false, the exception message is the roles directory name, a separator and the realm
     * id.
     */
    public synchronized File writeRoleToFile(CcUser2RealmId realmId, CcUser2RoleDefinition role) throws JAXBException, IOException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException {
        if (fileWriter.mkdir(realmId.getKey(), fileWriter.getRolesDirectoryName())) {
            try {
                return fileWriter.writeRoleToFile(realmId.getKey(), role);
            }
            catch (JAXBException e) {
                // Both failure types become CcUser2PersistenceDataException carrying only the
                // original message.
                throw new CcUser2PersistenceDataException(e.getMessage());
            }
            catch (IOException e) {
                throw new CcUser2PersistenceDataException(e.getMessage());
            }
        }
        else {
            throw new CcUser2PersistenceDataException(fileWriter.getRolesDirectoryName() + File.separator + realmId);
        }
    }

    /**
     * Same flow as writeRoleToFile, but under the user directory.
     */
    public synchronized File writeUserToFile(CcUser2RealmId userRealmId, CcUser2UserDefinition user) throws JAXBException, IOException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException {
        if (fileWriter.mkdir(userRealmId.getKey(), fileWriter.getUserDirectoryName())) {
            try {
                return fileWriter.writeUserToFile(userRealmId.getKey(), user);
            }
            catch (JAXBException e) {
                throw new CcUser2PersistenceDataException(e.getMessage());
            }
            catch (IOException e) {
                throw new CcUser2PersistenceDataException(e.getMessage());
            }
        }
        else {
            throw new CcUser2PersistenceDataException(fileWriter.getUserDirectoryName() + File.separator + userRealmId);
        }
    }

    public synchronized void invalidateUserFile(CcUser2RealmId realmId) {
        fileWriter.invalidateUserFile(realmId.getKey());
    }

    public CcUser2RoleDefinition readRoleFromFile(CcUser2RealmId realmId) throws JAXBException, IOException {
        return fileWriter.readRoleFromFile(realmId.getKey());
    }

    public CcUser2UserDefinition readUserFromFile(CcUser2RealmId realmId) throws JAXBException, IOException {
        return fileWriter.readUserFromFile(realmId.getKey());
    }

    public Collection<File> listFiles(String programm) {
        return fileWriter.listFiles(programm);
    }

    public File getHomeDirectory() {
        return fileWriter.getHomeDirectory();
    }

    public File getRolesDirectory() {
        return fileWriter.getRolesHomeDirectory();
    }

    public File getUsersDirectory() {
        return fileWriter.getUsersHomeDirectory();
    }


    public String getRolesDirectoryName() {
        return fileWriter.getRolesDirectoryName();
    }

    public String getUserDirectoryName() {
        return fileWriter.getUserDirectoryName();
    }

    public boolean checkUserHash(CcUser2RealmId id) throws IOException, CcUser2IllegalArgumentException {
        return fileWriter.checkUserHash(id.getKey());
    }

    public boolean checkRoleHash(CcUser2RealmId id) throws IOException, CcUser2IllegalArgumentException {
        return fileWriter.checkRoleHash(id.getKey());
    }

    /**
     * Keys are collected in a set, so realm ids sharing a key collapse into one entry before the
     * master hash check.
     */
    public boolean checkRoleMasterHash(Set<CcUser2RealmId> ids) throws IOException, CcUser2IllegalArgumentException {
        Set<String> keys = new HashSet<>();
        for (CcUser2RealmId id: ids) {
            keys.add(id.getKey());
        }
        return fileWriter.checkRoleMasterHash(keys);
    }

    public void hashRole(CcUser2RealmId id) throws IOException, CcUser2IllegalArgumentException {
        fileWriter.hashRole(id.getKey());
    }

    public void hashUser(CcUser2RealmId id) throws IOException, CcUser2IllegalArgumentException {
        fileWriter.hashUser(id.getKey());
    }

    public void hashRoleMaster(Set<CcUser2RealmId> ids) throws IOException, CcUser2IllegalArgumentException {
        Set<String> keys = new HashSet<>();
        for (CcUser2RealmId id: ids) {
            keys.add(id.getKey());
        }
        fileWriter.hashRoleMaster(keys);
    }

    /**
     * User and role ids are turned into separate key sets and then repaired in one worker call.
     */
    public void repairHashes(Set<CcUser2RealmId> ids, Set<CcUser2RealmId> roleIds) throws IOException, CcUser2IllegalArgumentException {
        Set<String> idsKeys = new HashSet<>();
        Set<String> roleIdsKeys = new HashSet<>();
        for (CcUser2RealmId id: ids) {
            idsKeys.add(id.getKey());
        }
        for (CcUser2RealmId id: roleIds) {
            roleIdsKeys.add(id.getKey());
        }
        fileWriter.repairHashes(idsKeys, roleIdsKeys);
    }

    public boolean existsUser(CcUser2RealmId id) {
        return fileWriter.existsUser(id.getKey());
    }

    public boolean existsRole(CcUser2RealmId id) {
        return fileWriter.existsRole((id.getKey()));
    }

    public synchronized boolean rmdir(CcUser2RealmId realmId, String programmDirectory) {
        return fileWriter.rmdir(realmId.getKey(), programmDirectory);
    }

    public synchronized boolean cleanHomeDirectory() {
        return fileWriter.cleanHomeDirectory();
    }

}
