/*
 * Keeps one CcUser2FileHashVar per id, created on first request; later requests return that same
 * instance even when a different packageDir is passed.
 */
package de.elbevia.ccuser2.persistence.filesystem;

import java.io.File;
import java.util.HashMap;

class CcUser2BufferdVarMap {

    private HashMap<String, CcUser2FileHashVar> bufferedVarHashMap = new HashMap<>();

    CcUser2FileHashVar getBufferedVar(String id, File packageDir) {
        CcUser2FileHashVar buffer = bufferedVarHashMap.get(id);
        if (buffer == null) {
            buffer = new CcUser2FileHashVar(id, packageDir);
            bufferedVarHashMap.put(id, buffer);
        }
        return buffer;
    }

    void cleanMap() {
        for (CcUser2FileHashVar v : bufferedVarHashMap.values()) {
            v.shutdown();
        }
        bufferedVarHashMap.clear();
    }

    /**
     * Also works for ids never buffered: a temporary var is built only to shut it down and locate
     * its hash file for deletion.
     */
    void deleteBufferedVar(String id, File packageDir) {
        CcUser2FileHashVar buffer = bufferedVarHashMap.get(id);
        if (buffer == null) {
            buffer = new CcUser2FileHashVar(id, packageDir);
        }
        buffer.shutdown();
        buffer.getHashFile().delete();
        bufferedVarHashMap.remove(id);
    }

}
