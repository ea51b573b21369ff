package de.elbevia.picapport.groovy;

import com.drew.metadata.Metadata;

import de.elbevia.imageutils.IccImageMetaData;

import java.io.File;

/**
 * Contract for a field whose values are taken from a photo and from full-text query tokens. Values
 * are blank-separated strings, or an exact match value.
 */
public interface IPhotoField
{

    /**
     * This method returns values for the current field from a photo:
     *
     * @param pPhotoFile the photo to examine [particularly its name/path]
     * @param pIccImage thumbsize image including the Metadata
     * @param photoDataOnly metadata of the photo
     * @return the values for this photo and this field as a blankspace
     * seperated string [for searchable data to be better found in
     * FullText-search-mode] or an exact match value
     */
    public String getFieldValue( File pPhotoFile, IccImageMetaData pIccImage, Metadata photoDataOnly );

    /**
     * This method returns values for the current field from the Fulltext query
     * string
     *
     * @param pQueryToken token of the fulltext query
     * @return the values for this field as a blankspace
     * seperated string [for searchable data to be better found in
     * FullText-search-mode]
     */
    public String getGlobalFulltextValue( String pQueryToken );

    public enum FieldType
    {

        /**
         * Indexing mode of a field: none, a non-unique index, or full-text.
         */
        NO_INDEX, INDEX_NOTUNIQUE, INDEX_FULLTEXT
    }

}
