/*
 * Implements the plug-in logger by putting a fixed prefix before each message and passing the
 * result to the GenLog call for that severity. Each capitalized method does the same as its
 * lower-camel twin.
 */
package de.elbevia.picapport.plugins;

import net.brarara.util.GenLog;

/**
 * Logger that forwards plug-in logging information to PicApport.
 * 
 */
public class PluginLogger implements IPicApportPlugInLogger {

    /**
     * The only constructor overwrites this default, so a constructed logger never uses it; a null
     * argument ends up as the text null in every message.
     */
    private String prefix = "Plugin:";

    public PluginLogger(String prefix) {
	this.prefix = prefix;
    }

    /**
     * No separator is added, so the caller supplies any spacing: prefix "MyPlugin: " and message
     * "ready" give "MyPlugin: ready".
     */
    private String getPluginMessage(String message) {
	return prefix + message;
    }

    /**
     * Plain messages go to dumpFormattedMessage rather than to the info level.
     */
    @Override
    public void LogMessage(String message) {
	GenLog.dumpFormattedMessage(getPluginMessage(message));
    }

    @Override
    public void logMessage(String message) {
	GenLog.dumpFormattedMessage(getPluginMessage(message));
    }

    @Override
    public void LogInfoMessage(String message) {
	GenLog.dumpInfoMessage(getPluginMessage(message));
    }

    @Override
    public void logInfoMessage(String message) {
	GenLog.dumpInfoMessage(getPluginMessage(message));
    }

    @Override
    public void LogWarningMessage(String message) {
	GenLog.dumpWarningMessage(getPluginMessage(message));
    }

    @Override
    public void logWarningMessage(String message) {
	GenLog.dumpWarningMessage(getPluginMessage(message));
    }

    @Override
    public void LogErrorMessage(String message) {
	GenLog.dumpErrorMessage(getPluginMessage(message));
    }

    @Override
    public void logErrorMessage(String message) {
	GenLog.dumpErrorMessage(getPluginMessage(message));
    }

    @Override
    public void LogDebugMessage(String message) {
	GenLog.dumpDebugMessage(getPluginMessage(message));
    }

    @Override
    public void logDebugMessage(String message) {
	GenLog.dumpDebugMessage(getPluginMessage(message));
    }

}
