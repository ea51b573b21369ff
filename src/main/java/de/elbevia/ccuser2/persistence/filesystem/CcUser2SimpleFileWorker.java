/*
 * Stores role and user definitions as XML files under a configured home directory, each in a
 * subdirectory named after it, and keeps SHA-512 integrity hashes of those files. init must run
 * first. It builds the JAXB contexts, resolves the directories from the configuration, creates the
 * role and user directories, unpacks a legacy zip archive if one is present, and creates the two
 * hash caches. Hashes are written through CcUser2FileHashVar objects from the buffered var map and
 * mirrored in the caches. The check methods recompute a file's hash and compare it with the cached
 * value; the role checks can also fall back to the persisted value. A master hash covers all role
 * hashes together, and backup zips the whole home directory.
 */
package de.elbevia.ccuser2.persistence.filesystem;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import de.elbevia.ccuser2.CcUser2ConfigProperties;
import de.elbevia.ccuser2.CcUser2ManagerModel;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2PersistenceDataException;
import de.elbevia.ccuser2.persistence.xmldata.CcUser2RoleDefinition;
import de.elbevia.ccuser2.persistence.xmldata.CcUser2UserDefinition;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import net.brarara.util.GenLog;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;

/**
 * Every path method builds on home_path and the two directory names that init sets, so nothing
 * here works on the real directories before init.
 */
class CcUser2SimpleFileWorker implements ICcUser2FileWorker {

    /**
     * Created at the end of init. It holds per-role hashes and the master hash under the fixed key
     * cc_file_system_integrity_roles_master_hash; shutdown and clearHashCache check it for null.
     */
    private CcUser2RoleHashCache               roleHashCache       = null;
    private CcUser2UserHashCache               userHashCache       = null;

    private String                             rolesDirectoryName;
    private String                             userDirectoryName;

    /**
     * Canonical form of the configured home directory; the roles and users directories are
     * children of it.
     */
    private File                               home_directory;
    private File                               roles_home_directory;
    private File                               users_home_directory;
    /**
     * String form of home_directory after init; until then it is "." and paths resolve against the
     * working directory.
     */
    private String                             home_path           = ".";

    /**
     * Source of the CcUser2FileHashVar objects, looked up by name plus directory. Every var taken
     * from it here is shut down right after use.
     */
    private CcUser2BufferdVarMap               ccUser2BufferdVarMap = new CcUser2BufferdVarMap();

    private static final  String XML_FILE_EXTENSION       = ".xml";
    /**
     * Matched against file names only, by listFiles, to pick definition files while descending
     * into all subdirectories.
     */
    private static final  String XML_FILE_FILTER_REGEX    = "^(.*?.xml)";

    /**
     * Gives a sortable timestamp prefix of year, month, day, hour, minute, second and
     * milliseconds, used to rename an existing backup and a migrated archive.
     */
    private final SimpleDateFormat dateFormat       = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");

    private JAXBContext                        jaxbRoleContext;
    private JAXBContext                        jaxbUserContext;

    /**
     * Recursively writes a file or directory tree into the zip. base is the entry path of the
     * parent. For a home "/data/ccuser" with base "", the root entry is "ccuser" and its children
     * get "ccuser/<child>".
     */
    private static void addFileToZip(final ZipArchiveOutputStream out, final String filePath, final String base)
            throws IOException {
        final File f = new File(filePath);
        final String entryName = base + f.getName();
        // The entry is opened before the type check. A directory therefore gets an empty entry
        // that is closed at once, before its children are added as separate entries.
        out.putArchiveEntry(new ZipArchiveEntry(f, entryName));
        if (f.isFile()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
                IOUtils.copy(fis, out);
                out.closeArchiveEntry();
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
        } else {
            out.closeArchiveEntry();
            // listFiles returns null for an unreadable directory; such a directory ends up as an
            // empty entry.
            final File[] children = f.listFiles();
            if (children != null) {
                for (final File child : children) {
                    addFileToZip(out, child.getAbsolutePath(), entryName + "/");
                }
            }
        }

    }

