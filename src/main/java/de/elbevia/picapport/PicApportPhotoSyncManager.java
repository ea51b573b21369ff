/*
 * Remembers which photo ids photo sync has already received, both in memory and in
 * syncedPhotoIDs.txt inside a configurable directory. setPhotoSyncDirectory must run first: it
 * derives the file, refreshes the current date marker and loads the ids already stored. addSyncId
 * then appends each new id, writing the header once for a new file and an "@" marker line whenever
 * the current marker differs from the last one seen. doesPhotoIdExist answers from the set, and
 * every method that changes instance state is synchronized.
 */
package de.elbevia.picapport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import net.brarara.util.GenDate;
import net.brarara.util.GenLog;

public class PicApportPhotoSyncManager {

    //### localize screen #######################################################
    protected final static transient ResourceBundle res
            = ResourceBundle.getBundle("de.elbevia.picapport.Res");

    //## directory name for photo sync files ####################################
    public static String DIRECTORY_PHOTOSYNC = "photosync";

    //## access to the global instance ##########################################
    private static PicApportPhotoSyncManager instance;

    /**
     * Get global instance of this class. There may be only one instance of this
     * class.
     *
     * @return global instance or null
     */
    public static PicApportPhotoSyncManager getInstance() {
        return instance;
    }

    /**
     * Set global instance of this class. There may be only one instance of this
     * class. Don't call this method from outside this class!
     *
     * @param globalInstance
     */
    static void setGlobalInstance(PicApportPhotoSyncManager globalInstance) {
        instance = globalInstance;
    }

    //## end access to the global instance ######################################
    //###########################################################################
    private final DateFormat dateMarkerFormat = GenDate.getDateFormat(0);

    /**
     * Null until setPhotoSyncDirectory runs; reloadSyncedIds throws while it is still null.
     */
    private File photoSyncDirectory;
    /**
     * addSyncId opens this file in append mode, so setPhotoSyncDirectory must have run before the
     * first id is added.
     */
    private File photoSyncFile;
    private volatile Set<String> syncedIds = new TreeSet<>();
    /**
     * While false, the next addSyncId writes the comment header before anything else.
     */
    private volatile boolean photoSyncFileExists = false;
    /**
     * Empty until an "@" line is read or written. A set currentDateMarker always starts with "@",
     * so the first addSyncId on a file without markers writes one.
     */
    private volatile String lastDateMarkerRead = "";
    private volatile String currentDateMarker = "";

    /**
     * Return the current photo sync directory
     *
     * @return the current photo sync directory
     */
    public synchronized File getPhotoSyncDirectrory() {
        return photoSyncDirectory;
    }

    /**
     * Set the current photo sync directory
     *
     * @param photoSyncDirectory the directory for photo sync files
     */
    public synchronized void setPhotoSyncDirectory(File photoSyncDirectory) {
        // Missing directories, parents included, are created before the file path is built from
        // this one.
        if (!photoSyncDirectory.exists()) {
            photoSyncDirectory.mkdirs();
        }
        this.photoSyncDirectory = photoSyncDirectory;
        // Reloading adds the file's ids to the current set without clearing it first.
        reloadSyncedIds();
    }

    private synchronized void reloadSyncedIds() {
        //check if parameters are ok
        if (photoSyncDirectory == null) {
            throw new RuntimeException("PhotoSync directory cant be null");
        }

        //create photoSyncFile
        String path = photoSyncDirectory.getAbsolutePath() + File.separator + "syncedPhotoIDs.txt";
        photoSyncFile = new File(path);

        if (GenLog.isTracelevel(3)) {
            GenLog.dumpInfoMessage("PicApportPhotoSyncManager.reloadSyncedIds: " + path);
        }

        //update date marker
        updateCurrentDateMarker();

        //set ids
        if (photoSyncFile.exists()) {
            // Marking the file as existing keeps addSyncId from writing a second header into it.
            photoSyncFileExists = true;
            loadSyncedIds();
            if (GenLog.isTracelevel(3)) {
                GenLog.dumpInfoMessage("PicApportPhotoSyncManager.reloadSyncedIds: "
                        + getSyncedIdsCount() + " id's loaded. Last marker="
                        + lastDateMarkerRead);
            }
        }
    }

