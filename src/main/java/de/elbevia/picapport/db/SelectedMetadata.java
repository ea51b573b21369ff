/*
 * Collects the metadata of a photo selection so the client can show and edit it. Each add call
 * passes file name, title, description, rating, date and time to SelectedMetaField collectors. It
 * passes keywords, persons and user tags to SelectedMetaHashtag counters. toJson builds the JSON
 * object from these collectors on its first call and caches it. getDummyMetaForTest builds an
 * object of the same shape from a list size alone.
 */
package de.elbevia.picapport.db;

import de.elbevia.picapport.PicApportFotoList;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sammelt die Metadaten der aktuellen Selektion und stellt diese für Anzeige UND zum editieren 
 * in einem JSON-Objekt für die Übergabe an den Client bereit.
 */
public class SelectedMetadata {

    /**
     * The formats are shared statics, and SimpleDateFormat keeps mutable state, so add
     * synchronizes on each format before using it.
     */
    public static final DateFormat META_EDIT_DATE_FORMAT  = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
    public static final DateFormat META_EDIT_TIME_FORMAT  = SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM);
    public static final DateFormat META_EDIT_TIME_FORMAT_SHORT  = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
    // Formate strikt parsen
    static {
        // Non-lenient parsing rejects out-of-range input such as a 32nd day instead of rolling it
        // over; formatting is not affected.
        META_EDIT_DATE_FORMAT.setLenient(false);
        META_EDIT_TIME_FORMAT.setLenient(false);
        META_EDIT_TIME_FORMAT_SHORT.setLenient(false);
    }

    /**
     * Stays null until the first toJson call, then holds the cached result.
     */
    private JSONObject jsonResult = null;
    /**
     * Counts every add call, including calls with a null photo.
     */
    private int        photoCount = 0;
    private SelectedMetaField   mfFileName   = new SelectedMetaField("filename");
    private SelectedMetaField   mfTitle      = new SelectedMetaField("title");
    private SelectedMetaField   mfDesc       = new SelectedMetaField("desc");
    private SelectedMetaField   mfRating     = new SelectedMetaField("rating");
    private SelectedMetaField   mfDate       = new SelectedMetaField("date");
    private SelectedMetaField   mfTime       = new SelectedMetaField("time");

    /**
     * Usertags are keyed by a normalized form and so merge regardless of case, while the true flag
     * keeps keywords and persons case-sensitive.
     */
    private SelectedMetaHashtag mtUsertags   = new SelectedMetaHashtag("usertags");
    private SelectedMetaHashtag mtKeywords   = new SelectedMetaHashtag("keywords", true);
    private SelectedMetaHashtag mtPersons    = new SelectedMetaHashtag("persons", true);



    /**
     * Default constructor
     */
    public SelectedMetadata() {
      // not needed
    }

    /** Erzeuge das JSON-Objekt mit allen meta infos */
    private void createJSON() {
        // The object is built only once, so values added after the first toJson call never appear
        // in the result.
        if (null == jsonResult) {
            jsonResult = new JSONObject();

            mfFileName.addTo(jsonResult);
            mfTitle.addTo(jsonResult);
            mfDesc.addTo(jsonResult);
            mfRating.addTo(jsonResult);
            mfDate.addTo(jsonResult);
            mfTime.addTo(jsonResult);

            // Dann auch noch die Usertags, Keywords, Personen.
            mtUsertags.addTo(jsonResult);
            mtKeywords.addTo(jsonResult);
            mtPersons.addTo(jsonResult);

        }
    }


    /**
     * Liefere JSON-Object mit allen Meta-Daten.
     *
     * @return aktuelles Metadatenobjekt
     */
    public JSONObject toJson() {
        createJSON();
        return jsonResult;
    }


    /**
     * Ein neues Foto den Metadaten hinzufügen.
     *
     * @param photo   Photoobjekt des Fotos
     * @param usertag usertag des Fotos
     */
    public void add(Photo photo, Usertags usertag) {
        photoCount++;
        if (null != photo) {
            mfFileName.addValue(photo.getOriginalFileName());
            mfTitle.addValue(photo.getTitle());
            mfDesc .addValue(photo.getDescription());
            // The rating is turned into a string because SelectedMetaField compares values with
            // equals.
            mfRating.addValue("" + photo.getNormalizedRating());
            synchronized (META_EDIT_DATE_FORMAT) {
                mfDate .addValue(META_EDIT_DATE_FORMAT.format(photo.getCreationDate()));
            }
            synchronized (META_EDIT_TIME_FORMAT) {
                mfTime .addValue(META_EDIT_TIME_FORMAT.format(photo.getCreationDate()));
            }

            // Each addTags call raises that collector's own photo count, and a tag's "c" count is
            // written only when it differs from that count.
            mtKeywords.addTags(photo.getKeywordsAsListWithAddons());
            mtPersons.addTags(photo.getPersonsAsList());

        }
        // Usertags are handled separately from the photo, so their photo count covers only calls
        // with a non-null usertag.
        if (null != usertag) {
            mtUsertags.addTags(usertag.getTagsAsList());
        }
    }


    /**
     * Liefere anzahl der fotos
     *
     * @return Anzahl der Fotos
     */
    public int getPhotoCount() {
        return photoCount;
    }


    /**
     * Erstellt ein komplexes MetaObject für den Test
     */
    public static JSONObject getDummyMetaForTest(PicApportFotoList pfl) {

        JSONObject result = new JSONObject();


        int nS = pfl.size();
        // Exception
        if (nS == 7) {
            throw new RuntimeException("generated test Exception Count = 7");
        }

        JSONArray jo1 = new JSONArray();
        JSONArray jo2 = new JSONArray();
        JSONArray jo3 = new JSONArray();
        for (int i = 0; i < nS; i++) {
            JSONObject ut = (new JSONObject()).put("t", "ut < = &amp; - " + i);
            // Every third entry gets a count equal to nS, and every fifth entry gets a color; for
            // example, i=0 gets both and i=3 gets only the count.
            if (i % 3 == 0) {
                ut.put("c", nS);
            }
            if (i % 5 == 0) {
                ut.put("co", "#ffe5e5");
            }
            jo1.put(ut);
            ut = (new JSONObject()).put("t", "subject: " + i);
            if (i % 3 == 0) {
                ut.put("c", nS);
            }
            if (i % 5 == 0) {
                ut.put("co", "#e5ffe5");
            }
            jo2.put(ut);

            // Test f. Personen
            ut = (new JSONObject()).put("t", "person " + i);
            if (i % 3 == 0) {
                ut.put("c", nS);
            }
            if (i % 5 == 0) {
                ut.put("co", "#e5e5ff");
            }
            jo3.put(ut);

        }
        result.put("usertags", jo1);
        result.put("keywords", jo2);
        result.put("persons", jo3);
        // The scalar fields are set only when the size is not a multiple of 5. For example, nS=10
        // yields only tag arrays, while nS=8 also sets rating 8 % 6 = 2.
        if ((nS % 5) != 0) {
            result.put("title", "Das w\u00e4re der <titel> haha &nbs;");
            result.put("desc", "Das w\u00e4re die <Beschreibung> \n haha &nbs;\nZeile3");
            result.put("rating", nS % 6);
            result.put("date", "04.04.1944");
            result.put("time", "22:00:22");
        }

        return result;
    }


}
