/*
 * Base for add-ons that supply photo fields: setFieldValues does nothing and removeKeywords
 * returns null unless overridden.
 */
package de.elbevia.picapport.groovy;

import de.elbevia.imageutils.IccImageMetaData;
import de.elbevia.picapport.IPhotoMetaDataFilter;

import java.util.List;

public abstract class PhotoFieldProvider implements IPicApportGroovyAddon {

  public static final int DATA_TYPE_STRING = 0;

  /**
   * Index type codes run from 0 to 3, from no index to hierarchical; DATA_TYPE_STRING is the only
   * data type code defined here.
   */
  public static final int INDEX_TYPE_NOINDEX         = 0;
  public static final int INDEX_TYPE_ID              = 1;
  public static final int INDEX_TYPE_FULLTEXT        = 2;
  public static final int INDEX_TYPE_HIERARCHICAL    = 3;

  public void setFieldValues(IAddonContext addonContext, IccImageMetaData image, IPhotoMetaDataFilter filter) {
  }

  public String removeKeywords(String fieldname, List<String> keywords) {
      return null;
  }
}
