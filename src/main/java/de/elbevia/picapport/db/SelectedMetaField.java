package de.elbevia.picapport.db;

import org.json.JSONObject;

/**
 * Sammelt die unterschiedlichen Meta Daten einer Feldauswahl zwecks
 * Einblendung im Client
 */
public class SelectedMetaField {

    private String id;
    private String value = "";
    /**
     * Once set it stays set, and later values are not compared.
     */
    private boolean hasDifferentValues = false; // Flag zum Abschalten nach ersten unterschiedlichen Wert
    private boolean isInitialized = false;


    /**
     * default constructor
     *
     * @param id selection type id to display
     */
    public SelectedMetaField(String id) {
        this.id = id;
    }


    /**
     * Add one value to metadata
     *
     * @param value new value
     */
    public void addValue(String value) {
        if (!hasDifferentValues) {

            // translate non string to zero leng string
            if (null != value) {
                // Null and blank values both become "", so they count as equal.
                value = value.trim();
            }
            else {
                value = "";
            }


            if (isInitialized) {
                if (!this.value.equals(value)) {
                    hasDifferentValues = true;
                }
            }
            else {
                this.value = value;
                isInitialized = true;
            }
        }
    }


    /**
     * Schreibt das Resultat in das gegebene JSONObjekt, sofern alle Werte gleich sind.
     *
     * @param jo JSON-Objekt, in das der Wert geschrieben werden soll
     */
    public void addTo(JSONObject jo) {
        // The key is written only when all values match. With no values added it is written as "".
        if (!hasDifferentValues) {
            jo.put(id, value);
        }
    }
}
