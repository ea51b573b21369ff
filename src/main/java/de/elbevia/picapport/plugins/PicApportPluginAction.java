/*
 * Represents a clickable action that runs a PicApport search query, shown as an HTML button whose
 * data-paquery attribute holds the query. It is built either from a title and a ready query, or
 * from a file, where the query becomes a dir: filter on the file's parent directory; both routes
 * go through init, which rejects null values.
 */
package de.elbevia.picapport.plugins;

import de.elbevia.picapport.server.servlet.PicApportResourceServlet;

import java.io.File;
import java.io.IOException;

import net.brarara.util.GenLog;

import org.apache.commons.io.FilenameUtils;

public class PicApportPluginAction {

    private String title;
    private String query;

    /**
     * Example: a file /photos/trip/a.jpg yields the query dir:"/photos/trip", since
     * getFullPathNoEndSeparator drops the file name and the trailing separator.
     */
    public PicApportPluginAction(String title, File file) {
	try {
	    String canoicalFileName = file.getCanonicalPath();
	    String dirName = FilenameUtils.getFullPathNoEndSeparator(
		    canoicalFileName);
	    String query = "dir:\"" + dirName + "\"";
	    init(title, query);
	} catch (IOException ex) {
	    // If the canonical path cannot be resolved, the action is still built, with an Error:
	    // title prefix and the literal query Error.
	    GenLog.dumpException(ex);
	    init("Error:" + title, "Error");
	}
    }

    public PicApportPluginAction(String title, String query) {
	init(title, query);
    }

    private void init(String title, String query) {
	if (null == title) {
	    throw new NullPointerException("title");
	}
	if (null == query) {
	    throw new NullPointerException("query");
	}
	this.title = title;
	this.query = query;
    }

    /**
     * Returns the action's HTML code. For example:
     * <button class='ui-btn ui-btn-inline' data-paquery='dir:"e:\"To Do\"'>Go To ToDo Folder</button>
     *
     * @return
     */
    public String toHtml() {
	// Query and title go through escapeHtml because the query sits inside a single-quoted
	// attribute and can itself contain quotes.
	String htmpCode = "<button class='ui-btn ui-btn-inline' data-paquery='"
		+ PicApportResourceServlet.escapeHtml(query)
		+ "'>" + PicApportResourceServlet.escapeHtml(title) + "</button>";
	return htmpCode;
    }

    /**
     * Returns the action's realization in HTML.
     *
     * @return
     */
    @Override
    public String toString() {
	return this.toHtml();
    }

}
