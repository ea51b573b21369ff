package de.elbevia.picapport.selectionprocessors;

import com.drew.metadata.Tag;

import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.db.Photo;
import de.elbevia.picapport.db.Usertags;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;
import de.elbevia.picapport.plugins.PicApportPluginAction;
import de.elbevia.picapport.server.servlet.PicApportResourceServlet;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import net.brarara.util.GenLog;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

/**
 * A metadata report generator for the processor plugins.
 * 
 */
public class ProcessorPluginMetadataDetailsGenerator implements IProcessorPluginMetadataReportField
{
    /** The resource bundle. */
    protected static final transient ResourceBundle res = ResourceBundle
            .getBundle("de.elbevia.picapport.Res");

    /** Style prefix for error items. */
    private static final String RED_ERROR_ITEM = "[[color:#DD130E;]]";

    /** The date format. */
    private static DateFormat dateFormat = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM, DateFormat.SHORT);

    /** The thumbnail height. */
    private String thumbHeight;

    /** Flag that indicates that we have any results. */
    private boolean hasResults = false;

    /** The sequence counter. */
    private int sequence;

    /** The titel of the result page. */
    private String title = "PicApport";

    /** The generated html code. */
    private StringBuilder result;

    /**
     * Instantiates a new processor plugin metadata details generator.
     */
    public ProcessorPluginMetadataDetailsGenerator()
    {
        thumbHeight = "" + PicApportProperties.getInstance().getClientCssThumbHeight();
        result = new StringBuilder();
        sequence = 0;
    }

    /**
     * Adds the photo.
     * 
     * @param status The request status
     * @param position The position of the photo in the current result list.
     * @param index The index of the photo in the photolist.
     * @param photoInFS The photo in the file system.
     * @param photoDB The photo in the DB.
     * @param usertags The usertags.
     * @param usersLiked the users liked
     */
    public void addPhoto(RequestStatus status, int position, int index, PhotoInFileSystem photoInFS,
            Photo photoDB, Usertags usertags, String[] usersLiked)
    {
        addImageColum(status, photoDB, index);
        addKameraData(photoDB);
        addPhotoMetaData(photoDB, photoInFS);
        addList(res.getString("MetaKeywords"), photoDB.getKeywordsAsListWithAddons(), true);
        addList(res.getString("MetaPersons"), photoDB.getPersonsAsList(), true);
        addUserTags(usertags.getTagsAsList(), usersLiked, photoDB.getAddonKeysAsList());
        addAddonData(photoDB);
        // Closes the outer div opened by addImageColum; addImage leaves that div open only when
        // imageData is passed, and it is null here, so this closes the 'pa-meta-items' div.
        result.append("</div>");
    }

    /**
     * Adds every entry of the map as a group.
     * 
     * @param status The request status
     * @param index The index of the photo in the photolist.
     * @param map The groups by title.
     */
    public void addGroupsFromMap(RequestStatus status, int index, Map map)
    {
        addGroupsFromMap(status, index, map, false);
    }

    /**
     * Adds every entry of the map as a group.
     * 
     * @param status The request status
     * @param index The index of the photo in the photolist.
     * @param map The groups by title.
     * @param forceBig the force big
     */
    public void addGroupsFromMap(RequestStatus status, int index, Map map, boolean forceBig)
    {
        int cnt = 0;
        try
        {
            for (Object key : map.keySet())
            {
                String title = key.toString();
                Object data = map.get(key);

                // Only the first map entry opens a new photo block; later entries are appended as
                // extra groups inside the same block.
                if (0 == cnt)
                {
                    // A non-negative index renders a thumbnail with the first entry below it; a
                    // negative index opens the block without an image.
                    if (index >= 0)
                    {
                        addImageColum(status, null, index, title, data);
                    }
                    else
                    {
                        hasResults = true;
                        // The 'pa-mainmeta' wrapper is opened only once per report, on the first
                        // block; generateHtml closes it.
                        if (sequence == 0)
                        {
                            result.append("<div class='pa-mainmeta'>");
                        }
                        result.append("<div class='pa-meta-items'>");
                        addGroup(title, data, true, forceBig);
                        sequence++;
                    }
                }
                else
                {
                    addGroup(title, data, true, forceBig);
                }
                cnt++;
                // forceBig is a local copy, so clearing it affects only the remaining entries of
                // this call.
                if (forceBig && data instanceof Map)
                {
                    // forceBig applies only up to the first map group
                    forceBig = false;
                }
            }
        }
        catch (Exception e)
        {
            // Any failure while rendering is only logged, so the report keeps the HTML written up
            // to that point.
            GenLog.dumpException(e);

        }
        // Closes the 'pa-meta-items' block even after an exception or an empty map; with an empty
        // map nothing was opened, so this closing tag has no partner.
        result.append("</div>");

    }

    /**
     * Adds checks the type of the data and delegates to addList() if data is a list.
     * 
     * @param title The title
     * @param data The data
     * @param wrapInDiv Flag that indicates if output should be inside a div
     */
    public void addGroup(String title, Object data, boolean wrapInDiv)
    {
        addGroup(title, data, wrapInDiv, false);
    }

    /**
     * Adds checks the type of the data and delegates to addList() if data is a list.
     * 
     * @param title The title
     * @param data The data
     * @param wrapInDiv Flag that indicates if output should be inside a div
     * @param forceBig the force big
     */
    public void addGroup(String title, Object data, boolean wrapInDiv, boolean forceBig)
    {
        if (null == title)
        {
            title = "";
        }
        // List is tested before Collection, so lists get the plain keyword table and other
        // collections the Tag table.
        if (data instanceof List)
        {
            addList(title, (List) data, wrapInDiv);
        }
        else if (data instanceof Map)
        {
            this.addMap(title, (Map) data, wrapInDiv, forceBig);
        }
        else if (data instanceof JSONObject)
        {
            this.addJSON(title, (JSONObject) data, wrapInDiv);
        }
        else if (data instanceof Collection)
        {
            this.addCollection(title, (Collection) data, wrapInDiv);
        }
        else if (data instanceof String)
        {
            this.addPreformattedString(title, (String) data, wrapInDiv);
        }
        else if (data instanceof Throwable)
        {
            this.addThrowable(title, (Throwable) data, wrapInDiv);
        }
        else
        {
            // Throws NullPointerException when data is null, because getClass is called on it.
            GenLog.dumpErrorMessage(
                    "ProcessorPluginMetadataDetailsGenerator.addGroup invalid data class: "
                            + data.getClass().getName());
        }

    }

    /**
     * Adds a photo to the report (Grid).
     * 
     * @param status The request status
     * @param photoDB The photo from the DB (may be null)
     * @param index The index inside all photos
     */
    public final void addImageColum(RequestStatus status, Photo photoDB, int index)
    {
        addImageColum(status, photoDB, index, null, null);
    }

    /**
     * Adds a photo to the report (Grid).
     * 
     * @param status The request status
     * @param photoDB The photo from the DB (may be null)
     * @param index The index inside all photos
     * @param title The title for imageData
     * @param imageData The image data
     */
    public final void addImageColum(RequestStatus status, Photo photoDB, int index, String title,
            Object imageData)
    {
        // Any image column counts as a result, so getProcessorPluginResult returns HTML even when
        // nothing else follows.
        hasResults = true;
        if (sequence == 0)
        {
            result.append("<div class='pa-mainmeta'>");
        }
        result.append("<div class='pa-meta-items'>");
        // The thumbnail URL is built from vid, index and thumbHeight, for example
        // "lp?vid=7&index=3&cy=150" when vid is 7, index is 3 and thumbHeight is 150.
        addImage(photoDB, title, imageData, "lp?vid=" + status.getVid() + "&index=" + index + "&cy="
                + thumbHeight);
        // The counter is only compared with 0 to decide whether the 'pa-mainmeta' wrapper must be
        // opened.
        sequence++;
    }

    /**
     * Generate the report line for an exception while processing a photo.
     * 
     * @param status The request status
     * @param position The position of the photo in the current result list.
     * @param index The index of the photo in the photolist.
     * @param photoInFS The photo in the file system.
     * @param error The error exception.
     */
    public void addPhotoError(RequestStatus status, int position, int index,
            PhotoInFileSystem photoInFS, Exception error)
    {
        addPhotoError(status, position, index, photoInFS, error, null);
    }

    /**
     * Generate the report line for an exception while processing a photo.
     * 
     * @param status The request status
     * @param position The position of the photo in the current result list.
     * @param index The index of the photo in the photolist.
     * @param photoInFS The photo in the file system.
     * @param error The error exception.
     * @param operationName The operation name.
     */
    public void addPhotoError(RequestStatus status, int position, int index,
            PhotoInFileSystem photoInFS, Exception error, String operationName)
    {
        // Passing a null photo shows only the thumbnail, with no date, size or geo table.
        addImageColum(status, null, index);
        addError(error, operationName);
        // Closes the 'pa-meta-items' div that addImageColum opened.
        result.append("</div>");
    }

    /**
     * Gets a item title.
     * 
     * @param title the title
     * @return the item title
     */
    private final String getItemTitle(String title)
    {
        return "<h3 class='pa-meta-head'>" + PicApportResourceServlet.escapeHtml(title)
                + "</h3>";
    }

    /**
     * adds a error to the report.
     * 
     * @param e The error exception.
     * @param operationName The operation name.
     */
    private final void addError(Exception e, String operationName)
    {
        result.append("<div class='pa-meta-item pa-meta-big-item'>")
                .append(getItemTitle(res.getString("Error"))).append("<table>");

        result.append(
                "<tr><td class='pa-tag-label'></td><td class='pa-tag-value pa-message-error'>")
                .append(PicApportResourceServlet.escapeHtml(e.getLocalizedMessage()))
                .append("</td></tr>");

        if (null != operationName)
        {
            result.append(
                    "<tr><td class='pa-tag-label'></td><td class='pa-tag-value pa-message-error'>")
                    .append(PicApportResourceServlet.escapeHtml(operationName))
                    .append("</td></tr>");
        }

        result.append("</table></div>");

    }

    /**
     * Adds the kamera data to the report.
     * 
     * @param photoDB The photo from the DB
     */
    private void addKameraData(Photo photoDB)
    {
        result.append("<div class='pa-meta-item'>").append(getItemTitle("Exif"))
                .append("<table>");
        appendField("MetaCamera", photoDB.getMake());
        appendField("MetaCameraModel", photoDB.getModel());
        appendField("MetaSoftware", photoDB.getSoftware());
        appendField("MetaLens", photoDB.getLens());
        appendField("MetaFocalLength", photoDB.getFocalLength());
        appendField("MetaApertureValue", photoDB.getApertureValue());
        appendField("MetaExposureTime", photoDB.getExposureTime());
        appendField("MetaIsoSpeed", photoDB.getIsoSpeed());

        result.append("</table></div>");
    }

    /**
     * Adds the addon data to the report.
     * 
     * @param photoDB The photo from the DB
     */
    private void addAddonData(Photo photoDB)
    {
        if (photoDB.hasFieldsForReport())
        {
            result.append("<div class='pa-meta-item'>").append(getItemTitle("Addons"))
                    .append("<table>");
            photoDB.appendAddonFieldsToReport(this);
            result.append("</table></div>");
        }
    }

    /**
     * Adds the photo meta data.
     * 
     * @param photoDB The photo from the DB
     * @param photoInFS The photo in the file system.
     */
    private void addPhotoMetaData(Photo photoDB, PhotoInFileSystem photoInFS)
    {
        result.append("<div class='pa-meta-item'>")
                .append(getItemTitle(res.getString("Metadata"))).append("<table>");
        appendField("Exif-Title", photoDB.getTitle());
        appendField("MetaDescription", photoDB.getDescription());
        appendField("MetaRating",
                "<span class='pa-meta-rating th-rating r" + photoDB.getNormalizedRating()
                        + "'/>",
                false, false);
        appendField("MetaLikes", "" + photoDB.getNormalizedLikes());
        appendField("MetaPhotoID", photoDB.getPhotoID());

        try
        {
            // getCanonicalPath may throw IOException; the message is then shown as the location
            // and the file name row is omitted.
            String filePath = photoInFS.getOriginalFile().getCanonicalPath();
            String fileName = FilenameUtils.getName(filePath);
            String filePathCanonical = FilenameUtils.getFullPath(filePath);

            appendField("MetaFileName", fileName);
            appendField("MetaFileLocation", filePathCanonical);
        }
        catch (IOException e1)
        {
            appendField("MetaFileLocation", e1.getLocalizedMessage());
        }

        // The full text is shown escaped and may wrap, because it can be long.
        appendField("MetaFullText", photoDB.getTextSearch(), true, true);

        result.append("</table></div>");
    }

    /**
     * Adds the collection.
     * 
     * @param title The title.
     * @param data The data.
     * @param wrapInDiv Flag that indicates if output should be inside a div
     */
    private void addCollection(String title, Collection data, boolean wrapInDiv)
    {
        int maxLength = 0;
        StringBuilder table = new StringBuilder();

        for (Object entry : data)
        {
            // Entries that are not Tag instances are skipped silently.
            if (entry instanceof Tag)
            {
                Tag metadata = (Tag) entry;
                String metaName = metadata.getTagName();

                maxLength = Math.max(maxLength, metaName.length());
                appendField(table, metaName,
                        null != metadata ? metadata.getDescription() : "<NULL>", true, false,
                        false);
            }
        }
        // Names longer than 20 characters switch to the wide 'pa-meta-big-item' box; when
        // wrapInDiv is false a closing div is still appended without an opening one.
        result.append(
                wrapInDiv ? maxLength > 20 ? "<div class='pa-meta-item pa-meta-big-item'>"
                        : "<div class='pa-meta-item'>" : "")
                .append(getItemTitle(title)).append("<table>").append(table)
                .append("</table></div>");
    }

    /**
     * Adds the JSON table.
     * 
     * @param title The title.
     * @param data The data.
     * @param wrapInDiv Flag that indicates if output should be inside a div
     */
    private void addJSON(String title, JSONObject data, boolean wrapInDiv)
    {
        result.append(wrapInDiv ? "<div class='pa-meta-item pa-meta-big-item'>" : "")
                .append(getItemTitle(title)).append("<pre style='white-space: pre-wrap;'>")
                .append(PicApportResourceServlet.escapeHtml(data.toString(2)))
                .append("</pre></div>");
    }

    /**
     * Adds the preformatted string table.
     * 
     * @param title The title.
     * @param data The data.
     * @param wrapInDiv Flag that indicates if output should be inside a div
     */
    private void addPreformattedString(String title, String data, boolean wrapInDiv)
    {
        result.append(wrapInDiv ? "<div class='pa-meta-item pa-meta-big-item'>" : "")
                .append(getItemTitle(title)).append("<pre style='white-space: pre-wrap;'>")
                .append(PicApportResourceServlet.escapeHtml(data)).append("</pre></div>");
    }

    /**
     * Adds the throwable.
     * 
     * @param title The title.
     * @param data The data.
     * @param wrapInDiv Flag that indicates if output should be inside a div
     */
    private void addThrowable(String title, Throwable data, boolean wrapInDiv)
    {
        String result = null;
        for (StackTraceElement s : data.getStackTrace())
        {
            String name = s.getFileName();
            // The first stack frame whose file ends in ".groovy" (case ignored) gives the
            // location, for example "in X.groovy line 12".
            if (null != name)
            {
                name = name.trim().toLowerCase();
                if (name.endsWith(".groovy"))
                {
                    result = "in " + s.getFileName() + " line " + s.getLineNumber();
                    break;
                }
            }
        }

        Map<String, String> map = new LinkedHashMap<>();
        // The RED_ERROR_ITEM prefix is later parsed by getStyle and turned into an inline color
        // style.
        map.put("Error", RED_ERROR_ITEM + data.getLocalizedMessage());
        if (null != result)
        {
            map.put("Location", RED_ERROR_ITEM + result);
        }
        // Throwables are always rendered in the wide box.
        this.addMap(title, map, wrapInDiv, true);
    }

    /**
     * Adds the result list as Table.
     * 
     * @param title The title.
     * @param data The data.
     * @param wrapInDiv Flag that indicates if output should be inside a div
     */
    private void addMap(String title, Map data, boolean wrapInDiv)
    {
        addMap(title, data, wrapInDiv, false);
    }

    /**
     * Adds the result list as Table.
     * 
     * @param title The title.
     * @param data The data.
     * @param wrapInDiv Flag that indicates if output should be inside a div
     * @param forceBigDiv the force big div
     */
    private void addMap(String title, Map data, boolean wrapInDiv, boolean forceBigDiv)
    {
        int maxLength = 0;
        boolean hasInteractiveControls = false;

        StringBuilder table = new StringBuilder();

        for (Object key : data.keySet())
        {
            Object value = data.get(key);
            String metaName = key.toString();

            maxLength = Math.max(maxLength, metaName.length());

            boolean pluginAction = value instanceof PicApportPluginAction;
            hasInteractiveControls |= pluginAction;

            // Plugin action values are not escaped, so their toString markup is emitted as HTML,
            // and their label is vertically centered.
            appendField(table, metaName, null != value ? value.toString() : "<NULL>",
                    !pluginAction, false, false, pluginAction);
        }
        result.append(
                wrapInDiv
                        ? maxLength > 20 || hasInteractiveControls || forceBigDiv
                                ? "<div class='pa-meta-item pa-meta-big-item'>"
                                : "<div class='pa-meta-item'>"
                        : "")
                .append(getItemTitle(title)).append("<table>").append(table)
                .append("</table></div>");
    }

    /**
     * Generate a list within a box.
     * 
     * @param title The title.
     * @param data The list
     * @param wrapInDiv Flag that indicates if output should be inside a div
     */
    private void addList(String title, List<String> data, boolean wrapInDiv)
    {
        result.append(wrapInDiv ? "<div class='pa-meta-item'>" : "")
                .append(getItemTitle(title)).append("<table>");
        for (String keyword : data)
        {
            result.append("<tr><td class='pa-tag-label'>-</td><td class='pa-tag-value'>")
                    .append(PicApportResourceServlet.escapeHtml(keyword)).append("</td></tr>");
        }
        // The closing div is appended even when wrapInDiv is false.
        result.append("</table></div>");
    }

    /**
     * Adds the UserTags result list.
     * 
     * @param data The list
     * @param likedBy the liked by
     * @param addons the addons
     */
    private void addUserTags(List<String> data, String[] likedBy, List<String> addons)
    {
        result.append("<div class='pa-meta-item'>")
                .append(getItemTitle(res.getString("MetaMyTags"))).append("<p class='pa-meta-item-tags'>");

        StringBuilder tags = new StringBuilder();
        String delim = "";
        for (String tag : data)
        {
            tags.append(delim).append(PicApportResourceServlet.escapeHtml(tag));
            delim = ", ";
        }

        result.append(tags).append("</p>")
                .append("<h3 class='pa-meta-head'>")
                .append(PicApportResourceServlet.escapeHtml(res.getString("MetaLikedBy")))
                .append("</h3>").append("<p class='pa-meta-item-tags'>");

        StringBuilder likedByAll = new StringBuilder();
        delim = "";
        for (String tag : likedBy)
        {
            likedByAll.append(delim).append(PicApportResourceServlet.escapeHtml(tag));
            delim = ", ";
        }
        result.append(likedByAll).append("</p>");

        // The addon section is shown only when addons is non-null and non-empty.
        if (null != addons && addons.size() > 0)
        {
            result.append("<h3 class='pa-meta-head'>")
                    .append(PicApportResourceServlet.escapeHtml("Addons"))
                    .append("</h3>").append("<p class='pa-meta-item-tags'>");

            result.append("<ul>");
            for (String tag : addons)
            {
                result.append("<li>").append(PicApportResourceServlet.escapeHtml(tag))
                        .append("</li>");
            }
            result.append("</ul>");

            result.append("</p>");

        }

        result.append("</div>");
    }

    /**
     * Adds the image to the report.
     * 
     * @param photoDB The photo from the DB (may be null)
     * @param title The title for imageData (if <> null)
     * @param imageData The image data (if <> null, it's displayed as group below the thumbnail)
     * @param imagePath The image path (thumbnail)
     */
    private void addImage(Photo photoDB, String title, Object imageData, String imagePath)
    {
        result.append("<div class='pa-meta-item'><img src='").append(imagePath).append("'>");
        if (null != photoDB)
        {
            result.append("<table>");
            appendField("MetaDateTimeOriginal", photoDB.getCreationDateAsString());
            appendField("MetaSize", photoDB.getWidth() + " x " + photoDB.getHeight());
            if (photoDB.hasGeoCoordinates())
            {
                appendField("MetaLatitude",
                        String.format("%.8f", photoDB.getLatitude()));
                appendField("MetaLongitude",
                        String.format("%.8f", photoDB.getLongitude()));
            }
            result.append("</table>");
        }

        // With imageData present, the div stays open here and is closed by the group that addGroup
        // appends; otherwise it is closed at once.
        if (null != imageData)
        {
            addGroup(title, imageData, false);
        }
        else
        {
            result.append("</div>");
        }
    }

    /**
     * Append a field to the report table.
     * 
     * @param name The name.
     * @param value The value.
     */
    @Override
    public final void appendField(String name, String value)
    {
        appendField(result, name, value);
    }

    /**
     * Append a field to the report table.
     * 
     * @param table The table
     * @param name The name.
     * @param value The value.
     */
    private final void appendField(StringBuilder table, String name, String value)
    {
        appendField(table, name, value, true, false);
    }

    /**
     * Append a field to the report table.
     * 
     * @param name The name.
     * @param value The value.
     * @param escapeValue Flag if value should be escaped
     * @param breakValue Flag if the value may be broken
     */
    private final void appendField(String name, String value, boolean escapeValue,
            boolean breakValue)
    {
        appendField(result, name, value, escapeValue, breakValue);
    }

    /**
     * Append a field to the report table.
     * 
     * @param table The table
     * @param name The name.
     * @param value The value.
     * @param escapeValue Flag if value should be escaped
     * @param breakValue Flag if the value may be broken
     */
    private final void appendField(StringBuilder table, String name, String value,
            boolean escapeValue, boolean breakValue)
    {
        appendField(table, name, value, escapeValue, breakValue, true);
    }

    /**
     * Append a field to the report table.
     * 
     * @param table The table
     * @param name The name.
     * @param value The value.
     * @param escapeValue Flag if value should be escaped
     * @param breakValue Flag if the value may be broken
     * @param translate Flag if translation should be done.
     */
    private final void appendField(StringBuilder table, String name, String value,
            boolean escapeValue, boolean breakValue, boolean translate)
    {
        appendField(table, name, value, escapeValue, breakValue, translate, false);
    }

    /**
     * Append a field to the report table.
     * 
     * @param table The table
     * @param name The name.
     * @param value The value.
     * @param escapeValue Flag if value should be escaped
     * @param breakValue Flag if the value may be broken
     * @param translate Flag if translation should be done.
     * @param vcenterLabel Flag if the label should be vertically centered
     */
    private final void appendField(StringBuilder table, String name, String value,
            boolean escapeValue, boolean breakValue, boolean translate, boolean vcenterLabel)
    {
        // Null or blank values produce no row at all.
        if (null != value && value.trim().length() > 0)
        {
            String label = name;
            if (translate)
            {
                try
                {
                    label = res.getString(name);
                    // getString normally throws instead of returning null; a missing key is
                    // handled in the catch by using the raw name as the label.
                    if (null == label)
                    {
                        label = name;
                    }
                }
                catch (Exception e)
                {
                    GenLog.dumpWarningMessage("ProcessorPluginMetadataDetailsGenerator.appendField: "
                            + e.getLocalizedMessage());
                    label = name;
                }
            }
            String style = getStyle(value);

            // Strip the leading "[[style]]" prefix from the value
            if (null != style)
            {
                // Removes "[[" + style + "]]"; for example "[[color:#DD130E;]]Oops" with style
                // "color:#DD130E;" becomes "Oops".
                value = value.substring(style.length() + "[[]]".length());
            }
            table.append("<tr><td class='pa-tag-label"
                    + (vcenterLabel ? " pa-tag-label-vcenter" : "") + "'>")
                    .append(PicApportResourceServlet.escapeHtml(label))
                    .append(":</td><td class='pa-tag-value"
                            + (breakValue ? " pa-tag-value-break" : "") + "'"
                            + (null != style ? "" + "style='"
                                    + PicApportResourceServlet.escapeHtml(style)
                                            .replace("'", "&#39;")
                                    + "'"
                                    : "")
                            + ">")
                    .append(escapeValue ? PicApportResourceServlet.escapeHtml(value)
                            : value)
                    .append("</td></tr>");
        }
    }

    /**
     * Gets the style given as "[[style]]" prefix of the data.
     * 
     * @param data the data
     * @return the style or null
     */
    private String getStyle(String data)
    {
        String result = null;
        if (null != data && data.startsWith("[["))
        {
            int ende = data.indexOf("]]");
            // The length check always holds once "]]" is found, so any prefix up to the first "]]"
            // is taken as the style, including an empty one.
            if (ende >= 0 && data.length() >= ende + 2)
            {
                result = data.substring(2, ende);
            }
        }
        return result;
    }

    /**
     * Adds the file data.
     * 
     * @param photoInFS The photo in the file system.
     */
    private void addFileInfo(PhotoInFileSystem photoInFS)
    {
        result.append("<td>");
        synchronized (dateFormat) {
            result.append(dateFormat.format(new Date(photoInFS.getLastModified())));
        }
        result.append("<br/>");
        result.append(
                PicApportResourceServlet.escapeHtml(photoInFS.getOriginalFile().getAbsolutePath()));
        if (photoInFS.isCreatedByPlugin())
        {
            result.append("<br/>");
            result.append(
                    PicApportResourceServlet.escapeHtml(photoInFS.getFileWithJpgImage().getAbsolutePath()));
        }
        result.append("</td>");
    }

    /**
     * Adds a column to the report.
     * 
     * @param data The new column
     */
    private void addColumn(Object data)
    {
        result.append("<td>").append(PicApportResourceServlet.escapeHtml(data.toString()))
                .append("</td>");
    }

    /**
     * Generate plain HTML
     * 
     * @return the HTML as string
     */
    private String generateHtml()
    {
        // Closes the 'pa-mainmeta' wrapper; this method is reached only when hasResults is set.
        result.append("</div>");
        return result.toString();
    }

    /**
     * Gets the result of the processor plugin with the help of the specific
     * implementation.
     * 
     * @return ProcessorPluginResult The result.
     */
    public ProcessorPluginResult getProcessorPluginResult()
    {
        if (hasResults)
        {
            return new ProcessorPluginResult(ProcessorPluginResult.ReturnType.HTML, title,
                    this.generateHtml());
        }
        // With no results a plain localized "nothing found" text is returned instead of HTML.
        return new ProcessorPluginResult(ProcessorPluginResult.ReturnType.TEXT, title,
                res.getString("NothingFound"));
    }

}
