package net.brarara.util;

/**
 * Thrown when an element is offered to a GenFIFOQueue that is full or nearly full.
 */
public class GenFIFOQueueFullException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message; the queue's state is not attached.
	 */
	public GenFIFOQueueFullException(String message)
	{
		super(message);
	}
}
