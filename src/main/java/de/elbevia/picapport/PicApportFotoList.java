/*
 * Holds an ordered list of photo file names as an org.json array and converts it between JSON
 * text, a UTF-8 file, a Java list and the photo database. A constructor that returns normally
 * leaves the array set, so the reading and writing methods use it directly. Each database method
 * borrows a DbWrapper from the PicApportDBService singleton, passes this list as its input, and
 * closes the wrapper through try-with-resources.
 */
package de.elbevia.picapport;

import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.Photo;
import de.elbevia.picapport.db.PicApportDBService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import net.brarara.util.GenLog;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.json.JSONWriter;

public class PicApportFotoList {

    //##############################################################################

    private JSONArray fileNameJSONArray;

    /**
     * The array starts null and is assigned only after the whole file has been parsed. A missing
     * file, read error or malformed JSON propagates, so no half-built instance escapes.
     */
    public PicApportFotoList(File fileWithJSONString) throws FileNotFoundException, IOException {
        this.fileNameJSONArray = null;
        this.readFromFile(fileWithJSONString);
    }

    /**
     * Names keep list order. An empty list gives size 0, and getDatabaseIds then skips the
     * database.
     */
    public PicApportFotoList(List<String> listOfJSONFiles) {
        this.fileNameJSONArray = new JSONArray();
        for (String fileName : listOfJSONFiles) {
            this.fileNameJSONArray.put(fileName);
        }
    }

    /**
     * Other text is parsed by org.json, which throws JSONException unless it is a JSON array such
     * as ["a.jpg","b.jpg"].
     */
    public PicApportFotoList(String filesAsJSONString) {
        if (filesAsJSONString == null) {
            throw new NullPointerException("filesAsJSONString");
        }
        this.fileNameJSONArray = new JSONArray(filesAsJSONString);
    }

    public PicApportFotoList(JSONArray filesAsJSON) {
        if (filesAsJSON == null) {
            throw new NullPointerException("filesAsJSON");
        }
        // The caller's array is kept by reference, so later changes made through either side are
        // seen by both.
        this.fileNameJSONArray = filesAsJSON;
    }

    //##############################################################################

    public int size() {
        return this.fileNameJSONArray.length();
    }

    public String get(int index) {
        // getString throws JSONException when index is outside 0..size()-1 or the element there
        // has no string value.
        return this.fileNameJSONArray.getString(index);
    }

    public void dump() {
        GenLog.dumpFormattedMessage("PicApportFotoList numFiles=" + size());
        for (int i = 0; i < size(); i++) {
            GenLog.dumpMessage("     " + this.fileNameJSONArray.getString(i));
        }
    }

    /**
     * Write JSONString to file
     *
     * @param fileWithJSONString
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void writeToFile(File fileWithJSONString) throws FileNotFoundException, IOException {
        try (OutputStream fos = new FileOutputStream(fileWithJSONString); BufferedOutputStream bos = new BufferedOutputStream(fos)) {
            try (OutputStreamWriter outStreamWriter = new OutputStreamWriter(bos, "UTF-8")) {
                JSONWriter writer = new JSONWriter(outStreamWriter);
                writer.array();
                for (int i = 0; i < size(); i++) {
                    writer.value(this.fileNameJSONArray.getString(i));
                    // The newline goes straight to the underlying writer, between a value and the
                    // comma JSONWriter puts before the next one. Two names give ["a"\n,"b"\n],
                    // which is still valid JSON with one name per line.
                    outStreamWriter.append("\n");
                }
                writer.endArray();
            }
        }
    }

    /**
     * Read JSONString from file
     *
     * @param fileWithJSONString
     * @throws FileNotFoundException
     * @throws IOException
     */
    private void readFromFile(File fileWithJSONString) throws FileNotFoundException, IOException {

        try (InputStream is = new FileInputStream(fileWithJSONString); BufferedInputStream bis = new BufferedInputStream(is)) {
            try (InputStreamReader inStreamReader = new InputStreamReader(bis, "UTF-8")) {
                JSONTokener tokener = new JSONTokener(inStreamReader);
                this.fileNameJSONArray = new JSONArray(tokener);
            }
        }
    }

    /**
     * An empty list returns a zero-length array without opening a database wrapper.
     */
    public int[] getDatabaseIds() {
        int[] ids = new int[0];
        if (this.fileNameJSONArray.length() > 0) {
            try (DbWrapper dbWrapper = PicApportDBService.getInstance().getDbWrapper()) {
                ids = dbWrapper.loadPhotoIds(this);
            }
        }
        return ids;
    }

    /**
     * Unlike getDatabaseIds, there is no empty-list shortcut here or in loadPhoto: a wrapper is
     * opened on every call.
     */
    public List<Photo> loadPhotos() {
        try (DbWrapper dbWrapper = PicApportDBService.getInstance().getDbWrapper()) {
            return dbWrapper.loadPhotos(this);
        }
    }

    public Photo loadPhoto(int index) {
        try (DbWrapper dbWrapper = PicApportDBService.getInstance().getDbWrapper()) {
            return dbWrapper.loadPhoto(this, index);
        }
    }

}
