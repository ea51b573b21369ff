/*
 * Describes one addon-defined photo field, built from a parameter map. The map supplies the data
 * type, the index type, three flags (global fulltext, global keywords, report) and an optional
 * dataId. The index type codes are 0 no index, 1 id, 2 fulltext and 3 hierarchical. The index type
 * decides the search prefix, whether queries are Lucene searches, and which query statement is
 * built.
 */
package de.elbevia.picapport.groovy;

import de.elbevia.picapport.db.DbWrapper;

import java.util.Map;

public class DatabasePhotoField {

  private final GroovyAddonContext groovyAddonContext;
  private final String fieldName;
  private final String searchPrefix;
  private final int fieldType;
  private final int indexType;
  private final boolean addToGlobalFulltext;
  private final boolean addToGlobalKeywords;
  private final boolean addToReport;
  private final String dataId;

  public DatabasePhotoField(GroovyAddonContext addon, String fName, Map params) {
    if (addon == null) {
      throw new NullPointerException("groovyAddonContext");
    }
    if (fName == null) {
      throw new NullPointerException("fieldName");
    }
    groovyAddonContext = addon;
    fieldName = fName;

    // "type" and "indexType" are required: a missing value fails on unboxing, and a non-Integer
    // value throws ClassCastException. The three flags default to false when absent.
    fieldType = (Integer) params.get("type");
    indexType = (Integer) params.get("indexType");
    addToGlobalFulltext = params.containsKey("addToGlobalFulltext") ? (Boolean) params.get("addToGlobalFulltext") : false;
    addToGlobalKeywords = params.containsKey("addToGlobalKeywords") ? (Boolean) params.get("addToGlobalKeywords") : false;
    addToReport = params.containsKey("addToReport") ? (Boolean) params.get("addToReport") : false;

    // Fields without an index have no search prefix
    this.searchPrefix = (0 != indexType) ? fieldName.toLowerCase() + ":" : null;
    // dataId is optional. When it is null, maySupportKeywordRemoval returns false.
    this.dataId = (String) params.get("dataId");
  }

  public GroovyAddonContext getGroovyAddonContext() {
    return groovyAddonContext;
  }

  /**
   * Returns null for unindexed fields without calling DbWrapper. Hierarchical fields (3) pass true
   * to DbWrapper.
   */
  public String matchSearchPrefix(String value) {
    String ret = null;
    if (null != searchPrefix) {
      ret = DbWrapper.matchSearchPrefix(value, indexType == 3, searchPrefix);
    }
    return ret;
  }


  /**
   * Only type 0 is defined, so any other type makes this method, and therefore toString, throw.
   */
  public final String getFieldTypeText() {
    switch (fieldType) {
      case 0:
        return "DATA_TYPE_STRING";
      default:
        throw new RuntimeException("DATA_TYPE " + fieldType + " not defined.");
    }
  }

  public final int getIndexType() {
    return indexType;
  }

  public final String getIndexTypeText() {
    switch (indexType) {
      case 2:
        return "INDEX_TYPE_FULLTEXT";
      case 3:
        return "INDEX_TYPE_HIERARCHICAL";
      case 1:
        return "INDEX_TYPE_ID";
      case 0:
        return "INDEX_TYPE_NOINDEX";
      default:
        throw new RuntimeException("INDEX_TYPE " + indexType + " not defined.");
    }
  }

  /**
   * Throws RuntimeException when fieldType or indexType has no defined text.
   */
  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(
            "Field:").append(this.getFieldName()) //
            .append(" of type ").append(this.getFieldTypeText()) //
            .append(" index=").append(this.getIndexTypeText()) //
            .append(" addToGlobalFulltext=").append(shouldAddToGlobalFulltext()) //
            .append(" addToGlobalKeywords=").append(shouldAddToGlobalKeywords()) //
            .append(" addToReport=").append(shouldAddToReport());
    return sb.toString();
  }

  public final boolean shouldAddToReport() {
    return this.addToReport;
  }

  public final boolean shouldAddToGlobalKeywords() {
    return this.addToGlobalKeywords;
  }

  public final boolean shouldAddToGlobalFulltext() {
    return this.addToGlobalFulltext;
  }

  /**
   * Requires both the keywords flag and a dataId.
   */
  public final boolean maySupportKeywordRemoval() {
    return shouldAddToGlobalKeywords() && null != dataId;
  }

  public String getDataId() {
    return this.dataId;
  }

  public final String getFieldName() {
    return this.fieldName;
  }

  /**
   * Fulltext (2) and hierarchical (3) fields are searched through SEARCH_INDEX, as
   * getQueryStatement shows.
   */
  public boolean isLuceneQuery() {
    return indexType == 2 || indexType == 3;
  }

  /**
   * The index name uses the field name with its original case, while the search prefix is
   * lowercased. Example: field "Album" with indexType 1 gives "select from index:idxAlbum where
   * key = ?", and with 2 or 3 gives SEARCH_INDEX("idxAlbum", ?). Index type 0 throws.
   */
  public String getQueryStatement() {
    switch (indexType) {
      case 1: {
        return "select from index:idx" + getFieldName() + " where key = ?";
      }
      case 2:
      case 3: {
        return "select from Photo where SEARCH_INDEX(\"idx" + getFieldName() + "\", ?) = true";
      }
      default:
        throw new RuntimeException("No query statement defined for " + getIndexTypeText());
    }
  }

}
