package de.elbevia.base;

/**
 * Something that has to be shut down when the JVM ends; see {@link CcShutdownHook}.
 */
public interface CcShutdownEnabled
{
	/**
	 * Runs on the hook thread while the JVM ends; an exception thrown here is only logged.
	 */
	void shutdown() throws Exception;
}
