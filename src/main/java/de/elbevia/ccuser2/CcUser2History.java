/*
 * Holds version constants: major and minor number, a date string, a beta flag and three build
 * marker strings.
 */
package de.elbevia.ccuser2;

public interface CcUser2History {

    int MAJOR_VERSION = 1;

    int MINOR_VERSION = 6;

    String VERSION_DATE = "2018.06.28";

    boolean ISBETA = false;

    String RMD_BUILD = "##CC_BUILD##";

    String RMD_BUILD_USER_ID = "##CC_BUILD_USER_ID##";

    String RMD_BUILD_MACHINE_ID = "##CC_BUILD_MACHINE_ID##";

}
