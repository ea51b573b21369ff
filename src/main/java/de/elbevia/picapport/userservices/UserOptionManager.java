/*
 * Keeps a fixed table of per-user options, each with a list of allowed values in which the first
 * one is the default. It applies "pasetoption:key=value" commands to a JSONObject, deleting the
 * key when it is set to the default, so only non-default choices are stored. It also reads that
 * object from a UTF-8 JSON file and writes it back. init must fill the table before any command is
 * parsed.
 */
package de.elbevia.picapport.userservices;

import de.elbevia.picapport.PicApportProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import net.brarara.util.StringUtil;

import org.json.JSONObject;
import org.json.JSONTokener;

public class UserOptionManager {

    protected static final transient ResourceBundle res = ResourceBundle
            .getBundle( "de.elbevia.picapport.Res" );

    /**
     * Keyed by option id; adding the same id again replaces the earlier entry.
     */
    Map<String,UserOption> map = new HashMap<>();

    /**
     * Ids are lower case because setOptionFromCmdString lower-cases the key before the lookup;
     * each first value is the default.
     */
    protected void init(){

        add( new UserOption("home.group.options", new String[]{"normal","open"}));
        add( new UserOption("home.group.dyn.collections", new String[]{"normal","open"}));
        add( new UserOption("home.group.local.collections", new String[]{"normal","open"}));
        add( new UserOption("home.group.folders", new String[]{"normal","open"}));
        add( new UserOption("home.group.upload", new String[]{"normal","open"}));
        add( new UserOption("home.group.timeline", new String[]{"normal","open"}));
        add( new UserOption("home.group.keywordtree", new String[]{"normal","open"}));
        add( new UserOption("home.defaultsort", new String[]{"datetimeascending","datetimedescending","importdatetimedescending","newestwithupdate","nameascending",
                "namedescending","titleascending","titledescending","random","randomsmart"}));
        // Takes its values from PicApportProperties.THUMB_TITLE_TYPES; the UserOption constructor
        // throws if that array has fewer than two entries.
        add( new UserOption("thumbs.title", PicApportProperties.THUMB_TITLE_TYPES));
        add( new UserOption("dirbrowser.emptyfolders", new String[]{"normal","visible","hidden"}));
    }

    private void add(UserOption opt){
        map.put( opt.id, opt );
    }

    public String setOptionFromCmdString(JSONObject options, String msg) throws IllegalArgumentException {
        String rv = null;
        // The whole message is lower-cased, values included, so a value list can match only its
        // lower-case entries.
        msg = msg.trim().toLowerCase();
        // The minimum of 15 characters is the 12 of "pasetoption:" plus "z=a": a one-character
        // key, '=' and a one-character value.
        if ( msg.length() >= "pasetoption:z=a".length() && msg.startsWith( "pasetoption:" ) ) {
            msg = msg.substring( "pasetoption:".length() );
            // Exactly two parts are required: "a=b=c" gives three, and "key=" gives one because
            // String.split drops trailing empty strings, so both end in the OptionHint error.
            String[] p = msg.split( "=" );
            if ( p.length == 2 ) {
                String key = p[0].trim().toLowerCase();
                UserOption opt = this.map.get( key );
                if ( null != opt ) {
                    String value = p[1].trim().toLowerCase();
                    int valueIndex = opt.indexOf( value );
                    if ( valueIndex >= 0 ) {
                        // Picking the default, index 0, removes the key, so a stored options
                        // object never holds a default value.
                        if ( valueIndex == 0 ) {
                            options.remove( key );
                        } else {
                            options.put( key, value );
                        }
                        // Returns a confirmation text that echoes the lower-cased key and value.
                        rv = StringUtil.getFormattedString( res, "OptionSet", key, value );
                    } else {
                        throw new IllegalArgumentException( StringUtil
                                .getFormattedString( res, "InvalidValueForOption", key, value ) );
                    }
                } else {
                    throw new IllegalArgumentException( StringUtil
                            .getFormattedString( res, "OptionDoesNotExist", key ) );
                }
            } else {
                throw new IllegalArgumentException( res.getString( "OptionHint" ) );
            }
        }else{
            throw new IllegalArgumentException( res.getString( "OptionHint" ) );
        }
        return rv;
    }

    public void writeToFile(File sourceOptionFile, JSONObject options) throws FileNotFoundException, IOException {
        // An empty options object deletes the file instead of writing "{}"; the result of delete
        // is ignored.
        if (options.length() > 0){
            try (FileOutputStream fos = new FileOutputStream( sourceOptionFile )){
                try (BufferedOutputStream bos = new BufferedOutputStream(fos)){
                    try (OutputStreamWriter osw = new OutputStreamWriter( bos, "UTF-8" )){
                        // Written as UTF-8 JSON indented by two spaces, through three nested
                        // try-with-resources blocks that close the streams from the inside out.
                        osw.write( options.toString(2) );
                    }
                }
            }
        }else{
            sourceOptionFile.delete();
        }
    }

    public JSONObject readFromFile(File sourceOptionFile) throws FileNotFoundException, IOException {
        JSONObject rv = new JSONObject();
        // A missing file yields an empty object; malformed content makes the JSONObject
        // constructor throw.
        if ( sourceOptionFile.exists() ) {
            try (FileInputStream fis = new FileInputStream( sourceOptionFile )){
                try (BufferedInputStream bis = new BufferedInputStream( fis )){
                    try (InputStreamReader isr = new InputStreamReader( bis, "UTF-8")) {
                        JSONTokener tok = new JSONTokener(isr);
                        rv = new JSONObject(tok);
                    }

                }
            }
        }
        return rv;
    }


    private class UserOption{
        private final String id;
        private final List<String> values;

        private UserOption(String id, String[] values){
            this.id = id;
            // At least two values are needed: a default at index 0 and one alternative.
            if ( values.length < 2 ){
                throw new IllegalArgumentException( "Option must at least have 2 values" );
            }
            this.values = Arrays.asList( values );


        }

        /**
         * Exact, case-sensitive match; it returns -1 when the value is not allowed.
         */
        public int indexOf(String value){
            return this.values.indexOf( value );
        }



    }



}
