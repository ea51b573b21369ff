package de.elbevia.picapport.db;

import de.elbevia.ccuser2.CcUser2Manager;
import de.elbevia.ccuser2.exceptions.CcUser2Exception;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.persistence.CcUser2RoleDAO;
import de.elbevia.picapport.PicApportStatus;
import de.elbevia.picapport.userservices.Permission;
import de.elbevia.picapport.userservices.UserManager;

import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.brarara.util.GenLog;

/**
 * Manager for the filters of all roles.
 */
public class RoleFilterManager {


    // --- Globale Instanz

    /**
     * globale Instanz des RoleFilterManagers.
     */
    private static RoleFilterManager instance         = null;


    /**
     * The volatile reference lets readers see the map swapped in by reloadMap. The synchronized
     * wrapper covers updateFilter writing while others read.
     */
    private volatile Map<String, String>         filterMap        = Collections.synchronizedMap(new HashMap<String,String>());
    
    private CcUser2Manager ccum;
    
    /**
     * Hole die Globale Instanz
     *
     * @return globaler RoleFilterManager
     */
    public static RoleFilterManager getInstance() {
        // Null until setGlobalInstance has been called.
        return instance;
    }

    /**
     * Setze die Globale Instanz
     *
     * @param instance neuer RoleFilterManager
     */
    public static void setGlobalInstance(RoleFilterManager instance) {
        RoleFilterManager.instance = instance;
    }
    
    
    public void init(CcUser2Manager ccum2) throws CcUser2Exception {
        this.ccum = ccum2;
        reloadMap();
    }
    
    
    public void reloadMap() throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        // The complete new map is built first, then published in one assignment. Readers see
        // either the old map or the new one, never a half-filled map.
        final Map<String, String> m = Collections.synchronizedMap(new HashMap<String,String>());
        for (String roleId : ccum.getRoleIds()) {
            CcUser2RoleDAO role = ccum.getRole(roleId);
            updateFilter(m, roleId, role.getAttribute("fotofilter"));
        }
        // Scharf stellen
        this.filterMap = m;
    }
       
    
    /**
     * Update a filter for a given role
     * @param roleId id of the role
     * @param newFilter new value (null or empty is stored as null)
     */
    public void updateFilter(String roleId, String newFilter) {
        // Writes into the live map, without a reload.
        updateFilter(filterMap, roleId, newFilter);        
    }
    
    
    private void updateFilter(Map<String, String> m, String id, String value) {
        if(value!=null) {
            value = value.trim();
            if(value.length()==0) {
                value = null;
            }
        }
        
        // Blank filters are stored as null under their role id, and getFilterBitSet treats that as
        // no filter. The status is touched on every put, including once per role during reload.
        m.put(id, value);
        PicApportStatus.getInstance().updateFilterUpdate();
        if(GenLog.isTracelevel(3)){
            GenLog.dumpInfoMessage("RoleFilterManager.updateFilter for role: "+ id + " with filter <" + value+ ">");
        }
    }
    
    
    
    /*
     * Liefert ein filterbitset entsprechend aller Filter, die dem User per Rolle zugeordnet sind.
     * Liefert null, wenn keine Rolle einen Filter hat.
     */
    public BitSet getFilterBitSet(DbWrapper dbwrapper, String userId) {
        BitSet result = null;
        try {
            // A local copy of the reference, so a concurrent reload cannot switch maps partway
            // through the loop.
            final Map<String, String> m = filterMap;
            
            long start = System.currentTimeMillis();
            
            if(GenLog.isTracelevel(3)){
                GenLog.dumpInfoMessage("RoleFilterManager.getFilterBitSet: userId:" + userId);
            }
            
            
            // Alle Rollenfilter aufaddieren, Bitsets der Gruppen mit OR verknüpfen
            for (String roleId : UserManager.getInstance().getCcum().getRoleIds(userId)) {

                String filter = m.get(roleId);

                if (filter != null && filter.length() > 0) {
                    if(GenLog.isTracelevel(4)){
                        GenLog.dumpDebugMessage("RoleFilterManager.getFilterBitSet: userId:" + userId + " group:" + roleId + " filter:<"+filter+">");
                    }
                    // Loaded without a userId, unlike in RoleFilter.
                    BitSet  bs = dbwrapper.loadBitSet(dbwrapper.tokenizeQuery(filter)).getBits(); // ohne UserId
                    if (result == null) {
                        result = bs;
                    }
                    else {
                        result.or(bs);
                    }
                }
            } // for gruppen
            
            
            // Darf der User seine eigenen Uploads sehen, dann fügen wir diese nun auch noch hinzu
            if(result!=null && UserManager.getInstance().hasPermission(userId, Permission.PAP_ACCESS_UPLOADSOWNVISIBLE)){
                result.or(dbwrapper.loadBitSet(dbwrapper.tokenizeQuery("@"+userId)).getBits());
            }
            
            if(GenLog.isTracelevel(4)){
                GenLog.dumpDebugMessage("RoleFilterManager.getFilterBitSet: time to process Filter for user: "+userId+" "+(System.currentTimeMillis()-start)+"ms");
            }
            
        } catch (Exception e) {
            // On any error an empty bitset is returned, so nothing passes, instead of null, which
            // would allow everything.
            result = new BitSet();

            if(GenLog.isTracelevel(4)){
                GenLog.dumpException(e);
            }else{
                GenLog.dumpExceptionError("RoleFilterManager.getFilterBitSet",e);
            }
        }
        return result;
    }
    
}
