package de.elbevia.base.net;

import java.rmi.Remote;

/**
 * Registry of remote log sources; it passes the lines of a source on to the monitor attached to
 * it and commands from the monitor back to the source.
 */
public interface CcRemoteLogManager extends Remote
{
	void addRemoteLogSource(String identifier, CcRemoteLogSource source) throws Exception;

	void removeRemoteLogSource(String identifier) throws Exception;

	String[] getRemoteLogSourceIdentifierList() throws Exception;

	/**
	 * A command from the monitor, passed back to the source registered under identifier.
	 */
	void doCommandOnSource(String identifier, String command) throws Exception;

	/**
	 * Lines of the source under identifier, handed on to the monitor attached to that source.
	 */
	void distributeLog(String identifier, String[] lines) throws Exception;

	void addMonitorForSource(String identifier, CcRemoteLogMonitor ccRemoteLogMonitor) throws Exception;

	void removeMonitorForSource(String identifier, boolean notify) throws Exception;
}
