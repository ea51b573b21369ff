/*
 * Sets up each dialog in its constructor: dispose on close, and optionally an Escape binding on
 * the root pane that disposes the dialog whichever child has focus.
 */
package de.elbevia.picapport.gui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Common base of the program's dialogs: it disposes on close and, when asked, also closes on
 * Escape.
 */
public class PicApportJDialog extends JDialog {

	public PicApportJDialog(Frame owner, String title, boolean modal,
			boolean closeOnEscape) {
		super(owner, title, modal);
		// Callers may replace this afterwards, as serverConfig does with DO_NOTHING_ON_CLOSE.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		if (closeOnEscape) {
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
			getRootPane().getActionMap().put("close", new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// dispose() fires no windowClosing event, so closing listeners are skipped on
					// Escape.
					dispose();
				}
			});
		}
	}
}