    /**
     * Synchronized so that a concurrent clearHashCache never sees half-assigned caches. It may be
     * called again; each call replaces the var map and both caches.
     */
    @Override
    public synchronized void init(final CcUser2ManagerModel model, final Object fileStreamProvider) throws CcUser2Exception {

        GenLog.dumpDebugMessage("CcUser2: init Filesystem -> CcUser2SimpleFileWorker");

        this.ccUser2BufferdVarMap = new CcUser2BufferdVarMap();

        try {
            jaxbRoleContext = JAXBContext.newInstance(CcUser2RoleDefinition.class);
            jaxbUserContext = JAXBContext.newInstance(CcUser2UserDefinition.class);

        } catch (final JAXBException e1) {
            // A failure here is only printed, so the contexts stay unset and later read or write
            // calls fail instead of init.
            e1.printStackTrace();
        }

        CcUser2ConfigProperties props = null;

        // Without a model, a default CcUser2ConfigProperties supplies the directory settings.
        if (model != null) {
            props = model.getConfigProperties();
        } else {
            props = new CcUser2ConfigProperties();
        }

        rolesDirectoryName = props.getRoleHomeDirectory();
        userDirectoryName = props.getUserHomeDirectory();

        try {
            // Canonicalizing removes "." and ".." parts, so all derived paths and the migration
            // archive name rest on the real directory name.
            home_directory = props.getHomeDirectory().getCanonicalFile();
            home_path = home_directory.toString();
        } catch (final IOException e) {
            throw new CcUser2Exception();
        }

        GenLog.dumpInfoMessage("Base path: "+home_path);
        GenLog.dumpInfoMessage("roles dir: "+rolesDirectoryName);
        GenLog.dumpInfoMessage("users dir: "+userDirectoryName+"\n");

        // Directory creation and migration run before the caches exist, so migration must not
        // touch any hash method. The caches are built last and take this worker as their source
        // for missing entries.
        this.initFileSystem();

        userHashCache = new CcUser2UserHashCache(this);
        roleHashCache = new CcUser2RoleHashCache(this);


    }

    @Override
    public void initFileSystem() throws CcUser2PersistenceDataException {

        roles_home_directory = new File(home_path+File.separator+rolesDirectoryName);
        users_home_directory = new File(home_path+File.separator+userDirectoryName);

        GenLog.dumpDebugMessage("CcUser2: "+roles_home_directory+" created");
        GenLog.dumpDebugMessage("CcUser2: "+users_home_directory+" created");

        // Creates each directory only when it is missing. A failed creation aborts with
        // CREATE_FAILED and the absolute path, before migration runs.
        if (!roles_home_directory.exists() && !roles_home_directory.isDirectory()) {

            final boolean mkdir = this.mkdir(rolesDirectoryName);
            if (!mkdir) {
                throw new CcUser2PersistenceDataException(
                        CcUser2PersistenceDataException.CREATE_FAILED,
                        roles_home_directory.getAbsolutePath());
            }
        }

        if (!users_home_directory.exists() && !users_home_directory.isDirectory()) {
            final boolean mkdir = this.mkdir(userDirectoryName);
            if (!mkdir) {
                throw new CcUser2PersistenceDataException(
                        CcUser2PersistenceDataException.CREATE_FAILED,
                        users_home_directory.getAbsolutePath());
            }
        }

        /*
         * Migrate users from a legacy zip archive
         */
        this.migrate();
    }

    /**
     * Looks for an archive named after the home directory inside the home directory itself. For
     * home "/data/ccuser" that is "/data/ccuser/ccuser.zip". The archive is extracted into the
     * home directory and then renamed.
     */
    private void migrate() {

        try {
            final File oldUserZip = new File(home_path+File.separator+home_directory.getName()+".zip");
            if (oldUserZip.exists()) {
                // Unzip
                this.unzip(oldUserZip, home_directory);
                // Rename migrated zip
                final String dateAsString = this.dateFormat.format(new Date(System.currentTimeMillis()));
                // The rename to "<timestamp>_<name>.zip.migrated" keeps the archive but stops
                // later inits from extracting it again. If extraction or the rename fails, the
                // error is only logged and init goes on.
                Files.move(oldUserZip, new File(home_path+File.separator+dateAsString+"_"+home_directory.getName()+".zip.migrated"));

            } else {
                GenLog.dumpDebugMessage("CcUser2: nothing to migrate.");
            }

        } catch (final IOException e) {
            GenLog.dumpErrorMessage("CcUser2: migration from user.zip failed");
        }

    }

