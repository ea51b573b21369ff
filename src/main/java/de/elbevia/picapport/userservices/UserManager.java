/*
 * Wraps a CcUser2Manager that stores PicApport users and groups, and adds PicApport's own rules on
 * top of it. init must run before any other instance method, because it creates ccum, om and the
 * lock map. On first start, init seeds the default groups and users from the resource bundle; on
 * later starts it runs the permission upgrades in doVersionUpdate. Share users get their own role,
 * a filter file and an expiry. A user id or role id is locked while that account is deleted. The
 * pending tag exports are a set guarded by its own monitor. checkUserAccountsForTagExport reaches
 * the process-wide instance through getInstance, so setGlobalInstance must have been called first.
 */
package de.elbevia.picapport.userservices;

import de.elbevia.ccuser2.CcUser2Manager;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.exceptions.CcUser2MembershipException;
import de.elbevia.ccuser2.exceptions.CcUser2PersistenceDataException;
import de.elbevia.ccuser2.persistence.CcUser2RoleDAO;
import de.elbevia.ccuser2.persistence.CcUser2UserDAO;
import de.elbevia.picapport.PicApportFotoList;
import de.elbevia.picapport.PicApportNamedLock;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportStatus;
import de.elbevia.picapport.db.DbWorker;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.server.servlet.webdav.PicApportWebdavMountpoint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brarara.util.GenLog;

/**
 * Wrapper für den Zugriff auf die CCuser Benutzerverwaltug
 *
 *
 */
public class UserManager {

    /**
     * Holds the "groups" and "users" tables, one permission array per group id, and the
     * "grp.$shared" row used for share users.
     */
    private static final transient ResourceBundle res = ResourceBundle
            .getBundle( "de.elbevia.picapport.userservices.Res" );
    /**
     * Role id given to every user made by createUserForShare.
     */
    public static final String SYSTEM_ID_GROUP_SHAREDLINKS = "$shared";
    public static final String ACCESS_TOKEN_ID_SHARE = "TOKEN_SHARE";
    public static final String ACCESS_TOKEN_ID_USER = "TOKEN_USER";
    public static final String ATTR_PHOTO_FILTER = "fotofilter";
    public static final String ATTR_PHOTO_FILTER_UPDATE = "updatefilter";
    public static final String ATTR_PHOTO_FILTER_DELETE = "deletefilter";
    public static final String ATTR_MARKER_NEW_PHOTOS = "markerNewPhotos";
    public static final String ATTR_DEFAULT_DESIGN = "defaultDesign";
    public static final String ATTR_HAS_EXTERNAL_URL = "hasExtUrl";
    public static final String ATTR_LAST_USER_TAG_UPDATE = "lastUserTagUpdate";
    public static final String ATTR_QUICK_BTN_USERTAGS = "quickButtonUsertags";
    public static final String ATTR_QUICK_BTN_KEYWORDS = "quickButtonKeywords";
    public static final String ATTR_QUICK_BTN_PERSONS = "quickButtonPersons";
    public static final String ATTR_FIRST_MARKED_INDEX = "firstMarkedIndex";
    public static final String ATTR_THEME_HAS_THEME = "hasTheme";
    public static final String ATTR_THEME_HAS_THEMEBACKGROUND = "hasBackgroundTheme";
    public static final String ATTR_THEME_COLOR = "themeColor";
    public static final String ATTR_THEME_DARKMODE = "themeDarkMode";
    /**
     * Stamped as the data version once seeding or the upgrades finish; it equals the highest
     * version named in doVersionUpdate, 8.06.
     */
    private static final float CURRENT_DATA_VERSION = 8.06f;
    public static String DIRECTORY_USERS = "users";
    /**
     * Filled only through setGlobalInstance and read back by getInstance; stays null until that
     * setter runs.
     */
    private static UserManager instance = null;
    private File userDirectory;
    /**
     * The "user" subdirectory below userDirectory; getUc counts the folders inside it.
     */
    private File usersDirectory;
    private CcUser2Manager ccum;
    private UserOptionManager om;
    /**
     * User ids waiting for a tag export. Every access synchronizes on this set, and an id added
     * twice is held once.
     */
    private Set<String> exportSet = new HashSet<>();
    /**
     * Named locks keyed by id; deleteUser and deleteRole both use it, so user ids and role ids
     * share one key space.
     */
    private PicApportNamedLock userFileAccessLocks;
    /**
     * Matches "lnk" followed by exactly six digits, nine characters in all (e.g. lnk004211); getUc
     * uses it to skip share-user folders.
     */
    static Pattern LPM = Pattern.compile("lnk[0-9]{6}");

