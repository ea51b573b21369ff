/*
 * Builds, starts, stops and reports on the embedded Jetty server. startServer first publishes the
 * properties and directory services to PicApportSession's statics, then creates one connector per
 * configured bind address through createConnector, mounts the servlets on one
 * ServletContextHandler with sessions, and starts Jetty last. createConnector fills the
 * sslContextFactory field, which doRestartSSL later restarts to rebuild the SSL context without
 * stopping the server. terminateServer and dumpStatus work on the server field that startServer
 * sets.
 */
package de.elbevia.picapport.server;

import de.elbevia.picapport.IPicApportDirectoryServices;
import de.elbevia.picapport.IPicApportServer;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.security.utils.CertificateUtils;
import de.elbevia.picapport.server.servlet.PicApportAppServlet;
import de.elbevia.picapport.server.servlet.PicApportDTServlet;
import de.elbevia.picapport.server.servlet.PicApportFolderServlet;
import de.elbevia.picapport.server.servlet.PicApportGJMServlet;
import de.elbevia.picapport.server.servlet.PicApportGlobalServlet;
import de.elbevia.picapport.server.servlet.PicApportJsonServlet;
import de.elbevia.picapport.server.servlet.PicApportLPServlet;
import de.elbevia.picapport.server.servlet.PicApportLSServlet;
import de.elbevia.picapport.server.servlet.PicApportLVServlet;
import de.elbevia.picapport.server.servlet.PicApportLicenseServlet;
import de.elbevia.picapport.server.servlet.PicApportMAServlet;
import de.elbevia.picapport.server.servlet.PicApportOFServlet;
import de.elbevia.picapport.server.servlet.PicApportPaLogServlet;
import de.elbevia.picapport.server.servlet.PicApportQTServlet;
import de.elbevia.picapport.server.servlet.PicApportResourceServlet;
import de.elbevia.picapport.server.servlet.PicApportRestoreFromTrayServlet;
import de.elbevia.picapport.server.servlet.PicApportServlet;
import de.elbevia.picapport.server.servlet.PicApportUploadServlet;
import de.elbevia.picapport.server.servlet.PicApportViewerServlet;
import de.elbevia.picapport.server.servlet.PicApportWebApiServlet;
import de.elbevia.picapport.server.servlet.webdav.PicApportWebdavMountpoint;
import de.elbevia.picapport.server.servlet.webdav.PicApportWebdavServlet;
import de.elbevia.picapport.userservices.UserManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.brarara.util.GenLog;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Starts and stops the embedded Jetty server and wires every servlet under one context path; the
 * SSL factory shared by all connectors is kept so its certificates can be reloaded later.
 */
public class PicApportServer implements IPicApportServer {

    /**
     * Set by startServer and null until then, which terminateServer checks for.
     */
    private org.eclipse.jetty.server.Server server;
    /**
     * Reset to null at each startServer and created by the first SSL connector; it stays null when
     * SSL is off, which makes doRestartSSL do nothing.
     */
    private SslContextFactory sslContextFactory;

