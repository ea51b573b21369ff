package net.brarara.util;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Swing helpers.
 */
public final class GenSwingUtils {

	private GenSwingUtils() {
	}

	/**
	 * The frame that holds the component (directly or as owner of its dialog); if the component
	 * is not shown in a frame, the application's root frame (may be null).
	 */
	public static Frame getApplicationFrame(JComponent component) {
		// A null component goes straight to the root frame.
		Window w = component != null ? SwingUtilities.getWindowAncestor(component) : null;
		// A dialog may be owned by another dialog, so owners are followed until the first Frame.
		while (w != null) {
			if (w instanceof Frame)
				return (Frame) w;
			w = w.getOwner();
		}
		return GuiUtil.getAppRootFrame();
	}
}
