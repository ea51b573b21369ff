package net.brarara.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Window that shows log lines. Commands typed into its command field go to the command handler,
 * unless commands are disabled. Closing the window tells the handler; terminateLogging() closes
 * it from the program side.
 */
public class GenLogMonitor extends JFrame implements GenLog.ExternalLogger
{
	private static final long serialVersionUID = 1L;

	/**
	 * Receiver of the commands typed into a GenLogMonitor.
	 */
	public interface MonitorCommandHandler
	{
		void handleCommand(String command) throws Exception;

		/** Called when the user has closed the monitor window. */
		void notifyGenLogMonitorClosed() throws Exception;
	}

	private final MonitorCommandHandler handler;
	private final JTextArea logArea = new JTextArea();
	private final JTextField commandField = new JTextField();

	/**
	 * Creates the window and shows it.
	 */
	public GenLogMonitor(String title, MonitorCommandHandler handler, boolean commandsDisabled)
	{
		super(title);
		this.handler = handler;
		logArea.setEditable(false);
		logArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		getContentPane().add(new JScrollPane(logArea), BorderLayout.CENTER);
		// Without a handler, or with commands disabled, the field is never added, so sendCommand
		// only runs with a non-null handler.
		if(!commandsDisabled && handler!=null)
		{
			commandField.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// The field is cleared even for blank input, which sendCommand ignores.
					sendCommand(commandField.getText().trim());
					commandField.setText("");
				}
			});
			getContentPane().add(commandField, BorderLayout.SOUTH);
		}
		// Closing then runs only the listener below, which disposes first and then notifies the
		// handler.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				dispose();
				// A null handler is allowed; closing then only disposes.
				if(GenLogMonitor.this.handler!=null)
				{
					try
					{
						GenLogMonitor.this.handler.notifyGenLogMonitorClosed();
					}
					catch(Exception ex)
					{
						GenLog.dumpException(ex);
					}
				}
			}
		});
		setPreferredSize(new Dimension(900, 500));
		pack();
		setLocationByPlatform(true);
		setVisible(true);
	}

	/**
	 * The handler runs in its own thread, so a slow or remote handler does not block the window.
	 */
	private void sendCommand(final String command)
	{
		if(command.length()==0)
		{
			return;
		}
		// Queued before the handler thread starts, so the echo appears above any lines passed to
		// log() afterwards.
		appendLines(new String[] { "> "+command });
		// Each command gets a new thread, so several commands may run at the same time.
		new Thread("GenLogMonitor.handleCommand")
		{
			@Override
			public void run()
			{
				try
				{
					handler.handleCommand(command);
				}
				catch(Exception ex)
				{
					GenLog.dumpException(ex);
				}
			}
		}.start();
	}

	private void appendLines(final String[] lines)
	{
		// The text area is changed only on the event thread, because log() may be called from any
		// thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				for(String line : lines)
				{
					logArea.append(line);
					logArea.append("\n");
				}
				// Moving the caret to the end keeps the newest line in view.
				logArea.setCaretPosition(logArea.getDocument().getLength());
			}
		});
	}

	@Override
	public void log(String[] lines)
	{
		if(lines!=null)
		{
			// The array is read later on the event thread, so it is copied; later changes by the
			// caller do not show.
			appendLines(lines.clone());
		}
	}

	/**
	 * Closes the window without notifying the handler.
	 */
	@Override
	public void terminateLogging()
	{
		// dispose() does not fire windowClosing, so the handler is not notified.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				dispose();
			}
		});
	}
}
