package de.elbevia.picapport.selectionprocessors;

/**
 * An interface to receive field information about a processed photo.
 */
public interface IProcessorPluginMetadataReportField {

    /**
     * @param keyid  Optional: Identifier of the metadata field.
     * @param value  The value or value block of the metadata (html).
     */
    public void appendField(String keyid, String value);
}
