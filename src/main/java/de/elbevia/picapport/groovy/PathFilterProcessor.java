/*
 * Runs every registered path filter add-on from the inherited addonList over directories and files
 * during a scan. All methods are synchronized on this processor, so a refresh and the scan hooks
 * never run at the same time. Each add-on runs in its own try block: an exception is logged, in
 * full at trace level 4 and as an error otherwise, and the loop goes on with the next add-on.
 */
package de.elbevia.picapport.groovy;

import java.io.File;

import net.brarara.util.GenLog;

public class PathFilterProcessor  extends AddonList {

    public synchronized void updatePathFilters() {
        for (GroovyAddonContext groovyAddonContext : addonList) {
            try {
                // Asks each context for its instance with the flag set to true, while the scan
                // hooks pass false.
                PathFilter filter = (PathFilter)groovyAddonContext.getGroovyAddonInstance(true);
            } catch (Exception e) {
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(e);
                } else {
                    GenLog.dumpExceptionError("CrawlerFilterProcessor.updatePathFilters", e);
                }
            }
        }
    }// ---------------------------------------------------------------


    public synchronized void beforeDirectoryScan(File directory) {
        for (GroovyAddonContext groovyAddonContext : addonList) {
            try {
                PathFilter filter = (PathFilter)groovyAddonContext.getGroovyAddonInstance(false);
                filter.beforeDirectoryScan(groovyAddonContext,directory);
            } catch (Exception e) {
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(e);
                } else {
                    GenLog.dumpExceptionError("CrawlerFilterProcessor.beforeDirectoryScan", e);
                }
            }
        }
    }// ---------------------------------------------------------------


    public synchronized boolean shouldAddDirectory(File directory) {
        for (GroovyAddonContext groovyAddonContext : addonList) {
            try {
                PathFilter filter = (PathFilter)groovyAddonContext.getGroovyAddonInstance(false);
                // The first filter that returns false vetoes the directory and later filters are
                // not asked; a filter that throws counts as no veto, and an empty list accepts.
                if (!filter.shouldAddDirectory(groovyAddonContext,directory)) {
                    return false;
                }
            } catch (Exception e) {
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(e);
                } else {
                    GenLog.dumpExceptionError("CrawlerFilterProcessor.shouldAddDirectory", e);
                }
            }
        }// for

        return true;
    }// ---------------------------------------------------------------


    public synchronized boolean shouldAddFile(File photofile) {
        for (GroovyAddonContext groovyAddonContext : addonList) {
            try {
                PathFilter filter = (PathFilter)groovyAddonContext.getGroovyAddonInstance(false);

                // Same veto rule as shouldAddDirectory: the first false wins.
                if (!filter.shouldAddFile(groovyAddonContext,photofile)) {
                    return false;
                }
            } catch (Exception e) {
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(e);
                } else {
                    GenLog.dumpExceptionError("CrawlerFilterProcessor.shouldAddDirectory", e);
                }
            }
        }

        return true;
    }// ---------------------------------------------------------------

}
