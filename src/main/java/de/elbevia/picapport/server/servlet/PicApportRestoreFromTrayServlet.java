package de.elbevia.picapport.server.servlet;

import de.elbevia.picapport.PicApportCmdQueue;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Called by a second program instance on the same computer: the running instance brings its
 * window back from the tray and answers "OK" as the first line.
 */
public class PicApportRestoreFromTrayServlet extends PicApportResourceServlet
{
    public static final String SERVLET_PATH="/restorefromtray";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // The command is handed over before the answer is sent.
        PicApportCmdQueue.executeCommand("restorefromtray");

        resp.setContentType("text/plain; charset=utf-8");
        resp.setHeader("Cache-Control","no-cache, no-store, max-age=0, must-revalidate");
        resp.setHeader("Pragma","no-cache");
        // The trailing newline lets the caller read "OK" as a complete first line.
        resp.getWriter().write("OK\n");
        resp.getWriter().close();
    }
}
