package de.elbevia.picapport.userservices;

/**
 * Signals that a user lacks the permission for an action.
 * 
 */
public class NotAuthorisedException extends Exception
	{
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message and has no cause.
	 */
	public NotAuthorisedException(String message)
		{
		super(message);
		}
	}
