/*
 * Splits a query at case-insensitive markers such as "EACH+20:" into a leading plain query and a
 * list of SubQueryEachResult segments, one per marker. The constructor does all the parsing: query
 * keeps only the text before the first marker, and subQueryResults stays null when no marker
 * occurs, which hasSubquerys and getNumSubQuerys check.
 */
package de.elbevia.picapport.db;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SubQueryProcessor  {



    /**
     * Matches "each", an optional plus, one to five digits and a colon in any letter case; each
     * match start is where a segment begins.
     */
    private static final Pattern EACH_SUBQUERY = Pattern.compile("[Ee][Aa][Cc][Hh][+]?[0-9]{1,5}[:]");

    private boolean readOnlyOperatorsFound=false;

    private List<SubQueryEachResult> subQueryResults=null;

    /**
     * The rest of the simple query
     * i.e. select from Photo where ((paraId = ?) AND (latitude <> 0)) OFFSET 14040 LIMIT 20
     */
    private String query;

    private SubQueryProcessor() {

    }

    public SubQueryProcessor(String pQuery) {
        this.query=pQuery;
        scanForSubquery(pQuery);


    }

    private final void scanForSubquery(String pQuery) {

        int idx=0;

        Matcher matcher = EACH_SUBQUERY.matcher(pQuery);
        if (matcher.find()) {
            idx = matcher.start();
            // we found a readonly subquery operator
            if (null == subQueryResults) {
                // we have not found any subqueries so far
                readOnlyOperatorsFound = true;
                // Example: "select from Photo EACH5:select x" keeps "select from Photo " as the
                // plain query.
                query =  query.substring(0, idx);
                subQueryResults = new ArrayList<SubQueryEachResult>();
                nextSubquery(pQuery, matcher, idx);
            }
        }
    }

    private void nextSubquery(String pQuery, Matcher matcher, int idx) {

        // Searching from idx+1 skips the marker at idx; each segment runs up to the next marker's
        // start, and the last one runs to the end of the string.
        if (matcher.find(idx+1)) {
            int endIdx=matcher.start();
            SubQueryEachResult sq=new SubQueryEachResult(pQuery.substring(idx,endIdx));
            subQueryResults.add(sq);
            nextSubquery(pQuery, matcher, endIdx);
        } else {
            // last one. found no next entry
            SubQueryEachResult sq=new SubQueryEachResult(pQuery.substring(idx));
            subQueryResults.add(sq);
        }
    }

    public final String getQuery() {
        return this.query;
    }

    public final boolean hasSubquerys() {
        return (null != subQueryResults);
    }

    public final boolean readOnlyOperatorsFound() {
        return readOnlyOperatorsFound;
    }

    public final int getNumSubQuerys() {
        if (null != subQueryResults) {
            return subQueryResults.size();
        } else {
            return 0;
        }
    }

    /**
     * With no markers the list is null, so callers check hasSubquerys first.
     */
    public final SubQueryEachResult getSubQuery(int pIdx) {
        return subQueryResults.get(pIdx);
    }
}