    /**
     * Extracts every entry of the archive below targetPath, creating directories as needed. An
     * entry that would resolve outside targetPath aborts the whole extraction with an IOException.
     */
    private void unzip(final File zipFile, final File targetPath) throws IOException {
        final ZipFile zipIn = new ZipFile(zipFile);
        try {
            final Enumeration zipEntries = zipIn.getEntries();
            // The trailing separator makes the prefix test exact: target "/t" becomes "/t/", so
            // "/t2/x" is rejected. The entry "../x" becomes "/x/" and is rejected as well.
            final String targetCanonical = targetPath.getCanonicalPath() + File.separator;

            while(zipEntries.hasMoreElements()){
                final ZipArchiveEntry entry = (ZipArchiveEntry) zipEntries.nextElement();

                final File extractedFile = new File(targetPath, entry.getName());

                // entries must stay inside the target directory
                if (!(extractedFile.getCanonicalPath() + File.separator).startsWith(targetCanonical)) {
                    throw new IOException("Zip entry outside target directory: " + entry.getName());
                }

                if ( entry.isDirectory() ) {
                    extractedFile.mkdirs();
                } else {
                    // Parent directories are created first, because zip files may list a file
                    // before, or without, an entry for its directory.
                    extractedFile.getParentFile().mkdirs();

                    final InputStream is = zipIn.getInputStream(entry);
                    final OutputStream os = new FileOutputStream(extractedFile);

                    IOUtils.copy(is, os);

                    is.close();
                    os.close();
                }
            }

        } finally  {
            zipIn.close();
        }

    }

    @Override
    public boolean requiresFilesystem() {
        return true;
    }

    /**
     * Empties both caches and the var map. close does nothing.
     */
    @Override
    public void shutdown() throws CcUser2Exception {
        if (roleHashCache != null){
            roleHashCache.cleanUp();
            roleHashCache.invalidate();
        }

        if (userHashCache != null){
            userHashCache.cleanUp();
            userHashCache.invalidate();
        }

        ccUser2BufferdVarMap.cleanMap();
        close();
    }

    @Override
    public void close() {

    }

    @Override
    public synchronized void clearHashCache() {
        if (roleHashCache != null){
            roleHashCache.invalidate();
        }

        if (userHashCache != null){
            userHashCache.invalidate();
        }
    }

    /**
     * Writes a zip of the whole home directory to filePath and returns true unless an IOException
     * escapes. If filePath already exists, it is first renamed with a timestamp prefix in the same
     * directory, so earlier backups are kept.
     */
    @Override
    public synchronized boolean backup(final File filePath) throws IOException {

        final File absoluteFile = filePath.getAbsoluteFile();
        if (absoluteFile.exists()) {
            final String dateAsString = this.dateFormat.format(new Date(System.currentTimeMillis()));
            Files.move(absoluteFile, new File(absoluteFile.getParent() + File.separator + dateAsString + "_" + absoluteFile.getName()));
        }

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        ZipArchiveOutputStream out = null;
        try {

            fos = new FileOutputStream(absoluteFile);
            bos = new BufferedOutputStream(fos);

            out = new ZipArchiveOutputStream(bos);
            // The root entry takes the home directory's own name, so the archive unpacks into a
            // single directory of that name.
            addFileToZip(out, home_path, "");

            return true;
        }  finally {
            // finish writes the zip central directory. It runs before the streams are closed,
            // because without it the archive cannot be read.
            if(out != null) out.finish();
            if(out != null) out.close();
            if(bos != null) bos.close();
            if(fos != null) fos.close();
        }

    }

    /**
     * Creates home_path/basedir/dirname with any missing parents. It returns true when the path
     * already exists, even if it is a plain file.
     */
    @Override
    public boolean mkdir(final String dirname, final String basedir) {
        final File file = new File(home_path + File.separator +basedir + File.separator+ dirname);
        boolean rv = true;
        if (!file.exists()) {
            rv = file.mkdirs();
        }
        return rv;
    }

    /**
     * Same as the two-argument form, but directly under home_path; initFileSystem uses it for the
     * roles and users directories.
     */
    @Override
    public boolean mkdir(final String dirname) {
        final File file = new File(home_path + File.separator + dirname);
        boolean rv = true;
        if (!file.exists()) {
            rv = file.mkdirs();
        }
        return rv;
    }