    private synchronized void loadSyncedIds() {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(photoSyncFile), StandardCharsets.UTF_8))) {
            String line;
            String id;
            while ((line = reader.readLine()) != null) {
                // Lines shorter than two characters and lines starting with "#" are skipped. An
                // "@" line replaces the last marker, so after loading it holds the final marker in
                // the file. Other lines are trimmed, so " 42" written by addSyncId is read back as
                // "42".
                if (line.length() > 1 && line.charAt(0) != '#') {
                    if (line.charAt(0) == '@') {
                        lastDateMarkerRead = line.trim();
                    } else {
                        id = line.trim();
                        if (id.length() > 0) {
                            syncedIds.add(id);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Read errors are only logged; ids read before the failure stay in the set.
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(ex);
            } else {
                GenLog.dumpExceptionError("PicApportPhotoSyncManager.loadSyncedIds", ex);
            }
        }
    }

    public synchronized void addSyncId(String id) {
        // Null ids are ignored. The file is opened in append mode and closed again on every call.
        if (null != id) {
            try (PrintWriter writer
                    = new PrintWriter(
                            new OutputStreamWriter(
                                    new FileOutputStream(photoSyncFile, true), "UTF-8"))) {

                if (!photoSyncFileExists) {
                    writePhotoSyncFileHeader(writer);
                    photoSyncFileExists = true;
                }

                // A file whose last marker differs from currentDateMarker gets one marker line
                // before the next id. Later ids follow without a marker until
                // updateCurrentDateMarker produces a different value.
                if (!lastDateMarkerRead.equals(currentDateMarker)) {
                    writer.println(currentDateMarker);
                    lastDateMarkerRead = currentDateMarker;
                }

                // append id's
                writer.println(" " + id);

                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpDebugMessage("PicApportPhotoSyncManager.addSyncId: <" + id + ">");
                }
                // The set is updated only when opening the file did not throw, so an id that could
                // not be recorded is not remembered either.
                syncedIds.add(id);

            } catch (Exception ex) {
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(ex);
                } else {
                    GenLog.dumpExceptionError("PicApportPhotoSyncManager.addSyncId", ex);
                }
            }
        }
    }

    /**
     * Every header line starts with "#", so loadSyncedIds skips all of them when the file is read
     * back.
     */
    private void writePhotoSyncFileHeader(PrintWriter writer) {
        writer.println("# PicApport Photo Sync File Version: 1.0");
        writer.println("##############################################################################################");
        writer.println("# PicApport Photo Sync (c) 2020 Acme Labs");
        writer.println("# UTF-8 encoded file");
        writer.println("# photoId's in this file have already been uploaded and will not be accepted a second time");
        writer.println("# the @YYYY-MM-DD lines may be used to reorganise the file");
        writer.println("# lines starting with SPACE or any other character not (# or @) contain a photoID that has");
        writer.println("# already been transferred by Photo Sync");
        writer.println("##############################################################################################");
        if (GenLog.isTracelevel(3)) {
            GenLog.dumpInfoMessage("PicApportPhotoSyncManager.syncFileCreated: "
                    + photoSyncFile.getAbsolutePath());
        }
    }

    public synchronized int getSyncedIdsCount() {
        return syncedIds != null ? syncedIds.size() : 0;
    }

    public synchronized void updateCurrentDateMarker() {
        // The marker is refreshed only here, so addSyncId keeps using the old marker until this
        // method or reloadSyncedIds runs again.
        currentDateMarker = "@" + dateMarkerFormat.format(new Date());
    }

    public synchronized boolean doesPhotoIdExist(String id) {
        // Answers from memory only; the file is read again only through setPhotoSyncDirectory.
        return syncedIds.contains(id);
    }
}
