/*
 * Base for path filter add-ons: the hooks do nothing before a directory scan and accept every
 * directory and file, so subclasses override only the checks they need.
 */
package de.elbevia.picapport.groovy;

import java.io.File;

public abstract class PathFilter implements IPicApportGroovyAddon {

    public void beforeDirectoryScan(IAddonContext addonContext, File directory) {
    }

    public boolean shouldAddDirectory(IAddonContext addonContext, File directory) {
        return true;
    }

    public boolean shouldAddFile(IAddonContext addonContext, File photofile) {
        return true;
    }
}