    /**
     * Reads roles/<roleName>/<roleName>.xml. A missing file raises the IOException from
     * FileUtils.openInputStream, and malformed XML raises a JAXBException.
     */
    @Override
    public CcUser2RoleDefinition readRoleFromFile(final String roleName) throws JAXBException, IOException {

        final File ccRoleInputFile = new File(roles_home_directory + File.separator + roleName + File.separator + roleName + XML_FILE_EXTENSION);
        final FileInputStream fis = FileUtils.openInputStream(ccRoleInputFile);

        final Unmarshaller unmarshaller = jaxbRoleContext.createUnmarshaller();
        final CcUser2RoleDefinition role = (CcUser2RoleDefinition) unmarshaller.unmarshal(fis);
        fis.close();

        // The file is stored on the definition, so callers can see where the role came from.
        role.setFile(ccRoleInputFile);

        return role;
    }

    @Override
    public CcUser2UserDefinition readUserFromFile(final String userName) throws JAXBException, IOException {

        final File ccUserInputFile = new File(users_home_directory + File.separator + userName + File.separator + userName + XML_FILE_EXTENSION);
        final FileInputStream fis = FileUtils.openInputStream(ccUserInputFile);

        final Unmarshaller unmarshaller = jaxbUserContext.createUnmarshaller();
        final CcUser2UserDefinition user = (CcUser2UserDefinition) unmarshaller.unmarshal(fis);

        user.setFile(ccUserInputFile);

        fis.close();

        return user;
    }

    /**
     * Recreates the directory when it has been removed, for example by cleanHomeDirectory's
     * callers, so callers always get a directory that exists. The two methods below do the same.
     */
    @Override
    public File getHomeDirectory() {
        if(!home_directory.exists()){
            home_directory.mkdirs();
        }

        return home_directory;
    }

    @Override
    public File getRolesHomeDirectory() {
        if(!roles_home_directory.exists()){
            roles_home_directory.mkdirs();
        }
        return roles_home_directory;
    }

    @Override
    public File getUsersHomeDirectory() {
        if(!users_home_directory.exists()){
            users_home_directory.mkdirs();
        }
        return users_home_directory;
    }

    @Override
    public String getRolesDirectoryName() {
        return rolesDirectoryName;
    }

    @Override
    public String getUserDirectoryName() {
        return userDirectoryName;
    }

    /**
     * Checks the same <name>/<name>.xml path that readUserFromFile opens.
     */
    @Override
    public boolean existsUser(final String userName) {
        final File ccUserInputFile = new File(users_home_directory + File.separator + userName + File.separator + userName + XML_FILE_EXTENSION);
        return ccUserInputFile.exists() || ccUserInputFile.isDirectory();
    }

    @Override
    public boolean existsRole(final String userName) {
        final File ccUserInputFile = new File(roles_home_directory + File.separator + userName + File.separator + userName + XML_FILE_EXTENSION);
        return ccUserInputFile.exists() || ccUserInputFile.isDirectory();
    }

    /**
     * Returns the matching files under home_path/subDirectory at any depth. subDirectory is used
     * as given, so callers pass a directory name such as the roles or users one.
     */
    @Override
    public Collection<File> listFiles(final String subDirectory) {
        return  FileUtils.listFiles(
                new File(home_path + File.separator + subDirectory),
                new RegexFileFilter(XML_FILE_FILTER_REGEX), DirectoryFileFilter.DIRECTORY
                );
    }

    /**
     * FileUtils.openOutputStream creates the <roleName> subdirectory as needed and overwrites any
     * existing file. The XML is written indented.
     */
    @Override
    public File writeRoleToFile(final String roleName, final CcUser2RoleDefinition role) throws JAXBException, IOException {

        final File ccOutputFile = new File(home_path + File.separator + rolesDirectoryName + File.separator + roleName + File.separator + roleName + XML_FILE_EXTENSION);

        final FileOutputStream fos = FileUtils.openOutputStream(ccOutputFile);

        final Marshaller marshaller = jaxbRoleContext.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.marshal(role, fos);

        fos.close();

        return ccOutputFile;
    }

    @Override
    public File writeUserToFile(final String userName, final CcUser2UserDefinition user) throws JAXBException, IOException {

        final File ccOutputFile = new File(home_path + File.separator + userDirectoryName + File.separator + userName + File.separator + userName + XML_FILE_EXTENSION);
        final FileOutputStream fos = FileUtils.openOutputStream(ccOutputFile);

        final Marshaller marshaller = jaxbUserContext.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.marshal(user, fos);

        fos.close();

        return ccOutputFile;
    }

    @Override
    public void invalidateUserFile(final String fromPropertyName) {
        // Nothing to do here.

    }

