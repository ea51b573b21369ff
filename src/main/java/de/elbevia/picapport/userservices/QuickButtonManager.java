/*
 * Keeps one user's quick-button tag lists for the metadata editor and persists changes to them
 * through UserManager. Each of three button ids (usertags, keywords, persons) maps to a pair of
 * TagLists: the fixed buttons and an automatic list of recently used tags, which the JSON output
 * sends as "quickButtonsLast". loadUser fills all six lists from user attributes, toJsonArray and
 * getQuickButtonsForIdAsJSON read them, and updateQuickButtons changes them and saves. Every
 * public method is synchronized on the instance, so these calls never interleave on the six shared
 * lists.
 */
package de.elbevia.picapport.userservices;

import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.exceptions.CcUser2PersistenceDataException;
import de.elbevia.ccuser2.persistence.CcUser2UserDAO;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.TagList;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickButtonManager {

    /**
     * Usertag lists are built with true and all other lists with false; the paired fixed and Auto
     * lists of a category share that flag.
     */
    TagList tlUsertags = new TagList(true);
    TagList tlUsertagsAuto = new TagList(true);
    TagList tlKeywords = new TagList(false);
    TagList tlKeywordsAuto = new TagList(false);
    TagList tlPersons = new TagList(false);
    TagList tlPersonsAuto = new TagList(false);

    public synchronized void clear() {
        tlUsertags.clear();
        tlUsertagsAuto.clear();
        tlKeywords.clear();
        tlKeywordsAuto.clear();
        tlPersons.clear();
        tlPersonsAuto.clear();
    }

    public synchronized void loadUser(CcUser2UserDAO user) {
        load(tlUsertags, "quickButtonUsertags", user);
        load(tlUsertagsAuto, "quickButtonUsertagsAuto", user);
        load(tlKeywords, "quickButtonKeywords", user);
        load(tlKeywordsAuto, "quickButtonKeywordsAuto", user);
        load(tlPersons, "quickButtonPersons", user);
        load(tlPersonsAuto, "quickButtonPersonsAuto", user);

    }

    /**
     * A missing attribute leaves the list empty, because the clear runs before the null check.
     * Auto keys are parsed in the with-sequence format, matching the format updateQuickButtons
     * writes for them.
     */
    private void load(TagList tl, String key, CcUser2UserDAO user) {
        tl.clear();
        String tmpTags = user.getAttribute(key);
        if (null != tmpTags) {
            if (key.endsWith("Auto")) {
                tl.addTagsFromJsonEnodedArrayWithSequence(tmpTags);
            } else {
                tl.addTagsFromJsonEnodedStringArray(tmpTags);
            }
        }
    }

    /**
     * Erzeugt ein JSONArray aus all QuickButtons
     */
    public synchronized JSONArray toJsonArray() {
        JSONArray ja = new JSONArray();
        ja.put(getQuickButtonsForIdAsJSON("pa-editmeta-usertags"));
        ja.put(getQuickButtonsForIdAsJSON("pa-editmeta-keywords"));
        ja.put(getQuickButtonsForIdAsJSON("pa-editmeta-persons"));
        return ja;
    }

    /**
     * Erzeugt ein JSONOBJ für einen QuickButtons
     */
    public synchronized JSONObject getQuickButtonsForIdAsJSON(String quickButtonId) {
        // Empty lists leave their key out entirely, so a client sees an object with only status
        // and quickButtonId when no buttons are set.
        JSONObject retObj = new JSONObject().put("status", "OK").put("quickButtonId", quickButtonId);
        TagList tl = getTagListById(quickButtonId, false);
        TagList tla = getTagListById(quickButtonId, true);
        if (tl.size() > 0) {
            retObj.put("quickButtonValues", tl.toJSONStringArray());
        }
        if (tla.size() > 0) {
            retObj.put("quickButtonsLast", tla.toJSONStringArray());
        }
        return retObj;
    }

    /**
     * Unknown ids throw IllegalArgumentException, which also ends updateQuickButtons and
     * getQuickButtonsForIdAsJSON before any list is touched.
     */
    private TagList getTagListById(String quickButtonId, boolean lastButtons) {
        switch (quickButtonId) {
            case "pa-editmeta-usertags":
                return lastButtons ? tlUsertagsAuto : tlUsertags;
            case "pa-editmeta-keywords":
                return lastButtons ? tlKeywordsAuto : tlKeywords;
            case "pa-editmeta-persons":
                return lastButtons ? tlPersonsAuto : tlPersons;
            default:
                throw new IllegalArgumentException("Invalid ID " + quickButtonId + " for QuickButtons");
        }
    }

    /**
     * A null value throws NullPointerException at trim, and a blank value does nothing. Example
     * for persons: "Anna" goes into the Auto list, "+Anna" into the fixed list, and "-Anna" is
     * removed from both.
     */
    public synchronized void updateQuickButtons(String userId, String quickButtonId, String quickButtonValue)
            throws CcUser2InvalidIdException, CcUser2IllegalArgumentException, CcUser2PersistenceDataException {

        boolean fNeedsSave = false;
        boolean isOverwrite = true;
        char operator = '+';
        String tmpValue = quickButtonValue.trim();
        // The flat strings are taken before any change so the save check below compares against
        // the state at entry.
        if (tmpValue.length() > 0) {
            TagList tl = getTagListById(quickButtonId, false);
            TagList tla = getTagListById(quickButtonId, true);
            String oldFlatTags = tl.toString();
            String oldFlatTagsS = tla.toString();
            // Only a leading sign counts, and it is stripped, so "+-x" adds the tag "-x".
            if (tmpValue.charAt(0) == '+' || tmpValue.charAt(0) == '-') {
                isOverwrite = false;
                operator = tmpValue.charAt(0);
                tmpValue = tmpValue.substring(1);
            }
            // Usertags are parsed with both flags true and every other category with both false,
            // matching how their stored lists were built.
            TagList tlNew = "pa-editmeta-usertags".equals(quickButtonId)
                    ? new TagList(tmpValue, true, true)
                    : new TagList(tmpValue, false, false);

            if (tlNew.size() > 0) {
                UserManager um = UserManager.getInstance();

                um.getCcum().getUser(userId);
                if (operator == '+') {
                    if (isOverwrite) {
                        fNeedsSave |= tla.addTags(tlNew);
                    } else {
                        fNeedsSave |= tl.addTags(tlNew);
                    }
                } else {
                    fNeedsSave |= tl.removeTags(tlNew, true);
                    fNeedsSave |= tla.removeTags(tlNew, true);
                }
                // always remove Top-buttons
                fNeedsSave |= tla.removeTags(tl, true);
                // The Auto list is trimmed or reordered against the configured maximum, which is
                // why that list is stored with its sequence.
                fNeedsSave |= tla.reorgTags(PicApportProperties.getInstance().getClientQuickBtnMaxAuto());
                // The flag only says some call reported a change. The string comparison skips the
                // save when the lists end up exactly as they were, for example after an add
                // followed by the top-button removal.
                if (fNeedsSave) {
                    // only save when the button lists actually changed
                    if (!oldFlatTags.equals(tl.toString()) || !oldFlatTagsS.equals(tla.toString())) {
                        um.updateQuickButtons(userId, quickButtonId, tl.toJsonEncodedStringArray(),
                                tla.toJsonEncodedStringArrayWithSequence());
                    }
                }
            }
        }
    }
}
