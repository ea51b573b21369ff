package net.brarara.util;

import de.elbevia.base.net.CcSocket;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;

/**
 * Hilfsklasse fuer die RMI-Host- und Port-Einstellungen sowie fuer rebind und lookup ueber die Registry.
 *
 */
public class RmiUtilLoader {

    /**
     * Names of the system properties read in the static block for the main host and port, which
     * rebind, lookup and getRmiUrl use.
     */
    private final static String ELBEVIA_RMI_HOST = "cc.rmi.host";
    private final static String ELBEVIA_RMI_PORT = "cc.rmi.port";

    /**
     * Names of the pool system properties; a pool counts as configured only when the pool host
     * property is present.
     */
    private final static String ELBEVIA_RMI_POOL_HOST = "cc.rmi.pool.host";
    private final static String ELBEVIA_RMI_POOL_PORT = "cc.rmi.pool.port";

    /**
     * After the static block this is never null, because the last fallback sets a loopback
     * address; only a later setRmiHost(null) can clear it.
     */
    private static String rmiHostDefault = null;
    private static int rmiPortDefault = 0;
    /**
     * Zero means no HTTP port was set; only setRmiHttpPort changes it.
     */
    private static int rmiHttpPortDefault = 0;

    /**
     * Null means no pool; hasRmiPool, getRmiHttpHost and both pool getters branch on this field
     * alone.
     */
    private static String rmiPoolHostDefault = null;
    private static int rmiPoolPortDefault = 0;
    /**
     * Volatile, so a call to setUseGenLog takes effect for every GenLog call on any thread.
     */
    private static volatile boolean useGenLog = true;

