package de.elbevia.picapport.server.servlet;

import de.elbevia.picapport.plugins.geojson.MapManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends the GeoJSON marker map of the server. The body is empty when there is no marker map.
 */
public class PicApportGJMServlet extends PicApportResourceServlet
{
    public static final String SERVLET_PATH="/gjm";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // Headers must be set before the body is written, because they are ignored once the
        // response is committed.
        resp.setContentType("application/geo+json; charset=utf-8");
        resp.setHeader("Cache-Control","no-cache, no-store, max-age=0, must-revalidate");
        resp.setHeader("Pragma","no-cache");
        // When there is no marker map, nothing is written and the client gets an empty body with
        // these headers.
        MapManager.getInstance().writeMapToStream(resp.getOutputStream());
        resp.getOutputStream().close();
    }
}