    @Override
    public void startServer(final PicApportProperties props, final IPicApportDirectoryServices dirServices) throws Exception {

	    // Published before any servlet is registered or the server starts, so request handling
	    // through PicApportSession can reach the directory services and properties.
	    PicApportSession.setDirectoryServices(dirServices);
	    PicApportSession.setProperties(props);

        final int serverPort = props.getServerPort();
        final boolean serverSSL = props.getServerSSL();
        final String[] serverBinds = props.getServerBinds();
        this.server = new org.eclipse.jetty.server.Server();
        // Cleared so a repeated start does not reuse the factory of an earlier server;
        // createConnector creates a new one if SSL is on.
        this.sslContextFactory = null;

        final List<Connector> connectors = new ArrayList<Connector>();
        // Each bind becomes its own connector on the same port, e.g. two binds with port 8080 give
        // two listeners on 8080, one per host.
        if (serverBinds != null) {
            for (String bind : serverBinds) {
                connectors.add(createConnector(serverPort, bind, serverSSL, props));
            }
        }
        // No binds, whether the array is null or every entry was skipped, falls back to a single
        // connector with a null host.
        if (connectors.size() == 0) {
            connectors.add(createConnector(serverPort, null, serverSSL, props));
        }
        this.server.setConnectors(connectors.toArray(new Connector[connectors.size()]));

        // SESSIONS makes the context create the SessionHandler that is used later for the timeout
        // and the listener.
        final ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath(props.getServerContextPath());
        handler.setWelcomeFiles(new String[] {"index.html"});
        // Mapped to "/", the servlet default mapping, so it answers every path not matched by a
        // more specific mapping below.
        handler.addServlet(new ServletHolder(new PicApportResourceServlet()), "/");
        handler.addServlet(new ServletHolder(new PicApportServlet()), "/picapport");
        handler.addServlet(new ServletHolder(new PicApportViewerServlet()), "/picapport_viewer");
        handler.addServlet(new ServletHolder(new PicApportLPServlet()), "/lp");
        handler.addServlet(new ServletHolder(new PicApportJsonServlet()), "/picapport_json");
        handler.addServlet(new ServletHolder(new PicApportLVServlet()), "/lv");
        handler.addServlet(new ServletHolder(new PicApportMAServlet()), "/ma");
        handler.addServlet(new ServletHolder(new PicApportDTServlet()), "/dt");
        handler.addServlet(new ServletHolder(new PicApportQTServlet()), "/qt");
        handler.addServlet(new ServletHolder(new PicApportFolderServlet()), "/picapport_folder");
        handler.addServlet(new ServletHolder(new PicApportOFServlet()), "/of");
        handler.addServlet(new ServletHolder(new PicApportRestoreFromTrayServlet()), "/restorefromtray");
        handler.addServlet(new ServletHolder(new PicApportAppServlet()), "/app");
        handler.addServlet(new ServletHolder(new PicApportLSServlet()), "/ls");
        // Each of these paths gets a separate PicApportGlobalServlet instance and holder,
        // registered as an exact path.
        handler.addServlet(new ServletHolder(new PicApportGlobalServlet()), "/picapport.appcache");
        handler.addServlet(new ServletHolder(new PicApportGlobalServlet()), "/picapport-manifest.json");
        // An explicit request for "/index.html" hits this exact mapping before the "/" default
        // mapping.
        handler.addServlet(new ServletHolder(new PicApportGlobalServlet()), "/index.html");
        handler.addServlet(new ServletHolder(new PicApportGlobalServlet()), PicApportGlobalServlet.PA_JS_SW);
        handler.addServlet(new ServletHolder(new PicApportGlobalServlet()), PicApportGlobalServlet.PA_CSS);
	    handler.addServlet(new ServletHolder(new PicApportGlobalServlet()), PicApportGlobalServlet.PA_JS_MOBILE_INIT);
	    handler.addServlet(new ServletHolder(new PicApportGlobalServlet()), PicApportGlobalServlet.PA_JS_PAGE_USER_MGMT);
	    handler.addServlet(new ServletHolder(new PicApportUploadServlet()), "/upload");
	    // Prefix mapping, so every path under /license/ reaches the same servlet.
	    handler.addServlet(new ServletHolder(new PicApportLicenseServlet()), "/license/*");
        handler.addServlet(new ServletHolder(new PicApportPaLogServlet()), "/palog");
        handler.addServlet(new ServletHolder(new PicApportGJMServlet()), "/gjm");

        // The web API is registered only when enabled; otherwise its paths fall through to the "/"
        // mapping.
        if (props.isWebApiEnabled()) {
            handler.addServlet(new ServletHolder(new PicApportWebApiServlet()), "/picapportapi/1.0/*");
        }

        if (props.hasWebApiPublicContent()) {
            final File publicContent = props.getFileInPicApportHome("public");
            // Jetty's static file servlet, serving the "public" folder under the PicApport home
            // directory.
            final ServletHolder publicContentHolder = new ServletHolder("PicApportPublicServlet", DefaultServlet.class);
            publicContentHolder.setInitParameter("resourceBase", publicContent.getAbsolutePath());
            publicContentHolder.setInitParameter("dirAllowed", "" + props.isWebApiPublicContentDirAllowed());
            // pathInfoOnly strips the /public prefix, so /public/img/a.png is looked up as
            // img/a.png inside that folder; dirAllowed decides whether directory listings are
            // produced.
            publicContentHolder.setInitParameter("pathInfoOnly", "true");
            handler.addServlet(publicContentHolder, "/public/*");
        }
        //-- WebDAV---------------------------------------------------
        for (PicApportWebdavMountpoint mountpoint : props.getAllWebDavMountPoints()) {
            // Each mountpoint is handled in its own try, so a failing mountpoint is logged and the
            // remaining ones are still mounted.
            try {
                final String servletPath = mountpoint.getServletPath() + "/*";
                handler.addServlet(new ServletHolder(new PicApportWebdavServlet(mountpoint)), servletPath);
                GenLog.dumpFormattedMessage("WebDAV Servlet for " + servletPath + " created");
                // Runs after the servlet is added, so if group creation throws, the servlet stays
                // registered and only the error is logged.
                UserManager.getInstance().createWebDavGroupIsNotExist(mountpoint);
            } catch (Exception e) {
                // When GenLog.isTracelevel(4) holds, the full exception is dumped; otherwise an
                // error line with this context label is written.
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(e);
                } else {
                    GenLog.dumpExceptionError("PicApportServer.startServer WebDAV", e);
                }
            }
        }
        this.server.setHandler(handler);
        // Servlet session timeouts are in seconds, e.g. 1800 expires idle sessions after 30
        // minutes.
        handler.getSessionHandler().setMaxInactiveInterval(props.getServerSessionTimeout());

