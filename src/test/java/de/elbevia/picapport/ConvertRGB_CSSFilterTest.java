/*
 * Initializes PicApportProperties in a temporary home, then checks first that the test's renderer
 * reproduces the color of a filter from PicApportTheme's own map within 2 per channel. It then
 * asks PicApportTheme for the filter of a color outside that map and renders it back within 10 per
 * channel. render reads the six numbers from the CSS string and passes them to
 * ConvertRGB_CSSFilter.apply.
 */
package de.elbevia.picapport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A theme color that PicApportTheme does not know gets a CSS filter that turns the black icons
 * into that color.
 */
class ConvertRGB_CSSFilterTest {

	/**
	 * The six functions must appear in exactly this order; matches() needs the whole string to
	 * fit, so any other form fails the assertion in render.
	 */
	private static final Pattern FILTER = Pattern.compile(
			"invert\\((\\d+)%\\) +sepia\\((\\d+)%\\) +saturate\\((\\d+)%\\) +hue-rotate\\((\\d+)deg\\) +brightness\\((\\d+)%\\) +contrast\\((\\d+)%\\)");

	@TempDir
	File home;

	@AfterEach
	void clearProperties() throws Exception {
		// Resets the properties singleton so the next test can initialize it again.
		TestPhotoHome.clearSingletons(PicApportProperties.class);
	}

	@Test
	void themeColorOutsideTheFilterMapGetsAFilterThatRendersIt() throws Exception {
		new PicApportProperties().init(home, new File(home, "picapport.properties"), new String[] { "-pgui.enabled=false" });

		// The rendering of the filter chain agrees with a filter of PicApportTheme's own map.
		assertColor(3, 155, 229, render("invert(41%) sepia(55%) saturate(3140%) hue-rotate(174deg) brightness(101%) contrast(98%)"), 2);

		String filter = new PicApportTheme("#8A2BE2").toJSON().getString("filter");
		assertColor(0x8a, 0x2b, 0xe2, render(filter), 10);
	}

	private static double[] render(String filter) {
		Matcher m = FILTER.matcher(filter);
		assertTrue(m.matches(), filter);
		double[] f = new double[6];
		for (int i = 0; i < 6; i++) {
			f[i] = Double.parseDouble(m.group(i + 1));
		}
		// The hue is scaled so that 360 degrees becomes 100; for example 174deg is passed as
		// 48.33.
		f[3] = f[3] / 3.6;
		return ConvertRGB_CSSFilter.apply(f);
	}

	/**
	 * The tolerance is in channel units from 0 to 255 and applies to each channel on its own.
	 */
	private static void assertColor(int r, int g, int b, double[] rgb, int tolerance) {
		assertEquals(r, rgb[0], tolerance);
		assertEquals(g, rgb[1], tolerance);
		assertEquals(b, rgb[2], tolerance);
	}
}
