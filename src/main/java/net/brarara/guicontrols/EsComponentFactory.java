package net.brarara.guicontrols;

/**
 * The kind of editor of an input field, stored as a resource bundle value ("xxx.Component"):
 * 0 for a text field, 1 for a password field.
 */
public class EsComponentFactory
{
	/**
	 * Kept exactly as given; other values than 0 and 1 are not checked here.
	 */
	private final int type;

	public EsComponentFactory(int type)
	{
		this.type = type;
	}
}
