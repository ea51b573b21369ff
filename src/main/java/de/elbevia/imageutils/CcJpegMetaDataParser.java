/*
 * Pulls a title, a rating from 0 to 5, tags, persons and a description out of a free-text title or
 * subject line and an optional JSON object, and can write them into an image file's XMP metadata.
 * The constructor parses the text first and the JSON second. JSON title, description and an
 * in-range rating replace the parsed ones, while JSON tags and persons are appended.
 * parseDescription is never called by the constructors and must be called on its own for "[d:"
 * text. applyToFile reads the file's existing XMP, overwrites only the fields that are set, and
 * writes the segments back.
 */
package de.elbevia.imageutils;

import java.io.File;

import net.brarara.util.GenLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parse and extract meta data fields from title or subject string field.
 * 
 * Parsing rules:
 * 
 * First part up to one of the separators "R:", "[t:" or "[p:" is the title.
 * An empty title is ignored.
 * 
 * Rating tag: R:digit, i.e. "R:5"
 * 
 * Then some meta data like tags can be enclosed in square brackets. The prefixes
 * after the open brackets are important:
 * "[t:...]" => tags
 * "[p:...]" => persons
 * "[d:...]" => description
 * 
 *
 */
public class CcJpegMetaDataParser {

    /**
     * Passed unchanged to addSubject together with the tags; hasMetaData does not count it.
     */
    private String         tagPrefix   = null;
    private String         title       = null;
    /**
     * Only ever set to a value from 0 to 5; null means no rating was found.
     */
    private Integer        rating      = null;
    private String         description = null;;
    private String         tags        = null;
    private String         persons     = null;

    public CcJpegMetaDataParser(String titleOrSubject) {
        this(titleOrSubject,null,null,null);
    }

    public CcJpegMetaDataParser(String     titleOrSubject,
                                String     tagPrefix,
                                String     jpegTags,
                                JSONObject jsonObj) {
        this.tagPrefix = tagPrefix;
        // Set before any parsing, so tags from the text are added after non-blank JPEG tags
        // instead of replacing them.
        this.tags = jpegTags;
        parseMetaFromTitleOrSubject(titleOrSubject);
        // Runs after the text parse, so JSON values win for title, description and rating.
        parseMetaFromJSON(jsonObj);
    }