    /**
     * Returns true when the role file's current hash equals the cached hash. If the two differ, it
     * also accepts a match with the persisted value from getRoleHash, because the cache may hold
     * an entry that is missing or out of date. It returns false only when both comparisons fail.
     */
    @Override
    public boolean checkRoleHash(final String roleName) throws IOException, CcUser2IllegalArgumentException {

        final File ccInputFile = new File(home_path + File.separator  + rolesDirectoryName + File.separator + roleName);
        final File ccRoleFile = new File(ccInputFile.getAbsolutePath() +  File.separator + roleName + XML_FILE_EXTENSION);

        final String oldhash = roleHashCache.getHash(roleName);
        final String newhash = this.hashFile(ccRoleFile);

        GenLog.dumpDebugMessage("CcUser2: check role hash ["+roleName+"]");
        GenLog.dumpDebugMessage("CcUser2: new hash: "+newhash+", old hash: "+oldhash+" -\n");
        if (!newhash.equals(oldhash)) {
            GenLog.dumpErrorMessage("CcUser2: ["+roleName+"] hashes does not match");
            if (!newhash.equals(this.getRoleHash(roleName))){
                GenLog.dumpErrorMessage("CcUser2: ["+roleName+"] hashes does not match");
                return false;
            }

        }

        return true;
    }

    /**
     * Unlike checkRoleHash, this has no fallback: any difference from the cached user hash returns
     * false. The cache loads the persisted value on a miss.
     */
    @Override
    public boolean checkUserHash(final String userName) throws IOException, CcUser2IllegalArgumentException {

        final File ccInputFile = new File(home_path + File.separator + userDirectoryName + File.separator + userName);
        final File ccUserFile = new File(ccInputFile.getAbsolutePath() +  File.separator + userName + XML_FILE_EXTENSION);

        final String oldhash = userHashCache.getHash(userName);
        final String newhash = this.hashFile(ccUserFile);

        GenLog.dumpDebugMessage("CcUser2: check user hash ["+userName+"]");
        GenLog.dumpDebugMessage("CcUser2: new hash: "+newhash+", old hash: "+oldhash+" -\n");
        if (!newhash.equals(oldhash)) {
            GenLog.dumpErrorMessage("CcUser2: ["+userName+"] hashes does not match");
            return false;
        }

        return true;
    }

    /**
     * Hashes the role file, stores the hash in the role directory's hash var and in the role
     * cache. There is no existence check, so a missing file surfaces as the IOException from
     * reading it.
     */
    @Override
    public void hashRole(final String roleName) throws IOException, CcUser2IllegalArgumentException {

        final File ccInputFile = new File(home_path + File.separator  + rolesDirectoryName + File.separator + roleName);
        final File ccRoleFile = new File(ccInputFile.getAbsolutePath() +  File.separator + roleName + XML_FILE_EXTENSION);

        final String hash = this.hashFile(ccRoleFile);

        final CcUser2FileHashVar hashVar = ccUser2BufferdVarMap.getBufferedVar(roleName, ccInputFile);
        hashVar.setHash(hash);
        hashVar.shutdown();

        GenLog.dumpDebugMessage("CcUser2: ["+roleName+"] hash created: "+hash);
        roleHashCache.putHash(roleName, hash);

    }

    /**
     * Unlike hashRole, a missing user file is skipped silently, and neither the var nor the cache
     * is touched.
     */
    @Override
    public void hashUser(final String userName) throws IOException, CcUser2IllegalArgumentException {

        final File ccInputFile = new File(home_path + File.separator + userDirectoryName + File.separator + userName);
        final File ccUserFile = new File(ccInputFile.getAbsolutePath() +  File.separator + userName + XML_FILE_EXTENSION);

        if(!ccUserFile.exists()){
            return;
        }

        final String hash = this.hashFile(ccUserFile);

        final CcUser2FileHashVar hashVar = ccUser2BufferdVarMap.getBufferedVar(userName, ccInputFile);
        hashVar.setHash(hash);
        hashVar.shutdown();

        GenLog.dumpDebugMessage("CcUser2: ["+userName+"] hash created: "+hash);
        userHashCache.putHash(userName, hash);

    }

