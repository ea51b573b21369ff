/*
 * Restarts the running server by starting a copy of itself, and lets that copy wait for the old
 * process and end it if needed. The constructor splits the program arguments into the dbinit flag,
 * a parent pid passed as $papid=, and the rest. init reads the class path and JVM arguments, then
 * this process's pid and executable through ProcessHandle via reflection, and waits for the parent
 * only when all of them are known. restartCurrentProcess rebuilds the command line from the same
 * data and starts it, adding this pid so the child can wait in turn.
 */
package de.elbevia.picapport;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

public class PicApportRestartHandler
{
    public static final String MSG_RESTART_NOT_AVAILABLE="PicApport command restartpicapportserver is not available. At least Java version 9 is required.";
    
    /**
     * Pid of the process that started this one, taken from a $papid= argument; 0 means none was
     * given, and then no waiting happens.
     */
    private long parentPicApportPid = 0;

    private String classPath = null;
    private List<String> vmArgs = null;
    /**
     * Program arguments other than dbinit and $papid=, passed on unchanged on restart.
     */
    private List<String> args = new ArrayList<>();

    /**
     * Set by getProcessInfo; 0 and null mean the information could not be read.
     */
    private long pid = 0;
    private String command = null;

    boolean dbInit = false;

    public PicApportRestartHandler(String[] argv)
    {
        for(int i = 0; i < argv.length; i++)
        {
            // Both special arguments match case-insensitively, so DBINIT and $PAPID=42 are
            // recognized too.
            if(argv[i].equalsIgnoreCase("dbinit"))
            {
                dbInit = true;
            }
            else
                if(argv[i].toLowerCase().startsWith("$papid="))
                {
                    // Skips the 7 characters of the prefix, so $papid=1234 gives 1234.
                    parentPicApportPid=StringUtil.string2long(argv[i].substring(7));
                }
                else
                {
                    args.add(argv[i]);
                }
        }

    }

    public void init()
    {
        // Both readers must run before restartIsAvailabe, which checks the fields they set.
        getVmInputArgs();
        getProcessInfo();
        if(restartIsAvailabe())
        {
            GenLog.dumpFormattedMessage("PicApportRestartHandler.init: Restart activated for pid:" + pid + " command=" + command);
            // Blocks for up to about two minutes while the parent process is still alive.
            waitForCallerToTerminate();
        }
        else
        {
            GenLog.dumpFormattedMessage("PicApportRestartHandler.init: "+MSG_RESTART_NOT_AVAILABLE);
        }
        if(GenLog.isTracelevel(4))
        {
            GenLog.dumpDebugMessage("PicApportRestartHandler.init: entrypoint=" + PicApport.PICAPPORT_MAIN_CLASS);
            GenLog.dumpDebugMessage("PicApportRestartHandler.init: classpath=" + classPath);
            GenLog.dumpDebugMessage("PicApportRestartHandler.init: dbinit=" + dbInit);
            GenLog.dumpDebugMessage("PicApportRestartHandler.init: pidToWaitFor=" + (parentPicApportPid==0?"not set":parentPicApportPid));
            if(null != vmArgs)
            {
                for(int i = 0; i < vmArgs.size(); i++)
                {
                    GenLog.dumpDebugMessage("PicApportRestartHandler.init: vmargs[" + i + "]=" + vmArgs.get(i));

                }
            }
            else
            {
                GenLog.dumpDebugMessage("PicApportRestartHandler.init: vmargs not available.");
            }
            for(int i = 0; i < args.size(); i++)
            {
                GenLog.dumpDebugMessage("PicApportRestartHandler.init:   args[" + i + "]=" + args.get(i));
            }

        }
    }

    private void getVmInputArgs()
    {
        try
        {
            // classPath stays null when the property is missing, which also turns restart off.
            classPath = System.getProperty("java.class.path", null);
            vmArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
        }
        catch(Exception e)
        {
            // On failure vmArgs becomes null, so restartIsAvailabe returns false.
            vmArgs = null;
            if(GenLog.isTracelevel(4))
            {
                GenLog.dumpException(e);
            }
        }
    }

