/*
 * Supplies the English texts of the user management as key and text rows. CcUser2Exception.getText
 * and CcUser2UserCmd look them up by the bundle name de.elbevia.ccuser2.Res, and a key found in no
 * bundle comes back from getText as the key itself. Texts ending in a colon are meant to be
 * followed by a blank and a detail, which getText(key, detail) adds.
 */
package de.elbevia.ccuser2;

import de.elbevia.base.CcResourceBundle;

/**
 * Base (English) messages for CcUser2. The other language bundles fall back to this one for keys
 * they do not hold.
 */
public final class Res extends CcResourceBundle {

    /**
     * Each row is a key and its text. The exception keys are read by the matching classes:
     * getText("InvalidIdException.UnknownId", "bob") gives "Unknown ID: bob", and CcUser2UserCmd
     * appends a blank and the verb to "NoSuchMethodException.UnknownMethod". The
     * AuthenticationException reasons start in lower case because the realm id is put in front,
     * giving "bob is inactive.". Each cmdhelp text is a description, a newline and a usage line
     * starting with ">", with the arguments separated by commas.
     */
    static final Object[][] contents = {

            { "Programmname", "CcUser2" },
            { "cmd.reloadingData", "Loading the data ..." },
            { "cmd.reloadingDataFinished", "The data has been loaded." },

            { "cmdhelp-help", "Shows this help" },
            { "cmdhelp-notavailable", "No help available" },
            { "cmdhelp-createuser", "Creates a new user.\n" + ">createuser [roleid], [userid], [username], [user description], [password]" },
            { "cmdhelp-createrole", "Creates a new role.\n" + ">createrole [roleid], [rolename], [role description]" },
            { "cmdhelp-deleteuser", "Deletes a user.\n" + ">deleteuser [userid]" },
            { "cmdhelp-deleterole", "Deletes a role.\n" + ">deleterole [roleid]" },
            { "cmdhelp-copyuser", "Copies a user with a new id, name and description.\n" + ">copyuser [srcUserId], [newUserId], [newUserName], [newUserDesc]" },
            { "cmdhelp-copyrole", "Copies a role with a new id, name and description.\n" + ">copyrole [srcRoleId], [newRoleId], [newRoleName], [newRoleDesc]" },
            { "cmdhelp-getuserasjson", "Returns the data of a user as JSON.\n" + ">getuserasjson [userid]" },
            { "cmdhelp-getroleasjson", "Returns the data of a role as JSON.\n" + ">getroleasjson [roleid]" },
            { "cmdhelp-assignuser", "Adds a user to a role.\n" + ">assignuser [userid], [roleid]" },
            { "cmdhelp-unassignuser", "Removes a user from a role.\n" + ">unassignuser [userid], [roleid]" },
            { "cmdhelp-addpermission", "Adds a permission to a role.\n" + ">addpermission [roleid], [permission-string]" },
            { "cmdhelp-removepermission", "Removes a permission from a role.\n" + ">removepermission [roleid], [permission-string]" },
            { "cmdhelp-load", "Loads the user and role data from disk." },
            { "cmdhelp-reload", "Loads the user and role data from disk." },

            { "InvalidIdException.Default", "Unknown ID!" },
            { "InvalidIdException.UnknownId", "Unknown ID:" },
            { "InvalidIdException.DuplicatedId", "ID already in use:" },

            { "IllegalArgumentException.Default", "Illegal argument" },
            { "IllegalArgumentException.RoleSetCantBeEmpty", "At least one role must be given." },
            { "IllegalArgumentException.CantBeNull", "The argument must not be null." },
            { "IllegalArgumentException.InvalidPassword", "Invalid password." },
            { "IllegalArgumentException.InvalidPasswordToShort", "The password is too short." },
            { "IllegalArgumentException.InvalidPasswordToLong", "The password is too long." },
            { "IllegalArgumentException.InvalidCharsInID", "Invalid characters in the ID. Blanks and special characters are not allowed." },

            { "NoSuchMethodException.Default", "Unknown method!" },
            { "NoSuchMethodException.UnknownMethod", "Unknown method:" },

            { "MembershipException.Default", "Error in the group membership." },
            { "MembershipException.Between", "Error in the group membership between:" },
            { "MembershipException.CantUnassign", "The group membership cannot be removed." },

            { "AuthenticationException.Default", "Authentication failed" },
            { "AuthenticationException.RealmIsInactive", "is inactive." },
            { "AuthenticationException.RealmIsExpired", "is no longer valid." },

            { "InvalidTokenException.Default", "Invalid token." },

            { "CcUser2PersistenceDataException.Default", "Error in the data handling of the user management." },
            { "CcUser2PersistenceDataException.Create", "Error while creating:" },

            { "CcUser2InvalidEncryptionException.Default", "Error while encrypting or decrypting." },

            { "CcUser2AlreadyInitializedException.Default", "This method cannot be executed, because the user management is already initialized. Call the method before init()." },

            { "CcUser2DataBaseIntegrityException.Default", "The integrity of the database could not be guaranteed; the data may have been changed from outside. The system must be repaired." }
    };

    /**
     * Hands out the static contents array itself rather than a copy, so the rows above are the
     * single source of the English texts.
     */
    @Override
    public Object[][] getContents() {

        return contents;
    }

}
