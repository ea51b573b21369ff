package de.elbevia.base.net;

import java.rmi.Remote;

/**
 * Remote interface of every RMI server built on CcRmiServerImpl.
 */
public interface CcRmiServer extends Remote
{
	void shutdown(int localExitCode) throws Exception;

	/**
	 * A call that returns without an exception shows the server still answers.
	 */
	void stillAlive() throws Exception;
}
