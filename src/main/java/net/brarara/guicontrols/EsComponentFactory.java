package net.brarara.guicontrols;

import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Creates the editor of an input field, stored as a resource bundle value ("xxx.Component").
 */
public class EsComponentFactory
{
	public static final int TEXT_FIELD = 0;
	public static final int PASSWORD_FIELD = 1;

	private final int type;

	/**
	 * @param type TEXT_FIELD or PASSWORD_FIELD
	 */
	public EsComponentFactory(int type)
	{
		this.type = type;
	}

	public JComponent createComponent()
	{
		return type==PASSWORD_FIELD ? new JPasswordField() : new JTextField();
	}
}
