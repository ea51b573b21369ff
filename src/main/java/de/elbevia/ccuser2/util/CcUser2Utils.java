package de.elbevia.ccuser2.util;

import java.io.File;
import java.io.IOException;

/**
 * Helpers of the user management.
 */
public class CcUser2Utils {

    /**
     * Canonical path of the file, or its absolute path if the canonical one cannot be found.
     */
    public static String getAbsolutePath( File f ) {

        try {
            // getCanonicalPath resolves '..' and links through the file system and can throw
            // IOException; getAbsolutePath needs no file system access.
            return f.getCanonicalPath();
        } catch( IOException e ) {
            return f.getAbsolutePath();
        }
    }

}
