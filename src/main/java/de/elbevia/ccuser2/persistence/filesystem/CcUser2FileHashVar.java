package de.elbevia.ccuser2.persistence.filesystem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.brarara.util.GenLog;

import org.apache.commons.io.FileUtils;

/**
 * One stored hash, kept in the file &lt;packageDir&gt;/&lt;id&gt;.var. The file is read when the hash
 * is first asked for; a new hash is written at the latest by shutdown(). The instance stays usable
 * after shutdown().
 */
class CcUser2FileHashVar {

    /**
     * The file name is the id plus this extension, e.g. id admin gives packageDir/admin.var.
     */
    private static final String EXTENSION = ".var";

    private final File hashFile;

    private String hash = null;

    private boolean loaded = false;

    private boolean changed = false;

    CcUser2FileHashVar( String id, File packageDir ) {

        this.hashFile = new File(packageDir, id + EXTENSION);
    }

    /**
     * The stored hash, or null if none is stored.
     */
    synchronized String getHash() {

        // Reads at most once per cycle. loaded is set even when the file is missing or unreadable,
        // so the next read waits for shutdown().
        if( !loaded ) {
            // Clears a hash kept from before shutdown(), so a file removed in the meantime reads
            // as null.
            hash = null;
            if( hashFile.isFile() ) {
                try {
                    // trim drops surrounding whitespace such as a trailing line break.
                    hash = FileUtils.readFileToString(hashFile, StandardCharsets.UTF_8).trim();
                } catch( IOException e ) {
                    GenLog.dumpErrorMessage("CcUser2: cannot read " + hashFile + ": " + e.getMessage());
                }
            }
            loaded = true;
        }
        return hash;
    }

    synchronized void setHash( String hash ) {

        this.hash = hash;
        // Marks the hash as loaded, so getHash returns this value and not the file content.
        this.loaded = true;
        this.changed = true;
    }

    /**
     * Writes a changed hash to its file. The next getHash reads the file again.
     */
    synchronized void shutdown() {

        if( changed ) {
            try {
                // A null hash removes the file, so a later read also gives null.
                if( hash == null ) {
                    FileUtils.deleteQuietly(hashFile);
                } else {
                    FileUtils.writeStringToFile(hashFile, hash, StandardCharsets.UTF_8);
                }
            } catch( IOException e ) {
                GenLog.dumpErrorMessage("CcUser2: cannot write " + hashFile + ": " + e.getMessage());
            }
            changed = false;
        }
        // Forces the next getHash to read the file again.
        loaded = false;
    }

    File getHashFile() {

        return hashFile;
    }

}
