package net.brarara.util;

import java.awt.GraphicsEnvironment;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Shows messages of the bundle net.brarara.util.Res to the user: always in the log, and in a
 * message box when a display is available. The suffix _N of a key is the number of arguments of
 * the message.
 */
public class GenMsg
{
	private static final GenMsg defaultInstance = new GenMsg(ResourceBundle.getBundle("net.brarara.util.Res"));

	private final ResourceBundle res;

	private GenMsg(ResourceBundle res)
	{
		this.res = res;
	}

	public static GenMsg getDefaultInstance()
	{
		return defaultInstance;
	}

	/**
	 * @param severity   trace level of the message: 1 error, 2 warning, 3 or more information
	 * @param messageKey key in the bundle; a missing key is shown as it is
	 */
	public void show(int severity, String messageKey)
	{
		String text;
		try
		{
			// The text goes through MessageFormat even without arguments, so quoting works as in
			// messages with arguments: '' gives one quote.
			text = MessageFormat.format(res.getString(messageKey), new Object[0]);
		}
		catch(MissingResourceException ex)
		{
			text = messageKey;
		}
		final int messageType;
		// Zero and negative severities count as errors.
		if(severity<=1)
		{
			GenLog.dumpErrorMessage(text);
			messageType = JOptionPane.ERROR_MESSAGE;
		}
		else if(severity==2)
		{
			GenLog.dumpWarningMessage(text);
			messageType = JOptionPane.WARNING_MESSAGE;
		}
		else
		{
			GenLog.dumpInfoMessage(text);
			messageType = JOptionPane.INFORMATION_MESSAGE;
		}
		// Headless runs only log; a message box would fail there.
		if(!GraphicsEnvironment.isHeadless())
		{
			final String message = text;
			// Shown later on the event thread, so show() returns without waiting for the user.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					JOptionPane.showMessageDialog(GuiUtil.getAppRootFrame(), message, UIManager.getString("OptionPane.messageDialogTitle"), messageType);
				}
			});
		}
	}
}
