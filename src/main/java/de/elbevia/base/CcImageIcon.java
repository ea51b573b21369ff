package de.elbevia.base;

import javax.swing.ImageIcon;

/**
 * Holder of an ImageIcon in GenImage's icon cache. The icon may be null.
 */
public class CcImageIcon
{
	/**
	 * Kept as given, null included; callers of getImageIcon have to handle a null icon.
	 */
	private final ImageIcon imageIcon;

	public CcImageIcon(ImageIcon imageIcon)
	{
		this.imageIcon = imageIcon;
	}

	public ImageIcon getImageIcon()
	{
		return imageIcon;
	}
}
