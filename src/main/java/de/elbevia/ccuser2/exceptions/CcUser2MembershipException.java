/*
 * Reports a membership that cannot be made or removed, by message, by code or by the pair of ids
 * involved.
 */
package de.elbevia.ccuser2.exceptions;

/**
 * A membership of a user in a role cannot be made or removed.
 */
public class CcUser2MembershipException extends CcUser2Exception {

    private static final long serialVersionUID = 1L;

    public static final int CANTUNASSIGN = 1;

    public CcUser2MembershipException( String message ) {

        super((message == null) ? getText("MembershipException.Default") : message);
    }

    public CcUser2MembershipException( int code ) {

        // Only CANTUNASSIGN has its own text; any other code gives the default text.
        super(getText((code == CANTUNASSIGN) ? "MembershipException.CantUnassign" : "MembershipException.Default"));
    }

    public CcUser2MembershipException( String roleId, String userId ) {

        // The role id comes first. For example, ("admins", "bob") gives "Error in the group
        // membership between: admins, bob".
        super(getText("MembershipException.Between", roleId + ", " + userId));
    }
}
