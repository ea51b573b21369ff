/*
 * Splits one segment of the form four-character keyword, optional '+', number, colon, query into
 * its number, its '+' flag and its query text.
 */
package de.elbevia.picapport.db;

import net.brarara.util.StringUtil;

public final class SubQueryEachResult  {

    private final String query;

    private final int intArg;

    private final boolean addComleteResultSet;

    public SubQueryEachResult(String pSubQuery) {

        int idx=pSubQuery.indexOf(":");
        // The first four characters are skipped, so "each+20:x" passes "+20" to string2int and
        // leaves "x" as the query.
        intArg=StringUtil.string2int(pSubQuery.substring(4, idx));

        query = pSubQuery.substring(idx+1);

        addComleteResultSet=('+'==pSubQuery.charAt(4));
    }

    public final String getQuery() {
        return query;
    }

    public int getIntArg() {
        return intArg;
    }

    protected boolean addComleteResultSet() {
        return addComleteResultSet;
    }

}
