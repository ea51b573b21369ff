/*
 * Reads text commands from standard input, from macro lines or macro files, from a log monitor
 * window, or from one line sent over a server socket, and passes each line through
 * handleTokenizedCommand to parseCommand. The first instance built in the JVM is the primary
 * handler: it may install a security manager and start a thread that waits on a server socket for
 * a line starting with "exit". Any later instance is secondary, and handleCommands blocks it until
 * it is interrupted. parseCommand returns false for words it does not know, which becomes an
 * exception in macro mode and a logged message in console mode. The static globalCommandHandler is
 * only a holder that callers set and read.
 */
package net.brarara.util;

import de.elbevia.base.CcThreadUtils;
import de.elbevia.base.net.CcEnvironmentInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.NumberFormat;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class CommandHandler implements GenLogMonitor.MonitorCommandHandler {
    /**
     * Loaded once at class initialisation; printHelp reads its lines from this bundle by key.
     */
    private static ResourceBundle res = ResourceBundle.getBundle("net.brarara.util.Res");
    /**
     * The constructors never set this; it changes only through setGlobalCommandHandler.
     */
    private static CommandHandler globalCommandHandler = null;
    /**
     * Static, so it is shared by every instance; it is set by the first construction and never
     * reset, which makes every later instance secondary.
     */
    private static boolean isAlreadyInstatiated = false;
    private boolean isSecondaryHandler = false;

    /**
     * Volatile so the receiver thread sees a socket that another thread sets later through
     * setReceiveCommandFromServiceSocket.
     */
    private static volatile ServerSocket receiveCommandFromServiceSocket = null;

    /**
     * Replaced only when a constructor gets a non-null name; it is passed to GenLogMonitor by the
     * MONITOR command.
     */
    protected String processName = "Elbevia System Monitor";
    private Boolean monitorSemaphore = new Boolean(true);
    /**
     * Gates both the EXIT command in parseCommand and the EXIT line in printHelp.
     */
    protected boolean handleExit = false;
    /**
     * Holds the console line just read, or the macro line now running.
     */
    protected String currentLine = null;
    private Thread receiveCommandFromService = null;

    public CommandHandler() {
        this(false);
    }

    public CommandHandler(boolean handleExit) {
        this(null, handleExit);
    }

    public CommandHandler(String processName) {
        this(processName, false);
    }

    public CommandHandler(String processName, boolean handleExit) {
        super();
        synchronized (this) {
            // Only the first construction takes the else branch and sets up the process-wide
            // hooks; secondary handlers only get their own fields set below.
            if (isAlreadyInstatiated) {
                //Indicate that this is a secondary command handler
                isSecondaryHandler = true;
            } else {
                //Indicate that this handler is already instantiated
                isAlreadyInstatiated = true;

                //determine, if the security manager has to be instantiated
                if (System.getProperty("CcActivateSystemExitTrace") != null) {
                    // Installed only when the system property exists; its value is not read.
                    System.setSecurityManager(new GenSecurityManager());
                }

                //enable the mechanism to receive remote commands
                //from the Windows Service controller
                try {
                    // Only the presence of this property is checked; the port value is not read
                    // here. The socket must be supplied through
                    // setReceiveCommandFromServiceSocket, and until then the thread polls for it.
                    if (System.getProperty("CcWinService.SendExitCommandPort") != null) {
                        receiveCommandFromService = createReceiveCommandFromServiceThread();
                        receiveCommandFromService.start();
                    }
                } catch (Exception eGblEx) {
                    // A failure to start the receiver is logged, and construction still completes.
                    GenLog.dumpException(eGblEx);
                }
            }

            // These two settings apply to primary and secondary handlers alike.
            this.handleExit = handleExit;

            //determine the name of the process which is handled
            if (processName != null) {
                this.processName = processName;
            }
        } //synchronized
    }

    /**
     * Set the server socket, where the exit command is expected
     *
     * @param _receiveCommandFromServiceSocket the server socket to listen on
     */
    public static void setReceiveCommandFromServiceSocket(ServerSocket _receiveCommandFromServiceSocket) {
        // May be called before or after the receiver thread starts, because the thread re-reads
        // this field while its own copy is still null.
        receiveCommandFromServiceSocket = _receiveCommandFromServiceSocket;
    }

    /**
     * create a thread to receive a command from the start/stop service
     *
     * @return the (not yet started) receiver thread
     */
    private Thread createReceiveCommandFromServiceThread() {
        Runnable receiver = new Runnable() {
            public void run() {
                long counter = 0;
                // Local snapshot of the socket; once it is non-null the thread keeps using it, and
                // later setter calls have no effect on this thread.
                ServerSocket ss = receiveCommandFromServiceSocket;
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        Socket exitSock = null;
                        BufferedReader br = null;
                        try {
                            // Logged on every pass, including each polling pass while no socket is
                            // set.
                            GenLog.dumpFormattedMessage("CommandHandler.createReceiveCommandFromServiceThread: ss=" + ss);
                            if (ss == null) {
                                counter++;
                                // Linear backoff while no socket is set: the waits are 500, 1000,
                                // then 1500 ms and so on, and the counter resets once a socket
                                // appears.
                                Thread.sleep(counter * 500);
                                ss = receiveCommandFromServiceSocket;
                            } else {
                                counter = 0;
                                // Blocks until a client connects; each connection supplies at most
                                // one line and is closed in the finally block, whatever it
                                // contains.
                                exitSock = ss.accept();
                                br = new BufferedReader(new InputStreamReader(exitSock.getInputStream()));
                                //Read the exit command
                                String cmd = br.readLine();
                                // Trimmed and lowercased, so "  EXIT now" matches. Any other line,
                                // or a connection closed without a line, is dropped and the loop
                                // waits for the next client.
                                if (cmd != null && cmd.trim().toLowerCase().startsWith("exit")) {
                                    GenLog.dumpFormattedMessage("CommandHandler.createReceiveCommandFromServiceThread: readLine=" + cmd);
                                    // Runs as a one-line macro, so it works only when parseCommand
                                    // sees the token EXIT and handleExit is true. If handleExit is
                                    // false, or the first token is something like "exitnow",
                                    // runMacro throws IllegalArgumentException; the catch below
                                    // logs it and the loop keeps accepting.
                                    runMacro(cmd);
                                    // Reached only when runMacro returns normally; the outer
                                    // finally then closes the server socket and the thread ends.
                                    return;
                                }
                            }
                        } catch (Exception eGblEx) {
                            GenLog.dumpException(eGblEx);
                        } finally {
                            if (br != null) {
                                try {
                                    br.close();
                                } catch (Exception eCloseEx) {
                                } // no problem
                            }
                            if (exitSock != null) {
                                try {
                                    exitSock.close();
                                } catch (Exception eCloseEx) {
                                } //no problem
                            }
                        } //finally
                    } //while
                } finally {
                    // The server socket is closed whenever the thread ends, whether by return or
                    // by an exception escaping the loop.
                    if (ss != null) {
                        try {
                            ss.close();
                        } catch (Exception eCloseEx) {
                        } //no problem
                    }
                } //finally
            }
        };
        // The thread is named for thread dumps and takes its daemon status from the thread that
        // builds the handler.
        return new Thread(receiver, "CommandHandler.createReceiveCommandFromServiceThread");
    }

    public void handleCommands() {
        //first of all a secondary command handler waits forever
        if (isSecondaryHandler) {
            while (true) {
                try {
                    // A secondary handler parks here; only an interruption ends the wait, after
                    // which execution falls through to the console loop below.
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException eIntEx) {
                    GenLog.dumpDebugMessage("CommandHandler.handleCommands-1: ex=" + eIntEx);
                    break;
                    //exit loop
                } catch (Exception eGblEx) {
                    GenLog.dumpException(eGblEx);
                }
                if (Thread.currentThread().isInterrupted()) {
                    break;
                    //exit loop
                }
            } //while
        } //if secondary

        //read command from the console and handle them
        while (true) {
            // A null result is treated as end of input and ends the loop.
            currentLine = StringUtil.getLine(System.in);
            if (currentLine == null) {
                GenLog.dumpDebugMessage("CommandHandler.handleCommands: end of input reached");
                break;
            }
            try {
                // Console mode (runFromFile false), so bad commands and their exceptions are
                // logged by handleTokenizedCommand and do not stop this loop.
                handleTokenizedCommand(new StringTokenizer(currentLine), false);
            } catch (InterruptedException eIntEx) {
                GenLog.dumpDebugMessage("CommandHandler.handleCommands-2: ex=" + eIntEx);
                break;
            } catch (Exception eGblEx) {
                GenLog.dumpException(eGblEx);
            }
            // The interrupted flag is checked only between lines, after a line has been read and
            // handled.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            //exit loop
        }
        if (GenLog.isTracelevel(4))
            GenLog.dumpDebugMessage("CommandHandler.handleCommands: end. i=" + Thread.currentThread().isInterrupted());
    }

    //run a macro or batchfile
    public void runMacro(File file) throws Exception {
        // A null result from the loader is reported as an IllegalArgumentException that names the
        // file's absolute path.
        String[] batchFile = StringUtil.loadStringArrayFromFile(file);
        if (batchFile != null)
            runMacro(batchFile);
        else
            throw new IllegalArgumentException("Invalid macro file: " + file.getAbsolutePath());
    }

    public void runMacro(String cmd) throws Exception {
        // This method is not synchronized itself; it reaches the synchronized array form, so lines
        // from the console, the monitor and the socket thread run one at a time on this instance.
        runMacro(new String[]{cmd});
    }

    public synchronized void runMacro(String[] cmd) throws Exception {
        runMacro(cmd, true);
    }

    public synchronized void runMacro(String[] cmd, boolean dumpCommands) throws Exception {
        // Null entries are skipped. Macro mode makes the first failing line throw, so the lines
        // after it are not run.
        for (int i = 0; i < cmd.length; i++) {
            if (cmd[i] != null) {
                if (dumpCommands) {
                    GenLog.dumpMessage("Execute macro: " + cmd[i]);
                }
                // Updated before dispatch so that parseCommand or subclass code sees the full raw
                // line.
                currentLine = cmd[i];
                handleTokenizedCommand(new StringTokenizer(cmd[i]), true);
            }
        }
    }

    private synchronized void handleTokenizedCommand(StringTokenizer tok, boolean runFromFile) throws Exception {
        String command;
        try {
            // An empty or blank line has no token, so this throws NoSuchElementException and is
            // reported as an illegal command. So is a missing parameter that parseCommand reads
            // with nextToken, such as PING with no address.
            command = tok.nextToken();
            if (!parseCommand(command, tok)) {
                if (runFromFile)
                    throw new IllegalArgumentException("Illegal command or parameter.");
                else
                    GenLog.dumpMessage("Illegal Command");
            }
        } catch (NoSuchElementException eIllParEx) {
            if (runFromFile)
                throw new IllegalArgumentException("Illegal command or parameter.");
            else
                GenLog.dumpMessage("Illegal command or parameter.");
        } catch (Exception eGblEx) {
            // Other exceptions are rethrown in macro mode. In console mode they are logged, with a
            // full trace only at trace level 4 or above.
            if (runFromFile)
                throw eGblEx;
            else {
                if (GenLog.isTracelevel(4))
                    GenLog.dumpException(eGblEx);
                else
                    GenLog.dumpExceptionError("", eGblEx);
            }
        } catch (Throwable tGblEx) {
            // Errors are caught in both modes and logged with a banner but not rethrown, so a
            // macro continues with its next line after one.
            GenLog.dumpException(tGblEx);
            GenLog.dumpErrorMessage("################################################################################");
            GenLog.dumpErrorMessage("################################################################################");
            GenLog.dumpErrorMessage("###                                                                          ###");
            GenLog.dumpErrorMessage("###                    CRITICAL ERROR OCCURRED  !!!                          ###");
            GenLog.dumpErrorMessage("###                                                                          ###");
            GenLog.dumpErrorMessage("###   PLEASE RESTART THE SAFENET SERVER SOFTWARE !!! (restart server)        ###");
            GenLog.dumpErrorMessage("###                                                                          ###");
            GenLog.dumpErrorMessage("################################################################################");
            GenLog.dumpErrorMessage("################################################################################");
        }
    }

    /**
     * Parse a monitor command and handle it.
     * A command can be any command which is entered in the command line or
     * specified in a batch.
     * If the parsing method return false, the caller of this method has to
     * handle the command.
     *
     * @param command the command to be parsed.
     * @param tok     StringTokenizer containing the parameters (if any)
     */
    protected boolean parseCommand(String command, StringTokenizer tok) throws Exception {
        // Command words are compared case-insensitively; tok holds only the tokens that follow the
        // command word.
        if (GenLog.isTracelevel(4))
            GenLog.dumpDebugMessage("CommandHandler.parseCommand: command=<" + command + "> tok=" + ((tok != null) ? Integer.toString(tok.countTokens()) : "null"));
        //The exit command is only handled if handleExit is set.
        boolean handeled = false;
        // Without handleExit, EXIT matches no branch and the method returns false, which the
        // caller reports as an illegal command.
        if (command.equalsIgnoreCase("EXIT") && handleExit) {
            System.exit(0);
            //we ignore, that we will never receive this step
            handeled = true;
        } else if (command.equalsIgnoreCase("HELP")) {
            printHelp();
            handeled = true;
        } else if (command.equalsIgnoreCase("SYSPROPS")) {
            GenLog.dumpSystemProperties();
            handeled = true;
        } else if (command.equalsIgnoreCase("SETSYSPROP")) {
            if (tok.hasMoreTokens()) {
                // Takes a single whitespace-delimited token, so a value cannot contain spaces.
                String s_par1 = tok.nextToken();
                // Splitting on "=": "a=b" sets a to b, "a=b=c" sets a to b and ignores c, and "a="
                // has one token, so nothing is set but the command still counts as handled.
                StringTokenizer tok1 = new StringTokenizer(s_par1, "=", false);
                if (tok1.countTokens() > 1) {
                    String propkey = tok1.nextToken();
                    String propval = tok1.nextToken();
                    System.getProperties().setProperty(propkey, propval);
                    GenLog.dumpFormattedMessage("Set systemproperty " + propkey + " to value " + propval);
                }
            }
            handeled = true;
        } else if (command.equalsIgnoreCase("REMOVESYSPROP")) {
            if (tok.hasMoreTokens()) {
                String propkey = tok.nextToken().trim();
                System.getProperties().remove(propkey);
                GenLog.dumpFormattedMessage("Remove systemproperty " + propkey);
            }
            handeled = true;
        } else if (command.equalsIgnoreCase("TRACE")) {
            try {
                // With no level given, the current trace level is printed instead.
                GenLog.setTraceLevel(tok.nextToken());
            } catch (NoSuchElementException eNoSuchEx) {
                GenLog.dumpCurrentTracelevel();
            }
            handeled = true;
        } else if (command.equalsIgnoreCase("LOGFILE")) {
            try {
                GenLog.setLogFile(tok.nextToken());
            } catch (NoSuchElementException eNoSuchEx) {
                // With no file name given, null is passed to setLogFile.
                GenLog.setLogFile(null);
            }
            handeled = true;
        } else if (command.equalsIgnoreCase("ENABLEMACROS")) {
            try {
                // Loaded by name so the recorder class is needed only when this command runs. A
                // missing class or a failing static getInstance call is logged as a failure and
                // the command still counts as handled.
                Class testClass = Class.forName("de.elbevia.utils.macros.CcMacroRecorder");
                Method getInst = testClass.getMethod("getInstance", null);
                getInst.invoke(null, null);
                GenLog.dumpMessage("Macros enabled.");
            } catch (Exception eGblEx) {
                GenLog.dumpErrorMessage("ENABLEMACROS failed.");
            }
            handeled = true;
        } else if (command.equalsIgnoreCase("GC")) {
            NumberFormat formatter = NumberFormat.getNumberInstance();
            formatter.setParseIntegerOnly(true);
            long free = Runtime.getRuntime().freeMemory();
            long total = Runtime.getRuntime().totalMemory();
            // Numbers are grouped by the default locale's number format and padded to 13
            // characters. The second line prints Runtime.totalMemory.
            GenLog.dumpMessage("Free Memory: " + StringUtil.createFixedLengthString(formatter.format(free), 13, true) + " Bytes.");
            GenLog.dumpMessage("Used Memory: " + StringUtil.createFixedLengthString(formatter.format(total), 13, true) + " Bytes.");
            GenLog.dumpMessage("Runing garbage collector...");
            System.gc();
            // Memory is sampled again after the collector and finalization requests, so the two
            // blocks show before and after.
            System.runFinalization();
            free = Runtime.getRuntime().freeMemory();
            total = Runtime.getRuntime().totalMemory();
            GenLog.dumpMessage("Free Memory: " + StringUtil.createFixedLengthString(formatter.format(free), 13, true) + " Bytes.");
            GenLog.dumpMessage("Used Memory: " + StringUtil.createFixedLengthString(formatter.format(total), 13, true) + " Bytes.");
            handeled = true;
        } else if (command.equalsIgnoreCase("MONITOR") || command.equalsIgnoreCase("MON")) {
            // Registers this handler as the monitor's command handler; lines typed there return
            // through handleCommand, and notifyGenLogMonitorClosed removes the logger again.
            GenLog.setExternalLogger(new GenLogMonitor(processName, this, false));
            handeled = true;
        } else if (command.equalsIgnoreCase("FLUSHZIP")) {
            GenLog.flushZipStream();
            handeled = true;
        } else if (command.equalsIgnoreCase("PING")) {
            // A missing address throws NoSuchElementException, which the caller reports as an
            // illegal parameter.
            String ipAdress = tok.nextToken();
            if (ipAdress.matches("((25[0-5]|2[0-4][0-9]|[01]?[0-9]{1,2})\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9]{1,2})")) {
                byte[] byteArray = new byte[4];
                int x = 0;
                StringTokenizer st = new StringTokenizer(ipAdress, ".");
                while (st.hasMoreElements()) {
                    // octets above 127 do not fit a signed byte, so parse as int and narrow
                    byteArray[x] = (byte) Integer.parseInt(st.nextToken());
                    x++;
                }
                // getByAddress uses the raw byte bits, so an octet such as 200, stored as the byte
                // -56, still yields the address 200. No name lookup is done.
                InetAddress adress = InetAddress.getByAddress(byteArray);
                // Waits up to 3000 ms for an answer.
                boolean reachable = adress.isReachable(3000);
                GenLog.dumpMessage(ipAdress + " is " + (reachable ? "" : "not ") + "reachable");
            } else
                GenLog.dumpMessage(ipAdress + " is not a valid ip adress");
            handeled = true;
        } else if (command.equalsIgnoreCase("ThreadDump")) {
            for (String element : CcThreadUtils.getAllThreadInfos()) {
                GenLog.dumpMessage(element);
            }
            handeled = true;
        } else if (command.equalsIgnoreCase("CallMethod") && System.getProperty(CommandHandler.class.getName() + ".EnableMethodCall") != null) {
            if (GenLog.isTracelevel(4))
                GenLog.dumpDebugMessage("CommandHandler.parseCommand: CallMethod found ...");
            if (tok.countTokens() >= 2) {
                try {
                    String classname = tok.nextToken();
                    String methodname = tok.nextToken();
                    Class invokeClass = Class.forName(classname);
                    // The class needs an accessible no-argument constructor and a public
                    // no-argument method of the given name. Any Throwable in the lookup or the
                    // call is logged, and the command still counts as handled.
                    Object invokeObject = invokeClass.newInstance();
                    Method invokeMethod = invokeClass.getMethod(methodname, null);
                    invokeMethod.invoke(invokeObject, null);
                    if (GenLog.isTracelevel(4))
                        GenLog.dumpDebugMessage("CommandHandler.parseCommand: CallMethod successful ... ");
                } catch (Throwable callThr) {
                    GenLog.dumpException(callThr);
                }
            } else {
                GenLog.dumpMessage("Syntax: CallMethod  Classname  MethodName");
            }
            handeled = true;
        } else if (command.equalsIgnoreCase("LogNetConf")) {
            String actLogFile = GenLog.getActLogFileName();
            File logFilePath = null;
            // The info file goes into the directory of the current log file, or into the working
            // directory when no log file is active.
            if (actLogFile != null) {
                File theActFile = new File(actLogFile);
                File theParent = theActFile.getParentFile();
                String theParentPath = theParent.getAbsolutePath();
                logFilePath = new File(theParentPath);
            } else {
                logFilePath = new File(".");
            }
            File netInfoFile = CcEnvironmentInfo.writeAllInfosToFile(logFilePath, "NetInfo");
            GenLog.dumpMessage("Infos written to " + netInfoFile.getCanonicalPath());
            handeled = true;
        }
        // False tells handleTokenizedCommand that the word is unknown.
        return handeled;
    }

    /**
     * Prints a fixed set of help lines from the resource bundle; the EXIT line appears only when
     * this handler accepts EXIT.
     */
    public void printHelp() {
        if (handleExit) {
            GenLog.dumpMessage(res.getString("HELP EXIT"));
        }
        GenLog.dumpMessage(res.getString("HELP SYSPROPS"));
        GenLog.dumpMessage(res.getString("HELP GC"));
        GenLog.dumpMessage(res.getString("HELP LOGFILE"));
        GenLog.dumpMessage(res.getString("HELP MONITOR"));
        GenLog.dumpMessage(res.getString("HELP TRACE"));
        GenLog.dumpMessage(res.getString("HELP THREADDUMP"));
    }


    /**
     * Called from the log monitor; the line runs as a one-line macro, so its failures are thrown
     * back to the monitor.
     */
    @Override
    public void handleCommand(String command) throws Exception {
        runMacro(command);
    }


    @Override
    public void notifyGenLogMonitorClosed() throws Exception {
        //remove external logger
        GenLog.removeExternalLogger();
    }

    /**
     * @param globalCommandHandler the globalCommandHandler to set
     */
    public static void setGlobalCommandHandler(CommandHandler globalCommandHandler) {
        CommandHandler.globalCommandHandler = globalCommandHandler;
    }

    /**
     * @return the globalCommandHandler
     */
    public static CommandHandler getGlobalCommandHandler() {
        return globalCommandHandler;
    }
}
