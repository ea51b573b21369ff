package de.elbevia.base.net;

/**
 * Name of the request/response socket protocol that CcSimpleSocketServerListener implements (a
 * 4-byte length followed by the data); its simple name is the context of the listener's log
 * lines. The protocol itself is served by CcSocketServer with a CcSocketServerListener.
 */
public final class CcRpcSocketServer
{
	/**
	 * Private: the class only supplies a name and is never created.
	 */
	private CcRpcSocketServer()
	{
	}
}
