package net.brarara.util;

import java.net.URL;

/**
 * HTML snippets for Swing texts.
 */
public final class Html
{
	private Html()
	{
	}

	/**
	 * @param folder folder of the image relative to this package, ending with "/"
	 * @param file   file name of the image
	 * @return an img tag whose src is the URL of the class path resource, so that the Swing HTML
	 *         renderer can load it; the plain path if the resource does not exist
	 */
	public static String image(String folder, String file)
	{
		String name = folder+file;
		// A folder without a leading "/" is resolved against this class's package; with "/" it
		// starts at the class path root.
		URL url = Html.class.getResource(name);
		// The external form can be a file: or jar: URL, depending on where the resource lies.
		return "<img src=\""+(url!=null ? url.toExternalForm() : name)+"\">";
	}
}
