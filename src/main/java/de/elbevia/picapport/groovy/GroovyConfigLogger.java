/*
 * Keeps a plain-text configuration log at logfiles/currentConfiguration.log under the home folder
 * and mirrors each info, error and exception entry to the application log. Each entry opens the
 * file in append mode, writes one UTF-8 line and closes it again. A seven-character prefix marks
 * each entry's kind.
 */
package de.elbevia.picapport.groovy;

import java.io.File;
import java.util.Date;

import net.brarara.util.FileUtil;
import net.brarara.util.GenLog;

import org.apache.commons.io.output.FileWriterWithEncoding;

/**
 * Writes the log of the current groovy configuration.
 */
public class GroovyConfigLogger {

    /**
     * Each of the three prefixes is seven characters wide, so messages line up in the file.
     */
    private static final String PRE_OK = "       ";
    private static final String PRE_ERROR = "ERROR@ ";
    private static final String PRE_EXCEP = "EXCEP@ ";

    private File groovyLogFile;

    public GroovyConfigLogger(File homeFolder) {
        this.groovyLogFile = new File(homeFolder.getAbsolutePath()
                + File.separator + "logfiles"
                + File.separator + "currentConfiguration.log");
        this.groovyLogFile.mkdirs();
        FileUtil.deleteFile(this.groovyLogFile);
        // Written from the constructor, so the log begins with this timestamped header and a blank
        // line.
        addLogEntry("Groovy configuration log created: " + (new Date()).toString());
        addLogEntry("");
    }

    public final void addLogEntryInfo(String text) {
        GenLog.dumpInfoMessage(text);
        addLogEntry(PRE_OK + text);
    }

    public final void addLogEntryError(String text) {
        GenLog.dumpErrorMessage(text);
        addLogEntry(PRE_ERROR + text);
    }

    public final void addException(String text, Throwable ex) {
        StackTraceElement[] stackTrace = ex.getStackTrace();
        String linenumber = "";
        for (StackTraceElement rt : stackTrace) {
            String filename = rt.getFileName();
            if ((null != filename) && filename.trim().toLowerCase().endsWith(".groovy")) {
                linenumber = "in " + filename + " line " + rt.getLineNumber() + ": ";
                break;
            }
        }
        if (GenLog.isTracelevel(4)) {
            GenLog.dumpException(ex);
        } else {
            GenLog.dumpExceptionError(text, ex);
        }
        addLogEntry(PRE_EXCEP + linenumber + text + " " + ex.getLocalizedMessage());
    }

    public final void addLogEntry(String text) {
        // Opening the file per entry keeps no handle open between calls; failures are only logged,
        // so writing an entry never throws to the caller.
        try ( FileWriterWithEncoding output = new FileWriterWithEncoding(
                        groovyLogFile, "UTF-8", true)) {
            output.write(text);
            output.write(System.lineSeparator());
        } catch (Exception ex) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(ex);
            } else {
                GenLog.dumpExceptionError("GroovyConfigLogger.addLogEntry", ex);
            }
        }
    }
}
