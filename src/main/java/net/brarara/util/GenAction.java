package net.brarara.util;

import java.util.ResourceBundle;

import javax.swing.AbstractAction;

/**
 * Action whose name is the text of a resource key; the key is also its action command.
 */
public abstract class GenAction extends AbstractAction
{
	private static final long serialVersionUID = 1L;

	public GenAction(String resourceKey, ResourceBundle res)
	{
		// getString throws MissingResourceException for an unknown key.
		super(res.getString(resourceKey));
		// The command stays the key whatever the language, so listeners can tell actions apart by
		// it.
		putValue(ACTION_COMMAND_KEY, resourceKey);
	}
}
