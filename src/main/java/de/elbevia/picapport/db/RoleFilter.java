package de.elbevia.picapport.db;

import de.elbevia.ccuser2.CcUser2Manager;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.persistence.CcUser2RoleDAO;
import de.elbevia.picapport.userservices.UserManager;

import java.util.BitSet;
import java.util.ResourceBundle;

import net.brarara.util.GenLog;

/**
 * Object to validate if an user has access to the data specified by an ID
 */
public final class RoleFilter {

    /** I18n stuff. */
    private static final ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

    // Query-Token for evaluation ==================================
    private BitSet bitsetFilter = null;


    /**
     * Main Constructor.
     *
     * @param userId
     * @param dbwrapper
     * @param attrName name of the role attribute holding the filter
     * @throws CcUser2IllegalArgumentException
     * @throws CcUser2InvalidIdException
     */
    public RoleFilter(final String userId, final DbWrapper dbwrapper, String attrName) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {

        // The filter is the union (OR) of the non-blank filters of all the user's roles. If no
        // role has one, the filter stays null.
        CcUser2Manager ccum = UserManager.getInstance().getCcum();
        // Bitsets der Gruppen mit OR verknüpfen
        for (String roleId : ccum.getRoleIds(userId)) {
            CcUser2RoleDAO rolle = ccum.getRole(roleId);
            if (null != rolle) {
                String fotofilter = rolle.getOptionalStringAttribute( attrName, null);
                if (fotofilter != null) {
                    if (fotofilter.trim().length() > 0) {
                        if (GenLog.isTracelevel(4)) {
                            GenLog.dumpDebugMessage("Create RoleFilter for "+attrName+": userId:" + userId+ " group:" + roleId + " filter:<" + fotofilter + ">");
                        }
                        // Loaded with the userId, so user-dependent tokens resolve for this user.
                        BitSet  bs = dbwrapper.loadBitSet(dbwrapper.tokenizeQuery(fotofilter), userId).getBits();
                        if (bitsetFilter==null) {
                            bitsetFilter = bs;
                        }
                        else {
                            // The later bitsets are OR-ed into the object taken from the first
                            // role.
                            bitsetFilter.or(bs);
                        }
                    }
                }
            }
        }
    }


    /**
     * Process Role-Filter if given
     *
     * @param recId recordId of the photo to check
     * @throws Exception 
     */
    public final void checkAgainstFilter( int recId) throws Exception   {
        // A null filter means no restriction. Otherwise the bit at the photo's recId must be set.
        if (null != bitsetFilter && !bitsetFilter.get(recId)) {
            throw new RuntimeException(res.getString("NotAuthorizedByRoleFilter"));
        }
    }
    
}
