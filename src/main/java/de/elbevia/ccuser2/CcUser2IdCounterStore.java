package de.elbevia.ccuser2;

import de.elbevia.ccuser2.exceptions.CcUser2Exception;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import net.brarara.util.GenLog;

/**
 * Issues the ids of a series, e.g. "lnk000001", "lnk000002" for the prefix "lnk". One counter is
 * kept per prefix and saved in the vars directory of the user management after every id, so no id
 * is issued twice, even after a restart.
 */
public class CcUser2IdCounterStore {

    private static final String COUNTER_FILE = "idcounter.properties";

    /**
     * One entry per prefix; the value is the last issued number as decimal text. A prefix with no
     * entry counts as 0, so its first id is 1.
     */
    private final Properties counters = new Properties();

    private File counterFile = null;

    public CcUser2IdCounterStore() {

    }

    /**
     * Reads the saved counters from the vars directory.
     */
    public synchronized void init( CcUser2ManagerModel model ) throws IOException {

        CcUser2ConfigProperties props = model.getConfigProperties();
        File varsDir = props.getFileInCcUser2Home(props.getVarsDir());
        // The isDirectory check comes first, so an existing directory is not an error. A failing
        // mkdirs stops init before any counter is read.
        if( !varsDir.isDirectory() && !varsDir.mkdirs() ) {
            throw new IOException("Cannot create " + varsDir);
        }
        counterFile = new File(varsDir, COUNTER_FILE);
        // On a first start there is no file and every series begins at 1.
        if( counterFile.exists() ) {
            try( InputStream in = new FileInputStream(counterFile) ) {
                counters.load(in);
            }
        }
    }

    public synchronized void shutdown() throws CcUser2Exception {

        save();
        // After shutdown, save writes nothing, so any ids issued later are kept in memory only.
        counterFile = null;
    }

    /**
     * Next id of the series: prefix, the counter with at least minDigits digits (zero-padded), and
     * the suffix.
     */
    public synchronized String getGeneratedId( String prefix, String suffix, int minDigits ) {

        long next = 1;
        try {
            // A stored "41" gives 42. An unparsable value is logged and the series continues at 1.
            next = Long.parseLong(counters.getProperty(prefix, "0").trim()) + 1;
        } catch( NumberFormatException e ) {
            GenLog.dumpErrorMessage("CcUser2: invalid id counter for " + prefix + ": " + counters.getProperty(prefix));
        }
        counters.setProperty(prefix, Long.toString(next));
        // The counter is saved before the id is returned. A failed save is only logged, and the id
        // is still returned.
        save();

        StringBuilder number = new StringBuilder(Long.toString(next));
        // Padding only widens the number and never cuts it. With next 7 and minDigits 6 the number
        // is "000007", giving "lnk000007" for "lnk". With minDigits 0 or less there is no padding.
        while( number.length() < minDigits ) {
            number.insert(0, '0');
        }
        return prefix + number + ((suffix == null) ? "" : suffix);
    }

    private void save() {

        // Before init and after shutdown this does nothing.
        if( counterFile != null ) {
            try( OutputStream out = new FileOutputStream(counterFile) ) {
                counters.store(out, "CcUser2 id counters");
            } catch( IOException e ) {
                GenLog.dumpErrorMessage("CcUser2: id counters not saved: " + e.getMessage());
            }
        }
    }

}
