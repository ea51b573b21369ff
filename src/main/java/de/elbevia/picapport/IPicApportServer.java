package de.elbevia.picapport;

/**
 * The web server that serves the clients.
 * 
 */
public interface IPicApportServer
	{
	/**
	 * Starts the server with the given configuration and directory services.
	 */
	public void startServer(PicApportProperties props, IPicApportDirectoryServices dirServices) throws Exception;

	/**
	 * Stops the server.
	 */
	public void terminateServer();

	/**
	 * Status output of the server, the counterpart of the directory services' dumpStatus.
	 */
	public void dumpStatus();

	/**
	 * Reloads the SSL certificates of the running server.
	 */
	public void doRestartSSL() throws Exception;
	}