    public static UserManager getInstance() {
        return instance;
    }

    public static void setGlobalInstance(UserManager i) {
        instance = i;
    }


    /**
     * initialize
     *
     * @param userDirectory directory of the user data
     * @throws CcUser2Exception in case of problems
     */
    public void init(File userDirectory) throws CcUser2Exception {
        this.userDirectory = userDirectory;
        // The path is only built here; the folder may not exist yet, and getUc copes with that
        // case.
        this.usersDirectory = new File(userDirectory.getAbsolutePath() + File.separator + "user");
        this.om = new UserOptionManager();
        this.om.init();
        this.userFileAccessLocks = new PicApportNamedLock();
        boolean isNew = false;
        GenLog.dumpFormattedMessage("Load users from " + getUserDirectory().getAbsolutePath());
        // Whether the folder existed is checked before CcUser2Manager is built over it; a missing
        // folder marks a first start and leads to seeding instead of upgrading.
        if (!userDirectory.exists()) {
            userDirectory.mkdirs();
            isNew = true;
        }
        // The numeric settings from PicApportProperties are turned into strings with + "" because
        // Properties values are passed as text here.
        Properties p = new Properties();
        PicApportProperties pap = PicApportProperties.getInstance();
        p.put("encryption.iterations", pap.getUserEncryptionIterations() + "");
        p.put("password.min", pap.getUserPasswordMin() + "");
        p.put("password.max", pap.getUserPasswordMax() + "");
        p.put("clientcrypt.keypair-cache.size", pap.getUserKeypaircacheSize() + "");
        this.ccum = new CcUser2Manager(p, userDirectory);
        this.ccum.init();
        if (isNew) {
            this.createDefaultUserSystem();
        } else {
            this.doVersionUpdate();
        }


    }

    /**
     * Check data version for updating
     *
     * @throws CcUser2Exception in case of error
     */
    private void doVersionUpdate() throws CcUser2Exception {
        // Each call gives ccum a data version with either one permission or a pair of permissions,
        // in rising version order. setDataVersion comes last, so the stored version is only raised
        // after every call has returned without throwing.
        ccum.setConditionalPermission(5.3f, "pap:access:metadata", "pap:feature:map");

        ccum.setUnconditionalPermission(6.03f, "pap:feature:designs:select");
        ccum.setConditionalPermission(6.03f, "pap:admin:changeownpassword", "pap:feature:designs:changedefault");

        ccum.setConditionalPermission(6.04f, "pap:access:metadata", "pap:feature:thumbs:canselect");
        ccum.setConditionalPermission(6.04f, "pap:admin:user", "pap:access:share");

        ccum.setConditionalPermission(6.05f, "pap:admin:user", "pap:admin:shares");

        ccum.setConditionalPermission(6.06f, "pap:feature:dyncol:view", "pap:feature:dyncol:glob");

        ccum.setConditionalPermission(6.07f, "pap:admin:changeownpassword", "pap:admin:useroptions");

        ccum.setConditionalPermission(7.0f, "pap:access:metadata", "pap:editmeta:mytags:like");
        ccum.setConditionalPermission(7.0f, "pap:access:metadata", "pap:editmeta:mytags:tags");

        ccum.setConditionalPermission(7.01f, "pap:access:metadata", "pap:access:downloadswithmetadata");

        ccum.setConditionalPermission(7.02f, "pap:access:uploads", "pap:feature:sharescreen:send");
        ccum.setConditionalPermission(7.02f, "pap:access:uploads", "pap:feature:sharescreen:receive");

        ccum.setConditionalPermission(7.06f, "pap:feature:dyncol:edit:glob", "pap:feature:mapedit");

        ccum.setConditionalPermission(8.01f, "pap:access:metadata", "pap:feature:timeline");

        ccum.setConditionalPermission(8.06f, "pap:access:metadata", "pap:admin:addon:config");
        ccum.setConditionalPermission(8.06f, "pap:access:metadata", "pap:feature:keywordtree");

        ccum.setDataVersion(CURRENT_DATA_VERSION);
    }