    /**
     * The master hash is the SHA-512 of the cached role hashes concatenated in sorted name order.
     * For {"b","a"}, it is the hash of hash(a)+hash(b). Sorting keeps the result independent of
     * set iteration order.
     */
    @Override
    public void hashRoleMaster(final Set<String> allRolesHashSet) throws IOException, CcUser2IllegalArgumentException {

        final StringBuilder builder = new StringBuilder();

        final List<String> rolesList = new ArrayList<String>(allRolesHashSet);
        Collections.sort(rolesList);

        for (final String roleName : rolesList) {
            // Names are lowercased for the lookup, so roles are expected to be cached under
            // lowercase keys; names without a cached hash add nothing.
            final String roleHash = roleHashCache.getHash(roleName.toLowerCase());
            if (roleHash != null){
                builder.append(roleHash);
            }
        }

        // When no role has a hash, no master hash is written and any earlier one stays in place.
        if (!builder.toString().isEmpty()) {
            final File ccInputFile = new File(home_path + File.separator + rolesDirectoryName + File.separator);
            final String hash = this.hashString(builder.toString());
            final CcUser2FileHashVar hashVar = ccUser2BufferdVarMap.getBufferedVar("cc_file_system_integrity_roles_master_hash", ccInputFile);

            hashVar.setHash(hash);
            hashVar.shutdown();

            GenLog.dumpDebugMessage("CcUser2: Roles MASTER hash created: " +" "+hash+" ");

            roleHashCache.putHash("cc_file_system_integrity_roles_master_hash", hash);
        }
    }

    /**
     * The master hash is computed last, because it reads the role hashes that hashRole has just
     * put into the cache.
     */
    @Override
    public void repairHashes(final Set<String> allRolesHashSet, final Set<String> allUserHashSet) throws IOException,
    CcUser2IllegalArgumentException {

        for (final String roleName : allRolesHashSet) {
            this.hashRole(roleName);
        }

        for (final String userName : allUserHashSet) {
            this.hashUser(userName);
        }

        this.hashRoleMaster(allRolesHashSet);
    }

    /**
     * Rebuilds the master hash from the cached role hashes, as hashRoleMaster does, and compares
     * it with the stored master hash after removing whitespace and newlines. An empty role set
     * always passes. On a mismatch, the check is repeated with persisted hashes only.
     */
    @Override
    public boolean checkRoleMasterHash(final Set<String> allRolesHashSet) throws IOException, CcUser2IllegalArgumentException {

        final StringBuilder builder = new StringBuilder();

        final List<String> rolesList = new ArrayList<String>(allRolesHashSet);
        Collections.sort(rolesList);

        for (final String roleName : rolesList) {
            final String roleHash = roleHashCache.getHash(roleName.toLowerCase());
            if (roleHash != null){
                builder.append(roleHash);
            }
        }

        String oldMasterHash = roleHashCache.getHash("cc_file_system_integrity_roles_master_hash");
        oldMasterHash = oldMasterHash.trim().replace("\n", "");

        final String newMasterHash = this.hashString(builder.toString());

        GenLog.dumpDebugMessage("CcUser2: checking Roles MASTER hash [cc_file_system_integrity_roles_master_hash]...");
        GenLog.dumpDebugMessage("CcUser2: old Roles MASTER hash:" + oldMasterHash);
        GenLog.dumpDebugMessage("CcUser2: new Roles MASTER hash:" + newMasterHash);

        if (allRolesHashSet.size() != 0 && !oldMasterHash.equals(newMasterHash) ) {

            // fall back to the persisted hashes when the cached ones differ
            return this.checkRoleMasterHashWithoutCache(rolesList);
        }

        return true;
    }

    /**
     * The list arrives already sorted from checkRoleMasterHash, which keeps the concatenation
     * order equal to hashRoleMaster.
     */
    private boolean checkRoleMasterHashWithoutCache(final List<String> allRolesSet) throws IOException, CcUser2IllegalArgumentException {

        final StringBuilder builder = new StringBuilder();

        for (final String roleName : allRolesSet) {
            final String roleHash = this.getRoleHash(roleName.toLowerCase());
            if (roleHash != null){
                builder.append(roleHash);
            }
        }

        final String oldMasterHash = this.getRoleHash("cc_file_system_integrity_roles_master_hash");
        final String newMasterHash = this.hashString(builder.toString());

        GenLog.dumpDebugMessage("CcUser2: checking Roles MASTER (Fallback) hash [cc_file_system_integrity_roles_master_hash]...");
        GenLog.dumpDebugMessage("CcUser2: old Roles MASTER hash:" + oldMasterHash);
        GenLog.dumpDebugMessage("CcUser2: new Roles MASTER hash:" + newMasterHash);

        if(allRolesSet.size() != 0 && !oldMasterHash.equals(newMasterHash)){
            return false;
        } else {
            return true;
        }

    }