    private void getProcessInfo()
    {
        try
        {
            // get current process information by reflection (not availabe in Java 8)
            Class<?> processHandleClass = java.lang.Class.forName("java.lang.ProcessHandle");
            Class<?> processInfoClass = java.lang.Class.forName("java.lang.ProcessHandle$Info");
            java.lang.reflect.Method currentHandle = processHandleClass.getMethod("current");
            java.lang.reflect.Method getInfoHandle = processHandleClass.getMethod("info");
            java.lang.reflect.Method getPidHandle = processHandleClass.getMethod("pid");

            Object currentPh = currentHandle.invoke(null);
            Object info = getInfoHandle.invoke(currentPh);
            pid = (Long)getPidHandle.invoke(currentPh);
            command = getProcessInfoField(processInfoClass, info, "command");
        }
        catch(Exception e)
        {
            if(GenLog.isTracelevel(4))
            {
                GenLog.dumpException(e);
            }
            // Any failure above, including a class that cannot be found, clears pid and command,
            // which turns restart off.
            pid = 0;
            command = null;
        }
    }

    /**
     * Calls the named no-argument method of ProcessHandle.Info and unwraps its Optional; an empty
     * Optional gives null, and a value that is not a String fails the cast.
     */
    public String getProcessInfoField(Class<?> processInfoClass, Object info, String fieldname) throws NoSuchMethodException, 
                                 SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException
    {
        java.lang.reflect.Method fieldHandle = processInfoClass.getMethod(fieldname);
        Optional<?> fieldObj = (Optional<?>)fieldHandle.invoke(info);
        if(fieldObj.isPresent())
        {
            return( (String)fieldObj.get());
        }
        return(null);
    }

    public boolean restartIsAvailabe()
    {
        // All four values are needed to rebuild the command line; if any is missing,
        // restartCurrentProcess throws.
        return(null != classPath && null != vmArgs && null != command && pid != 0);
    }

    public boolean isDbInitRequired()
    {
        return(dbInit);
    }

    private void waitForCallerToTerminate()
    {
        if(parentPicApportPid > 0)
        {
            try
            {
                // get caller process information by reflection (not availabe in Java 8)
                Class<?> processHandleClass = java.lang.Class.forName("java.lang.ProcessHandle");
                // Loading this class throws when ProcessHandle support is missing, which ends in
                // the catch below with no waiting.
                java.lang.Class.forName("java.lang.ProcessHandle$Info");
                java.lang.reflect.Method ofHandle = processHandleClass.getMethod("of", new Class[] {long.class});
                java.lang.reflect.Method isAliveHandle = processHandleClass.getMethod("isAlive");
                java.lang.reflect.Method destroyForciblyHandle = processHandleClass.getMethod("destroyForcibly");
                
                // ProcessHandle.of gives an empty Optional when no process has that pid, and then
                // nothing is waited for.
                Optional<?> callerPhObj = (Optional<?>)ofHandle.invoke(null, parentPicApportPid);
                Object callerPh = callerPhObj.isPresent()?callerPhObj.get():null;
                
                // Always true here, so after each 60-second round in which the caller stays alive
                // it is forcibly destroyed.
                boolean mayKill=true; // we are cruel and may kill other PicApport processes for max. safety
                int secondsWaited=0;
                if(null != callerPh)
                {
                    // At most two rounds of 60 one-second checks; a caller still alive after 60
                    // seconds is killed, and if it is gone at the next check the loop ends with
                    // secondsWaited at 60.
                    waitLoop:
                    for(int i = 0; i < 2; i++)
                    {
                        for(int ii = 0; ii < 60; ii++)
                        {
                            if(!(Boolean) isAliveHandle.invoke(callerPh))
                            {
                                break waitLoop;
                            }
                            if(GenLog.isTracelevel(4))
                            {
                                GenLog.dumpDebugMessage("PicApportRestartHandler.waitForCallerToTerminate: caller pid="
                                        + parentPicApportPid);
                            }
                            // An interrupt here is caught by the outer handler and ends the wait
                            // early.
                            Thread.sleep(1000);
                            secondsWaited++;
                        }
                        if(mayKill)
                        {
                            GenLog.dumpFormattedMessage("PicApportRestartHandler.waitForCallerToTerminate: kill caller pid="
                                + parentPicApportPid);
                            destroyForciblyHandle.invoke(callerPh);
                        }
                    }
                    if(secondsWaited>0)
                    {
                        GenLog.dumpInfoMessage("PicApportRestartHandler.waitForCallerToTerminate.secondsWaited="+secondsWaited);
                    }
                }
            }
            catch(Exception e)
            {
                if(GenLog.isTracelevel(4))
                {
                    GenLog.dumpException(e);
                }
            }
        }
    }