    static {
        try {
            // The property may be missing, in which case the host stays null and the fallbacks
            // below run.
            setRmiHost(System.getProperty(ELBEVIA_RMI_HOST));
            if (rmiHostDefault != null) {
                // java.rmi.server.hostname is set only when the host came from cc.rmi.host; the
                // fallback hosts below do not set it.
                System.getProperties().setProperty("java.rmi.server.hostname", rmiHostDefault);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            // nicht ausgewertet...
        }

        //Im Zweifelsfall PegasusServername...
        if (rmiHostDefault == null) {
            try {
                // Second source; it may also be missing, leaving the host null.
                setRmiHost(System.getProperty("PEGASUS_SERVER_NAME"));
            } catch (Exception e1) {
                e1.printStackTrace();
                // nicht ausgewertet...
            }
        }

        //Kein Host => lokalen Host ermitteln (sonst 127.0.0.1).
        if (rmiHostDefault == null) {
            try {
                // Last source is the local host's IP address as text; any failure here gives
                // 127.0.0.1.
                InetAddress local = InetAddress.getLocalHost();
                setRmiHost(local.getHostAddress());
            } catch (Exception e) {
                setRmiHost("127.0.0.1");
            }
        }

        // für den Port das gleiche, aber default 1099
        try {
            // A missing property makes trim throw NullPointerException and bad text throws
            // NumberFormatException; both fall through to PEGASUS_RMI_PORT and then to 1099.
            // Surrounding spaces are allowed, e.g. " 2099 " gives 2099.
            setRmiPort(Integer.parseInt(System.getProperty(ELBEVIA_RMI_PORT).trim()));
        } catch (Exception e1) {
            try {
                setRmiPort(Integer.parseInt(System.getProperty("PEGASUS_RMI_PORT").trim()));
            } catch (Exception e2) {
                //Kein Port gilt 1099...
                setRmiPort(1099);
            }
        }

        // The pool host is set only when its property exists, so without it the field stays null
        // and no pool is used.
        String tempPoolHost = null;
        try {
            tempPoolHost = System.getProperty(ELBEVIA_RMI_POOL_HOST);
            if (tempPoolHost != null) {
                setRmiPoolHost(tempPoolHost);
            }
        } catch (Exception e1) {
            //Wenn es keinen POOL gibt, einfach null...
            rmiPoolHostDefault = null;
        }

        try {
            // Missing or non-numeric text gives 1099, but getRmiPoolPort returns this value only
            // when a pool host is set.
            setRmiPoolPort(Integer.parseInt(System.getProperty(ELBEVIA_RMI_POOL_PORT).trim()));
        } catch (Exception e1) {
            //Wenn es keinen POOL gibt, einfach den STandart Port (aber der wird dann nicht benutzt...)
            setRmiPoolPort(1099);
        }
    }

    /**
     * Private, so the class is used only through its static members.
     */
    private RmiUtilLoader() {
        super();
    }

    public static String getRmiHost() {
        return rmiHostDefault;
    }

    public static String getRmiHostForHttpWithPort() {
        if (rmiHttpPortDefault > 0) {
            return rmiHostDefault + ":" + rmiHttpPortDefault;
        } else {
            return rmiHostDefault;
        }
    }

    public static void setRmiHost (final String sHost) {
        RmiUtilLoader.rmiHostDefault = sHost;
    }

    public static void setRmiPort(final int iPort) {
        RmiUtilLoader.rmiPortDefault = iPort;
    }

    public static int getRmiPort() {
        return RmiUtilLoader.rmiPortDefault;
    }

    public static void setRmiHttpPort(int iPort) {
        // Zero, negative values and 80 are ignored and leave any earlier value in place, so once a
        // port is set it cannot be reset to the default 80 here.
        if ((iPort > 0) && (iPort != 80)) {
            RmiUtilLoader.rmiHttpPortDefault = iPort;
        }
    }

    /**
     * A configured pool host takes precedence over the main host.
     */
    public static String getRmiHttpHost() {
        if (hasRmiPool()) {
            return getRmiPoolHost();
        }

        return rmiHostDefault;
    }

    public static int getRmiHttpPort() {
        // Reports 80 while no HTTP port has been set.
        return (rmiHttpPortDefault > 0) ? rmiHttpPortDefault : 80;
    }

    public final static void setRmiPoolHost(final String sHost) {
        RmiUtilLoader.rmiPoolHostDefault = sHost;
    }

    public static void setRmiPoolPort(int iPort) {
        RmiUtilLoader.rmiPoolPortDefault = iPort;
    }

    public static String getRmiUrl(String sServiceName) {
        return "rmi://" + getRmiHost() + ":" + getRmiPort() + "/" + sServiceName;
    }

    public static String getRmiUrl(String sHost, int iPort, String sServiceName) {
        return "rmi://" + sHost + ":" + iPort + "/" + sServiceName;
    }

    public final static boolean hasRmiPool() {
        return rmiPoolHostDefault != null;
    }

    public static String getRmiPoolUrl(String sServiceName) {
        // Without a pool this resolves to the main host and port through the fallbacks below.
        return "rmi://" + getRmiPoolHost() + ":" + getRmiPoolPort() + "/" + sServiceName;
    }

    public static String getRmiPoolHost() {
        if (rmiPoolHostDefault != null) {
            return rmiPoolHostDefault;
        }
        return getRmiHost();
    }

    /**
     * The pool port is returned only together with a pool host, so an unused pool port never pairs
     * with the main host.
     */
    public static int getRmiPoolPort() {
        if (rmiPoolHostDefault != null) {
            return rmiPoolPortDefault;
        }
        return getRmiPort();
    }

    /**
     * Bindet zuerst ueber die Registry von RMI-Host und -Port und danach in jedem Fall zusaetzlich ueber Naming.
     * Ist der Developerschalter gesetzt, wird nur Naming.rebind benutzt.
     */
    public static void rebind(final String url, final Remote r) throws RemoteException, MalformedURLException {

        //Test auf Developerschalter...
        if (System.getProperty("net.brarara.util.RmiUtilLoader.getRMIClientSocketFactory.DisableUseCcSocketForSSL") == null) {
            // The registry comes from the configured host and port, not from the host in url; the
            // whole url string is used as the bound name.
            try {
                final Registry registry = LocateRegistry.getRegistry(getRmiHost(), getRmiPort(), getRMIClientSocketFactory());

                registry.rebind(url, r);

                System.out.println("Registry.rebind: ok.");
            } catch (final RemoteException ex) {
                ex.printStackTrace();
                // The exception is rethrown, but the finally block still tries Naming.rebind
                // before it reaches the caller.
                throw ex;
            } finally {
                try {
                    // Naming.rebind takes host and port from the url itself. Its RemoteException
                    // is only logged, while a MalformedURLException leaves the finally block and
                    // replaces any exception from the registry attempt.
                    Naming.rebind(url, r);
                    System.out.println("RmiUtilLoader.rebind: Naming.rebind ok.");
                } catch (RemoteException ex) {
                    System.out.println("RmiUtilLoader.rebind: Naming.rebind: " + ex.getMessage());
                    // nicht auswerten...
                }
            }
        } else {
            System.out.println("RmiUtilLoader.rebind: old Naming.rebind calling");
            // Here every exception from Naming.rebind goes straight to the caller.
            Naming.rebind(url, r);
            System.out.println("RmiUtilLoader.rebind: old Naming.rebind ok.");
        }
    }

    /**
     * @see #rebind
     */
    public static Remote lookup(String sServiceName) throws MalformedURLException, RemoteException, NotBoundException {
        //Test auf Developerschalter...
        if (System.getProperty("net.brarara.util.RmiUtilLoader.getRMIClientSocketFactory.DisableUseCcSocketForSSL") == null) {
            Object ret = null;
            Registry registry = null;

            //Zuerst direkt in der Registry suchen...
            try {
                // The same string is used as the registry name and as the Naming URL, so it
                // matches the name that rebind bound in both places.
                registry = LocateRegistry.getRegistry(getRmiHost(), getRmiPort(), getRMIClientSocketFactory());

                // registry.lookup either returns an object or throws; its exceptions are only
                // printed, so control falls through to Naming.lookup.
                ret = registry.lookup(sServiceName);
                if (ret != null) {
                    return (Remote) ret;
                }
            } catch (final RemoteException ex) {
                ex.printStackTrace();
            } catch (final NotBoundException ex) {
                ex.printStackTrace();
            }

            //Sonst ueber Naming suchen...
            return Naming.lookup(sServiceName);
        } else {
            // With the developer property set, only Naming is consulted and its exceptions
            // propagate.
            return Naming.lookup(sServiceName);
        }
    }

    private static RMIClientSocketFactory getRMIClientSocketFactory() {
        // A new factory is requested for each call, tagged "RmiUtilLoader".
        return CcSocket.getRMIClientSocketFactory("RmiUtilLoader");
    }

    /**
     * false sends every GenLog call to stdout or printStackTrace instead of the reflected class.
     */
    public static void setUseGenLog (final boolean b) {
        RmiUtilLoader.useGenLog = b;
    }

    // Innere Klasse
    /** Fassade ans GenLog, das hier per Reflection angesprochen wird.
     */
    public static final class GenLog {

        // TRACE levels:
        public static final int TRACE_OFF = 0;                    // off - no tracing
        /**
         * Trace levels in ascending order; each level includes the ones below it.
         */
        public static final int TRACE_ERROR = 1;                    // only errors
        public static final int TRACE_WARNING = 2;                    // errors and warnings
        public static final int TRACE_INFO = 3;                    // errors, warnings and info
        // (default)
        public static final int TRACE_DEBUG = 4;                    // errors, warnings, info and debug
        /**
         * One lock shared by all lazy Method lookups, so concurrent first calls resolve each
         * method only once.
         */
        private static final Object sem = new Object();

        /**
         * Loaded by name on the first call of any forwarding method and shared by all of them; the
         * Method fields are volatile so the double-checked lookups publish fully set values.
         */
        private static volatile Class classGenLog = null;
        private static volatile Method methDumpInfoMessage = null;
        private static volatile Method methDumpDebugMessage = null;
        private static volatile Method methDumpExceptErr = null;
        private static volatile Method methDumpException = null;
        private static volatile Method methDumpFormattedMsg = null;
        private static volatile Method methIsTracelevel = null;

        public static final void dumpInfoMessage(final String msg) {
            if (RmiUtilLoader.useGenLog) {
                try {
                    if (methDumpInfoMessage == null) {
                        synchronized (sem) {
                            if (methDumpInfoMessage == null) {
                                if (classGenLog == null) {
                                    // If the class or method cannot be found, the exception is
                                    // printed and the field stays null, so the lookup is retried
                                    // on the next call.
                                    classGenLog = Class.forName("net.brarara.util.GenLog");
                                }
                                methDumpInfoMessage = classGenLog.getMethod("dumpInfoMessage", new Class[]{String.class});
                            }
                        }
                    }
                    if (methDumpInfoMessage != null) {
                        // Invoked with a null target, so the looked-up method must be static.
                        methDumpInfoMessage.invoke(null, new Object[]{msg});
                    }
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                System.out.println(msg);
            }
        }

        public static final void dumpExceptionError(final String sComment, final Throwable e) {
            if (RmiUtilLoader.useGenLog) {
                try {
                    if (methDumpExceptErr == null) {
                        synchronized (sem) {
                            if (methDumpExceptErr == null) {
                                if (classGenLog == null) {
                                    classGenLog = Class.forName("net.brarara.util.GenLog");
                                }
                                methDumpExceptErr = classGenLog.getMethod("dumpExceptionError", new Class[]{String.class, Throwable.class});
                            }
                        }
                    }
                    if (methDumpExceptErr != null) {
                        methDumpExceptErr.invoke(null, new Object[]{sComment, e});
                    }
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // For example, a comment "init" and an IOException with message "x" print "Exc:
                // src=init exc=java.io.IOException: x".
                System.out.println("Exc: src=" + sComment + " exc=" + e);
            }
        }

        public static final void dumpDebugMessage(final String msg) {
            if (RmiUtilLoader.useGenLog) {
                try {
                    if (methDumpDebugMessage == null) {
                        synchronized (sem) {
                            if (methDumpDebugMessage == null) {
                                if (classGenLog == null) {
                                    classGenLog = Class.forName("net.brarara.util.GenLog");
                                }
                                methDumpDebugMessage = classGenLog.getMethod("dumpDebugMessage", new Class[]{String.class});
                            }
                        }
                    }
                    if (methDumpDebugMessage != null) {
                        methDumpDebugMessage.invoke(null, new Object[]{msg});
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            } else {
                System.out.println(msg);
            }
        }

        public static final void dumpException(final Throwable ex) {
            if (RmiUtilLoader.useGenLog) {
                try {
                    if (methDumpException == null) {
                        synchronized (sem) {
                            if (methDumpException == null) {
                                if (classGenLog == null) {
                                    classGenLog = Class.forName("net.brarara.util.GenLog");
                                }
                                methDumpException = classGenLog.getMethod("dumpException", new Class[]{Throwable.class});
                            }
                        }
                    }
                    if (methDumpException != null) {
                        methDumpException.invoke(null, new Object[]{ex});
                    }
                } catch (final Exception ex2) {
                    ex2.printStackTrace();
                }
            } else {
                // Without GenLog the throwable's stack trace goes to stderr.
                ex.printStackTrace();
            }
        }

        public static final void dumpFormattedMessage(final String fmtMsg) {
            if (RmiUtilLoader.useGenLog) {
                try {
                    if (methDumpFormattedMsg == null) {
                        synchronized (sem) {
                            if (methDumpFormattedMsg == null) {
                                if (classGenLog == null) {
                                    classGenLog = Class.forName("net.brarara.util.GenLog");
                                }
                                methDumpFormattedMsg = classGenLog.getMethod("dumpFormattedMessage", new Class[]{String.class});
                            }
                        }
                    }
                    if (methDumpFormattedMsg != null) {
                        methDumpFormattedMsg.invoke(null, new Object[]{fmtMsg});
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            } else {
                System.out.println(fmtMsg);
            }
        }

        /**
         * Returns true whenever the level cannot be checked (GenLog disabled, lookup or invoke
         * failing), so callers then behave as if every level is enabled.
         */
        public static final boolean isTracelevel(final int l) {
            if (RmiUtilLoader.useGenLog) {
                try {
                    if (methIsTracelevel == null) {
                        synchronized (sem) {
                            if (methIsTracelevel == null) {
                                if (classGenLog == null) {
                                    classGenLog = Class.forName("net.brarara.util.GenLog");
                                }
                                methIsTracelevel = classGenLog.getMethod("isTracelevel", new Class[]{int.class});
                            }
                        }
                    }
                    if (methIsTracelevel == null) {
                        return true;
                    } else {
                        // The int is boxed for invoke, and the result must be a Boolean, otherwise
                        // the cast fails and the catch returns true.
                        final Object retObj = methIsTracelevel.invoke(null, new Object[]{l});
                        return ((Boolean) retObj).booleanValue();
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    return true;
                }
            } else {
                return true;
            }
        }
    }
}
