package de.elbevia.picapport.gui;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * Undecorated window with a running progress bar, shown while the database opens. Both calls are
 * posted to the Swing event thread, so destroy is always handled after create, and is harmless
 * when nothing is shown.
 */
public class PanelDbOpenAnimation {

	private static final transient ResourceBundle	res		= ResourceBundle
			.getBundle("de.elbevia.picapport.Res");

	/**
	 * Read and written only inside the Runnables posted to the event thread, so it needs no lock.
	 */
	private static JWindow							window	= null;

	public static void createPanelAsync() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// A second create while the window is shown does nothing, so there is never more
				// than one window.
				if (window != null) {
					return;
				}
				JProgressBar bar = new JProgressBar();
				bar.setIndeterminate(true);
				JPanel panel = new JPanel(new BorderLayout(10, 10));
				panel.setBorder(BorderFactory.createEmptyBorder(20, 30, 20, 30));
				panel.add(new JLabel(res.getString("Status.StartDatabase")), BorderLayout.NORTH);
				panel.add(bar, BorderLayout.CENTER);
				window = new JWindow();
				window.setContentPane(panel);
				window.pack();
				window.setLocationRelativeTo(null);
				window.setVisible(true);
			}
		});
	}

	public static void destroyPanelAsync() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (window != null) {
					window.dispose();
					// Cleared so that a later create can show a new window.
					window = null;
				}
			}
		});
	}
}
