/*
 * Client contract: set a data receiver and an after-connection listener, then run the init, start,
 * stop and shutdown lifecycle. sendDataToServerWithResult takes a timeout in milliseconds and
 * returns an Object.
 */
package de.elbevia.base.net;

public interface IccWebSocketClient {

	public void setWebSocketDataReceiver(IccWebSocketDataReceiver webSocketDataReceiver);

	public void setAfterConnectionListener(IccAfterConnectionListener listener);

	public void init() throws Exception;

	public void start() throws Exception;

	public void stop();

	public void shutdown();

	public Object sendDataToServerWithResult(Object data, long timeoutInMillis) throws Exception;

	public boolean isConnected();

	public boolean hasRepairFunction();

	public void triggerRepair();

}
