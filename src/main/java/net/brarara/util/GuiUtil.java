package net.brarara.util;

import java.awt.Frame;

/**
 * Small GUI helpers.
 */
public final class GuiUtil {

	/** System property that switches GenImage's image loading off when set to "true". */
	public static final String GEN_IMAGE_IS_DISABLED = "GEN_IMAGE_IS_DISABLED";

	private GuiUtil() {
	}

	/**
	 * True unless the system property GEN_IMAGE_IS_DISABLED is "true". Images are also loaded when
	 * running headless (the server uses the loaded icons).
	 */
	public static boolean genImageIsEnabled() {
		// Only the value "true" disables images, in any case; other values or no property keep
		// them on.
		return !Boolean.getBoolean(GEN_IMAGE_IS_DISABLED);
	}

	/**
	 * The first visible top-level frame of the application, or null if there is none (for example
	 * when running headless). A null frame makes dialogs use the shared default owner.
	 */
	public static Frame getAppRootFrame() {
		// getFrames also returns hidden and disposed frames, so only visible frames without an
		// owner count.
		for (Frame f : Frame.getFrames()) {
			if (f.isVisible() && f.getOwner() == null)
				return f;
		}
		return null;
	}
}
