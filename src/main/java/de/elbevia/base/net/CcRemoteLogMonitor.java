package de.elbevia.base.net;

import java.rmi.Remote;

/**
 * Receives the log lines of one remote log source.
 */
public interface CcRemoteLogMonitor extends Remote
{
	void terminateMonitor() throws Exception;

	/**
	 * Lines arrive in batches, one array per call.
	 */
	void addLines(String[] lines) throws Exception;
}
