package de.elbevia.picapport;

/**
 * Write view of one photo record, handed to the field providers of the Groovy add-ons.
 * 
 */
public interface IPhotoMetaDataFilter
	{
	/**
	 * Sets the value of an add-on field.
	 * 
	 * @throws NoSuchFieldException if no add-on field of this name is defined
	 */
	public void setAddonFieldValue(String fieldname, String value) throws NoSuchFieldException;

	/**
	 * Unlike setAddonFieldValue, these setters declare no exception for a bad value.
	 */
	public void setThumbTitle(String thumbTitle);

	public void setThumbTitleColor(String thumbTitleColor);
	}