    /**
     * Reads the whole file as UTF-8 text and hashes it, so any change in content changes the hash.
     */
    private String hashFile(final File file) throws IOException {
        return this.hashString(Files.toString(file, Charsets.UTF_8));
    }

    /**
     * Returns the lowercase hex SHA-512 digest, 128 characters, or null for null input.
     */
    private String hashString(final String messageString) {
        if (messageString == null){
            return null;
        }
        return Hashing.sha512().newHasher().putString(messageString, Charsets.UTF_8).hash().toString();
    }

    /**
     * Serves as the user cache loader. It returns null when the user directory is absent, which
     * the cache turns into a null result from getHash.
     */
    @Override
    synchronized public String getUserHash(String userName) {

        final File ccInputFile = new File(home_path + File.separator + userDirectoryName + File.separator + userName);
        if(ccInputFile.exists()){
            final CcUser2FileHashVar hashVar = ccUser2BufferdVarMap.getBufferedVar(userName, ccInputFile);
            final String hash = hashVar.getHash();
            hashVar.shutdown();
            return hash;
        }

        return null;
    }

    /**
     * The master hash key maps to the roles directory itself; every other key maps to that role's
     * subdirectory. The result is null when the directory does not exist.
     */
    @Override
    synchronized public String getRoleHash(final String roleHash) {
        File ccInputFile = null;

        if (!roleHash.equals("cc_file_system_integrity_roles_master_hash")){
            ccInputFile = new File(home_path + File.separator + rolesDirectoryName + File.separator + roleHash);
        } else {
            ccInputFile = new File(home_path + File.separator + rolesDirectoryName);
        }

        if(ccInputFile.exists()){

            final CcUser2FileHashVar hashVar = ccUser2BufferdVarMap.getBufferedVar(roleHash, ccInputFile);
            final String hash = hashVar.getHash();
            hashVar.shutdown();
            return hash;
        }
        return null;
    }

    /**
     * Order matters here. The hash var and the cache entry are dropped first, so no stale hash
     * outlives the directory. They are dropped even if the delete then fails; forceDelete throws
     * on a missing path, and that returns false.
     */
    @Override
    public boolean rmdir(final String dirname, final String basedir) {

        final File file = new File(home_path + File.separator +basedir + File.separator+ dirname);
        try {
            ccUser2BufferdVarMap.deleteBufferedVar(dirname, file);
            if(basedir.equals(userDirectoryName)){
                userHashCache.invalidate(dirname);
                GenLog.dumpInfoMessage("User-Hash invalidated for "+dirname);
            }
            if(basedir.equals(rolesDirectoryName)){
                roleHashCache.invalidate(dirname);
                GenLog.dumpInfoMessage("Role-Hash invalidated for "+dirname);
            }

            FileUtils.forceDelete(file);

            return true;
        } catch (final IOException e) {
            e.printStackTrace();
            GenLog.dumpErrorMessage("CcUser2: SimpleFileWorker rmdir(): "+e.getMessage());
            return false;
        }
    }

    /**
     * Drops every buffered var that belongs to a .var file anywhere under home, trying both the
     * roles and users directories. It then deletes all contents of the home directory but keeps
     * the directory itself, and returns false on an IOException.
     */
    @Override
    public boolean cleanHomeDirectory() {

        final File ccInputFile = new File(home_path);
        for (final File fileEntry : Files.fileTraverser().depthFirstPreOrder(ccInputFile)) {
            final String extension = Files.getFileExtension(fileEntry.getName());
            if (extension.equals("var")) {
                // The var name is the file name without its extension; the same name is removed
                // for both directories because a .var file does not tell which one it belongs to.
                ccUser2BufferdVarMap.deleteBufferedVar(Files.getNameWithoutExtension(fileEntry.getName()), roles_home_directory);
                ccUser2BufferdVarMap.deleteBufferedVar(Files.getNameWithoutExtension(fileEntry.getName()), users_home_directory);
            }

        }

        try {
            FileUtils.cleanDirectory(ccInputFile);
            return true;
        } catch (final IOException e) {
            e.printStackTrace();
            GenLog.dumpErrorMessage("CcUser2: SimpleFileWorker rmdir(): "+e.getMessage());
            return false;
        }
    }

}
