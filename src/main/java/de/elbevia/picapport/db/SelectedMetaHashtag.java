package de.elbevia.picapport.db;

import de.elbevia.picapport.PicApportUtil;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sammlung der unterschiedlichen Hashtags einer Feldauswahl zwecks Einblendung im Client
 */
public class SelectedMetaHashtag {

    /**
     * Static, so it applies to every instance. A tag equal to it gets the theme color.
     */
    public static String userTagUpload = null;

    private String id;
    private int photoCount = 0;
    private boolean hasTags = false;
    private boolean isCaseSensitive = false;

    // Schlüssel (ggf. normalisiert) -> Hashtag
    private Map<String, Hashtag> hashtags = new TreeMap<String, Hashtag>();


    /**
     * default Konstruktor
     *
     * @param id Selection type id to display
     */
    public SelectedMetaHashtag(String id) {
        this(id, false);
    }



    /**
     * Constructor mit Case sensitiv Flag
     *
     * @param id Id des Metadatenfeldes
     * @param isCaseSensitive Flag für Gross- Kleinschreibung
     */
    public SelectedMetaHashtag(String id, boolean isCaseSensitive) {
        this.id = id;
        this.isCaseSensitive = isCaseSensitive;
    }

    

    /**
     * Ein neues Foto mit einer List von Hashtags hinzufügen.
     *
     * @param tagList Liste von Hashtags
     */
    public void addTags(List<String> tagList) {
        // Counts every photo, including those with a null list. A tag whose count equals this is
        // on all photos.
        photoCount++;
        if (null != tagList) {
            for (String tag : tagList) {
                addTag(tag);
            }
        }
    }


    /**
     * Einzelnen Hashtag zu Metadaten hinzufügen.
     *
     * @param hashtag einzelner Hashtag
     */
    private void addTag(String hashtag) {
        if (null != hashtag) {
            // Suche nach vorkommen innerhalb der HashTag-Liste in der aktuellen Selektion
            String hashtagKey = isCaseSensitive ? hashtag : PicApportUtil.translateKeyForNls(hashtag, true);
            Hashtag mht = hashtags.get(hashtagKey);
            if (null != mht) {
                // Das Tag existiert schon, dann inkrementiere nur die Anzahl
                mht.increment();
            }
            else {
                // ein neues Tag ist aufgetreten, daher erzeuge Eintrag in der Tabelle
                hasTags = true;
                hashtags.put(hashtagKey, new Hashtag(hashtag));
            }
        }
    }


    /**
     * Dem JSON-Objekt alle bisherigen Meta-Entries dieses Selection-Types hinzufügen.
     *
     * @param jo JSON-Objekt für das die Einträge erzeugt werden sollen
     */
    public void addTo(JSONObject jo) {
        addTo(jo, true);
    }


    /**
     * Dem JSON-Objekt alle bisherigen Meta-Entries dieses Selection-Types hinzufügen.
     *
     * @param jo           JSON-Objekt für das die Einträge erzeugt werden sollen
     * @param addIfMissing Wenn die Liste nicht vorhanden ist, dann auch eine leere aufnehmen
     */
    public void addTo(JSONObject jo, boolean addIfMissing) {
        if (hasTags) {
            JSONArray jsonHashtags = new JSONArray();
            for (Hashtag tag : hashtags.values()) {
            	tag.addToArray(jsonHashtags, photoCount);
            }
            // Usertag-Array zur Gesamtliste dazuadden
            jo.put(id, jsonHashtags);
        }
        else {
            if (addIfMissing) {
                jo.put(id, new JSONArray());
            }
        }
    }



    /** Ein einzelner Hastag mit Auftretenshäufigkeit. */
    private class Hashtag  {

        int    count = 1;
        String co    = null;
        String text;
        

        private Hashtag(String ptext) {
            this.text = ptext;
            initColor();
        }
        
        
        /** Festlegen der Spezialfarbe für Tags mit $ und für das Upload-Usertag */
        private final void initColor() {
            // A '$' anywhere in the text is enough.
            if( text.contains("$") ||
                (null!=userTagUpload && userTagUpload.equals(text)) ) {
                    co = "var(--color-theme-main-user-tags)";
            }
        }
        
        private void increment() {
            this.count++;
        }


        /**
         * Schreibt den Hashtag in das gegebene JSONArray.
         *
         * @param jsonHashtags JSON-Array, in das der Hashtag geschrieben werden soll
         * @param maxCount     Anzahl der Fotos
         */
        public void addToArray(JSONArray jsonHashtags, int maxCount){
            JSONObject jsonHashtag = (new JSONObject()).put("t", text);
            // The count is left out when the tag is on every photo.
            if(count!=maxCount){ // Anzahl nur, wenn das Tag nicht bei allen Fotos vorkommt
                jsonHashtag.put( "c", count);
            }
            if (null!=co) {
                jsonHashtag.put("co", co);
            }
            jsonHashtags.put(jsonHashtag);
        }
        
        
    } // Hashtag

}
