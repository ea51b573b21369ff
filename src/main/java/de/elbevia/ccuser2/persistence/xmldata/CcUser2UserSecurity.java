package de.elbevia.ccuser2.persistence.xmldata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Password data of a stored user. An administrator may write a plain password into
 * unhashedPassword of the user file; it is hashed when the file is loaded and written back hashed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CcUser2UserSecurity {

    /**
     * An empty string counts as no password, the same as null; see isHashed and isUnhashed.
     */
    private String hashedPassword = null;

    private String unhashedPassword = null;

    private boolean passwordDisabled = false;

    public CcUser2UserSecurity() {

    }

    /**
     * True if a hashed or a plain password is present.
     */
    public boolean hasPassword() {

        // A plain password that has not been hashed yet also counts, so such a user is not taken
        // as having no password.
        return isHashed() || isUnhashed();
    }

    public boolean isHashed() {

        return (hashedPassword != null) && (hashedPassword.length() > 0);
    }

    /**
     * True if a plain password is present.
     */
    public boolean isUnhashed() {

        return (unhashedPassword != null) && (unhashedPassword.length() > 0);
    }

    public String getHashedPassword() {

        return hashedPassword;
    }

    /**
     * Sets the hashed password and drops a plain one.
     */
    public void setHashedPassword( String hashedPassword ) {

        this.hashedPassword = hashedPassword;
        // Clearing the plain password leaves only the hashed one set, so the plain text is not
        // written back with it.
        this.unhashedPassword = null;
    }

    public String getUnhashedPassword() {

        return unhashedPassword;
    }

    public boolean isPasswordDisabled() {

        return passwordDisabled;
    }

    public void setPasswordDisabled( boolean passwordDisabled ) {

        this.passwordDisabled = passwordDisabled;
    }

}
