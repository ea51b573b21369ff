/*
 * Opens the about dialog with a close timer and checks that the timer shuts it. A toolkit-wide
 * window listener records the window that opens. The modal showAboutPanel call returns only after
 * the timer has disposed the dialog, so the test can then compare the recorded window with the
 * returned dialog, check the title taken from the Version, and confirm the dialog was disposed.
 */
package net.brarara.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.ImageIcon;
import javax.swing.JDialog;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledIf;

/** Needs a display (run under xvfb-run); skipped when headless. */
@DisabledIf("java.awt.GraphicsEnvironment#isHeadless")
class GenAboutPanelTest
{
	@Test
	void dialogOpensAndClosesByTimer()
	{
		AtomicReference<Window> opened = new AtomicReference<>();
		// The listener runs on the event dispatch thread, and the AtomicReference makes its write
		// visible to the test thread.
		AWTEventListener listener = event -> {
			if(event.getID()==WindowEvent.WINDOW_OPENED)
			{
				opened.set(((WindowEvent)event).getWindow());
			}
		};
		Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.WINDOW_EVENT_MASK);
		try
		{
			// modal: returns when the close timer has disposed the dialog
			JDialog dialog = GenAboutPanel.showAboutPanel(null, new Version("About test", 1, 0, null),
					"<html><body>About</body></html>", new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)), 1);
			assertSame(dialog, opened.get());
			assertEquals("About test", dialog.getTitle());
			// A window that is no longer displayable has been disposed, which shows that the timer
			// closed it.
			assertFalse(dialog.isDisplayable());
		}
		finally
		{
			// Removing the listener in finally keeps a failed assertion from leaving a global
			// listener on the toolkit.
			Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
		}
	}
}
