package de.elbevia.base.net;

import java.rmi.Remote;

/**
 * A process whose log lines can be sent to a CcRemoteLogManager.
 */
public interface CcRemoteLogSource extends Remote
{
	String getIdentifier() throws Exception;

	/**
	 * The manager is a remote object; the source sends its lines there.
	 */
	void startRemoteLogging(CcRemoteLogManager manager) throws Exception;

	void stopRemoteLogging(boolean notify) throws Exception;

	void doCommand(String command) throws Exception;
}
