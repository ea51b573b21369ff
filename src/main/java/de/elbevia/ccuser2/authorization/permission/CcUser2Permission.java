package de.elbevia.ccuser2.authorization.permission;

import de.elbevia.ccuser2.CcUser2ConfigProperties;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * A wildcard permission of the form part:part:sub,sub, e.g. "pap:admin:user" or "pap:feature:*".
 * Wildcard, part and subpart dividers, case sensitivity, whitespace removal and ignored tokens come
 * from the configuration.
 */
public class CcUser2Permission {

    private final CcUser2ConfigProperties props;

    /**
     * One entry per part, each holding its subparts in input order. An empty list stands for no
     * valid permission.
     */
    private List<Set<String>> parts = new ArrayList<Set<String>>();

    /**
     * Without a permission the parts stay empty, so implies is always false.
     */
    public CcUser2Permission( CcUser2ConfigProperties props ) {

        this.props = props;
    }

    public CcUser2Permission( CcUser2ConfigProperties props, String permission ) {

        this(props);
        this.parts = parse(permission);
    }

    /**
     * Expands a permission into its single permissions, sorted: "a:b,c" gives {"a:b", "a:c"}.
     */
    public Set<String> getThisPermissionsAsSet( String permission ) {

        String divider = String.valueOf(props.getPermissionTokenPartDivider());
        Set<String> result = new TreeSet<String>();
        List<Set<String>> permissionParts = parse(permission);
        // A null permission, or one with only empty parts, gives an empty set.
        if( permissionParts.isEmpty() ) {
            return result;
        }
        // The "" seed lets the first part yield its subparts without a leading divider. With ":"
        // and ",", "a:b,c" parses to [{a},{b,c}], which gives {"a"} and then {"a:b","a:c"}.
        result.add("");
        for( Set<String> part : permissionParts ) {
            Set<String> expanded = new TreeSet<String>();
            for( String prefix : result ) {
                for( String sub : part ) {
                    expanded.add(prefix.isEmpty() ? sub : prefix + divider + sub);
                }
            }
            result = expanded;
        }
        return result;
    }

    /**
     * True if this permission covers the other one: each part of this permission is the wildcard or
     * holds all subparts of the other's part. Parts this permission has beyond the other's must be
     * wildcards; if this permission is shorter, it covers the longer one unless full length is
     * configured.
     */
    public boolean implies( String other ) {

        List<Set<String>> otherParts = parse(other);
        // An empty permission on either side never matches, not even a wildcard.
        if( parts.isEmpty() || otherParts.isEmpty() ) {
            return false;
        }
        String wildcard = String.valueOf(props.getPermissionTokenWildcard());
        int i = 0;
        for( Set<String> otherPart : otherParts ) {
            // This permission is shorter: "pap:admin" covers "pap:admin:user" unless full length
            // is configured.
            if( i >= parts.size() ) {
                return !props.isPermissionFullLength();
            }
            Set<String> part = parts.get(i);
            // "pap:admin,feature" implies "pap:admin", but "pap:admin" does not imply
            // "pap:admin,feature".
            if( !part.contains(wildcard) && !part.containsAll(otherPart) ) {
                return false;
            }
            i++;
        }
        // "pap:*" implies "pap", but "pap:admin" does not.
        for( ; i < parts.size(); i++ ) {
            if( !parts.get(i).contains(wildcard) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits a permission into its parts, each a set of subparts. Empty parts and subparts are
     * dropped.
     */
    private List<Set<String>> parse( String permission ) {

        List<Set<String>> result = new ArrayList<Set<String>>();
        if( permission == null ) {
            return result;
        }
        String s = permission;
        // Ignore tokens are removed from the raw text before whitespace and case handling, so they
        // match case-sensitively.
        for( String token : getIgnoreTokens() ) {
            s = s.replace(token, "");
        }
        // With whitespace removal, blanks inside the permission go too; otherwise only the ends
        // are trimmed.
        s = props.isPermissionRemoveWhiteSpaces() ? s.replaceAll("\\s", "") : s.trim();
        if( !props.isPermissionCaseSensitive() ) {
            s = s.toLowerCase();
        }
        // Pattern.quote is needed because a divider such as "." or "|" would otherwise act as a
        // regex in split.
        String subDivider = Pattern.quote(String.valueOf(props.getPermissionTokenSubpartDivider()));
        for( String part : s.split(Pattern.quote(String.valueOf(props.getPermissionTokenPartDivider()))) ) {
            Set<String> subparts = new LinkedHashSet<String>();
            for( String sub : part.split(subDivider) ) {
                if( sub.length() > 0 ) {
                    subparts.add(sub);
                }
            }
            // Dropping empty parts makes "a::b" parse like "a:b", which shifts the part positions.
            if( !subparts.isEmpty() ) {
                result.add(subparts);
            }
        }
        return result;
    }

    /**
     * The configured ignore tokens, given as a list in brackets, e.g. "[#,~]"; "[]" is none.
     */
    private List<String> getIgnoreTokens() {

        List<String> tokens = new ArrayList<String>();
        String list = props.getPermissionIgnoreTokens();
        if( list != null ) {
            list = list.trim();
            // The brackets are optional, so "#,~" also works. Tokens are trimmed, so a blank can
            // never be a token.
            if( list.startsWith("[") && list.endsWith("]") ) {
                list = list.substring(1, list.length() - 1);
            }
            for( String token : list.split(",") ) {
                if( token.trim().length() > 0 ) {
                    tokens.add(token.trim());
                }
            }
        }
        return tokens;
    }

}
