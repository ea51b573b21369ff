/*
 * An immutable holder for a query value, the statement it is bound into, and a flag that marks the
 * statement as a Lucene search. All three values are fixed at construction.
 */
package de.elbevia.picapport.groovy;

public class AddonIndexQueryParameter {

  final private String queryValue;
  final private String queryStatement;
  final private boolean isLuceneQuery;

  public AddonIndexQueryParameter(String queryValue, String queryStatement, boolean isLuceneQuery) {
    this.queryValue = queryValue;
    this.queryStatement = queryStatement;
    this.isLuceneQuery = isLuceneQuery;

  }

  public String getQueryValue() {
    return queryValue;
  }

  public String getQueryStatement() {
    return queryStatement;
  }

  public boolean isLuceneQuery() {
    return isLuceneQuery;
  }

}