    /**
     * Read metadata fields from a json object.
     * 
     * @param jsonObj
     */
    private void parseMetaFromJSON(JSONObject jsonObj) {
        if (null != jsonObj) {
            // Any failure, such as a value of the wrong type, is logged and skips the remaining
            // reads; fields already set keep their values.
            try {
                if (jsonObj.has("title")) {
                    title = jsonObj.getString("title").trim();
                }
                if (jsonObj.has("description")) {
                    description = jsonObj.getString("description").trim();
                }
                if (jsonObj.has("rating")) {
                    int rateVal = jsonObj.getInt("rating");
                    // Out-of-range values are ignored, leaving any rating taken from the text.
                    if (rateVal >= 0 && rateVal <= 5) {
                        rating = rateVal;
                        }
                    }
                if (jsonObj.has("tags")) {
                    // parseJsonArrayAsTags puts ", " before every element, so ["sea","sky"]
                    // appended to "boat" gives "boat, sea, sky".
                    tags = (null != tags? tags : "") + parseJsonArrayAsTags(jsonObj, "tags");
                }
                if (jsonObj.has("persons")) {
                    persons = (null != persons? persons : "") + parseJsonArrayAsTags(jsonObj, "persons");
                }

            } catch (Exception ex) {
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(ex);
                } else {
                    GenLog.dumpExceptionError(
                        "CcJpegMetaDataParser.parseMetaFromJSON", ex);
                }
            }
        }
    }   

    private String parseJsonArrayAsTags(JSONObject jsonObj, String arrayName) {
        StringBuffer tags = new StringBuffer();
        JSONArray jsonArr = jsonObj.getJSONArray(arrayName);
        for (int jj = 0; jj < jsonArr.length(); jj++) {
            tags.append(", ").append(jsonArr.getString(jj));
        }
        return tags.toString();
    }

    //---------------------------------------------------------
    // title/subject string parsing
    //---------------------------------------------------------

    protected CcJpegMetaDataParser() {
    }

    public void parseMetaFromTitleOrSubject(String titleOrSubject) {
        if (null == titleOrSubject) {
            return;
        }     
        titleOrSubject = titleOrSubject.trim();
        if (!titleOrSubject.isEmpty()) {
            // Separators are searched in a lowercased copy so they match in either case, while the
            // substrings are cut from the original text at the same indexes.
            String checkTitleOrSubject = titleOrSubject.toLowerCase();

            // Check for separators
            int iRate = checkTitleOrSubject.indexOf("r:");
            int iTags = checkTitleOrSubject.indexOf("[t:");
            int iPers = checkTitleOrSubject.indexOf("[p:");
            // Stays MAX_VALUE when no separator occurs, which makes the whole trimmed text the
            // title.
            int iLatestSeparatorStart = Integer.MAX_VALUE;
            if (iRate > -1) {
                iLatestSeparatorStart = Math.min(iLatestSeparatorStart, iRate);
            }
            if (iTags > -1) {
                iLatestSeparatorStart = Math.min(iLatestSeparatorStart, iTags);
            }
            if (iPers > -1) {
                iLatestSeparatorStart = Math.min(iLatestSeparatorStart, iPers);
            }
            
            // Title: Start of string to latest separator start
            if (iLatestSeparatorStart != Integer.MAX_VALUE) {
                // For "Sunset R:4 [t:sea, sky]", "r:" is at 7 and "[t:" at 11, so the title is
                // "Sunset".
                title = titleOrSubject.substring(0,iLatestSeparatorStart).trim();
            } else {
                title = titleOrSubject.trim();
            }
            if (title.isEmpty()) {
                title = null;
            }

            // Rating 
            if (iRate >= 0 && titleOrSubject.length() > iRate + 2) {
                // The character right after "r:" must be a digit from 0 to 5, otherwise rating
                // stays unchanged; in the example above it is '4'.
                int iValue = titleOrSubject.charAt(iRate + 2) - '0';
                if (iValue >= 0 && iValue <= 5) {
                    rating = new Integer(iValue);
                }
            }

            // Tags
            if (iTags >= 0) {
                String extTags = parseArray(titleOrSubject.substring(iTags));
                // Tags that are null or blank are replaced; otherwise the text tags are appended
                // after ", ".
                if (this.tags == null || this.tags != null && this.tags.trim().length() == 0) {
                    this.tags = extTags; 
                } else {
                    this.tags = this.tags + ", " + extTags; 
                }
            }

            // Persons
            if (iPers >= 0) {
               // Persons replace any earlier value instead of being appended.
               persons = parseArray(titleOrSubject.substring(iPers));
            }
        }
    }   

    /**
     * Finds only a "[d:" section and replaces description when one is present. Texts of three
     * characters or fewer are skipped.
     */
    public void parseDescription(String titleOrSubject) {

        if (null == titleOrSubject) {
            return;
        }
        
        titleOrSubject = titleOrSubject.trim();
        if (!titleOrSubject.isEmpty() && titleOrSubject.length() > 3) {
            String checkTitleOrSubject = titleOrSubject.toLowerCase();

            // Check for separators
            int iDescr = checkTitleOrSubject.indexOf("[d:");
            if (iDescr > -1) {
                description = parseArray(titleOrSubject.substring(iDescr));
            }
        }
    }

    /**
     * Expects subString to start with a three-character prefix such as "[t:". It returns the text
     * after that prefix up to the first '[' or ']' past the prefix, or the first "r:", whichever
     * comes first; with none of these it takes the rest. For "[t:sea, sky] R:4" the end is the ']'
     * at 11, giving "sea, sky". A blank result becomes null.
     */
    private String parseArray(String subString) {
        String   result = null;
        
        if (subString.length() > 3) {
            int iBr1 = subString.indexOf('[',3);
            int iBr2 = subString.indexOf(']',3);
            // Searched from index 0 and in any case, so an "r:" inside the values also ends them.
            int iRate = subString.toLowerCase().indexOf("r:"); 
            int iLatestSeparatorStart = iBr2;
            if (iRate > -1) {
                if (iBr2 > -1) {
                    iLatestSeparatorStart = Math.min(iBr2, iRate);
                } else {
                    iLatestSeparatorStart = iRate;
                }
            }
            if (iLatestSeparatorStart > -1) {
                if (iBr1 < 0) {
                    iBr1 = iLatestSeparatorStart;
                } else {
                    iBr1 = Math.min(iBr1,iLatestSeparatorStart);
                }
            }
            if (iBr1 >= 0) {
                result = subString.substring(3, iBr1).trim(); 
            }  else {
                result = subString.substring(3).trim(); 
            }
        }
        if (result != null && result.length() == 0) {
            result = null;
        }
        return result;
    }

    //---------------------------------------------------------
    // Accessor methods
    //---------------------------------------------------------

    public String getTitle() {
        return title;
    }
    /**
     * The ...String getters return an empty string in place of null.
     */
    public String getTitleString() {
        return title != null? title : "";
    }

    public Integer getRating() {
        return rating;
    }
    public String getRatingString() {
        return rating != null? rating.toString() : "";
    }
  
    public String getDescription() {
        return description;
    }
    public String getDescriptionString() {
        return description != null? description : "";
    }
    public boolean hasDescription() {
        return description != null? true : false;
    }

    public String getTags() {
        return tags;
    }
    public String getTagsString() {
        return tags != null? tags : "";
    }

    public String getPersons() {
        return persons;
    }
    public String getPersonsString() {
        return persons != null? persons : "";
    }
   
    //---------------------------------------------------------
    // Check methods
    //---------------------------------------------------------

    public boolean hasMetaData() {
        // True when any parsed field is set.
        return title != null || rating != null || description != null || tags != null || persons != null;
    }
 
    //---------------------------------------------------------
    // Write metadata to the image file as XMP
    //---------------------------------------------------------

    public void applyToFile(File imgFile, String nature360Id) throws Exception {
        // Does not open the file when there is nothing to write.
        if (hasMetaData() || null != nature360Id) {
            // try-with-resources closes the handler even when reading or writing throws, and the
            // exception still reaches the caller.
            try (IccXMPDataFileHandler xmpHandler = CcXMPUtils.getXMPDataFileHandler(imgFile, true)) {
                // Read XMP meta data
                xmpHandler.readSegmentMap();
                CcXMPMetaData xmpMeta = xmpHandler.getCcXmpMeta();
                
                // A file without XMP gets a fresh metadata object.
                if (null == xmpMeta) {
                    xmpMeta = new CcXMPMetaData();
                }
                // Fields that are null leave the file's existing values as they were.
                if (null != title) {
                    xmpMeta.setTitle(title);
                }
                if (null != rating) {
                    xmpMeta.setRating(rating);
                }
                if (null != description) {
                    xmpMeta.setDescription(description);                
                }
                if (null != tags) {
                    xmpMeta.addSubject(tagPrefix, tags);
                }
                if (null != persons) {
                    xmpMeta.addPerson(persons);
                }
                if (null != nature360Id) {
                    xmpMeta.setPicApportPhotoId(nature360Id);
                }
                // The updated object is handed back before writeSegments writes the segments to
                // the file.
                xmpHandler.setCcXmpMeta(xmpMeta);
                xmpHandler.writeSegments();
            }
        }
    }


}