    public void restartCurrentProcess(boolean dbInit) throws Exception
    {
        if(restartIsAvailabe())
        {
            List<String> commandline = new ArrayList<>();
            
            // Configured prefix entries come before the java executable on the new command line.
            String[] prefix = PicApportProperties.getInstance().getServerRestartCmdPrefix();
            for (int i = 0; i < prefix.length; i++)
            {
                commandline.add(normalizeParam(prefix[i]));
            }
            commandline.add(normalizeParam(command));
            
            
            // Order so far: prefix, executable; then JVM arguments, -cp with the class path, main
            // class, kept program arguments, $papid with this pid and optional dbinit.
            addNormalizedParams(commandline, vmArgs);
            commandline.add(normalizeParam("-cp"));
            commandline.add(normalizeParam(classPath));
            commandline.add(normalizeParam(PicApport.PICAPPORT_MAIN_CLASS));
            addNormalizedParams(commandline, args);
            // Lets the child wait for this process and kill it if it is still alive after a
            // 60-second round.
            commandline.add(normalizeParam("$papid=" + pid));
            if(dbInit)
            {
                // The parameter, not the field read at startup, decides whether dbinit is passed
                // on.
                commandline.add(normalizeParam("dbinit"));
            }
            GenLog.dumpFormattedMessage("PicApportRestartHandler.restartCurrentProcess: " + commandline.toString());
            // start returns at once; this process keeps running until it ends on its own or the
            // child's wait loop kills it.
            new ProcessBuilder(commandline).start();
        }
        else
        {
            throw(new RuntimeException(MSG_RESTART_NOT_AVAILABLE));
        }        
    }

    private void addNormalizedParams(List<String> target, List<String> arglist)
    {
        // A null list adds nothing.
        if(null != arglist)
        {
            for(String s : arglist)
            {
                target.add(normalizeParam(s));
            }
        }
    }
    
    /**
     * On Windows, wraps arguments that contain a space in double quotes. For example, "C:\Program Files\x"
     * becomes "\"C:\Program Files\x\"". A null param throws.
     */
    private String normalizeParam(String param)
    {
        // Trimming first means only inner spaces cause quoting.
        param=param.trim();
        if(param.indexOf(' ')>=0 && System.getProperty("os.name", "").toLowerCase().startsWith("windows"))
        {
            return('"'+param+'"');
        }
        return(param);
    }

    public String getPathToJava()
    {
        // Falls back to plain java when the command is unknown or blank, so null or three spaces
        // give java.
        String java = command;
        if(null == java)
        {
            java = "java";
        }
        java = java.trim();
        if(java.length() == 0)
        {
            java = "java";
        }
        if(GenLog.isTracelevel(4))
        {
            GenLog.dumpDebugMessage("PicApportRestartHandler.getPathToJava:" + java);
        }
        return (java);
    }
}