    /**
     * Returns the UserOptionManager
     *
     * @return user option manager
     */
    public UserOptionManager getOptionManager() {
        return this.om;
    }

    /**
     * Locks user for file-access.
     *
     * @param userID the user to lock
     */
    public void lockUserFileAccess(String userID) {
        // Lock failures are logged and swallowed, so the caller carries on even if no lock was
        // taken. At trace level 4 the full exception is dumped; otherwise one error line tagged
        // with the method name is written.
        try {

            userFileAccessLocks.lock(userID);
        } catch (Exception ex) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(ex);
            } else {
                GenLog.dumpExceptionError("UserManager.lockUserFileAccess", ex);
            }
        }
    }

    /**
     * Unlock locked user for file-access
     *
     * @param userID the user to unlock
     */
    public void unLockUserFileAccess(String userID) {
        // Mirrors lockUserFileAccess: a failed unlock is only logged and is never thrown to the
        // caller.
        try {

            userFileAccessLocks.unlock(userID);
        } catch (Exception ex) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(ex);
            } else {
                GenLog.dumpExceptionError("UserManager.unLockUserFileAccess", ex);
            }
        }
    }

    /**
     * Create a default user system at first start
     *
     * @throws CcUser2InvalidIdException              in case of error
     * @throws CcUser2PersistenceDataException        in case of error
     * @throws CcUser2IllegalArgumentException        in case of error
     * @throws de.elbevia.ccuser2.exceptions.CcUser2MembershipException in case of error
     */
    private void createDefaultUserSystem() throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException, CcUser2MembershipException {
        // create default groups:
        String[][] a = (String[][]) res.getObject("groups");
        // Each row of "groups" goes to createDefaultGroup, which reads index 0 as the role id, 1
        // as the name and 2 as the description.
        for (int i = 0; i < a.length; i++) {
            this.createDefaultGroup(a[i]);
        }

        // create default user:
        a = (String[][]) res.getObject("users");
        // In each row of "users", index 0 is the group and index 2 the logged name; indexes 1 and
        // 3 are further createUser arguments, and index 1 is passed twice.
        for (int i = 0; i < a.length; i++) {
            GenLog.dumpFormattedMessage("Init user management: Create user: " + a[i][2] + " for group " + a[i][0]);
            CcUser2UserDAO u = ccum.createUser(a[i][0], a[i][1], a[i][2], a[i][3], a[i][1], true);
            // The new-photo marker starts at the creation time, and updateUser stores it together
            // with the new user.
            u.setAttribute(ATTR_MARKER_NEW_PHOTOS, System.currentTimeMillis());
            ccum.updateUser(u);
        }

        // The user count is refreshed first; the data version is then stamped so that the next
        // start takes the doVersionUpdate path.
        PicApportStatus.getInstance().updateUc();
        ccum.setDataVersion(CURRENT_DATA_VERSION);

    }

    /**
     * Creates a default group using a given String array
     *
     * @param a the array of group data
     * @throws CcUser2InvalidIdException       in case of erro
     * @throws CcUser2PersistenceDataException in case of erro
     */
    private void createDefaultGroup(String[] a) throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException {
        GenLog.dumpFormattedMessage("Init user management: Create default group: " + a[1]);

        // The role's permissions are looked up in the bundle under the role id itself, e.g. key
        // a[0].
        ccum.createRole(a[0], a[1], a[2], true);
        ccum.setPermissions(a[0], res.getStringArray(a[0]));
    }

    /**
     * Berechnet den Dateinamen eines Filter fuer den Fall, dass ein Benutzer
     * ueber einen Freigabe-Link erzeugt wird.
     *
     * @param sho Benutzer
     * @return Dateiname fuer Filter
     * @throws CcUser2IllegalArgumentException in case of error
     * @throws CcUser2InvalidIdException       in case of error
     */
    public static File getFilterFileNameForShare(CcUser2Manager ccum, CcUser2UserDAO sho) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {

        // Result is <user home>/<fileSystemName>-filter.json, so every share user has a separate
        // filter file in its own home.
        File userHome = ccum.getUserHomeDirectory(sho.getId());
        return new File(userHome.getAbsolutePath() + File.separator + sho.getFileSystemName() + "-filter.json");
    }

    /**
     * Creates a group for shared links if neccesary
     *
     * @throws CcUser2InvalidIdException       in case of error
     * @throws CcUser2PersistenceDataException in case of error
     */
    public void createSharedLinksGroup() throws CcUser2InvalidIdException, CcUser2PersistenceDataException, CcUser2IllegalArgumentException {
        // create group for share:
        String[] defaultValues = res.getStringArray("grp.$shared");
        // The first element is replaced by "$shared" so that the role id always equals
        // SYSTEM_ID_GROUP_SHAREDLINKS, whatever the bundle row holds at that position.
        defaultValues[0] = SYSTEM_ID_GROUP_SHAREDLINKS;
        String shareRoleId = defaultValues[0];

        // The group is created only when it is missing, so calling this for every new share does
        // nothing after the first time.
        if (!ccum.hasRole(shareRoleId)) {
            this.createDefaultGroup(defaultValues);
        }
    }

    /**
     * Erzeuge Benutzer fuer Freiga,e
     *
     * @param activeUntil Datum bis zu dem ein Benutzer gueltig ist
     * @return the user
     * @throws CcUser2InvalidIdException              in case of error
     * @throws CcUser2PersistenceDataException        in case of error
     * @throws CcUser2IllegalArgumentException        in case of error
     */
    public CcUser2UserDAO createUserForShare(String shareUserName, long activeUntil, PicApportFotoList shareFotolist) throws CcUser2InvalidIdException,
            CcUser2PersistenceDataException, CcUser2IllegalArgumentException, FileNotFoundException, IOException {
        // Order matters. The group is ensured first, then the user is created and its filter file
        // written, and the user is set active and stored last. If writeToFile throws, setActive
        // and the final updateUser are never reached.
        CcUser2UserDAO shareUser = null;

        // create group for share:
        this.createSharedLinksGroup();

        //create user for share:
        shareUser = ccum.createUser(SYSTEM_ID_GROUP_SHAREDLINKS,
                ccum.getUniqueId("lnk", "", 6), shareUserName, "", false);
        // Long.MAX_VALUE goes in as the share user's new-photo marker.
        shareUser.setAttribute(ATTR_MARKER_NEW_PHOTOS, Long.MAX_VALUE);
        shareUser.setAttribute(ATTR_HAS_EXTERNAL_URL, true);
        // An empty name is replaced by the generated id; a null shareUserName fails here with a
        // NullPointerException.
        if (shareUserName.length() == 0) {
            shareUser.setName(shareUser.getId());
        }
        //write filter to disk:
        File filterFile = getFilterFileNameForShare(ccum, shareUser);
        shareFotolist.writeToFile(filterFile);

        //activate user and save permanently:
        shareUser.setActive(true);
        shareUser.setActiveUntil(activeUntil);
        // Returns the object that updateUser gives back, cast to CcUser2UserDAO, instead of the
        // local instance.
        shareUser = (CcUser2UserDAO) ccum.updateUser(shareUser);
        return shareUser;
    }

    /**
     * Delete user from picapport
     *
     * @param userId Id of user to delete
     */
    public void deleteUser(final String userId) throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {

        try {
            // The lock surrounds the account deletion and the count refresh. The finally block
            // unlocks even when deleteUser throws, and the lock covers only the steps inside this
            // method.
            this.lockUserFileAccess(userId);
            this.getCcum().deleteUser(userId);
            PicApportStatus.getInstance().updateUc();


            // Removing the user's tags from the database is handed to DbWorker.start under the id
            // returned by getID.
            DbWorker.start(new DbWorker.IdbFunction() {

                public String getID() {
                    return "deleteUserTagsForUserWithExport";
                }

                @Override
                public void doFunction(DbWrapper dbw, DbWorker worker) throws Exception {
                    dbw.deleteUserTagsForUserWithExport(userId);

                }
            });


        } finally {
            this.unLockUserFileAccess(userId);
        }
    }

    /**
     * Delete group from picapport
     *
     * @param id      Id of role to delete
     */
    public void deleteRole(String id)
            throws CcUser2InvalidIdException, CcUser2PersistenceDataException,
            CcUser2IllegalArgumentException {
        try {
            // Uses the same lock map as deleteUser, so a role id equal to a user id would contend
            // with that user's lock.
            this.lockUserFileAccess(id);
            this.getCcum().deleteRole(id);
        } finally {
            this.unLockUserFileAccess(id);
        }
    }


    public File getUserDirectory() {

        return userDirectory;
    }


    public CcUser2Manager getCcum() {
        return this.ccum;
    }

    public void setUserMarker(String userid, long markernum) throws CcUser2InvalidIdException,
            CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        // Reads the user, changes the attribute and writes it back, without the file-access lock.
        CcUser2UserDAO user = ccum.getUser(userid);
        user.setAttribute(UserManager.ATTR_MARKER_NEW_PHOTOS, markernum);
        ccum.updateUser(user);

    }

    public void setUserDesign(String userid, String design) throws CcUser2InvalidIdException,
            CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        CcUser2UserDAO user = ccum.getUser(userid);
        // A null or blank design removes the stored attribute instead of saving an empty value.
        if (design != null && design.trim().length() > 0) {
            user.setAttribute(UserManager.ATTR_DEFAULT_DESIGN, design);

        } else {
            user.removeAttribute(UserManager.ATTR_DEFAULT_DESIGN);
        }
        this.ccum.updateUser(user);
    }

    /**
     * Maps the three known button ids to attribute names and returns null for any other id. With
     * auto set, "Auto" is appended, e.g. ("pa-editmeta-keywords", true) gives
     * "quickButtonKeywordsAuto".
     */
    public static String mapQuickButtonToAttribute(String buttonId, boolean auto) {
        String attribute = null;
        String suffix = (auto) ? "Auto" : "";
        if ("pa-editmeta-usertags".equals(buttonId)) {
            attribute = ATTR_QUICK_BTN_USERTAGS + suffix;
        } else if ("pa-editmeta-keywords".equals(buttonId)) {
            attribute = ATTR_QUICK_BTN_KEYWORDS + suffix;
        } else if ("pa-editmeta-persons".equals(buttonId)) {
            attribute = ATTR_QUICK_BTN_PERSONS + suffix;
        }
        return attribute;
    }

    public void updateQuickButtons(String userId, String buttonId, String tags, String autotags) throws CcUser2InvalidIdException,
            CcUser2IllegalArgumentException, CcUser2PersistenceDataException {
        String attribute = mapQuickButtonToAttribute(buttonId, false);
        String attributeAuto = mapQuickButtonToAttribute(buttonId, true);
        // An unknown or null buttonId gives a null attribute, so nothing is read or written.
        if (null != attribute) {
            CcUser2UserDAO user = ccum.getUser(userId);
            // A null tags or autotags removes the matching attribute; both are stored in one
            // updateUser call.
            if (buttonId != null && tags != null) {
                user.setAttribute(attribute, tags);

            } else {
                user.removeAttribute(attribute);
            }
            if (buttonId != null && autotags != null) {
                user.setAttribute(attributeAuto, autotags);

            } else {
                user.removeAttribute(attributeAuto);
            }
            this.ccum.updateUser(user);
        }
    }

    /**
     * Check if user has a permission.
     *
     * @param userId     the user to check
     * @param permission the permission to check
     * @return true if the user has the permission
     */
    public boolean hasPermission(String userId, Permission permission) {
        try {

            // Any exception, such as an unknown user id, is reported as false, so errors count as
            // a missing permission.
            return this.ccum.checkUserPermission(userId, permission.getId());
        } catch (Exception ex) {
            return false;
        }

    }

    /**
     * Marks usertags for export to the user filesystem with an id of a user
     *
     * @param userid user id for which the user tags must export
     */
    public void exportUserTags(String userid) {
        // A null id is ignored. The id is queued before the timestamp is written, so if updateUser
        // fails it stays queued anyway. getNextUserForExport waits while this block holds the
        // set's monitor.
        if (userid != null) {
            synchronized (this.exportSet) {
                this.exportSet.add(userid);
                try {
                    CcUser2UserDAO user = getCcum().getUser(userid);
                    user.setAttribute(ATTR_LAST_USER_TAG_UPDATE, System.currentTimeMillis());
                    this.ccum.updateUser(user);
                    if (GenLog.isTracelevel(4)) {
                        GenLog.dumpDebugMessage("UserManager.exportUserTags.markedForUpdate: " + userid);

                    }
                } catch (Exception ex) {
                    if (GenLog.isTracelevel(4)) {
                        GenLog.dumpException(ex);
                    } else {
                        GenLog.dumpExceptionError("UserManager.exportUserTags", ex);
                    }
                }
            }
        }
    }

    /**
     * Get the next user area, that must extract usertags to the home directory.
     *
     * @return userOD or null if no user
     */
    public String getNextUserForExport() {
        String uT = null;
        synchronized (this.exportSet) {
            if (!this.exportSet.isEmpty()) {
                // Takes whichever id the HashSet iterator yields first, which is not insertion
                // order, and removes it in the same synchronized block; the result is null when
                // nothing is queued.
                uT = this.exportSet.iterator().next();
                this.exportSet.remove(uT);
            }
        }
        return uT;
    }

    public File getUserTagFile(String id) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        File home = getCcum().getUserHomeDirectory(id);
        // The tag file is <user home>/<id>.tags, the file whose age checkUserAccountsForTagExport
        // compares.
        return new File(home.getAbsolutePath() + File.separator + id + ".tags");
    }

    /**
     * Katalogweit alle User durchlaufen und die marketen lassen, wenn deren Tags
     * erneuert werden muessen.
     */
    public void checkUserAccountsForTagExport() {
        // This local variable hides the field; both point to the same manager.
        CcUser2Manager ccum = getCcum();
        try {
            List<String> users = ccum.getUserIds();
            for (String user : users) {
                CcUser2UserDAO ccUser = ccum.getUser(user);
                // A missing timestamp becomes 0, and such users are skipped because their tags
                // never changed.
                long uT = ccUser.getOptionalLongAttribute(ATTR_LAST_USER_TAG_UPDATE, 0L);
                if (uT > 0) {
                    File tagFile = UserManager.getInstance().getUserTagFile(user);
                    // A missing tag file or a file older than the last update triggers export.
                    if (!tagFile.exists() || uT > tagFile.lastModified()) {
                        this.exportUserTags(user);
                        if (GenLog.isTracelevel(3)) {
                            GenLog.dumpInfoMessage("UserManager.checkUserAccountsForTagExport.markUserForExport: " + user);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(ex);
            } else {
                GenLog.dumpExceptionError("UserManager.checkUserAccountsForTagExport", ex);
            }
        }

    }

    /**
     * The description reads "<servlet path> ---> <root path>". A missing role is created; an
     * existing role is only stored again when its description differs. Errors are dumped and not
     * thrown.
     */
    public void createWebDavGroupIsNotExist(PicApportWebdavMountpoint m) {
        try {
            String desc = m.getServletPath() + " ---> " + m.getNormalisedRootPath();
            if (!this.getCcum().hasRole(m.getRoleIdForMountPoint())) {
                this.getCcum().createRole(m.getRoleIdForMountPoint(), m.getRoleNameForMountPoint(), desc, true);
            } else {
                CcUser2RoleDAO dao = this.getCcum().getRole(m.getRoleIdForMountPoint());
                if (!dao.getDescription().equals(desc)) {
                    dao.setDescription(desc);
                    this.ccum.updateRole(dao);
                }
            }
        } catch (Exception ex) {
            GenLog.dumpException(ex);
        }
    }

    /**
     * Returns the number of user acounts in CCUser2
     *
     * @return number of usper accounts
     */
    public int getUc() {
        int count = 0;
        try {
            // listFiles returns null when the folder is missing; the loop then throws, the catch
            // logs it, and 0 is returned.
            File[] files = this.usersDirectory.listFiles();
            for (File f : files) {
                if (f.isDirectory()) {
                    String name = f.getName();
                    // The cheap length and prefix test runs first, so the regex is only applied to
                    // nine-character names starting with "lnk".
                    if ( name.length() == 9 && name.startsWith("lnk")){
                        Matcher matcher = LPM.matcher(name);
                        if ( matcher.matches()){
                            continue;//skip share user (automatic deletion)
                        }
                    }
                    count++;
                }
            }
        } catch (Exception ex) {
            GenLog.dumpException(ex);
        }
        return count;
    }
}
