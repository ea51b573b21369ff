/*
 * Callback with a single no-argument hook, connectionBuilt, that returns nothing.
 */
package de.elbevia.base.net;

public interface IccAfterConnectionListener {

	public void connectionBuilt();

}