        //-- SessionListener erzeugen ----
        //-- Damit können wir Verabschiedungen vornehmen.  ----
        final PicApportScreenManager manager = PicApportScreenManager.getInstance();
        //-- Hier müssen wir die alte Screen Session löschen ----
        manager.clearAll();
        // Registered before start so the manager receives events for every session the server
        // creates.
        handler.getSessionHandler().addEventListener(manager);

        // Starting comes last, so connectors and handlers are complete before requests arrive; a
        // start failure propagates to the caller.
        this.server.start();

    }

    @Override
    public void terminateServer() {
        // Stop errors are logged rather than thrown, and a server that was never created is
        // skipped.
        try {
            if (this.server != null) {
                this.server.stop();
            }
        } catch (Exception e) {
            GenLog.dumpException(e);
        }
    }

    @Override
    public void dumpStatus() {
        final String indent = "                    ";
        GenLog.dumpFormattedMessage("Server Status");
        // The active session count comes from the screen manager, not from Jetty's session
        // handler.
        GenLog.dumpMessage(indent + "Number of actice Sessions: " + PicApportScreenManager.getInstance().getNumberOfActiveSessions());
        // getChildHandlers returns the handlers nested under the server, including the context's
        // SessionHandler; only SessionHandler entries are detailed below.
        final Handler[] handlers = server.getChildHandlers();
        GenLog.dumpMessage(indent + "Num Childhandler = " + handlers.length);
        for (Handler handler : handlers) {
            if (handler instanceof SessionHandler) {
                final SessionHandler h = (SessionHandler) handler;
                // Integer division, e.g. 1800 seconds shows as 30 minutes and 90 seconds as 1.
                GenLog.dumpMessage(indent + "MaxInactiveInterval in seconds: " + h.getMaxInactiveInterval() + " in minutes:" + h.getMaxInactiveInterval() / 60);
                GenLog.dumpMessage(indent + "SessionCookie: " + h.getSessionCookie());
                GenLog.dumpMessage(indent + "SessionDomain: " + h.getSessionDomain());
                GenLog.dumpMessage(indent + "SessionIdPathParameterName: " + h.getSessionIdPathParameterName());
                GenLog.dumpMessage(indent + "SessionIdPathParameterNamePrefix: " + h.getSessionIdPathParameterNamePrefix());
                GenLog.dumpMessage(indent + "SessionsCreated: " + h.getSessionsCreated());
                GenLog.dumpMessage(indent + "SessionTimeTotal: " + h.getSessionTimeTotal());
                GenLog.dumpMessage(indent + "State: " + h.getState());
                GenLog.dumpMessage(indent + "StopTimeout: " + h.getStopTimeout());
            }

        }

    }

    /**
     * Builds one HTTP or HTTPS connector; with several binds under SSL, all connectors share
     * the same sslContextFactory.
     */
    private Connector createConnector(final int port, final String host, final boolean ssl, final PicApportProperties props) {
        ServerConnector connector = null;

        if (ssl) {
            final HttpConfiguration https_config = new HttpConfiguration();
            // A 32768-byte response buffer; the server version header is suppressed on both the
            // HTTPS and the HTTP path.
            https_config.setOutputBufferSize(32768);
            https_config.addCustomizer(new SecureRequestCustomizer());
            https_config.setSendServerVersion(false);

            // Created only once per start, so every SSL connector shares one factory and
            // doRestartSSL reaches all of them; later calls reapply the same store settings to it.
            if (this.sslContextFactory == null) {
                this.sslContextFactory = new SslContextFactory();
            }
            // PEM key and certificate files take precedence over the keystore path and password.
            if (props.hasPemConfiguration()) {
                try {
                    final File keyFile = new File(props.getServerSSLPemPrivatekeyfile());
                    final File certFile = new File(props.getServerSSLPemCertificatefile());
                    CertificateUtils.setPEMKeyStore(this.sslContextFactory, keyFile, certFile);
                } catch (Exception e) {
                    GenLog.dumpException(e);
                }
            } else {
                this.sslContextFactory.setKeyStorePath(props.getServerSSLKeystore());
                this.sslContextFactory.setKeyStorePassword(new String(props.getServerSSLPassword()));
            }

            // The trust store is set in both branches, after the key material.
            this.sslContextFactory.setTrustStorePath(props.getServerSSLTruststore());
            this.sslContextFactory.setTrustStorePassword(new String(props.getServerSSLTrustPassword()));

            // Traffic is decrypted by the SSL factory first and then handed to the HTTP factory,
            // which "http/1.1" names as the next protocol.
            connector = new ServerConnector(this.server, new ConnectionFactory[] {new SslConnectionFactory(this.sslContextFactory, "http/1.1"),
                    new HttpConnectionFactory(https_config)});

        } else {
            final HttpConfiguration http_config = new HttpConfiguration();
            http_config.setOutputBufferSize(32768);
            http_config.addCustomizer(new SecureRequestCustomizer());
            http_config.setSendServerVersion(false);

            connector = new ServerConnector(this.server, new HttpConnectionFactory(http_config));
        }
        // A null host leaves Jetty's default of listening on all interfaces.
        if (host != null) {
            connector.setHost(host);
        }
        // Idle connections are closed after 30000 ms, i.e. 30 seconds; the same port applies to
        // every connector.
        connector.setIdleTimeout(30000L);
        connector.setPort(port);
        return connector;
    }

    @Override
    public void doRestartSSL() throws Exception
    {
      // Does nothing when no SSL connector was created.
      if (this.sslContextFactory!=null) {
          this.sslContextFactory.doRestart();
      }
    }


    /**
     * Jetty's server-side SSL factory with a public doRestart, since doStop and doStart are
     * protected lifecycle methods.
     */
    public static class SslContextFactory extends org.eclipse.jetty.util.ssl.SslContextFactory.Server
    {

        /**
         * Stops and starts the factory in place, rebuilding its SSL context from its current key
         * and trust store settings while connectors keep the same factory object.
         */
        public void doRestart() throws Exception
        {
            doStop();
            doStart();
        }
    }

}
