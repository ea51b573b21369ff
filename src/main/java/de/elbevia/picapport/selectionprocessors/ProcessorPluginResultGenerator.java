package de.elbevia.picapport.selectionprocessors;

import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;
import de.elbevia.picapport.server.servlet.PicApportResourceServlet;

import java.text.DateFormat;
import java.util.Date;

/**
 * A generic result generator for the processor plugins.
 * <p>
 * As default we use a HTML-table with row counter, a task result icon and the
 * previews.
 * 
 */
public class ProcessorPluginResultGenerator
{
    /** The date format. */
    private static DateFormat dateFormat = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM, DateFormat.SHORT);

    /** The thumbnail height. */
    private String thumbHeight;

    /** Flag that indicates that we have any results. */
    private boolean hasResults = false;

    /** The counter in row elements. */
    private int          sequence;

    /** The titel of the result page. */
    private String title = "PicApport";

    /** The generated html code. */
    private StringBuilder      result;

    /**
     * Instantiate a result generator with a certain title.
     * 
     * @param title
     *            The title
     */
    public ProcessorPluginResultGenerator(String title)
    {
        this();
        this.title = title;
    }

    /**
     * Instantiate a result generator.
     */
    public ProcessorPluginResultGenerator()
    {
        thumbHeight = "" + PicApportProperties.getInstance().getClientCssThumbHeight();
        result = new StringBuilder();
        sequence = 0;
    }

    /**
     * Adds the photo.
     * 
     * @param status
     *            The request status
     * @param position
     *            The position of the photo in the current result list.
     * @param index
     *            The index of the photo in the photolist.
     * @param photoInFS
     *            The photo in the file system.
     */
    public void addPhoto(RequestStatus status, int position, int index, PhotoInFileSystem photoInFS)
    {
        addPhoto(true, "", status, position, index, photoInFS);
    }

    /**
     * Generate the report line for an exception while processing a photo.
     * 
     * @param error
     *            The error exception.
     * @param status
     *            The request status
     * @param position
     *            The position of the photo in the current result list.
     * @param index
     *            The index of the photo in the photolist.
     * @param photoInFS
     *            The photo in the file system.
     */
    public void addPhoto(Exception error, RequestStatus status, int position, int index,
            PhotoInFileSystem photoInFS)
    {
        String message = error.getLocalizedMessage();
        addPhoto(false, message != null ? message : error.toString(), status, position, index,
                photoInFS);
    }

    /**
     * Generate the report line for a successfully processed photo with a message.
     * 
     * @param message
     *            The message.
     * @param status
     *            The request status
     * @param position
     *            The position of the photo in the current result list.
     * @param index
     *            The index of the photo in the photolist.
     * @param photoInFS
     *            The photo in the file system.
     */
    public void addPhoto(String message, RequestStatus status, int position, int index,
            PhotoInFileSystem photoInFS)
    {
        addPhoto(true, message, status, position, index, photoInFS);
    }

    /**
     * Generate the report line.
     * 
     * @param res
     *            Flag if the photo was processed successfully.
     * @param message
     *            The message for the last column.
     * @param status
     *            The request status
     * @param position
     *            The position of the photo in the current result list.
     * @param index
     *            The index of the photo in the photolist.
     * @param photoInFS
     *            The photo in the file system.
     */
    private void addPhoto(boolean res, String message, RequestStatus status, int position, int index,
            PhotoInFileSystem photoInFS)
    {
        hasResults = true;
        result.append("<tr>");
        // The counter is incremented before it is printed, so row numbers start at 1.
        addColumn(++sequence);

        if (res)
        {
            // The icon column shows a check mark image on success and a red exclamation image on
            // failure.
            addImage("images/16-Haken.gif");
        }
        else
        {
            addImage("images/16-Red-Exclamation.gif");
        }
        // The thumbnail URL is built from vid, index and thumbHeight, for example
        // "lp?vid=7&index=3&cy=150".
        addImage("lp?vid=" + status.getVid() + "&index=" + index + "&cy=" + thumbHeight);
        addFileInfo(photoInFS);
        // addColumn calls toString on the message, so the message must not be null.
        addColumn(message);
        result.append("</tr>");
    }

    /**
     * Adds the file data.
     * 
     * @param photoInFS
     *            The photo in the file sytem.
     */
    private void addFileInfo(PhotoInFileSystem photoInFS)
    {
        result.append("<td>");
        synchronized (dateFormat) {
            result.append(dateFormat.format(new Date(photoInFS.getLastModified())));
        }
        result.append("<br/>");
        result.append(PicApportResourceServlet.escapeHtml(photoInFS.getOriginalFile()
                .getAbsolutePath()));
        if (photoInFS.isCreatedByPlugin())
        {
            result.append("<br/>");
            result.append(PicApportResourceServlet.escapeHtml(photoInFS.getFileWithJpgImage()
                    .getAbsolutePath()));
        }
        result.append("</td>");
    }

    /**
     * Adds the image to the report.
     * 
     * @param url
     *            The url to the image.
     */
    private void addImage(String url)
    {
        result.append("<td><img src='").append(url).append("'></td>");
    }

    /**
     * Adds a column to the report.
     * 
     * @param data
     *            The new column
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
        StringBuilder outResult = new StringBuilder();
        // The title is inserted without HTML escaping.
        outResult.append("<h1>").append(title).append("</h1>");
        outResult.append("<table id='pa-generic-result'>");
        outResult.append(result);
        outResult.append("</table>");
        return outResult.toString();
    }

    /**
     * Gets the result of the processor plugin with the help of the specific
     * implementation.
     * 
     * @return ProcessorPluginResult The result, or null if nothing was added.
     */
    public ProcessorPluginResult getProcessorPluginResult()
    {
        if (hasResults)
        {
            return new ProcessorPluginResult(ProcessorPluginResult.ReturnType.HTML, this.title,
                    this.generateHtml());
        }
        else
        {
            // Unlike the details generator, this returns null when nothing was added, so callers
            // must check for null.
            return null;
        }
    }

}
