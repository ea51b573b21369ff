package de.elbevia.base.net;

/**
 * Lets the owner of a socket client decide whether its traffic is traced.
 */
public interface CcAskForTraceable
{
	/**
	 * Returning true asks for the client's traffic to be logged.
	 */
	boolean shouldTrace();
}
