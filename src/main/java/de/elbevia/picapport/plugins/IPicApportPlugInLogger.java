/*
 * Declares the logging calls a plug-in can make, one per severity (plain, info, warning, error,
 * debug), each in both a capitalized and a lower-camel spelling that implementations must both
 * provide.
 */
package de.elbevia.picapport.plugins;

/**
 * Logging interface to send logging inforamtion to PicApport.
 * 
 */
public interface IPicApportPlugInLogger {

	public void LogMessage(String message);
    public void logMessage(String message);
	public void LogInfoMessage(String message);
    public void logInfoMessage(String message);
	public void LogWarningMessage(String message);
    public void logWarningMessage(String message);
	public void LogErrorMessage(String message);
    public void logErrorMessage(String message);
	public void LogDebugMessage(String message);
    public void logDebugMessage(String message);

}
